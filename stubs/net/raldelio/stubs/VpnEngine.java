/*
 * Stand-in for the VPN engine and its server, which are not rebuilt here. It carries no packets:
 * it reports the engine's states to VpnStatus and hands back the tunnel address, worked out on
 * this machine as the local address of the route to the server; when that route is loopback (the
 * stand-in server runs here) and so refused by VpnService.Builder, this machine's own interface
 * address.
 */
package net.raldelio.stubs;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import net.raldelio.app.R;
import net.raldelio.app.core.ConnectionStatus;
import net.raldelio.app.core.ManagerClient;
import net.raldelio.app.core.VpnStatus;

/**
 * Reports CONNECTING, then picks the address through a UDP connect, which sends nothing, and
 * ignores myip_id and password; when no non-loopback IPv4 address exists it throws IOException and
 * never reports ASSIGN_IP.
 */
public class VpnEngine {
    public static String connect(String server, String myip_id, String password) throws IOException {
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        String tunnel_ip;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(server), ManagerClient.manager_port);
            InetAddress local = socket.getLocalAddress();
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (local.isLoopbackAddress() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        local = address;
                    }
                }
            }
            if (local.isLoopbackAddress()) {
                throw new IOException("no network");
            }
            tunnel_ip = local.getHostAddress();
        }
        VpnStatus.updateStateString("ASSIGN_IP", tunnel_ip, 0, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        return tunnel_ip;
    }
}
