/*
 * Runs AppShell.run the way the start command does, with settings as arguments and commands fed on
 * standard input, then checks what it printed. It uses plain JUnit with no Robolectric runner. A
 * HubServer with one user and one camera is started before each test and closed after it.
 */
package com.eldero.android.androidswannsmart;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.Camera;
import standin.HubServer;

/**
 * The start command as a user runs it: AppShell's session with settings as arguments and commands
 * on its input, against the stand-in hub (and camera) on this machine.
 */
public class ShellTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HubServer hub;

    @Before
    public void startHub() throws Exception {
        Path data = tmp.getRoot().toPath().resolve("accounts.txt");
        // The camera alice:frontdoor is listed for alice; it shows online only when
        // snapshotStaysInTheDevicesStorage signs a Camera in as it.
        Files.write(data, "user|alice|apw|Alice\ndevice|alice:frontdoor|alice|c1pw|-|0|Front door\n".getBytes(StandardCharsets.UTF_8));
        hub = new HubServer(data).start();
    }

    @After
    public void stopHub() {
        hub.close();
    }

    /** What the session printed for these commands, signed in as alice from its arguments. */
    static String session(String commands) {
        // Standard input and output are swapped for the run and restored in finally, so a failed
        // run leaves later tests with the real streams.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(new ByteArrayInputStream(commands.getBytes(StandardCharsets.UTF_8)));
        System.setOut(new PrintStream(printed, true));
        try {
            // Auto sign-in with alice's details means the commands run on the signed-in screens;
            // run must report success.
            assertTrue(AppShell.run("settings_server=127.0.0.1", "settings_auto_login=true", "uname=alice", "pwd=apw"));
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void motionAlertAtTheHomeScreenOpensItsEventPage() {
        // The script waits for the list, goes home, prints the widget, delivers a motion push,
        // prints the widget again, taps the notification and waits for the event page.
        String out = session("wait 3000\nhome\nwidget\npush RECEIVE payload=Motion key1=alice:frontdoor key2=E1\nwidget\nnotification\nwait 3000\nquit\n");
        assertTrue(out, out.contains("-- sent: com.google.android.c2dm.intent.REGISTER\n"));
        // Order is checked with indexOf: the camera list printed before going home, the alert text
        // after the widget heading that follows home, and the event page URL somewhere after home.
        int home = out.indexOf("== home\n");
        assertTrue(out, home > out.indexOf("text TOPTEXT: Front door"));
        assertTrue(out, out.indexOf("text appwidget_textview2: Motion\n", home) > out.indexOf("== widget\n", home));
        assertTrue(out, out.indexOf("web WebView: https://cloud.renriza.com/stouchvideo/dvr/index.html?login=alice&passwd=apw"
                + "&devid=alice:frontdoor&eventid=E1\n", home) > 0);
    }

    @Test
    public void snapshotStaysInTheDevicesStorage() throws Exception {
        // Signing a Camera in as the front door device makes it online and sending frames, so
        // tapping it opens live video.
        Camera camera = new Camera("127.0.0.1", "alice", "c1pw", "alice:frontdoor").start();
        File dir = new File("target/sdcard/Security");
        // Files modified from one second before the run onward count as saved by it.
        long before = System.currentTimeMillis() - 1000;
        try {
            String out = session("wait 3000\ntap Front door\nwait 3000\ntap SnapshotButton\nwait 1000\nquit\n");
            assertTrue(out, out.contains("image VideoImageView (320x240)\n"));
        } finally {
            camera.close();
        }
        // Exactly one new jpg must appear in target/sdcard/Security; listFiles gives null if the
        // directory is missing, which also fails.
        File[] saved = dir.listFiles((d, n) -> n.endsWith(".jpg") && new File(d, n).lastModified() >= before);
        assertTrue(dir.getAbsolutePath(), saved != null && saved.length == 1);
    }
}
