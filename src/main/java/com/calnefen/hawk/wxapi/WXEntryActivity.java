/*
 * Concrete activity class that adds nothing to what EntryActivity defines.
 */
package com.calnefen.hawk.wxapi;

public class WXEntryActivity extends EntryActivity {
}
