/*
 * Opens a plain TCP socket to ManagerClient.manager_port and logs in with a given id and computer
 * name. The constructor fails unless the reply code is SOCK_RECV_LOGIN_OK. While open, the object
 * holds a manager session for that account, and close() ends it by closing the socket. Every
 * packet is little-endian: a 4-byte total length, the 8-byte PacketHeader with code and count,
 * then the body.
 */
package net.raldelio.app;

import static org.junit.Assert.assertEquals;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.raldelio.app.core.ManagerClient;
import net.raldelio.app.core.Util;

/** Another PC's session on the session manager stand-in, spoken with ManagerClient's own packet classes. */
class OtherPc implements Closeable {
    private final Socket socket;

    OtherPc(String id, String computer) throws IOException {
        socket = new Socket("manager.ip-service.example", ManagerClient.manager_port);
        ManagerClient.LoginInfo login = new ManagerClient.LoginInfo(id, 0, computer, 0, 0, 0, "");
        send(ManagerClient.SOCK_SEND_LOGIN, login.getByteBuffer());
        // Exactly 12 bytes are read, the length and header of a login answer with no body; the
        // code sits right after the 4-byte length.
        byte[] reply = new byte[12];
        new DataInputStream(socket.getInputStream()).readFully(reply);
        assertEquals(ManagerClient.SOCK_RECV_LOGIN_OK, ByteBuffer.wrap(reply).order(ByteOrder.LITTLE_ENDIAN).getInt(4));
    }

    void useIp(String ip) throws IOException {
        // The address goes out as one 4-byte little-endian int, and no reply is read.
        send(ManagerClient.SOCK_SEND_USE_IP, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt((int) Util.ip2long(ip)));
    }

    private void send(int code, ByteBuffer body) throws IOException {
        ByteBuffer header = new ManagerClient.PacketHeader(code, 1).getByteBuffer();
        ByteBuffer packet = ByteBuffer.allocate(12 + body.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        packet.putInt(12 + body.capacity());
        // Both buffers are rewound because put copies from the current position, so the header and
        // body are copied from their start.
        header.rewind();
        body.rewind();
        packet.put(header).put(body);
        OutputStream out = socket.getOutputStream();
        out.write(packet.array());
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
