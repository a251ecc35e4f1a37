/*
 * Shows the live stream of the currently selected camera contact and lets the user switch between
 * video, audio and both, take snapshots, record, and steer pan, tilt and zoom with touch gestures.
 * The contact manager pushes data in through the listener callbacks: frames become bitmaps for the
 * ImageView or YUV data for the GL renderer, and audio packets go to a player and a level meter.
 * onResume registers the callbacks and starts viewing, and onPause unregisters them, stops
 * recording, audio and video, and drops view and buffer references. UI work raised inside
 * callbacks is passed to the main thread through mSmallUIHandler or runOnUiThread, and m_avState
 * decides which streams and buttons are active.
 */
package com.eldero.android.androidswannsmart;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.AsyncPlayer;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sysalor.cxs.util.CXSUtil;
import com.renriza.im.AudioListener;
import com.renriza.im.CameraInfoUtils;
import com.renriza.im.ContactManager;
import com.renriza.im.FFMpegWrapper;
import com.renriza.im.IMUser;
import com.renriza.im.ImageListener;
import com.renriza.im.LimitedBuffer;
import com.renriza.im.MyGLRenderer;
import com.renriza.im.RecordingListener;
import com.renriza.im.SessionListener;
import com.renriza.im.VideoDeviceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Receives frames, audio packets, session events and recording events from the contact manager
 * once onResume has registered it.
 */
public class AndroidRenrizaVideoActivity extends Activity implements 
	ImageListener, AudioListener, SessionListener, RecordingListener {
	/**
	 * The three values of m_avState. The audio button moves between VIDEO and BOTH, and the video
	 * button moves VIDEO to AUDIO, AUDIO to BOTH and BOTH to AUDIO. While in AUDIO the audio
	 * button is hidden, so BOTH is the only way back to video.
	 */
	private static final int AV_VIDEO 		= 1;
	private static final int AV_AUDIO 		= 2;
	private static final int AV_BOTH 		= 3;
	/**
	 * Message codes for mSmallUIHandler. These let callback code request toasts, dialog dismissal
	 * and the kick-out exit on the thread that created the activity.
	 */
	private static final int SMALLUI_DISMISS_DLG 	= 1;
	private static final int SMALLUI_SETCONN_TEXT 	= 2;
	private static final int SMALLUI_SHORT_TOAST 	= 3;
	private static final int SMALLUI_SHORT_TOAST_S 	= 4;
	private static final int SMALLUI_GOT_KICKOUT 	= 5;
	
	/**
	 * Installed by onCreate only for a known user with a PTZ camera. It feeds flings and double
	 * taps to GestureListener.
	 */
	private GestureDetector mGestureDetector 				= null;		
    private ImageView m_imgView      						= null;
    /**
     * Passes decoded bitmaps from imageUpdated, which puts them, to m_showBitmapRunnable, which
     * takes them on the UI thread. onPause sets it to null and onResume replaces it with an empty
     * buffer.
     */
    private LimitedBuffer m_bmVector 						= new LimitedBuffer(2, 2);
    /**
     * Created lazily by audioUpdated for the first packet or when the sample rate changes. It is
     * discarded when audio stops, so the next packet builds a new one.
     */
    private AndroidRenrizaAudioPlayer m_audioPlayer 		= null;
    private View m_btnPanel 								= null;		
    private ProgressDialog m_Dlg 							= null;    
    private ImageView m_ptzView 							= null;
    private TextView m_titleTextView 						= null;		
    private ImageView m_recView 							= null;	
    private TextView m_recTimeTextView 						= null;		
    private ProgressBar m_audioMeterBar 					= null;	
    /**
     * Current stream selection, starting at video only. imageUpdated, audioUpdated, updateMenuGui
     * and the snapshot button all branch on it.
     */
    private int m_avState 				= AV_VIDEO;	
    /**
     * Controls whether the audio button is shown and enabled. It is set in onResume for IP cameras
     * and by hasMicEnabled, and cleared in onPause.
     */
    private boolean m_hasMic 			= false; 
    /**
     * Time of the tap that last opened the button panel, taken from elapsedRealtime. A value of 0
     * means m_secondRunnable has no countdown to check.
     */
    private long m_lastTapTime 			= 0;    
    /**
     * Letterboxed display size computed by videoSizeUpdated and applied to all three video views.
     */
    private int m_scaleW = 0;
    private int m_scaleH = 0;  
    /**
     * Set by onPause, onStop, timeout and the kick-out message. imageUpdated and audioUpdated drop
     * data while it is true, and m_secondRunnable stops rescheduling.
     */
    private boolean m_isPaused 				= false;	
    /**
     * A value of 0 means no PTZ control. Other values choose which gesture detectors onCreate
     * installs and which command and step size sendPTZ sends; checkIsOwner recomputes it on every
     * start and resume.
     */
    private int m_ptzType 					= 0;	
    private Button m_audioOnOffBtn 			= null;
    private ImageButton m_bambinoBtn 		= null;
    private Button m_recOnOffBtn 			= null;
    private Button m_snapshotBtn 			= null;
    private Button m_videoOffOnBtn 			= null;	
    /**
     * Absolute zoom level sent for PTZ types 1 and 3. checkIsOwner seeds it (50 for type 1, 0 for
     * types 3, 5 and 6), and sendPTZ steps and clamps it.
     */
    private int m_zoomValue 				= 0;
    /**
     * When this equals "E1", isPTZValid tracks pan, tilt and zoom steps against limits reported by
     * vdi, and a fling at zero zoom is refused.
     */
    private String m_ptz_rtype;
    private int pan_max;
    private int tilt_max;
    private int m_zoom_max;
    /**
     * Gates the panel show/hide on tap and the once-per-second auto-hide loop.
     */
    private boolean m_showOverlay = true;
    // true when received through the server relay, false for peer to peer
    private boolean m_isVideoRecvServerMode = true;
    private boolean m_isAudioRecvServerMode = true;    
    /**
     * Sub-command of the latest video frame. The snapshot button converts the stored YUV frame
     * only while this equals 5; otherwise it saves the bitmap already shown in m_imgView.
     */
    private byte m_videoSubCmd = 5;
    /**
     * Together with the counter below, this makes the relay-time prompt appear at most once per
     * resume, after 31 relayed frames.
     */
    private boolean m_hasPromptServerModeToUser = false;
    private int m_hasPromptServerModeToUserCount = 0;
    /**
     * Limits promptVGAMode to the first frame at least 640 wide in each resume.
     */
    private boolean m_hasPromptVGAModeToUser = false;
    /**
     * Counts audio packets between refreshes of the level meter. The values below hold the last
     * computed level and are read on the UI thread by m_audioPeakRunnable.
     */
    private int m_audioCount = 0;
    private int m_audioPeak = 0;
    private int m_audioAvg = 0;
    private boolean m_isRecording = false;
    /**
     * Paired slot numbers (1 to 4) in ascending order, built by checkIsOwner from a bit mask.
     * m_bambinoIndex points at the slot that is currently active.
     */
    private int[] m_bambinoIndexArray = null;
    private int m_bambinoIndex = 0;
    /**
     * Plays the shutter and record sounds without blocking the caller.
     */
    private AsyncPlayer m_soundPlayer = new AsyncPlayer("soundPlayer");
    /**
     * Kept in a field because its own callbacks call scanFile and disconnect on it. Each new scan
     * replaces it.
     */
    private MediaScannerConnection m_mediaScanner = null;
    
    private TextView mVideoInfoValueTextView;
    private TextView mAudioInfoValueTextView;
    private Button mInfoButton;
    
    private GLSurfaceView mGLView = null;
    private MyGLRenderer mGLRender = null;
    
    /**
     * Private copy of the latest YUV420P frame for snapshots. It is reallocated only when the
     * frame size in bytes changes.
     */
    private byte[] mLastYuvFrame = null;
    /**
     * Frame size reported by videoSizeUpdated. The snapshot conversion sizes its pixel array as
     * width times height from these values.
     */
    private int mVideoWidth = 0;
    private int mVideoHeight = 0;
    private ImageView mAudioOnlyImgView = null;
    
    // PTZ touch gestures
    private ScaleGestureDetector mScaleGestureDetector = null;
    /**
     * Local mirror of the pan, tilt and zoom steps held in vdi for "E1" devices. isPTZValid
     * reloads it before each check.
     */
    private int m_zoom_step = 0;
    private int m_pan_step = 0;
    private int m_tilt_step = 0;
    /**
     * Device info captured in onCreate and used by isPTZValid and startCurrentViewing. onResume
     * and checkIsOwner look the device up again into locals of the same name.
     */
    VideoDeviceInfo vdi;
    private static int NONE = 0;
    private static int DRAG = 1;
    private static int ZOOM = 2;
    /**
     * Touch mode chosen in onTouchEvent: DRAG on the first finger down, ZOOM on a second finger.
     * ZOOM holds until the next first-finger down or a double tap.
     */
    private int mode = NONE;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        try {
	        // The screen always shows the contact that MyStaticObject marks as currently selected;
	        // vdi is null when that id has no video device.
	        ContactManager mgr = MyStaticObject.getInstance().getContactManager();
	        String id = MyStaticObject.getInstance().getCurrentSelectedId();  
	        vdi = mgr.getVideoDeviceInfo(id);
	        
	        MyStaticObject.println("Video onCreate ----:" + ((savedInstanceState == null)?"null":savedInstanceState.toString()));
	        // The layout holds a GLSurfaceView for YUV frames and an ImageView for bitmap frames,
	        // layered with the audio-only image and the controls.
	        setContentView(R.layout.video_opengl);
	        mGLView = (GLSurfaceView) findViewById(R.id.OpenGLView);
	        if (mGLView != null) {
	        	// The renderer needs an OpenGL ES 2.0 context, and the version must be set before
	        	// setRenderer.
	        	mGLView.setEGLContextClientVersion(2);
	        	mGLRender = new MyGLRenderer();
	        	mGLRender.takeContext(this);
	        	mGLView.setRenderer(mGLRender);
	        }
	        
	        m_btnPanel = findViewById(R.id.BtnPanel);     
	        m_imgView = (ImageView)findViewById(R.id.VideoImageView); 
	        m_ptzView = (ImageView)findViewById(R.id.PtzImageView);
	        mAudioOnlyImgView = (ImageView)findViewById(R.id.AudioModeImageView);
	        
	        mVideoInfoValueTextView = (TextView)findViewById(R.id.camera_setting_video_info_value_text_view);
	        mAudioInfoValueTextView = (TextView)findViewById(R.id.camera_setting_audio_info_value_text_view);
	        
	        // Both info labels start at the "off" text. imageUpdated and audioUpdated test for
	        // this exact text to detect the first frame or packet.
	        mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_off);
	        mAudioInfoValueTextView.setText(R.string.camera_setting_info_connection_off);
	        
	        if (vdi!= null) {
	        	mgr.setImageListener(this);
	        	// Creates the bitrate manager for this device; onDestroy removes it again.
	        	mgr.getVideoConnectionManager().initVideoBitRateManager(vdi, id);
	        	mgr.getVideoConnectionManager().getVideoBitRateManager().loadInitialValues();
	        	
	        	m_ptzType = vdi.getPTZType();
		        IMUser user = mgr.getUser(id, true, true);	
		        // Gestures are enabled only for a user the manager knows and a non-zero PTZ type.
		        // Type 2 gets flings and double taps but no arrows overlay, and types 2 and 6 get
		        // no pinch zoom.
		        if(user != null && m_ptzType != 0) {
		        	mGestureDetector = new GestureDetector(this, new GestureListener(), null, true);	
		        	if (m_ptzType != 2 ) {
		        		m_ptzView.setVisibility(View.VISIBLE);
		        		if (m_ptzType != 6)
		        			mScaleGestureDetector = new ScaleGestureDetector(this, new ScaleGestureListener());
		        	}
		        }	
		        else{
		        	m_ptzView.setVisibility(View.INVISIBLE);
		        }				
		        m_ptz_rtype = vdi.getPTZRtype();
		        // For "E1" devices the saved pan, tilt and zoom steps are loaded, and the pan and
		        // tilt limits depend on the current zoom step.
		        if(m_ptz_rtype.equals("E1")){
		        	int[]data = vdi.getPTZState();
					m_pan_step 	 = data[0];
					m_tilt_step  = data[1];
					m_zoom_step  = data[2];
					m_zoom_max   = vdi.getZoomMax();
					pan_max 	 = vdi.getPanMax(m_zoom_step);
					tilt_max 	 = vdi.getTiltMax(m_zoom_step);
		        }
	        }	        
				     
	        m_recView = (ImageView)findViewById(R.id.RecImageView); 
	        m_recTimeTextView = (TextView)findViewById(R.id.RecTimerTextView);   
	        mInfoButton = (Button)findViewById(R.id.camera_view_info_button);
	        mInfoButton.setOnClickListener(onInfoClicked);
	        	        			       
	        m_titleTextView = (TextView)findViewById(R.id.VideoTitleTextView);  
	        m_audioMeterBar = (ProgressBar)findViewById(R.id.AudioMeterProgressBar); 
	        m_bambinoBtn = (ImageButton)findViewById(R.id.BambinoBtn);        
	        m_bambinoBtn.setOnClickListener(onBambinoClicked);        
	        
	        m_snapshotBtn = (Button)findViewById(R.id.SnapshotButton);
	        m_snapshotBtn.setOnClickListener(onSnapshotClicked);
	        
	        m_recOnOffBtn = (Button)findViewById(R.id.RecordOnOffButton);
	        m_recOnOffBtn.setOnClickListener(onRecOnOffClicked);
	        
	        m_audioOnOffBtn = (Button)findViewById(R.id.AudioOnOffButton);
	        m_audioOnOffBtn.setOnClickListener(onAudioOnOffClicked);
	        findViewById(R.id.VideoOffOnButton).setOnClickListener(onVideoOffOnClicked);
	        
	        m_audioMeterBar.setVisibility(View.INVISIBLE);	
	        m_recView.setVisibility(View.INVISIBLE);
	        m_recTimeTextView.setVisibility(View.INVISIBLE);
	        
	        m_hasPromptServerModeToUser = false;
	        m_hasPromptServerModeToUserCount = 0;
	        m_hasPromptVGAModeToUser = false;
	        
	        // The loading dialog is cancelable and stays up until the first frame makes
	        // imageUpdated post SMALLUI_DISMISS_DLG.
	        m_Dlg = ProgressDialog.show(this, "", this.getString(R.string.loading), true, true);
	        
	        // Keep Screen On
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        
        }catch(Exception e) {    		
    		
    	}	
	}	
	
	@Override
    protected void onStart() { 		
		super.onStart();
		
		// Empties the frame buffer so no stale frame is shown on start, then refreshes buttons and
		// ownership-dependent controls.
		m_bmVector.eraseAll();		
		
		updateMenuGui();
		checkIsOwner();
		
		MyStaticObject.println("Video onStart -----");
	}

	@Override
    protected void onRestart() { 
		super.onRestart();	
		
		// Same reset as onStart. Because onStop finishes the activity, this path runs only if a
		// restart reaches an instance that has not yet finished.
		m_bmVector.eraseAll();
		
		updateMenuGui();
		checkIsOwner();
		
		MyStaticObject.println("Video onRestart -----");
	} 

	@Override
    protected void onResume() { 
		try {
			ContactManager mgr = MyStaticObject.getInstance().getContactManager();
			if(mgr != null) {
				// Registers this activity for session, image and audio callbacks. onPause reverses
				// each registration, so callbacks only arrive between resume and pause.
				mgr.setLifeCycle(false, MyStaticObject.ACT_VIDEO);	
				mgr.addSessionListener(this);
				mgr.setImageListener(this);
				mgr.setAudioListener(this);
			}
			super.onResume();
			MyStaticObject.setAppInForeground(true);
			
			// A logged-out session closes the screen; the rest of the method still runs on the
			// finishing instance.
			if(mgr.isLoggedIn() == false) {
				MyStaticObject.println("Video onResume Going to quit process due to !loggedIn");
				this.finish();
			}
			
			// Resets the prompt state so each resume may show the relay and VGA prompts once
			// again.
			m_isPaused = false;	
			m_hasPromptServerModeToUser = false;
	        m_hasPromptServerModeToUserCount = 0;    
	        m_hasPromptVGAModeToUser = false;
			// onPause cleared these, and a pause without a stop resumes this same instance. Stale
			// frames from before the pause are dropped so the first frame shown is current.
			m_imgView = (ImageView)findViewById(R.id.VideoImageView);
			mAudioOnlyImgView = (ImageView)findViewById(R.id.AudioModeImageView);
			m_bmVector = new LimitedBuffer(2, 2);
			
	        String currentSelectedId = MyStaticObject.getInstance().getCurrentSelectedId();
			VideoDeviceInfo vdi = mgr.getVideoDeviceInfo(currentSelectedId);
			if (vdi != null && vdi.isIPCam()) {
				// Only IP cameras refresh the mic flag here. For other devices it stays false from
				// onPause until hasMicEnabled reports otherwise.
				m_hasMic = vdi.hasMic() && vdi.isMicEnabled();
			}
				
			// Asks the manager to start sending video for the selected id. Frames then arrive in
			// imageUpdated.
			startCurrentViewing();
			
			updateMenuGui();
			checkIsOwner();
	
			if (m_showOverlay) {
				// Starts the one-second loop that auto-hides the button panel.
				m_btnPanel.postDelayed(m_secondRunnable, 1000);
			}
			
			// The dialog is recreated here because onPause dismissed it and set it to null.
			if(m_Dlg == null) {
				m_Dlg = ProgressDialog.show(this, "", this.getString(R.string.loading), true, true);
			}
        
			MyStaticObject.println("Video onResume -----");
		}catch(Exception e) {    		
    		
    	}		        
	}	
 
	@Override
    protected void onPause() { 
		try {
			// Unregistering first stops the manager from delivering frames or audio while the
			// screen is torn down.
			MyStaticObject.getInstance().getContactManager().setLifeCycle(true, MyStaticObject.ACT_VIDEO);	
			MyStaticObject.getInstance().getContactManager().removeSessionListener(this);
			MyStaticObject.getInstance().getContactManager().setImageListener(null);
			MyStaticObject.getInstance().getContactManager().setAudioListener(null);
			
			super.onPause();
			MyStaticObject.setAppInForeground(false);
			
			if (m_isRecording) {
				// doRecording toggles the flag, so calling it while recording stops the recording
				// and its timers.
				doRecording();
			}
			
			startRecordTimer(false);
			
			m_isPaused = true;
			m_hasMic = false;
			
			// Audio is stopped only if it was started, that is in AUDIO or BOTH state. Video is
			// stopped on a background thread through stopCurrentViewing(false).
			if (m_avState == AV_AUDIO || m_avState == AV_BOTH)
				startAudio(false);
			stopCurrentViewing(false);				
			if(m_Dlg != null) {
				try	{	
					m_Dlg.dismiss();
					m_Dlg = null;
				}catch (Exception e) {	
					m_Dlg = null;
				} 
			}
			
			// These references are cleared after teardown. m_showBitmapRunnable checks m_imgView for null,
			// and imageUpdated returns early once m_isPaused is set.
			m_imgView = null;
		    m_bmVector = null;
		    m_audioPlayer  = null;
		    mAudioOnlyImgView = null;
		    		        
			MyStaticObject.println("Video onPause -----");
		}catch(Exception e) {    		
    		
    	}		
	}	
	
	@Override
	protected void onStop() { 
		super.onStop();		
		
		// Any stop ends the screen: the activity finishes instead of waiting in the background.
		m_isPaused = true;		
		
		MyStaticObject.println("Video onStop -----");
		this.finish();
	}
	
	@Override
    protected void onDestroy() { 	
		ContactManager mgr = MyStaticObject.getInstance().getContactManager();
		// Pairs with initVideoBitRateManager in onCreate.
		mgr.getVideoConnectionManager().removeVideoBitRateManager();
		
		super.onDestroy();           		
		MyStaticObject.println("Video onDestroy -----");
	}	
	
	// image listener
    @Override
    public void imageUpdated(boolean isServerMode, byte [] buf, int [] ibuff, int w, int h, int type, byte subCmd) {
    	try	{
    		
        	// Dismissal is posted through the handler because this callback is not assumed to run
        	// on the UI thread. It is posted even when paused or in audio-only mode.
        	if(m_Dlg != null) 
        		mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_DISMISS_DLG));       	
    		
	    	if (m_isPaused || m_avState == AV_AUDIO) return;		
	    	
	    	if (isServerMode && !m_hasPromptServerModeToUser) {
	    		// The post-increment makes the prompt fire on the 31st relayed frame: the counter
	    		// values 0 to 29 pass, and 30 triggers the prompt and resets it.
	    		if (m_hasPromptServerModeToUserCount++ >= 30) {
		    		m_hasPromptServerModeToUser = true;	
		    		m_hasPromptServerModeToUserCount = 0;
		    		promptServerMode();
	    		}
	    	}
	    	
	    	if (w >= 640 && !m_hasPromptVGAModeToUser) {
	    		m_hasPromptVGAModeToUser = true;
				promptVGAMode();
	    	}
	    	
	    	Bitmap bm = null;
	    	
	    	if(type == BUFFER_ARGB32)
	    	{
	    		bm = Bitmap.createBitmap(ibuff,w,h, Bitmap.Config.ARGB_8888);
	    	}
	    	else if(type == BUFFER_MJPEG)
	    	{
	    		bm = decodeMjpeg(buf);
	    	}
	    	else if(type == BUFFER_YUV420P)
	    	{
	    		// YUV frames are copied rather than kept by reference, so a snapshot later
	    		// converts this frame and is not affected by the caller's buffer.
	    		if(mLastYuvFrame == null || mLastYuvFrame.length != buf.length)
	    		{
	    			mLastYuvFrame = new byte[buf.length];	    			
	    		}
	    		System.arraycopy(buf, 0, mLastYuvFrame, 0, buf.length);
	    	}
	    	// A null bitmap covers YUV frames, MJPEG data that failed to parse, and unknown types.
	    	// All of these reach the GL renderer with the raw buffer.
	    	if (bm != null) {
		    	m_bmVector.put(bm);
		    	runOnUiThread(m_showBitmapRunnable);
	    	} else {
	    		mGLRender.setYuvData(buf, buf.length, w, h);
	    	}
	    	
	    	// While the label still reads "off", this is the first frame since video was started,
	    	// so the label is set unconditionally. After that it changes only when the relay mode
	    	// or the sub-command changes.
	    	if (mVideoInfoValueTextView.getText().toString().equals(getString(R.string.camera_setting_info_connection_off))) {
	    		m_isVideoRecvServerMode = isServerMode;
	    		m_videoSubCmd = subCmd;
	    		if (m_isVideoRecvServerMode) {
	    			mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_server);
	    		} else {
	    			ContactManager mgr = MyStaticObject.getInstance().getContactManager();
	    			// Peer-to-peer frames are labelled local or remote according to the manager's
	    			// direct-connection check.
	    			if (mgr.isDirectP2PConnectionVideo()) {
	    				mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_p2p_local);
	    			} else {
	    				mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_p2p_remote);
	    			}
	    		}
	    	} else {
	    		if (m_isVideoRecvServerMode != isServerMode
	    				|| m_videoSubCmd != subCmd) {
	    			m_isVideoRecvServerMode = isServerMode;
	    			m_videoSubCmd = subCmd;
	    			if (m_isVideoRecvServerMode) {
		    			mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_server);
		    		} else {
		    			ContactManager mgr = MyStaticObject.getInstance().getContactManager();
		    			if (mgr.isDirectP2PConnectionVideo()) {
		    				mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_p2p_local);
		    			} else {
		    				mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_p2p_remote);
		    			}
		    		}
	    		}
	    	}
	    	    	
		}catch (Exception e) {	 
    	}    	
    }
    
    @Override
    public void hasMicEnabled(String macAddress, boolean hasMic) {
    	try {
    		// The mic flag is stored for whichever device reports. The buttons are redrawn only
    		// when that device is the one currently viewed (MAC compared ignoring case).
    		String currentSelectedId = MyStaticObject.getInstance().getContactManager().getCurrentDstId(true);
    		m_hasMic = hasMic;
    		if (currentSelectedId != null && currentSelectedId.equalsIgnoreCase(macAddress)) {
    			updateMenuGui();    		
    		}
    	} catch (Exception e) {
    		
    	}
    }
    
    @Override
    public void timeout() {
    	try {
    		MyStaticObject.println("timeout");
    		
    		if (m_avState == AV_AUDIO || m_avState == AV_BOTH)
				startAudio(false);
    		
    		stopCurrentViewing(false);
    		
    		if(m_Dlg != null) {
				try	{
					m_Dlg.dismiss();
					m_Dlg = null;
				}catch (Exception e) {	 
					m_Dlg = null;
				} 
			}
    		
    		Toast.makeText(getApplicationContext(), R.string.timeout, Toast.LENGTH_SHORT).show();  
    		m_isPaused = true;	
			this.finish();	
    	} catch (Exception e) {
    		
    	}
    }
    
	// image listener
    @Override
    public void notReceivingForTooLong(long millis) {
    	Toast.makeText(getApplicationContext(), R.string.bad_conn, Toast.LENGTH_SHORT).show();
    }
       
    @Override
    @SuppressLint("NewApi")
	public void videoSizeUpdated(int w, int h) {
    	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Point size = new Point();
		float videoAspectRatio = (h == 0 || w == 0) ? (float) (4.0 / 3.0) : (w / (float) h);		
		int screenWidth, screenHeight;
		try {
		    // getSize is not present on older platform levels. NoSuchMethodError sends those
		    // devices to the older width and height getters.
		    display.getSize(size);
		    screenWidth = size.x;
		    screenHeight = size.y;
		} catch (NoSuchMethodError e) {
		    screenWidth = display.getWidth();
		    screenHeight = display.getHeight();
		}
		float screenAspectRatio = screenWidth / (float)screenHeight;
		
		if (screenAspectRatio > videoAspectRatio) {
		  m_scaleH = screenHeight;
		  m_scaleW = (int)(m_scaleH * videoAspectRatio);
		
		} else if (screenAspectRatio < videoAspectRatio) {
		  m_scaleW = screenWidth;
		  m_scaleH = (int)(m_scaleW / videoAspectRatio);
		
		} else {
		  m_scaleH = screenHeight;
		  m_scaleW = screenWidth;
		}
		
		// The frame size is kept for the YUV snapshot conversion. All three views get the same
		// fitted size, so switching between them keeps the layout.
		mVideoWidth = w;
		mVideoHeight = h;
		ViewGroup.LayoutParams params = m_imgView.getLayoutParams();
        params.width  = m_scaleW;
        params.height = m_scaleH;
        m_imgView.setLayoutParams(params);       
        
        params = mGLView.getLayoutParams();
        params.width  = m_scaleW;
        params.height = m_scaleH;
        mGLView.setLayoutParams(params); 
        
        params = mAudioOnlyImgView.getLayoutParams();
        params.width  = m_scaleW;
        params.height = m_scaleH;
        mAudioOnlyImgView.setLayoutParams(params); 
    }
    
    @Override
	public void vbrFPSUpdated(double fps) {
		String fpsStr = "";
		// Whole-number rates print without a decimal and others print with one: 25.0 gives "25"
		// and 12.5 gives "12.5". A negative rate leaves the string empty.
		if (fps >= 0.0) {
			if (CameraInfoUtils.isZeroAfterDecimal(fps)) {
				fpsStr = String.format(Locale.getDefault(), "%.0f", fps);
			} else {
				fpsStr = String.format(Locale.getDefault(), "%.1f", fps);
			}
		}
	}
    
    @Override
	public void vbrQualityUpdated(int percent) {
		
	}
    
    @Override
	public void vbrVideoSizeUpdated(String dimension) {
		
	}
    
    // audio listener
    @Override
	public void audioUpdated(boolean isServerMode, short[] sbuf, byte[] buf, int len, boolean is8k) {
    	try {
	    	if (m_isPaused) return;  	
	    	
	    	if (mAudioInfoValueTextView.getText().toString().equals(getString(R.string.camera_setting_info_connection_off))) {
	    		m_isAudioRecvServerMode = isServerMode;
	    		if (m_isAudioRecvServerMode) {
	    			mAudioInfoValueTextView.setText(R.string.camera_setting_info_connection_server);
	    		} else {
	    			ContactManager mgr = MyStaticObject.getInstance().getContactManager();
	    			if (mgr.isDirectP2PConnectionAudio()) {
	    				mAudioInfoValueTextView.setText(R.string.camera_setting_info_connection_p2p_local);
	    			} else {
	    				mAudioInfoValueTextView.setText(R.string.camera_setting_info_connection_p2p_remote);
	    			}
	    		}
	    	} else {
	    		if (m_isAudioRecvServerMode != isServerMode) {
	    			m_isAudioRecvServerMode = isServerMode;
	    			if (m_isAudioRecvServerMode) {
		    			mAudioInfoValueTextView.setText(R.string.camera_setting_info_connection_server);
		    		} else {
		    			ContactManager mgr = MyStaticObject.getInstance().getContactManager();
		    			if (mgr.isDirectP2PConnectionAudio()) {
		    				mAudioInfoValueTextView.setText(R.string.camera_setting_info_connection_p2p_local);
		    			} else {
		    				mAudioInfoValueTextView.setText(R.string.camera_setting_info_connection_p2p_remote);
		    			}
		    		}
	    		}
	    	}
	    	
	    	// The player is built for one sample rate. When a packet arrives with a different is8k
	    	// flag, a new player replaces the old one.
	    	if (m_audioPlayer == null || (m_audioPlayer != null && m_audioPlayer.is8K() != is8k)) {
	    		m_audioPlayer  = null;
	    		m_audioPlayer = new AndroidRenrizaAudioPlayer(is8k);
			}
	    	
	    	m_audioPlayer.write(sbuf, buf, len);
	    		   	
	    	// refresh the audio meter more often for 8K audio
	    	int meterInterval = is8k ? 4 : 30;
	    	// The post-increment means the meter refreshes every 5th packet for 8K audio and every
	    	// 31st otherwise. It only runs in audio-only mode, where the meter bar is visible.
	    	if (m_audioCount++ >= meterInterval && m_avState == AV_AUDIO) {    	
	    		m_audioCount = 0;    		
		    	int avg = 0, peak = 0, cur = 0;
		    	if (buf != null) {		
			    	int i;
			    	for (i = 0; i < len; i++) {				    		
			    		// The level comes from the byte buffer, not the short samples. Example:
			    		// bytes -20, 10 and 30 give absolute values 20, 10 and 30, an average of
			    		// 60/3 = 20, and a peak of 30 - 12 = 18. Negative results are clamped to
			    		// 0.
			    		cur = Math.abs(buf[i]);
			    		avg += cur;
			    		if (cur > peak) {
			    			peak = cur;
			    		}
			    	}
			    	avg = avg/len;			    	
			    	peak -= 12;
			    	
			    	if (avg < 0) {
			    		avg = 0;			    			
			    	}
			    	m_audioAvg = avg;
			    	
			    	if (peak < 0) {
			    		peak = 0;			    			
			    	}
			    	m_audioPeak = peak;
			    	// The progress bar must be updated on the UI thread, so the computed values
			    	// are handed over through fields.
			    	runOnUiThread(m_audioPeakRunnable);
		    	}
	    	}
    	} catch (Exception e) {
    	}
    	
    }
   
    @Override
	public boolean onTouchEvent(MotionEvent event){
    	switch (event.getAction() & MotionEvent.ACTION_MASK) {
    	case MotionEvent.ACTION_DOWN:
    		mode = DRAG;
    		break;
    	case MotionEvent.ACTION_POINTER_DOWN:
    		mode = ZOOM;
    		break;
    	}
    	
    	if (mScaleGestureDetector != null && mode == ZOOM) {
    		mScaleGestureDetector.onTouchEvent(event);
	    }
    	
    	if (mGestureDetector != null && mode != ZOOM) {
    		mGestureDetector.onTouchEvent(event);
    	}
    	
    	if (m_showOverlay) {
    		// The action is compared without the mask, so only the final finger lift toggles the
    		// panel. Opening the panel records the tap time that m_secondRunnable counts from.
    		if(event.getAction() == MotionEvent.ACTION_UP){
    			if (m_btnPanel.getVisibility() == View.VISIBLE) {
    				hideBtnPanel();
    			}
    			else{
    				m_lastTapTime = SystemClock.elapsedRealtime();
    				m_btnPanel.setVisibility(View.VISIBLE);
    				// update PTZ    				
    				if (m_ptzType != 0 && m_ptzType != 2)
    					m_ptzView.setVisibility(View.VISIBLE);	
    			}	
    		}	
    	}
    	
        return true;
    }
    
    /**
     * Maps flings to pan and tilt and double taps to a reset. It is used only when onCreate
     * created mGestureDetector.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, 
							   float velocityX, float velocityY)
		{
			// On "E1" devices panning at zoom step 0 is refused with a notice; the final toast
			// argument is 2 here, 0 for an accepted move and 1 for a move blocked at a limit.
			if(m_ptz_rtype.equals("E1") == true && m_zoom_step == 0){
				PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_RIGHT, Toast.LENGTH_SHORT, 2).show();
				return false;
			}
			
			if(m_ptzType == 0) return true;
			
			try {
				// Flings with more than 800 px of vertical travel are ignored. A fling must cover
				// more than 120 px at over 200 px/s on an axis to count, and horizontal checks
				// come first.
				if(Math.abs(e1.getY() - e2.getY()) > 800.0f) return false;
				
				// The command is opposite to the finger's direction: a swipe to the left sends
				// RIGHT and a swipe up sends DOWN, as if the picture were dragged. isPTZValid also
				// commits the new step for "E1" devices before the command is sent.
				if (e1.getX() - e2.getX() > 120.0f && Math.abs(velocityX) > 200.0f) {
					if (isPTZValid(PTZActionType.PTZ_ACTION_RIGHT)) {
						PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_RIGHT, Toast.LENGTH_SHORT, 0).show();
						ptzAction(PTZActionType.PTZ_ACTION_RIGHT);		
					}
					else {
						PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_RIGHT, Toast.LENGTH_SHORT, 1).show();
					}
				} else if (e2.getX() - e1.getX() > 120.0f && Math.abs(velocityX) > 200.0f) {
					if (isPTZValid(PTZActionType.PTZ_ACTION_LEFT)) {
						PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_LEFT, Toast.LENGTH_SHORT, 0).show();
						ptzAction(PTZActionType.PTZ_ACTION_LEFT);
					}
					else {
						PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_LEFT, Toast.LENGTH_SHORT, 1).show();
					}
				} else if (e1.getY() - e2.getY() > 120.0f && Math.abs(velocityY) > 200.0f) {
					if (isPTZValid(PTZActionType.PTZ_ACTION_DOWN)) {
						PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_DOWN, Toast.LENGTH_SHORT, 0).show();							
						ptzAction(PTZActionType.PTZ_ACTION_DOWN);
					}
					else {
						PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_DOWN, Toast.LENGTH_SHORT, 1).show();
					}
				} else if (e2.getY() - e1.getY() > 120.0f && Math.abs(velocityY) > 200.0f) {
					if (isPTZValid(PTZActionType.PTZ_ACTION_UP)) {
						PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_UP, Toast.LENGTH_SHORT, 0).show();							
						ptzAction(PTZActionType.PTZ_ACTION_UP);
					}
					else {
						PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_UP, Toast.LENGTH_SHORT, 1).show();
					}
				}
			} catch (Exception e) {
				
			}
		
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// reset PTZ position and zoom
			if (isPTZValid(PTZActionType.PTZ_ACTION_RESET)) {
				PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_RESET, Toast.LENGTH_SHORT, 0).show();
				ptzAction(PTZActionType.PTZ_ACTION_RESET);
			}
			mode = NONE;
			return true;
		}
	}
    
    /**
     * Decides the zoom direction once, at the end of a pinch, from the detector's final scale
     * factor. A factor above 1 (fingers spread) zooms in and anything else zooms out, so each
     * pinch sends exactly one step.
     */
    private class ScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    	@Override
    	public void onScaleEnd(ScaleGestureDetector detector) {
    		if (detector.getScaleFactor() > 1.0f) {
    			if (isPTZValid(PTZActionType.PTZ_ACTION_ZOOM_IN)) {
    				PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_ZOOM_IN, Toast.LENGTH_SHORT, 0).show();
    				ptzAction(PTZActionType.PTZ_ACTION_ZOOM_IN);
    			}
    			else {
    				PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_ZOOM_IN, Toast.LENGTH_SHORT, 1).show();
    			}
    		} else {
    			if (isPTZValid(PTZActionType.PTZ_ACTION_ZOOM_OUT)) {
    				PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_ZOOM_OUT, Toast.LENGTH_SHORT, 0).show();
    				ptzAction(PTZActionType.PTZ_ACTION_ZOOM_OUT);
    			}
    			else {
    				PTZToast.makeToast(getApplicationContext(), PTZActionType.PTZ_ACTION_ZOOM_OUT, Toast.LENGTH_SHORT, 1).show();
    			}
    		}
    	}
    }
    
    private void updateMenuGui() {
    	// Brings the audio, record and snapshot buttons in line with m_avState, m_hasMic and
    	// m_isRecording. In audio-only mode both the audio and snapshot buttons are hidden and
    	// disabled.
    	try {
			if (m_audioOnOffBtn != null) { 	
				m_audioOnOffBtn.setEnabled(m_hasMic);			
				
				if (m_avState == AV_VIDEO) {
					// display mic on icon
					m_audioOnOffBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btnaudioon, 0, 0);
					m_audioOnOffBtn.setSelected(false);
					m_audioOnOffBtn.setVisibility(m_hasMic ? View.VISIBLE : View.GONE);
				} else if (m_avState == AV_AUDIO) {
					m_audioOnOffBtn.setEnabled(false);
					m_audioOnOffBtn.setVisibility(View.GONE);
				} else if (m_avState == AV_BOTH) {
					// display mic off icon
					m_audioOnOffBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btnaudiooff, 0, 0);
					m_audioOnOffBtn.setSelected(true);
					m_audioOnOffBtn.setVisibility(m_hasMic ? View.VISIBLE : View.GONE); 
				}
			}
			 
			if (m_recOnOffBtn != null) {
				// The red record dot and the elapsed-time label are shown exactly while recording.
				if (m_isRecording) {
					m_recOnOffBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btnrecordon, 0, 0);
					m_recOnOffBtn.setSelected(true);
					
					m_recView.setVisibility(View.VISIBLE);	
					m_recTimeTextView.setVisibility(View.VISIBLE);
				} else {
					m_recOnOffBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btnrecordoff, 0, 0);
					m_recOnOffBtn.setSelected(false);
					
					m_recView.setVisibility(View.GONE); 
					m_recTimeTextView.setVisibility(View.GONE);
				}
			}
			
			if (m_snapshotBtn != null) {
				m_snapshotBtn.setEnabled(m_avState == AV_AUDIO ? false : true);				
				m_snapshotBtn.setVisibility(m_avState == AV_AUDIO ? View.GONE : View.VISIBLE);
			} 
		} catch (Exception e) {
			
		}
    }
    
    /**
     * A temporary stop runs on the calling thread and passes true to the manager. A full stop runs
     * on a new thread through the static runnable, so the caller never waits for the network
     * teardown.
     */
    private void stopCurrentViewing(boolean isTempStop) {
    	try {
    		if(isTempStop) {
        		ContactManager mgr = MyStaticObject.getInstance().getContactManager();        	
            	String currentViewingDevId = mgr.getCurrentDstId(true);    	
            	if(currentViewingDevId != null) {
            		mgr.stopVideoReceiveFrom(currentViewingDevId, isTempStop); 
            	}	
    		}
    		else {
    			new Thread(m_stopViewingRunnable, "StopCurrentViewingThread").start();
    		}
    		
    		MyStaticObject.println("VideoAct::stopCurrentViewing");
    	}catch (Exception e) {   	    		
    	}   	
    }
    
    /**
     * Static so the background thread holds no reference to the activity. It looks up the
     * destination when it runs, which may be after the activity has gone.
     */
    private static Runnable m_stopViewingRunnable = new Runnable() {
    	public void run() {
    		ContactManager mgr = MyStaticObject.getInstance().getContactManager();        	
        	String currentViewingDevId = mgr.getCurrentDstId(true);    	
        	if(currentViewingDevId != null) {
        		mgr.stopVideoReceiveFrom(currentViewingDevId, false); 
        	}	
    	}
    };
    
    private void startCurrentViewing() {
    	try {
    		ContactManager mgr = MyStaticObject.getInstance().getContactManager();
        	String currentSelectedId = MyStaticObject.getInstance().getCurrentSelectedId();    	
        	boolean isPanda = false;
        	if (vdi != null) {
        		isPanda = vdi.isPanda();
        	}
        	if(currentSelectedId != null) {
        		// The second argument is false for devices whose vdi reports isPanda, and true
        		// otherwise, including when vdi is null.
        		mgr.startVideoReceiveFrom(currentSelectedId, !isPanda);
        	}
    	}catch (Exception e) { 	    		
    	}
    }
    
	/**
	 * Extracts one JPEG from a framed MJPEG buffer, or returns null when the buffer does not match
	 * the expected layout. The layout is a 2-byte type that must be 5 then 6, a 4-byte source-id
	 * length, the source id and fixed fields, then a 4-byte JPEG length followed by the JPEG.
	 */
	private Bitmap decodeMjpeg(byte [] buf)
	{
		// this method needs to operate only on CXS proto mjpeg & mjpeg-w data.
		int offset = 0;
		offset += 2; // skip the 2 bytes image type
		
		if (buf[0] != 5 || buf[1] != 6)
			return null;
		
		// get srcId length
		byte [] srcIdLenBuf = new byte[4];
		System.arraycopy(buf, offset, srcIdLenBuf, 0, 4);
		int srcIdLen = CXSUtil.byte2rint(srcIdLenBuf);
		int jpegLen;
		// The JPEG length field sits after 14 bytes plus the source id. The whole buffer must be
		// exactly 18 or 34 bytes longer than the id and JPEG together. Example: id length 12 and
		// JPEG length 1000 require a buffer of 1030 or 1046 bytes.
		for (offset = srcIdLen + 12 + 2; offset < buf.length; offset += jpegLen) {
			// get jpegLen
			byte [] jpegLenBuf = new byte[4];
			System.arraycopy(buf, offset, jpegLenBuf, 0, 4);
			jpegLen = CXSUtil.byte2int(jpegLenBuf);
			if (buf.length != jpegLen + srcIdLen + 18 && buf.length != jpegLen + srcIdLen + 34)
				return null;
			
			offset += 4;
			int so = offset;
			// so and eo are a two-byte window that slides forward one byte at a time until it
			// reads FF D8. The span is accepted only if its last two bytes are FF D9, and decoding
			// starts at the marker and runs to the end of the span.
			int eo = offset + 1;
			
			while (eo - offset < jpegLen) {
				// look for the JPEG start marker
				int curByte = buf[so] & 0x00ff;
				int nextByte = buf[eo] & 0x00ff;
				
				if (curByte != 0x00ff || nextByte != 0x00d8) {
					so++;
					eo++;
					continue;
				}
				
				// checking for end of JPEG
				int lastByte = buf[offset + jpegLen - 1] & 0x00ff;
				int prevByte = buf[offset + jpegLen - 2] & 0x00ff;
				if (prevByte == 0x00ff && lastByte == 0x00d9) {
					return BitmapFactory.decodeByteArray(buf, so, jpegLen - (so - offset));
				}
				// A span whose tail lacks the end marker stops the scan of this span; the outer
				// loop then moves on by jpegLen.
				break;
			}
		}
		return null;
	}	
	
	private Runnable m_showBitmapRunnable = new Runnable() {
		public void run() {
			try {	 
				// m_imgView is null after onPause, and in audio-only mode frames are not shown.
				// Taking from the buffer here drains it whether or not a bitmap is ready.
				if (m_imgView != null && m_avState != AV_AUDIO) {
					Bitmap bm = (Bitmap) m_bmVector.get();
					if (bm != null)
						m_imgView.setImageBitmap(bm);
				}
			} catch (Exception e) {
				
			}
		}
	};  
	
	private Runnable m_audioPeakRunnable = new Runnable() {
		public void run() {
			m_audioMeterBar.setProgress(m_audioAvg);
			m_audioMeterBar.setSecondaryProgress(m_audioPeak);
		}
	};	
	
	/**
	 * Holds the activity only weakly, so queued messages do not keep a finished activity in
	 * memory. The handler runs on the thread that created the activity.
	 */
	private SmallUIHandler mSmallUIHandler = new SmallUIHandler(this);
    private static class SmallUIHandler extends Handler {
    	WeakReference<AndroidRenrizaVideoActivity> mVideoActivity;
    	
        SmallUIHandler(AndroidRenrizaVideoActivity videoActivity) {
            mVideoActivity = new WeakReference<AndroidRenrizaVideoActivity> (videoActivity);             
        }

        @Override
        public void handleMessage (Message msg) {
        	AndroidRenrizaVideoActivity videoActivity = mVideoActivity.get();
        	switch (msg.what) {        	
        		case SMALLUI_DISMISS_DLG:        			
        			// Goes through the getter and setter so the activity's m_Dlg is cleared even
        			// if dismiss throws.
        			if(videoActivity.getRunningDialog() != null) {
        				try	{
        					videoActivity.getRunningDialog().dismiss();
        					videoActivity.setRunningDialog(null);
            			}catch (Exception e) {	
            				videoActivity.setRunningDialog(null);
            			}  
        			}
        			break;        	               			
        		// arg1 carries a string resource id, while SMALLUI_SHORT_TOAST_S carries the text
        		// itself in obj.
        		case SMALLUI_SHORT_TOAST:        			
        			 // Prompt reason
        			Toast.makeText(videoActivity.getApplicationContext(), msg.arg1, Toast.LENGTH_SHORT).show();
        			break;
        		case SMALLUI_SHORT_TOAST_S:
        			Toast.makeText(videoActivity.getApplicationContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();
        			break;
        		case SMALLUI_GOT_KICKOUT:        			
        			 // Prompt reason
        			Toast.makeText(videoActivity.getApplicationContext(), R.string.login_from_another_machine_str, Toast.LENGTH_SHORT).show();	
        			// Marking the activity paused before finishing drops any frames or audio that
        			// are still in flight.
        			videoActivity.setPaused(true);	
        			videoActivity.finish();
        			break;        		
        	}	
        }
    }

    /**
     * Runs once a second on the panel's message queue and hides the panel after more than 10 s
     * without a tap. It keeps rescheduling itself until the activity pauses or the overlay is
     * turned off.
     */
    private Runnable m_secondRunnable = new Runnable() {
		public void run() {
			if (m_lastTapTime > 0) {
				long elapsed = SystemClock.elapsedRealtime() - m_lastTapTime;
				if (elapsed > 10000) {        	
					hideBtnPanel();
				}    	
			}
			
			if (!m_isPaused && m_showOverlay) {
				m_btnPanel.postDelayed(m_secondRunnable, 1000);
			}
		}
	};
	
	private View.OnClickListener onInfoClicked = new View.OnClickListener() {
		public void onClick(View v) {
			LinearLayout infoLayout = (LinearLayout) findViewById(R.id.camera_view_info_layout);
			if (infoLayout != null) {
				// Toggles only between VISIBLE and INVISIBLE, and will not open the panel while a
				// recording is in progress.
				int label_visibility = infoLayout.getVisibility();
        		if (label_visibility == View.VISIBLE) {
        			infoLayout.setVisibility(View.INVISIBLE);
        		} else if (label_visibility == View.INVISIBLE && !m_isRecording) {
        			infoLayout.setVisibility(View.VISIBLE);
        			infoLayout.bringToFront();
        		}
			}
		}
	}; 

	private View.OnClickListener onBambinoClicked = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// Cycles through the paired slots and wraps to the first. Example: slots [2, 4]
				// with index 1 step to index 0 and send slot 2.
				if (m_bambinoIndexArray != null) {
					m_bambinoIndex++;
					if (m_bambinoIndex >= m_bambinoIndexArray.length) {
						m_bambinoIndex = 0;
					}
					int next = m_bambinoIndexArray[m_bambinoIndex];
					ContactManager mgr = MyStaticObject.getInstance().getContactManager();
					String currentSelectedId = mgr.getCurrentDstId(true);
					mgr.sendSwitchBambino(currentSelectedId, next);
					Toast.makeText(getApplicationContext(), getString(R.string.switch_bambino), Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				
			}
		}
	};	
	
	private View.OnClickListener onVideoOffOnClicked = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				// VIDEO to AUDIO: video stops and audio starts, the video views give way to the
				// audio image and meter, and the video label resets to "off" so the next first
				// frame relabels it.
				if (m_avState == AV_VIDEO) {
					stopCurrentViewing(false);
					startAudio(true);
					m_avState = AV_AUDIO;
					mGLView.setVisibility(View.GONE);
					m_imgView.setVisibility(View.GONE);
	
					updateMenuGui();
					mAudioOnlyImgView.setVisibility(View.VISIBLE);
					m_audioMeterBar.setVisibility(View.VISIBLE);
					mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_off);
					mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_SETCONN_TEXT));
				} else
	
				if (m_avState == AV_AUDIO) {
					// AUDIO to BOTH: the loading dialog covers the wait until imageUpdated
					// receives a frame and posts the dismissal.
					if(m_Dlg == null) {
						m_Dlg = ProgressDialog.show(AndroidRenrizaVideoActivity.this, "", getString(R.string.loading), true, true);
					}
					m_avState = AV_BOTH;
					startCurrentViewing();
	
					updateMenuGui();
					mGLView.setVisibility(View.VISIBLE);
					m_imgView.setVisibility(View.VISIBLE);
					mAudioOnlyImgView.setVisibility(View.GONE);
					m_audioMeterBar.setVisibility(View.GONE);
				} else
	
				if (m_avState == AV_BOTH) {
					// BOTH to AUDIO: only video stops, because audio is already running.
					stopCurrentViewing(false);
					m_avState = AV_AUDIO;
					m_imgView.setVisibility(View.GONE);							
					mGLView.setVisibility(View.GONE);
					updateMenuGui();
					mAudioOnlyImgView.setVisibility(View.VISIBLE);
					m_audioMeterBar.setVisibility(View.VISIBLE);
					mVideoInfoValueTextView.setText(R.string.camera_setting_info_connection_off);
					mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_SETCONN_TEXT));
				}
			} catch (Exception e) {
				
			}
		}
	};	
	
	private View.OnClickListener onSnapshotClicked = new View.OnClickListener() {
		public void onClick(View v) {
			// Audio-only mode has no picture to save.
			if (m_avState != AV_AUDIO) {
				if (m_videoSubCmd == 5) {
					if (mLastYuvFrame != null) {
						FFMpegWrapper ffDecoder = MyStaticObject.getInstance().getContactManager().getVideoConnectionManager().getFFmpegDecoder();
						if (ffDecoder != null) {
							// Converts the stored YUV frame with the size last reported by
							// videoSizeUpdated, so both must describe the same frame size.
							int[] bgraBufferArray = new int[mVideoWidth * mVideoHeight];
							ffDecoder.Yuv420PToBGRA(mLastYuvFrame, mLastYuvFrame.length, bgraBufferArray);
							Bitmap bm = Bitmap.createBitmap(bgraBufferArray, mVideoWidth, mVideoHeight, Bitmap.Config.ARGB_8888);
							takeSnapshot(bm);
						}
					}
				} else {
					// Before the first frame is drawn there is no picture to save.
					BitmapDrawable drawable = (BitmapDrawable)m_imgView.getDrawable();
					if (drawable != null)
						takeSnapshot(drawable.getBitmap());
				}
			}
		}
	};	
	
	private View.OnClickListener onRecOnOffClicked = new View.OnClickListener() {
		public void onClick(View v) {       	
			try {
				if (!m_isRecording) {
					// The toast describes the state being entered, because doRecording toggles the
					// flag after it.
					Toast.makeText(getApplicationContext(), R.string.recording_is_on, Toast.LENGTH_SHORT).show();					
				} else {
					Toast.makeText(getApplicationContext(), R.string.recording_is_off, Toast.LENGTH_SHORT).show();
				}
				doRecording();
				updateMenuGui();
			} catch (Exception e) {
				
			}
		}
    };
    
    @SuppressLint("NewApi")
	private void doRecording() {
		try {
			m_isRecording = !m_isRecording;
			
			if (m_recOnOffBtn != null) {				
				if (m_isRecording) {					
					m_recView.setVisibility(View.VISIBLE);	
					m_recTimeTextView.setVisibility(View.VISIBLE);
				} else {
					m_recView.setVisibility(View.GONE);	
					m_recTimeTextView.setVisibility(View.GONE);
				}
			}
			
			ContactManager mgr = MyStaticObject.getInstance().getContactManager();	
			
			if (m_isRecording) {
				m_bambinoBtn.setEnabled(false);
				m_bambinoBtn.setClickable(false);
				m_snapshotBtn.setEnabled(false);
				m_snapshotBtn.setClickable(false);
				m_audioOnOffBtn.setEnabled(false);
				m_audioOnOffBtn.setClickable(false);
				mInfoButton.setEnabled(false);
				mInfoButton.setClickable(false);
				// The same alpha calls appear in the NoSuchMethodError handler, so any error from
				// setAlpha is handled without leaving the button states half changed.
				try {
					m_snapshotBtn.setAlpha(0.5f);
					m_audioOnOffBtn.setAlpha(0.5f);
				} catch (NoSuchMethodError e) {
					m_snapshotBtn.setAlpha(0.5f);
					m_audioOnOffBtn.setAlpha(0.5f);						
				}				
				mgr.setAppName(this.getString(R.string.app_name)); 
				mgr.setRecordingListener(this);
											
			} else {
				mgr.setAppName(null); 
				
				m_bambinoBtn.setEnabled(true);
				m_bambinoBtn.setClickable(true);
				m_snapshotBtn.setEnabled(true);
				m_snapshotBtn.setClickable(true);
				m_audioOnOffBtn.setEnabled(true);
				m_audioOnOffBtn.setClickable(true);
				mInfoButton.setEnabled(true);
				mInfoButton.setClickable(true);
				try {
					m_snapshotBtn.setAlpha(1.0f);
					m_audioOnOffBtn.setAlpha(1.0f);
					mInfoButton.setAlpha(1.0f);
				} catch (NoSuchMethodError e) {
					m_snapshotBtn.setAlpha(1.0f);
					m_audioOnOffBtn.setAlpha(1.0f);						
				}
			}			
			
			// A recording started in audio-only mode is requested as audio only.
			boolean audioOnly = m_avState == AV_AUDIO ? true : false;
		    
			mgr.doRecording(m_isRecording, audioOnly);				
			startRecordTimer(m_isRecording);
			m_soundPlayer.play(this, Uri.parse("android.resource://"+ getApplicationContext().getPackageName() +"/" + R.raw.vdo_record_start), false, AudioManager.STREAM_MUSIC);
			
		} catch (Exception e) {
			e.printStackTrace();
		}      	
	}  
    
	private View.OnClickListener onAudioOnOffClicked = new View.OnClickListener() {
		public void onClick(View v) {        	
			try {
				// Audio turns on and off only in addition to video; audio-only mode is handled by
				// the video button. The meter is hidden in both cases because it is only used in
				// audio-only mode.
				if (m_avState == AV_VIDEO) {
					startAudio(true);
					m_avState = AV_BOTH;
					
					m_audioMeterBar.setVisibility(View.GONE);
				} else 
				if (m_avState == AV_BOTH) {
					startAudio(false);
					m_avState = AV_VIDEO;
					
					m_audioMeterBar.setVisibility(View.GONE);
					mAudioInfoValueTextView.setText(R.string.camera_setting_info_connection_off);
				}
				
				updateMenuGui();
				
			} catch (Exception e) {
				
			}
		}
	};
	
	/**
	 * Builds the relay notice from the manager's relay time in minutes and shows it through the
	 * handler, because imageUpdated may call it from a non-UI thread.
	 */
	private void promptServerMode() {
		ContactManager mgr = MyStaticObject.getInstance().getContactManager();
		int min = mgr.getVideoRelay();
		String promptStr = new StringBuilder().append(getString(R.string.video_timeout)).append(" ")
				 								.append(min).append(" ").append(getString(R.string.minutes)).toString();
		mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_SHORT_TOAST_S, promptStr));
	}
	
	private void promptVGAMode() {
	}	
    
    private void checkIsOwner() {
		// Recomputes the PTZ type and bambino slots for the current destination and sets the title
		// to its display name. A destination that the manager does not return as a user gets no
		// PTZ control and no bambino button.
		try	{
			ContactManager mgr = MyStaticObject.getInstance().getContactManager();        	
			String currentSelectedId = mgr.getCurrentDstId(true);
			IMUser user = null;
			boolean isOwner;
			if (currentSelectedId != null)
				user = mgr.getUser(currentSelectedId, true, true);
			isOwner = (user != null)? true : false;
			
			VideoDeviceInfo vdi = null;
			// m_ptzType is reset here, so any value set in onCreate is replaced by the owner check
			// each time this runs.
			m_ptzType = 0;
			if (mgr != null) {
        		if (currentSelectedId != null) {
        			vdi = mgr.getVideoDeviceInfo(currentSelectedId);		        	
        		}
        	}
			
			if (isOwner && vdi != null) {
				m_ptzType = vdi.getPTZType();
				if(m_ptzType != 0){ 					
					m_showOverlay = true;
				}

				if(m_ptzType == 1){
					m_zoomValue = 50;
				}

				if(m_ptzType == 3 || m_ptzType == 5 || m_ptzType == 6){
					m_zoomValue = 0;
				}
				
				int numOfPaired = 0;
				// Bits 1, 2, 4 and 8 of the paired mask mark slots 1 to 4. The first pass counts
				// them to size the array, and the second fills it in order and finds the active
				// slot. Example: mask 10 (bits 2 and 8) gives [2, 4], and an active slot of 4 sets
				// m_bambinoIndex to 1.
				if (vdi.isBambino()) {
					int pairedStat = vdi.getBambinoPairedInfo();
					int bambinoIndex = vdi.getBambinoIndex();
					if ((pairedStat & 1) == 1) {
						numOfPaired++;
					}
					if ((pairedStat & 2) == 2) {
						numOfPaired++;
					}
					if ((pairedStat & 4) == 4) {
						numOfPaired++;
					}
					if ((pairedStat & 8) == 8) {
						numOfPaired++;
					}
					
					if (numOfPaired > 0) {
						m_bambinoIndexArray = new int[numOfPaired];
					}
					
					int curPos = 0;
					if ((pairedStat & 1) == 1) {
						if (bambinoIndex == 1) {
							m_bambinoIndex = curPos;
						}
						m_bambinoIndexArray[curPos++] = 1;
					}
					if ((pairedStat & 2) == 2) {
						if (bambinoIndex == 2) {
							m_bambinoIndex = curPos;
						}
						m_bambinoIndexArray[curPos++] = 2;
					}
					if ((pairedStat & 4) == 4) {
						if (bambinoIndex == 3) {
							m_bambinoIndex = curPos;
						}
						m_bambinoIndexArray[curPos++] = 3;
					}
					if ((pairedStat & 8) == 8) {
						if (bambinoIndex == 4) {
							m_bambinoIndex = curPos;
						}
						m_bambinoIndexArray[curPos++] = 4;
					}
				}
				// The button appears only when at least one slot is paired.
				if (vdi.isBambino() && m_bambinoIndexArray != null && m_bambinoIndexArray.length > 0) {
					m_bambinoBtn.setVisibility(View.VISIBLE);   
				} else {
					m_bambinoBtn.setVisibility(View.INVISIBLE);      	
				}
			} else {
				m_bambinoBtn.setVisibility(View.INVISIBLE);      	
			}        	
			
			if (currentSelectedId != null) {
				IMUser u = mgr.getUser(currentSelectedId);
				if (u != null) {
					m_titleTextView.setText(u.getDispName());
				}
			}
    	} catch (Exception e) { 	    		
    	}
	}	
	
    /**
     * For "E1" devices it reloads the steps from vdi, checks the action against the limits, and
     * commits the new step back to vdi when it is allowed. Example: with pan_max 3 and pan step 3,
     * RIGHT is refused. Any other device type always returns true, with no tracking.
     */
    private boolean isPTZValid(PTZActionType action) {
		boolean ret = true;
		m_ptz_rtype = vdi.getPTZRtype();
		if(m_ptz_rtype.equals("E1")){
			int[]data = vdi.getPTZState();
			m_pan_step 	 = data[0];
			m_tilt_step  = data[1];
			m_zoom_step  = data[2];
			m_zoom_max   = vdi.getZoomMax();
			pan_max 	 = vdi.getPanMax(m_zoom_step);
			tilt_max 	 = vdi.getTiltMax(m_zoom_step);
			
			if(action == PTZActionType.PTZ_ACTION_LEFT){
				if(m_pan_step <= 0-pan_max) { 
					ret = false; 
				}else {
					m_pan_step--;
					vdi.setPTZState(0,m_pan_step);
				}
			}
			if(action == PTZActionType.PTZ_ACTION_RIGHT){
				if(m_pan_step >= pan_max) {
					ret = false;
				}else {
					m_pan_step++;
					vdi.setPTZState(0, m_pan_step);
				}
			}
			if(action == PTZActionType.PTZ_ACTION_DOWN){
				if(m_tilt_step <= 0-tilt_max) {
					ret = false;
				}else {
					m_tilt_step--;
					vdi.setPTZState(1, m_tilt_step);
				}
			}
			if(action == PTZActionType.PTZ_ACTION_UP){
				if(m_tilt_step >= tilt_max) {
					ret = false; 
				}else {
					m_tilt_step++;
					vdi.setPTZState(1, m_tilt_step);
				}
			}
			if(action == PTZActionType.PTZ_ACTION_ZOOM_OUT){
				// Zooming back out to step 0 also recentres pan and tilt in vdi, matching the
				// refusal to pan at zero zoom.
				if(m_zoom_step <= 0) {
					ret = false;
				}else {
					m_zoom_step--;
					vdi.setPTZState(2, m_zoom_step);	
					if(m_zoom_step == 0) {
						vdi.setPTZState(0, 0);
						vdi.setPTZState(1, 0);
					}
				}
			}
			if(action == PTZActionType.PTZ_ACTION_ZOOM_IN){
				if(m_zoom_step >= m_zoom_max) {
					ret = false;
				}else {
					m_zoom_step++;
					vdi.setPTZState(2, m_zoom_step);
				}
			}
			if(action == PTZActionType.PTZ_ACTION_RESET){
				// The reset clears all three stored steps in vdi, but only m_zoom_step locally;
				// pan and tilt are reloaded from vdi on the next check.
				m_zoom_step = 0;
				vdi.setPTZState(0, 0);
				vdi.setPTZState(1, 0);
				vdi.setPTZState(2, 0);
			}
		}
		return ret;
	}
    
	private void ptzAction(PTZActionType action) {
		// Zooming keeps the button panel up, and any other PTZ move hides it before the command is
		// sent.
		if (action != PTZActionType.PTZ_ACTION_ZOOM_IN 
				&& action != PTZActionType.PTZ_ACTION_ZOOM_OUT) {
			hideBtnPanel();
		}
		sendPTZ(action);
	}
	
    private void hideBtnPanel() {
		// Clearing m_lastTapTime stops the auto-hide countdown until the next tap opens the panel.
		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.camera_view_info_layout);
		infoLayout.setVisibility(View.INVISIBLE);
    	m_lastTapTime = 0;        	
    	m_btnPanel.setVisibility(View.INVISIBLE);	
	}
    
	private void sendPTZ(PTZActionType action) {    	
		// Turns an action into the manager call for this PTZ type. Types 1, 3, 5 and 6 send
		// relative pan and tilt steps (10 for type 1, 30 for the others), and type 4 sends command
		// codes through sendMissileCmd.
		if (m_ptzType != 0) {
			try {
				ContactManager mgr = MyStaticObject.getInstance().getContactManager();
				if (mgr != null) {
					String currentViewDevId = mgr.getCurrentDstId(true);					

					switch (action) {
					case PTZ_ACTION_LEFT:
						if (m_ptzType == 1) { 
							mgr.sendPTZ(1, -10, currentViewDevId);							
						} else if (m_ptzType == 3 || m_ptzType == 5 || m_ptzType == 6) {
							mgr.sendPTZ(1, -30, currentViewDevId);							
						} else if (m_ptzType == 4) { 
							mgr.sendMissileCmd(4, currentViewDevId);	
						}
						break;

					case PTZ_ACTION_RIGHT:
						if (m_ptzType == 1) {
							mgr.sendPTZ(1, 10, currentViewDevId);
						} else if (m_ptzType == 3 || m_ptzType == 5 || m_ptzType == 6) {
							mgr.sendPTZ(1, 30, currentViewDevId);							
						} else if (m_ptzType == 4) {
							mgr.sendMissileCmd(3, currentViewDevId);
						}
						break;						

					case PTZ_ACTION_UP:
						if (m_ptzType == 1) {
							mgr.sendPTZ(2, -10, currentViewDevId);
						} else if (m_ptzType == 3 || m_ptzType == 5 || m_ptzType == 6) {
							mgr.sendPTZ(2, -30, currentViewDevId);
						} else if (m_ptzType == 4) {
							mgr.sendMissileCmd(1, currentViewDevId);
						}
						break;

					case PTZ_ACTION_DOWN:
						if (m_ptzType == 1) {
							mgr.sendPTZ(2, 10, currentViewDevId);
						} else if (m_ptzType == 3 || m_ptzType == 5 || m_ptzType == 6) {							
							mgr.sendPTZ(2, 30, currentViewDevId);
						} else if (m_ptzType == 4) {
							mgr.sendMissileCmd(2, currentViewDevId);
						}
						break;

					case PTZ_ACTION_ZOOM_IN:
						if (m_ptzType == 1) { 	
							// Type 1 zooms in steps of 50 between 50 and 200, for example 50, 100,
							// 150, 200. Type 3 zooms in steps of 10 between 0 and 60. Type 5 sends
							// 1 for in and 0 for out.
							m_zoomValue += 50;
							if (m_zoomValue >= 200)
								m_zoomValue = 200;
							mgr.sendPTZ(3, m_zoomValue, currentViewDevId);
							
						} else if (m_ptzType == 3) {						
							m_zoomValue += 10;
							if (m_zoomValue >= 60)
								m_zoomValue = 60;
							mgr.sendPTZ(3, m_zoomValue, currentViewDevId);
							
						} else if (m_ptzType == 4) {
							mgr.sendMissileCmd(5, currentViewDevId);
					
						} else if (m_ptzType == 5) {						
							mgr.sendPTZ(3, 1, currentViewDevId);
							
						}						
						break;

					case PTZ_ACTION_ZOOM_OUT:
						if (m_ptzType == 1) { 	
							m_zoomValue -= 50;
							if (m_zoomValue <= 50)
								m_zoomValue = 50;
							mgr.sendPTZ(3, m_zoomValue, currentViewDevId);
						} else if(m_ptzType == 3){						
							m_zoomValue -= 10;
							if (m_zoomValue <= 0)
								m_zoomValue = 0;
							mgr.sendPTZ(3, m_zoomValue, currentViewDevId);
						} else if (m_ptzType == 4) {
							mgr.sendMissileCmd(6, currentViewDevId);
						} else if (m_ptzType == 5) {					
							mgr.sendPTZ(3, 0, currentViewDevId);
						}						
						break;

					case PTZ_ACTION_RESET:
						mgr.sendPTZ(0, 0, currentViewDevId);						
						break;
					}					
					
				}
			} catch (Exception e) {
			
			}
		}
	}    
	
	private void startAudio(boolean flag) {
		try {
			ContactManager mgr = MyStaticObject.getInstance().getContactManager();	
	    	String currentSelectedId = MyStaticObject.getInstance().getCurrentSelectedId(); 	    		    	
	    	
	    	// Audio is started for the selected id but stopped for the manager's current audio
	    	// destination. Stopping also drops the player so the next start builds a new one.
	    	if(flag) {
	    		if(currentSelectedId != null) {
	    			Toast.makeText(getApplicationContext(), R.string.audio_initiated, Toast.LENGTH_SHORT).show();
	    			mgr.startAudioReceiveFrom(currentSelectedId, false);	
	    		}	    		
	    	} else {
	    		if(mgr.getCurrentDstId(false) != null) {
		    		mgr.stopAudioReceiveFrom(mgr.getCurrentDstId(false));
		    		if (m_audioPlayer != null)
		    			m_audioPlayer.stop();
		    		m_audioPlayer  = null;	
	    		}
	    	}		    	
		} catch (Exception e) {
		
		}
	}
	
	/**
	 * Saves the bitmap as a full-quality JPEG. With external storage mounted, it writes a
	 * time-stamped file under a folder named after the app and has the media scanner index it.
	 * Otherwise it inserts the image into MediaStore, which happens only when the current
	 * destination resolves to a user.
	 */
	private void takeSnapshot(Bitmap bm) {
		String filename = "";
		OutputStream outStream = null;
		String state;
		state = Environment.getExternalStorageState();
		
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String sdroot  = Environment.getExternalStorageDirectory().getAbsolutePath();
			String path = new StringBuilder().append(sdroot).append("/").append(getString(R.string.app_name)).toString();
			File dir = new File(path);
			// The folder is created on first use. If it is missing and cannot be made, nothing is
			// saved and no message is shown.
			if (dir.exists() || dir.mkdirs()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);
				String dstr = sdf.format(new Date());
				filename = new StringBuilder().append(path).append("/")
						.append(dstr).append(".jpg").toString();
				try {
					outStream = new FileOutputStream(filename);
				} catch (FileNotFoundException e) {
					MyStaticObject.println("Exception while writing image");
					e.printStackTrace();
					return;
				}
				bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				try {
					outStream.close();
					startMediaScanner(filename, R.string.snapshot_save);
					m_soundPlayer.play(this, Uri.parse("android.resource://"+ getApplicationContext().getPackageName() +"/" + R.raw.normal_camera_shutter), false, AudioManager.STREAM_MUSIC);
				} catch (IOException e) {
					MyStaticObject.println("Exception while writing image");
					e.printStackTrace();
				}
			}	
		} else {
			// Without mounted storage the image gets the contact's display name as title, a fixed
			// bucket id of 111, and the current time as its capture time.
			final int UNIQUE_BUCKET_ID = 111;
			String disp = null;
			ContentValues values = null;
			ContactManager mgr = MyStaticObject.getInstance().getContactManager(); 
			String currentViewerDevId = mgr.getCurrentDstId(true); 
			MyStaticObject.println("currentViewerDevId=" + currentViewerDevId);
			IMUser u =  mgr.getUser(currentViewerDevId);
			if (u != null) {
				disp = u.getDispName(); 
				values = new ContentValues(7);
		        
		        values.put(MediaStore.Images.Media.DISPLAY_NAME, disp);
		        values.put(MediaStore.Images.Media.TITLE, disp);
		        values.put(MediaStore.Images.Media.DESCRIPTION, new StringBuilder().append(getString(R.string.app_name)).append(" snapshot -")
                        .append(disp).toString());
		        values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, new StringBuilder().append(getString(R.string.app_name)).append(" snapshot").toString());
		        
		        values.put(MediaStore.Images.Media.BUCKET_ID, Integer.valueOf(UNIQUE_BUCKET_ID));
		        values.put(MediaStore.Images.Media.DATE_TAKEN, Long.valueOf(System.currentTimeMillis()));        
		        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			
		        // Store the image
		        Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		        
		        try {
		        	outStream = getContentResolver().openOutputStream(uri);
				} catch (FileNotFoundException e) {
					MyStaticObject.println("Exception while writing image");
					e.printStackTrace();
					return;
				}
				
		        bm.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
		        
				try {
					outStream.close();
					// This path skips the media scanner, so the saved-snapshot toast is sent
					// through the handler right after the stream closes.
					mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_SHORT_TOAST, R.string.snapshot_save, 0));
					m_soundPlayer.play(this, Uri.parse("android.resource://"+ getApplicationContext().getPackageName() +"/" + R.raw.normal_camera_shutter), false, AudioManager.STREAM_MUSIC);
				} catch (IOException e) {
					MyStaticObject.println("Exception while writing image");
					e.printStackTrace();
				}
			}
		}	
	}
	
	@Override
	public void loggedIn() {
		
	}
	
	@Override
	public void loggedOut(int status, String msg) {
		// Status 1 closes the screen through the handler, which shows the other-machine message
		// and finishes the activity.
		if (status == 1) {
			// login on another machine
			mSmallUIHandler.sendMessage(mSmallUIHandler.obtainMessage(SMALLUI_GOT_KICKOUT));
		}
	}
	
	/**
	 * Used by SmallUIHandler, which holds only a weak reference and must read and clear the dialog
	 * through these methods.
	 */
	public ProgressDialog getRunningDialog() {
		return m_Dlg;
	}
	
	public void setRunningDialog(ProgressDialog runningDialog) {
		m_Dlg = runningDialog;
	}
	
	public void setPaused(boolean paused) {
		m_isPaused = paused;
	}	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);         
    }		

	@Override
	protected void onSaveInstanceState(Bundle outState )
	{
		super.onSaveInstanceState( outState );
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle inState )
	{
		super.onRestoreInstanceState( inState );
	}
	
	@Override
	public void scanMedia(String fileName) {
		startMediaScanner(fileName, R.string.record_save);
	}
	
	private void startMediaScanner(String fileName, int stringResourceID) {
		try {
			if (fileName != null && fileName.length() > 0) {
				final String szFile = fileName;
				final int stringID = stringResourceID;
				m_mediaScanner = null;
				// The connection is asynchronous: connect triggers onMediaScannerConnected, which
				// scans the file. When the scan of that same path completes, the toast is shown on
				// the UI thread and the connection is closed. The field must be assigned before
				// connect, because both callbacks read it.
				m_mediaScanner = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
				        @Override
						public void onMediaScannerConnected() {
				            m_mediaScanner.scanFile(szFile, null);
				        }

				        @Override
						public void onScanCompleted(String path, Uri uri) {
				        	if (path.equals(szFile)) {
				        		runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(getApplicationContext(), stringID, Toast.LENGTH_SHORT).show();	
									}
								});				        		
				        		m_mediaScanner.disconnect();
				        	}
				        }
				});
				m_mediaScanner.connect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	private void startRecordTimer(boolean flag) {
		try {
			if (flag) {
				// Starting resets both timers, so repeated starts never stack: a two-minute limit
				// and a one-second tick that restarts the clock at "0:00".
				m_recHandler.removeCallbacks(m_recTimeoutTask);
				m_recHandler.postDelayed(m_recTimeoutTask, 120000);
				m_oneSecCount = 0;
				m_recTimeTextView.setText("0:00");
				m_oneSecHandler.removeCallbacks(m_oneSecTimeoutTask);
				m_oneSecHandler.postDelayed(m_oneSecTimeoutTask, 1000);			
			} else {
				m_oneSecHandler.removeCallbacks(m_oneSecTimeoutTask);
				m_recHandler.removeCallbacks(m_recTimeoutTask);
			}
		} catch (Exception e) {
			
		}
	}
	
	private Runnable m_recTimeoutTask = new Runnable() {
		public void run() {		
			// When the two-minute limit is reached during a recording, the recording stops through
			// the same toggle the record button uses.
			if (m_isRecording) {
				Toast.makeText(getApplicationContext(), R.string.stop_record_after_limit, Toast.LENGTH_SHORT).show();
				doRecording();
			}
		}
	};
	private Handler  m_recHandler 		= new Handler();
	
	private Runnable m_oneSecTimeoutTask = new Runnable() {
		public void run() {		
			m_oneSecCount++;
			// Formats elapsed seconds as minutes:seconds with a two-digit seconds part. Example: 5
			// gives "0:05" and 75 gives "1:15". It reposts itself every second until
			// startRecordTimer(false) removes it.
			int minute = m_oneSecCount / 60;
			int second = m_oneSecCount % 60;
			String str = minute + ":";
			if (second < 10) {
				str += "0" + second;
			} else {
				str += second;
			}
			
			m_recTimeTextView.setText(str);
			m_oneSecHandler.postDelayed(this, 1000);
		}
	};	
	private Handler  m_oneSecHandler 	= new Handler();
	private int m_oneSecCount 			= 0;

}
