/*
 * Exercises OpenVPNService once connected: the order of connection levels, switching IPs on
 * request and by turns through the checked list, and the timed auto-change. It also covers
 * disconnection pushed by the manager and both AIDL interfaces called through Parcel transactions.
 * Each test starts with AppTest's connect() and reaches the service through binder(). Results are
 * read with waitUntil, because answers come back over the manager connection at their own pace.
 * Other manager sessions come from OtherPc and web calls from post(). The asserted addresses .11
 * to .13 are the account's IPs in list order.
 */
package net.raldelio.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import net.raldelio.app.activities.LoginFragment;
import net.raldelio.app.core.ConfigManager;
import net.raldelio.app.core.ConnectionStatus;
import net.raldelio.app.core.IOpenVPNServiceInternal;
import net.raldelio.app.core.IOpenVPNServiceInternalCallback;
import net.raldelio.app.core.Util;
import net.raldelio.app.core.VpnStatus;

public class ServiceTest extends AppTest {
    /**
     * This toast is expected when a change is requested and no checked IP is left to move to.
     */
    private static final String NONE_TO_MOVE_TO = "변경할 IP가 없습니다. 목록에서 IP를 선택해 주십시오.";

    @Test
    public void connectGoesThroughTheStatesToTheIpList() throws Exception {
        List<ConnectionStatus> levels = new ArrayList<>();
        // The listener records every level in order; setConnectedVPN is required by the interface
        // and not needed here.
        VpnStatus.StateListener recorder = new VpnStatus.StateListener() {
            public void updateState(String state, String msg, int resid, ConnectionStatus level) {
                levels.add(level);
            }

            public void setConnectedVPN(String uuid) {
            }
        };
        // The listener is removed right after connect, so only this connection's levels are
        // compared.
        VpnStatus.addStateListener(recorder);
        connect("static_user", "static_pw", "static", "basic");
        VpnStatus.removeStateListener(recorder);
        // The exact list fixes the order, from not connected through the IP being applied to the
        // list being fetched, so any extra, missing or reordered state fails the test.
        assertEquals(Arrays.asList(ConnectionStatus.LEVEL_NOTCONNECTED, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
                ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, ConnectionStatus.LEVEL_CONNECTED,
                ConnectionStatus.LEVEL_IP_APPLY_SUCCESS, ConnectionStatus.LEVEL_GETIPLIST_COMPLETED), levels);
        assertEquals(3, ((ListView) activity.findViewById(R.id.ip_list)).getAdapter().getCount());
        // On manager login the account's first IP not held by another session is applied, here the
        // first in its list.
        assertEquals("203.0.113.11", binder().getCurrentUseIP());

        // the notification while connected opens the main screen with the service lists
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // get(0) expects the connected notification to be the first one posted.
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertNotNull(shadowOf(n.contentIntent).getSavedIntent().getStringArrayExtra("service_list"));
        assertNotNull(shadowOf(n.contentIntent).getSavedIntent().getSerializableExtra("dynamic_service_list"));

        // logout: the VPN stops, the manager session ends and the login screen returns
        activity.findViewById(R.id.logout_btn).performClick();
        waitUntil(() -> shown() instanceof LoginFragment);
        assertFalse(binder().isVPNConnected());
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
        // available_chk answers OK only for a paid account with no open manager session, so this
        // shows that logout ended the session; a session still open would give ALEADY_LOGGED_IN.
        assertEquals("{\"result\":\"OK\"}", post("myip_cs_contents_new.php", "content=available_chk&myip_id=static_user&myip_password=static_pw"));
    }

    @Test
    public void useIpAndTheNextCheckedChange() throws Exception {
        connect("static_user", "static_pw", "static", "basic");
        IOpenVPNServiceInternal b = binder();
        // An explicit use request moves to .13 first, so the checked-list changes start from an IP
        // outside the list.
        useAndWait(b, "203.0.113.13");
        b.setCheckedIPList(new ArrayList<>(Arrays.asList("203.0.113.11", "203.0.113.12")));
        // Each change request moves to the checked IP after the current one and wraps: .13 is not
        // in the list, so the moves go to .11, then .12, then back to .11.
        changeAndWait(b, "203.0.113.11");
        changeAndWait(b, "203.0.113.12");
        changeAndWait(b, "203.0.113.11");
        // A null list reads back as an empty list, and a change request then only shows the toast.
        b.setCheckedIPList(null);
        assertEquals(new ArrayList<>(), b.getCheckedIPList());
        b.checked_ip_change_request();
        assertEquals(NONE_TO_MOVE_TO, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoChangeFromTheStartExtrasFiresEveryNMinutesUntilStopped() throws Exception {
        // Auto-change is set in ConfigManager before connect, so its two-minute interval reaches
        // the service through the start extras.
        ConfigManager.getInstance(app).setAutoChange(true);
        ConfigManager.getInstance(app).setAutoChangeMin(2);
        connect("static_user", "static_pw", "static", "basic");
        IOpenVPNServiceInternal b = binder();
        b.setCheckedIPList(new ArrayList<>(Arrays.asList("203.0.113.12", "203.0.113.13")));
        // The clock stops one second short of two minutes to show nothing moves early. The next
        // second moves .11 to .12, and two more minutes move it to the next checked IP, .13.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(119));
        assertEquals("203.0.113.11", b.getCurrentUseIP());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitUntil(() -> "203.0.113.12".equals(current(b)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        waitUntil(() -> "203.0.113.13".equals(current(b)));

        // This turns auto-change off. forwardServiceIntents passes on the resulting intent before
        // the clock runs ten more minutes, and the IP must stay at .13.
        activity.auto_change_process(false, 2);
        forwardServiceIntents();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Thread.sleep(300);
        idle();
        assertEquals("203.0.113.13", b.getCurrentUseIP());
    }

    @Test
    public void managerClosingAfterItsMessageStopsTheVpn() throws Exception {
        connect("static_user", "static_pw", "static", "basic");
        // radacctid 1 is the first one the manager hands out, so it names this connect's session.
        // The manager sends it SOCK_RECV_DISCONNECT and closes it, and the app must then stop the
        // VPN, log the message and toast it.
        assertEquals("SUCCESS", post("kill_loggedin.php", "myip_id=static_user&radacctid=1"));
        waitUntil(() -> shown() instanceof LoginFragment);
        assertFalse(binder().isVPNConnected());
        assertTrue(VpnStatus.getLog().toString().contains("서버에서 연결을 끊었습니다."));
        assertEquals("서버에서 연결을 끊었습니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bothInterfacesCarryTheirCallsAcrossABinder() throws Exception {
        connect("static_user", "static_pw", "static", "basic");
        // onBind's binder is wrapped by remote(), so every call below is marshalled through
        // Parcels and dispatched by the Stub's onTransact.
        IOpenVPNServiceInternal p = IOpenVPNServiceInternal.Stub.asInterface(remote(service.onBind(
                new android.content.Intent(net.raldelio.app.core.OpenVPNService.START_SERVICE))));
        assertNotSame(binder(), p);
        ArrayList<String> checked = new ArrayList<>(Arrays.asList("203.0.113.12"));
        p.setCheckedIPList(checked);
        assertEquals(checked, p.getCheckedIPList());
        assertEquals("static", p.getServiceType());
        assertEquals("static_user", p.getMyipid());
        assertEquals("static_pw", p.getPassword());
        // A static service reports an empty dynamic product.
        assertEquals("", p.getDynamicProduct());
        assertEquals("manager.ip-service.example", p.getServer());
        assertEquals(binder().getTunnelIP(), p.getTunnelIP());
        assertTrue(p.isVPNConnected());
        assertEquals(binder().getVpnStartTime(), p.getVpnStartTime());
        assertEquals(binder().getVpnElapseTime(), p.getVpnElapseTime());

        List<Object> heard = new ArrayList<>();
        // The recorder stores callbacks in the order they arrive.
        IOpenVPNServiceInternalCallback.Stub recorder = new IOpenVPNServiceInternalCallback.Stub() {
            public void setIPList(List list) {
                heard.add(list);
            }

            public void manageClosed() {
                heard.add("closed");
            }

            public void view_message(String msg) {
                heard.add(msg);
            }

            public void another_use(String ip, String com) {
                heard.add("another " + ip + " " + com);
            }

            public void ip_disable(String ip, String com) {
                heard.add("disable " + ip + " " + com);
            }

            public void ip_enable(String ip) {
                heard.add("enable " + ip);
            }

            public void use_ip_success(String ip, long t) {
                heard.add("use " + ip + " " + (t > 0));
            }
        };
        // The callback is wrapped by remote() as well, so the service calls back through the Proxy
        // path.
        p.registerCallback(IOpenVPNServiceInternalCallback.Stub.asInterface(remote(recorder)));
        p.requestSetIPList();
        // The list is read without waiting, so requestSetIPList must deliver it before returning.
        // The entry for .12 is marked checked because of setCheckedIPList above.
        List<HashMap> list = (List<HashMap>) heard.get(0);
        assertEquals(3, list.size());
        assertEquals(Util.ip2long("203.0.113.12"), Long.parseLong(list.get(1).get("ip").toString()));
        assertEquals(1, list.get(1).get("checked"));
        // use_ip_success must report a positive time along with the IP.
        p.manage_requestUseIP(Util.ip2long("203.0.113.12"));
        waitUntil(() -> heard.contains("use 203.0.113.12 true"));
        // OtherPc logs in as the same account, and the manager gives it .11, its first free IP,
        // because this session now uses .12. This session then hears that .11 is disabled for
        // office-pc, and asking for .11 names office-pc as its user. Closing OtherPc frees .11,
        // which is reported as enabled.
        try (OtherPc pc = new OtherPc("static_user", "office-pc")) {
            waitUntil(() -> heard.contains("disable 203.0.113.11 office-pc"));
            p.manage_requestUseIP(Util.ip2long("203.0.113.11"));
            waitUntil(() -> heard.contains("another 203.0.113.11 office-pc"));
        }
        waitUntil(() -> heard.contains("enable 203.0.113.11"));
        assertTrue(p.stopVPN(false));
        assertFalse(p.isVPNConnected());
    }

    /* a binder that is not local, so asInterface hands back the Proxy */
    private static IBinder remote(IBinder local) {
        return new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return null;
            }

            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Each call goes to the wrapped binder's transact with the same Parcels, so both
                // the Proxy's marshalling and the Stub's unmarshalling run.
                return local.transact(code, data, reply, flags);
            }
        };
    }

    /**
     * A RemoteException is turned into an AssertionError so that the waitUntil conditions need no
     * try block.
     */
    private static String current(IOpenVPNServiceInternal b) {
        try {
            return b.getCurrentUseIP();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private static void useAndWait(IOpenVPNServiceInternal b, String ip) throws Exception {
        b.manage_requestUseIP(Util.ip2long(ip));
        waitUntil(() -> ip.equals(current(b)));
    }

    private static void changeAndWait(IOpenVPNServiceInternal b, String ip) throws Exception {
        b.checked_ip_change_request();
        waitUntil(() -> ip.equals(current(b)));
    }

    /* a form POST to the web API stand-in */
    static String post(String page, String form) throws Exception {
        // setDoOutput(true) turns the request into a POST carrying the form. The whole answer is
        // read back as UTF-8.
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://www.ip-service.example/service/myip/" + page).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
