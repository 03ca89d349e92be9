/*
 * Read-only view of one decoded code: raw bytes, text, symbology name.
 */
package com.zenberix.scanditsdk.interfaces;

@Deprecated
public interface BelritraSDKCode {
    public abstract byte[] getRawByteData();
    public abstract String getData();
    public abstract String getSymbologyString();
}
