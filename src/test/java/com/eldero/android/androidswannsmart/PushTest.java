/*
 * Covers push registration, motion alerts, the home-screen widget and the events tab, with a
 * HubServer and a WebServer started before each test and closed after it. The WebServer records
 * each push registration request in pushRegistrations, which the tests poll for. shell.push
 * delivers push intents, and shell.outside collects the intents the app sends outside itself: the
 * registration request, links handed to the browser and the share chooser. Saved settings give the
 * app a server, user name and password, so the sign-in button and push registration work without
 * typing.
 */
package com.eldero.android.androidswannsmart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.HubServer;
import standin.WebServer;

/**
 * Push registration, motion alerts, the widget and the events tab. Nothing here plays the push
 * service: the tests deliver its REGISTRATION and RECEIVE intents as it would.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * The registration id the tests deliver; the widget shows its first 10 and last 9 characters.
     */
    static final String TOKEN = "APA91bHPRgkF3JUikC4ENAHEeMrd41Zxv3hVZjC9KtT8OvPVGJ";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final AppShell shell = new AppShell();
    final Application app = RuntimeEnvironment.getApplication();
    HubServer hub;
    WebServer web;

    @Before
    public void startServers() throws Exception {
        Path data = tmp.getRoot().toPath().resolve("accounts.txt");
        // One user with one camera, alice:frontdoor; motion alerts below name that device id in
        // key1.
        Files.write(data, "user|alice|apw|Alice\ndevice|alice:frontdoor|alice|c1pw|-|0|Front door\n".getBytes(StandardCharsets.UTF_8));
        hub = new HubServer(data).start();
        // The web server is given the hub, a PKCS#12 keystore under target and a fixed port.
        web = new WebServer(hub, "target/standin.p12", WebServer.PORT).start();
        // Saved sign-in details let the sign-in button and push registration use alice without
        // typing.
        AppShell.settings("settings_server=127.0.0.1", "uname=alice", "pwd=apw");
    }

    @After
    public void stopServers() {
        // Signs out only if a session was created; some tests never sign in.
        if (MyStaticObject.getInstance().getContactManager() != null) MyStaticObject.getInstance().getContactManager().signOut();
        web.close();
        hub.close();
    }


    @Test
    public void pushTokenIsKeptShownAndSentOnSignIn() {
        // Keeps the widget view so its text fields can be read after the push arrives.
        View widget = shell.widget();
        shell.start();
        shell.idle(1000);
        // Starting the app sends a REGISTER intent to the push service's package; the test takes
        // the first one collected.
        Intent register = shell.outside.stream().filter(i -> "com.google.android.c2dm.intent.REGISTER".equals(i.getAction())).findFirst().get();
        assertEquals("com.google.android.gsf", register.getPackage());

        // Delivering REGISTRATION must do three things: save the token under dm_registration in
        // the c2dm preferences, send it to the web server once, and show it on the widget.
        shell.push("REGISTRATION", "registration_id=" + TOKEN);
        assertEquals(TOKEN, app.getSharedPreferences("com.google.android.c2dm", 0).getString("dm_registration", null));
        assertTrue(shell.waitFor(3000, () -> web.pushRegistrations.size() == 1));
        assertTrue(web.pushRegistrations.get(0).contains("devicetoken=" + TOKEN));
        // The widget shows the token's characters 0 to 9, a newline, then its last 9 characters.
        String shown = TOKEN.substring(0, 10) + "\n" + TOKEN.substring(TOKEN.length() - 9);
        assertTrue(shell.waitFor(3000, () -> shown.equals(((TextView) widget.findViewById(R.id.appwidget_textview3)).getText().toString())));

        // Signing in sends the token a second time; the token followed by & and the user name
        // prove this request carries the account.
        shell.tap("SignInButton");
        assertTrue(shell.waitFor(5000, () -> web.pushRegistrations.size() == 2));
        assertTrue(web.pushRegistrations.get(1), web.pushRegistrations.get(1).contains("devicetoken=" + TOKEN + "&"));
        assertTrue(web.pushRegistrations.get(1), web.pushRegistrations.get(1).contains("renriza_user=alice"));
    }

    @Test
    public void pushTokenIsSentForAUserNameWithSpaces() {
        // A user name with a space and an ampersand, saved before the push arrives.
        AppShell.settings("uname=jo ann&co");
        shell.push("REGISTRATION", "registration_id=" + TOKEN);
        assertTrue(shell.waitFor(3000, () -> web.pushRegistrations.size() == 1));
        // The name is form-encoded in the request: the space becomes + and & becomes %26, so "jo
        // ann&co" is sent as jo+ann%26co between its neighbouring fields.
        assertTrue(web.pushRegistrations.get(0), web.pushRegistrations.get(0).contains("&renriza_user=jo+ann%26co&devicename="));
    }

    @Test
    public void motionAlertInTheBackgroundNotifiesAndOpensItsEvent() {
        View widget = shell.widget();
        // The payload is the alert text, key1 the device id and key2 the event id. The app has not
        // been started, so the alert becomes a notification.
        shell.push("RECEIVE", "payload=Motion at Front door", "key1=alice:frontdoor", "key2=20261216-0930");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Motion at Front door", shadowOf(n).getContentText().toString());
        // The notification vibrates in this pattern of off and on durations in milliseconds.
        assertArrayEquals(new long[] {0, 100, 200, 300}, n.vibrate);
        // The widget's second text view shows the latest alert's payload.
        assertEquals("Motion at Front door", ((TextView) widget.findViewById(R.id.appwidget_textview2)).getText().toString());

        // tapping the notification opens the app with the payload, which signs in and opens the event
        shell.tapNotification();
        assertTrue(shell.waitFor(5000, () -> shell.top() instanceof TabFragmentActivity));
        WebView events = (WebView) shell.top().findViewById(R.id.WebView);
        assertNotNull(events);
        // The events page opens with the saved login and password plus devid from key1 and eventid
        // from key2.
        assertEquals("https://cloud.renriza.com/stouchvideo/dvr/index.html?login=alice&passwd=apw&devid=alice:frontdoor&eventid=20261216-0930",
                shadowOf(events).getLastLoadedUrl());
    }

    @Test
    public void motionAlertInFrontShowsAToast() {
        // With the app in front and in-app alerts on, a motion alert goes to a toast instead of
        // the notification shade.
        AppShell.settings("motion_detected_inapp_sound_alert=true");
        shell.start();
        shell.idle(1000);
        shell.push("RECEIVE", "payload=Motion at Front door", "key1=alice:frontdoor", "key2=e1");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        // The toast uses a custom view, whose Toast2TextView holds the payload.
        TextView text = ShadowToast.getLatestToast().getView().findViewById(R.id.Toast2TextView);
        assertEquals("Motion at Front door", text.getText().toString());
    }

    @Test
    public void widgetTapOpensTheApp() {
        // Clicking the widget starts the app at its sign-in screen.
        shell.widget().performClick();
        shell.idle(1000);
        assertTrue(shell.top() instanceof AndroidRenrizaActivity);
    }

    @Test
    public void eventsTabEncodesTheAccountAndOpensOtherSitesOutside() throws Exception {
        // Adds an account at runtime whose password holds an ampersand and a space.
        hub.addAccount("jo", "p&w d", "Jo");
        shell.signIn("jo", "p&w d");
        shell.tap("Events");
        WebView events = (WebView) shell.top().findViewById(R.id.WebView);
        // In this URL the password is percent-encoded, so the space becomes %20, not the + used in
        // the push registration form.
        String page = "https://cloud.renriza.com/stouchvideo/dvr/index.html?login=jo&passwd=p%26w%20d";
        assertEquals(page, shadowOf(events).getLastLoadedUrl());
        // a link to another site: the browser shows it, not the view that holds the bridge
        shadowOf(events).getWebViewClient().shouldOverrideUrlLoading(events, "https://other.example/");
        shell.idle(0);
        // The events view keeps its page, and the other site goes out as an intent whose data is
        // that URL.
        assertEquals(page, shadowOf(events).getLastLoadedUrl());
        assertEquals("https://other.example/", shell.outside.get(shell.outside.size() - 1).getDataString());
    }

    @Test
    public void eventsTabBridgeSavesAndMailsAnImage() throws Exception {
        byte[] jpeg = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
        // Port 0 lets the system pick a free loopback port, read back when building the image URL.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/e1.jpg", ex -> { ex.sendResponseHeaders(200, jpeg.length); ex.getResponseBody().write(jpeg); ex.close(); });
        images.start();
        try {
            shell.start();
            shell.idle(1000);
            shell.tap("SignInButton");
            assertTrue(shell.waitFor(5000, () -> shell.top() instanceof TabFragmentActivity));
            shell.tap("Events");
            WebView events = (WebView) shell.top().findViewById(R.id.WebView);
            assertEquals("https://cloud.renriza.com/stouchvideo/dvr/index.html?login=alice&passwd=apw", shadowOf(events).getLastLoadedUrl());
            // The bridge is fetched by its JavaScript name and its methods called by reflection,
            // as page script would call them.
            Object bridge = shadowOf(events).getJavascriptInterface("RenrizaAndroid");
            String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/e1.jpg";
            bridge.getClass().getMethod("saveImage", String.class).invoke(bridge, url);
            // saveImage fetches the image from the local server and reports with this toast.
            assertEquals("Save to your gallery", ShadowToast.getTextOfLatestToast());
            bridge.getClass().getMethod("emailImage", String.class).invoke(bridge, url);
            shell.idle(0);
            // emailImage ends with a chooser intent whose EXTRA_INTENT is a SEND carrying the
            // image as a stream.
            Intent chooser = shell.outside.get(shell.outside.size() - 1);
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            images.stop(0);
        }
    }
}
