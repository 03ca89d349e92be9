/*
 * Drives both WeChat entry activities under Robolectric with intents built the way the SDK builds
 * WeChat's answer. It checks, through the log tag "EntryActivity", that each response reaches the
 * handler with its type and error code. It also checks that every activity finishes, including one
 * started with a plain intent.
 */
package com.calnefen.hawk.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EntryActivityTest {

  /** The intent that the WeChat app starts with its answer, made by the SDK's own sender. */
  private static Intent answer(Class<? extends Activity> entry, BaseResp resp) {
    Application app = RuntimeEnvironment.getApplication();
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = app.getPackageName();
    args.targetClassName = entry.getName();
    args.content = "weixin://sendresp?appid=wx0";
    args.bundle = new Bundle();
    resp.toBundle(args.bundle);
    args.bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
    // MMessageActV2.send starts the activity on the Robolectric application, which records the
    // intent instead of launching it; getNextStartedActivity hands it back for buildActivity to
    // replay, and the assertTrue fails the test if the SDK refused to send.
    assertTrue(MMessageActV2.send(app, args));
    return shadowOf(app).getNextStartedActivity();
  }

  private static String lastLog() {
    // Only the newest entry under the tag is compared, so each check reads what the activity just
    // built logged.
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EntryActivity");
    return logs.get(logs.size() - 1).msg;
  }

  @Test
  public void theAnswerReachesTheHandlerAndTheActivityCloses() {
    SendAuth.Resp login = new SendAuth.Resp();
    login.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
    Activity entry = Robolectric.buildActivity(WXEntryActivity.class, answer(WXEntryActivity.class, login)).setup().get();
    assertEquals("onResp type 1 errCode -2", lastLog());
    assertTrue(entry.isFinishing());

    Activity pay = Robolectric.buildActivity(WXPayEntryActivity.class, answer(WXPayEntryActivity.class, new PayResp())).setup().get();
    assertEquals("onResp type 5 errCode 0", lastLog());
    assertTrue(pay.isFinishing());

    // A bare Intent carries none of the SDK's extras, so it takes the path for intents that did
    // not come from WeChat.
    Activity other = Robolectric.buildActivity(WXEntryActivity.class, new Intent()).setup().get();
    assertEquals("intent not from WeChat", lastLog());
    assertTrue(other.isFinishing());
  }
}
