/*
 * Stand-in for the vendor's media, config and metrics server, which can't be had here. It speaks
 * the protocol of libhdcodec (src/main/jni/hdnet.c):
 *   TCP 7000  relays each audio and video packet from a publisher to every other connection that
 *             listens to the publisher's room, never to a listener with the publisher's id;
 *   HTTP 7002 GET /config?appId=... answers that app's entry of stubs/config.json, 404 if none;
 *   UDP 7001  prints each status point it receives as "point: <json>".
 * Run: java stubs/HDMediaServer.java (from the project's root).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HDMediaServer {

    static final int SELF = 1, ME = 2, ROOM = 3, AUDIO = 4, VIDEO = 5;

    static final List<Connection> connections = new CopyOnWriteArrayList<>();

    static class Connection {
        final DataOutputStream out;
        volatile String publishId, publishRoom, listenId, listenRoom;

        Connection(Socket socket) throws IOException {
            out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(byte[] message) {
            try {
                out.writeInt(message.length);
                out.write(message);
                out.flush();
            } catch (IOException e) {
                connections.remove(this);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        Path config = Path.of(args.length > 0 ? args[0] : "stubs/config.json");
        HttpServer http = HttpServer.create(new InetSocketAddress(7002), 0);
        http.createContext("/config", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String appId = query != null && query.startsWith("appId=")
                    ? URLDecoder.decode(query.substring(6), StandardCharsets.UTF_8) : "";
            Matcher m = Pattern.compile("\"" + Pattern.quote(appId) + "\"\\s*:\\s*(\\{[^}]*\\})")
                    .matcher(Files.readString(config));
            boolean found = m.find();
            byte[] body = (found ? m.group(1) : "{}").getBytes(StandardCharsets.UTF_8);
            System.out.println("config for " + appId + ": " + (found ? "found" : "none"));
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();

        Thread metrics = new Thread(() -> {
            try (DatagramSocket udp = new DatagramSocket(7001)) {
                byte[] buf = new byte[65536];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buf, buf.length);
                    udp.receive(packet);
                    System.out.println("point: " + new String(buf, 0, packet.getLength(), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                System.out.println("metrics stopped: " + e);
            }
        });
        metrics.setDaemon(true);
        metrics.start();

        ServerSocket media = new ServerSocket(7000);
        System.out.println("HDMediaServer: media on 7000, metrics on 7001, config on 7002");
        while (true) {
            Socket socket = media.accept();
            socket.setTcpNoDelay(true);
            new Thread(() -> serve(socket)).start();
        }
    }

    static String readString(ByteBuffer b) {
        byte[] s = new byte[b.getShort() & 0xffff];
        b.get(s);
        return new String(s, StandardCharsets.UTF_8);
    }

    static void serve(Socket socket) {
        Connection conn;
        try {
            conn = new Connection(socket);
        } catch (IOException e) {
            return;
        }
        connections.add(conn);
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] message = new byte[in.readInt()];
                in.readFully(message);
                ByteBuffer b = ByteBuffer.wrap(message);
                int type = b.get(), flag = b.get();
                long timeStamp = b.getLong();
                String id1 = readString(b), id2 = readString(b);
                switch (type) {
                    case SELF: conn.publishId = id1; conn.publishRoom = id2; break;
                    case ME: conn.listenId = id1; break;
                    case ROOM: conn.listenRoom = id1; break;
                    case AUDIO: case VIDEO: relay(conn, type, flag, timeStamp, b); break;
                    default: System.out.println("unknown message type " + type);
                }
            }
        } catch (IOException e) {
            // the phone went away
        } finally {
            connections.remove(conn);
        }
    }

    static void relay(Connection from, int type, int flag, long timeStamp, ByteBuffer payload) {
        String id = from.publishId, room = from.publishRoom;
        if (id == null || room == null) return;
        byte[] idBytes = id.getBytes(StandardCharsets.UTF_8), roomBytes = room.getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(14 + idBytes.length + roomBytes.length + payload.remaining());
        out.put((byte) type).put((byte) flag).putLong(timeStamp);
        out.putShort((short) idBytes.length).put(idBytes).putShort((short) roomBytes.length).put(roomBytes);
        out.put(payload);
        for (Connection to : connections) {
            if (to != from && room.equals(to.listenRoom) && !id.equals(to.listenId)) to.send(out.array());
        }
    }
}
