/*
 * Holds process-wide shared state in one lazily created instance: the main and second
 * ContactManager, the selected camera id and a mine flag, next to static flags for debug logging
 * and foreground state. Codec support is probed from native wrapper libraries once, on the first
 * capability query, and cached in static fields. The ACT_ numbers identify screens passed to
 * ContactManager.setLifeCycle.
 */
package com.eldero.android.androidswannsmart;

import android.util.Log;

import com.renriza.im.ContactManager;
import com.renriza.im.FFMpegWrapper;
import com.renriza.im.SpeexWrapper;
import com.renriza.im.TuxcWrapper;

public class MyStaticObject {
    public static boolean s_debug = false;
    private static boolean isAppInForeground = false;
    private static boolean s_hasCheckNativeLibs = false;  // whether the native libraries have been checked
    private static boolean s_canH264 = false;
    private static boolean s_canXvid = false;
    private static boolean s_canSpeex = false;
    private static boolean s_canChimay = false;

    /**
     * Screen numbers run from 0 to 11, and ACT_TOTAL gives their count of 12; the camera list
     * passes ACT_LIST.
     */
    public static int ACT_MAIN = 0;
    public static int ACT_TAB = 1;
    public static int ACT_LIST = 2;
    public static int ACT_VIDEO = 3;
    public static int ACT_MOTION = 4;
    public static int ACT_MOTION_PERCAM = 5;
    public static int ACT_MOTION_GALLERY = 6;
    public static int ACT_SETTING = 7;
    public static int ACT_BUYCAM = 8;
    public static int ACT_CLOUDDVR = 9;
    public static int ACT_CAMERA = 10;
    public static int ACT_SETUP_APCAM = 11;
    public static int ACT_TOTAL = 12;

    private static MyStaticObject s_obj = null;
    private ContactManager m_contactMgr = null;
    /**
     * Second session, which the camera list uses to sign in as this phone's own camera device.
     */
    private ContactManager m_contactMgr2 = null;
    /**
     * Set when the list opens a camera's video and cleared when that activity returns.
     */
    private String m_currentSelectedId = null;

    public boolean m_isMine = true;

    private MyStaticObject() {
    }

    /**
     * Created on the first call and reused afterwards; the private constructor leaves this as the
     * only way to get one.
     */
    public static MyStaticObject getInstance() {
        if (s_obj == null) {
            s_obj = new MyStaticObject();
        }

        return s_obj;
    }

    public void setContactManager(ContactManager contactMgr) {
        m_contactMgr = contactMgr;
    }

    public void setContactManager2(ContactManager contactMgr) {
        m_contactMgr2 = contactMgr;
    }

    public ContactManager getContactManager() {
        return m_contactMgr;
    }

    public ContactManager getContactManager2() {
        return m_contactMgr2;
    }

    public String getCurrentSelectedId() {
        return m_currentSelectedId;
    }

    public void setCurrentSelectedId(String id) {
        m_currentSelectedId = id;
    }

    /**
     * Each capability getter triggers the one-time probe, so the first caller pays for the native
     * checks.
     */
    public boolean canH264() {
        if (!s_hasCheckNativeLibs) {
            checkNativeLibs();
        }
        return s_canH264;
    }

    public boolean canXvid() {
        if (!s_hasCheckNativeLibs) {
            checkNativeLibs();
        }
        return s_canXvid;
    }

    public boolean canSpeex() {
        if (!s_hasCheckNativeLibs) {
            checkNativeLibs();
        }
        return s_canSpeex;
    }

    public boolean canChimay() {
        if (!s_hasCheckNativeLibs) {
            checkNativeLibs();
        }
        return s_canChimay;
    }

    private void checkNativeLibs() {
        if (!s_hasCheckNativeLibs) {
            // Marked before the checks run, so a check that throws is not retried and leaves the
            // later flags false.
            s_hasCheckNativeLibs = true;

            boolean avcodecAvailable = FFMpegWrapper.ckNativeLib();
            // H.264 and Xvid both rest on the single FFmpeg check, so they are always equal.
            s_canH264 = avcodecAvailable;
            s_canXvid = avcodecAvailable;
            s_canSpeex = SpeexWrapper.ckNativeLib();
            s_canChimay = TuxcWrapper.ckNativeLib();
        }
    }

    /**
     * If option is not set(statically from this file),IT SHOULD NEVER
     * DISPLAY ANY INFO ON CONSOLE.
     */
    public static void println(String s) {
        // All three overloads log under tag "S" only while s_debug is true, and it starts false.
        if (s_debug) {
            Log.i("S", s);
        }
    }

    public static void println(int s) {
        if (s_debug) {
            Log.i("S", ""+s);
        }
    }

    public static void println(boolean s) {
        if (s_debug) {
            Log.i("S", ""+s);
        }
    }

    public static boolean isAppInForeground(){
        return isAppInForeground;
    }

    public static void setAppInForeground(boolean isActivityInForeground) {
        MyStaticObject.isAppInForeground = isActivityInForeground;
    }
}
