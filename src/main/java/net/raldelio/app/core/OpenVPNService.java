/*
 * Runs the tunnel and keeps the IP list state that the IP screen draws from. An intent carrying
 * myip_id starts a connection on a background thread. That thread connects the engine, builds the
 * tunnel, and then runs ManagerClient itself. The two auto-change actions start or stop a
 * repeating timer on the main looper. Manager messages are handled on the main thread, which
 * updates ip_list, checked_ip_list, use_time and current_use_ip and tells every registered
 * callback. stop_vpn undoes all of this and stops the service.
 */
package net.raldelio.app.core;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import net.raldelio.app.R;
import net.raldelio.app.activities.MainActivity;
import net.raldelio.stubs.VpnEngine;

/**
 * The VPN: the engine gives the tunnel address, the tunnel is built, then ManagerClient logs in to
 * the session manager on its own thread and posts what it hears to ManageClientMessageHandler.
 * The IP screen reaches it through IOpenVPNServiceInternal and hears back through the callbacks.
 */
public class OpenVPNService extends VpnService {
    /**
     * The action a client must put on its bind intent to receive mBinder.
     */
    public static final String START_SERVICE = "net.raldelio.app.START_SERVICE";
    private static final int NOTIFICATION_ID = 1;

    /**
     * RemoteCallbackList drops callbacks whose process has died, and each pass over it needs
     * beginBroadcast and finishBroadcast.
     */
    private final RemoteCallbackList<IOpenVPNServiceInternalCallback> mCallbacks = new RemoteCallbackList<>();
    private final ManageClientMessageHandler mHandler = new ManageClientMessageHandler();
    /**
     * Runs on the main looper, so auto-change happens on the same thread as the manager messages
     * that change ip_list and current_use_ip.
     */
    private final Handler auto_change_handler = new Handler(Looper.getMainLooper());

    private Bundle start_extras;
    private String myip_id = "", password = "", service_type = "", dynamic_product = "", server = "", tunnel_ip = "", current_use_ip = "";
    private long vpn_start_time, vpn_elapse_time, dynamic_expire_time;
    /**
     * volatile because the connect thread sets it while Binder threads read it through
     * isVPNConnected.
     */
    private volatile boolean connected = false;
    /**
     * Rows as the manager sent them. Each row has an ip that parses as a long, plus the status and
     * computer fields that set_status rewrites.
     */
    private ArrayList<HashMap> ip_list = new ArrayList<>();
    /**
     * Checked IPs in dotted form, the form ip_of produces, so contains checks against ip_of
     * results match.
     */
    private ArrayList<String> checked_ip_list = new ArrayList<>();
    /* last use time (epoch ms) of each IP left, for the dynamic list */
    private final HashMap<String, Long> use_time = new HashMap<>();
    private ManagerClient manager_client;
    private Thread manager_thread;
    private ParcelFileDescriptor tun;
    /**
     * Minutes between automatic changes; 1 until start_auto_change sets it.
     */
    private int auto_change_min = 1;

    private final Runnable auto_change_task = new Runnable() {
        @Override
        public void run() {
            change_to_next_checked_ip();
            // Reposts itself after each run, so the change repeats every auto_change_min minutes
            // until removeCallbacks. For example, 5 gives a delay of 300000 ms.
            auto_change_handler.postDelayed(this, auto_change_min * 60000L);
        }
    };

    /**
     * These methods run on the calling Binder threads rather than on the main looper.
     */
    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        public void manage_requestUseIP(long ip) {
            request_use_ip(ip);
        }

        public void registerCallback(IOpenVPNServiceInternalCallback cb) {
            mCallbacks.register(cb);
        }

        public boolean stopVPN(boolean isPause) {
            stop_vpn();
            return true;
        }

        public void unregisterCallback(IOpenVPNServiceInternalCallback cb) {
            mCallbacks.unregister(cb);
        }

        public void userPause(boolean isPause) {
        }

        public boolean protect(int fd) {
            return OpenVPNService.this.protect(fd);
        }

        public List getCheckedIPList() {
            // Returns a copy, so the caller cannot change the service's list.
            return new ArrayList<>(checked_ip_list);
        }

        public boolean isVPNConnected() {
            return connected;
        }

        public void setClearUseHistory() {
            use_time.clear();
        }

        public void checked_ip_change_request() {
            change_to_next_checked_ip();
        }

        public void requestSetIPList() {
            push_ip_list();
        }

        public void request_random_SetIPList() {
            ArrayList<String> ips = new ArrayList<>();
            for (HashMap item : ip_list) {
                ips.add(ip_of(item));
            }
            Collections.shuffle(ips);
            // Checks between one and all IPs at random. With 5 IPs, nextInt(5) gives 0 to 4, so
            // count is 1 to 5. An empty list gives 0 and no checks.
            int count = ips.isEmpty() ? 0 : 1 + new Random().nextInt(ips.size());
            checked_ip_list = new ArrayList<>(ips.subList(0, count));
            push_ip_list();
        }

        public void setCheckedIPList(List list) {
            // null clears the checks. Otherwise the list is copied, so later changes by the caller
            // do not reach it.
            checked_ip_list = list == null ? new ArrayList<String>() : new ArrayList<String>(list);
        }

        public String getServiceType() {
            return service_type;
        }

        public String getPassword() {
            return password;
        }

        public String getDynamicProduct() {
            return dynamic_product;
        }

        public String getMyipid() {
            return myip_id;
        }

        public String getServer() {
            return server;
        }

        public String getTunnelIP() {
            return tunnel_ip;
        }

        public String getCurrentUseIP() {
            return current_use_ip;
        }

        public long getVpnStartTime() {
            return vpn_start_time;
        }

        public long getVpnElapseTime() {
            return vpn_elapse_time;
        }

        public long getVpnDynamicExpireTime() {
            return dynamic_expire_time;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Any other bind, such as the system's own binding of the VPN, gets VpnService's default
        // binder.
        if (intent != null && START_SERVICE.equals(intent.getAction())) {
            return mBinder;
        }
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches none of the branches and only returns.
        String action = intent == null ? null : intent.getAction();
        if ("net.raldelio.app.AUTOCHANGESTART".equals(action)) {
            start_auto_change(intent.getIntExtra("change_min", 1));
        } else if ("net.raldelio.app.AUTOCHANGESTOP".equals(action)) {
            auto_change_handler.removeCallbacks(auto_change_task);
        } else if (intent != null && intent.hasExtra("myip_id")) {
            start_vpn(intent.getExtras());
        }
        // START_NOT_STICKY means that if the process is killed, the service is not recreated until
        // a new start arrives.
        return START_NOT_STICKY;
    }

    private void start_vpn(Bundle extras) {
        start_extras = extras;
        myip_id = extras.getString("myip_id");
        password = extras.getString("password");
        service_type = extras.getString("service_type");
        dynamic_product = extras.getString("dynamic_product");
        server = extras.getString("server");
        // A new connection starts with empty lists, no use history and no current IP, so nothing
        // carries over from an earlier session.
        ip_list = new ArrayList<>();
        checked_ip_list = new ArrayList<>();
        use_time.clear();
        current_use_ip = "";
        dynamic_expire_time = 0;
        if (extras.getBoolean("auto_change")) {
            start_auto_change(extras.getInt("auto_change_min", 1));
        }

        // The engine connect, the tunnel setup and ManagerClient all run on this one thread, in
        // that order, off the main thread.
        manager_thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // tunnel_ip must be set before establish_tunnel runs, because it becomes the
                    // interface address.
                    tunnel_ip = VpnEngine.connect(server, myip_id, password);
                    tun = establish_tunnel();
                } catch (IOException e) {
                    VpnStatus.logWarning("VPN 연결 실패: " + e);
                    VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
                    return;
                }
                vpn_start_time = System.currentTimeMillis();
                // Two clocks are kept: wall time for the start shown to the user, and
                // elapsedRealtime for a duration that clock changes do not affect.
                vpn_elapse_time = SystemClock.elapsedRealtime();
                connected = true;
                show_notification();
                VpnStatus.updateStateString("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
                manager_client = new ManagerClient(mHandler, myip_id, password, service_type, dynamic_product, server, tunnel_ip);
                // run is called directly, so the client occupies this thread until it returns.
                manager_client.run();
            }
        });
        manager_thread.start();
    }

    private ParcelFileDescriptor establish_tunnel() throws IOException {
        ConfigManager config_manager = ConfigManager.getInstance(getApplicationContext());
        Builder builder = new Builder();
        builder.setSession(myip_id);
        // A /32 address, so the tunnel interface holds just this one address.
        builder.addAddress(InetAddress.getByName(tunnel_ip), 32);
        builder.addRoute(InetAddress.getByName("0.0.0.0"), 0);
        String dns = config_manager.getDns();
        if (!dns.isEmpty()) {
            builder.addDnsServer(InetAddress.getByName(dns));
        }
        ArrayList<String> allowed = new ArrayList<>();
        // With no allowed apps, nothing is added and every app uses the tunnel. A package that is
        // not installed is logged and skipped instead of failing the whole setup.
        for (String app : config_manager.getAllowedApps()) {
            try {
                builder.addAllowedApplication(app);
                allowed.add(app);
            } catch (PackageManager.NameNotFoundException e) {
                VpnStatus.logWarning(app + " 앱이 설치되어 있지 않습니다.");
            }
        }
        VpnStatus.logWarning("터널 " + tunnel_ip + ", DNS " + (dns.isEmpty() ? "기본" : dns) + ", 허용 앱 " + (allowed.isEmpty() ? "전체" : allowed));
        return builder.establish();
    }

    private void show_notification() {
        Intent intent = new Intent(this, MainActivity.class);
        // Tapping the notification reopens MainActivity with the service lists from the start
        // extras, so the connection must have been started with them.
        intent.putExtra("service_list", start_extras.getStringArray("service_list"));
        intent.putExtra("dynamic_service_list", start_extras.getSerializable("dynamic_service_list"));
        // FLAG_UPDATE_CURRENT replaces the extras of an earlier matching PendingIntent with these.
        PendingIntent pi = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder nb = new NotificationCompat.Builder(this, RaldelioApplication.NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_connected))
                .setContentIntent(pi)
                .setOngoing(true);
        getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, nb.build());
    }

    private void stop_vpn() {
        VpnStatus.updateStateString("DISCONNECTING", "", R.string.state_disconnecting, ConnectionStatus.LEVEL_DISCONNECTING);
        // The timer is removed first so that no change is requested while the client and tunnel
        // are being torn down.
        auto_change_handler.removeCallbacks(auto_change_task);
        if (manager_thread != null) {
            manager_thread.interrupt();
            manager_thread = null;
        }
        manager_client = null;
        if (tun != null) {
            try {
                tun.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            tun = null;
        }
        connected = false;
        current_use_ip = "";
        getSystemService(NotificationManager.class).cancel(NOTIFICATION_ID);
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
    }

    private void start_auto_change(int change_min) {
        auto_change_min = change_min;
        // Removing any pending run first keeps a single timer, so calling this twice does not
        // double the changes.
        auto_change_handler.removeCallbacks(auto_change_task);
        auto_change_handler.postDelayed(auto_change_task, change_min * 60000L);
    }

    /* the checked IP after the current one, in list order */
    private void change_to_next_checked_ip() {
        // If current_use_ip is not in the list, current stays -1 and the search starts at index 0.
        int current = -1;
        for (int i = 0; i < ip_list.size(); i++) {
            if (ip_of(ip_list.get(i)).equals(current_use_ip)) {
                current = i;
            }
        }
        for (int n = 1; n <= ip_list.size(); n++) {
            // Walks the list circularly from the row after the current one, skipping the current
            // IP. With 4 rows and current 2, it checks 3, 0, 1, 2. An empty list goes straight to
            // the message.
            String ip = ip_of(ip_list.get((current + n) % ip_list.size()));
            if (checked_ip_list.contains(ip) && !ip.equals(current_use_ip)) {
                request_use_ip(Util.ip2long(ip));
                return;
            }
        }
        // When no other checked IP exists, every client is shown a message instead.
        final String msg = "변경할 IP가 없습니다. 목록에서 IP를 선택해 주십시오.";
        broadcast(cb -> cb.view_message(msg));
    }

    /* off the main thread: it writes to the manager's socket */
    private void request_use_ip(final long ip) {
        // The client is read into a local once, so the null check and the call use the same client
        // even if stop_vpn clears the field meanwhile.
        final ManagerClient client = manager_client;
        if (client != null) {
            new Thread(() -> client.requestUseIp(ip)).start();
        }
    }

    private static String ip_of(HashMap item) {
        // Rows store the IP as a number, and Util.long2ip turns it into dotted form.
        return Util.long2ip(Long.parseLong(item.get("ip").toString()));
    }

    /* keeps the list's rows current, so a list pushed later shows what the manager said */
    private void set_status(String ip, long status, String computer) {
        // Every row with this IP is updated. The status values come from the callers: 0 from
        // another_use and ip_disable, 1 from ip_enable and a released IP, and 2 from ip_applied
        // for the IP now in use.
        for (HashMap item : ip_list) {
            if (ip_of(item).equals(ip)) {
                item.put("status", status);
                item.put("computer", computer);
            }
        }
    }

    private void push_ip_list() {
        final ArrayList<HashMap> list = new ArrayList<>();
        for (HashMap item : ip_list) {
            // Rows are copied so that the added checked and use_time keys never enter ip_list
            // itself.
            HashMap copy = new HashMap(item);
            String ip = ip_of(item);
            copy.put("checked", checked_ip_list.contains(ip) ? 1 : 0);
            // use_time is added only for the dynamic service, and only for IPs that have been left
            // at least once.
            if (service_type.equalsIgnoreCase("dynamic") && use_time.containsKey(ip)) {
                copy.put("use_time", use_time.get(ip));
            }
            list.add(copy);
        }
        broadcast(cb -> cb.setIPList(list));
    }

    private void ip_applied(final String ip) {
        final long now = System.currentTimeMillis();
        // On a switch, the previous IP is stamped with the time it was left and marked 1 with no
        // computer. Reapplying the same IP skips this step.
        if (!current_use_ip.isEmpty() && !current_use_ip.equals(ip)) {
            use_time.put(current_use_ip, now);
            set_status(current_use_ip, 1, "");
        }
        // The new IP is marked 2 with this device's Build.MODEL as its computer.
        set_status(ip, 2, Build.MODEL);
        current_use_ip = ip;
        broadcast(cb -> cb.use_ip_success(ip, now));
        VpnStatus.updateStateString("IP_APPLY_SUCCESS", ip, 0, ConnectionStatus.LEVEL_IP_APPLY_SUCCESS);
    }

    private interface CallbackCall {
        void call(IOpenVPNServiceInternalCallback cb) throws RemoteException;
    }

    private void broadcast(CallbackCall call) {
        // beginBroadcast and finishBroadcast must be paired. A RemoteException from one client is
        // printed, and the remaining clients are still called.
        int n = mCallbacks.beginBroadcast();
        for (int i = 0; i < n; i++) {
            try {
                call.call(mCallbacks.getBroadcastItem(i));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        mCallbacks.finishBroadcast();
    }

    /** What ManagerClient hears from the session manager, on the main thread. */
    public class ManageClientMessageHandler extends Handler {
        ManageClientMessageHandler() {
            // Bound to the main looper, so handleMessage runs on the main thread whichever thread
            // ManagerClient posts from.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // msg.obj is a HashMap, String, ArrayList or Long depending on msg.what. Only the
            // variable whose cast matches is non-null.
            final HashMap kv = msg.obj instanceof HashMap ? (HashMap) msg.obj : null;
            final String text = msg.obj instanceof String ? (String) msg.obj : null;
            switch (msg.what) {
                case 1:
                    VpnStatus.logWarning("세션관리 서버에 로그인하였습니다. " + text);
                    break;
                case 2:
                    ip_list = (ArrayList<HashMap>) msg.obj;
                    push_ip_list();
                    VpnStatus.updateStateString("GETIPLIST_COMPLETED", "", 0, ConnectionStatus.LEVEL_GETIPLIST_COMPLETED);
                    break;
                case 3:
                    // Acted on only while connected, so a close reported after stop_vpn, or
                    // reported twice, does not stop the service again.
                    if (connected) {
                        VpnStatus.logWarning("세션관리 서버와의 연결이 끊어졌습니다.");
                        broadcast(cb -> cb.manageClosed());
                        stop_vpn();
                    }
                    break;
                case 4:
                    VpnStatus.logWarning(text);
                    broadcast(cb -> cb.view_message(text));
                    break;
                case 5:
                    dynamic_expire_time = (Long) msg.obj;
                    break;
                case 6:
                    ip_applied(text);
                    break;
                case 7:
                    broadcast(cb -> cb.view_message(text));
                    break;
                case 8:
                    // The other-use and disable messages both set the row's status to 0 with the
                    // other computer's name; they differ only in the callback sent.
                    set_status(kv.get("ip").toString(), 0, kv.get("computer").toString());
                    broadcast(cb -> cb.another_use(kv.get("ip").toString(), kv.get("computer").toString()));
                    break;
                case 9:
                    set_status(kv.get("ip").toString(), 0, kv.get("computer").toString());
                    broadcast(cb -> cb.ip_disable(kv.get("ip").toString(), kv.get("computer").toString()));
                    break;
                case 10:
                    set_status(text, 1, "");
                    broadcast(cb -> cb.ip_enable(text));
                    break;
            }
        }
    }
}
