/*
 * Tests the drawer windows and the main screen's smaller behaviors. The log window lists VpnStatus
 * lines. Apps checked in the app-allow window are saved and later passed to the tunnel builder.
 * The DNS window accepts only an IPv4 address, which then appears in the connection log, and once
 * connected both settings items are refused with a toast. A further test covers hiding the
 * keyboard on an outside touch, the call button, back closing the drawer, a refused notification
 * permission and the auth-failure toast.
 */
package net.raldelio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import net.raldelio.app.activities.AppAllowWindow;
import net.raldelio.app.activities.DnsWindow;
import net.raldelio.app.activities.LogWindow;
import net.raldelio.app.activities.LoginFragment;
import net.raldelio.app.core.ConfigManager;
import net.raldelio.app.core.ConnectionStatus;
import net.raldelio.app.core.VpnStatus;

public class DrawerTest extends AppTest {
    /**
     * This toast is expected when the DNS or allowed-app items are chosen while connected.
     */
    private static final String REFUSED = "VPN을 연결하기 전에 세팅 가능합니다.";

    @Test
    public void logWindowShowsTheLoggedLinesNewestLast() {
        launch();
        VpnStatus.logWarning("첫째 줄");
        VpnStatus.logWarning("둘째 줄");
        LogWindow window = open(R.id.nav_logwindow, LogWindow.class);
        ListView lines = window.findViewById(R.id.log_list);
        // The shared log is static and never cleared, so it may hold lines from app start or
        // earlier tests, and only the last two lines are checked.
        int last = lines.getAdapter().getCount() - 1;
        // The line must be the timestamp format from logWarning, then a space, then the message.
        assertTrue(lines.getAdapter().getItem(last).toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d 둘째 줄"));
        assertTrue(lines.getAdapter().getItem(last - 1).toString().endsWith(" 첫째 줄"));
    }

    /* Robolectric has no package service behind addAllowedApplication: this records what the tunnel is given */
    @Implements(VpnService.Builder.class)
    public static class ShadowRecordingBuilder {
        /**
         * Static so that it gathers calls from every builder instance; only tests configured with
         * this shadow add to it.
         */
        static final List<String> allowed = new ArrayList<>();
        @RealObject
        VpnService.Builder real;

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            allowed.add(packageName);
            // Returning the real builder keeps the chained builder calls working.
            return real;
        }
    }

    @Test
    @Config(shadows = ShadowRecordingBuilder.class)
    public void appAllowWindowSavesTheCheckedAppsThatTheTunnelLetsThrough() throws Exception {
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        PackageManager pm = app.getPackageManager();
        // The fake package with a launcher intent filter makes it appear as a launchable app in
        // the window's list.
        shadowOf(pm).addActivityIfNotPresent(browser);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(browser, launcher);
        launch();
        AppAllowWindow window = open(R.id.nav_allow_app, AppAllowWindow.class);
        ListView apps = window.findViewById(R.id.app_list);
        int position = -1;
        for (int i = 0; i < apps.getAdapter().getCount(); i++) {
            // Rows end with a newline and the package name, so the browser row is found by that
            // suffix.
            if (apps.getAdapter().getItem(i).toString().endsWith("\ncom.example.browser")) {
                position = i;
            }
        }
        // Each click toggles the row: the first adds the package, the second removes it, and the
        // third adds it again before the window closes.
        apps.performItemClick(null, position, position);
        assertTrue(ConfigManager.getInstance(app).getAllowedApps().contains("com.example.browser"));
        apps.performItemClick(null, position, position);
        assertTrue(ConfigManager.getInstance(app).getAllowedApps().isEmpty());
        apps.performItemClick(null, position, position);
        window.finish();
        // A freshly built window must restore the saved check at the same position.
        window = Robolectric.buildActivity(AppAllowWindow.class).setup().get();
        assertTrue(((ListView) window.findViewById(R.id.app_list)).isItemChecked(position));
        // The first activity is torn down here because connect launches its own and teardown
        // destroys only the latest.
        controller.pause().stop().destroy();

        // Connecting must pass exactly the saved package to addAllowedApplication.
        connect("static_user", "static_pw", "static", "basic");
        assertEquals(Arrays.asList("com.example.browser"), ShadowRecordingBuilder.allowed);
    }

    @Test
    public void dnsWindowSavesAnIPv4AddressForTheTunnelAndSettingsWaitForLogout() throws Exception {
        launch();
        DnsWindow window = open(R.id.nav_dns, DnsWindow.class);
        EditText address = window.findViewById(R.id.dns_address);
        // A host name is rejected with the IPv4 toast and nothing is saved.
        address.setText("dns.example");
        window.findViewById(R.id.dns_save_btn).performClick();
        assertEquals("IPv4 주소를 넣어주십시오.", ShadowToast.getTextOfLatestToast());
        assertEquals("", ConfigManager.getInstance(app).getDns());
        address.setText("192.0.2.53");
        window.findViewById(R.id.dns_save_btn).performClick();
        assertEquals("192.0.2.53", ConfigManager.getInstance(app).getDns());
        // A valid address is saved and closes the window.
        assertTrue(window.isFinishing());
        controller.pause().stop().destroy();

        connect("static_user", "static_pw", "static", "basic");
        // The saved address shows in the log written while the connection is set up.
        assertTrue(VpnStatus.getLog().toString().contains("DNS 192.0.2.53"));
        for (int item : new int[]{R.id.nav_dns, R.id.nav_allow_app}) {
            ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
            idle();
            assertEquals(REFUSED, ShadowToast.getTextOfLatestToast());
            // Refused items start no window, so no matching intent is queued.
            assertNull(startedActivity(DnsWindow.class));
        }
    }

    @Test
    public void mainScreenCallBackKeyboardPermissionAndAuthFailure() {
        launch();
        // out of touch mode a cleared focus falls back on the first field, so the second one is used
        EditText password = activity.findViewById(R.id.password);
        password.requestFocus();
        shadowOf(activity).setCurrentFocus(password); // Robolectric's Activity answers getCurrentFocus from this
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(password, 0);
        long now = SystemClock.uptimeMillis();
        // A touch at (1,1), outside the field, must clear its focus and hide the soft keyboard.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertFalse(password.hasFocus());
        assertFalse(shadowOf(imm).isSoftInputVisible());

        activity.findViewById(R.id.call_btn).performClick();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        // Activities started earlier are skipped until the dial intent is reached.
        while (!Intent.ACTION_DIAL.equals(dial.getAction())) {
            dial = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("tel:01000000000", dial.getDataString());
        // With checkActivities on, Robolectric fails a start that has no matching activity, so the
        // second press finds no dialer and shows the toast.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.call_btn).performClick();
        assertEquals("전화앱이 없습니다.", ShadowToast.getTextOfLatestToast());

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        // Back with the drawer open must close the drawer and not finish the activity.
        activity.onBackPressed();
        // The close is animated, so the slide is stepped to its end before checking.
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());


        // API 33+: the notification permission is asked at start; a refusal shows a toast
        ShadowActivity.IntentForResult ask;
        // Started-for-result intents are read until the permission request is found.
        do {
            ask = shadowOf(activity).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(ask.intent.getAction()));
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        Intent refused = new Intent()
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS, new String[]{Manifest.permission.POST_NOTIFICATIONS})
                .putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
        // Delivers a denial for POST_NOTIFICATIONS in the form the RequestMultiplePermissions
        // contract reads.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, refused);
        idle();
        assertEquals("알림이 설정되지 않았습니다.\n설정>알림>앱 알림에서 설정할 수 있습니다.", ShadowToast.getTextOfLatestToast());

        // The auth-failure state is posted to the main looper, so idle() must run before the toast
        // and the switch back to the login fragment can be seen.
        VpnStatus.updateStateString("AUTH_FAILED", "", 0, ConnectionStatus.LEVEL_AUTH_FAILED);
        idle();
        assertEquals("인증에 실패하였습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(shown() instanceof LoginFragment);
    }

    /* runs the drawer's slide to its end (nothing draws here, so the test steps it) */
    private void settle() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Twenty 50 ms steps advance one second of clock time, and computeScroll after each step
        // moves the drawer.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
    }

    /* selects a drawer item and opens the window it started */
    private <T extends Activity> T open(int item, Class<T> type) {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Robolectric does not start the window itself, so it is built from the intent the drawer
        // item sent.
        return Robolectric.buildActivity(type, startedActivity(type)).setup().get();
    }
}
