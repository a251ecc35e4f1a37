package com.renriza.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Camera;
import standin.HubServer;

/**
 * What the video screen rests on, through the app's own classes against the stand-in hub and
 * camera: a viewer's ContactManager gets the camera's relayed frames at its ImageListener (and
 * they change), its audio at the AudioListener with the length sent, and its stop reaches the
 * camera; with the camera on MJPEG and PCM, and on H.264 and G.711 (decoded by the native
 * stand-ins, so java.library.path must hold them). The p2p mode is the app's default (2): with no
 * P2P library the hub relay must serve.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRelayTest {
	private static final String HOST = "127.0.0.1", CAM = "cam1";
	private static final String DATA = "user|alice|apw|Alice\n" + "device|cam1|alice|c1pw|-|0|Front door\n";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private HubServer hub;
	private Camera camera;
	private ContactManager alice;

	/** Frames as the video screen gets them: a copy of the pixels (ARGB ints or I420 bytes), size and buffer type. */
	private static final class Frames implements ImageListener {
		final List<Object> pixels = new ArrayList<Object>();
		volatile int width, height, type, bytes;

		@Override
		public synchronized void imageUpdated(boolean isServerMode, byte[] buf, int[] ibuf, int w, int h, int type, byte subCmd) {
			width = w;
			height = h;
			this.type = type;
			bytes = buf == null ? -1 : buf.length;
			pixels.add(type == BUFFER_YUV420P ? buf.clone() : Arrays.copyOf(ibuf, w * h));
		}

		synchronized int count() { return pixels.size(); }
		@Override public void timeout() { }
		@Override public void notReceivingForTooLong(long ms) { }
		@Override public void hasMicEnabled(String usr, boolean muted) { }
		@Override public void vbrQualityUpdated(int q) { }
		@Override public void vbrFPSUpdated(double fps) { }
		@Override public void vbrVideoSizeUpdated(String size) { }
		@Override public void videoSizeUpdated(int w, int h) { }
	}

	@Before
	public void start() throws Exception {
		Path data = tmp.getRoot().toPath().resolve("accounts.txt");
		Files.write(data, DATA.getBytes(StandardCharsets.UTF_8));
		hub = new HubServer(data).start();
		camera = new Camera(HOST, "alice", "c1pw", CAM).start();
		alice = new ContactManager(null, false);
		assertTrue(alice.getLoginFailMsg(), alice.signIn(HOST, "alice", "apw"));
		alice.setRequestCodecAndP2PMode(true, 2);
		await("device-info from the camera", () -> alice.getVideoDeviceInfo(CAM) != null);
	}

	@After
	public void stop() {
		if (alice != null) alice.signOut();
		if (camera != null) camera.close();
		hub.close();
	}

	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
		}
	}

	private boolean cameraGot(String prefix) {
		for (String c : camera.getReceivedCommands()) if (c.startsWith(prefix)) return true;
		return false;
	}

	@Test
	public void videoFramesArriveChangeAndStopReachesTheCamera() throws Exception {
		video(ImageListener.BUFFER_ARGB32);
	}

	/**
	 * H.264 on the mobile stream, set as the settings dialog sets it (modify-device MCD=3; the
	 * regular stream stays MJPEG, CD=2), which the viewer then asks for: decoded I420, w*h*3/2
	 * bytes a frame.
	 */
	@Test
	public void h264VideoArrivesDecodedAsI420() throws Exception {
		assertEquals("MJPEG:H264", alice.getVideoDeviceInfo(CAM).getMobileCodecStr());
		alice.getVideoConnectionManager().sendModifyDeviceCommand(CAM, "MCD=3");
		await("the camera's new device-info", () -> alice.getVideoDeviceInfo(CAM).getMobileCodec() == 3);
		assertEquals(2, alice.getVideoDeviceInfo(CAM).getCodec());
		video(ImageListener.BUFFER_YUV420P);
	}

	private void video(int bufferType) throws Exception {
		Frames frames = new Frames();
		alice.setImageListener(frames);	// as the video screen does, before asking for video
		VideoConnectionManager vcm = alice.getVideoConnectionManager();
		vcm.initVideoBitRateManager(alice.getVideoDeviceInfo(CAM), CAM);
		vcm.getVideoBitRateManager().loadInitialValues();
		alice.startVideoReceiveFrom(CAM, true);

		await("three frames", () -> frames.count() >= 3);
		assertEquals(bufferType, frames.type);
		assertEquals(320, frames.width);
		assertEquals(240, frames.height);
		if (bufferType == ImageListener.BUFFER_YUV420P) assertEquals(320 * 240 * 3 / 2, frames.bytes);
		HashSet<Integer> distinct = new HashSet<Integer>();
		synchronized (frames) {
			for (Object p : frames.pixels) distinct.add(p instanceof byte[] ? Arrays.hashCode((byte[]) p) : Arrays.hashCode((int[]) p));
		}
		assertTrue("frames differ: " + distinct.size(), distinct.size() >= 2);

		alice.stopVideoReceiveFrom(CAM, false);
		await("stop-video-receive at the camera", () -> cameraGot("stop-video-receive|alice|"));
		int sent;	// a frame may still go out while the camera handles the command: then look again
		long end = System.currentTimeMillis() + 5000;
		do {
			sent = camera.getVideoFramesSent();
			Thread.sleep(800);
		} while (sent != camera.getVideoFramesSent() && System.currentTimeMillis() < end);
		assertEquals("the camera stopped sending", sent, camera.getVideoFramesSent());
	}

	@Test
	public void audioFramesArriveWithTheirLength() throws Exception {
		audio(Camera.PCM_FRAME_BYTES);
	}

	/** G.711 mu-law: 4096 bytes a frame, decoded by the viewer to 8192 bytes of 16-bit PCM. */
	@Test
	public void g711AudioArrivesDecodedToPcm() throws Exception {
		camera.setAudioCodec("g711");
		audio(2 * Camera.G711_FRAME_BYTES);
	}

	/**
	 * P2P stop and start in quick succession, as a short pause or a switch of camera makes them
	 * (with no P2P library only the handlers' bookkeeping runs): a stop before the start's worker
	 * runs leaves that worker whole, and a new session outlives the threaded stop of the old one.
	 */
	@Test
	public void p2pStopAndStartInQuickSuccession() throws Exception {
		List<Throwable> uncaught = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> uncaught.add(e));
		try {
			P2PManager p2p = new P2PManager(true);
			p2p.start(false, CAM, "alice", HOST, null, 0, 0, 0, 0, null);
			p2p.stop(false);
			p2p.start(false, CAM, "alice", HOST, null, 0, 0, 0, 0, null);
			p2p.stop(true);
			p2p.start(false, "cam2", "alice", HOST, null, 0, 0, 0, 0, null);
			Thread.sleep(500);
			assertTrue(p2p.isStartedAlready("cam2", "alice"));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(before);
		}
		assertEquals("[]", uncaught.toString());
	}

	private void audio(int pcmBytes) throws Exception {
		List<Integer> lengths = new ArrayList<Integer>();
		List<byte[]> data = new ArrayList<byte[]>();
		alice.setAudioListener((isServerMode, s, b, len, isRaw) -> {
			synchronized (lengths) {
				lengths.add(len);
				data.add(Arrays.copyOf(b, len));
			}
		});
		alice.startAudioReceiveFrom(CAM, false);
		await("three audio frames", () -> { synchronized (lengths) { return lengths.size() >= 3; } });
		synchronized (lengths) {
			for (int len : lengths) assertEquals(pcmBytes, len);
			assertNotNull(data.get(0));
			assertTone(data.get(1));
		}
		alice.stopAudioReceiveFrom(CAM);
		await("stop-audio-receive at the camera", () -> cameraGot("stop-audio-receive|alice|"));
	}

	/** The camera's tone, 440 Hz at amplitude 6000: two zero crossings a period, and its loudness. */
	private static void assertTone(byte[] pcm) {
		int n = pcm.length / 2, crossings = 0;
		double energy = 0;
		for (int i = 0; i < n; i++) {
			int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
			int prev = i == 0 ? s : (short) ((pcm[2 * i - 2] & 0xff) | (pcm[2 * i - 1] << 8));
			crossings += (s >= 0) != (prev >= 0) ? 1 : 0;
			energy += (double) s * s;
		}
		double rms = Math.sqrt(energy / n);
		assertEquals("zero crossings, not silence", 2 * 440.0 * n / 8000, crossings, 4);
		assertEquals("loudness", 6000 / Math.sqrt(2), rms, 300);
	}

	/** The device-info's AES key and MAC are parsed but kept out of what the viewer prints. */
	@Test
	public void deviceInfoKeyAndMacStayOutOfTheOutput() throws Exception {
		camera.setInfo("AES", "0123456789abcdef").setInfo("MAC", "00-11-22-33-44-55");
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
		System.setOut(new java.io.PrintStream(printed, true));
		try {
			alice.getVideoConnectionManager().sendModifyDeviceCommand(CAM, "MDLEVEL=4");
			await("the new device-info", () -> "0123456789abcdef".equals(alice.getVideoDeviceInfo(CAM).getAESKey()));
		} finally {
			System.setOut(out);
		}
		assertEquals("00-11-22-33-44-55", alice.getVideoDeviceInfo(CAM).getMac());
		String text = printed.toString();
		assertTrue(text, text.contains("Get Device Info:") && !text.contains("0123456789abcdef") && !text.contains("00-11-22-33-44-55"));
	}

	/** A 10-second interval without frames keeps the bit rate check going: the next one adjusts the camera. */
	@Test
	public void bitRateCheckGoesOnAfterAnIntervalWithoutFrames() throws Exception {
		alice.setImageListener(new Frames());
		VideoConnectionManager vcm = alice.getVideoConnectionManager();
		vcm.initVideoBitRateManager(new VideoDeviceInfo("CAM=Imogen:Imogen-IV+AUT=1", true), CAM);
		VideoBitRateManager vbr = vcm.getVideoBitRateManager();
		vbr.startBitRateCalculationTimer();
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		vbr.setReceivedDataSize(64000);	// then frames come, counted as frameReceived counts them
		vbr.setReceivedFrameCount(10);
		org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(10));
		await("modify-device at the camera", () -> cameraGot("modify-device|alice|FPS=10+QTY=1+SAVE=0|"));
	}
}
