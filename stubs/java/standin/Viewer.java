package standin;

import com.renriza.im.FFMpegWrapper;
import com.sysalor.cxs.net.CXC_CommandItem;
import com.sysalor.cxs.net.CXSConnection;
import com.sysalor.cxs.util.ByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * Stand-in for another user's viewer (the app's video screen on another phone), which these
 * machines lack. It signs in to the IM hub (see HubServer) as a user through the project's own
 * protocol class, com.sysalor.cxs.net.CXSConnection, and asks a device for video as
 * VideoConnectionManager does, relayed by the hub ("require-video-send|USER|0|1|"). A phone's own
 * camera asks its user first and answers "accept-video-receive|DEV|" (printed as "accepted") or
 * "deny-video-receive|DEV|" ("denied"). On the hub's "videomid" push it joins the MID on the video
 * port, sends "start-video-receive|USER|" and reads the frames (action 413) with "refresh_video",
 * as MediaConnectionManager's refresh thread does. Each frame is decoded (MPEG-4 and H.264 by
 * FFMpegWrapper, whose native library is a stand-in too, MJPEG by javax.imageio) and printed as
 * "frame N: WxH", its size read as VideoConnectionManager reads it: the header's size byte (101
 * 160x120, 102 320x240, 105 640x480; VideoBitRateManager.checkAndUpdateSizeForIndex).
 * <p>
 * Run: ./run standin.Viewer HOST USER PASSWORD DEVID; it ends after five frames or 20 s (or at once
 * when denied), saying "stop-video-receive" to the device.
 */
public final class Viewer implements Closeable {
	// frame header values, as VideoConnectionManager.parseData reads them
	private static final byte SUBCMD_MPEG4 = 3, SUBCMD_H264 = 5, SUBCMD_MJPEG = 6, CODEC_H264 = 3;

	private final String host, user, pwd, devId;
	private final List<String> received = Collections.synchronizedList(new ArrayList<String>());
	private final AtomicInteger frames = new AtomicInteger();
	private volatile String answer, size;
	private volatile boolean running, watching;
	private CXSConnection cxs;
	private Thread imThread;
	private volatile Thread videoThread;
	private FFMpegWrapper decoder;
	private int[] pixels;

	public Viewer(String host, String user, String pwd, String devId) {
		this.host = host;
		this.user = user;
		this.pwd = pwd;
		this.devId = devId;
	}

	/** Signs in and asks the device for video; an IOException tells why signing in failed. */
	public synchronized Viewer start() throws IOException {
		cxs = Camera.signIn(host, user, pwd, null);
		running = true;
		imThread = new Thread(() -> poll("refresh_wait"), "Viewer-" + user + "-commands");
		imThread.setDaemon(true);
		imThread.start();
		cxs.sendCmd("require-video-send|" + user + "|0|1|", devId);
		return this;
	}

	/** "accepted" or "denied" once the device has answered, else null. */
	public String getAnswer() {
		return answer;
	}

	public int getFrames() {
		return frames.get();
	}

	/** The size of the last frame, e.g. "320x240". */
	public String getSize() {
		return size;
	}

	/** Every command text received from the hub so far, in order. */
	public List<String> getReceivedCommands() {
		synchronized (received) {
			return new ArrayList<String>(received);
		}
	}

	/** Waits until n frames have arrived, the device denied, or ms have passed. */
	public void await(int n, long ms) throws InterruptedException {
		for (long end = System.currentTimeMillis() + ms; frames.get() < n && !"denied".equals(answer)
				&& System.currentTimeMillis() < end; ) Thread.sleep(50);
	}

	/** Tells the device to stop sending, leaves the video MID and signs out. */
	@Override
	public void close() {
		synchronized (this) {
			if (!running) return;
			running = false;
		}
		if (watching) cxs.sendCmd("stop-video-receive|" + user + "|1|", devId);
		cxs.stopVideoConnection(true);
		cxs.logout();
		for (Thread t : new Thread[] {imThread, videoThread}) {
			try {
				if (t != null) t.join(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		if (decoder != null) decoder.destroyCodec();
	}

	/** Polls the hub while running: refresh_wait for commands, refresh_video for frames. */
	private void poll(String refresh) {
		while (running) {
			Vector<CXC_CommandItem> v = cxs.sendCmd(refresh, null);
			if (v == null || v.isEmpty() || !"ACK".equals(v.get(0).toString())) {
				Camera.sleep(100);
				continue;
			}
			for (int i = 1; i < v.size(); i++) {
				CXC_CommandItem item = v.get(i);
				if (item.getType() == CXC_CommandItem.CXC_STRING_DATA) handle(item.toString());
				else if (item.getType() == CXC_CommandItem.CXC_VIDEO_DATA || item.getType() == CXC_CommandItem.CXC_AUDIO_DATA)
					packet(new ByteBuffer(item.getDataBuf()));
			}
		}
	}

	private void handle(String text) {
		received.add(text);
		String[] f = text.split("\\|", -1);
		if (f[0].equals("accept-video-receive") || f[0].equals("deny-video-receive")) {
			answer = f[0].startsWith("accept") ? "accepted" : "denied";
			System.out.println(answer);
		} else if (f[0].equals("videomid") && f.length > 3 && !watching) {	// videomid|system(-1)|MID|USER|...
			if (cxs.setCommVideo(false, f[2].trim(), f[3].trim()) != 0) {
				System.out.println("viewer " + user + ": cannot join video " + f[2].trim());
				return;
			}
			watching = true;
			cxs.sendCmd("start-video-receive|" + user + "|", devId);
			videoThread = new Thread(() -> poll("refresh_video"), "Viewer-" + user + "-video");
			videoThread.setDaemon(true);
			videoThread.start();
		}
	}

	/** One packet: cmd, subCmd, sender id, an int, codec, size, two bytes, then frames (little-endian length, data). */
	private void packet(ByteBuffer bb) {
		if (bb.getRemainingSize() < 6) return;
		bb.readByte();
		byte subCmd = bb.readByte();
		bb.readString();
		if (bb.getRemainingSize() < 8) return;
		bb.readInt();
		if (bb.readByte() == CODEC_H264) subCmd = SUBCMD_H264;
		int sizeIndex = bb.readByte();
		bb.readByte();
		bb.readByte();
		int w = sizeIndex == 101 ? 160 : sizeIndex == 105 ? 640 : 320, h = w * 3 / 4;
		while (bb.getRemainingSize() >= 4) {
			int len = bb.readIntInverse(), at = bb.getReadCursor();
			if (len <= 0 || bb.getRemainingSize() < len) break;
			if (decode(subCmd, bb.getBuffer(), at, len, w, h)) {
				size = w + "x" + h;
				System.out.println("frame " + frames.incrementAndGet() + ": " + size);
			}
			bb.setReadCursor(at + len);
		}
	}

	private boolean decode(byte subCmd, byte[] buf, int off, int len, int w, int h) {
		try {
			if (subCmd == SUBCMD_MJPEG) return ImageIO.read(new ByteArrayInputStream(buf, off, len)) != null;
			if (decoder == null || decoder.getWidth() != w) {
				if (decoder != null) decoder.destroyCodec();
				decoder = new FFMpegWrapper(w, h);
				pixels = new int[w * h];
			}
			if (subCmd == SUBCMD_MPEG4) return decoder.decodeMpeg4(buf, off, len, pixels) > 0;
			return subCmd == SUBCMD_H264 && decoder.decodeH264(buf, off, len, pixels) > 0;
		} catch (IOException e) {
			return false;
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.out.println("usage: ./run standin.Viewer HOST USER PASSWORD DEVID");
			return;
		}
		Viewer viewer = new Viewer(args[0], args[1], args[2], args[3]).start();
		System.out.println("viewer " + args[1] + " signed in to " + args[0] + ", asking " + args[3] + " for video");
		viewer.await(5, 20000);
		viewer.close();
		System.exit(0);
	}
}
