/*
 * Keeps a TCP session with a management server on manager_port and passes its events to an Android
 * handler as Message objects. run() opens a non-blocking SocketChannel with a Selector, sends a
 * login packet once the connect completes, and then calls tcp_recv_process() each time the channel
 * is readable. Every packet starts with a 4-byte total length that counts itself, followed by an
 * event code and an item count. Outgoing integers are little-endian, and the nested classes build
 * or parse the fixed-size bodies, with text in MS949. tcp_send() and requestUseIp() write to the
 * channel that run() opens, so they depend on run() having connected it.
 */
package net.raldelio.app.core;

import android.os.Build;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class ManagerClient implements Runnable
{
    /**
     * Created and connected in run(), then shared by tcp_send() and tcp_recv_process(); it is null
     * until run() starts.
     */
    private SocketChannel client_sock_channel;
    private Selector selector;
    /**
     * Connection and login settings kept from the constructor; service_type decides whether login
     * is flagged dynamic and how list bodies are parsed.
     */
    private String myip_id, password, service_type, server, dynamic_product, tunnel_ip;

    /**
     * Port that run() connects to on server; being a public static, a change affects every later
     * connection.
     */
    public static int manager_port = 10010;

    private static ByteBuffer lenBuffer = ByteBuffer.allocate(4);
    private static ByteBuffer sockBuffer = ByteBuffer.allocate(1024);

    /**
     * Receives every event as a Message whose what field is the event number; run() and
     * tcp_recv_process() post to it from the network thread.
     */
    public OpenVPNService.ManageClientMessageHandler m_eventHandler;

    /**
     * Event codes written as the first header int of outgoing packets.
     */
    public static final int SOCK_SEND_LOGIN              = 0x0001;
    public static final int SOCK_SEND_GET_USE_INFO       = 0x0002;
    public static final int SOCK_SEND_USE_IP             = 0x0003;
    public static final int SOCK_SEND_USE_INFO_RELOAD    = 0x0004;
    public static final int SOCK_SEND_CHECK_IP           = 0x0005;
    public static final int SOCK_SEND_UNCHECK_IP         = 0x0006;
    public static final int SOCK_SEND_NOTIFY_IP_LIST     = 0x0018;
    public static final int SOCK_SEND_SET_NOTIFY_IP      = 0x001A;
    public static final int SOCK_SEND_MEMO_LIST          = 0x001B;
    public static final int SOCK_SEND_SET_MEMO           = 0x001D;
    public static final int SOCK_SEND_DYNAMIC_RELOAD    = 0x001E;

    /**
     * Event codes read from incoming packets and dispatched in tcp_recv_process(); codes without a
     * case, such as SOCK_RECV_CLIENT_FULL, are read and dropped.
     */
    public static final int SOCK_RECV_LOGIN_OK           = 0x0007;
    public static final int SOCK_RECV_LOGIN_FAIL         = 0x0008;
    public static final int SOCK_RECV_DYNAMIC_EXPIRE     = 0x0009;
    public static final int SOCK_RECV_IP_LIST_INIT       = 0x000A;
    public static final int SOCK_RECV_IP_LIST_RELOAD     = 0x000B;
    public static final int SOCK_RECV_IP_APPLY_SUCCESS   = 0x000C;
    public static final int SOCK_RECV_IP_APPLY_FAIL      = 0x000D;
    public static final int SOCK_RECV_IP_ANOTHER_USE     = 0x000E;
    public static final int SOCK_RECV_DISABLE_IP         = 0x000F;
    public static final int SOCK_RECV_ENABLE_IP          = 0x0010;
    public static final int SOCK_RECV_OTHER_CHECK        = 0x0011;
    public static final int SOCK_RECV_OTHER_UNCHECK      = 0x0012;
    public static final int SOCK_RECV_CHANGED_MULTI      = 0x0013;
    public static final int SOCK_RECV_CLIENT_FULL        = 0x0014;
    public static final int SOCK_RECV_DYNAMIC_CLOSE      = 0x0015;
    public static final int SOCK_RECV_DISCONNECT         = 0x0016;
    public static final int SOCK_RECV_DYNAMIC_FAIL       = 0x0017;
    public static final int SOCK_RECV_NOTIFY_IP_LIST     = 0x0019;
    public static final int SOCK_RECV_MEMO_LIST          = 0x001C;
    public static final int SOCK_RECV_DYNAMIC_RELOAD    = 0x001F;

    private static int MAX_THREAD_POOL = 5;

    /**
     * Upper bound, exclusive, on an incoming total length; larger values are not read further and
     * are returned as is.
     */
    public static long MAX_PACKET_LEN = 5192000;

    /**
     * Only stores the settings; no socket is opened until run() executes on its own thread.
     */
    public ManagerClient(OpenVPNService.ManageClientMessageHandler m_eventHandler, String myip_id, String password, String service_type, String dynamic_product, String server, String tunnel_ip)
    {
        this.m_eventHandler = m_eventHandler;
        this.myip_id = myip_id;
        this.password = password;
        this.service_type = service_type;
        this.server = server;
        this.dynamic_product = dynamic_product;
        this.tunnel_ip = tunnel_ip;
    }

    // Writes a 4-byte total length prefix followed by the header and optional body.
    public int tcp_send(int body_len, ByteBuffer header, ByteBuffer body)
    {
        // The prefix counts itself, so a header-only packet with body_len 8 is sent as 12 bytes
        // with 12 in its first int.
        int body_alloc_len = body_len + 4;

        try
        {
            // Sized exactly to prefix plus header plus body, so a caller whose body_len disagrees
            // with the real buffer sizes gets a BufferOverflowException from put().
            ByteBuffer packet = ByteBuffer.allocateDirect(body_alloc_len);
            packet.order(ByteOrder.LITTLE_ENDIAN);
            packet.clear();
            packet.putInt(body_alloc_len);
            // Rewinding lets the same header or body buffer be sent even if its position was left
            // at the end after it was filled.
            header.rewind();
            packet.put(header);
            if (body != null)
            {
                body.rewind();
                packet.put(body);
            }
            packet.rewind();

            // The channel is non-blocking, so write() may send only part of the packet; this loop
            // repeats until every byte is out, spinning while the socket buffer is full.
            while (packet.hasRemaining())
            {
                if (client_sock_channel.write(packet) < 0)
                {
                    return -1;
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return -1;
        }

        return 0;
    }

    // Reads one packet: total length, event code, item count, then the body.
    public int tcp_recv_process()
    {
        long pkt_len;
        long len = 0;

        try
        {
            byte[] pkt_len_buf = new byte[4];
            ByteBuffer buf = ByteBuffer.wrap(pkt_len_buf);
            buf.clear();
            // Non-blocking reads may return 0 bytes, so each fixed-size field is filled by looping
            // until the buffer has no room left; a read of -1 means the server closed the stream.
            while (buf.hasRemaining())
            {
                if (client_sock_channel.read(buf) < 0)
                {
                    return -1;
                }
            }

            pkt_len = Util.to_int(pkt_len_buf, 0, 4);
        } catch (IOException ex) {
            ex.printStackTrace();
            return -1;
        }

        // Out-of-range lengths keep this value, so a zero prefix returns 0 and ends the session
        // without reading anything more.
        len = pkt_len;

        if ((pkt_len >= 4) && (pkt_len < MAX_PACKET_LEN))
        {
            // Drops the 4 bytes of the length prefix; for a prefix of 16, len becomes 12.
            len = pkt_len - 4;

            byte[] pkt_body = null;
            int pkt_body_len = 0;
            long i = 0;
            long array_size = 0;

            try
            {
                byte[] pkt_type_buf = new byte[4];
                ByteBuffer buf = ByteBuffer.wrap(pkt_type_buf);
                buf.clear();
                while (buf.hasRemaining())
                {
                    if (client_sock_channel.read(buf) < 0)
                    {
                        return -1;
                    }
                }

                long eventCode = Util.to_int(pkt_type_buf, 0, 4);

                byte[] pkt_cnt_buf = new byte[4];
                buf = ByteBuffer.wrap(pkt_cnt_buf);
                buf.clear();
                while (buf.hasRemaining())
                {
                    if (client_sock_channel.read(buf) < 0)
                    {
                        return -1;
                    }
                }

                long pkt_cnt_value = Util.to_int(pkt_cnt_buf, 0, 4);

                // Removes the event code and item count; with a prefix of 16 this leaves a 4-byte
                // body, and a prefix of 12 leaves 0, so pkt_body stays null.
                pkt_body_len = (int)(len - 8);

                if (pkt_body_len > 0)
                {
                    pkt_body = new byte[pkt_body_len];
                    buf = ByteBuffer.wrap(pkt_body);
                    buf.clear();
                    while (buf.hasRemaining())
                    {
                        if (client_sock_channel.read(buf) < 0)
                        {
                            return -1;
                        }
                    }
                }

                Message msg;
                // Each case posts a Message whose what value the handler uses to tell events
                // apart: 1 login, 2 IP list, 4 session-ending text, 5 expiry, 6 to 10 IP status
                // changes.
                switch ((int)eventCode)
                {
                    case SOCK_RECV_LOGIN_OK:
                        // Builds "address:port" of the local end; the slash that
                        // InetAddress.toString() puts before the numeric address is stripped.
                        String localAddr = client_sock_channel.socket().getLocalAddress().toString().replaceAll("/", "") + ":"+client_sock_channel.socket().getLocalPort();
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = localAddr;
                        m_eventHandler.sendMessage(msg);

                        // After a successful login the client asks for use information straight
                        // away with a header-only packet whose count is 0.
                        PacketHeader pkt_header_obj = new PacketHeader(SOCK_SEND_GET_USE_INFO, 0);
                        tcp_send(pkt_header_obj.getSize(), pkt_header_obj.getByteBuffer(), null);
                        break;

                    case SOCK_RECV_LOGIN_FAIL:
                        msg = Message.obtain();
                        msg.what = 4;
                        msg.obj = "세션관리 서버에 로그인하지 못했습니다.";
                        m_eventHandler.sendMessage(msg);
                        break;

                    case SOCK_RECV_DYNAMIC_EXPIRE:
                        // Cases that read the body first check for null, because a packet of
                        // exactly 12 bytes carries no body.
                        if (pkt_body!=null)
                        {
                            // Reads the first 4 body bytes as a number and posts it as a Long with
                            // what 5.
                            long expiredDate = Util.to_int(Arrays.copyOfRange(pkt_body, 0, 4), 0, 4);

                            msg = Message.obtain();
                            msg.what = 5;
                            msg.obj = new Long(expiredDate);
                            m_eventHandler.sendMessage(msg);
                        }
                        break;

                    case SOCK_RECV_IP_APPLY_SUCCESS:
                        if (pkt_body!=null)
                        {
                            // The first 4 body bytes hold the address as a number that
                            // Util.long2ip turns into text for the handler and the log.
                            long changedIP = Util.to_number(pkt_body, 0, 4);

                            msg = Message.obtain();
                            msg.what = 6;
                            msg.obj = Util.long2ip(changedIP);
                            m_eventHandler.sendMessage(msg);
                            VpnStatus.logWarning(Util.long2ip(changedIP)+"로 아이피 변경");
                        }
                        break;

                    case SOCK_RECV_IP_APPLY_FAIL:
                        msg = Message.obtain();
                        msg.what = 7;
                        msg.obj = "아이피 변경에 실패하였습니다.";
                        m_eventHandler.sendMessage(msg);
                        VpnStatus.logWarning("아이피 변경 실패");
                        break;

                    case SOCK_RECV_IP_ANOTHER_USE:
                        if (pkt_body!=null)
                        {
                            // AnotherUse parses the address and a length-prefixed computer name;
                            // both go to the handler in a map under the keys "ip" and "computer".
                            AnotherUse anotherUse = new AnotherUse(pkt_body);

                            HashMap kv = new HashMap();
                            kv.put("ip", Util.long2ip(anotherUse.getIp()));
                            kv.put("computer", anotherUse.getComputer());

                            msg = Message.obtain();
                            msg.what = 8;
                            msg.obj = kv;
                            m_eventHandler.sendMessage(msg);
                            VpnStatus.logWarning(Util.long2ip(anotherUse.getIp())+"는 "+anotherUse.getComputer()+"가 사용중");
                        }
                        break;

                    case SOCK_RECV_DISABLE_IP:
                        if (pkt_body != null)
                        {
                            AnotherUse anotherUse = new AnotherUse(pkt_body);

                            HashMap kv = new HashMap();
                            kv.put("ip", Util.long2ip(anotherUse.getIp()));
                            kv.put("computer", anotherUse.getComputer());

                            msg = Message.obtain();
                            msg.what = 9;
                            msg.obj = kv;
                            m_eventHandler.sendMessage(msg);
                        }
                        break;

                    case SOCK_RECV_ENABLE_IP:
                        if (pkt_body!=null)
                        {
                            long changedIP = Util.to_number(pkt_body, 0, 4);

                            msg = Message.obtain();
                            msg.what = 10;
                            msg.obj = Util.long2ip(changedIP);
                            m_eventHandler.sendMessage(msg);
                        }
                        break;

                    // Several server-side ends share what 4 and differ only in the text; this one
                    // names the dynamic_product given to the constructor.
                    case SOCK_RECV_DYNAMIC_CLOSE:
                        msg = Message.obtain();
                        msg.what = 4;
                        msg.obj = dynamic_product+" 유동IP 상품은 만료되었습니다.";
                        m_eventHandler.sendMessage(msg);
                        break;

                    case SOCK_RECV_DISCONNECT:
                        msg = Message.obtain();
                        msg.what = 4;
                        msg.obj = "서버에서 연결을 끊었습니다.";
                        m_eventHandler.sendMessage(msg);
                        break;

                    case SOCK_RECV_DYNAMIC_FAIL:
                        msg = Message.obtain();
                        msg.what = 4;
                        msg.obj = "다른 곳에서 로그인되어 있습니다.";
                        m_eventHandler.sendMessage(msg);
                        break;

                    case SOCK_RECV_DYNAMIC_RELOAD:
                        // An empty list is still posted when there is no body or the service is
                        // not dynamic, so the handler always receives what 2.
                        ArrayList dynamicReloadList = new ArrayList();

                        if (pkt_body!=null)
                        {
                            if (service_type.equalsIgnoreCase("dynamic"))
                            {
                                // Stops at the item count or when the next record would start past
                                // the body; a last record cut short is zero-padded by
                                // Arrays.copyOfRange, because its end may lie beyond the array.
                                for (i=0;i<pkt_cnt_value && (i*DynamicIpList.size) < pkt_body.length;i++)
                                {
                                    // array_size is first set to the record start and then raised
                                    // by the record size to give the end; for i = 2 and size 40
                                    // the copy covers bytes 80 to 120.
                                    DynamicIpList dynamicIpList = new DynamicIpList(Arrays.copyOfRange(pkt_body, (int)(array_size = (i*DynamicIpList.size)), (int)(array_size += DynamicIpList.size)));

                                    HashMap kv = new HashMap();
                                    kv.put("list_name", dynamicIpList.getList_name());
                                    kv.put("naver", dynamicIpList.getNaver());
                                    kv.put("ip", dynamicIpList.getIp());

                                    dynamicReloadList.add(kv);
                                }
                            }
                        }

                        msg = Message.obtain();
                        msg.what = 2;
                        msg.obj = dynamicReloadList;
                        m_eventHandler.sendMessage(msg);
                        break;

                    case SOCK_RECV_IP_LIST_INIT:
                    // Initial and reload lists are parsed the same way, and service_type picks the
                    // record layout: 40-byte DynamicIpList or 272-byte StaticIpList.
                    case SOCK_RECV_IP_LIST_RELOAD:
                        ArrayList ipList = new ArrayList();

                        if (pkt_body!=null)
                        {
                            if (service_type.equalsIgnoreCase("dynamic"))
                            {
                                for (i=0;i<pkt_cnt_value && (i*DynamicIpList.size) < pkt_body.length;i++)
                                {
                                    DynamicIpList dynamicIpList = new DynamicIpList(Arrays.copyOfRange(pkt_body, (int)(array_size = (i*DynamicIpList.size)), (int)(array_size += DynamicIpList.size)));

                                    HashMap kv = new HashMap();
                                    kv.put("list_name", dynamicIpList.getList_name());
                                    kv.put("naver", dynamicIpList.getNaver());
                                    kv.put("ip", dynamicIpList.getIp());

                                    ipList.add(kv);
                                }
                            }
                            else
                            {
                                for (i=0;i<pkt_cnt_value && (i*StaticIpList.size) < pkt_body.length;i++)
                                {
                                    StaticIpList staticIpList = new StaticIpList(Arrays.copyOfRange(pkt_body, (int)(array_size = (i*StaticIpList.size)), (int)(array_size += StaticIpList.size)));

                                    HashMap kv = new HashMap();
                                    kv.put("ip", staticIpList.getIp());
                                    kv.put("idnum", staticIpList.getIdnum());
                                    kv.put("status", staticIpList.getStatus());
                                    kv.put("remain_day", staticIpList.getRemain_day());
                                    kv.put("computer", staticIpList.getComputer());

                                    ipList.add(kv);
                                }
                            }
                        }

                        msg = Message.obtain();
                        msg.what = 2;
                        msg.obj = ipList;
                        m_eventHandler.sendMessage(msg);
                        break;

                    default:
                        break;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return -1;
            }
        }

        // Callers treat any positive value as success, so a valid packet with no body, whose len
        // is 8, keeps the session open.
        return (int)len;
    }

    /**
     * Sends SOCK_SEND_USE_IP with count 1 and the 4-byte address as body: header 8 plus 4 gives
     * body_len 12 and a prefix of 16.
     */
    public void requestUseIp(long ip)
    {
        PacketHeader packetHeader = new PacketHeader(SOCK_SEND_USE_IP, 1);
        ByteBuffer buf = ByteBuffer.allocateDirect(4);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.clear();
        // The cast keeps the low 32 bits, so addresses above 0x7FFFFFFF are written with the same
        // bit pattern as a negative int.
        buf.putInt((int)ip);
        buf.rewind();
        try {
            tcp_send(packetHeader.getSize()+4, packetHeader.getByteBuffer(), buf);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Fixed 8-byte header of event code and item count that follows the length prefix; tcp_send()
     * adds the prefix.
     */
    public static class PacketHeader
    {
        private int total_length = 8;
        private int header;
        private int count;

        public PacketHeader(int header, int count)
        {
            this.header = header;
            this.count = count;
        }

        public ByteBuffer getByteBuffer() throws UnsupportedEncodingException
        {
            // Returned with its position at the end; tcp_send() rewinds it before copying.
            ByteBuffer buffer = ByteBuffer.allocateDirect(this.total_length);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.putInt(this.header);
            buffer.putInt(this.count);

            return buffer;
        }

        public int getSize()
        {
            return this.total_length;
        }
    }

    /**
     * Login body of 560 bytes: 256-byte id, 4-byte tunnel address, 256-byte computer name, three
     * 4-byte flags, and a 32-byte product name.
     */
    public static class LoginInfo
    {
        private String id, computer = "";
        private int tunnel_ip;
        private int is_pptp = 0;
        private int is_dynamic = 0;
        private int is_dynamic_lite = 0;
        private int hidden_naver = 0;
        private String dynamic_product = "";
        private int total_length = 560;

        public LoginInfo(String id, int tunnel_ip, String computer, int is_pptp, int is_dynamic, int hidden_naver, String dynamic_product)
        {
            this.id = id;
            this.tunnel_ip = tunnel_ip;
            // A null or empty computer name is replaced with "android", so the padding step never
            // sees null.
            this.computer = computer==null || computer.isEmpty() ? "android" : computer;
            this.is_pptp = is_pptp;
            this.is_dynamic = is_dynamic;
            this.hidden_naver = hidden_naver;
            this.dynamic_product = dynamic_product;
        }

        public ByteBuffer getByteBuffer() throws UnsupportedEncodingException
        {
            // Packing the fields gives 256 + 4 + 256 + 12 + 32 = 560, which is exactly
            // total_length, so the buffer ends full.
            ByteBuffer buffer = ByteBuffer.allocateDirect(this.total_length);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.clear();
            buffer.put(this.id.getBytes("MS949"));
            // Each string is padded with zero bytes to its fixed width; a string whose MS949
            // encoding is longer than the width makes the padding size negative and throws.
            buffer.put(new byte[256-this.id.getBytes("MS949").length]);
            buffer.putInt(this.tunnel_ip);
            buffer.put(this.computer.getBytes("MS949"));
            buffer.put(new byte[256-this.computer.getBytes("MS949").length]);
            // Only is_pptp, is_dynamic and hidden_naver go into the packet, in that order;
            // is_dynamic_lite is not written.
            buffer.putInt(this.is_pptp);
            buffer.putInt(this.is_dynamic);
            buffer.putInt(this.hidden_naver);
            buffer.put(this.dynamic_product.getBytes("MS949"));
            buffer.put(new byte[32-this.dynamic_product.getBytes("MS949").length]);

            return buffer;
        }

        public int getSize()
        {
            return this.total_length;
        }

    }

    /**
     * One record of a static IP list: four 4-byte numbers followed by a 256-byte MS949 computer
     * name, 0x110 or 272 bytes in all.
     */
    public static class StaticIpList
    {
        /**
         * Used by tcp_recv_process() as the step between records, so it has to match the offsets
         * read in the constructor.
         */
        public static final int size = 0x110;
        private long ip, idnum, status, remain_day;
        private String computer;

        public StaticIpList(byte[] data)
        {
            this.ip = Util.to_number(data, 0, 4);
            this.idnum = Util.to_int(data, 4, 4);
            this.status = Util.to_int(data, 8, 4);
            this.remain_day = Util.to_int(data, 12, 4);
            this.computer = Util.to_string(data, 0x10, 0x100, "MS949");
        }

        public long getIp()
        {
            return this.ip;
        }

        public long getIdnum()
        {
            return this.idnum;
        }

        public long getStatus()
        {
            return this.status;
        }

        public long getRemain_day()
        {
            return this.remain_day;
        }

        public String getComputer()
        {
            return this.computer;
        }
    }

    /**
     * One record of a dynamic IP list: a 32-byte name, a one-byte naver field at 0x20, and the
     * address at 0x24, 0x28 or 40 bytes in all.
     */
    public static class DynamicIpList
    {
        public static final int size = 0x28;
        private long ip;
        private String list_name;
        private String naver;

        public DynamicIpList(byte[] data)
        {
            this.list_name = Util.to_string(data, 0, 0x20, "MS949");
            // Bytes 0x21 to 0x23 are not read; the address starts at 0x24.
            this.naver = Util.to_string(data, 0x20, 1, "MS949");
            this.ip = Util.to_number(data, 0x24, 4);
        }

        public String getList_name()
        {
            return this.list_name;
        }

        public String getNaver()
        {
            return this.naver;
        }

        public long getIp()
        {
            return ip;
        }
    }

    /**
     * Body of the another-use and disable events: a 4-byte address, a 4-byte name length, then the
     * name from offset 8.
     */
    public static class AnotherUse
    {
        private long ip;
        private String computer;

        public AnotherUse(byte[] data)
        {
            this.ip = Util.to_number(data, 0, 4);
            long computer_len = Util.to_int(data, 4, 4);
            // Clamps a length that is negative or runs past the data to the bytes after offset 8;
            // with 20 bytes of data and a stated length of 50, 12 bytes are decoded.
            if (computer_len < 0 || computer_len > data.length - 8)
            {
                computer_len = Math.max(0, data.length - 8);
            }
            this.computer = Util.to_string(data, 8, (int)computer_len, "MS949");
        }

        public long getIp()
        {
            return ip;
        }

        public String getComputer()
        {
            return computer;
        }
    }

    @Override
    public void run()
    {
        // Set once the TCP connect completes, before any login reply; together with isClosed it
        // decides whether the finally block posts what 3.
        boolean isLoginOk = false;
        boolean isClosed = false;

        try
        {
            selector = Selector.open();
            client_sock_channel = SocketChannel.open();
            // Non-blocking mode is required for the Selector, which is also why tcp_send() and
            // tcp_recv_process() loop on partial writes and reads.
            client_sock_channel.configureBlocking(false);
            InetSocketAddress addr = new InetSocketAddress(server, manager_port);
            client_sock_channel.connect(addr);
            client_sock_channel.register(selector, SelectionKey.OP_CONNECT);

            PacketHeader header = null;

            for (;;)
            {
                // Interruption is checked only between select() returns, and select() blocks until
                // the connect completes, data arrives or the thread is interrupted.
                if (Thread.currentThread().isInterrupted() || isClosed)
                {
                    break;
                }

                selector.select();

                Set<SelectionKey> readyKeys = selector.selectedKeys();

                Iterator<SelectionKey> iter = readyKeys.iterator();

                while (iter.hasNext())
                {
                    SelectionKey key = iter.next();
                    // Removing the key from the selected set makes the next select() report it
                    // again only if it becomes ready again.
                    iter.remove();

                    if (key.isValid() && key.isConnectable())
                    {
                        // finishConnect() can return false while the connect is still pending, and
                        // the key then stays registered for OP_CONNECT and is tried again on the
                        // next select.
                        if (client_sock_channel.finishConnect())
                        {
                            isLoginOk = true;
                            // Registering on the same selector again changes the interest set of
                            // the existing key from connect to read.
                            client_sock_channel.register(selector, SelectionKey.OP_READ);
                            header = new PacketHeader(SOCK_SEND_LOGIN, 1);
                            boolean is_dynamic = false;
                            String dynamic_product_tmp = "";
                            if (service_type.equalsIgnoreCase("dynamic"))
                            {
                                is_dynamic = true;
                                dynamic_product_tmp = dynamic_product;
                            }
                            String devModel = "android";
                            if (Build.MODEL != null && !Build.MODEL.isEmpty())
                            {
                                devModel = Build.MODEL;
                            }
                            // The login uses Build.MODEL as the computer name when it has one, and
                            // sends the product name only for the dynamic service type.
                            LoginInfo loginInfo = new LoginInfo(myip_id, (int)Util.ip2long(tunnel_ip), devModel, 0, is_dynamic ? 1 : 0, 0, dynamic_product_tmp);
                            tcp_send(header.getSize()+loginInfo.getSize(), header.getByteBuffer(), loginInfo.getByteBuffer());
                        }
                    }
                    else if (key.isValid() && key.isReadable())
                    {
                        if (tcp_recv_process() <= 0)
                        {
                            // A packet result of zero or less ends the session; the break leaves
                            // the key loop, and the isClosed flag then ends the outer loop.
                            client_sock_channel.socket().close();
                            client_sock_channel.close();
                            isClosed = true;

                            break;
                        }
                    }
                }
            }
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (client_sock_channel!=null)
            {
                try {
                    client_sock_channel.socket().close();
                    client_sock_channel.close();

                    // Posts what 3 when the read loop closed the session or the connect never
                    // completed; an IOException thrown after a completed connect leaves both flags
                    // false and true, and no what 3 is sent.
                    if (isClosed || !isLoginOk)
                    {
                        Message msg = Message.obtain();
                        msg.what = 3;
                        m_eventHandler.sendMessage(msg);
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (selector!=null)
            {
                try {
                    selector.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

}
