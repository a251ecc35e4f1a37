/*
 * Covers sign-in and the camera lists from the app's start against a local HubServer built from
 * DATA. session() signs in extra ContactManager clients, either as a camera, which makes it show
 * online, or as another user who watches for changes. Sessions are collected so stopHub signs them
 * out with the app's own session before closing the hub. The accounts file path is kept in a field
 * so a test can read what the hub wrote back to it.
 */
package com.eldero.android.androidswannsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.renriza.im.ContactManager;
import com.sysalor.cxs.util.CXSError;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HubServer;

/** Sign-in and the camera lists, from the app's start against the stand-in hub on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Three users; two cameras owned by alice, both shared with bob; alice has bob and carol as
     * buddies, the choices offered by the share dialog.
     */
    static final String DATA = "user|alice|apw|Alice\nuser|bob|bpw|Bob\nuser|carol|cpw|Carol\n"
            + "device|alice:frontdoor|alice|c1pw|-|0|Front door\n"
            + "device|alice:garage|alice|c2pw|-|0|Garage\n"
            + "share|alice:frontdoor|bob\nshare|alice:garage|bob\nbuddy|alice|bob\nbuddy|alice|carol\n";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    final AppShell shell = new AppShell();
    final List<ContactManager> sessions = new ArrayList<>();
    HubServer hub;
    /**
     * Kept so shareACameraWithABuddy can read the hub's saved shares.
     */
    Path data;

    @Before
    public void startHub() throws Exception {
        data = tmp.getRoot().toPath().resolve("accounts.txt");
        Files.write(data, DATA.getBytes(StandardCharsets.UTF_8));
        hub = new HubServer(data).start();
        AppShell.settings("settings_server=127.0.0.1");
    }

    @After
    public void stopHub() {
        if (MyStaticObject.getInstance().getContactManager() != null) MyStaticObject.getInstance().getContactManager().signOut();
        for (ContactManager cm : sessions) cm.signOut();
        hub.close();
    }

    /** A session of a camera or of another user, through the app's own client classes. */
    ContactManager session(String uname, String pwd, String devId) {
        // The second constructor argument is true exactly when a device id is given.
        ContactManager cm = new ContactManager(null, devId != null);
        // The manager's own failure message explains why a session could not sign in.
        assertTrue(cm.getLoginFailMsg(), cm.signIn("127.0.0.1", uname, pwd, devId));
        sessions.add(cm);
        return cm;
    }

    boolean shows(String text) {
        return shell.waitFor(3000, () -> shell.screen().contains(text));
    }

    @Test
    public void signInOpensMineWithEachCamerasStatus() {
        session("alice", "c1pw", "alice:frontdoor");
        // Signs in as "Alice"; the saved uname is expected in lowercase, as "alice".
        shell.signIn("Alice", "apw");
        assertTrue(shell.top() instanceof TabFragmentActivity);
        // The front door has a camera session and shows enabled; the garage has none and shows
        // offline.
        assertTrue(shell.screen(), shows("image SEEDONKICON (device_status_enable)\n  text TOPTEXT: Front door"));
        assertTrue(shell.screen(), shows("image SEEDONKICON (device_status_offline)\n  text TOPTEXT: Garage"));
        assertEquals("alice", AppShell.prefs().getString("uname", null));
    }

    @Test
    public void signInGoesOverTls() {
        shell.signIn("alice", "apw");
        assertTrue(shell.top() instanceof TabFragmentActivity);
        // The hub records whether alice's connection used TLS.
        assertTrue(hub.overTls("alice"));
    }

    @Test
    public void wrongPasswordShowsTheServersReason() {
        shell.signIn("alice", "wrong");
        assertTrue(shell.top() instanceof AndroidRenrizaActivity);
        // The server's reason for a bad name or password is shown, and the sign-in button is
        // enabled again for another try.
        assertTrue(shell.screen(), shell.screen().contains(CXSError.getErrorString(CXSError.INVLDNMPWD)));
        assertTrue(shell.view("SignInButton").isEnabled());
    }

    @Test
    public void autoSignInOnStart() {
        AppShell.settings("settings_auto_login=true", "uname=alice", "pwd=apw");
        shell.start();
        assertTrue(shell.waitFor(5000, () -> shell.top() instanceof TabFragmentActivity));
    }

    @Test
    public void myCamerasFilterAndOpen() {
        session("alice", "c1pw", "alice:frontdoor");
        shell.signIn("alice", "apw");
        assertTrue(shows("Garage"));
        // The Online filter hides the offline garage; All brings it back.
        shell.tap("Online");
        assertTrue(shows("[x]: Online"));
        assertFalse(shell.screen(), shell.screen().contains("Garage"));
        shell.tap("All");
        assertTrue(shows("Garage"));
        shell.tap("Garage");
        // Tapping an offline camera shows the offline message instead of opening video.
        assertTrue(shell.screen(), shell.screen().contains(shell.top().getString(R.string.remote_device_is_offline_str)));
        shell.tap("Close");
        shell.tap("Front door");
        assertTrue(shell.top() instanceof AndroidRenrizaVideoActivity);
        // Opening a camera records its id as the current selection.
        assertEquals("alice:frontdoor", MyStaticObject.getInstance().getCurrentSelectedId());
    }

    @Test
    public void sharedCamerasTab() {
        // Here the garage is the online camera, seen by bob on the Shared tab with the owner's
        // display name under each label.
        session("alice", "c2pw", "alice:garage");
        shell.signIn("bob", "bpw");
        shell.tap("Shared");
        assertTrue(shell.screen(), shows("text TOPTEXT: Front door\n  text BOTTOMTEXT: Alice"));
        assertTrue(shell.screen(), shows("image SEEDONKICON (device_status_enable)\n  text TOPTEXT: Garage"));
        shell.tap("Online");
        assertTrue(shows("[x]: Online"));
        assertFalse(shell.screen(), shell.screen().contains("Front door"));
        shell.tap("All");
        shell.tap("Front door");
        assertTrue(shell.screen(), shell.screen().contains(shell.top().getString(R.string.remote_device_is_offline_str)));
        shell.tap("Close");
        shell.tap("Garage");
        assertTrue(shell.top() instanceof AndroidRenrizaVideoActivity);
    }

    @Test
    public void changeStatusFromTheContextMenu() {
        session("alice", "c1pw", "alice:frontdoor");
        // bob's session observes the status changes through the hub.
        ContactManager bob = session("bob", "bpw", null);
        shell.signIn("alice", "apw");
        assertTrue(shows("(device_status_enable)\n  text TOPTEXT: Front door"));
        shell.hold("Front door");
        shell.tap("Change status");
        shell.tap("Private");
        assertTrue(shell.screen(), shows("(device_status_private)\n  text TOPTEXT: Front door"));
        // Choosing Private reaches other users: bob's copy of the device becomes private, and then
        // Offline makes it disabled.
        assertTrue(shell.waitFor(3000, () -> bob.getUser("alice:frontdoor", false, false).isPrivateDevice()));
        shell.hold("Front door");
        shell.tap("Change status");
        shell.tap("Offline");
        assertTrue(shell.screen(), shows("(device_status_disable)\n  text TOPTEXT: Front door"));
        assertTrue(shell.waitFor(3000, () -> bob.getUser("alice:frontdoor", false, false).isDisabledDevice()));
    }

    @Test
    public void shareACameraWithABuddy() {
        shell.signIn("alice", "apw");
        assertTrue(shows("Front door"));
        shell.hold("Front door");
        shell.tap("Share with");
        // bob is pre-checked from the existing share row; tapping toggles bob off and carol on.
        assertTrue(shell.screen(), shell.screen().contains("- row [x]\n  text text1: Bob"));
        assertTrue(shell.screen(), shell.screen().contains("- row [ ]\n  text text1: Carol"));
        shell.tap("Bob");
        shell.tap("Carol");
        shell.tap("OK");
        // Polls the hub's file until carol's share row is added and bob's removed; read errors
        // count as not yet.
        assertTrue(shell.waitFor(3000, () -> {
            try {
                String d = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
                return d.contains("share|alice:frontdoor|carol\n") && !d.contains("share|alice:frontdoor|bob\n");
            } catch (Exception e) {
                return false;
            }
        }));
        // The new shares take effect for other users: carol now sees the device and bob does not.
        assertNotNull(session("carol", "cpw", null).getUser("alice:frontdoor", false, false));
        assertNull(session("bob", "bpw", null).getUser("alice:frontdoor", false, false));

        // the device turns while the dialog shows: it comes back with the same camera's list
        shell.hold("Front door");
        shell.tap("Share with");
        // Recreating the screen with the dialog open must rebuild it with the same camera's
        // current shares.
        shell.top().recreate();
        shell.idle(0);
        assertTrue(shell.screen(), shell.screen().contains("- row [ ]\n  text text1: Bob"));
        assertTrue(shell.screen(), shell.screen().contains("- row [x]\n  text text1: Carol"));
    }

    @Test
    public void screensRestoredInANewProcessCloseWithoutASession() {
        for (String tab : new String[] {"Mine", "Events", "Shared"}) {
            // Opening the tab screen with no signed-in session; tapping any of the three tabs must
            // make it finish, and the buy screen must finish as well.
            Activity tabs = shell.open(new Intent(RuntimeEnvironment.getApplication(), TabFragmentActivity.class), -1);
            shell.tap(tab);
            assertTrue(tab, tabs.isFinishing());
        }
        assertTrue(shell.open(new Intent(RuntimeEnvironment.getApplication(), AndroidRenrizaBuyActivity.class), -1).isFinishing());
    }

    @Test
    public void signedInElsewhereGoesBackToSignIn() {
        shell.signIn("alice", "apw");
        assertTrue(shell.top() instanceof TabFragmentActivity);
        // A second sign-in to alice's account signs the app out, which returns to sign-in with the
        // other-machine message.
        session("alice", "apw", null);
        assertTrue(shell.waitFor(5000, () -> shell.top() instanceof AndroidRenrizaActivity));
        assertTrue(shell.screen(), shows(shell.top().getString(R.string.login_from_another_machine_str)));
    }
}
