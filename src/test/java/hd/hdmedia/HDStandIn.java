/*
 * Starts the relay server script in a separate JVM once per test JVM and collects its console
 * lines in a queue that tests search. It also acts as a second client over the server's
 * length-prefixed TCP protocol on port 7000. start (or module, which calls it) must run before a
 * Phone is built, because Phone connects at once. A Phone sends its three registration messages,
 * and then a daemon thread decodes each incoming frame into a Packet on its queue. The await
 * methods poll that queue or the output queue until a deadline.
 */
package hd.hdmedia;

import static org.junit.Assert.assertTrue;

import hd.hdmedia.HDAudioCodecNativeHelper.HDAudioCodecType;
import hd.hdmedia.HDVideoCodecNativeHelper.HDVideoCodecType;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Runs stubs/HDMediaServer.java for the tests, and plays the second phone over its protocol. */
class HDStandIn {

	static final String APP_ID = "hdmediaexample01";
	/**
	 * Message type codes, with the same values as in the server: SELF registers the publish id and
	 * room, ME the id whose own packets are not echoed back, ROOM the room listened to, and AUDIO
	 * and VIDEO are relayed.
	 */
	static final int SELF = 1, ME = 2, ROOM = 3, AUDIO = 4, VIDEO = 5;

	private static Process server;
	/**
	 * Filled by the reader thread and drained by awaitLine, which throws away each line it passes
	 * over, so a later call never sees those lines.
	 */
	private static final BlockingQueue<String> output = new LinkedBlockingQueue<>();

	static synchronized void start() throws Exception {
		if (server != null) return;
		// Runs this JVM's own launcher on a source file path relative to the working directory, so
		// the tests must run from the project root.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HDMediaServer.java")
				.redirectErrorStream(true).start();
		// Kills the child process when the test JVM exits, so the ports it holds are freed.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(server.getInputStream()))) {
				for (String line; (line = in.readLine()) != null; ) output.add(line);
			} catch (IOException e) {
				// the server is gone
			}
			// This line also contains "HDMediaServer", so the wait for the ready line below
			// returns at once if the server dies. The startsWith check then fails instead of
			// waiting the full minute.
			output.add("HDMediaServer exited");
		});
		reader.setDaemon(true);
		reader.start();
		String ready = awaitLine("HDMediaServer", 60000);
		assertTrue("the stand-in server did not start; are ports 7000 to 7002 taken?",
				ready != null && ready.startsWith("HDMediaServer:"));
	}

	/** The next line of the server's output that holds text, or null once ms have passed. */
	static String awaitLine(String text, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		// The timeout is recomputed on each poll, so the whole wait stays within ms. Once the time
		// is spent, poll returns null if nothing is queued.
		for (String line; (line = output.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
			if (line.contains(text)) return line;
		}
		return null;
	}

	/** The module with the server running and the app id set, once for the test JVM. */
	static HDMediaModule module() throws Exception {
		start();
		HDMediaModule module = HDMediaModule.getInstance();
		// The module is a singleton shared by the tests, so the app id is set only on first use.
		if (module._appId == null) module.setAppId(APP_ID);
		return module;
	}

	/** A room id as the server sees it. */
	static String room(String room) {
		return HDSecret.getAesCode(APP_ID) + "_" + room;
	}

	static void await(String what, BooleanSupplier condition, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue(what, condition.getAsBoolean());
	}

	/** PCM or I420 frames through an encoder of another phone's, as that phone would send them. */
	static List<byte[]> encode(boolean video, List<byte[]> input) {
		List<byte[]> packets = new ArrayList<>();
		// Keeps only encoder output; the decode callbacks do nothing. The list holds whatever the
		// encoder delivered before delCodecProcess returned.
		class Sink implements HDAudioCodecNativeHelper.audioCodecNativeCallback, HDVideoCodecNativeHelper.videoCodecNativeCallback {
			public void audioNativeEncodeCallback(byte[] data, long ts, String id) { packets.add(data); }
			public void audioNativeDecodeCallback(byte[] data, long ts, String id) { }
			public void videoNativeEncodeCallback(byte[] data, long ts, boolean key, String id) { packets.add(data); }
			public void videoNativeDecodeCallback(byte[] data, long ts, String id) { }
		}
		long ts = 0;
		if (video) {
			HDVideoCodecNativeHelper.getInstance().newCodecProcess("other-encoder", "", HDVideoCodecType.HD_VIDEO_CODEC_TYPE_ENCODE, new Sink());
			// Each frame gets a timestamp 66000 above the last, so the first three get 66000,
			// 132000 and 198000.
			for (byte[] frame : input) HDVideoCodecNativeHelper.getInstance().pushData(frame, ts += 66000, "other-encoder");
			HDVideoCodecNativeHelper.getInstance().delCodecProcess("other-encoder");
		} else {
			HDAudioCodecNativeHelper.getInstance().newCodecProcess(HDAudioCodecType.HD_AUDIO_CODEC_TYPE_ENCODE, 16000, "other-encoder", "", 32000, new Sink(), 0);
			for (byte[] pcm : input) HDAudioCodecNativeHelper.getInstance().pushData(pcm, 0, "other-encoder");
			HDAudioCodecNativeHelper.getInstance().delCodecProcess("other-encoder");
		}
		return packets;
	}

	/** One relayed packet. */
	static class Packet {
		int type, flag;
		long timeStamp;
		String userId, roomId;
		byte[] data;
	}

	/** The second phone: publishes as id into room and listens to that room. */
	static class Phone implements Closeable {
		private final Socket socket;
		private final DataOutputStream out;
		/**
		 * Filled by the reader thread below; await takes packets from it.
		 */
		final BlockingQueue<Packet> received = new LinkedBlockingQueue<>();

		Phone(String id, String room) throws IOException {
			socket = new Socket("127.0.0.1", 7000);
			out = new DataOutputStream(socket.getOutputStream());
			// The order is SELF (publish as id into the room), then ME (so the server does not
			// send this phone's own packets back), then ROOM (listen to the same room).
			send(SELF, 0, 0, id, room(room), new byte[0]);
			send(ME, 0, 0, id, "", new byte[0]);
			send(ROOM, 0, 0, room(room), "", new byte[0]);
			Thread reader = new Thread(() -> {
				try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
					while (true) {
						// Each frame is a 4-byte length and then a body laid out as send writes
						// it: type, flag, an 8-byte timestamp, two length-prefixed strings, and
						// the rest as payload.
						ByteBuffer b = ByteBuffer.wrap(in.readNBytes(in.readInt()));
						Packet p = new Packet();
						p.type = b.get();
						p.flag = b.get();
						p.timeStamp = b.getLong();
						p.userId = string(b);
						p.roomId = string(b);
						p.data = new byte[b.remaining()];
						b.get(p.data);
						received.add(p);
					}
				} catch (IOException e) {
					// closed
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		private static String string(ByteBuffer b) {
			byte[] s = new byte[b.getShort()];
			b.get(s);
			return new String(s, StandardCharsets.UTF_8);
		}

		synchronized void send(int type, int flag, long timeStamp, String id1, String id2, byte[] data) throws IOException {
			byte[] a = id1.getBytes(StandardCharsets.UTF_8), r = id2.getBytes(StandardCharsets.UTF_8);
			// 14 counts the type byte, the flag byte, the 8-byte timestamp and the two 2-byte
			// string lengths. For example, id "a", an empty room and 3 bytes of data give 14 + 1 +
			// 0 + 3 = 18.
			out.writeInt(14 + a.length + r.length + data.length);
			out.writeByte(type);
			out.writeByte(flag);
			out.writeLong(timeStamp);
			out.writeShort(a.length);
			out.write(a);
			out.writeShort(r.length);
			out.write(r);
			out.write(data);
			out.flush();
		}

		void send(int type, int flag, long timeStamp, byte[] data) throws IOException {
			// The server ignores the ids on AUDIO and VIDEO and relays them under the connection's
			// SELF id and room, so empty ids are enough here.
			send(type, flag, timeStamp, "", "", data);
		}

		/** The next packet of that type, or null once ms have passed. */
		Packet await(int type, long ms) throws InterruptedException {
			long end = System.currentTimeMillis() + ms;
			// Packets of any other type are dropped while waiting.
			for (Packet p; (p = received.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
				if (p.type == type) return p;
			}
			return null;
		}

		@Override
		public void close() throws IOException {
			// Closing the socket makes the reader's blocked read throw, which ends its thread.
			socket.close();
		}
	}
}
