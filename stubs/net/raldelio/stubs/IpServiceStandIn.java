/*
 * Stand-in for the vendor's web API (https://www.ip-service.example/service/myip/...) and its
 * session manager server (TCP on ManagerClient.manager_port), which cannot be had here. One
 * program with real state shared by both: the accounts of stubs/accounts.txt, the paid product
 * that only a test's own grant() call gives an account, and the manager's open sessions with the
 * IP each one uses. Tests start and stop it in-process; the build's settings (stubs/hosts, the
 * trust store, stub.manager.host) point the app at it without a code change.
 */
package net.raldelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.raldelio.app.core.ManagerClient;

public class IpServiceStandIn {
    private static final Charset MS949 = Charset.forName("MS949");

    private static class Account {
        String id, password, service_type, dynamic_product;
        List<Long> ips = new ArrayList<>();
        long grant_end; // epoch seconds, 0 when not paid
    }

    private static class Session {
        Socket socket;
        Account account;
        String computer = "";
        long tunnel_ip, ip;
        int radacctid;
    }

    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final String manager_host = System.getProperty("stub.manager.host");
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private HttpsServer web;
    private ServerSocket manager;
    private int next_radacctid = 1;

    public static IpServiceStandIn start() throws Exception {
        IpServiceStandIn s = new IpServiceStandIn();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("stub.accounts")))) {
            String[] f = line.trim().split("\\s+");
            if (line.startsWith("#") || f.length < 5) {
                continue;
            }
            Account a = new Account();
            a.id = f[0];
            a.password = f[1];
            a.service_type = f[2];
            a.dynamic_product = f[3];
            for (String ip : f[4].split(",")) {
                a.ips.add(ip_value(ip));
            }
            s.accounts.put(a.id, a);
        }

        char[] pw = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            ks.load(in, pw);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.web = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        s.web.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.web.createContext("/service/myip/", s::handle_web);
        s.web.setExecutor(s.threads);
        s.web.start();

        s.manager = new ServerSocket();
        s.manager.setReuseAddress(true);
        s.manager.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), ManagerClient.manager_port));
        s.threads.execute(s::accept_loop);
        return s;
    }

    /** The purchase: the account's product is paid for the next days. Only tests call this. */
    public synchronized void grant(String id, int days) {
        accounts.get(id).grant_end = System.currentTimeMillis() / 1000 + days * 86400L;
    }

    public void stop() throws IOException {
        web.stop(0);
        manager.close();
        synchronized (this) {
            for (Session s : new ArrayList<>(sessions)) {
                s.socket.close();
            }
        }
        threads.shutdownNow();
    }

    /* ---- web API ---- */

    private void handle_web(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String form = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (ex.getRequestURI().getRawQuery() != null) {
            form = form + "&" + ex.getRequestURI().getRawQuery();
        }
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                p.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        String answer;
        synchronized (this) {
            if (ex.getRequestURI().getPath().endsWith("/kill_loggedin.php")) {
                answer = kill_loggedin(p);
            } else if ("goodserver".equals(p.get("content"))) {
                Account a = accounts.get(p.get("myip_id"));
                answer = json("result", a == null || !a.password.equals(p.get("myip_password")) ? "NO_EXIST_ID" : manager_host);
            } else {
                answer = available_chk(p);
            }
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private String available_chk(Map<String, String> p) {
        Account a = accounts.get(p.get("myip_id"));
        if (a == null) {
            return json("result", "NO_EXIST_ID");
        }
        if (!a.password.equals(p.get("myip_password"))) {
            return json("result", "NOT_CORRECT_PASSWORD");
        }
        String product = p.get("dynamic_product");
        if (!paid(a) || (product != null && !product.equals(a.dynamic_product))) {
            return json("result", "NO_IP");
        }
        for (Session s : sessions) {
            if (s.account == a) {
                return json("result", "ALEADY_LOGGED_IN", "radacctid", "" + s.radacctid, "server_ip", manager_host,
                        "tunnel_ip", ip_text(s.tunnel_ip), "username", a.id);
            }
        }
        return json("result", "OK");
    }

    private String kill_loggedin(Map<String, String> p) {
        for (Session s : sessions) {
            if (s.account.id.equals(p.get("myip_id")) && ("" + s.radacctid).equals(p.get("radacctid"))) {
                send(s, ManagerClient.SOCK_RECV_DISCONNECT, 0, new byte[0]);
                end(s);
                return "SUCCESS";
            }
        }
        return "FAIL";
    }

    private static String json(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append('"').append(kv[i]).append("\":\"").append(kv[i + 1]).append('"');
        }
        return sb.append('}').toString();
    }

    private static boolean paid(Account a) {
        return a.grant_end > System.currentTimeMillis() / 1000;
    }

    /* ---- session manager ---- */

    private void accept_loop() {
        try {
            while (true) {
                Socket socket = manager.accept();
                threads.execute(() -> serve(socket));
            }
        } catch (IOException e) {
            // closed by stop()
        }
    }

    private void serve(Socket socket) {
        Session s = new Session();
        s.socket = socket;
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            while (true) {
                byte[] len = new byte[4];
                in.readFully(len);
                byte[] packet = new byte[ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt() - 4];
                in.readFully(packet);
                ByteBuffer b = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
                int code = b.getInt();
                b.getInt();
                synchronized (this) {
                    handle(s, code, b);
                }
            }
        } catch (IOException e) {
            // the client closed, or the session was killed
        } finally {
            synchronized (this) {
                end(s);
            }
        }
    }

    /* closes the session and frees its IP for the account's other sessions */
    private void end(Session s) {
        if (sessions.remove(s) && s.ip != 0) {
            for (Session o : others(s)) {
                send(o, ManagerClient.SOCK_RECV_ENABLE_IP, 1, le(s.ip));
            }
        }
        try {
            s.socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private void handle(Session s, int code, ByteBuffer b) {
        if (code == ManagerClient.SOCK_SEND_LOGIN) {
            Account a = accounts.get(text(b, 256));
            s.tunnel_ip = b.getInt() & 0xffffffffL;
            s.computer = text(b, 256);
            if (a == null || !paid(a)) {
                send(s, ManagerClient.SOCK_RECV_LOGIN_FAIL, 0, new byte[0]);
                return;
            }
            boolean dynamic = a.service_type.equals("dynamic");
            for (Session o : sessions) {
                if (dynamic && o.account == a) {
                    send(s, ManagerClient.SOCK_RECV_DYNAMIC_FAIL, 0, new byte[0]);
                    return;
                }
            }
            s.account = a;
            s.radacctid = next_radacctid++;
            sessions.add(s);
            send(s, ManagerClient.SOCK_RECV_LOGIN_OK, 0, new byte[0]);
            if (dynamic) {
                send(s, ManagerClient.SOCK_RECV_DYNAMIC_EXPIRE, 1, le(a.grant_end));
            }
            for (long ip : a.ips) {
                if (holder(a, ip) == null) {
                    apply(s, ip);
                    break;
                }
            }
        } else if (s.account == null) {
            send(s, ManagerClient.SOCK_RECV_LOGIN_FAIL, 0, new byte[0]);
        } else if (code == ManagerClient.SOCK_SEND_GET_USE_INFO) {
            send_ip_list(s);
        } else if (code == ManagerClient.SOCK_SEND_USE_IP) {
            long ip = b.getInt() & 0xffffffffL;
            Session holder = holder(s.account, ip);
            if (!s.account.ips.contains(ip)) {
                send(s, ManagerClient.SOCK_RECV_IP_APPLY_FAIL, 0, new byte[0]);
            } else if (holder != null && holder != s) {
                send(s, ManagerClient.SOCK_RECV_IP_ANOTHER_USE, 1, another_use(ip, holder.computer));
            } else {
                apply(s, ip);
            }
        }
    }

    private void apply(Session s, long ip) {
        long left = s.ip;
        s.ip = ip;
        send(s, ManagerClient.SOCK_RECV_IP_APPLY_SUCCESS, 1, le(ip));
        for (Session o : others(s)) {
            send(o, ManagerClient.SOCK_RECV_DISABLE_IP, 1, another_use(ip, s.computer));
            if (left != 0 && left != ip) {
                send(o, ManagerClient.SOCK_RECV_ENABLE_IP, 1, le(left));
            }
        }
    }

    private void send_ip_list(Session s) {
        Account a = s.account;
        boolean dynamic = a.service_type.equals("dynamic");
        int size = dynamic ? ManagerClient.DynamicIpList.size : ManagerClient.StaticIpList.size;
        ByteBuffer body = ByteBuffer.allocate(size * a.ips.size()).order(ByteOrder.LITTLE_ENDIAN);
        long remain_day = (a.grant_end - System.currentTimeMillis() / 1000) / 86400;
        for (int i = 0; i < a.ips.size(); i++) {
            long ip = a.ips.get(i);
            body.position(i * size);
            if (dynamic) {
                body.put(a.dynamic_product.getBytes(MS949));
                body.position(i * size + 0x20);
                body.put((byte) 'Y');
                body.position(i * size + 0x24);
                body.putInt((int) ip);
            } else {
                Session holder = holder(a, ip);
                body.putInt((int) ip).putInt(i + 1).putInt(holder == null ? 1 : holder == s ? 2 : 0).putInt((int) remain_day);
                if (holder != null) {
                    body.put(holder.computer.getBytes(MS949));
                }
            }
        }
        send(s, ManagerClient.SOCK_RECV_IP_LIST_INIT, a.ips.size(), body.array());
    }

    private Session holder(Account a, long ip) {
        for (Session o : sessions) {
            if (o.account == a && o.ip == ip) {
                return o;
            }
        }
        return null;
    }

    private List<Session> others(Session s) {
        List<Session> list = new ArrayList<>();
        for (Session o : sessions) {
            if (o != s && o.account == s.account) {
                list.add(o);
            }
        }
        return list;
    }

    private static void send(Session s, int code, int count, byte[] body) {
        ByteBuffer packet = ByteBuffer.allocate(12 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(12 + body.length).putInt(code).putInt(count).put(body);
        try {
            s.socket.getOutputStream().write(packet.array());
        } catch (IOException e) {
            // the session is closing
        }
    }

    private static byte[] another_use(long ip, String computer) {
        byte[] name = computer.getBytes(MS949);
        return ByteBuffer.allocate(8 + name.length).order(ByteOrder.LITTLE_ENDIAN).putInt((int) ip).putInt(name.length).put(name).array();
    }

    private static byte[] le(long value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) value).array();
    }

    private static String text(ByteBuffer b, int length) {
        byte[] field = new byte[length];
        b.get(field);
        int end = 0;
        while (end < length && field[end] != 0) {
            end++;
        }
        return new String(field, 0, end, MS949);
    }

    private static long ip_value(String ip) throws IOException {
        return ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).getInt() & 0xffffffffL;
    }

    private static String ip_text(long ip) {
        return (ip >> 24 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip & 0xff);
    }
}
