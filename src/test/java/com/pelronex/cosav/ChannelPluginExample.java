/*
 * Runs ChannelPlugin under Robolectric against the APK named by the apk system property and prints
 * the channel code it resolves, so a built APK can be checked by hand.
 */
package com.pelronex.cosav;

import android.app.Application;

import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Does the host's part: mvn -q test -Dtest=ChannelPluginExample -Dapk=path/to/app.apk
@RunWith(RobolectricTestRunner.class)
public class ChannelPluginExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The plugin finds the APK through the application's sourceDir, so this must be set before
        // getChannelCode.
        app.getApplicationInfo().sourceDir = System.getProperty("apk");
        ChannelPlugin plugin = new ChannelPlugin();
        // Without a context the plugin answers "default", as ChannelPluginTest shows.
        plugin.setContext(app);
        PluginCall call = new PluginCall();
        plugin.getChannelCode(call);
        System.out.println("channelCode: " + call.getResolved().getString("channelCode"));
    }
}
