package de.garvorio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.apache.cordova.CordovaHost;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The plugin's start, an example and not a test: Cordova's CordovaActivity, built from the app's
 * config.xml under Robolectric, hands the one call given on the command line to the plugin as the
 * page's cordova.exec would, and prints what comes back, or the screen that the plugin started.
 * mvn -q test -Dtest=CordovaStart -Dservice=Crypter -Daction=echo -Dargs='["hi"]'
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaStart {

    @Test
    public void start() throws Exception {
        CordovaHost host = new CordovaHost();
        String service = System.getProperty("service");
        String action = System.getProperty("action");
        String answer = host.call(service, action, System.getProperty("args", "[]"));
        if (answer == null) {
            Intent started = shadowOf(host.activity).getNextStartedActivity();
            answer = "started " + host.activity.getPackageManager()
                    .resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name + " " + started.getExtras();
        }
        System.out.println(service + "." + action + ": " + answer);
        host.close();
    }
}
