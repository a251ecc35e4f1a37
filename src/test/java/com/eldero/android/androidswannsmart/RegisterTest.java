/*
 * Registers a new account from the register screen against a local HubServer and WebServer, then
 * signs in with it and tries a name that is taken. register() fills the form and taps register,
 * then waits for the result dialog without asserting, so each caller checks what the dialog says.
 */
package com.eldero.android.androidswannsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

import standin.HubServer;
import standin.WebServer;

/** Registering an account from the register screen, against the stand-in servers on this machine. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final AppShell shell = new AppShell();
    HubServer hub;
    WebServer web;

    @Before
    public void startServers() throws Exception {
        Path data = tmp.getRoot().toPath().resolve("accounts.txt");
        // Only alice exists, so registering alice must hit the taken-name message.
        Files.write(data, "user|alice|apw|Alice\n".getBytes(StandardCharsets.UTF_8));
        hub = new HubServer(data).start();
        web = new WebServer(hub, "target/standin.p12", WebServer.PORT).start();
        AppShell.settings("settings_server=127.0.0.1");
    }

    @After
    public void stopServers() {
        if (MyStaticObject.getInstance().getContactManager() != null) MyStaticObject.getInstance().getContactManager().signOut();
        web.close();
        hub.close();
    }

    void register(String uname, String pwd) {
        shell.tap("RegisterButton");
        shell.type("RegisterUnameEditText", uname);
        shell.type("RegisterPasswordEditText", pwd);
        shell.type("RegisterPassword2EditText", pwd);
        shell.type("RegisterEmailEditText", uname + "@example.com");
        shell.tap("RegisterRegisterButton");
        // Returns once a dialog with a Close button shows, or after 5000 ms.
        shell.waitFor(5000, () -> shell.screen().contains("button button1: Close"));
    }

    @Test
    public void registerAnAccountThenSignInWithIt() {
        shell.start();
        shell.idle(1000);
        register("Dave", "dpw");
        assertTrue(shell.screen(), shell.screen().contains(shell.top().getString(R.string.register_ok)));
        shell.tap("Close");
        shell.tap("RegisterAccountTitleBackButton");
        assertTrue(shell.top() instanceof AndroidRenrizaActivity);
        // The sign-in fields come back filled with the new account: "Dave" as typed returns as
        // "dave", and the password is kept.
        assertEquals("dave", ((android.widget.TextView) shell.view("UnameEditText")).getText().toString());
        assertEquals("dpw", ((android.widget.TextView) shell.view("PasswordEditText")).getText().toString());
        shell.tap("SignInButton");
        assertTrue(shell.waitFor(5000, () -> shell.top() instanceof TabFragmentActivity));

        // Going back from the tab screen returns to sign-in, where the second registration starts.
        shell.back();
        assertTrue(shell.waitFor(2000, () -> shell.top() instanceof AndroidRenrizaActivity));
        register("alice", "x");
        assertTrue(shell.screen(), shell.screen().contains("The user name alice is already taken."));
    }
}
