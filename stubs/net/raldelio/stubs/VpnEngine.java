/*
 * Stand-in for the VPN engine and its server, which are not rebuilt here. It carries no packets:
 * it reports the engine's states to VpnStatus and hands back the tunnel address, worked out on
 * this machine as the local address of the route to the server.
 */
package net.raldelio.stubs;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;

import net.raldelio.app.R;
import net.raldelio.app.core.ConnectionStatus;
import net.raldelio.app.core.ManagerClient;
import net.raldelio.app.core.VpnStatus;

public class VpnEngine {
    public static String connect(String server, String myip_id, String password) throws IOException {
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        String tunnel_ip;
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(InetAddress.getByName(server), ManagerClient.manager_port);
            tunnel_ip = socket.getLocalAddress().getHostAddress();
        }
        VpnStatus.updateStateString("ASSIGN_IP", tunnel_ip, 0, ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED);
        return tunnel_ip;
    }
}
