package org.apache.cordova;

import android.util.Base64;

import org.json.JSONException;
import org.robolectric.Robolectric;

/**
 * The host's part under Robolectric: Cordova's own CordovaActivity, built from the app's
 * res/xml/config.xml, and a call handed to a plugin as the page's cordova.exec would.
 */
public class CordovaHost {

    public final CordovaActivity activity = Robolectric.buildActivity(CordovaActivity.class).setup().get();
    private PluginResult answer;

    public CordovaHost() {
        activity.loadUrl(activity.launchUrl);
    }

    /** Hands the call to the plugin and returns its answer as answer() does. */
    public String call(String service, String action, String rawArgs) throws JSONException {
        CordovaPlugin plugin = activity.appView.getPluginManager().getPlugin(service);
        answer = null;
        boolean known = plugin.execute(action, rawArgs, new CallbackContext("1", activity.appView) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answer = result;
            }
        });
        return known ? answer() : "no such action";
    }

    /** The plugin's last answer: status and message, bytes as their length and Base64; null before one. */
    public String answer() {
        if (answer == null) {
            return null;
        }
        String status = PluginResult.Status.values()[answer.getStatus()] + " ";
        if (answer.getMessageType() == PluginResult.MESSAGE_TYPE_ARRAYBUFFER) {
            return status + Base64.decode(answer.getMessage(), Base64.DEFAULT).length + " bytes " + answer.getMessage();
        }
        return status + answer.getStrMessage();
    }

    /** Stops Cordova's load-timeout thread. */
    public void close() {
        activity.appView.stopLoading();
    }
}
