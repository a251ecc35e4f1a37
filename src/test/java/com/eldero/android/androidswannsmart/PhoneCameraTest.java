package com.eldero.android.androidswannsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.webkit.WebView;

import com.renriza.im.ContactManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.HubServer;
import standin.Viewer;

/**
 * This phone as a camera (its own device session, started from the camera list after the user's
 * sign-in) and the buy page, from the app's start against the stand-in hub on this machine. The
 * viewer is the stand-in viewer, another user's client.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCameraTest {
    /**
     * The camera's device id is the account name and ContactManager's two constants joined by
     * colons. It must match the device and share rows in data() and the id each Viewer asks for,
     * and the app's second session must report it from getMyName.
     */
    static final String PHONE = "alice:" + ContactManager.ANDROID_MAC + ":" + ContactManager.HARDWARE_ID;

    /** Alice's account has this phone's camera among its devices; it signs in with her password unless told another. */
    static String data(String phonePwd) {
        // Pipe-separated records, one per line: two users with password and display name, a device
        // row for PHONE owned by alice with the given password and label "alice Android-Camera",
        // and a share row letting bob view it. Any phonePwd other than "apw" makes the phone's
        // camera sign-in fail.
        return "user|alice|apw|Alice\nuser|bob|bpw|Bob\n"
                + "device|" + PHONE + "|alice|" + phonePwd + "|" + ContactManager.HARDWARE_ID + "|0|alice Android-Camera\n"
                + "share|" + PHONE + "|bob\n";
    }

    /**
     * Each test gets a fresh accounts file, so nothing a hub writes carries into the next test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final AppShell shell = new AppShell();
    /**
     * Recorded as they are made so cleanup reaches them even when an assertion fails partway.
     */
    final List<ContactManager> sessions = new ArrayList<>();
    final List<Viewer> viewers = new ArrayList<>();
    HubServer hub;

    /**
     * Must run before any sign-in, because the server setting and the hub's accounts are both set
     * up here.
     */
    void startHub(String phonePwd) throws Exception {
        Path data = tmp.getRoot().toPath().resolve("accounts.txt");
        Files.write(data, data(phonePwd).getBytes(StandardCharsets.UTF_8));
        hub = new HubServer(data).start();
        AppShell.settings("settings_server=127.0.0.1");
    }

    @After
    public void stopHub() {
        // Both the user's session and the phone's camera session may be null if the test never
        // signed in; they are signed out before the hub closes.
        for (ContactManager cm : new ContactManager[] {MyStaticObject.getInstance().getContactManager(), MyStaticObject.getInstance().getContactManager2()}) {
            if (cm != null) cm.signOut();
        }
        for (ContactManager cm : sessions) cm.signOut();
        for (Viewer v : viewers) v.close();
        // The hub is null in tests that never started it, such as
        // cameraScreenRestoredWithoutASessionCloses.
        if (hub != null) hub.close();
    }

    void signIn(String uname, String pwd) {
        shell.signIn(uname, pwd);
        // Passing the screen text as the message makes a failed sign-in show what was on screen.
        assertTrue(shell.screen(), shell.top() instanceof TabFragmentActivity);
    }

    boolean shows(String text) {
        // Polls the rendered screen for up to 5000 ms, since list updates arrive from the hub
        // after sign-in returns.
        return shell.waitFor(5000, () -> shell.screen().contains(text));
    }

    Viewer viewer(String uname, String pwd) throws Exception {
        // The viewer is listed before start so that stopHub closes it even if start throws.
        Viewer v = new Viewer("127.0.0.1", uname, pwd, PHONE);
        viewers.add(v);
        return v.start();
    }

    static boolean heard(Viewer v, String prefix) {
        // Matches on a prefix, so a test can check a command's name and first fields without its
        // trailing values.
        return v.getReceivedCommands().stream().anyMatch(c -> c.startsWith(prefix));
    }

    /** Alice signs in; her phone's camera signs in after her and shows online in her list. */
    void aliceWithHerPhoneOnline() throws Exception {
        startHub("apw");
        signIn("alice", "apw");
        // The camera session signs in after the user's own, on its own schedule, so the test waits
        // until MyStaticObject holds a second manager that reports logged in.
        assertTrue(shell.waitFor(5000, () -> MyStaticObject.getInstance().getContactManager2() != null
                && MyStaticObject.getInstance().getContactManager2().isLoggedIn()));
        assertEquals(PHONE, MyStaticObject.getInstance().getContactManager2().getMyName());
        // The device_status_enable icon just above the label is how the list marks the phone as
        // online.
        assertTrue(shell.screen(), shows("(device_status_enable)\n  text TOPTEXT: alice Android-Camera"));
    }

    String question(String viewerId) {
        // Built from the app's own resource with the viewer id filled in, so the check follows any
        // wording change.
        return String.format(shell.top().getString(R.string.confirm_android_camera_sharing_message), viewerId);
    }

    @Test
    public void denyAnswersTheViewer() throws Exception {
        aliceWithHerPhoneOnline();
        Viewer bob = viewer("bob", "bpw");
        assertTrue(shell.screen(), shows(question("bob")));
        shell.tap("No");
        // Tapping No has to reach the hub: the viewer's answer turns "denied" and it receives a
        // deny-video-receive command naming PHONE.
        assertTrue(shell.waitFor(5000, () -> "denied".equals(bob.getAnswer())));
        assertTrue(heard(bob, "deny-video-receive|" + PHONE + "|"));
        // After 500 ms of idling, the dialog must be gone, no meeting command sent and no frame
        // delivered.
        shell.idle(500);
        assertTrue(shell.top() instanceof TabFragmentActivity);
        assertFalse(shell.screen(), shell.screen().contains(question("bob")));
        assertFalse("no meeting for a denied viewer", heard(bob, "videomid|"));
        assertEquals(0, bob.getFrames());
    }

    @Test
    public void acceptOpensTheCameraWhoseFramesReachTheViewerUntilItStops() throws Exception {
        aliceWithHerPhoneOnline();
        Viewer bob = viewer("bob", "bpw");
        assertTrue(shell.screen(), shows(question("bob")));
        // The meeting command reaches the viewer only after Yes, so before the tap it must not
        // have arrived.
        assertFalse("the hub holds the viewer's meeting until the phone answers", heard(bob, "videomid|"));
        shell.tap("Yes");
        assertTrue(shell.screen(), shell.waitFor(5000, () -> shell.top() instanceof AndroidRenrizaCameraActivity));
        assertTrue(shell.screen(), shows("text CameraPreviewTitleTextView: bob is viewing"));
        assertEquals("accepted", bob.getAnswer());
        assertTrue(heard(bob, "videomid|"));

        // the shell, as the phone's system, gives the preview its surface and the camera its frames
        assertTrue(shell.waitFor(5000, () -> bob.getFrames() >= 3));
        // The viewer decodes frames at the size the shell's camera delivers.
        assertEquals("320x240", bob.getSize());
        // The preview's camera is read by reflection so that, once viewing stops, the Robolectric
        // shadow can confirm the app released it.
        Camera camera = ReflectionHelpers.getField(AppShell.preview(shell.top().getWindow().getDecorView()), "m_camera");

        // Closing the viewer ends the session; the phone must leave the camera screen and release
        // the camera.
        bob.close();
        assertTrue(shell.screen(), shell.waitFor(5000, () -> shell.top() instanceof TabFragmentActivity));
        assertTrue(shadowOf(camera).isReleased());
    }

    static long senders() {
        // Counts every live thread in the JVM named SendVideoThread, including threads left by
        // earlier tests, hence the baseline below.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && "SendVideoThread".equals(t.getName())).count();
    }

    /** A viewer's stop ends the phone's sender thread, so the next viewer is sent to by one thread. */
    @Test
    public void eachViewerHasOneSenderThread() throws Exception {
        aliceWithHerPhoneOnline();
        long earlier = senders();	// another test's screen may have left its sender
        for (int n = 1; n <= 2; n++) {
            Viewer bob = viewer("bob", "bpw");
            assertTrue(shell.screen(), shows(question("bob")));
            shell.tap("Yes");
            assertTrue(shell.waitFor(5000, () -> bob.getFrames() >= 3));
            // While a viewer watches, exactly one sender thread is added over the baseline; on the
            // second pass a thread left from the first viewer would show as earlier + 2.
            assertEquals("senders for viewer " + n, earlier + 1, senders());
            bob.close();
            assertTrue(shell.screen(), shell.waitFor(5000, () -> shell.top() instanceof TabFragmentActivity));
            // The sender must end within 2000 ms of the viewer stopping, bringing the count back
            // to the baseline before the next viewer.
            assertTrue("sender ended after viewer " + n, shell.waitFor(2000, () -> senders() == earlier));
        }
    }

    @Test
    public void previewTakesASizeThatTheCameraPreviews() throws Exception {
        // this phone's camera takes pictures at 320x240, but previews only at 640x480
        Camera phone = Camera.open();
        // Restricts the camera's supported preview sizes to 640x480 before the app opens it.
        phone.getParameters().set("preview-size-values", "640x480");
        phone.release();
        aliceWithHerPhoneOnline();
        Viewer bob = viewer("bob", "bpw");
        assertTrue(shell.screen(), shows(question("bob")));
        shell.tap("Yes");
        assertTrue(shell.waitFor(5000, () -> bob.getFrames() >= 1));
        Camera camera = ReflectionHelpers.getField(AppShell.preview(shell.top().getWindow().getDecorView()), "m_camera");
        // The app must pick 640 wide, the one listed preview size, rather than the 320x240 it
        // takes pictures at.
        assertEquals(640, camera.getParameters().getPreviewSize().width);
    }

    @Test
    public void cameraScreenRestoredWithoutASessionCloses() {
        // Opening the camera screen straight from an intent with a viewer id but no signed-in
        // session must make it finish itself.
        shell.open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), AndroidRenrizaCameraActivity.class).putExtra("VIEWERID", "bob"), -1);
        assertTrue(shell.top().isFinishing());
    }

    @Test
    public void failedSignInOfThePhonesCameraShowsItsMessage() throws Exception {
        // The hub holds a different password for the phone's device than the app signs the camera
        // in with, so only the camera's sign-in fails.
        startHub("an-old-password");
        signIn("alice", "apw");
        assertTrue(shell.screen(), shows("-- toast: " + shell.top().getString(R.string.android_camera_signin_failed_message)));
        // The second session exists after the failure but is not logged in.
        assertFalse(MyStaticObject.getInstance().getContactManager2().isLoggedIn());
    }

    @Test
    public void buyPageLoadsAndClosesWhenTheSessionSignsOut() throws Exception {
        startHub("apw");
        signIn("alice", "apw");
        shell.top().startActivity(new Intent(shell.top(), AndroidRenrizaBuyActivity.class));
        assertTrue(shell.waitFor(3000, () -> shell.top() instanceof AndroidRenrizaBuyActivity));
        // The buy screen loads its page into BuyCameraWebView, with JavaScript enabled as checked
        // next.
        assertTrue(shell.screen(), shell.screen().contains("web BuyCameraWebView: http://www.camservice.example/camservice/splash.html\n"));
        assertTrue(((WebView) shell.view("BuyCameraWebView")).getSettings().getJavaScriptEnabled());

        ContactManager elsewhere = new ContactManager(null, false);	// the same account signs in elsewhere
        sessions.add(elsewhere);
        // A second sign-in to the same account is what makes the app's session sign out.
        assertTrue(elsewhere.signIn("127.0.0.1", "alice", "apw"));
        // The buy screen closes, and the app ends up back on the sign-in screen.
        assertTrue(shell.screen(), shell.waitFor(5000, () -> !(shell.top() instanceof AndroidRenrizaBuyActivity)));
        assertTrue(shell.screen(), shell.waitFor(5000, () -> shell.top() instanceof AndroidRenrizaActivity));
    }
}
