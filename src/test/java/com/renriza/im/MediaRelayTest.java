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
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Camera;
import standin.HubServer;

/**
 * What the video screen rests on, through the app's own classes against the stand-in hub and
 * camera: a viewer's ContactManager gets the camera's relayed frames at its ImageListener (and
 * they change), its audio at the AudioListener with the length sent, and its stop reaches the
 * camera. The p2p mode is the app's default (2): with no P2P library the hub relay must serve.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaRelayTest {
	private static final String HOST = "127.0.0.1", CAM = "cam1";
	private static final String DATA = "user|alice|apw|Alice\n" + "device|cam1|alice|c1pw|-|0|Front door\n";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private HubServer hub;
	private Camera camera;
	private ContactManager alice;

	/** Frames as the video screen gets them: a copy of the pixels, size and buffer type. */
	private static final class Frames implements ImageListener {
		final List<int[]> pixels = new ArrayList<int[]>();
		volatile int width, height, type;

		@Override
		public synchronized void imageUpdated(boolean isServerMode, byte[] buf, int[] ibuf, int w, int h, int type, byte subCmd) {
			width = w;
			height = h;
			this.type = type;
			pixels.add(Arrays.copyOf(ibuf, w * h));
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
		Frames frames = new Frames();
		alice.setImageListener(frames);	// as the video screen does, before asking for video
		VideoConnectionManager vcm = alice.getVideoConnectionManager();
		vcm.initVideoBitRateManager(alice.getVideoDeviceInfo(CAM), CAM);
		vcm.getVideoBitRateManager().loadInitialValues();
		alice.startVideoReceiveFrom(CAM, true);

		await("three frames", () -> frames.count() >= 3);
		assertEquals(ImageListener.BUFFER_ARGB32, frames.type);
		assertEquals(320, frames.width);
		assertEquals(240, frames.height);
		HashSet<Integer> distinct = new HashSet<Integer>();
		synchronized (frames) {
			for (int[] p : frames.pixels) distinct.add(Arrays.hashCode(p));
		}
		assertTrue("frames differ: " + distinct.size(), distinct.size() >= 2);

		alice.stopVideoReceiveFrom(CAM, false);
		await("stop-video-receive at the camera", () -> cameraGot("stop-video-receive|alice|"));
		int sent = camera.getVideoFramesSent();
		Thread.sleep(800);
		assertEquals("the camera stopped sending", sent, camera.getVideoFramesSent());
	}

	@Test
	public void audioFramesArriveWithTheirLength() throws Exception {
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
			for (int len : lengths) assertEquals(Camera.PCM_FRAME_BYTES, len);
			assertNotNull(data.get(0));
			assertTrue("a tone, not silence", Arrays.hashCode(data.get(0)) != Arrays.hashCode(new byte[Camera.PCM_FRAME_BYTES]));
		}
		alice.stopAudioReceiveFrom(CAM);
		await("stop-audio-receive at the camera", () -> cameraGot("stop-audio-receive|alice|"));
	}
}
