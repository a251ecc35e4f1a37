/*
 * Drives the app's video screen through AppShell against a local HubServer and Camera on
 * 127.0.0.1. Setup writes a one-user, one-device accounts file for the hub and builds the camera,
 * but does not start the camera, so a test can call setInfo, setCodec or setAudioCodec first. A
 * typical test starts the camera, signs in as alice and taps "Front door". It then checks what
 * comes out: bitmaps in the image view, bytes written to AudioTrack, toasts, files in the external
 * Security folder, and the commands the camera logs, which received() polls for by prefix.
 */
package com.eldero.android.androidswannsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renriza.im.ContactManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

import standin.Camera;
import standin.HubServer;

/** The video screen and its controls, against the stand-in hub and camera on this machine. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The device id appears in the accounts file, in the Camera's sign-in, and in the dvr-trial
     * command that one test expects.
     */
    static final String CAM = "alice:frontdoor";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final AppShell shell = new AppShell();
    HubServer hub;
    Camera camera;

    @Before
    public void startStandIns() throws Exception {
        // The accounts file lives in the per-test temporary folder, so every test starts the hub
        // from the same two lines.
        Path data = tmp.getRoot().toPath().resolve("accounts.txt");
        // Pipe-separated lines. The device's password c1pw must match the Camera built below, and
        // its name "Front door" is the text the tests tap and hold.
        Files.write(data, ("user|alice|apw|Alice\ndevice|" + CAM + "|alice|c1pw|-|0|Front door\n").getBytes(StandardCharsets.UTF_8));
        // start() returns the hub, so the field is only set once start has returned without
        // throwing.
        hub = new HubServer(data).start();
        // The camera is only constructed here. Each test or tapTheCamera starts it, after any
        // setInfo or codec choice.
        camera = new Camera("127.0.0.1", "alice", "c1pw", CAM);
        // Points the app at the local hub with alice's credentials, so tapping SignInButton needs
        // no typing.
        AppShell.settings("settings_server=127.0.0.1", "uname=alice", "pwd=apw");
    }

    @After
    public void stopStandIns() {
        // Each step is guarded so teardown still runs after a failure part way. The ContactManager
        // is signed out before the camera and hub close.
        ContactManager cm = MyStaticObject.getInstance().getContactManager();
        if (cm != null) cm.signOut();
        if (camera != null) camera.close();
        if (hub != null) hub.close();
    }

    /** Signs in and opens the camera's video screen, as a user taps it in "Mine". */
    void openVideo() throws Exception {
        tapTheCamera();
        // the info panel's connection is set by the first frame
        String server = shell.top().getString(R.string.camera_setting_info_connection_server);
        // contentEquals is used because getText returns a CharSequence, not a String.
        assertTrue(shell.waitFor(5000, () -> server.contentEquals(((android.widget.TextView) shell.view("camera_setting_video_info_value_text_view")).getText())));
    }

    /** Signs in and taps the camera in "Mine": its video screen opens. */
    void tapTheCamera() throws Exception {
        // The camera must be running before the app signs in, so that the device list can show it
        // with device_status_enable.
        camera.start();
        shell.start();
        // Lets the app's startup work run before the sign-in tap.
        shell.idle(1000);
        shell.tap("SignInButton");
        // Matches the screen dump's text: the enabled-status marker, then the device line with its
        // name.
        assertTrue(shell.waitFor(5000, () -> shell.screen().contains("(device_status_enable)\n  text TOPTEXT: Front door")));
        shell.tap("Front door");
        assertTrue(shell.top() instanceof AndroidRenrizaVideoActivity);
    }

    /**
     * Polls for up to 6 s for any logged command beginning with prefix. The log keeps every
     * command, so an earlier matching command also counts. When nothing matches, it returns false
     * only after the full 6 s.
     */
    boolean received(String prefix) {
        return shell.waitFor(6000, () -> camera.getReceivedCommands().stream().anyMatch(c -> c.startsWith(prefix)));
    }

    /**
     * Returns null while the image view holds no BitmapDrawable, that is, before a frame is drawn.
     */
    Bitmap frame() {
        ImageView v = (ImageView) shell.view("VideoImageView");
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap() : null;
    }

    @Test
    public void liveVideoShowsTheCamerasFramesUntilTheScreenIsLeft() throws Exception {
        openVideo();
        assertTrue(shell.waitFor(5000, () -> frame() != null));
        // Copies the pixels so the next comparison is against fixed data rather than the view's
        // current bitmap object.
        Bitmap first = frame().copy(Bitmap.Config.ARGB_8888, false);
        // A second, different frame shows the video keeps updating rather than showing one still
        // image.
        assertTrue(shell.waitFor(3000, () -> !frame().sameAs(first)));
        // The screen dump is the failure message, so a mismatch shows the whole layout.
        assertTrue(shell.screen(), shell.screen().contains("image VideoImageView (320x240)\n"));
        assertEquals("Front door", ((android.widget.TextView) shell.view("VideoTitleTextView")).getText().toString());
        shell.tap("camera_view_info_button");
        assertTrue(shell.screen(), shell.screen().contains("camera_setting_video_info_value_text_view: Connection: server"));
        // Leaving the screen must make the app tell the camera to stop sending video.
        shell.back();
        assertTrue(camera.getReceivedCommands().toString(), received("stop-video-receive|alice|"));
        assertTrue(shell.top() instanceof TabFragmentActivity);
    }

    @Test
    public void listenStartsAndStopsTheCamerasSound() throws Exception {
        // A one-element array, because the lambda cannot assign a local variable.
        int[] played = {0};
        // Counts every byte handed to any AudioTrack while the listener is registered.
        ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played[0] += data.length;
        ShadowAudioTrack.addAudioDataListener(track);
        try {
            openVideo();
            shell.tap("AudioOnOffButton");
            assertEquals(shell.top().getString(R.string.audio_initiated), ShadowToast.getTextOfLatestToast());
            assertTrue(shell.waitFor(5000, () -> played[0] > 8000));
            shell.tap("AudioOnOffButton");
            assertTrue(received("stop-audio-receive|alice|"));
            // without video the screen shows the sound's level
            shell.tap("VideoOffOnButton");
            ProgressBar meter = (ProgressBar) shell.view("AudioMeterProgressBar");
            assertTrue(shell.waitFor(5000, () -> meter.isShown() && meter.getProgress() > 0));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(track);
        }
    }

    @Test
    public void snapshotSavesThePictureOnScreen() throws Exception {
        openVideo();
        assertTrue(shell.waitFor(5000, () -> frame() != null));
        shell.tap("SnapshotButton");
        assertTrue(shell.waitFor(3000, () -> shell.top().getString(R.string.snapshot_save).equals(ShadowToast.getTextOfLatestToast())));
        // The snapshots' folder under external storage, which Robolectric places in a test
        // directory.
        File dir = new File(android.os.Environment.getExternalStorageDirectory(), "Security");
        // listFiles returns null if the folder is missing, and the length check then throws.
        File[] saved = dir.listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        // decodeFile returns null for bytes that are not an image, so this proves a real JPEG was
        // written.
        assertNotNull(android.graphics.BitmapFactory.decodeFile(saved[0].getPath()));
    }

    @Test
    public void snapshotThatCannotBeTakenLeavesTheScreenAsItWas() throws Exception {
        tapTheCamera();
        // the first frame has come, and the screen has not drawn it yet
        android.widget.TextView info = (android.widget.TextView) shell.view("camera_setting_video_info_value_text_view");
        String server = shell.top().getString(R.string.camera_setting_info_connection_server);
        // Sleeps in the test thread for at most 100 × 50 ms = 5 s. Unlike waitFor, it does not
        // fail when the text never arrives.
        for (int i = 0; i < 100 && !server.contentEquals(info.getText()); i++) Thread.sleep(50);
        // This first tap comes before the image view holds a frame.
        shell.tap("SnapshotButton");
        // a file stands where the snapshots' folder goes
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "Security").createNewFile());
        assertTrue(shell.waitFor(5000, () -> frame() != null));
        shell.tap("SnapshotButton");
        assertTrue(shell.top() instanceof AndroidRenrizaVideoActivity);
        // The save toast must not be the latest one, whether another toast or none was shown.
        assertFalse(shell.top().getString(R.string.snapshot_save).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void videoComesBackWhenThePausedScreenResumes() throws Exception {
        openVideo();
        assertTrue(shell.waitFor(5000, () -> frame() != null));
        // a window over part of the screen pauses it without stopping it, then goes
        org.robolectric.android.controller.ActivityController<?> screen = (org.robolectric.android.controller.ActivityController<?>)
                ((java.util.Deque<?>) org.robolectric.util.ReflectionHelpers.getField(shell, "mStack")).peek();
        // Only onPause runs, not onStop, yet the camera must still be told to stop video.
        screen.pause();
        assertTrue(received("stop-video-receive|alice|"));
        shell.idle(1000);
        // Taken after the stop command and a second of idling, so it holds the last frame drawn
        // before resume.
        Bitmap paused = frame().copy(Bitmap.Config.ARGB_8888, false);
        screen.resume();
        // A frame different from the paused one shows the video restarted.
        assertTrue(shell.waitFor(5000, () -> !frame().sameAs(paused)));
    }

    @Test
    public void ptzGesturesSendSetPtzAndShowTheirToasts() throws Exception {
        openVideo();
        // The toast count before the gestures, so the check below counts only gesture toasts.
        int toasts = ShadowToast.shownToastCount();
        // a pinch apart zooms in, then a fling right to left pans, one downwards tilts, a double tap resets
        shell.swipe("160,150 160,100 160,50 160,20 / 160,330 160,380 160,430 160,460");
        // The number after the user pairs with the gesture: 3 for the zoom, then 1 for the pan, 2
        // for the tilt, and 0|0 for the reset.
        assertTrue(camera.getReceivedCommands().toString(), received("set-ptz|alice|3|"));
        shell.swipe("300,200 200,200 20,200");
        assertTrue(received("set-ptz|alice|1|"));
        shell.swipe("160,400 160,200 160,50");
        assertTrue(received("set-ptz|alice|2|"));
        // At least one toast each for the zoom, pan and tilt.
        assertTrue(ShadowToast.shownToastCount() >= toasts + 3);
        // Two single-point swipes at one spot make the double tap.
        shell.swipe("160,200");
        shell.swipe("160,200");
        assertTrue(camera.getReceivedCommands().toString(), received("set-ptz|alice|0|0|"));
    }

    @Test
    public void bambinoButtonSwitchesToTheNextUnit() throws Exception {
        // Set before openVideo starts the camera, so the app reads this value when it connects.
        camera.setInfo("BAMBINO", "1:1:0:3");
        openVideo();
        assertTrue(shell.waitFor(3000, () -> shell.view("BambinoBtn").isShown()));
        shell.tap("BambinoBtn");
        assertEquals(shell.top().getString(R.string.switch_bambino), ShadowToast.getTextOfLatestToast());
        assertTrue(received("switch-bambino|"));
        // After the switch, the camera's second BAMBINO field reads 2 instead of 1.
        assertTrue(shell.waitFor(3000, () -> camera.getDeviceInfo().contains("BAMBINO=1:2:")));
    }

    @Test
    public void configureCameraSendsItsSettingsAndTheDvrTrial() throws Exception {
        openVideo();
        // Back in the device list, a long press on the device opens its menu with Configure.
        shell.back();
        shell.idle(500);
        shell.hold("Front door");
        shell.tap("Configure");
        assertTrue(shell.screen(), shell.screen().contains(shell.top().getString(R.string.config_camera)));
        // Confirming the configuration dialog must send modify-device for alice.
        shell.tap("OK");
        assertTrue(received("modify-device|alice|"));
        shell.hold("Front door");
        shell.tap("Configure");
        shell.tap("DVRTrialBtn");
        // The trial command carries the camera id, then the user.
        assertTrue(received("dvr-trial|" + CAM + "|alice|"));
        shell.hold("Front door");
        shell.tap("Configure");
        // After the trial, reopening the dialog shows DVREnableBtn and hides DVRTrialBtn. The null
        // check allows for a layout that has no such view yet.
        assertTrue(shell.waitFor(3000, () -> shell.view("DVREnableBtn") != null && shell.view("DVREnableBtn").isShown()));
        assertFalse(shell.view("DVRTrialBtn").isShown());
    }

    @Test
    public void comproRefusesH264OnBothStreamsWhenTheUserPicksIt() throws Exception {
        // setInfo returns the camera, so calls chain. All three values are set before start.
        camera.setInfo("CAM", "Compro:VGA").setInfo("SIZE", "640x480:320x240:0").setInfo("CD", "3");
        camera.start();
        // Signs in without tapping the camera, because the test needs only the configuration
        // dialog.
        shell.signIn("alice", "apw");
        assertTrue(shell.waitFor(5000, () -> shell.screen().contains("(device_status_enable)\n  text TOPTEXT: Front door")));
        shell.hold("Front door");
        shell.tap("Configure");
        ((android.widget.Spinner) shell.view("CodecMobileSpinner")).setSelection(1);	// H264 of MJPEG:H264
        shell.tap("OK");
        // The refusal text must appear on screen, and the change must not be sent.
        assertTrue(shell.screen(), shell.screen().contains(shell.top().getString(R.string.not_allow_same_h264)));
        // With no match, received waits its full 6 s before returning false.
        assertFalse(camera.getReceivedCommands().toString(), received("modify-device|alice|MICENABLED"));
    }

    // The codecs of the native libraries (stubs/native): H.264 video, G.711 sound, recording to MP4.

    @Test
    public void h264FramesReachTheRendererAndASnapshot() throws Exception {
        camera.setCodec("h264");
        openVideo();
        // The H.264 path draws through an OpenGL renderer, whose private fields are read by
        // reflection.
        Object renderer = org.robolectric.util.ReflectionHelpers.getField(shell.top(), "mGLRender");
        assertTrue(shell.waitFor(5000, () -> org.robolectric.util.ReflectionHelpers.getField(renderer, "m_frame") != null));
        byte[] first = ((byte[]) org.robolectric.util.ReflectionHelpers.getField(renderer, "m_frame")).clone();
        // 320 × 240 × 3 / 2 = 115200 bytes: one I420 frame with a full-size Y plane and two
        // quarter-size chroma planes.
        assertEquals(320 * 240 * 3 / 2, first.length);
        assertTrue(shell.waitFor(3000, () -> !java.util.Arrays.equals(first, (byte[]) org.robolectric.util.ReflectionHelpers.getField(renderer, "m_frame"))));
        assertTrue(shell.screen(), shell.screen().contains("image OpenGLView (320x240)\n"));
        // The file is checked right after the tap with no wait, so the save must be complete when
        // the tap returns.
        shell.tap("SnapshotButton");
        File[] saved = new File(android.os.Environment.getExternalStorageDirectory(), "Security").listFiles((d, n) -> n.endsWith(".jpg"));
        assertEquals(1, saved.length);
        // The JPEG keeps the video's 320-pixel width.
        assertEquals(320, android.graphics.BitmapFactory.decodeFile(saved[0].getPath()).getWidth());
    }

    @Test
    public void g711SoundPlaysTheCamerasTone() throws Exception {
        camera.setAudioCodec("g711");
        // Keeps the raw bytes so the samples can be analysed after the listener is removed.
        java.io.ByteArrayOutputStream played = new java.io.ByteArrayOutputStream();
        ShadowAudioTrack.OnAudioDataWrittenListener track = (t, data, format) -> played.write(data, 0, data.length);
        ShadowAudioTrack.addAudioDataListener(track);
        try {
            openVideo();
            shell.tap("AudioOnOffButton");
            // 16000 bytes are 8000 16-bit samples, enough for the 1000 examined below.
            assertTrue(shell.waitFor(8000, () -> played.size() > 16000));
        } finally {
            ShadowAudioTrack.removeAudioDataListener(track);
        }
        // 440 Hz at 8 kHz: about 110 sign changes in 1000 samples
        java.nio.ShortBuffer pcm = java.nio.ByteBuffer.wrap(played.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN).asShortBuffer();
        int crossings = 0;
        // Counts sign changes between neighbours in the first 1000 samples. 440 Hz gives 880
        // crossings a second, and 1000 / 8000 s × 880 = 110, accepted between 90 and 130.
        for (int i = 1; i < 1000; i++) if ((pcm.get(i) < 0) != (pcm.get(i - 1) < 0)) crossings++;
        assertTrue("crossings " + crossings, crossings > 90 && crossings < 130);
    }

    /** The recordings the app left, as ffprobe reads them: one line a stream, its codec type. */
    static String streams(File mp4) throws Exception {
        // ffprobe must be on the PATH. Its error stream is merged in, so any error text becomes
        // part of the returned string and shows in a failed comparison.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_type", "-of", "csv=p=0", mp4.getPath())
                .redirectErrorStream(true).start();
        // Reads until the stream ends. trim drops the trailing newline, so two streams compare as
        // "video\naudio".
        return new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
    }

    File recording() {
        File[] mp4 = new File(android.os.Environment.getExternalStorageDirectory(), "Security").listFiles((d, n) -> n.endsWith(".mp4"));
        // Null unless there is exactly one non-empty mp4, so waitFor keeps polling until the
        // recording has content.
        return mp4 != null && mp4.length == 1 && mp4[0].length() > 0 ? mp4[0] : null;
    }

    @Test
    public void recordH264WithSoundUntilTheSecondTap() throws Exception {
        camera.setCodec("h264");
        openVideo();
        shell.tap("AudioOnOffButton");
        // Sound is switched on a second before recording starts, so the recording gets an audio
        // stream.
        shell.idle(1000);
        shell.tap("RecordOnOffButton");
        assertEquals(shell.top().getString(R.string.recording_is_on), ShadowToast.getTextOfLatestToast());
        // The on-screen timer must reach 0:02 within 3 s.
        assertTrue(shell.waitFor(3000, () -> ((android.widget.TextView) shell.view("RecTimerTextView")).getText().toString().equals("0:02")));
        shell.tap("RecordOnOffButton");
        assertTrue(shell.waitFor(5000, () -> recording() != null
                && shell.top().getString(R.string.record_save).equals(ShadowToast.getTextOfLatestToast())));
        // Requires exactly two streams, video listed first.
        assertEquals("video\naudio", streams(recording()));
    }

    @Test
    public void recordMjpegStopsAtTheTwoMinuteLimit() throws Exception {
        openVideo();
        shell.tap("RecordOnOffButton");
        // After two real seconds, the main looper's clock is advanced 120 s, so the limit's timer
        // fires without a two-minute wait.
        shell.idle(2000);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(120));
        assertTrue(shell.waitFor(5000, () -> recording() != null));
        // Only the first stream is checked to be video.
        assertEquals("video", streams(recording()).split("\n")[0]);
    }

    @Test
    public void recordSoundOnly() throws Exception {
        openVideo();
        // With video off, the meter rising shows sound is arriving before recording begins.
        shell.tap("VideoOffOnButton");
        ProgressBar meter = (ProgressBar) shell.view("AudioMeterProgressBar");
        assertTrue(shell.waitFor(5000, () -> meter.getProgress() > 0));
        shell.tap("RecordOnOffButton");
        shell.idle(2500);
        shell.tap("RecordOnOffButton");
        assertTrue(shell.waitFor(8000, () -> recording() != null));
        // The stream list is the failure message.
        assertTrue(streams(recording()), streams(recording()).contains("audio"));
    }
}
