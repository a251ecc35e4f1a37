/*
 * Shows the account's cameras in a list, opens live video when a row is tapped, and can also let
 * this phone act as a camera that other viewers watch. The main ContactManager, reached through
 * the shared MyStaticObject singleton, drives viewing. A second ContactManager, stored there as
 * the second manager, signs in as the phone's own device and reports viewer requests and capture
 * starts through the SenderListener callbacks. Those callbacks, and the sign-in worker thread,
 * post numbered messages (1 to 4) to SenderHandler, which shows the accept dialog, starts the
 * camera preview or shows a failure toast on the handler's thread. onResume adds this fragment and
 * the adapter as listeners and onPause removes them, so the two must stay paired.
 */
package com.eldero.android.androidswannsmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.renriza.im.ContactManager;
import com.renriza.im.IMUser;
import com.renriza.im.SenderListener;
import com.renriza.im.SessionListener;
import com.renriza.im.VideoDeviceInfo;

import java.lang.ref.WeakReference;

public class MyCameraListFragment extends ListFragment
        implements SessionListener, CompoundButton.OnCheckedChangeListener, SenderListener
{
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to clear the selected
     * id after video, or to restart sending after the camera preview.
     */
    private static final int SHOW_VIDEO_ACTIVITY = 1;
    private static final int SHOW_CAMERAPREVIEW_ACTIVITY = 2;
    /**
     * Index 0 holds the "All" button and index 1 the "OnlineOnly" button; onCheckedChanged and
     * onResume rely on this order.
     */
    private RadioButton[] mRadioGroupButtons;
    /**
     * Mirrors whichever filter button is checked; onResume re-checks the matching button from it.
     */
    private boolean mShowOnlineOnly = false;
    /**
     * Username of the row whose context menu was last used; the status and sharing dialogs read it
     * after the menu has closed.
     */
    private String mContextMenuSelectedUsername = null;
    /**
     * Kept so the single-choice listener can dismiss the dialog once the status messages are sent.
     */
    private AlertDialog mChangeStatusDialog = null;
    /**
     * Viewer accepted in the sharing confirmation dialog; passed as the VIEWERID extra when the
     * camera preview starts.
     */
    private String mViewerId = null;
    /**
     * Created with the fragment, so its messages run on the looper of the thread that constructs
     * the fragment.
     */
    private final SenderHandler mSenderHandler = new SenderHandler(MyCameraListFragment.this);

    /**
     * Stays null if the layout fails to inflate, which is why onResume and onPause check it before
     * use.
     */
    private CameraListAdapter mMyCameraListAdapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to the container, because the fragment manager adds the returned root
        // itself.
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.my_listview,
                container, false);

        if (linearLayout != null) {
            // The filter buttons are found by tag inside the top radio group, so the layout must
            // carry the tags "All" and "OnlineOnly".
            RadioGroup rg = (RadioGroup)linearLayout.findViewById(R.id.ListTopRadioGroup);
            RadioButton allButton = (RadioButton)rg.findViewWithTag("All");
            RadioButton onlineButton = (RadioButton)rg.findViewWithTag("OnlineOnly");
            mMyCameraListAdapter = new CameraListAdapter(getActivity(), true);

            mRadioGroupButtons = new RadioButton[2];

            // The adapter is in place before the buttons get listeners, because the setChecked
            // call further down runs onCheckedChanged, which uses it.
            setListAdapter(mMyCameraListAdapter);
            mRadioGroupButtons[0] = allButton;
            mRadioGroupButtons[1] = onlineButton;
            mRadioGroupButtons[0].setOnCheckedChangeListener(MyCameraListFragment.this);
            mRadioGroupButtons[1].setOnCheckedChangeListener(MyCameraListFragment.this);

            // Long presses on the list view open the menu built in onCreateContextMenu.
            registerForContextMenu(linearLayout.findViewById(android.R.id.list));

            // Pushes the connection mode preference into the main session before any camera can be
            // opened.
            loadPreferences();

            // This phone as a camera: its device signs in, with the user's settings, off the UI thread.
            final ContactManager cm = MyStaticObject.getInstance().getContactManager(), cm2 = MyStaticObject.getInstance().getContactManager2();
            // A device session starts only when the main session is logged in and has this phone
            // registered as a camera, and no second session is already logged in.
            if (cm != null && cm.isLoggedIn() && cm.hasAndroidCameraRegistered() && (cm2 == null || !cm2.isLoggedIn())) {
                final ContactManager deviceMgr = new ContactManager(getActivity().getApplicationContext(), true);
                // Stored before sign-in finishes so onActivityResult and the accept dialog can
                // reach it through getContactManager2.
                MyStaticObject.getInstance().setContactManager2(deviceMgr);
                // Registers this fragment so viewer requests and capture changes arrive through
                // requireSending and startCapturing.
                deviceMgr.addSenderListener(this, true);
                final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The device login name joins the main session's name,
                        // ContactManager.ANDROID_MAC and ContactManager.HARDWARE_ID with colons;
                        // missing username or password settings become empty strings.
                        if (!deviceMgr.signIn(pref.getString("settings_server", "server.example").trim(), pref.getString("uname", ""), pref.getString("pwd", ""),
                                cm.getMyName() + ":" + ContactManager.ANDROID_MAC + ":" + ContactManager.HARDWARE_ID)) {
                            // Code 4 moves the failure toast onto the handler's thread, because
                            // this worker thread has no looper to show it.
                            mSenderHandler.sendEmptyMessage(4);
                        }
                    }
                }, "AndroidCameraSignIn").start();
            }

            // Force check onCheckChanged
            mRadioGroupButtons[0].setChecked(true);
        }

        MyStaticObject.println("List onCreate------:"+(savedInstanceState == null ? "null" : savedInstanceState.toString()));
        return linearLayout;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (position>=0) {
            Activity activity = getActivity();
            IMUser user = (IMUser) mMyCameraListAdapter.getItem(position);
            if (user != null) {
                ContactManager cm = MyStaticObject.getInstance().getContactManager();
                if (cm != null) {
                    // Stop viewing if already viewing any other device
                    String viewingDeviceId = cm.getCurrentDstId(true);
                    if (viewingDeviceId != null) {
                        cm.stopVideoReceiveFrom(viewingDeviceId, false); // stop video
                    }

                    // Cleared first and set again only when the video activity is opened, so the
                    // two dialog branches leave nothing selected.
                    MyStaticObject.getInstance().setCurrentSelectedId(null);

                    // The phone's own camera cannot be watched from this list, so it gets an
                    // explanation instead of video.
                    if (cm.isMyOwnAndroidCamera(user.getUname())) {
                        new AlertDialog.Builder(activity)
                                .setTitle(getString(R.string.app_name))
                                .setMessage(R.string.android_camera_unviewable_message)
                                .setPositiveButton(R.string.close_button_title, null)
                                .show();
                    }
                    else if (user.isVideo() && !user.isDisabledDevice()) {
                        // Recorded before the video activity starts; onActivityResult clears it
                        // when that activity returns, and any other user gets the offline message.
                        MyStaticObject.getInstance().setCurrentSelectedId(user.getUname());
                        MyStaticObject.println("List going to start Video act");
                        Intent myIntent = new Intent(activity, AndroidRenrizaVideoActivity.class);
                        startActivityForResult(myIntent, SHOW_VIDEO_ACTIVITY);
                    }
                    else {
                        new AlertDialog.Builder(activity)
                                .setTitle(R.string.main_title)
                                .setMessage(R.string.remote_device_is_offline_str)
                                .setPositiveButton(R.string.close_button_title, null)
                                .show();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case SHOW_VIDEO_ACTIVITY:
                MyStaticObject.getInstance().setCurrentSelectedId(null);
                break;
            case SHOW_CAMERAPREVIEW_ACTIVITY:
                // Only the device-side session is restarted, and nothing happens when no device
                // session exists.
                ContactManager cm = MyStaticObject.getInstance().getContactManager2();
                if (cm != null) {
                    cm.startVideoSend(false);
                    cm.startVideoSend(true); // restart video send
                }
                break;
        }

        MyStaticObject.println("List onActivityResult="+requestCode+","+resultCode);
    }

    @Override
    public void onResume() {
        // Listeners are added before super.onResume and removed in onPause, so the fragment and
        // adapter only get session and user events while the screen is active.
        ContactManager cm = MyStaticObject.getInstance().getContactManager();
        if (cm != null) {
            cm.setLifeCycle(false, MyStaticObject.ACT_LIST);
            cm.addSessionListener(this);

            if (mMyCameraListAdapter != null) {
                cm.addUserListener(mMyCameraListAdapter);
            }
        }

        super.onResume();

        if (cm == null || !cm.isLoggedIn()) {
            MyStaticObject.println("List onResume Going to quit process due to !loggedIn");
            getActivity().finish();
        }

        // Re-attaches the same adapter to the list view on every resume.
        displayCurrentTab();
        MyStaticObject.println("List onResume -----");

        loadPreferences();

        // setChecked fires onCheckedChanged only when the checked state actually changes, so
        // re-checking the current button does not refresh the adapter.
        if (mShowOnlineOnly) {
            mRadioGroupButtons[1].setChecked(true);
        }
        else {
            mRadioGroupButtons[0].setChecked(true);
        }
    }

    @Override
    public void onPause() {
        // Undoes each registration made in onResume, including the adapter when it exists.
        ContactManager cm = MyStaticObject.getInstance().getContactManager();
        if (cm != null) {
            cm.setLifeCycle(true, MyStaticObject.ACT_LIST);
            cm.removeSessionListener(this);
            if (mMyCameraListAdapter != null) {
                cm.removeUserListener(mMyCameraListAdapter);
            }
        }

        super.onPause();
        MyStaticObject.println("List onPause -----");
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        MenuInflater inflater = getActivity().getMenuInflater();
        // The menu offers status, sharing and configuration items, handled in
        // onContextItemSelected.
        inflater.inflate(R.menu.list_context_menu, menu);
        menu.setHeaderTitle(R.string.camera_title);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The menu was registered on the list view, so its info is an AdapterContextMenuInfo whose
        // position indexes the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        IMUser u = (IMUser) mMyCameraListAdapter.getItem(info.position);
        if (u != null) {
            // Saved in a field because the dialogs opened below read it later from their own
            // callbacks.
            mContextMenuSelectedUsername = u.getUname();

            switch (item.getItemId()) {
                case R.id.list_context_menu_change_status:
                    showChangeStatusDialog();
                    break;
                case R.id.list_context_menu_share:
                    showShareDialog();
                    break;
                case R.id.list_context_menu_config:
                    ContactManager cm = MyStaticObject.getInstance().getContactManager();
                    VideoDeviceInfo vdInfo = cm.getVideoDeviceInfo(u.getUname());
                    // A camera with no VideoDeviceInfo is reported as not online and cannot be
                    // configured.
                    if (vdInfo == null) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.main_title)
                                .setMessage(R.string.camera_is_not_online_no_config)
                                .setPositiveButton("Close", null)
                                .show();
                    }
                    else {
                        AndroidRenrizaConfigDlg dlg = new AndroidRenrizaConfigDlg(
                                getActivity(),
                                u.getUname());
                        dlg.show();
                    }
                    break;
                default:
                    // Unknown items go to the base class, and its answer is returned.
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }

        return handled;
    }

    private void displayCurrentTab() {
        this.setListAdapter(mMyCameraListAdapter);
    }

    @SuppressWarnings("deprecation")
    private void loadPreferences() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The connection mode stays 2 both when the preference is missing and when its text is not
        // a number; for example "abc" leaves 2.
        int connectType = 2;
        try {
            String connect = sharedPref.getString("settings_connection", "2");
            connectType = Integer.parseInt(connect);
        }
        catch (NumberFormatException e) {
        }

        ContactManager cm = MyStaticObject.getInstance().getContactManager();
        if (cm != null) {
            cm.setRequestCodecAndP2PMode(true, connectType);
        }
    }

    /*
     * implements SessionListener interface
     */
    @Override
    public void loggedIn() {
    }

    /*
     * implements SessionListener interface
     */
    @Override
    public void loggedOut(int reason, String message) {
        // The activity is captured now because both branches post their work to its UI thread.
        final Activity activity = getActivity();

        // Reason 1 shows a toast and then closes, reason 2 closes silently, and any other reason
        // leaves the screen open.
        if (reason == 1) { // logged in from another machine
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(activity.getApplicationContext(),
                            R.string.login_from_another_machine_str,
                            Toast.LENGTH_SHORT).show();
                    activity.finish();
                }
            });
        }
        else if (reason == 2) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Turns the camera's two flags into one of three choices: online when neither flag is set,
     * offline when only disabled is set, and private whenever the private flag is set; for example
     * disabled and private together select 2.
     */
    private void showChangeStatusDialog() {
        boolean isOnline = true;
        boolean isOffline= false;
        final CharSequence[] items = {
                getString(R.string.set_online),
                getString(R.string.set_offline),
                getString(R.string.set_private)
        };
        ContactManager cm = MyStaticObject.getInstance().getContactManager();
        IMUser user = cm.getUser(mContextMenuSelectedUsername);
        int selectedChoice;

        isOnline = !user.isDisabledDevice() && !user.isPrivateDevice();
        isOffline = user.isDisabledDevice() && !user.isPrivateDevice();

        if (isOnline) {
            selectedChoice = 0;
        }
        else if (isOffline) {
            selectedChoice = 1;
        }
        else {
            selectedChoice = 2;
        }

        AlertDialog.Builder building = new AlertDialog.Builder(getActivity());
        building.setTitle(R.string.change_camera_status);
        // Picking an item acts at once; the dialog has no OK button, only cancel.
        building.setSingleChoiceItems(items, selectedChoice,
                new DialogInterface.OnClickListener
                        () {
                    @Override
                    public void onClick(DialogInterface dialog,
                                        int whichButton) {
                        // Item clicks pass an index from 0 to 2, which never equals the negative
                        // BUTTON_POSITIVE constant, so every choice goes through.
                        if (whichButton != AlertDialog.BUTTON_POSITIVE) {
                            ContactManager cm = MyStaticObject.getInstance().getContactManager();
                            IMUser user = cm.getUser(mContextMenuSelectedUsername);
                            String deviceId = mContextMenuSelectedUsername;

                            // The flags are read again at click time; a camera that is both
                            // disabled and private matches none of the three, so no message is
                            // sent for it.
                            boolean wasOnline = !user.isDisabledDevice() && !user.isPrivateDevice();
                            boolean wasOffline = user.isDisabledDevice() && !user.isPrivateDevice();
                            boolean wasPrivate = !user.isDisabledDevice() && user.isPrivateDevice();

                            boolean isOnline = (whichButton == 0);
                            boolean isOffline = (whichButton == 1);
                            boolean isPrivate = (whichButton == 2);

                            if (isOnline) {
                                // Going online clears whichever flag was set: it enables a
                                // disabled device or unsets private.
                                if (wasOffline) {
                                    cm.sendMyDeviceEnabled(true, deviceId);
                                }
                                if (wasPrivate) {
                                    cm.sendMyDevicePrivate(false, deviceId);
                                }
                            }
                            else if (isOffline) {
                                if (wasOnline) {
                                    cm.sendMyDeviceEnabled(false, deviceId);
                                }
                                // From private to offline, the device is disabled first, then
                                // after a one-second pause private is cleared, ending disabled and
                                // not private.
                                if (wasPrivate) {
                                    cm.sendMyDeviceEnabled(false, deviceId);
                                    try {
                                        Thread.currentThread().sleep(1000);
                                    }
                                    catch (Exception e) {}
                                    cm.sendMyDevicePrivate(false, deviceId);
                                }
                            }
                            else if (isPrivate) {
                                if (wasOnline) {
                                    cm.sendMyDevicePrivate(true, deviceId);
                                }
                                // From offline to private, private is set first, then after a
                                // one-second pause the device is enabled, ending private and
                                // enabled.
                                if (wasOffline) {
                                    cm.sendMyDevicePrivate(true, deviceId);
                                    try {
                                        Thread.currentThread().sleep(1000);
                                    }
                                    catch (Exception e) {}
                                    cm.sendMyDeviceEnabled(true, deviceId);
                                }
                            }

                            // Dismissed only after the messages above, including any one-second
                            // pause, have been sent.
                            mChangeStatusDialog.dismiss();
                            mChangeStatusDialog = null;
                        }
                    }
                });

        building.setNegativeButton(R.string.cancel_button_title, null);
        mChangeStatusDialog = building.create();
        mChangeStatusDialog.show();
    }

    private void showShareDialog() {
        FragmentManager fm = getFragmentManager();
        SharingDialogFragment dlgFrag = new SharingDialogFragment();
        // The sharing dialog gets the username saved from the context menu; the string is its tag
        // in the fragment manager.
        dlgFrag.setSelectedUsername(mContextMenuSelectedUsername);
        dlgFrag.show(fm, "SharingDialogFragment");
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Each switch fires twice, once for the button being unchecked and once for the one being
        // checked; only the checked call updates the filter.
        if (isChecked) {
            if (buttonView == mRadioGroupButtons[0]) {
                mShowOnlineOnly = false;
            }
            else if (buttonView == mRadioGroupButtons[1]) {
                mShowOnlineOnly = true;
            }

            // The adapter applies the filter, and the notify call redraws the rows.
            mMyCameraListAdapter.setShowOnlineOnly(mShowOnlineOnly);
            mMyCameraListAdapter.notifyDataSetChanged();
        }
    }

    /*
     * implements SenderListener interface
     */

    @Override
    public void requireSending(String viewerId) {
        // Code 1 carries the viewer id in obj to the accept dialog in SenderHandler.
        Message msg = new Message();
        msg.what = 1;	// requiring sending
        msg.obj = viewerId;
        mSenderHandler.sendMessage(msg);
    }

    @Override
    public void startCapturing(boolean requireSending, boolean preferMjpeg) {
        // Codes 2 and 3 start or stop capture; for a start, preferMjpeg is boxed into obj.
        if(requireSending) {
            Message m = new Message();
            m.what = 2;	// start capturing
            m.obj = preferMjpeg;
            mSenderHandler.sendMessage(m);
        }
        else {
            Message m = new Message();
            m.what = 3;	// stop capturing
            mSenderHandler.sendMessage(m);
        }

    }

    /**
     * Set when a viewer request is accepted and read when the camera preview starts.
     */
    public void setViewerId(String viewerId) {
        this.mViewerId = viewerId;
    }

    public String getViewerId() {
        return mViewerId;
    }

    /**
     * Static and holding the fragment only through a weak reference, so queued messages do not
     * keep the fragment alive.
     */
    static class SenderHandler extends Handler {
        WeakReference<MyCameraListFragment> mMyCameraListFragment;

        SenderHandler(MyCameraListFragment fragment) {
            mMyCameraListFragment = new WeakReference<MyCameraListFragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // Every case uses the fragment's activity or strings, so the fragment must still be
            // attached when a message arrives.
            final MyCameraListFragment fragment = mMyCameraListFragment.get();
            switch (msg.what) {
                case 1: // require sending
                {
                    final String viewerId = (String)msg.obj;
                    final AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The answer goes out through the device-side session, and nothing is
                            // sent when that session is absent.
                            ContactManager cm = MyStaticObject.getInstance().getContactManager2();
                            dialog.dismiss();

                            if (cm != null) {
                                // Both buttons share this listener and are told apart by which;
                                // only Yes stores the viewer id for the later capture start.
                                cm.sendAcceptOrDenyVideoReceive((which == android.content.DialogInterface.BUTTON_POSITIVE), viewerId);
                                if (which == android.content.DialogInterface.BUTTON_POSITIVE) {
                                    fragment.setViewerId(viewerId);
                                }
                            }
                        }
                    };

                    builder.setTitle(fragment.getString(R.string.app_name));
                    // The confirmation string is a format whose placeholder receives the viewer
                    // id.
                    builder.setMessage(String.format(fragment.getString(R.string.confirm_android_camera_sharing_message), viewerId));
                    builder.setPositiveButton(fragment.getString(R.string.yes_button_title), listener);
                    builder.setNegativeButton(fragment.getString(R.string.no_button_title), listener);

                    builder.create().show();
                }
                break;

                case 2: // start capturing
                {
                    boolean preferMjpeg = false;
                    Intent myIntent = new Intent(fragment.getActivity(), AndroidRenrizaCameraActivity.class);
                    myIntent.putExtra("REQUEST_MJPEG", preferMjpeg);
                    // The stored viewer id goes to the preview; when that activity returns,
                    // SHOW_CAMERAPREVIEW_ACTIVITY makes onActivityResult restart sending.
                    myIntent.putExtra("VIEWERID", fragment.getViewerId());
                    fragment.startActivityForResult(myIntent, SHOW_CAMERAPREVIEW_ACTIVITY);
                }
                break;

                case 3: // stop capturing
                    break;

                case 4: // user signin failed
                    // Shown through the application context, not the activity.
                    Toast.makeText(fragment.getActivity().getApplicationContext(),
                            fragment.getString(R.string.android_camera_signin_failed_message),
                            Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    }
}
