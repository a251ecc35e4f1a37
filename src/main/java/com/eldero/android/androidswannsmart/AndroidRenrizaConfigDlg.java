/*
 * Builds and runs a camera settings dialog for one device id. The constructor copies the device's
 * current state from the contact manager's VideoDeviceInfo into a ConfigureDevStruct, or shows a
 * not-online alert and leaves the struct at its declared defaults. show() inflates the layout,
 * stores each control in that same struct, fills spinners and seek bars from the loaded values and
 * hides sections the device cannot use. When OK is pressed, the handler reads the controls back
 * into the struct, applies them to a freshly fetched VideoDeviceInfo, and sends a "+"-joined
 * modify command, plus a Bambino switch and a cloud push command where they apply.
 */
package com.eldero.android.androidswannsmart;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.renriza.im.ContactManager;
import com.renriza.im.VideoDeviceInfo;
import com.renriza.im.VideoDeviceInfo.CloudServiceType;
import com.renriza.im.VideoDeviceInfo.SettingValueType;
import com.renriza.im.VideoDeviceInfo.StreamType;

import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Holds the context, device id, created dialog and the shared ConfigureDevStruct; the constructor
 * fills the struct's values, show() adds its widget references, and the OK listener reads both.
 */
public class AndroidRenrizaConfigDlg {
	/**
	 * Takes a snapshot of the device's settings so that show() can build its controls without
	 * querying the device again. If no VideoDeviceInfo exists for the id, only an alert is shown,
	 * and every struct field keeps the default given in ConfigureDevStruct.
	 */
	public AndroidRenrizaConfigDlg(Context context, String strContactId){
		m_ctx = context;
		m_devId = strContactId;
		
		// The contact manager comes from the MyStaticObject singleton; the OK handler looks it up
		// the same way again, at click time.
		ContactManager contactMgr = MyStaticObject.getInstance().getContactManager();
		VideoDeviceInfo vdi = contactMgr.getVideoDeviceInfo(m_devId);
		
		if (vdi == null) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(m_ctx);
			dlg.setTitle(R.string.main_title).setMessage(R.string.camera_is_not_online_no_config).setPositiveButton(R.string.close_button_title,null).show();
		} else {
			// Capability flags are copied first. show() uses them to enable or disable controls,
			// and the OK handler uses them to choose which IR code set applies.
			m_configureDevObj.m_isAudioOn = vdi.isMicEnabled();
			m_configureDevObj.m_irMode = vdi.getIRMode();
			m_configureDevObj.m_isIPCam = vdi.isIPCam();
			m_configureDevObj.m_hasMic = vdi.hasMic();
			m_configureDevObj.m_isBambino = vdi.isBambino();
			m_configureDevObj.m_canShowIR = vdi.canShowIR();
			m_configureDevObj.m_isCompro = vdi.isCompro();
			m_configureDevObj.m_isKerby = vdi.isKerby();
			m_configureDevObj.m_devId = m_devId;
			
			m_configureDevObj.m_mobileCodecStr = vdi.getMobileCodecStr();
			m_configureDevObj.m_nMobileCodec = vdi.getMobileCodec();			
			// For each stream the minimum, maximum and current values are read separately. The FPS
			// spinners list the range from min to max and preselect the current value, and the
			// quality seek bars are offset by their minimum.
			m_configureDevObj.m_fpsMobileMin = vdi.getFPS(SettingValueType.SETTING_VALUE_MIN, StreamType.STREAM_MOBILE);
			m_configureDevObj.m_fpsMobileMax = vdi.getFPS(SettingValueType.SETTING_VALUE_MAX, StreamType.STREAM_MOBILE);
			m_configureDevObj.m_fpsMobile = vdi.getFPS(SettingValueType.SETTING_VALUE_CURRENT, StreamType.STREAM_MOBILE);
			m_configureDevObj.m_qtyMobileMin = vdi.getQuality(SettingValueType.SETTING_VALUE_MIN, StreamType.STREAM_MOBILE);
			m_configureDevObj.m_qtyMobileMax = vdi.getQuality(SettingValueType.SETTING_VALUE_MAX, StreamType.STREAM_MOBILE);
			m_configureDevObj.m_qtyMobile = vdi.getQuality(SettingValueType.SETTING_VALUE_CURRENT, StreamType.STREAM_MOBILE);

			m_configureDevObj.m_codecStr = vdi.getCodecStr();
			m_configureDevObj.m_nCodec = vdi.getCodec();
			m_configureDevObj.m_fpsMin = vdi.getFPS(SettingValueType.SETTING_VALUE_MIN, StreamType.STREAM_REGULAR);
			m_configureDevObj.m_fpsMax = vdi.getFPS(SettingValueType.SETTING_VALUE_MAX, StreamType.STREAM_REGULAR);
			m_configureDevObj.m_fps = vdi.getFPS(SettingValueType.SETTING_VALUE_CURRENT, StreamType.STREAM_REGULAR);
			m_configureDevObj.m_qtyMin = vdi.getQuality(SettingValueType.SETTING_VALUE_MIN, StreamType.STREAM_REGULAR);
			m_configureDevObj.m_qtyMax = vdi.getQuality(SettingValueType.SETTING_VALUE_MAX, StreamType.STREAM_REGULAR);
			m_configureDevObj.m_qty = vdi.getQuality(SettingValueType.SETTING_VALUE_CURRENT, StreamType.STREAM_REGULAR);
                        // The regular stream's size list and current index feed the size spinner
                        // directly. Its index must point into mRegularVideoSizes for the
                        // preselection in show() to be correct.
                        m_configureDevObj.mRegularVideoSizeIndex = vdi.getCurrentVideoSizeIndex(StreamType.STREAM_REGULAR);
			m_configureDevObj.mRegularVideoSizes = vdi.getVideoSizes(StreamType.STREAM_REGULAR);

			m_configureDevObj.m_isMobileWatch = vdi.isMobileWatch();
			m_configureDevObj.m_isMDEnabled = vdi.isMDEnabled();
			m_configureDevObj.m_nMDLevel = vdi.nMDLevel();
			m_configureDevObj.m_nMDThreshold = vdi.nMDThreshold();
			m_configureDevObj.m_isMDPush = vdi.isMDPush();
			m_configureDevObj.m_isMDRec = vdi.isMDRec();
			
			// Cloud fields are loaded here so that the OK handler can compare the edited toggles
			// and sensitivity against them.
			m_configureDevObj.mCloudServiceType = vdi.getCloudServiceType();
			m_configureDevObj.mCloudMDEnabled = vdi.getCloudMDEnabled();
			m_configureDevObj.mCloudMDEmailNotify = vdi.getCloudMDEmailNotify();
			m_configureDevObj.mCloudMDPhoneNotify = vdi.getCloudMDPhoneNotify();
			m_configureDevObj.mCloudMDSensitivity = vdi.getCloudMDSensitivity();
                        
                        // m_rotationFeature is a bit mask of supported orientations, and
                        // m_rotation is the current one as a code from 1 to 4. show() turns both
                        // into spinner entries.
                        m_configureDevObj.m_rotationFeature = vdi.getRotationFeature();
                        m_configureDevObj.m_rotation = vdi.getRotation();

			// The regular section is hidden only when the stream has no adjustable FPS, no
			// adjustable quality, only one format and only one size. If any one of them can
			// change, the flag stays true.
			if ( !vdi.hasAdjustableFPS(StreamType.STREAM_REGULAR) &&
					 !vdi.hasAdjustableQuality(StreamType.STREAM_REGULAR) &&
					 !vdi.hasMultiVideoFormats(StreamType.STREAM_REGULAR) &&
					 !vdi.hasMultiVideoSizes(StreamType.STREAM_REGULAR))
				{
					m_configureDevObj.m_canShowRegularConfig = false;
				}
			// The same four-way test is applied to the mobile stream. Hiding this section also
			// keeps the OK handler from sending the mobile codec, FPS and quality keys.
			if (!vdi.hasAdjustableFPS(StreamType.STREAM_MOBILE) &&
					!vdi.hasAdjustableQuality(StreamType.STREAM_MOBILE) &&
					!vdi.hasMultiVideoFormats(StreamType.STREAM_MOBILE) &&
					!vdi.hasMultiVideoSizes(StreamType.STREAM_MOBILE))
				{
					m_configureDevObj.m_canShowMobileConfig = false;
				}
		}
	}
	
	/**
	 * Inflates the settings layout, fills it from m_configureDevObj and shows it nearly full
	 * screen. Any exception thrown while the dialog is being built is caught at the end and
	 * printed, and in that case no dialog appears.
	 */
	public void show()
	{
		try {
			LayoutInflater inflater = (LayoutInflater)m_ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout is inflated with no parent, because it becomes the AlertDialog's custom
			// view further down.
			View vLayout = inflater.inflate(R.layout.configuredev, null);
		
			ToggleButton audioOnOffBtn = (ToggleButton)vLayout.findViewById(R.id.AudioOnOffBtn);
			audioOnOffBtn.setChecked(m_configureDevObj.m_isAudioOn);
			// Without a microphone the toggle still shows the loaded state but cannot be changed,
			// so OK sends back that same value.
			if ( !m_configureDevObj.m_hasMic )
				audioOnOffBtn.setEnabled(false);
			
			RadioButton  irAutoRB = (RadioButton)vLayout.findViewById(R.id.IRAutoRadioButton);
			RadioButton  irOnRB = (RadioButton)vLayout.findViewById(R.id.IROnRadioButton);
			RadioButton  irOffRB = (RadioButton)vLayout.findViewById(R.id.IROffRadioButton);
                        TextView rotationTextView = (TextView) vLayout.findViewById(R.id.RotationTextView);
                        Spinner rotationSpinner = (Spinner) vLayout.findViewById(R.id.RotationSpinner);
			TextView regularSep = (TextView)vLayout.findViewById(R.id.REGULARSepTextView);
			LinearLayout regularLayout = (LinearLayout)vLayout.findViewById(R.id.REGULARRoundLayout);
			Spinner fpsSpinner = (Spinner)vLayout.findViewById(R.id.FpsSpinner);
			SeekBar qtySeek = (SeekBar)vLayout.findViewById(R.id.QtySeek);
                        Spinner sizeSpinner = (Spinner)vLayout.findViewById(R.id.SizeSpinner);
			TextView mobileSep = (TextView)vLayout.findViewById(R.id.MOBILESepTextView);
			LinearLayout mobileLayout = (LinearLayout)vLayout.findViewById(R.id.MOBILERoundLayout);
			Spinner codecMobileSpinner = (Spinner)vLayout.findViewById(R.id.CodecMobileSpinner);
			Spinner fpsMobileSpinner = (Spinner)vLayout.findViewById(R.id.FpsMobileSpinner);
			SeekBar qtyMobileSeek = (SeekBar)vLayout.findViewById(R.id.QtyMobileSeek);
			TextView cloudDVRSep = (TextView)vLayout.findViewById(R.id.DVRSepTextView);
			LinearLayout cloudDVRLayout = (LinearLayout)vLayout.findViewById(R.id.DVRRoundLayout);
			TextView cloudDVRTrialTextView = (TextView)vLayout.findViewById(R.id.DVRTrialTextView);
			Button cloudDVRTrialBtn = (Button)vLayout.findViewById(R.id.DVRTrialBtn);
			TextView cloudDVREmailTextView = (TextView)vLayout.findViewById(R.id.DVREmailTextView);
			ToggleButton cloudDVREmailBtn = (ToggleButton)vLayout.findViewById(R.id.DVREmailBtn);
			TextView cloudDVRPhoneTextView = (TextView)vLayout.findViewById(R.id.DVRPhoneTextView);
			ToggleButton cloudDVRPhoneBtn = (ToggleButton)vLayout.findViewById(R.id.DVRPhoneBtn);
			TextView cloudDVREnabledTextView = (TextView)vLayout.findViewById(R.id.DVREnableTextView);
			ToggleButton cloudDVREnabledBtn = (ToggleButton)vLayout.findViewById(R.id.DVREnableBtn);
			TextView cloudDVRSensTextView = (TextView)vLayout.findViewById(R.id.DVRSensTextView);
			SeekBar cloudDVRSensSeek = (SeekBar)vLayout.findViewById(R.id.DVRSensSeek);
			LinearLayout cloudDVRInnerLayout = (LinearLayout)vLayout.findViewById(R.id.ConfigureDevCloudDVRInnerLayout);
			
			// Each control is stored in the struct so that the anonymous OK listener and the cloud
			// toggle listener can reach them after show() returns.
			m_configureDevObj.audioOnOffBtn = audioOnOffBtn;
			m_configureDevObj.irAutoRB = irAutoRB;
			m_configureDevObj.irOnRB = irOnRB;
			m_configureDevObj.irOffRB = irOffRB;
                        m_configureDevObj.rotationTextView = rotationTextView;
                        m_configureDevObj.rotationSpinner = rotationSpinner;
			m_configureDevObj.regularSep = regularSep;
			m_configureDevObj.regularLayout = regularLayout;
			m_configureDevObj.fpsSpinner = fpsSpinner;
			m_configureDevObj.qtySeek = qtySeek;
                        m_configureDevObj.sizeSpinner = sizeSpinner;
			m_configureDevObj.mobileSep = mobileSep;
			m_configureDevObj.mobileLayout = mobileLayout;
			m_configureDevObj.codecMobileSpinner = codecMobileSpinner;
			m_configureDevObj.fpsMobileSpinner = fpsMobileSpinner;
			m_configureDevObj.qtyMobileSeek = qtyMobileSeek;
			m_configureDevObj.cloudDVRSep = cloudDVRSep;
			m_configureDevObj.cloudDVRLayout = cloudDVRLayout;
			m_configureDevObj.cloudDVRTrialTextView = cloudDVRTrialTextView;
			m_configureDevObj.cloudDVRTrialBtn = cloudDVRTrialBtn;
			m_configureDevObj.cloudDVREmailTextView = cloudDVREmailTextView;
			m_configureDevObj.cloudDVREmailBtn = cloudDVREmailBtn;
			m_configureDevObj.cloudDVRPhoneTextView = cloudDVRPhoneTextView;
			m_configureDevObj.cloudDVRPhoneBtn = cloudDVRPhoneBtn;
			m_configureDevObj.cloudDVREnabledTextView = cloudDVREnabledTextView;
			m_configureDevObj.cloudDVREnabledBtn = cloudDVREnabledBtn;
			m_configureDevObj.cloudDVRSensTextView = cloudDVRSensTextView;
			m_configureDevObj.cloudDVRSensSeek = cloudDVRSensSeek;
			m_configureDevObj.cloudDVRInnerLayout = cloudDVRInnerLayout;

			// IR display codes differ by device type. IP cameras use 0 off, 1 on and any other
			// value auto. Bambino uses 3 off, 2 on and any other value auto. An IP camera that
			// neither can show IR nor is Kerby gets all three buttons disabled and none checked,
			// just like devices of any other type.
			if (m_configureDevObj.m_isIPCam) {
				if (!m_configureDevObj.m_canShowIR && !m_configureDevObj.m_isKerby) {
					irAutoRB.setEnabled(false);
					irOnRB.setEnabled(false);
					irOffRB.setEnabled(false);
				} else {
					if (m_configureDevObj.m_irMode == 0) {
						irOffRB.setChecked(true);
					} else if (m_configureDevObj.m_irMode == 1) {
						irOnRB.setChecked(true);
					} else {
						irAutoRB.setChecked(true);
					}
				}
			} else if (m_configureDevObj.m_isBambino) {
				if (m_configureDevObj.m_irMode == 3) {	// manual off
					irOffRB.setChecked(true);
				} else if (m_configureDevObj.m_irMode == 2) { // manual on
					irOnRB.setChecked(true);
				} else {
					irAutoRB.setChecked(true);
				}
			} else {
				irAutoRB.setEnabled(false);
				irOnRB.setEnabled(false);
				irOffRB.setEnabled(false);
			}

			// The separator and its section are hidden together with GONE, so the layout closes up
			// the space they would take.
			if ( ! m_configureDevObj.m_canShowRegularConfig) {
				regularSep.setVisibility(View.GONE);
				regularLayout.setVisibility(View.GONE);
			}
			if ( ! m_configureDevObj.m_canShowMobileConfig) {
				mobileSep.setVisibility(View.GONE);
				mobileLayout.setVisibility(View.GONE);
			}
                        
			// rotation feature bits: 1 regular, 2 mirror, 4 mirror + vflip, 8 vflip
			if (m_configureDevObj.m_rotationFeature != 0){
                        	// Only the orientations whose bits are set get an entry, in the fixed
                        	// order Regular, Mirror, Mirror + VFlip, VFlip. For example, a mask of
                        	// 5 (1 and 4) yields ["Regular", "Mirror + VFlip"].
                        	ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<CharSequence>(m_ctx, android.R.layout.simple_spinner_item);
                        	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        	if ((m_configureDevObj.m_rotationFeature & 1) == 1) {
                            		spinnerArrayAdapter.add("Regular");
                        	}
                        	if ((m_configureDevObj.m_rotationFeature & 2) == 2) {
                            		spinnerArrayAdapter.add("Mirror");
                        	}
                        	if ((m_configureDevObj.m_rotationFeature & 4) == 4) {
                            		spinnerArrayAdapter.add("Mirror + VFlip");
                        	}
                        	if ((m_configureDevObj.m_rotationFeature & 8) == 8) {
                            		spinnerArrayAdapter.add("VFlip");
                        	}
                        	rotationSpinner.setAdapter(spinnerArrayAdapter);
                        	// Making the selection
                        	for (int i = 0; i < rotationSpinner.getCount(); i++){    
                            		String rotationStr = (String) rotationSpinner.getItemAtPosition(i);
                            		if(rotationStr.equalsIgnoreCase("Regular")) {
                                		if (m_configureDevObj.m_rotation == 1) {
                                    			rotationSpinner.setSelection(i);
                                    			break;
                                		}
                            		} 
                            		if(rotationStr.equalsIgnoreCase("Mirror")) {
                                		if (m_configureDevObj.m_rotation == 2) {
                                    			rotationSpinner.setSelection(i);
                                    			break;
                                		}
                            		}
                            		if(rotationStr.equalsIgnoreCase("Mirror + VFlip")) {
                                		if (m_configureDevObj.m_rotation == 3) {
                                    			rotationSpinner.setSelection(i); 
                                    			break;
                                		}
                            		} 
                            		if(rotationStr.equalsIgnoreCase("VFlip")) {
                                		if (m_configureDevObj.m_rotation == 4 ){
                                    			rotationSpinner.setSelection(i);
                                    			break;
                                		}
                            		} 
                        	}
                        }
                        else {
				// With a mask of 0 the spinner is hidden and has no adapter, so in the OK handler
				// getSelectedItem() returns null and the loaded m_rotation is sent unchanged.
				rotationTextView.setVisibility(View.GONE);
                    		rotationSpinner.setVisibility(View.GONE);
                        }

			// The cloud section has three states. When the service has never run, only the trial
			// button is usable. When it is running, the notify and enable toggles and the
			// sensitivity bar are shown. Any other type hides the whole section, separator
			// included.
			switch (m_configureDevObj.mCloudServiceType) {
			case CLOUD_SERVICE_NEVER_RAN:
				cloudDVRTrialBtn.setEnabled(true);
				// The trial listener sends the trial request and then dismisses m_dlg. m_dlg is
				// assigned only after this switch, but it is set before any click can occur.
				cloudDVRTrialBtn.setOnClickListener(m_trialBtnListener);
				
				cloudDVREmailBtn.setEnabled(false);
				cloudDVRPhoneBtn.setEnabled(false);
				cloudDVREnabledBtn.setEnabled(false);

				cloudDVRSensSeek.setEnabled(false);
				
				m_configureDevObj.cloudDVRTrialTextView.setVisibility(View.VISIBLE);
				m_configureDevObj.cloudDVRTrialBtn.setVisibility(View.VISIBLE);
				// INVISIBLE, not GONE, keeps these rows' space in the layout while the trial row
				// is shown.
				m_configureDevObj.cloudDVREnabledTextView.setVisibility(View.INVISIBLE);
				m_configureDevObj.cloudDVREnabledBtn.setVisibility(View.INVISIBLE);
				m_configureDevObj.cloudDVREmailTextView.setVisibility(View.INVISIBLE);
				m_configureDevObj.cloudDVREmailBtn.setVisibility(View.INVISIBLE);
				m_configureDevObj.cloudDVRPhoneTextView.setVisibility(View.INVISIBLE);
				m_configureDevObj.cloudDVRPhoneBtn.setVisibility(View.INVISIBLE);
				m_configureDevObj.cloudDVRSensTextView.setVisibility(View.INVISIBLE);
				m_configureDevObj.cloudDVRSensSeek.setVisibility(View.INVISIBLE);
				
				break;
			case CLOUD_SERVICE_RUNNING:
				cloudDVRTrialBtn.setEnabled(false);
				
				cloudDVREmailBtn.setEnabled(true);
				cloudDVRPhoneBtn.setEnabled(true);
				cloudDVREnabledBtn.setEnabled(true);

				cloudDVRSensSeek.setEnabled(true);
				// Sensitivity runs from 1 to 5 and maps to progress 0 to 4. For example,
				// sensitivity 3 gives progress 2, and the OK handler adds 1 back.
				cloudDVRSensSeek.setMax(4);
				cloudDVRSensSeek.setProgress(m_configureDevObj.mCloudMDSensitivity - 1);
				
				m_configureDevObj.cloudDVRTrialTextView.setVisibility(View.GONE);
				m_configureDevObj.cloudDVRTrialBtn.setVisibility(View.GONE);
				m_configureDevObj.cloudDVREnabledTextView.setVisibility(View.VISIBLE);
				m_configureDevObj.cloudDVREnabledBtn.setVisibility(View.VISIBLE);
				m_configureDevObj.cloudDVREmailTextView.setVisibility(View.VISIBLE);
				m_configureDevObj.cloudDVREmailBtn.setVisibility(View.VISIBLE);
				m_configureDevObj.cloudDVRPhoneTextView.setVisibility(View.VISIBLE);
				m_configureDevObj.cloudDVRPhoneBtn.setVisibility(View.VISIBLE);
				m_configureDevObj.cloudDVRSensTextView.setVisibility(View.VISIBLE);
				m_configureDevObj.cloudDVRSensSeek.setVisibility(View.VISIBLE);
				
				m_configureDevObj.cloudDVREnabledBtn.setChecked(m_configureDevObj.mCloudMDEnabled);
				m_configureDevObj.cloudDVREmailBtn.setChecked(m_configureDevObj.mCloudMDEmailNotify);
				m_configureDevObj.cloudDVRPhoneBtn.setChecked(m_configureDevObj.mCloudMDPhoneNotify);
				// The inner layout follows the enable toggle, both here for the loaded state and
				// in the listener below for later changes.
				m_configureDevObj.cloudDVRInnerLayout.setVisibility(m_configureDevObj.mCloudMDEnabled ? View.VISIBLE : View.INVISIBLE);
				
				// This listener is attached only in the running state. In the other states the
				// inner layout keeps the visibility the layout file gives it.
				m_configureDevObj.cloudDVREnabledBtn.setOnCheckedChangeListener(new OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton btnView, boolean isChecked) {
						try {
							m_configureDevObj.cloudDVRInnerLayout.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
						} catch (Exception e) {
							
						}
					}
				});
				break;
			case CLOUD_SERVICE_NOT_SUPPORTED:
			default:
				// Only the not-supported and default cases hide the separator and outer layout.
				// The never-ran case keeps them visible so that the trial row can be seen.
				m_configureDevObj.cloudDVRTrialTextView.setVisibility(View.GONE);
				m_configureDevObj.cloudDVRTrialBtn.setVisibility(View.GONE);
				m_configureDevObj.cloudDVRSep.setVisibility(View.GONE);
				m_configureDevObj.cloudDVRLayout.setVisibility(View.GONE);
			
				break;
			}

			// mobile mode
			{
				ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<CharSequence>(m_ctx, android.R.layout.simple_spinner_item);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				// The mobile codec list arrives as one string separated by colons. For example,
				// "MPEG4:H264" gives two entries in that order.
				StringTokenizer st = new StringTokenizer(m_configureDevObj.m_mobileCodecStr, ":");
				while(st.hasMoreTokens())
					spinnerArrayAdapter.add(st.nextToken());
				codecMobileSpinner.setAdapter(spinnerArrayAdapter);
				// Making the selection
				for (int i = 0; i < codecMobileSpinner.getCount(); i++){    
					String codecStr =  (String) codecMobileSpinner.getItemAtPosition(i);
					if(codecStr.equalsIgnoreCase("MPEG4")) {
						if (m_configureDevObj.m_nMobileCodec == 1) {
							codecMobileSpinner.setSelection(i);
							break;
						}
					} 
					if(codecStr.equalsIgnoreCase("MJPEG")) {
						if (m_configureDevObj.m_nMobileCodec == 2) {
							codecMobileSpinner.setSelection(i);
							break;
						}
					}
					if(codecStr.equalsIgnoreCase("H264")) {
						if (m_configureDevObj.m_nMobileCodec == 3) {
							codecMobileSpinner.setSelection(i); 
							break;
						}
					} 
				}


				// The adapter holds Doubles, because the entries for Compro include fractional
				// rates. The OK handler casts the selected item straight back to Double.
				ArrayAdapter<Double> fpsArrayAdapter = new ArrayAdapter<Double>(m_ctx, android.R.layout.simple_spinner_item);
				fpsArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				int selectedMobileFPSIndex = 0;
				int mobileStartFPSIndex = 0;
				if (!m_configureDevObj.m_isCompro) {
					// For other devices, every whole rate from the truncated minimum up to the
					// maximum is listed. For example, min 1, max 7 and current 5 list 1 through 7
					// and select index 4. A current value that is not one of these whole numbers
					// leaves index 0 selected.
					for (int i=(int)m_configureDevObj.m_fpsMobileMin; i<= m_configureDevObj.m_fpsMobileMax; i++, mobileStartFPSIndex++) {
						fpsArrayAdapter.add((double)i);
						if (m_configureDevObj.m_fpsMobile == i)
							selectedMobileFPSIndex = mobileStartFPSIndex;
					}
				} else {
					// Compro devices get a fixed list of seven rates, whatever their reported
					// minimum and maximum.
					fpsArrayAdapter.add(5.0); 
 					fpsArrayAdapter.add(7.5); 
 					fpsArrayAdapter.add(10.0); 
 					fpsArrayAdapter.add(15.0); 
 					fpsArrayAdapter.add(20.0); 
 					fpsArrayAdapter.add(25.0); 
 					fpsArrayAdapter.add(30.0);
 					
					// The current rate is compared for exact equality with each listed value. A
					// rate outside the list leaves selection 0, which is 5.0.
					if (m_configureDevObj.m_fpsMobile ==  5.0) { selectedMobileFPSIndex = 0;} 
					else if (m_configureDevObj.m_fpsMobile ==  7.5) { selectedMobileFPSIndex = 1;} 
					else if (m_configureDevObj.m_fpsMobile ==  10.0) { selectedMobileFPSIndex = 2;} 
					else if (m_configureDevObj.m_fpsMobile ==  15.0) { selectedMobileFPSIndex = 3;} 
					else if (m_configureDevObj.m_fpsMobile ==  20.0) { selectedMobileFPSIndex = 4;} 
					else if (m_configureDevObj.m_fpsMobile ==  25.0) { selectedMobileFPSIndex = 5;} 
					else if (m_configureDevObj.m_fpsMobile ==  30.0) { selectedMobileFPSIndex = 6;} 
				}
				fpsMobileSpinner.setAdapter(fpsArrayAdapter);
				fpsMobileSpinner.setSelection(selectedMobileFPSIndex);
			}

			// regular mode
			{
				// The regular stream repeats the mobile FPS logic, with its own range and its own
				// current value.
				ArrayAdapter<Double> spinnerArrayAdapter = new ArrayAdapter<Double>(m_ctx, android.R.layout.simple_spinner_item);
				spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				int selFPSIndex = 0;
				int startFPSIndex = 0;
				if (!m_configureDevObj.m_isCompro) {
					for (int i=(int)m_configureDevObj.m_fpsMin; i<= m_configureDevObj.m_fpsMax; i++, startFPSIndex++) {
						spinnerArrayAdapter.add((double)i);
						if (m_configureDevObj.m_fps == i)
							selFPSIndex = startFPSIndex;
					}
				} else {
					spinnerArrayAdapter.add(5.0); 
 					spinnerArrayAdapter.add(7.5); 
 					spinnerArrayAdapter.add(10.0); 
 					spinnerArrayAdapter.add(15.0); 
 					spinnerArrayAdapter.add(20.0); 
 					spinnerArrayAdapter.add(25.0); 
 					spinnerArrayAdapter.add(30.0);
 					
					if (m_configureDevObj.m_fps ==  5.0) { selFPSIndex = 0;} 
					else if (m_configureDevObj.m_fps ==  7.5) { selFPSIndex = 1;} 
					else if (m_configureDevObj.m_fps ==  10.0) { selFPSIndex = 2;} 
					else if (m_configureDevObj.m_fps ==  15.0) { selFPSIndex = 3;} 
					else if (m_configureDevObj.m_fps ==  20.0) { selFPSIndex = 4;} 
					else if (m_configureDevObj.m_fps ==  25.0) { selFPSIndex = 5;} 
					else if (m_configureDevObj.m_fps ==  30.0) { selFPSIndex = 6;} 
				}
				fpsSpinner.setAdapter(spinnerArrayAdapter);
				fpsSpinner.setSelection(selFPSIndex);
			}

			// Seek bars start at 0, so both the maximum and the progress are shifted by the
			// stream's minimum. For example, min 1, max 100 and quality 100 give max 99 and
			// progress 99. The OK handler adds the minimum back.
			qtyMobileSeek.setMax(m_configureDevObj.m_qtyMobileMax - m_configureDevObj.m_qtyMobileMin);
			qtyMobileSeek.setProgress(m_configureDevObj.m_qtyMobile- m_configureDevObj.m_qtyMobileMin);

			qtySeek.setMax(m_configureDevObj.m_qtyMax- m_configureDevObj.m_qtyMin);
			qtySeek.setProgress(m_configureDevObj.m_qty- m_configureDevObj.m_qtyMin);

                        // regular mode video sizes
                        {
                            ArrayAdapter<CharSequence> spinnerArrayAdapter = new ArrayAdapter<CharSequence>(m_ctx, android.R.layout.simple_spinner_item);
                            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            // The entries are taken straight from the device's size strings, and
                            // the index read in the constructor selects one of them.
                            String[] sizes = m_configureDevObj.mRegularVideoSizes;
                            for (int i = 0; i < sizes.length; ++i) {
                                spinnerArrayAdapter.add(sizes[i]); 
                            }
                            sizeSpinner.setAdapter(spinnerArrayAdapter);
                            sizeSpinner.setSelection(m_configureDevObj.mRegularVideoSizeIndex);
                        }

			// The negative button has no listener, so Cancel only closes the dialog and changes
			// nothing.
			AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(m_ctx);
			dlgBuilder.setTitle(R.string.config_camera);
			dlgBuilder.setView(vLayout);
			dlgBuilder.setNegativeButton(R.string.cancel_button_title, null);
			// Reads every control, updates the struct and vdi, and sends the resulting commands.
			// The modify command carries MICENABLED, ROTATE and LED_IR for IP cameras, plus the
			// regular and mobile keys when those sections are shown.
			dlgBuilder.setPositiveButton(R.string.ok_button_title, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// vdi is fetched again when OK is clicked, so the setters below act on the
					// contact manager's current VideoDeviceInfo for this id.
					ContactManager contactMgr = MyStaticObject.getInstance().getContactManager();
					VideoDeviceInfo vdi = contactMgr.getVideoDeviceInfo(m_devId);
					
					// Keys are joined with "+", and each append adds the separator only when the
					// string is already non-empty. For example:
					// "MICENABLED=1+LED_IR=2+ROTATE=1+SIZE=2+CD=3+FPS=5+QTY=80".
					String modifyDeviceString = "";

                                        // Only the number before the first "x" in the size label
                                        // is used, so "640x480" gives 640. If that parsing throws,
                                        // the width stays 320.
                                        String sizeStr = (String)m_configureDevObj.sizeSpinner.getSelectedItem();
                                        int sizeWidth = 320;
					try {
						StringTokenizer sizeST = new StringTokenizer(sizeStr, "x");
						sizeWidth = Integer.parseInt(sizeST.nextToken());
					}
					catch (Exception e) {
					}

					// The mobile codec is read from the spinner only when its section is shown.
					// Otherwise it keeps the value loaded by the constructor.
					if (m_configureDevObj.m_canShowMobileConfig) {
						String codecStr = (String)m_configureDevObj.codecMobileSpinner.getSelectedItem();
						if(codecStr.equalsIgnoreCase("MPEG4")) {
							m_configureDevObj.m_nMobileCodec = 1;
						} else if(codecStr.equalsIgnoreCase("MJPEG")) {
							m_configureDevObj.m_nMobileCodec = 2;
						} else if(codecStr.equalsIgnoreCase("H264")) {
							m_configureDevObj.m_nMobileCodec = 3;
						}
					}

					// Compro cameras at 640 pixels wide or more may not use H264 on both streams,
					// nor MPEG4 on both. Returning here sends nothing. m_nMobileCodec holds the
					// mobile spinner's choice, read above, or the loaded value when that section
					// is hidden.
					if ( m_configureDevObj.m_isCompro && sizeWidth >= 640) {
						if (m_configureDevObj.m_nCodec == 3 && m_configureDevObj.m_nMobileCodec == 3) {
							new AlertDialog.Builder(m_ctx).setTitle(R.string.main_title).setMessage(R.string.not_allow_same_h264).setPositiveButton(R.string.close_button_title,null).show();
							return;
						} else if (m_configureDevObj.m_nCodec == 1 && m_configureDevObj.m_nMobileCodec == 1) {						
							new AlertDialog.Builder(m_ctx).setTitle(R.string.main_title).setMessage(R.string.not_allow_same_mpeg4).setPositiveButton(R.string.close_button_title,null).show();
							return;
						}
					}

					// Audio is always sent, even when the toggle was disabled because there is no
					// mic. In that case the loaded value goes back out.
					m_configureDevObj.m_isAudioOn = m_configureDevObj.audioOnOffBtn.isChecked();

					if (modifyDeviceString.length() > 0)
						modifyDeviceString += "+";
					modifyDeviceString += "MICENABLED=" + (m_configureDevObj.m_isAudioOn ? "1" : "0");
					vdi.setMicEnabled(m_configureDevObj.m_isAudioOn);

					// The radio choice is turned back into the device's own IR codes. IP cameras
					// use 2 auto, 1 on and 0 off. Bambino uses 1 auto, 2 on and 3 off. Other
					// devices, and IP cameras with no button checked, keep the mode read at load.
					if (m_configureDevObj.m_isIPCam) {
						if (m_configureDevObj.irAutoRB.isChecked())
							m_configureDevObj.m_irMode = 2;
						else {
							if(m_configureDevObj.irOnRB.isChecked())
								m_configureDevObj.m_irMode = 1;
							else if(m_configureDevObj.irOffRB.isChecked())
								m_configureDevObj.m_irMode = 0;
						}
					} else if (m_configureDevObj.m_isBambino) {
						if (m_configureDevObj.irAutoRB.isChecked())
							m_configureDevObj.m_irMode = 1;
						else {
							if(m_configureDevObj.irOnRB.isChecked())
								m_configureDevObj.m_irMode = 2;
							else
								m_configureDevObj.m_irMode = 3;
						}
					}

					// LED_IR is sent only for IP cameras. A Bambino's IR mode goes out in the
					// separate switch command further down, while vdi.setIRMode records the mode
					// for every device.
					if (vdi.isIPCam()){
						if (modifyDeviceString.length() > 0)
							modifyDeviceString += "+";
						modifyDeviceString += "LED_IR=" + m_configureDevObj.m_irMode;
					}
					vdi.setIRMode(m_configureDevObj.m_irMode);

                                        // The selected label is mapped back to its code, as in
                                        // show(). If the spinner is hidden, or the label is
                                        // unknown, m_rotation keeps its loaded value, and ROTATE
                                        // is sent in either case.
                                        String newRotation = (String)m_configureDevObj.rotationSpinner.getSelectedItem();
                                        if(newRotation != null && newRotation.length() > 0)
                                        {
                                            if (newRotation.equalsIgnoreCase("Regular")) {
                                                 m_configureDevObj.m_rotation = 1; 
                                            }
                                            else if (newRotation.equalsIgnoreCase("Mirror")) {
                                                 m_configureDevObj.m_rotation = 2; 
                                            }
                                            else if (newRotation.equalsIgnoreCase("Mirror + VFlip")) {
                                                 m_configureDevObj.m_rotation = 3; 
                                            }
                                            else if (newRotation.equalsIgnoreCase("VFlip")) {
                                                 m_configureDevObj.m_rotation = 4; 
                                            }
                                        }

                                        if (modifyDeviceString.length() > 0)
						modifyDeviceString += "+";
                                        modifyDeviceString += "ROTATE=" + String.valueOf(m_configureDevObj.m_rotation);
                                        vdi.setRotation(m_configureDevObj.m_rotation);

					if (m_configureDevObj.m_canShowRegularConfig) {
                                                // The size is sent as an index that vdi derives from
                                                // the parsed width, not as the spinner position.
                                                int sizeIndex = vdi.getVideoSizeIndexFromWidth(sizeWidth, StreamType.STREAM_REGULAR);
						if (modifyDeviceString.length() > 0)
							modifyDeviceString += "+"; 
                                                modifyDeviceString += "SIZE=" + String.valueOf(sizeIndex);
                                                vdi.setCurrentVideoSizeIndex(sizeIndex, StreamType.STREAM_REGULAR);

						if (modifyDeviceString.length() > 0)
							modifyDeviceString += "+"; 
						// CD always carries the codec loaded in the constructor, since this dialog
						// has no control for the regular codec.
						modifyDeviceString += "CD=" + String.valueOf(m_configureDevObj.m_nCodec);
						vdi.setCodec(m_configureDevObj.m_nCodec);

						m_configureDevObj.m_fps = (Double)(m_configureDevObj.fpsSpinner.getSelectedItem());
						if (modifyDeviceString.length() > 0)
							modifyDeviceString += "+"; 
						// Other devices get the rate as a whole number (5.0 becomes "5"). Compro
						// gets the double as text, so 7.5 stays "7.5" and 10.0 is sent as "10.0".
						if (!vdi.isCompro())
							modifyDeviceString += "FPS=" + String.valueOf((int)m_configureDevObj.m_fps) ;
						else
							modifyDeviceString += "FPS=" + String.valueOf(m_configureDevObj.m_fps) ;
						vdi.setFps(m_configureDevObj.m_fps);
						// The seek bar's offset is undone here. Progress 79 with minimum 1 gives
						// quality 80.
						m_configureDevObj.m_qty= m_configureDevObj.qtySeek.getProgress() + m_configureDevObj.m_qtyMin;
						if (modifyDeviceString.length() > 0)
							modifyDeviceString += "+"; 
						modifyDeviceString += "QTY=" + String.valueOf(m_configureDevObj.m_qty);
						vdi.setQty(m_configureDevObj.m_qty);
					}

					if (m_configureDevObj.m_canShowMobileConfig) {
						if (modifyDeviceString.length() > 0)
							modifyDeviceString += "+";
						modifyDeviceString += "MCD=" + String.valueOf(m_configureDevObj.m_nMobileCodec);
						vdi.setMobileCodec(m_configureDevObj.m_nMobileCodec);

						m_configureDevObj.m_fpsMobile = (Double)(m_configureDevObj.fpsMobileSpinner.getSelectedItem());
						if (modifyDeviceString.length() > 0)
							modifyDeviceString += "+";
						// The same rule applies to the mobile rate: whole-number text for other
						// devices, double text for Compro.
						if (!vdi.isCompro())
							modifyDeviceString += "MFP=" + String.valueOf((int)m_configureDevObj.m_fpsMobile);
						else
							modifyDeviceString += "MFP=" + String.valueOf(m_configureDevObj.m_fpsMobile);
						vdi.setMobileFps(m_configureDevObj.m_fpsMobile);

						m_configureDevObj.m_qtyMobile = m_configureDevObj.qtyMobileSeek.getProgress() + m_configureDevObj.m_qtyMobileMin;
						if (modifyDeviceString.length() > 0)
							modifyDeviceString += "+"; 
						modifyDeviceString += "MQT=" + String.valueOf(m_configureDevObj.m_qtyMobile);
						vdi.setMobileQty(m_configureDevObj.m_qtyMobile);
					}

					// The modify command is sent before the Bambino and cloud commands.
					contactMgr.sendModifyDeviceCommand(m_devId, modifyDeviceString);
					
					// For a Bambino, the switch command is the device's Bambino index and the IR
					// mode, each followed by "|". Index 2 with mode 3 gives "2|3|".
					if (vdi.isBambino()) {
						String switchBambinoString = String.valueOf(vdi.getBambinoIndex());
						switchBambinoString += "|";
						switchBambinoString += m_configureDevObj.m_irMode;
						switchBambinoString += "|";
						contactMgr.sendSwitchBambinoCommand(m_devId, switchBambinoString);
					}
					
					boolean tmpDVREmail = m_configureDevObj.cloudDVREmailBtn.isChecked();
					boolean tmpDVRPhone = m_configureDevObj.cloudDVRPhoneBtn.isChecked();
					boolean tmpDVREnabl = m_configureDevObj.cloudDVREnabledBtn.isChecked();
					// The sensitivity is clamped to 1 through 5. Outside the running state the bar
					// was never given a maximum of 4, so its progress could fall outside that
					// range.
					int tmpDVRSens = m_configureDevObj.cloudDVRSensSeek.getProgress() + 1;
					
					if (tmpDVRSens < 1)  tmpDVRSens = 1;
					if (tmpDVRSens > 5)  tmpDVRSens = 5;
					
					// The struct's cloud fields take the control values whenever any one of them
					// differs from what was loaded. They are kept whatever the service type is.
					if (m_configureDevObj.mCloudMDEnabled == tmpDVREnabl
							&& m_configureDevObj.mCloudMDEmailNotify == tmpDVREmail
							&& m_configureDevObj.mCloudMDPhoneNotify == tmpDVRPhone
							&& m_configureDevObj.mCloudMDSensitivity == tmpDVRSens) {
						
					} else {
						m_configureDevObj.mCloudMDEnabled = tmpDVREnabl;
						m_configureDevObj.mCloudMDEmailNotify = tmpDVREmail;
						m_configureDevObj.mCloudMDPhoneNotify = tmpDVRPhone;
						m_configureDevObj.mCloudMDSensitivity = tmpDVRSens;
					}
					
					// The switch uses the service type vdi reports now, not the one loaded when
					// the dialog was built. Only the running state sends a push command.
					switch (vdi.getCloudServiceType()) {
					case CLOUD_SERVICE_RUNNING:
						{
							String cloudMDEnabledString;
							if (m_configureDevObj.mCloudMDEnabled) {
								cloudMDEnabledString = "enabled";
							} else {
								cloudMDEnabledString = "disabled";
							}
							String cloudMDEmailNotifyString;
							if (m_configureDevObj.mCloudMDEmailNotify) {
								cloudMDEmailNotifyString = "enabled";
							} else {
								cloudMDEmailNotifyString = "disabled";
							}
							String cloudMDPhoneNotifyString;
							if (m_configureDevObj.mCloudMDPhoneNotify) {
								cloudMDPhoneNotifyString = "enabled";
							} else {
								cloudMDPhoneNotifyString = "disabled";
							}

							String pushCommandString;
							// Fields go in the order email, phone, enabled, sensitivity. For
							// example, email on, phone off, enabled on and sensitivity 3 give
							// "enabled|disabled|enabled|3|". Locale.US keeps the digits of %d in
							// ASCII.
							final String pushCommandFormat = "%s|%s|%s|%d|";
							pushCommandString = String.format(Locale.US, pushCommandFormat, 
									cloudMDEmailNotifyString, 
									cloudMDPhoneNotifyString, 
									cloudMDEnabledString, 
									m_configureDevObj.mCloudMDSensitivity);
							vdi.setCloudMDEnabled(m_configureDevObj.mCloudMDEnabled);
							vdi.setCloudMDEmailNotify(m_configureDevObj.mCloudMDEmailNotify);
							vdi.setCloudMDPhoneNotify(m_configureDevObj.mCloudMDPhoneNotify);
							vdi.setCloudMDSensitivity(m_configureDevObj.mCloudMDSensitivity);
							
							contactMgr.sendPushCommand(m_devId, pushCommandString, VideoDeviceInfo.CloudServiceType.CLOUD_SERVICE_RUNNING);
						}
						
						break;
					case CLOUD_SERVICE_NEVER_RAN:
						break;
					case CLOUD_SERVICE_NOT_SUPPORTED:
					default:
						
						break;
					}
					
					// vdi, with every setter applied above, is passed back to the contact manager
					// once all the commands have been sent.
					contactMgr.updateDeviceInfo(m_devId, vdi);
				}
			});
			// The dialog is kept in m_dlg so that the trial button listener can dismiss it.
			m_dlg = dlgBuilder.create();
			
			WindowManager.LayoutParams lp = new WindowManager.LayoutParams(); 
			// Width and height are set on a copy of the window's own attributes, so every other
			// attribute keeps its value. The copy is applied after show().
			lp.copyFrom(m_dlg.getWindow().getAttributes()); 
						
			lp.width = WindowManager.LayoutParams.MATCH_PARENT; 
			lp.height = WindowManager.LayoutParams.MATCH_PARENT; 
			m_dlg.show(); 
			m_dlg.getWindow().setAttributes(lp); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A non-static inner class that holds both the values loaded in the constructor and the widget
	 * references set in show(). The OK handler reads the widgets and writes the results back into
	 * the value fields.
	 */
	class ConfigureDevStruct {
		ToggleButton audioOnOffBtn;
		RadioButton irAutoRB;
		RadioButton irOnRB;
		RadioButton irOffRB;
                TextView rotationTextView;
                Spinner rotationSpinner;
		TextView regularSep;
		LinearLayout regularLayout;
		Spinner fpsSpinner;
		SeekBar qtySeek;
                Spinner sizeSpinner;
		TextView mobileSep;
		LinearLayout mobileLayout;
		Spinner codecMobileSpinner;
		Spinner fpsMobileSpinner;
		SeekBar qtyMobileSeek;
		TextView cloudDVRSep;
		LinearLayout cloudDVRLayout;
		TextView cloudDVRTrialTextView;
		Button cloudDVRTrialBtn;
		TextView cloudDVREmailTextView;
		ToggleButton cloudDVREmailBtn;
		TextView cloudDVRPhoneTextView;
		ToggleButton cloudDVRPhoneBtn;
		TextView cloudDVREnabledTextView;
		ToggleButton cloudDVREnabledBtn;
		TextView cloudDVRSensTextView;
		SeekBar cloudDVRSensSeek;
		LinearLayout cloudDVRInnerLayout;		
		//variables
		boolean m_isAudioOn=false;
		int m_irMode = 0; // 0 - off, 1 - on, 2 - auto
		boolean m_isIPCam = false;
		boolean m_hasMic = false;
		boolean m_isBambino = false;
		boolean m_isCompro = false;
		boolean m_isKerby = false;
		boolean m_canShowIR = false;
		
		String m_devId = null;
		String m_mobileCodecStr = null;
		int    m_nMobileCodec = 2;      //1:mpeg4, 2:mjpeg, 3:h264
		double m_fpsMobileMin = 1;
		double m_fpsMobileMax = 7;
		/**
		 * The rates are doubles, because Compro devices use fractional values such as 7.5 that the
		 * spinners offer and the commands send.
		 */
		double m_fpsMobile = 5;
		int m_qtyMobileMin = 1;
		int m_qtyMobileMax = 100;
		int m_qtyMobile    = 100;
		String m_codecStr = null;
		int    m_nCodec = 3;      //1:mpeg4, 2:mjpeg, 3:h264
		double m_fpsMin = 1;
		double m_fpsMax = 7;
		double m_fps = 5;
		int    m_qtyMin = 1;
		int    m_qtyMax = 100;
		int    m_qty    = 100;

                /**
                 * These are the labels shown in the size spinner. The OK handler parses the number
                 * before "x" in the selected label as the width.
                 */
                String[] mRegularVideoSizes = null;
                int mRegularVideoSizeIndex  = 0;
		
		boolean m_isMobileWatch = false;
		boolean m_isMDEnabled = false;
		int m_nMDLevel = 5;
		int m_nMDThreshold = 1;
		boolean m_isMDPush = false;
		boolean m_isMDRec = false;
		
		CloudServiceType mCloudServiceType = CloudServiceType.CLOUD_SERVICE_NOT_SUPPORTED;
		boolean mCloudMDEnabled  = false;
		boolean mCloudMDEmailNotify  = false;
		boolean mCloudMDPhoneNotify  = false;
		/**
		 * Valid from 1 to 5. show() maps this range to seek progress 0 to 4, and the OK handler
		 * clamps to it.
		 */
		int mCloudMDSensitivity  = 3;

		/**
		 * Both flags start true and are cleared only by the constructor's capability tests. When
		 * false, they hide the section in show() and skip its keys in the OK handler.
		 */
		boolean m_canShowRegularConfig = true;
		boolean m_canShowMobileConfig = true;
                /**
                 * Uses the bit values listed in show(). A value of 0 hides the rotation row.
                 */
                int m_rotationFeature = 0;
                /**
                 * Uses 1 Regular, 2 Mirror, 3 Mirror + VFlip and 4 VFlip. The default of 0 matches
                 * no label, so no entry is preselected.
                 */
                int m_rotation = 0;
	}
	
	/**
	 * Requests a cloud DVR trial for m_devId and closes the settings dialog. Any exception during
	 * the request or the dismiss is caught and dropped, so the click has no visible effect then.
	 */
	private View.OnClickListener m_trialBtnListener = new View.OnClickListener() {
		
		@Override
		public void onClick(android.view.View view) {
			try {
				MyStaticObject.getInstance().getContactManager().sendCloudDvrTrial(m_devId);
				if (m_dlg!=null)
					m_dlg.dismiss();
			} catch (Exception e) {
				
			}
			
			
		}
	};

	private Context m_ctx = null;
	private String  m_devId = null;
	private AlertDialog m_dlg = null;
	/**
	 * Created along with the instance, so the constructor and show() write into the same struct
	 * that the OK listener later reads.
	 */
	private ConfigureDevStruct m_configureDevObj = new ConfigureDevStruct();
}
