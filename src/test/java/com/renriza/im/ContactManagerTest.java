/*
 * Signs users and devices into a local HubServer started for each test from a temporary accounts
 * file, then checks what ContactManager builds from the sign-in lists and from later status
 * pushes, along with a few lower-level CXSConnection, CXNETConnection and CxnetParser behaviours.
 * startHub must run before any signIn, and every session signIn records is signed out in stopHub
 * before the hub closes. Pushes arrive on other threads, so checks on them poll through await
 * instead of asserting at once.
 */
package com.renriza.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sysalor.cxs.client.CXNETConnection;
import com.sysalor.cxs.net.CXSConnection;
import com.sysalor.cxs.util.ByteBuffer;
import com.sysalor.cxs.util.CXSError;
import com.sysalor.cxs.util.CxnetParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.HubServer;

/**
 * ContactManager's parsing of the sign-in lists and of status pushes, against the stand-in hub.
 * Robolectric only hosts the classes: VideoConnectionManager makes an android.os.Handler.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactManagerTest {
	/**
	 * Sign-ins and the direct connection go to this loopback address; only the audio check binds a
	 * second one.
	 */
	private static final String HOST = "127.0.0.1";
	/**
	 * Pipe-separated records of users, devices (id, owner, own password, then further fields
	 * ending in the display name), shares of a device to another user, and buddy pairs. Under this
	 * data alice owns cam1 and cam2 and receives cam3 from bob, which is where the counts 2 and 1
	 * asserted below come from.
	 */
	private static final String DATA =
		"user|alice|apw|Alice\n"
		+ "user|bob|bpw|Bob\n"
		+ "user|carol|cpw|Carol\n"
		+ "device|cam1|alice|c1pw|vid_1111-pid_2222-mi_00|0|Front door\n"
		+ "device|cam2|alice|c2pw|-|131072|Back yard\n"
		+ "device|cam3|bob|c3pw|-|0|Café, north\n"
		+ "share|cam1|bob\n"
		+ "share|cam3|alice\n"
		+ "buddy|alice|carol\n";

	/**
	 * JUnit makes a new folder for each test and deletes it afterwards, so each hub reads a fresh
	 * accounts file.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private HubServer hub;
	/**
	 * Each session here is signed out by stopHub; a test that signs a session out itself must
	 * remove it from this list first.
	 */
	private final List<ContactManager> sessions = new ArrayList<ContactManager>();

	@Before
	public void startHub() throws Exception {
		Path data = tmp.getRoot().toPath().resolve("accounts.txt");
		// Written as UTF-8 so that "Café, north" comes back byte for byte in cam3's display name.
		Files.write(data, DATA.getBytes(StandardCharsets.UTF_8));
		// start() returns the server, so the running hub is what gets stored.
		hub = new HubServer(data).start();
	}

	@After
	public void stopHub() {
		// Sessions end while the hub is still up, and only then is the hub closed.
		for (ContactManager cm : sessions) cm.signOut();
		hub.close();
	}

	/**
	 * The second constructor argument is true only for a device session. On failure the assertion
	 * message carries the manager's own reason; on success the session is recorded for cleanup.
	 */
	private ContactManager signIn(String uname, String pwd, String devId) {
		ContactManager cm = new ContactManager(null, devId != null);
		assertTrue(uname + ": " + cm.getLoginFailMsg(), cm.signIn(HOST, uname, pwd, devId));
		sessions.add(cm);
		return cm;
	}

	/**
	 * Nothing is recorded here because the sign-in is expected to fail; the failure text is
	 * returned so callers can compare it.
	 */
	private static String refused(String uname, String pwd, String devId) {
		ContactManager cm = new ContactManager(null, devId != null);
		assertFalse(cm.signIn(HOST, uname, pwd, devId));
		return cm.getLoginFailMsg();
	}

	/**
	 * Polls every 20 ms for up to 5 s. The condition is tested before the first sleep, so one that
	 * already holds returns at once, and fail throws, which ends the test.
	 */
	private static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end) fail("timed out waiting: " + what);
		}
	}

	@Test
	public void signInListsOwnAndSharedDevicesAndRefusesWrongCredentials() throws Exception {
		ContactManager alice = signIn("alice", "apw", null);
		// alice owns cam1 and cam2; with true as the second argument only online devices count, as
		// the device sign-in test shows with 1.
		assertEquals(2, alice.getNumOfUsers(true, false));
		IMUser cam1 = alice.getUser("cam1", true, false);
		assertEquals("Front door", cam1.getDispName());
		// cam1 is expected enabled and cam2 disabled, though both start offline because no device
		// session exists yet.
		assertTrue(cam1.isOffline() && !cam1.isDisabledDevice() && cam1.isMyAutodonk());
		IMUser cam2 = alice.getUser("cam2", true, false);
		assertTrue(cam2.isOffline() && cam2.isDisabledDevice());
		// cam3 belongs to bob, so it is looked up with false as the first argument, among devices
		// shared to alice.
		IMUser cam3 = alice.getUser("cam3", false, false);
		assertEquals("Café, north", cam3.getDispName());
		assertTrue(cam3.isOffline());
		assertEquals(1, alice.getNumOfUsers(false, false));
		TreeSet<String> buddies = new TreeSet<String>();
		for (IMUser u : alice.getBuddies()) buddies.add(u.getUname());
		assertEquals("[bob, carol]", buddies.toString());
		// The share list comes in a later push, so whether cam1 is shared to bob is polled rather
		// than asserted.
		await("share-list push", () -> cam1.isInSharedTo("bob"));

		// A wrong password and an unknown user must produce the same message.
		String invalid = CXSError.getErrorString(CXSError.INVLDNMPWD);
		assertEquals(invalid, refused("alice", "wrong", null));
		assertEquals(invalid, refused("nobody", "apw", null));
	}

	@Test
	public void deviceSignInAndOutReachOwnerAndSharee() throws Exception {
		ContactManager alice = signIn("alice", "apw", null);
		ContactManager bob = signIn("bob", "bpw", null);
		IMUser atAlice = alice.getUser("cam1", true, false);
		// bob sees cam1 because of the record share|cam1|bob.
		IMUser atBob = bob.getUser("cam1", false, false);
		assertTrue(atBob.isOffline());

		// alice's user password does not open a session for her device.
		assertEquals(CXSError.getErrorString(CXSError.INVLDNMPWD), refused("alice", "apw", "cam1"));
		ContactManager cam = signIn("alice", "c1pw", "cam1");	// a device signs in with its own password
		// A single device sign-in must reach both the owner and the sharee as a push.
		await("cam1 online at alice", () -> atAlice.isOnline() && atAlice.isVideo());
		await("cam1 online at bob", () -> atBob.isOnline());
		assertEquals(1, alice.getNumOfUsers(true, true));

		cam.signOut();
		// Taken out of the list so stopHub does not sign it out a second time.
		sessions.remove(cam);
		await("cam1 offline at alice", () -> atAlice.isOffline());
		await("cam1 offline at bob", () -> atBob.isOffline());
	}

	/** An unknown device, or an online one that has reported no events range yet, answers "no more events". */
	@Test
	public void nextEventsOfAnUnknownDeviceOrOneWithoutRange() throws Exception {
		// Unlike the helper, this session gets the Robolectric application as context and uses the
		// three-argument signIn, so it is recorded by hand.
		ContactManager alice = new ContactManager(RuntimeEnvironment.getApplication(), false);
		assertTrue(alice.signIn(HOST, "alice", "apw"));
		sessions.add(alice);
		signIn("alice", "c1pw", "cam1");
		await("cam1 online", () -> alice.getUser("cam1", true, false).isOnline());
		List<String> answered = new ArrayList<String>();
		alice.setMotionImgListener(new MotionListener() {
			@Override public void motionCmdReceived(String devId) { }
			@Override public void motionImgReceived(String devId, String date, String event, String file, ByteBuffer bb) {
				answered.add(devId + ":" + event);
			}
		});
		alice.sendGetNextNTo("cam9", 5);
		alice.sendGetNextNTo("cam1", 5);
		// The answers are checked right after the calls with no await, so both come back
		// synchronously and in call order, each with a null event.
		assertEquals("[cam9:null, cam1:null]", answered.toString());
	}

	/** A session handed over with a secure URL and an audio server of its own keeps both. */
	@Test
	public void initClientKeepsTheSecureUrlAndTheConfiguredAudioServer() throws Exception {
		Properties session = new Properties();
		// Each listed key gets the value "1", and initClient is expected to return "1".
		for (String key : new String[] {"CW_AID", "CW_SID", "CX_MID", "CX_UNAME", "CX_UID", "CX_MSUBJECT", "CX_HOSTMASTERID", "CX_CODEBASE", "CX_IMAGEPATH"}) {
			session.setProperty(key, "1");
		}
		session.setProperty("CX_URL", "https://" + HOST + ":5104/cx");
		session.setProperty("CX_AUDIOIP", "127.0.0.2");
		CXSConnection cxs = new CXSConnection(200);
		assertEquals("1", cxs.initClient(session));
		// The https scheme in CX_URL is what selects the SSL security id.
		assertEquals(CXSConnection.CXC_SECURITY_ID_SSL, cxs.getSecurity());
		// Something listens on the configured audio address; the future completes once
		// setCommAudio has connected, and get throws if that takes more than a second.
		try (ServerSocket audio = new ServerSocket(5105, 1, InetAddress.getByName("127.0.0.2"))) {
			CompletableFuture<Void> reached = CompletableFuture.runAsync(() -> {
				try {
					audio.accept().close();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			});
			cxs.setCommAudio(true, null, null);
			reached.get(1, TimeUnit.SECONDS);
		}
	}

	/** A direct connection whose peer resets it, or that was closed, reports no message and no sent write. */
	@Test
	public void directReadAndWriteReportFailure() throws Exception {
		// Port 0 picks a free port, which the URL below reads back.
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName(HOST))) {
			CompletableFuture.runAsync(() -> {
				try {
					while (true) {
						Socket s = server.accept();
						// SO_LINGER on with a zero timeout makes close reset the connection
						// instead of ending it normally. The loop runs until the server socket
						// closes and accept throws.
						s.setSoLinger(true, 0);
						s.close();
					}
				} catch (IOException e) { }
			});
			CXNETConnection conn = new CXNETConnection("http://" + HOST + ":" + server.getLocalPort() + "/");
			conn.setNullAuth();
			conn.CXNETConnect();
			// After the reset, the read must report no message as null.
			assertNull(conn.CXNETRead());
			conn.CXNETClose();
			CxnetParser msg = new CxnetParser();
			// The header values only need to make a well-formed packet; the write is expected to
			// fail because the connection was closed above.
			msg.setAll(3, 122, 411, 0, new byte[16], new byte[8]);
			msg.setOptions();
			msg.setData();
			assertFalse(conn.CXNETWrite(msg));
		}
	}

	/** A packet whose data was set from an offset into the caller's array carries those bytes. */
	@Test
	public void packetDataSetFromAnOffset() throws Exception {
		CxnetParser msg = new CxnetParser();
		msg.setAll(3, 122, 413, 0, new byte[16], new byte[8]);
		msg.setOptions();
		// Offset 2 and length 3 select {1, 2, 3}, which must be the packet's last three bytes.
		msg.setData(new byte[] {9, 9, 1, 2, 3}, 2, 3);
		byte[] all = msg.getAllValue();
		assertArrayEquals(new byte[] {1, 2, 3}, Arrays.copyOfRange(all, all.length - 3, all.length));
	}
}
