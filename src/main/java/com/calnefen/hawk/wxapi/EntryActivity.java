package com.calnefen.hawk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Opened by the WeChat app with its answer to a login, share or payment request. Hands the intent
 * to the WeChat Open SDK, logs what the SDK passes back and closes.
 */
public class EntryActivity extends Activity implements IWXAPIEventHandler {

    private static final String LOG_TAG = "EntryActivity";

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Handling an answer needs no app id: the SDK checks the intent's own token and checksum.
        api = WXAPIFactory.createWXAPI(this, null);
        // The first answer arrives with the launching intent.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept as the current intent so a later getIntent returns this answer rather than the
        // first.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (!api.handleIntent(intent, this)) {
            Log.i(LOG_TAG, "intent not from WeChat");
        }
        // Closes whether or not the SDK took the intent, so this activity does not stay open after
        // one intent.
        finish();
    }

    @Override
    public void onReq(BaseReq req) {
        Log.i(LOG_TAG, "onReq type " + req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.i(LOG_TAG, "onResp type " + resp.getType() + " errCode " + resp.errCode);
    }
}
