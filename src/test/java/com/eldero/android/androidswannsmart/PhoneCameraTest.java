package com.eldero.android.androidswannsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.renriza.im.CommandListener;
import com.renriza.im.ConnectionManager;
import com.renriza.im.ContactManager;
import com.renriza.im.ImageListener;
import com.sysalor.cxs.util.ByteBuffer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.HubServer;

/**
 * This phone as a camera (its own device session, started from the camera list after the user's
 * sign-in) and the buy page, from the app's start against the stand-in hub on this machine. The
 * viewer is another user's session through the app's own client classes.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCameraTest {
    static final String PHONE = "alice:" + ContactManager.ANDROID_MAC + ":" + ContactManager.HARDWARE_ID;

    /** Alice's account has this phone's camera among its devices; it signs in with her password unless told another. */
    static String data(String phonePwd) {
        return "user|alice|apw|Alice\nuser|bob|bpw|Bob\n"
                + "device|" + PHONE + "|alice|" + phonePwd + "|" + ContactManager.HARDWARE_ID + "|0|alice Android-Camera\n"
                + "share|" + PHONE + "|bob\n";
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final AppShell shell = new AppShell();
    final List<ContactManager> sessions = new ArrayList<>();
    HubServer hub;

    void startHub(String phonePwd) throws Exception {
        Path data = tmp.getRoot().toPath().resolve("accounts.txt");
        Files.write(data, data(phonePwd).getBytes(StandardCharsets.UTF_8));
        hub = new HubServer(data).start();
        AppShell.settings("settings_server=127.0.0.1");
    }

    @After
    public void stopHub() {
        for (ContactManager cm : new ContactManager[] {MyStaticObject.getInstance().getContactManager(), MyStaticObject.getInstance().getContactManager2()}) {
            if (cm != null) cm.signOut();
        }
        for (ContactManager cm : sessions) cm.signOut();
        if (hub != null) hub.close();
    }

    void signIn(String uname, String pwd) {
        shell.signIn(uname, pwd);
        assertTrue(shell.screen(), shell.top() instanceof TabFragmentActivity);
    }

    boolean shows(String text) {
        return shell.waitFor(5000, () -> shell.screen().contains(text));
    }

    /** What a viewer's client hears and sees: its commands (passed on to its own handler) and its frames. */
    static final class Viewer implements ImageListener {
        final ContactManager cm = new ContactManager(null, false);
        final List<String> commands = Collections.synchronizedList(new ArrayList<>());
        volatile int frames, width, height;

        Viewer(String uname, String pwd) {
            assertTrue(cm.getLoginFailMsg(), cm.signIn("127.0.0.1", uname, pwd));
            final CommandListener own = ReflectionHelpers.getField(cm, "m_cmdHandler");
            ConnectionManager conn = ReflectionHelpers.getField(cm, "m_connMgr");
            conn.setCommandListener(new CommandListener() {
                @Override
                public void parseCmdData(String cmd, String srcId, StringTokenizer st, String full) {
                    commands.add(full);
                    own.parseCmdData(cmd, srcId, st, full);
                }

                @Override
                public void parseBinaryData(ByteBuffer bb) {
                    own.parseBinaryData(bb);
                }
            });
        }

        /** As a viewer asks for video: its image listener and bit rate manager first (the phone sends no device-info). */
        void watch(String devId) {
            cm.setImageListener(this);
            cm.setRequestCodecAndP2PMode(true, 2);
            cm.getVideoConnectionManager().initVideoBitRateManager(cm.getVideoDeviceInfo(devId), devId);
            cm.startVideoReceiveFrom(devId, true);
        }

        boolean heard(String prefix) {
            synchronized (commands) {
                for (String c : commands) if (c.startsWith(prefix)) return true;
            }
            return false;
        }

        @Override
        public void imageUpdated(boolean isServerMode, byte[] buf, int[] ibuf, int w, int h, int type, byte subCmd) {
            width = w;
            height = h;
            frames++;
        }

        @Override public void timeout() { }
        @Override public void notReceivingForTooLong(long ms) { }
        @Override public void hasMicEnabled(String usr, boolean muted) { }
        @Override public void vbrQualityUpdated(int q) { }
        @Override public void vbrFPSUpdated(double fps) { }
        @Override public void vbrVideoSizeUpdated(String size) { }
        @Override public void videoSizeUpdated(int w, int h) { }
    }

    Viewer viewer(String uname, String pwd) {
        Viewer v = new Viewer(uname, pwd);
        sessions.add(v.cm);
        return v;
    }

    /** Alice signs in; her phone's camera signs in after her and shows online in her list. */
    void aliceWithHerPhoneOnline() throws Exception {
        startHub("apw");
        signIn("alice", "apw");
        assertTrue(shell.waitFor(5000, () -> MyStaticObject.getInstance().getContactManager2() != null
                && MyStaticObject.getInstance().getContactManager2().isLoggedIn()));
        assertEquals(PHONE, MyStaticObject.getInstance().getContactManager2().getMyName());
        assertTrue(shell.screen(), shows("(device_status_enable)\n  text TOPTEXT: alice Android-Camera"));
    }

    String question(String viewerId) {
        return String.format(shell.top().getString(R.string.confirm_android_camera_sharing_message), viewerId);
    }

    @Test
    public void denyAnswersTheViewer() throws Exception {
        aliceWithHerPhoneOnline();
        Viewer bob = viewer("bob", "bpw");
        bob.watch(PHONE);
        assertTrue(shell.screen(), shows(question("bob")));
        shell.tap("No");
        assertTrue(shell.waitFor(5000, () -> bob.heard("deny-video-receive|" + PHONE + "|")));
        shell.idle(500);
        assertTrue(shell.top() instanceof TabFragmentActivity);
        assertFalse(shell.screen(), shell.screen().contains(question("bob")));
        assertFalse("no meeting for a denied viewer", bob.heard("videomid|"));
        assertEquals(0, bob.frames);
    }

    @Test
    public void acceptOpensTheCameraWhoseFramesReachTheViewerUntilItStops() throws Exception {
        aliceWithHerPhoneOnline();
        Viewer bob = viewer("bob", "bpw");
        bob.watch(PHONE);
        assertTrue(shell.screen(), shows(question("bob")));
        assertFalse("the hub holds the viewer's meeting until the phone answers", bob.heard("videomid|"));
        shell.tap("Yes");
        assertTrue(shell.screen(), shell.waitFor(5000, () -> shell.top() instanceof AndroidRenrizaCameraActivity));
        assertTrue(shell.screen(), shows("text CameraPreviewTitleTextView: bob is viewing"));
        assertTrue(bob.heard("accept-video-receive|" + PHONE + "|"));
        assertTrue(bob.heard("videomid|"));

        // the system gives the preview its surface, and the camera its frames (NV21, as set up)
        AndroidRenrizaPreview preview = preview((ViewGroup) shell.view("InnerLayout"));
        assertNotNull(shell.screen(), preview);
        SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(holder);
            cb.surfaceChanged(holder, PixelFormat.RGBX_8888, 320, 240);
        }
        Camera camera = ReflectionHelpers.getField(preview, "m_camera");
        assertTrue(shadowOf(camera).isPreviewing());
        Camera.Size size = camera.getParameters().getPreviewSize();
        assertEquals(320, size.width);
        assertEquals(240, size.height);
        for (int n = 0; n < 100 && bob.frames < 3; n++) {
            shadowOf(camera).invokePreviewCallback(nv21(size.width, size.height, n));
            shell.idle(100);
        }
        assertTrue("frames at the viewer: " + bob.frames, bob.frames >= 3);
        assertEquals(320, bob.width);
        assertEquals(240, bob.height);

        bob.cm.stopVideoReceiveFrom(PHONE, false);
        assertTrue(shell.screen(), shell.waitFor(5000, () -> shell.top() instanceof TabFragmentActivity));
        for (SurfaceHolder.Callback cb : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) cb.surfaceDestroyed(holder);	// the screen's surface goes
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void failedSignInOfThePhonesCameraShowsItsMessage() throws Exception {
        startHub("an-old-password");
        signIn("alice", "apw");
        assertTrue(shell.screen(), shows("-- toast: " + shell.top().getString(R.string.android_camera_signin_failed_message)));
        assertFalse(MyStaticObject.getInstance().getContactManager2().isLoggedIn());
    }

    @Test
    public void buyPageLoadsAndClosesWhenTheSessionSignsOut() throws Exception {
        startHub("apw");
        signIn("alice", "apw");
        shell.top().startActivity(new Intent(shell.top(), AndroidRenrizaBuyActivity.class));
        assertTrue(shell.waitFor(3000, () -> shell.top() instanceof AndroidRenrizaBuyActivity));
        WebView web = (WebView) shell.view("BuyCameraWebView");
        assertEquals("http://www.camservice.example/camservice/splash.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());

        ContactManager elsewhere = new ContactManager(null, false);	// the same account signs in elsewhere
        sessions.add(elsewhere);
        assertTrue(elsewhere.signIn("127.0.0.1", "alice", "apw"));
        assertTrue(shell.screen(), shell.waitFor(5000, () -> !(shell.top() instanceof AndroidRenrizaBuyActivity)));
        assertTrue(shell.screen(), shell.waitFor(5000, () -> shell.top() instanceof AndroidRenrizaActivity));
    }

    static AndroidRenrizaPreview preview(ViewGroup g) {
        for (int i = 0; i < g.getChildCount(); i++) {
            if (g.getChildAt(i) instanceof AndroidRenrizaPreview) return (AndroidRenrizaPreview) g.getChildAt(i);
        }
        return null;
    }

    /** An NV21 picture that changes with n: a luma ramp moving across, grey chroma. */
    static byte[] nv21(int w, int h, int n) {
        byte[] f = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) f[y * w + x] = (byte) ((x + y + 8 * n) & 0xff);
        }
        java.util.Arrays.fill(f, w * h, f.length, (byte) 128);
        return f;
    }
}
