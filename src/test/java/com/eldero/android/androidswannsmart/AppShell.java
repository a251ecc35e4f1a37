package com.eldero.android.androidswannsmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as the launcher does, with Robolectric as its host: starts the launcher activity of
 * the manifest, opens each screen that the app starts and returns results when one finishes.
 * The tests drive it; its main lets a person do the same from the terminal.
 */
public class AppShell {
    private final Deque<ActivityController<? extends Activity>> mStack = new ArrayDeque<>();
    private final Deque<Integer> mRequestCodes = new ArrayDeque<>();
    private final java.util.List<ActivityController<? extends Activity>> mFinished = new java.util.ArrayList<>();
    /** The intents that the app started for other apps (a chooser, e-mail, the push service). */
    public final java.util.List<Intent> outside = new java.util.ArrayList<>();
    /** At the home screen: the top screen stopped, the app in the background. */
    private boolean mHome;
    private int mWidget = -1;
    private AndroidRenrizaPreview mPreview;
    private int mPreviewFrames;

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Settings as key=value: "true"/"false" are stored as booleans, anything else as a string;
     * wifi_gateway=ADDRESS puts the device on a Wi-Fi network with that gateway.
     */
    public static void settings(String... keyValues) {
        SharedPreferences.Editor ed = prefs().edit();
        for (String kv : keyValues) {
            String k = kv.substring(0, kv.indexOf('=')), v = kv.substring(kv.indexOf('=') + 1);
            if (k.equals("wifi_gateway")) wifi(v);
            else if (v.equals("true") || v.equals("false")) ed.putBoolean(k, Boolean.parseBoolean(v));
            else ed.putString(k, v);
        }
        ed.commit();
    }

    private static void wifi(String gateway) {
        android.content.Context app = RuntimeEnvironment.getApplication();
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        byte[] a = java.net.InetAddress.getLoopbackAddress().getAddress();
        try {
            a = java.net.InetAddress.getByName(gateway).getAddress();
        } catch (java.net.UnknownHostException e) {
            throw new IllegalArgumentException(gateway);
        }
        dhcp.gateway = (a[0] & 0xff) | (a[1] & 0xff) << 8 | (a[2] & 0xff) << 16 | (a[3] & 0xff) << 24;
        shadowOf((android.net.wifi.WifiManager) app.getSystemService(android.content.Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        shadowOf((android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setNetworkInfo(
                android.net.ConnectivityManager.TYPE_WIFI, org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    /** A new process of the app, on a device with its storage mounted: the app's static state starts afresh. */
    public AppShell() {
        org.robolectric.util.ReflectionHelpers.setStaticField(MyStaticObject.class, "s_obj", null);
        MyStaticObject.setAppInForeground(false);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    }

    /** Starts the launcher activity. */
    public Activity start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(launch, -1);
    }

    /** Starts the app and signs in from its sign-in screen; returns once the tab screen or a dialog shows. */
    public void signIn(String uname, String pwd) {
        start();
        idle(1000);
        type("UnameEditText", uname);
        type("PasswordEditText", pwd);
        tap("SignInButton");
        waitFor(5000, () -> top() instanceof TabFragmentActivity || screen().contains("-- dialog"));
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.peek().get();
    }

    public Activity open(Intent intent, int requestCode) {
        if (!mStack.isEmpty() && !mHome) mStack.peek().pause().stop();
        mHome = false;
        ActivityController<? extends Activity> c;
        try {
            c = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        mStack.push(c);
        mRequestCodes.push(requestCode);
        c.setup();
        return c.get();
    }

    /** Lets the app run for ms milliseconds, of its clock and of real time for its threads. */
    public void idle(long ms) {
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            follow();
            try {
                Thread.sleep(t < ms ? 50 : 0);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Idles until the condition holds, for at most ms. */
    public boolean waitFor(long ms, java.util.function.BooleanSupplier condition) {
        for (long t = 0; t < ms; t += 50) {
            if (condition.getAsBoolean()) return true;
            idle(50);
        }
        return condition.getAsBoolean();
    }

    /** Opens the screens the top activity started, closes the finished ones and runs the services started. */
    private void follow() {
        for (ActivityController<? extends Activity> c : mFinished) c.stop().destroy();
        mFinished.clear();
        for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (s.getComponent() == null || !s.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                outside.add(s);
                continue;
            }
            try {
                Robolectric.buildService(Class.forName(s.getComponent().getClassName()).asSubclass(android.app.Service.class), s).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        Activity top = top();
        ShadowActivity.IntentForResult forResult = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null && next.getComponent() == null) {
            outside.add(next);
        } else if (next != null && top != null && top.getClass().getName().equals(next.getComponent().getClassName())
                && launchMode(next) == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP) {
            mStack.peek().newIntent(next);
        } else if (next != null) {
            open(next, forResult != null ? forResult.requestCode : -1);
        } else if (top != null && top.isFinishing()) {
            int resultCode = shadowOf(top).getResultCode();
            Intent data = shadowOf(top).getResultIntent();
            // as Android does: the one below resumes first, the finished one stops and goes a moment later
            mFinished.add(mStack.pop().pause());
            int requestCode = mRequestCodes.pop();
            if (!mStack.isEmpty()) {
                if (requestCode >= 0) shadowOf(top()).callOnActivityResult(requestCode, resultCode, data);
                mStack.peek().restart().start().resume();
            }
        }
        camera();
    }

    /**
     * The phone's system and camera: a camera preview on the screen gets its surface (and loses it
     * when the screen goes), and its camera a new NV21 picture at every step.
     */
    private void camera() {
        AndroidRenrizaPreview p = mHome || top() == null ? null : preview(top().getWindow().getDecorView());
        if (p != mPreview && mPreview != null) surface(mPreview, false);
        if (p != mPreview && p != null) surface(p, true);
        mPreview = p;
        android.hardware.Camera c = p == null ? null : org.robolectric.util.ReflectionHelpers.getField(p, "m_camera");
        if (c != null && shadowOf(c).isPreviewing()) {
            android.hardware.Camera.Size size = c.getParameters().getPreviewSize();
            shadowOf(c).invokePreviewCallback(nv21(size.width, size.height, mPreviewFrames++));
        }
    }

    private static void surface(AndroidRenrizaPreview p, boolean created) {
        org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(p).getFakeSurfaceHolder();
        for (android.view.SurfaceHolder.Callback cb : new java.util.ArrayList<>(holder.getCallbacks())) {
            if (created) {
                cb.surfaceCreated(holder);
                cb.surfaceChanged(holder, android.graphics.PixelFormat.RGBX_8888, 320, 240);
            } else {
                cb.surfaceDestroyed(holder);
            }
        }
    }

    static AndroidRenrizaPreview preview(View v) {
        if (v instanceof AndroidRenrizaPreview) return (AndroidRenrizaPreview) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AndroidRenrizaPreview p = preview(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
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

    /** The id of this name in the app, else in the framework (such as "edit" of a preference dialog). */
    private int id(String idName) {
        int id = top().getResources().getIdentifier(idName, "id", top().getPackageName());
        return id != 0 ? id : top().getResources().getIdentifier(idName, "id", "android");
    }

    private static int launchMode(Intent intent) {
        try {
            return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public View view(String idName) {
        int id = id(idName);
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d != null && d.isShowing() ? d.findViewById(id) : null;
        return v != null ? v : top().findViewById(id);
    }

    public void type(String idName, String text) {
        ((EditText) view(idName)).setText(text);
    }

    /**
     * Taps the view with this id name, else the button, tab or list row that shows this text: in the
     * dialog on top first, then on the screen.
     */
    public void tap(String what) {
        Dialog d = ShadowDialog.getLatestDialog();
        View v = id(what) != 0 ? view(what) : null;
        for (View root : d != null && d.isShowing() ? new View[] {d.getWindow().getDecorView(), top().getWindow().getDecorView()}
                : new View[] {top().getWindow().getDecorView()}) {
            v = v != null ? v : clickableShowing(root, what);
            AdapterView<?> list = v != null ? null : listShowing(root, what);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                if (describe(row, new StringBuilder(), "").toString().contains(what)) {
                    list.performItemClick(row, i, list.getItemIdAtPosition(i));
                    idle(0);
                    return;
                }
            }
        }
        v.performClick();
        idle(0);
    }

    /** Long-presses the list row that shows this text, which opens its context menu. */
    public void hold(String what) {
        AdapterView<?> list = listShowing(top().getWindow().getDecorView(), what);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (describe(list.getChildAt(i), new StringBuilder(), "").toString().contains(what)) {
                list.showContextMenuForChild(list.getChildAt(i));
                break;
            }
        }
        idle(0);
    }

    /** The clickable view (outside lists) that holds a text view showing exactly this text. */
    private static View clickableShowing(View v, String text) {
        if (v.getVisibility() != View.VISIBLE || v instanceof AdapterView) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                if (p.isClickable()) return p;
            }
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = clickableShowing(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /** The list that has a row showing this text. */
    private static AdapterView<?> listShowing(View v, String text) {
        if (v instanceof AdapterView && v.getVisibility() == View.VISIBLE
                && describe(v, new StringBuilder(), "").toString().contains(text)) return (AdapterView<?>) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            AdapterView<?> f = listShowing(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Delivers an intent of the push service (C2DM: REGISTRATION or RECEIVE, with extras such as
     * registration_id=..., or payload=... key1=DEVICE key2=EVENT) to the app, as that service would.
     */
    public void push(String what, String... extras) {
        Intent i = new Intent("com.google.android.c2dm.intent." + what).addCategory(RuntimeEnvironment.getApplication().getPackageName());
        for (String kv : extras) i.putExtra(kv.substring(0, kv.indexOf('=')), kv.substring(kv.indexOf('=') + 1));
        RuntimeEnvironment.getApplication().sendBroadcast(i);
        idle(300);
    }

    /** Taps the app's latest notification. */
    public void tapNotification() {
        android.app.NotificationManager nm = (android.app.NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        java.util.List<android.app.Notification> all = shadowOf(nm).getAllNotifications();
        Intent i = shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
        if (!mHome && top() != null && top().getClass().getName().equals(i.getComponent().getClassName())) mStack.peek().newIntent(i);
        else open(i, -1);
        idle(0);
    }

    /** Picks an item of the top activity's options menu by its id name. */
    public void menu(String idName) {
        shadowOf(top()).clickMenuItem(top().getResources().getIdentifier(idName, "id", top().getPackageName()));
        idle(0);
    }

    public void back() {
        top().onBackPressed();
        idle(0);
    }

    /** The Home key: the top screen pauses and stops, and the app runs on in the background. */
    public void home() {
        if (!mHome && !mStack.isEmpty()) mStack.peek().pause().stop();
        mHome = true;
        idle(0);
    }

    /** The app's widget on the home screen, placed the first time (as a user adds it). */
    public View widget() {
        org.robolectric.shadows.ShadowAppWidgetManager widgets = shadowOf(android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        if (mWidget < 0) mWidget = widgets.createWidget(AndroidRenrizaWidgetProvider.class, R.layout.appwidgetlayout);
        return widgets.getViewFor(mWidget);
    }

    /**
     * A touch gesture on the screen: "X,Y X,Y ..." are one finger's points, " / " starts a second
     * finger's (a pinch); a single point is a tap.
     */
    public void swipe(String points) {
        String[] lists = points.trim().split(" / ");
        float[][][] fingers = new float[lists.length][][];
        for (int f = 0; f < lists.length; f++) {
            String[] p = lists[f].trim().split(" +");
            fingers[f] = new float[p.length][];
            for (int i = 0; i < p.length; i++) {
                String[] xy = p[i].split(",");
                fingers[f][i] = new float[] {Float.parseFloat(xy[0]), Float.parseFloat(xy[1])};
            }
        }
        gesture(fingers);
    }

    /** A touch gesture: each stroke is a list of points of one finger (one point: down and up there). */
    private void gesture(float[][]... fingers) {
        long t = android.os.SystemClock.uptimeMillis();
        int steps = Math.max(2, fingers[0].length);
        for (int s = 0; s < steps; s++) {
            int n = fingers.length;
            MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
            for (int f = 0; f < n; f++) {
                props[f] = new MotionEvent.PointerProperties();
                props[f].id = f;
                float[] at = fingers[f][Math.min(s, fingers[f].length - 1)];	// a finger with fewer points stays at its last
                coords[f] = new MotionEvent.PointerCoords();
                coords[f].x = at[0];
                coords[f].y = at[1];
            }
            int action = s == 0 ? MotionEvent.ACTION_DOWN : s == steps - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            if (n > 1 && s == 0) {
                top().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
                action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
            } else if (n > 1 && s == steps - 1) {
                top().dispatchTouchEvent(MotionEvent.obtain(t, t + s * 20, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
                n = 1;
            }
            top().dispatchTouchEvent(MotionEvent.obtain(t, t + s * 20, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        idle(100);
    }

    /** What the screen shows: its texts, fields and buttons, the dialog on top and the last toast. */
    public String screen() {
        if (mHome) return "== home\n";
        StringBuilder sb = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        describe(top().getWindow().getDecorView(), sb, "");
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) {
            sb.append("-- dialog\n");
            describe(d.getWindow().getDecorView(), sb, "");
        }
        if (ShadowToast.getTextOfLatestToast() != null) sb.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        else if (ShadowToast.getLatestToast() != null) describe(ShadowToast.getLatestToast().getView(), sb.append("-- toast\n"), "");
        return sb.toString();
    }

    private static StringBuilder describe(View v, StringBuilder sb, String indent) {
        if (v.getVisibility() != View.VISIBLE) return sb;
        String id = v.getId() != View.NO_ID && (v.getId() & 0xff000000) != 0 ? resourceName(v) : "";
        if (v instanceof TextView && (((TextView) v).getText().length() > 0 || v instanceof EditText || !id.isEmpty())) {
            String kind = v instanceof EditText ? "field" : v instanceof android.widget.CompoundButton
                    ? (((android.widget.CompoundButton) v).isChecked() ? "[x]" : "[ ]") : v instanceof Button ? "button" : "text";
            sb.append(indent).append(kind).append(id.isEmpty() ? "" : " " + id).append(": ").append(((TextView) v).getText()).append('\n');
        } else if (v instanceof ImageView && !id.isEmpty()) {
            android.graphics.drawable.Drawable img = ((ImageView) v).getDrawable();
            android.graphics.Bitmap bitmap = img instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) img).getBitmap() : null;
            int res = bitmap != null ? shadowOf(bitmap).getCreatedFromResId() : 0;
            String what = res > 0 ? v.getResources().getResourceEntryName(res) : bitmap != null ? bitmap.getWidth() + "x" + bitmap.getHeight() : null;
            sb.append(indent).append("image ").append(id).append(what != null ? " (" + what + ")" : "").append('\n');
        } else if (v instanceof android.opengl.GLSurfaceView && !id.isEmpty()) {
            Object frame = org.robolectric.util.ReflectionHelpers.getField(v, "mRenderer");
            int w = frame instanceof com.renriza.im.MyGLRenderer ? org.robolectric.util.ReflectionHelpers.<Integer>getField(frame, "m_width") : 0;
            int h = w > 0 ? org.robolectric.util.ReflectionHelpers.<Integer>getField(frame, "m_height") : 0;
            sb.append(indent).append("image ").append(id).append(w > 0 ? " (" + w + "x" + h + ")" : "").append('\n');
        } else if (v instanceof android.webkit.WebView && !id.isEmpty()) {
            sb.append(indent).append("web ").append(id).append(": ").append(shadowOf((android.webkit.WebView) v).getLastLoadedUrl()).append('\n');
        }
        if (v instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) v;
            for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
                String checked = list instanceof android.widget.AbsListView && ((android.widget.AbsListView) list).getChoiceMode() != 0
                        ? (((android.widget.AbsListView) list).isItemChecked(i) ? " [x]" : " [ ]") : "";
                describe(list.getAdapter().getView(i, null, list), sb.append(indent).append("- row").append(checked).append('\n'), indent + "  ");
            }
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) describe(((ViewGroup) v).getChildAt(i), sb, indent);
        }
        return sb;
    }

    private static String resourceName(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Starts the app and reads commands: type ID TEXT, tap ID|TEXT, hold TEXT, menu ID, back, home, wait MS,
     * swipe X,Y X,Y... [/ X,Y X,Y...], push REGISTRATION|RECEIVE KEY=VALUE..., notification, widget [tap], show, quit.
     * Arguments are settings as key=value (such as settings_server=127.0.0.1).
     */
    public static void main(String[] args) {
        System.exit(run(args) ? 0 : 1);
    }

    /** Runs a session: the settings go through a system property, since Robolectric's sandbox loads this class anew. */
    static boolean run(String... args) {
        System.setProperty("appshell.args", String.join("\n", args));
        return JUnitCore.runClasses(Session.class).wasSuccessful();
    }

    @RunWith(org.robolectric.RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            String args = System.getProperty("appshell.args", "");
            settings(args.isEmpty() ? new String[0] : args.split("\n"));
            // the device's external storage, kept after the session (snapshots and recordings)
            java.nio.file.Path sdcard = java.nio.file.Files.createDirectories(java.nio.file.Paths.get("target/sdcard").toAbsolutePath());
            org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard);
            AppShell shell = new AppShell();
            shell.start();
            shell.idle(1000);
            System.out.print(shell.screen());
            int sent = printSent(shell, 0);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null && !line.trim().equals("quit"); ) {
                String[] w = line.trim().split(" ", 3);
                String shown = null;
                try {
                    switch (w[0]) {
                        case "type": shell.type(w[1], w.length > 2 ? w[2] : ""); break;
                        case "tap": shell.tap(line.trim().substring(4)); break;
                        case "hold": shell.hold(line.trim().substring(5)); break;
                        case "menu": shell.menu(w[1]); break;
                        case "back": shell.back(); break;
                        case "home": shell.home(); break;
                        case "wait": shell.idle(Long.parseLong(w[1])); break;
                        case "swipe": shell.swipe(line.trim().substring(6)); break;
                        case "push": shell.push(w[1], w.length > 2 ? w[2].split(" ") : new String[0]); break;
                        case "notification": shell.tapNotification(); break;
                        case "widget":
                            if (w.length > 1 && w[1].equals("tap")) shell.widget().performClick();
                            else shown = describe(shell.widget(), new StringBuilder("== widget\n"), "").toString();
                            break;
                        case "show": break;
                        default: System.out.println("commands: type ID TEXT, tap ID|TEXT, hold TEXT, menu ID, back, home, wait MS, swipe X,Y X,Y... [/ X,Y X,Y...], push REGISTRATION|RECEIVE KEY=VALUE..., notification, widget [tap], show, quit"); continue;
                    }
                    if (!w[0].equals("swipe")) shell.idle(200);	// two taps in a row stay a double tap
                    System.out.print(shown != null ? shown : shell.screen());
                    sent = printSent(shell, sent);
                } catch (RuntimeException e) {
                    System.out.println("! " + e); e.printStackTrace(System.out);
                }
            }
        }

        /** Prints the intents handed to other apps since the first n (a chooser's as the intent it offers). */
        private static int printSent(AppShell shell, int n) {
            for (; n < shell.outside.size(); n++) {
                Intent i = shell.outside.get(n);
                i = i.hasExtra(Intent.EXTRA_INTENT) ? i.getParcelableExtra(Intent.EXTRA_INTENT) : i;
                Object data = i.getData() != null ? i.getData() : i.getParcelableExtra(Intent.EXTRA_STREAM);
                System.out.println("-- sent: " + i.getAction() + (data != null ? " " + data : ""));
            }
            return n;
        }
    }
}
