package net.raldelio.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVpnService;

import java.util.function.BooleanSupplier;

import net.raldelio.app.activities.IpUseFragment;
import net.raldelio.app.activities.MainActivity;
import net.raldelio.app.core.ConnectionStatus;
import net.raldelio.app.core.CustomSpinnerItem;
import net.raldelio.app.core.IOpenVPNServiceInternal;
import net.raldelio.app.core.OpenVPNService;
import net.raldelio.app.core.VpnStatus;
import net.raldelio.stubs.IpServiceStandIn;

/** Runs the app from MainActivity, as a device starts it, against the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected IpServiceStandIn standIn;
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected OpenVPNService service;

    @Before
    public void startStandIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        standIn = IpServiceStandIn.start();
    }

    @After
    public void stopAll() throws Exception {
        // service is set only by startService, and binder() needs it.
        if (service != null && binder().isVPNConnected()) {
            binder().stopVPN(false);
        }
        // VpnStatus is static and outlives each test, so a state left behind would be replayed to
        // the next test's listeners.
        if (!"NOPROCESS".equals(VpnStatus.getLastCleanLogMessage(app))) {
            VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        standIn.stop();
    }

    protected IOpenVPNServiceInternal binder() {
        // Each call binds anew and wraps the returned IBinder through the AIDL stub.
        return IOpenVPNServiceInternal.Stub.asInterface(service.onBind(new Intent(OpenVPNService.START_SERVICE)));
    }

    protected void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    protected static void idle() {
        // Runs every task already queued on the main looper, such as the state deliveries
        // VpnStatus posts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times with 20 ms sleeps, about 10 s in all. It runs the main looper each
        // round so results posted from service threads are applied. On timeout, the failure
        // message carries the status log.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out; log: " + VpnStatus.getLog());
    }

    protected Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_place);
    }

    protected static void select(Spinner spinner, String id) {
        SpinnerAdapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (((CustomSpinnerItem) adapter.getItem(i)).get_id().equals(id)) {
                // There is no break, so if two items share an id the last one is selected, and
                // with no match the selection stays as it was; false turns off animation.
                spinner.setSelection(i, false);
            }
        }
    }

    /** Fills the login form and presses the button. */
    protected void clickLogin(String id, String password, String service_type, String product) {
        ((EditText) activity.findViewById(R.id.userid)).setText(id);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        select(activity.findViewById(R.id.service_type), service_type);
        select(activity.findViewById(R.id.dynamic_product), product);
        activity.findViewById(R.id.login_btn).performClick();
    }

    /** Waits for the login to start LaunchVPN, runs it with VPN consent given, and returns the service's start intent. */
    protected Intent launchVpn() throws InterruptedException {
        Intent[] launch = new Intent[1];
        // The one-element array lets the lambda hand the intent it found back out.
        waitUntil(() -> (launch[0] = startedActivity(LaunchVPN.class)) != null);
        // A null prepare result makes VpnService.prepare report consent as already given, so
        // LaunchVPN goes on without the system dialog.
        ShadowVpnService.setPrepareResult(null);
        Robolectric.buildActivity(LaunchVPN.class, launch[0]).create();
        return shadowOf(app).getNextStartedService();
    }

    /** Starts OpenVPNService from the intent MainActivity sent, and lets bindService reach it. */
    protected void startService(Intent intent) {
        service = Robolectric.buildService(OpenVPNService.class, intent).create().get();
        // Registering the binder here makes the app's bindService calls reach this same service
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVPNService.class),
                service.onBind(new Intent(OpenVPNService.START_SERVICE)));
        service.onStartCommand(intent, 0, 1);
    }

    /** Logs in from the login screen with a paid account and waits for the IP screen. */
    protected void connect(String id, String password, String service_type, String product) throws InterruptedException {
        standIn.grant(id, 30);
        launch();
        clickLogin(id, password, service_type, product);
        startService(launchVpn());
        // The wait ends only when the IP fragment is shown and the last state is
        // GETIPLIST_COMPLETED, meaning the list has arrived.
        waitUntil(() -> shown() instanceof IpUseFragment && "GETIPLIST_COMPLETED".equals(VpnStatus.getLastCleanLogMessage(app)));
    }

    /** Hands the intents MainActivity sent with startService to the running service. */
    protected void forwardServiceIntents() {
        Intent i;
        // Drains the queue, giving each intent start id 2, until none is left.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            service.onStartCommand(i, 0, 2);
        }
    }

    /** The next activity the app started of this type, skipping others (such as the permission request). */
    protected Intent startedActivity(Class<?> type) {
        Intent i;
        // Started activities are consumed in order, so intents skipped over here are lost to later
        // calls.
        while ((i = shadowOf(activity).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                return i;
            }
        }
        return null;
    }
}
