/*
 * Runs the app under Robolectric against an APCamera serving on port 80 of this machine, with the
 * settings pointing both gateways and the server at 127.0.0.1. Each test starts the app and waits
 * for the camera question. It then follows one path: No, the Yes path through the setup pages, the
 * 30-second connection check, or Back. Main-looper time is advanced by hand, and the camera's list
 * of received requests shows what the app sent.
 */
package com.eldero.android.androidswannsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Collections;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.APCamera;

/**
 * The access-point camera check at the start and the setup screen, against the stand-in camera
 * on this machine. Robolectric's WebView loads no page: the setup pages are driven through the
 * WebViewClient that the screen sets, as the pages would.
 */
@RunWith(RobolectricTestRunner.class)
public class APCamTest {
    final AppShell shell = new AppShell();
    APCamera camera;

    @Before
    public void startCamera() throws Exception {
        camera = new APCamera("Acme", 80).start();
        AppShell.settings("settings_apcam_gateway=127.0.0.1", "wifi_gateway=127.0.0.1", "settings_server=127.0.0.1");
    }

    @After
    public void stopCamera() {
        camera.close();
    }

    void startAndSeeTheQuestion() {
        shell.start();
        // The assertion message is the screen text, so a timeout shows what was on screen instead
        // of the question.
        assertTrue(shell.screen(), shell.waitFor(5000, () -> shell.screen().contains("found a Acme camera")));
    }

    @Test
    public void noGoesOnToSignIn() {
        startAndSeeTheQuestion();
        shell.tap("No");
        assertTrue(shell.top() instanceof AndroidRenrizaActivity);
        assertTrue(shell.view("SignInButton").isEnabled());
    }

    @Test
    public void yesWalksThroughTheCamerasSetupPages() {
        startAndSeeTheQuestion();
        shell.tap("Yes");
        assertTrue(shell.top() instanceof AndroidRenrizaSetupAPCamActivity);
        assertTrue(shell.screen(), shell.waitFor(3000, () -> shell.screen().contains("Set up your Acme camera for Security.")));
        shell.tap("apcam_setup_continue_btn");
        WebView page = (WebView) shell.view("apcam_webview");
        // The URL is built from the gateway address, the server address as RenrizaServerIp and the
        // default time zone ID as TZ, so the test passes in any zone.
        String preview = "http://127.0.0.1/apcam/for-android/CamPreview.asp?RenrizaServerIp=127.0.0.1&TZ="
                + TimeZone.getDefault().getID() + "&LanguageId=en";
        assertEquals(preview, shadowOf(page).getLastLoadedUrl());
        WebViewClient pages = shadowOf(page).getWebViewClient();
        pages.onPageStarted(page, "http://127.0.0.1/apcam/for-android/aplist.asp", null);
        // The finish page carries the new user name and password in its query. Starting it must
        // store the name under uname and show the done text.
        pages.onPageStarted(page, "http://127.0.0.1/apcam/for-android/finish.asp?username=carol&password=cpw", null);
        assertEquals("carol", AppShell.prefs().getString("uname", null));
        assertTrue(shell.screen(), shell.screen().contains("Your Acme camera is set up for Security."));
        shell.tap("apcam_setup_finish_btn");
        assertTrue(shell.top() instanceof AndroidRenrizaActivity);
        assertEquals("carol", ((android.widget.TextView) shell.view("UnameEditText")).getText().toString());
        assertEquals("cpw", ((android.widget.TextView) shell.view("PasswordEditText")).getText().toString());
        // The request is polled for up to 3 s rather than checked once.
        assertTrue(shell.waitFor(3000, () -> camera.requests.contains("/goform/clearSetupStatus?null")));
    }

    @Test
    public void connectionIsCheckedOnceEvery30sAndNotWhilePaused() throws Exception {
        startAndSeeTheQuestion();
        shell.tap("Yes");
        shell.tap("apcam_setup_continue_btn");
        WebView page = (WebView) shell.view("apcam_webview");
        String check = "/goform/getSystemSettings?systemModel&systemVersion=";
        // The counts below are taken relative to n, the checks already made.
        int n = Collections.frequency(camera.requests, check);
        // the AP list page loads twice in a row: still one check every 30 s
        for (int i = 0; i < 2; i++) shadowOf(page).getWebViewClient().onPageStarted(page, "http://127.0.0.1/apcam/for-android/aplist.asp", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(shell.waitFor(3000, () -> Collections.frequency(camera.requests, check) > n));
        shell.idle(300);
        // After another 300 ms exactly one new check is there. Two page loads inside one 30 s
        // window give n + 1, not n + 2.
        assertEquals(n + 1, Collections.frequency(camera.requests, check));
        // the screen pauses while the next check runs: no check follows it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // This polls at most 60 times 50 ms, which is 3 s, for the second check, with no
        // assertion. If the check is still missing after that, the final count fails.
        for (int t = 0; t < 60 && Collections.frequency(camera.requests, check) == n + 1; t++) Thread.sleep(50);
        shell.home();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        shell.idle(300);
        // The check that started before home counts, which gives n + 2. A check every 30 s through
        // the 60 s pause would have given n + 4.
        assertEquals(n + 2, Collections.frequency(camera.requests, check));
    }

    @Test
    public void backClosesTheSetupScreen() {
        startAndSeeTheQuestion();
        shell.tap("Yes");
        shell.tap("apcam_setup_back_btn");
        assertTrue(shell.top() instanceof AndroidRenrizaActivity);
    }
}
