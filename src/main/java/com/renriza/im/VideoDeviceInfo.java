/*
 * Turns a '+'-separated "KEY=value" device description string into typed camera capabilities and
 * settings, then serves them through getters and setters. The constructor calls getValueStr once
 * per key, each call in its own try block, so a missing or malformed key only leaves that field at
 * its default. Compound values are split further on ':', ',', '/' or 'x', either inline or by
 * parseSizeInfo, parseSizeInfoMobile and parseRTEInfo. Several later keys overwrite fields that
 * earlier keys set, so the order of keys inside the constructor decides which one wins. Query
 * methods such as hasAdjustableFPS and getVideoSizes read this parsed state, and setters let
 * callers update it after they change a device setting.
 */
package com.renriza.im;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * Holds the parsed state of one device; each field keeps its initializer value unless the
 * constructor parses its key or a setter changes it.
 */
public class VideoDeviceInfo {
	/**
	 * Start empty rather than null, so the brand and model equals and startsWith checks in the
	 * getters never meet null.
	 */
	private String mBrandName = "";
	private String mModelName = "";
	private int m_ptzType = 0;
	private boolean m_isIPCam = false;
	private boolean m_hasMic = false;
	private boolean m_micEnabled = false;
	/**
	 * Stays 1 unless a BAMBINO value that starts with "1" carries a second token.
	 */
	private int m_bambinoIndex = 1;
    private int m_bambinoPairedInfo = 0;
	private int m_irMode = 0;
	private boolean m_canShowIR = false;
	private boolean m_isPanda = false;
	/**
	 * null means no codec list was reported; for devices that are not IP cameras, the constructor
	 * seeds it with a three-entry list before parsing.
	 */
	private String m_mobileCodecStr = null;
	private int m_nMobileCodec = 2;
	private String m_codecStr = null;
	private int m_nCodec = 3;
	/**
	 * Pan, tilt and zoom steps come from PTZSTATE and are read back together as one array by
	 * getPTZState.
	 */
	private int m_zoom_step = 0;
	private int m_pan_step = 0;
	private int m_tilt_step = 0;
	private String m_ptz_rtype = "";
	/**
	 * m_zoom_max and the three parallel lists below come from PTZRANGE only when PTZRTYPE is E1;
	 * index k in each list holds the range for zoom step k, so each list has m_zoom_max + 1
	 * entries once filled.
	 */
	private int m_zoom_max = 0;
	private ArrayList<Double> m_zoom_factor = new ArrayList<Double>();
	private ArrayList<Integer> m_pan_max = new ArrayList<Integer>();
	private ArrayList<Integer> m_tilt_max = new ArrayList<Integer>();
	/**
	 * Min, max and current values for each stream; a zero in any of the three makes
	 * hasAdjustableFPS or hasAdjustableQuality report false for that stream.
	 */
	private double mMinRegularFPS = 0;
    private double mMaxRegularFPS = 0;
    private double mCurrRegularFPS = 0;
    private int mMinRegularQuality = 0;
    private int mMaxRegularQuality = 0;
    private int mCurrRegularQuality = 0;
    private double mMinMobileFPS = 0;
    private double mMaxMobileFPS = 0;
    private double mCurrMobileFPS = 0;
    private int mMinMobileQuality = 0;
    private int mMaxMobileQuality = 0;
    private int mCurrMobileQuality = 0;
	private boolean m_isMobileWatch = false;
	private boolean m_isMDEnabled = false;
	private int m_nMDLevel = 5;
	private int m_nMDThreshold = 1;
	private boolean m_isMDPush = false;
	private boolean m_isMDRec = false;
	/**
	 * Null until the constructor sets NOT_SUPPORTED; a CLOUD number with no matching constant
	 * later stores null here.
	 */
	private CloudServiceType mCloudServiceType;
    private boolean mCloudMDEnabled = false;
    private boolean mCloudMDEmailNotify = false;
    private boolean mCloudMDPhoneNotify = false;
    private int mCloudMDSensitivity = 3;
	/**
	 * Bit mask built by parseRTEInfo, with one bit for each accepted rotation token.
	 */
	private int m_rotationFeature = 0;
	private int m_rotation = 0;
	private String mLocalIP = null;
	private int mLocalPort = 0;
	private String mGlobalIP = null;
	private String mUPnPIP = null;
	private int mUPnPPort = 0;
	private String mAESKey = null;
	private String mMAC = "";
    private VariableBitRateType mVariableBitRate;
    private boolean mWRX = false;
    /**
     * Becomes true only when a UIP or UPORT value parses without throwing.
     */
    private boolean mSupportsDirectConnect = false;

	/**
	 * Only w and h are read by the getters; both size parsers store x and y as 0.
	 */
	class MyRect{
		public int x, y;
		public int w, h;
		public MyRect(int xx, int yy, int ww, int hh){
			x = xx; y = yy; w = ww; h = hh; 
		}
	}
	/**
	 * Keys are the decimal position of each token in the SIZE list, so a malformed token leaves a
	 * gap in the key sequence.
	 */
	private Hashtable<String, MyRect> m_sizeHashtable = new Hashtable<String, MyRect>();
	/**
	 * Holds the raw last token of the SIZE list and is parsed to an int only when
	 * getCurrentVideoSizeIndex is called.
	 */
	private String mRegularVideoSizeDefault = "0";
	
	private Hashtable<String,MyRect> m_sizeHashtableMobile = new Hashtable<String, MyRect>();
	private String mMobileVideoSizeDefault = "0";
	
	/**
	 * devInfo must be non-null, because the logging line dereferences it outside any try block and
	 * would throw to the caller.
	 */
	public VideoDeviceInfo(String devInfo, boolean isIPCam){
        // The regex replaces everything after AES= or MAC= up to the next '+' with asterisks
        // before printing.
        System.out.println("Get Device Info:" + devInfo.replaceAll("(AES|MAC)=[^+]*", "$1=***"));
        mCloudServiceType = CloudServiceType.CLOUD_SERVICE_NOT_SUPPORTED;
        mVariableBitRate = VariableBitRateType.VARIABLE_BIT_RATE_NOT_SET;

		try{
			m_isIPCam = isIPCam;
			if(m_isIPCam){
				m_canShowIR = true;
			}
            else {
                // An MCDLIST key replaces this seed later; without one, the three-format list
                // stays and makes hasMultiVideoFormats true for the mobile stream unless the model
                // is excluded.
                m_mobileCodecStr = "MJPEG:MPEG4:H264";
            }
		}
		catch (Exception e ){
			return;
		}
		
		
		
		String subStr = null;
		try{
			// The CAM value is "brand:model", and both names stay empty for any other token count;
			// for example "Foo:Bar" gives brand Foo and model Bar.
			subStr = getValueStr("CAM=", devInfo, "+");
            StringTokenizer st = new StringTokenizer(subStr, ":");
            if(st.countTokens() == 2){
            	mBrandName = st.nextToken().trim();
            	mModelName = st.nextToken().trim();
            }
		}
		catch (Exception e ){
		}
		
		try{
			m_ptzType = Integer.parseInt(getValueStr("PTZTYPE=", devInfo, "+"));
		}
		catch (Exception e ){
		}
		// Parsed after PTZTYPE, so when both keys are present the PTZ value wins.
		try{
			m_ptzType = Integer.parseInt(getValueStr("PTZ=", devInfo, "+"));
		}
		catch (Exception e ){
		}
        try{
			subStr = getValueStr("SIZE=", devInfo, "+");
            parseSizeInfo(subStr);
		}
		catch (Exception e ){
		}
		try{
			// A missing key makes parseSizeInfoMobile throw on null before it touches the table,
			// so no mobile sizes are added. An empty value instead takes that method's default
			// branch, which depends on the model name already read from CAM.
			subStr = getValueStr("MSIZELIST=", devInfo, "+");
            parseSizeInfoMobile(subStr);
		}
		catch (Exception e ){
		}
		try{
			m_irMode = Integer.parseInt(getValueStr("LED_IR=", devInfo, "+"));
		}
		catch (Exception e ){
		}
		try{
			m_hasMic = getValueStr("WITHMIC=", devInfo, "+").equals("1");
		}
		catch (Exception e ){
		}
		try{
			m_micEnabled = getValueStr("MICENABLED=", devInfo, "+").equals("1");
		}
		catch (Exception e ){
		}
		try{
			// The format is "1:index:irMode:pairedInfo" and the trailing fields are optional. A
			// leading "1" overwrites the brand and model from CAM and the IR mode from LED_IR. If
			// a later field fails to parse, the fields already set are kept.
			subStr = getValueStr("BAMBINO=", devInfo, "+");
            StringTokenizer st = new StringTokenizer(subStr, ":");
            if(st.hasMoreTokens() && st.nextToken().equals("1")){
            	mBrandName = "Imogen";
            	mModelName = "Bambino";
            	m_canShowIR = true;
                if (st.hasMoreTokens()) {
                    m_bambinoIndex = Integer.parseInt(st.nextToken());
                }
                if(st.hasMoreTokens()){
                	m_irMode = Integer.parseInt(st.nextToken());
                }
                if (st.hasMoreTokens()) {
                    m_bambinoPairedInfo = Integer.parseInt(st.nextToken());
                }

            }
		}
		catch (Exception e ){
		}
		try{
			subStr = getValueStr("RTE=", devInfo, "+");
            // parseRTEInfo catches its own errors, so an absent RTE key leaves the rotation mask
            // at 0.
            parseRTEInfo(subStr);
		}
		catch (Exception e ){
		}
		try{
			m_rotation = Integer.parseInt(getValueStr("ROTATE=", devInfo, "+"));
		}
		catch (Exception e ){
		}
		try{
			// Runs after the IP-camera and BAMBINO branches, so an IRE key overrides the true
			// either may have set; with IRE absent, equals on null throws and the earlier value
			// stays.
			m_canShowIR = getValueStr("IRE=", devInfo, "+").equals("1");
		}
		catch (Exception e ){
		}
		try{
			// Only the first ':'-token is read, and only "1" sets the flag.
			subStr = getValueStr("MULTICAMERAS=", devInfo, "+");
            StringTokenizer st = new StringTokenizer(subStr, ":");
            if(st.hasMoreTokens()){
            	m_isPanda = st.nextToken().equals("1");
            }
		}
		catch (Exception e ){
		}
        try{
			subStr = getValueStr("MFP=", devInfo, "+");
            StringTokenizer st = new StringTokenizer(subStr, ":");
            // Each of these triplets is "min:max:current" and is taken only when exactly three
            // tokens are present; for example "1:30:15" gives min 1, max 30 and current 15.
            if(st.countTokens() == 3){
            	mMinMobileFPS = Double.parseDouble(st.nextToken().trim());
            	mMaxMobileFPS = Double.parseDouble(st.nextToken().trim());
            	mCurrMobileFPS = Double.parseDouble(st.nextToken().trim());
           	}
		}
		catch (Exception e ){
		}

        try{
			subStr = getValueStr("FPS=", devInfo, "+");
            StringTokenizer st = new StringTokenizer(subStr, ":");
            if(st.countTokens() == 3){
            	mMinRegularFPS = Double.parseDouble(st.nextToken().trim());
            	mMaxRegularFPS = Double.parseDouble(st.nextToken().trim());
            	mCurrRegularFPS = Double.parseDouble(st.nextToken().trim());
           	}
		}
		catch (Exception e ){
		}
        try{
			subStr = getValueStr("MQT=", devInfo, "+");
            StringTokenizer st = new StringTokenizer(subStr, ":");
            if(st.countTokens() == 3){
            	mMinMobileQuality = Integer.parseInt(st.nextToken().trim());
            	mMaxMobileQuality = Integer.parseInt(st.nextToken().trim());
            	mCurrMobileQuality = Integer.parseInt(st.nextToken().trim());
            }
		}
		catch (Exception e ){
		}
        try{
			subStr = getValueStr("QTY=", devInfo, "+");
            StringTokenizer st = new StringTokenizer(subStr, ":");
            if(st.countTokens() == 3){
            	mMinRegularQuality = Integer.parseInt(st.nextToken().trim());
            	mMaxRegularQuality = Integer.parseInt(st.nextToken().trim());
            	mCurrRegularQuality = Integer.parseInt(st.nextToken().trim());
            }
		}
		catch (Exception e ){
		}        
		try{
			// A missing MCD key is handled explicitly here: getValueStr returns null, so the
			// mobile codec becomes -1 instead of keeping its initial 2.
			subStr = getValueStr("MCD=", devInfo, "+");
            if(subStr == null || subStr.equals(""))
            	m_nMobileCodec = -1;
            else
            	m_nMobileCodec = Integer.parseInt(subStr.trim());
		}
		catch (Exception e ){
		}
		try{
			// The leading '+' stops this key from matching inside "MCD=".
			m_nCodec = Integer.parseInt(getValueStr("+CD=", devInfo, "+").trim());
		}
		catch (Exception e ){
		}
		try{
			// Upper-cased with an English locale and trimmed, so later token counts and reads see
			// one fixed case.
			subStr = getValueStr("MCDLIST=", devInfo, "+");
            m_mobileCodecStr = subStr.toUpperCase(Locale.ENGLISH).trim();
		}
		catch (Exception e ){
		}
		try{
			// The leading '+' likewise keeps this key apart from MCDLIST.
			subStr = getValueStr("+CDLIST=", devInfo, "+");
            m_codecStr = subStr.toUpperCase(Locale.ENGLISH).trim();
		}
		catch (Exception e ){
		}
		try{
			m_isMobileWatch = getValueStr("MW=", devInfo, "+").equals("1");
		}
		catch (Exception e ){
		}
		try{
			m_isMDEnabled = getValueStr("MDON=", devInfo, "+").equals("1");
		}
		catch (Exception e ){
		}
		try{
			m_nMDLevel = Integer.parseInt(getValueStr("MDLEVEL=", devInfo, "+").trim());
		}
		catch (Exception e ){
		}
		try{
			m_nMDThreshold = Integer.parseInt(getValueStr("MDTHRESHOLD=", devInfo, "+").trim());
		}
		catch (Exception e ){
		}
		try{
			m_isMDPush = getValueStr("MDPUSH=", devInfo, "+").equals("1");
		}
		catch (Exception e ){
		}
		try{
			m_isMDRec = getValueStr("MDREC=", devInfo, "+").equals("1");
		}
		catch (Exception e ){
		}
        try{
            // This calls the enum's own valueOf(int), not the String overload. A missing key
            // throws in parseInt and keeps NOT_SUPPORTED, while an unmatched number stores null.
            mCloudServiceType = CloudServiceType.valueOf(Integer.parseInt(getValueStr("CLOUD=", devInfo, "+").trim()));
        }
        catch (Exception e ){
        }
        try{
            // The cloud motion flags accept "Y" in either case, unlike the "1" that the local
            // motion keys above use.
            mCloudMDEnabled = getValueStr("MD_ENABLED=", devInfo, "+").equalsIgnoreCase("Y");
        }
        catch (Exception e ){
        }
        try{
            mCloudMDEmailNotify = getValueStr("NOTIFY_EMAIL=", devInfo, "+").equalsIgnoreCase("Y");
        }
        catch (Exception e ){
        }
        try{
            mCloudMDPhoneNotify = getValueStr("NOTIFY_PHONE=", devInfo, "+").equalsIgnoreCase("Y");
        }
        catch (Exception e ){
        }
        try{
            mCloudMDSensitivity = Integer.parseInt(getValueStr("MD_SENS=", devInfo, "+").trim());
        }
        catch (Exception e ){
        }
        try{
            mLocalIP = getValueStr("LIP=", devInfo, "+").trim();
        }
        catch (Exception e){
        }
        try{
            mLocalPort = Integer.parseInt(getValueStr("LPORT=", devInfo, "+").trim());
        }
        catch (Exception e){
        }
        try{
            mGlobalIP = getValueStr("GIP=", devInfo, "+").trim();
        }
        catch (Exception e){
        }
        try{
            // The flag is set only if trim succeeds, so an absent UIP key, which gives null,
            // throws first and leaves the flag untouched.
            mUPnPIP = getValueStr("UIP=", devInfo, "+").trim();
            mSupportsDirectConnect = true;
        }
        catch (Exception e){
        }
        try{
            mUPnPPort = Integer.parseInt(getValueStr("UPORT=", devInfo, "+").trim());
            mSupportsDirectConnect = true;
        }
        catch (Exception e){
        }
        try{
            mAESKey = getValueStr("AES=", devInfo, "+").trim();
        }
        catch (Exception e){
        }
        try{

            mMAC = getValueStr("MAC=", devInfo, "+").trim();
        }
		catch (Exception e ){
		}
        try{
            mWRX = getValueStr("WRX=", devInfo, "+").equals("1");
        }
        catch (Exception e){
        }
        try{
            // A present AUT value turns variable bit rate ON for "1" and OFF for anything else,
            // including an empty value; an absent key keeps NOT_SET.
            subStr = getValueStr("AUT=", devInfo, "+");
            if(subStr != null) {
                if(subStr.equals("1")){
                    mVariableBitRate = VariableBitRateType.VARIABLE_BIT_RATE_ON;
                }
                else {
                    mVariableBitRate = VariableBitRateType.VARIABLE_BIT_RATE_OFF;
                }
            }
        }
        catch (Exception e){
        }

		try{
			subStr = getValueStr("PTZSTATE=", devInfo, "+");
			// PTZSTATE is "pan,tilt,zoom" and is taken only with exactly three comma-separated
			// tokens.
			StringTokenizer st = new StringTokenizer(subStr, ",");
			if(st.countTokens() == 3){
				m_pan_step = Integer.parseInt(st.nextToken());
				m_tilt_step = Integer.parseInt(st.nextToken());
				m_zoom_step = Integer.parseInt(st.nextToken());
			}
		}
		catch (Exception e ){
		}
		try{
			m_ptz_rtype = getValueStr("PTZRTYPE=", devInfo, "+").trim();
		}
		catch (Exception e ){
		}
		try{
			// PTZRTYPE has to be parsed first, because this branch runs only for type E1; for any
			// other type the three range lists stay empty.
			subStr = getValueStr("PTZRANGE=", devInfo, "+");
			StringTokenizer st = new StringTokenizer(subStr, "/");
			if(this.m_ptz_rtype.equals("E1")){
				// first token is the max zoom step, followed by one "zoom,pan,tilt" range per step
				m_zoom_max = Integer.parseInt(st.nextToken().trim());
				// After the first token is read, countTokens counts only the ranges that remain.
				// For example "2/1.0,10,5/2.0,8,4/3.0,6,3" gives max 2 with 3 ranges left, so the
				// check passes. A mismatch throws into the catch below before any list is filled.
				if(st.countTokens() != m_zoom_max + 1)
					throw (new Exception("max zoom steps doesn't match PTZ range info"));
				
				for(int i=0;i<=m_zoom_max; i++){
					String range = st.nextToken();
					StringTokenizer stRange = new StringTokenizer(range, ",");
					// Each range is "zoomFactor,panMax,tiltMax".
					m_zoom_factor.add(Double.parseDouble(stRange.nextToken().trim()));
					m_pan_max.add(Integer.parseInt(stRange.nextToken().trim()));
					m_tilt_max.add(Integer.parseInt(stRange.nextToken().trim()));
				}
			}
		}
		catch (Exception e ){
		}
	}
	
	/**
	 * Returns the text between the first occurrence of key and the next delimiter, or up to the
	 * end of str when no delimiter follows. For example, key "SIZE=" in
	 * "CAM=Foo:Bar+SIZE=640x480:1+MW=1" gives "640x480:1". It returns null when key is absent, and
	 * callers rely on that null to throw and skip their field.
	 */
	private String getValueStr(String key, String str, String delimiter)
	{
		try{
			int pos1 = str.indexOf(key);
			if(pos1<0)
				return null;
			// The search starts at pos1+1 rather than pos1, so a key that begins with the
			// delimiter, such as "+CD=", is not cut off at its own leading '+'.
			int pos2 = str.indexOf(delimiter, pos1+1);
			if(pos2 >=0)
				return str.substring(key.length()+pos1, pos2);
			else
				return str.substring(key.length()+pos1);
		}
		catch (Exception e ){
		}
		return null;
	}

	/**
	 * Returns false for the hard-coded model names listed for each stream. Otherwise it is true
	 * only when that stream's parsed min, max and current FPS are all nonzero, so a missing FPS or
	 * MFP key, which leaves all zeros, gives false.
	 */
	public boolean hasAdjustableFPS(StreamType stream) {
		double minFPS, maxFPS, currFPS;
	    
        switch (stream) {
        case STREAM_REGULAR:
            if (mModelName.equals("Imogen-II") || mModelName.equals("Imogen-IV")) {
                return false;
            }
            minFPS = mMinRegularFPS;
            maxFPS = mMaxRegularFPS;
            currFPS = mCurrRegularFPS;
            break;
        case STREAM_MOBILE:
            if (mModelName.equals("Imogen-I") || mModelName.equals("Imogen-II") || mModelName.equals("Imogen-III")
            ||mModelName.equals("Imogen-IV")) {
                return false;
            }
            minFPS = mMinMobileFPS;
            maxFPS = mMaxMobileFPS;
            currFPS = mCurrMobileFPS;
            break;
        default:
            return false;
        }

        return ((minFPS != 0) && (maxFPS != 0) && (currFPS != 0));
	}

	/**
	 * Applies the same rule as hasAdjustableFPS to the quality triplets parsed from QTY and MQT.
	 */
	public boolean hasAdjustableQuality(StreamType stream) {
		int minQ, maxQ, currQ;
	    
        switch (stream) {
        case STREAM_REGULAR:
            if (mModelName.equals("Imogen-II") || mModelName.equals("Imogen-IV")) {
                return false;
            }
            minQ = mMinRegularQuality;
            maxQ = mMaxRegularQuality;
            currQ = mCurrRegularQuality;
            break;
        case STREAM_MOBILE:
            if (mModelName.equals("Imogen-I") || mModelName.equals("Imogen-II") || mModelName.equals("Imogen-III")
            ||mModelName.equals("Imogen-IV")) {
                return false;
            }
            minQ = mMinMobileQuality;
            maxQ = mMaxMobileQuality;
            currQ = mCurrMobileQuality;
            break;
        default:
            return false;
        }

        return ((minQ != 0) && (maxQ != 0) && (currQ != 0));
	}

	/**
	 * Counts the ':'-separated entries in that stream's codec list and is true only for two or
	 * more; for example "MJPEG:H264" gives 2. A null list or an excluded model gives false.
	 */
	public boolean hasMultiVideoFormats(StreamType stream) {
		String videoFormats = null;
		
        switch (stream) {
        case STREAM_REGULAR:
            if (mModelName.equals("Imogen-II") || mModelName.equals("Imogen-IV")) {
                return false;
            }
            videoFormats = m_codecStr;
            break;
        case STREAM_MOBILE:
            if (mModelName.equals("Imogen-I") || mModelName.equals("Imogen-II") || mModelName.equals("Imogen-III")
            ||mModelName.equals("Imogen-IV")) {
                return false;
            }
            videoFormats = m_mobileCodecStr;
            break;
        }
        
        if (videoFormats != null) {
            StringTokenizer st = new StringTokenizer(videoFormats, ":");
            return (st.countTokens() > 1);
        }
        
        return false;
	}

	/**
	 * Only the regular stream has a model exclusion; the mobile answer depends on table size
	 * alone, and it is true only with more than one parsed size.
	 */
	public boolean hasMultiVideoSizes(StreamType stream) {
		Hashtable<String, MyRect> videoSizes = null;
		
        switch (stream) {
        case STREAM_REGULAR:
            if (mModelName.equals("Imogen-II") || mModelName.equals("Imogen-IV")) {
                return false;
            }
            videoSizes = m_sizeHashtable;
            break;
        case STREAM_MOBILE:
            videoSizes = m_sizeHashtableMobile;
            break;
        }
        
        if (videoSizes != null) {
            return (videoSizes.size() > 1);
        }
        
        return false;
	}

    /**
     * True only when the table has at least one entry, so a SIZE list that held only the default
     * token reports no regular stream.
     */
    public boolean hasRegularStream() {
        return !m_sizeHashtable.isEmpty();
    }

    public boolean hasMobileStream() {
        return !m_sizeHashtableMobile.isEmpty();
    }

    public int getPTZType(){
		return m_ptzType;
	}
	
	public boolean isIPCam(){
        return m_isIPCam;
    }

    /**
     * True after a BAMBINO value starting with "1", or after a CAM value that gives the same brand
     * and model strings.
     */
    public boolean isBambino() {
        return mBrandName.equals("Imogen") && mModelName.equals("Bambino");
    }
	
	public boolean hasMic(){
		return m_hasMic;
	}
	
	public boolean isMicEnabled(){
		return m_micEnabled;
	}
	
	public int getIRMode(){
		return m_irMode;
	}
	
	public boolean canShowIR(){
		return m_canShowIR;
	}

	/**
	 * The brand is lower-cased with an English locale, so the prefix test does not change with the
	 * device's default locale.
	 */
	public boolean isCompro(){
		return mBrandName.toLowerCase(Locale.ENGLISH).startsWith("compro");
	}
	
	/**
	 * Needs both the brand prefix and the isIPCam flag passed to the constructor.
	 */
	public boolean isKerby(){
		return mBrandName.toLowerCase(Locale.ENGLISH).startsWith("unknown") && m_isIPCam;
	}
	
	public boolean isPanda(){
		return m_isPanda;		
	}
	
	public String getModelName(){
		return mModelName;		
	}
	public int getBambinoIndex(){
		return m_bambinoIndex;		
	}
	
	public int getBambinoPairedInfo(){
		return m_bambinoPairedInfo;		
	}
	
	public void setIRMode(int mode){
		m_irMode = mode;
	}
	
	public void setMicEnabled(boolean on){
		m_micEnabled = on;
	}
	
	/**
	 * Looks up the entry stored under the decimal string of index and returns 0 when no size was
	 * parsed at that position.
	 */
	public int getVideoWidthFromIndex(int index, StreamType stream){
        Hashtable<String, MyRect> sizeHashtable;

        switch (stream) {
        case STREAM_REGULAR:
            sizeHashtable = m_sizeHashtable;
            break;
        case STREAM_MOBILE:
            sizeHashtable = m_sizeHashtableMobile;
            break;
        default:
            return 0;
        }
		
		if(sizeHashtable.containsKey(String.valueOf(index)))
			return sizeHashtable.get(String.valueOf(index)).w;
		else
			return 0;
	}
	
	public int getVideoHeightFromIndex(int index, StreamType stream){
        Hashtable<String, MyRect> sizeHashtable;

        switch (stream) {
        case STREAM_REGULAR:
            sizeHashtable = m_sizeHashtable;
            break;
        case STREAM_MOBILE:
            sizeHashtable = m_sizeHashtableMobile;
            break;
        default:
            return 0;
        }

		if(sizeHashtable.containsKey(String.valueOf(index)))
			return sizeHashtable.get(String.valueOf(index)).h;
		else
			return 0;
	}

	/**
	 * This can be smaller than the highest index plus one when malformed tokens were skipped.
	 */
	public int getVideoSizesCount(StreamType stream) {
        int result = 0;

        switch (stream) {
        case STREAM_REGULAR:
            result = m_sizeHashtable.size();
            break;
        case STREAM_MOBILE:
            result = m_sizeHashtableMobile.size();
            break;
        }

        return result;
	}

	/**
	 * The mobile case falls through to the regular case's break, which only ends the switch; any
	 * stream other than mobile keeps the regular table.
	 */
	public String[] getVideoSizes(StreamType stream){
        Hashtable<String, MyRect> sizeHashtable = m_sizeHashtable;
		
        switch (stream) {
        case STREAM_MOBILE:
            sizeHashtable = m_sizeHashtableMobile;
        case STREAM_REGULAR:
            break;
        }

		// The array length is the highest key plus one, not the table size, so positions match the
		// device's own indices. For example, keys "0" and "2" give length 3 and leave retStrs[1]
		// null; entries read like "640x480".
		int count = 0;
		for(String key : sizeHashtable.keySet())
			count = Math.max(count, Integer.parseInt(key) + 1);
		String[] retStrs = new String[count];
		for(int i=0;i<count; i++){
			String istr = String.valueOf(i);
			if(sizeHashtable.containsKey(istr)){
				MyRect r = sizeHashtable.get(istr);
				retStrs[i] = r.w + "x" + r.h;
			}
		}
		
		return retStrs;
	}
	
	/**
	 * Returns the lowest index whose width equals w, ignoring height, or -1 when nothing matches.
	 */
	public int getVideoSizeIndexFromWidth(int w, StreamType stream){
        Hashtable<String, MyRect> sizeHashtable = m_sizeHashtable;

        switch (stream) {
        case STREAM_MOBILE:
            sizeHashtable = m_sizeHashtableMobile;
        case STREAM_REGULAR:
            break;
        }

		int count = 0;
		for(String key : sizeHashtable.keySet())
			count = Math.max(count, Integer.parseInt(key) + 1);
		
		for(int i=0;i<count; i++){
			String istr = String.valueOf(i);
			if(sizeHashtable.containsKey(istr)){
				MyRect r = sizeHashtable.get(istr);
				if(r.w == w)
					return i;
			}
		}
		
		return -1;
	}
	
	/**
	 * Parses the stored last list token, which must be numeric or parseInt throws
	 * NumberFormatException to the caller.
	 */
	public int getCurrentVideoSizeIndex(StreamType stream){
        switch (stream) {
        case STREAM_MOBILE:
            return Integer.parseInt(mMobileVideoSizeDefault);
        case STREAM_REGULAR:
        default:
            return Integer.parseInt(mRegularVideoSizeDefault);
        }
	}

	/**
	 * Stored as a string to match what the size parsers leave, so getCurrentVideoSizeIndex reads
	 * both the same way.
	 */
	public void setCurrentVideoSizeIndex(int n, StreamType stream){
        switch (stream) {
        case STREAM_MOBILE:
            mMobileVideoSizeDefault = String.valueOf(n);
            break;
        case STREAM_REGULAR:
            mRegularVideoSizeDefault = String.valueOf(n);
        }
	}

	/**
	 * Any stream other than mobile reads the regular values, and any type other than MIN or MAX
	 * reads the current value.
	 */
	public double getFPS(SettingValueType type, StreamType stream) {
        double fps;

        switch (stream) {
        case STREAM_MOBILE:
            switch (type) {
            case SETTING_VALUE_MIN:
                fps = mMinMobileFPS;
                break;
            case SETTING_VALUE_MAX:
                fps = mMaxMobileFPS;
                break;
            case SETTING_VALUE_CURRENT:
            default:
                fps = mCurrMobileFPS;
                break;
            }
            break;
        case STREAM_REGULAR:
        default:
            switch (type) {
            case SETTING_VALUE_MIN:
                fps = mMinRegularFPS;
                break;
            case SETTING_VALUE_MAX:
                fps = mMaxRegularFPS;
                break;
            case SETTING_VALUE_CURRENT:
            default:
                fps = mCurrRegularFPS;
                break;
            }
            break;
        }

	    return fps;
	}

	public int getQuality(SettingValueType type, StreamType stream) {
	    int quality;

        switch (stream) {
        case STREAM_MOBILE:
            switch (type) {
            case SETTING_VALUE_MIN:
                quality = mMinMobileQuality;
                break;
            case SETTING_VALUE_MAX:
                quality = mMaxMobileQuality;
                break;
            case SETTING_VALUE_CURRENT:
            default:
                quality = mCurrMobileQuality;
                break;
            }
            break;
        case STREAM_REGULAR:
        default:
            switch (type) {
            case SETTING_VALUE_MIN:
                quality = mMinRegularQuality;
                break;
            case SETTING_VALUE_MAX:
                quality = mMaxRegularQuality;
                break;
            case SETTING_VALUE_CURRENT:
            default:
                quality = mCurrRegularQuality;
                break;
            }
            break;
        }

        return quality;
	}
    
	public int getRotationFeature(){
		return m_rotationFeature;
	}
	
	public int getRotation(){
		return m_rotation;
	}
	
	/**
	 * The order is pan, tilt, zoom, matching type numbers 0, 1 and 2 in setPTZState; that setter
	 * ignores any other type number.
	 */
	public int[] getPTZState(){
		return new int[]{m_pan_step, m_tilt_step, m_zoom_step};
	}
	public void setPTZState(int type, int newValue){
		if(type==0)
			m_pan_step = newValue;
		else if(type==1)
			m_tilt_step = newValue;
		else if(type==2)
			m_zoom_step = newValue;
	}
	public String getPTZRtype(){
		return m_ptz_rtype;
	}
	public int getZoomMax(){
		return m_zoom_max;
	}
	/**
	 * Indexes the range list by zoom step, which is valid only from 0 to getZoomMax() after an E1
	 * range was parsed; otherwise the list's get throws IndexOutOfBoundsException.
	 */
	public int getPanMax(int zoom_step){
		return m_pan_max.get(zoom_step);
	}
	public int getTiltMax(int zoom_step){
		return m_tilt_max.get(zoom_step);
	}
    
	/**
	 * The last ':'-token becomes the default index, and each earlier "WxH" token is stored under
	 * its position. For example "640x480:320x240:1" stores 640x480 at "0" and 320x240 at "1", and
	 * sets the default to "1". A bad token is skipped but i still advances, which leaves a gap.
	 */
	private void parseSizeInfo(String s){
		try{
	        StringTokenizer st = new StringTokenizer(s, ":");
	        int last = st.countTokens();
	        int i=0;
	        while (st.hasMoreTokens()){
	        	String each = st.nextToken();
	        	// last is counted before the loop, because countTokens falls as tokens are
	        	// consumed.
	        	if(i==(last-1)){
                    mRegularVideoSizeDefault = each;
	        	}
	        	else{
	        		StringTokenizer st2 = new StringTokenizer(each, "x");
	        		if(st2.countTokens() == 2){
		        		try{
		        			int w = Integer.parseInt(st2.nextToken());
		        			int h = Integer.parseInt(st2.nextToken());
		        			m_sizeHashtable.put(String.valueOf(i), new MyRect(0, 0, w, h));
		        		}
		        		catch(Exception e){
		        		}
	        		}
	        	}
	        	i++;
	        }
		}
		catch(Exception ex){
		}
	}

    /**
     * Uses the same format as parseSizeInfo but fills the mobile table. s must be non-null, since
     * length() sits outside the try and a null throws to the constructor's catch.
     */
    private void parseSizeInfoMobile(String s){
		if(s.length() > 0) {
			try {
				StringTokenizer st = new StringTokenizer(s, ":");
				int last = st.countTokens();
				int i = 0;
				while (st.hasMoreTokens()) {
					String each = st.nextToken();
					if (i == (last - 1)) {
						mMobileVideoSizeDefault = each;
					} else {
						StringTokenizer st2 = new StringTokenizer(each, "x");
						if (st2.countTokens() == 2) {
							try {
								int w = Integer.parseInt(st2.nextToken());
								int h = Integer.parseInt(st2.nextToken());
								m_sizeHashtableMobile.put(String.valueOf(i), new MyRect(0, 0, w, h));
							} catch (Exception e) {
							}
						}
					}
					i++;
				}
			} catch (Exception ex) {
			}
		}
        else {
            // An empty value adds one 320x240 entry under "0" unless the model is one of the
            // listed names; the default index stays "0".
            if (!mModelName.equals("Imogen-I") && !mModelName.equals("Imogen-II")
                && !mModelName.equals("Imogen-III") && !mModelName.equals("Imogen-IV")) {
                m_sizeHashtableMobile.put("0", new MyRect(0, 0, 320, 240)); // known default
            }
        }
    }
    
	/**
	 * Tokens "1" to "4" set bits 0x01, 0x02, 0x04 and 0x08; for example "1:3" gives 0x05. Other
	 * tokens are ignored, and repeated tokens leave the mask unchanged.
	 */
	private void parseRTEInfo(String s){
		try{
	        StringTokenizer st = new StringTokenizer(s, ":");
	        m_rotationFeature = 0;
	        while (st.hasMoreTokens()){
	        	String each = st.nextToken().trim();
	            if (each.equalsIgnoreCase("1")){
	            	m_rotationFeature |= 0x01;
	            }
	            if (each.equalsIgnoreCase("2")){
	            	m_rotationFeature |= 0x02;
	            }
	            if (each.equalsIgnoreCase("3")){
	            	m_rotationFeature |= 0x04;
	            }
	            if (each.equalsIgnoreCase("4")){
	            	m_rotationFeature |= 0x08;
	            }
	        }
		}
		catch(Exception ex){
		}
	}
	
	public String getMobileCodecStr(){
		return m_mobileCodecStr;
	}
	public String getCodecStr(){
		return m_codecStr;
	}
	public int getMobileCodec(){
		return m_nMobileCodec;		
	}
	public int getCodec(){
		return m_nCodec;		
	}
	public void setMobileCodec(int codec){
		m_nMobileCodec = codec;
	}
	public void setCodec(int codec){
		m_nCodec = codec;
	}
	public void setMobileFps(double fps){
		mCurrMobileFPS = fps;		
	}
	
	public void setFps(double fps){
		mCurrRegularFPS = fps;		
	}
	
	public void setMobileQty(int qty){
		mCurrMobileQuality = qty;		
	}
	public void setQty(int qty){
		mCurrRegularQuality = qty;		
	}
	public void setBambinoIndex(int index){
		m_bambinoIndex = index;		
	}
	public boolean isMobileWatch() {
		return m_isMobileWatch;
	}

	public boolean isMDEnabled() {
		return m_isMDEnabled;
	}

	public int nMDLevel() {
		return m_nMDLevel;
	}

	public int nMDThreshold() {
		return m_nMDThreshold;
	}

	public boolean isMDPush() {
		return m_isMDPush;
	}

	public boolean isMDRec() {
		return m_isMDRec;
	}
    
	/**
	 * Replaces all five values parsed from MDON, MDLEVEL, MDTHRESHOLD, MDPUSH and MDREC in a
	 * single call.
	 */
	public void setMDInfo(boolean on, int level, int threshold, boolean pushOn, boolean recOn){
		m_isMDEnabled = on;
		m_nMDLevel = level;
		m_nMDThreshold = threshold;
		m_isMDPush = pushOn;
		m_isMDRec = recOn;
	}

    public CloudServiceType getCloudServiceType() {
        return mCloudServiceType;
    }

    public void setCloudServiceType(CloudServiceType cloudServiceType) {
        mCloudServiceType = cloudServiceType;
    }

    public boolean getCloudMDEnabled() {
        return mCloudMDEnabled;
    }

    public void setCloudMDEnabled(boolean cloudMDEnabled) {
        mCloudMDEnabled = cloudMDEnabled;
    }

    public boolean getCloudMDEmailNotify() {
        return mCloudMDEmailNotify;
    }

    public void setCloudMDEmailNotify(boolean cloudMDEmailNotify) {
        mCloudMDEmailNotify = cloudMDEmailNotify;
    }

    public boolean getCloudMDPhoneNotify() {
        return mCloudMDPhoneNotify;
    }

    public void setCloudMDPhoneNotify(boolean cloudMDPhoneNotify) {
        mCloudMDPhoneNotify = cloudMDPhoneNotify;
    }

    public int getCloudMDSensitivity() {
        return mCloudMDSensitivity;
    }

    public void setCloudMDSensitivity(int cloudMDSensitivity) {
        mCloudMDSensitivity = cloudMDSensitivity;
    }

    public void setRotation(int r){
		m_rotation = r;
	}

    /**
     * Uses the same English-locale brand prefix check as isCompro.
     */
    public boolean isAPCam(){
		return mBrandName.toLowerCase(Locale.ENGLISH).startsWith("renriza");
	}

	public enum CloudServiceType {
		CLOUD_SERVICE_NOT_SUPPORTED(-2),
		CLOUD_SERVICE_EXPIRED(-1),
		CLOUD_SERVICE_NEVER_RAN(0),
		CLOUD_SERVICE_RUNNING(1),
		CLOUD_SERVICE_EMAIL_ONLY(2);

		private int value;
		/**
		 * Filled by the static block below, which runs after every constant is constructed, so
		 * valueOf(int) can find each one.
		 */
		private static SparseArray<CloudServiceType> map = new SparseArray<CloudServiceType>();

		CloudServiceType(int aValue) {value = aValue;}
		public int getValue() {return value;}

		static {
			for (CloudServiceType aCloudServiceType : CloudServiceType.values()) {
				map.put(aCloudServiceType.value, aCloudServiceType);
			}
		}

		/**
		 * Overloads the generated valueOf(String); SparseArray.get returns null for a number with
		 * no constant, such as 5.
		 */
		public static CloudServiceType valueOf(int aValue) {
			return  map.get(aValue);
		}
	}

	public enum FirmwareStatusType {
		FIRMWARE_STATUS_UNKNOWN,
		FIRMWARE_STATUS_UP_TO_DATE,
		FIRMWARE_STATUS_OUT_OF_DATE
	}

    public enum SettingValueType {
        SETTING_VALUE_CURRENT,
        SETTING_VALUE_MIN,
        SETTING_VALUE_MAX
    }

    public enum StreamType {
    STREAM_REGULAR(0),
    STREAM_MOBILE(1);

    private int value;

    StreamType(int aValue) {value = aValue;}
    public int getValue() {return value;}
}

    /**
     * NOT_SET is the constructor's starting value and stays when no AUT key is present.
     */
    public enum VariableBitRateType {
        VARIABLE_BIT_RATE_NOT_SET (-1),
        VARIABLE_BIT_RATE_OFF (0),
        VARIABLE_BIT_RATE_ON (1);

        private int value;
        VariableBitRateType(int aValue) {value = aValue;}
        public int getValue() {return value;}
    }

    public String getLocalIP() {
        return mLocalIP;
    }

    public void setLocalIP(String localIP) {
        this.mLocalIP = localIP;
    }

    public int getLocalPort() {
        return mLocalPort;
    }

    public void setLocalPort(int localPort) {
        this.mLocalPort = localPort;
    }

    public String getGlobalIP() {
        return mGlobalIP;
    }

    public void setGlobalIP(String globalIP) {
        this.mGlobalIP = globalIP;
    }

    public String getUPnPIP() {
        return mUPnPIP;
    }

    public void setUPnPIP(String upnpIP) {
        this.mUPnPIP = upnpIP;
    }

    public int getUPnPPort() {
        return mUPnPPort;
    }

    public void setUPnPPort(int upnpPort) {
        this.mUPnPPort = upnpPort;
    }

    public String getAESKey() {
        return mAESKey;
    }

    public void setAESKey(String aesKey) {
        this.mAESKey = aesKey;
    }

    public String getMac() {
        return mMAC;
    }

    public void setMac(String mac) {
        this.mMAC = mac;
    }

    /**
     * Returns NOT_SET, OFF or ON as decided by the AUT key, unless setVariableBitRate changed it.
     */
    public VideoDeviceInfo.VariableBitRateType getVariableBitRate() {
        return mVariableBitRate;
    }

    public void setVariableBitRate(VideoDeviceInfo.VariableBitRateType variableBitRate) {
        mVariableBitRate = variableBitRate;
    }

    public boolean isWrx() {
        return mWRX;
    }

    public void setWrx(boolean wrx) {
        mWRX = wrx;
    }

	/**
	 * Set by the constructor when UIP or UPORT parses, and overridable through
	 * setDirectConnectSupport.
	 */
	public boolean supportsDirectConnect(){
		return mSupportsDirectConnect;
	}
	public void setDirectConnectSupport(boolean supportsDirectConnect){
		mSupportsDirectConnect = supportsDirectConnect;
	}
}
