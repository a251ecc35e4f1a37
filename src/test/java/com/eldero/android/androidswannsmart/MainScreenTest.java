/*
 * Tests the app's first screens by driving them through AppShell as a user would, from a fresh
 * launch in each test. Each test stores settings first where needed, starts the launcher activity,
 * idles so start-up work can finish, then types, taps and opens menus by id name or shown text. It
 * checks the results in three places: the shell's text rendering of the screen, the stored
 * preferences and the activity's private fields read by reflection. Intents meant for other apps
 * are read from the shell's outside list.
 */
package com.eldero.android.androidswannsmart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The sign-in screen, the settings it opens and the register screen's checks, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * JUnit makes a new test object for each test, so each test gets a new shell, whose
     * constructor resets the app's static state.
     */
    private final AppShell shell = new AppShell();

    /**
     * view() looks in a dialog first if one is showing, then in the top screen, so this reads
     * whichever field is on top.
     */
    private String text(String idName) {
        return ((android.widget.TextView) shell.view(idName)).getText().toString();
    }

    @Test
    public void startShowsSignInFilledFromSavedAccount() {
        AppShell.settings("uname=Alice", "pwd=secret");
        shell.start();
        shell.idle(1500);
        assertTrue(shell.top() instanceof AndroidRenrizaActivity);
        // The username was saved as "Alice" but is expected to show in lower case.
        assertEquals("alice", text("UnameEditText"));
        assertEquals("secret", text("PasswordEditText"));
        // the AP-camera check found none: no question, no sign-in started, the fields stay usable
        assertEquals(View.VISIBLE, shell.view("MainTextFieldLayout").getVisibility());
        assertTrue(shell.view("SignInButton").isEnabled());
        assertFalse(shell.screen(), shell.screen().contains("-- dialog"));
    }

    @Test
    public void signInWithAnEmptyFieldAsksForBoth() {
        AppShell.settings("uname=alice", "pwd=");
        shell.start();
        shell.idle(1500);
        shell.tap("SignInButton");
        // screen() includes a showing dialog and the last toast, so the message is found whichever
        // of the two the app uses.
        assertTrue(shell.screen(), shell.screen().contains(RuntimeEnvironment.getApplication().getString(R.string.input_unamepwd)));
        assertTrue(shell.view("SignInButton").isEnabled());
        assertTrue(shell.view("RegisterButton").isEnabled());
    }

    @Test
    public void settingsAreKeptAndReadBackByTheMainScreen() {
        Activity main = shell.start();
        shell.idle(1500);
        shell.menu("main_menu_config");
        assertTrue(shell.top() instanceof SettingsListFragmentActivity);
        String screen = shell.screen();
        for (String title : new String[] {"Account", "Sign in automatically", "Server", "Connection", "Vibrate on motion alerts", "Send feedback", "About"}) {
            assertTrue(screen, screen.contains(title));
        }
        // "Server" and "OK" are found by their shown text; "edit" is not an app id, so id() falls
        // back to the framework's id for the preference dialog's field.
        shell.tap("Server");
        shell.type("edit", "127.0.0.1");
        shell.tap("OK");
        shell.tap("Connection");
        shell.tap("P2P");
        shell.tap("Account");
        shell.type("settings_account_username_edit_text", "Bob");
        shell.type("settings_account_password_edit_text", "pw1");
        shell.tap("OK");
        shell.tap("About");
        assertTrue(shell.screen(), shell.screen().contains("Security version 1.0"));
        shell.tap("OK");
        shell.tap("Send feedback");
        // A chooser intent has no component, so the shell records it in outside instead of opening
        // a screen.
        Intent chooser = shell.outside.get(shell.outside.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("mailto:feedback@example.com", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
        assertEquals("127.0.0.1", prefs.getString("settings_server", null));
        // Choosing "P2P" is stored as the string "1", and the username typed as "Bob" is stored
        // lower-cased.
        assertEquals("1", prefs.getString("settings_connection", null));
        assertEquals("bob", prefs.getString("uname", null));
        // Back finishes the settings screen; on the next idle step the shell pops it and restarts
        // and resumes the main screen, which must reread the stored values checked below.
        shell.back();
        assertTrue(shell.top() == main);
        assertEquals("127.0.0.1", ReflectionHelpers.getField(main, "m_server"));
        assertEquals(1, (int) ReflectionHelpers.getField(main, "m_p2pMode"));
        assertEquals("bob", text("UnameEditText"));
        assertEquals("pw1", text("PasswordEditText"));
    }

    @Test
    public void exitFromTheMenuEndsTheApp() {
        shell.start();
        shell.idle(1500);
        SecurityManager old = System.getSecurityManager();
        final int[] status = {-1};
        // Throwing from checkExit stops System.exit from ending the test JVM but still records its
        // status. The empty checkPermission allows every other check, including the later call
        // that restores the old manager.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int s) { status[0] = s; throw new SecurityException("exit"); }
            @Override public void checkPermission(java.security.Permission p) { }
        });
        try {
            shell.menu("main_menu_exit");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(old);
        }
        assertEquals(0, status[0]);
        assertTrue(shell.top().isFinishing());
    }

    @Test
    public void registerScreenChecksItsFields() {
        shell.start();
        shell.idle(1500);
        shell.tap("RegisterButton");
        assertTrue(shell.top() instanceof AndroidRenrizaRegisterAccountActivity);
        // Columns: username, password, repeated password, e-mail, and the name of the string
        // resource the message must show.
        String[][] cases = {
            {"carol", "pw", "pw", "", "input_unamepwd"},
            {"carol", "pw", "pw", "carol.example", "invalid_email_format"},
            {"carol", "pw", "other", "carol@example.com", "pwd_not_match"},
        };
        for (String[] c : cases) {
            shell.type("RegisterUnameEditText", c[0]);
            shell.type("RegisterPasswordEditText", c[1]);
            shell.type("RegisterPassword2EditText", c[2]);
            shell.type("RegisterEmailEditText", c[3]);
            shell.tap("RegisterRegisterButton");
            // The message's resource name is turned into an id at run time, so the check compares
            // against the app's own text.
            int msg = shell.top().getResources().getIdentifier(c[4], "string", shell.top().getPackageName());
            assertTrue(c[4] + shell.screen(), shell.screen().contains(shell.top().getString(msg)));
            // The message is closed before the next case, so that case starts from the register
            // form.
            shell.tap("Close");
        }
    }
}
