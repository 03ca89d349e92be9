/*
 * Exposes one Cordova action, log, which takes type, tag and text strings, writes them through
 * logUtil.writeLogtoFile and replies with the joined text on success or with an error message.
 */
package cordova.plugin.hea.log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class cordovaHeaLog extends CordovaPlugin
{

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = true;
        if (action.equals("log")) {
            // args.getString throws JSONException if an argument is missing, and execute passes
            // that exception on to Cordova.
            this.log(args.getString(0), args.getString(1), args.getString(2), callbackContext);
        }
        else {
            result = false;
        }
        return result;
    }

    private void log(String mylogtype,String tag,String text,CallbackContext callbackContext) {
        // A null or empty type, tag or text is rejected before any file work.
        if (mylogtype != null && mylogtype.length() > 0 && text != null && text.length() > 0 && tag != null && tag.length() > 0) {
            if (logUtil.writeLogtoFile(mylogtype, tag, text)) {
                callbackContext.success(mylogtype + " " + tag + " " + text);
            } else {
                callbackContext.error("日志写入失败");
            }
        }
        else {
            callbackContext.error("参数不可为空");
        }
    }
}
