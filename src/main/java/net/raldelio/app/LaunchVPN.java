/*
 * Passes its own intent extras to prepareVpnService on the MainActivity held in
 * MainActivity.context_main, then finishes at once so this activity never stays on screen.
 */
package net.raldelio.app;

import android.app.Activity;
import android.os.Bundle;

import net.raldelio.app.activities.MainActivity;

/** Started by the login screen: hands its extras to MainActivity, which asks for VPN consent. */
public class LaunchVPN extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((MainActivity) MainActivity.context_main).prepareVpnService(getIntent().getExtras());
        finish();
    }
}
