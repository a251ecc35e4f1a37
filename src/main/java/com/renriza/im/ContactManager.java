/*
 * Keeps the signed-in session's view of its own devices, buddies and buddy devices, and fronts the
 * connection, video, audio and command managers plus a local motion-event database. signIn
 * authenticates through ConnectionManager, parses the server's device-list and buddy-list text
 * into IMUser objects held in hashtables, with separate tables of online device ids, and then
 * signs in the media managers and notifies SessionListeners. Parsed devices get this object as
 * their listener, so status changes arrive in userChanged, which updates the online tables, relays
 * to registered IMUserListeners and stops an audio or video send whose peer went offline. The text
 * commands built here are pipe-separated strings that carry m_myname, so they depend on signIn or
 * setMyName having set it.
 */
package com.renriza.im;

import android.content.Context;

import com.sysalor.cxs.util.ByteBuffer;
import com.renriza.db.DBMotionEvent;
import com.renriza.db.DBMotionHistory;
import com.renriza.db.DBMotionManager;

import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang3.StringEscapeUtils;

  /**
   * A class to manage contact list of buddies on the renriza network.
   */
	public class ContactManager implements IMUserListener {
		/**
		 * Joined with m_myname as "name:mac:hardware" to form the id of this phone's own camera
		 * device; addAndroidCameraDevice, hasAndroidCameraRegistered and isMyOwnAndroidCamera each
		 * rebuild that same id, so changing either constant changes which device they all
		 * recognise.
		 */
		public static final String ANDROID_MAC="50-50-50-50-50-50";
		public static final String HARDWARE_ID="vid_1111-pid_2222-mi_00";
  	private ConnectionManager m_connMgr = null;
  	private VideoConnectionManager m_videoConnMgr = null;
	  private AudioConnectionManager m_audioConnMgr = null;
		private CommandHandler m_cmdHandler = null;
  	/**
  	 * Keyed by device id: m_mydevs holds the account's own devices and m_frienddevs the buddies'
  	 * devices; both are filled at sign-in and cleared at sign-out.
  	 */
  	private Hashtable<String, IMUser> m_mydevs = new Hashtable<String, IMUser>();
  	private Hashtable<String, IMUser> m_frienddevs = new Hashtable<String, IMUser>();
	  /**
	   * Each maps a device id to itself and serves as a set of online ids; getUser with onlineOnly
	   * requires the id in both this table and the matching device table, so entries are only
	   * added alongside a device entry.
	   */
	  private Hashtable<String, String> m_onlineMyDevs = new Hashtable<String, String>();
	  private Hashtable<String, String> m_onlineFriendDevs = new Hashtable<String, String>();
  	/**
  	 * Buddy accounts keyed by owner name, built from "<owner>" lines; getBuddies hands out a live
  	 * view of its values.
  	 */
  	private Hashtable<String, IMUser> m_users = new Hashtable<String, IMUser>();
  	/**
  	 * Own device ids whose hardware-id field was non-empty, in list order; getMyAutodonkList
  	 * returns this same list, not a copy.
  	 */
  	private LinkedList<String> m_myAutodonkDevs = new LinkedList<String>();
  	private Vector<IMUserListener> m_userListeners = new Vector<IMUserListener>();
  	private Vector<SessionListener> m_sessionListeners = new Vector<SessionListener>();
  	/**
  	 * Names of groups with type 2; the first buddy-list pass fills it and the second reads it.
  	 */
  	private Vector<String> m_pubGroupVector = new Vector<String>();
  	
  	/**
  	 * Owner names found in a public group; the third buddy-list pass marks their devices public.
  	 */
  	private Vector<String> m_pubUserVector = new Vector<String>();
    /**
     * Identity used in every outgoing command: the user name, or the device id when signIn was
     * given one.
     */
    private String m_myname = null;
    
    private DBMotionManager m_dbmotionMgr = null;
    private MotionListener m_motionCmdListener = null;
    private MotionListener m_motionImgListener = null;
    
    private boolean m_isLoggedIn = false;
    
    /**
     * Wall-clock milliseconds of the last addMotion call; stays 0 until the first one.
     */
    private long m_motionLastReceivedTimeInMs = 0;
    
    private boolean m_isDevice = false;
    
    
    /**
     * The video and audio managers share one ConnectionManager, and CommandHandler gets all three
     * plus this object. With a null Context m_dbmotionMgr stays null and the media managers get no
     * context, so the motion-event methods here need a Context at construction.
     */
    public ContactManager(Context ctx, boolean isDevice) {
    	m_isDevice = isDevice;
    	
    	m_connMgr = new ConnectionManager();
    	m_videoConnMgr = new VideoConnectionManager(m_connMgr, this);
    	m_audioConnMgr = new AudioConnectionManager(m_connMgr, this);
      m_cmdHandler = new CommandHandler(m_connMgr, m_videoConnMgr, m_audioConnMgr, this);
      if ( ctx != null ) {
      	m_dbmotionMgr = new DBMotionManager(ctx);
      	m_videoConnMgr.setContext(ctx);
      	m_audioConnMgr.setContext(ctx);
      }
      
      // The audio manager is given the video manager as its recorder.
      m_audioConnMgr.setAudioRecorder(m_videoConnMgr);
    }
    
    public ContactManager(Context ctx) {
      this(ctx, false);
    }
    
    public boolean signIn(String server, String uname, String pwd) {
    	return signIn(server, uname, pwd, null);
    }
    
    /**
     * Order matters: own devices are parsed before the buddy list, the media managers are signed
     * in with the final m_myname, listeners hear loggedIn, and only then do the refresh and
     * keep-alive threads start. Returns false when ConnectionManager rejects the login or any step
     * throws.
     */
    public boolean signIn(String server, String uname, String pwd, String devId) {
      try {
      	if ( m_connMgr.signIn(server, uname, pwd, devId) ) {
      		// A device id overrides the user name; for example signIn(s, "u1", p, "cam1") leaves
      		// m_myname as "cam1".
      		m_myname = uname;
      		m_isLoggedIn = true;
      		if ( devId != null ) {
      			m_myname = devId;
      		}
      		parseMyDevList(m_connMgr.getMyDevListString());
      		parseBuddyList(m_connMgr.getBuddyListString(), m_connMgr.getMsgListString());
      		
      		m_videoConnMgr.handleSignIn(m_myname);
      		m_audioConnMgr.handleSignIn(m_myname);
      		
      		fireLoggedIn();
      		
      		m_connMgr.startRefreshWait();
      		m_connMgr.startKeepAliveThread();
      		
      		return true;
      	}
      } catch ( Exception ex ) {}
      return false;
    }
    
    public String getLoginFailMsg() {
    	return m_connMgr.getLoginFailMsg();
    }
    
    /**
     * Marks the session logged out before stopping audio and video, then signs out the connection
     * and tells listeners with state 0. The tables are cleared after fireLoggedOut, so listeners
     * can still read the device lists inside loggedOut. Returns true even when a step throws, in
     * which case the later steps are skipped.
     */
    public boolean signOut() {
      try {
      	IMGlobal.println("ContactMgr::signOut()");
      	m_isLoggedIn = false;
      	
      	m_videoConnMgr.handleSignOut();
      	m_audioConnMgr.handleSignOut();
      	
      	m_connMgr.signOut();
      	fireLoggedOut(0,"normal");
      	m_users.clear();
      	m_mydevs.clear();
      	m_frienddevs.clear();
      	m_onlineMyDevs.clear();
  	    m_onlineFriendDevs.clear();
      	m_myAutodonkDevs.clear();
      	m_pubGroupVector.clear();
      	m_pubUserVector.clear();
      } catch ( Exception ex ) {}
      return true;
    }
    
    /**
     * Only types 1 and 2 reach SessionListeners; any other type just clears the logged-in flag.
     * Unlike signOut it neither stops the media managers nor clears the tables.
     */
    public void forceSignOut(int type, String msg) {
      IMGlobal.println("ContactMgr::forceSignOut("+type+")="+msg);
      m_isLoggedIn = false;
      
      if ( type == 1 ) {
      	fireLoggedOut(1,msg);
      } else if ( type == 2 ) {
      	fireLoggedOut(2,msg);
      }
    }
    
    public void startVideoReceiveFrom(String dstId, boolean isHQMode) {
      try {
      	m_videoConnMgr.sendRequireAVSend(dstId, isHQMode);
      } catch ( Exception ex ) {}
    }
    
    /**
     * Stopping is done by sending a start-receive message with false; isTempStop is passed
     * straight through.
     */
    public void stopVideoReceiveFrom(String dstId, boolean isTempStop) {
      try {
      	m_videoConnMgr.sendStartAVReceive(false, dstId, isTempStop);
      } catch ( Exception ex ) {}
    }
    
    public void setImageListener(ImageListener li) {
      try {
      	m_videoConnMgr.setImageListener(li);
      } catch ( Exception ex ) {}
    }
    
    public void startAudioReceiveFrom(String dstId, boolean isHQMode) {
      try {
      	m_audioConnMgr.sendRequireAVSend(dstId, isHQMode);
      } catch ( Exception ex ) {}
    }
    
    /**
     * Audio stops always pass false for the temporary-stop flag.
     */
    public void stopAudioReceiveFrom(String dstId) {
      try {
      	m_audioConnMgr.sendStartAVReceive(false, dstId, false);
      } catch ( Exception ex ) {}
    }
    
    public void setAudioListener(AudioListener li) {
      try {
      	m_audioConnMgr.setAudioListener(li);
      } catch ( Exception ex ) {}
    }
    
    public void addUserListener(IMUserListener li) {
    	m_userListeners.addElement(li);
    }
    
    public void removeUserListener(IMUserListener li) {
    	m_userListeners.removeElement(li);
    }
    
    public void addSessionListener(SessionListener li) {
    	m_sessionListeners.addElement(li);
    }
    
    public void removeSessionListener(SessionListener li) {
    	m_sessionListeners.removeElement(li);
    }
    
    /**
     * Each line is devId, hidden group, status, an ignored field, hardware id and display name,
     * comma-separated; "<group>" lines are skipped. A line with fewer than six fields makes
     * nextToken throw, and the outer catch then ends the whole parse, so later lines are not read.
     */
    private void parseMyDevList(String mydevlist) {
      if ( mydevlist == null ) {
        return;
      }
    	try {
      	StringTokenizer lines = new StringTokenizer(mydevlist, "\n");
      	while ( lines.hasMoreTokens() ) {
      		String eachline = lines.nextToken().trim();
      		if ( eachline.startsWith("<group>") ) {
      			continue;
      		}
      		StringTokenizer st = new StringTokenizer(eachline, ",");
      		String devId = st.nextToken().trim();
        	String hiddengrp = st.nextToken().trim();
        	// Status stays 1 when the third field is not a number.
        	int devStatus = 1;
        	try {
        	devStatus = Integer.parseInt(st.nextToken().trim());
        	} catch ( Exception ex ) {}
        	String notused = st.nextToken();
        	String hardwareId = st.nextToken().trim();
        	// The fields carry raw bytes as ISO-8859-1 characters; turning them back into bytes
        	// and decoding as UTF-8 restores the text, e.g. the two characters "Ã©" (0xC3 0xA9)
        	// become "é".
        	byte utf8Bytes[] = st.nextToken().getBytes("ISO8859-1");
        	final String dispname = new String(utf8Bytes, 0, utf8Bytes.length, "UTF-8");
        	
      		// Display names may carry HTML entities, so "A &amp; B" is shown as "A & B".
      		IMUser user = new IMUser(devId, StringEscapeUtils.unescapeHtml4(dispname), devStatus);
      		user.setIsUser(false);
      		// nextToken never returns null, so any non-empty hardware field marks the device.
      		boolean isAutodonk = (hardwareId!=null&&hardwareId.length()>0);
      		user.setIsMyAutodonk(isAutodonk);
      		user.setListener(this);
        	
      		m_mydevs.put(devId, user);
      		// Online state is taken once here; later changes reach the table through userChanged.
      		if ( user.isOnline() ) {
      		  m_onlineMyDevs.put(devId, devId);
      		}
      		if ( isAutodonk ) {
      			m_myAutodonkDevs.add(devId);
      		}
      		
      		// The device is announced only after it is in every table, so a listener can already
      		// find it through getUser.
      		user.fireUserAdded();
      		IMGlobal.println("MY DEVICE: "+devId+", status: "+devStatus+" DISP: "+dispname);
      	}
    	} catch ( Exception ex ) {}
    }
    
    /**
     * Reads the buddy list in three passes because each depends on the one before: public groups
     * first, then owners, whose membership in a public group is recorded, then devices, which are
     * marked public from their owner.
     */
    private void parseBuddyList(String buddylist, String msglist) {
      try {
      	HashMap<String, String> msgMap = new HashMap<String, String>();
      	if ( msglist != null ) {
      	StringTokenizer msglistlines = new StringTokenizer(msglist, "\n");
      	while ( msglistlines.hasMoreTokens() ) {
      		String eachline = msglistlines.nextToken().trim();
      		StringTokenizer st = new StringTokenizer(eachline, ",");
      		if ( st.countTokens() < 2 ) {
      			continue;
      		}
      		String uname = st.nextToken().trim();
      		String msg = st.nextToken().trim();
        	byte utf8Bytes[] = msg.getBytes("ISO8859-1");
        	String decodedMsg = new String(utf8Bytes, 0, utf8Bytes.length, "UTF-8");
      		if ( !msgMap.containsKey(uname) ) {
      			msgMap.put(uname, decodedMsg);
      		}
      	}
      	}
      	
        // Group lines read "<group>,name,type"; lines with fewer than three fields are skipped.
        if ( buddylist != null && buddylist.length() > 0 ) {
        	StringTokenizer lines = new StringTokenizer(buddylist, "\n");
        	while ( lines.hasMoreTokens() ) {
        		String eachline = lines.nextToken().trim();
        		if ( !eachline.startsWith("<group>") ) {
        			continue;
        		}
        		StringTokenizer st = new StringTokenizer(eachline, ",");
        		if ( st.countTokens() < 3 ) {
      			  continue;
        		}
        		st.nextToken();
        		String gname = st.nextToken().trim();
        		// A non-numeric type leaves 1, so such a group is never public.
        		int gtype = 1;
        		try {
        			gtype = Integer.parseInt(st.nextToken().trim());
        		} catch ( Exception ex2 ) {}
        		
        		// group type 2 marks a public group
        		if ( gtype == 2 ) {
        			m_pubGroupVector.add(gname);
        		}
        	}
        }

        // Owner lines read "<owner>,name,group" with optional status and display name. A buddy
        // IMUser is created only when a status field is present, but public membership is recorded
        // either way.
        if ( buddylist != null && buddylist.length() > 0 ) {
        	StringTokenizer lines = new StringTokenizer(buddylist, "\n");
        	while ( lines.hasMoreTokens() ) {
        		String eachline = lines.nextToken().trim();
        		if ( !eachline.startsWith("<owner>") ) {
        			continue;
        		}
      			StringTokenizer st = new StringTokenizer(eachline, ",");
      			if ( st.countTokens() < 3 ) {
      				continue;
      			}
      			st.nextToken();
      			String oname = st.nextToken().trim();
      			String gname = st.nextToken().trim();
      			if ( st.hasMoreTokens() ) {
          		// A missing status skips the buddy entry, while a non-numeric one becomes 1.
          		int userStatus = 0;
        			try {
        				userStatus = Integer.parseInt(st.nextToken().trim());
        			} catch ( Exception ex3 ) {
        				userStatus = 1;
        			}
      			  // Falls back to the owner name when the display-name field is absent.
      			  String dispname = oname;
      			  try {
        			String rawDispname = st.nextToken().trim();
        			byte utf8Bytes[] = rawDispname.getBytes("ISO8859-1");
        			dispname = new String(utf8Bytes, 0, utf8Bytes.length, "UTF-8");
      			  } catch ( Exception ex2 ) { }
        			
        			IMUser user = new IMUser(oname, StringEscapeUtils.unescapeHtml4(dispname), userStatus);
        			user.setIsUser(true);
        			m_users.put(oname, user);
      			}
      			// An owner in several public groups is added once per line; the later contains
      			// check is unaffected by repeats.
      			if ( m_pubGroupVector.contains(gname) ) {
      				m_pubUserVector.add(oname);
      			}
        	}
        }
        
        // Every other line with exactly four fields is a device: devId, owner, status, display
        // name; lines with any other count are skipped without error.
        if ( buddylist != null && buddylist.length() > 0 ) {
        	StringTokenizer lines = new StringTokenizer(buddylist, "\n");
        	while ( lines.hasMoreTokens() ) {
        		String eachline = lines.nextToken().trim();
        		if ( eachline.startsWith("<group>") || eachline.startsWith("<owner>") ) {
        			continue;
        		}
      			StringTokenizer st = new StringTokenizer(eachline, ",");
      			if ( st.countTokens() != 4 ) {
      				continue;
      			}
      			String devId = st.nextToken().trim();
        		String oname = st.nextToken().trim();
        		int devStatus = 1;
        		try {
      			  devStatus = Integer.parseInt(st.nextToken().trim());
        		} catch ( Exception ex ) {}
        		String rawDispname = st.nextToken().trim();
            byte utf8Bytes[] = rawDispname.getBytes("ISO8859-1");
            final String dispname = new String(utf8Bytes, 0, utf8Bytes.length, "UTF-8");
        		
      		  IMUser user = new IMUser(devId, StringEscapeUtils.unescapeHtml4(dispname), devStatus);
      		  user.setIsUser(false);
      		  // Public comes from the owner, e.g. owner "u2" in a type-2 group makes every device
      		  // of "u2" public.
      		  if ( m_pubUserVector.contains(oname) ) {
      			  user.setIsPublic(true);
      		  }
      		  user.setListener(this);
      		
      		  // A device id present in both device tables is still found first among own devices
      		  // by getUser(String).
      		  m_frienddevs.put(devId, user);
      		  if ( user.isOnline() ) {
      		    m_onlineFriendDevs.put(devId, devId);
      		  }
      		  user.fireUserAdded();
        		IMGlobal.println("DEVICE: "+devId+", OWNER: "+oname+", status: "+devStatus+" DISP: "+dispname);
        	}
        }
      } catch ( Exception ex ) {}
    }
    
    
    /**
     * Relays to every registered listener in registration order.
     */
    @Override
    public void userAdded(IMUser u) {
  	  Enumeration<IMUserListener> en = m_userListeners.elements();
  	  while ( en.hasMoreElements() ) {
  	  	IMUserListener li = en.nextElement();
  	  	li.userAdded(u);
  	  }
    }
    
    @Override
    public void userRemoved(IMUser u) {
  	  Enumeration<IMUserListener> en = m_userListeners.elements();
  	  while ( en.hasMoreElements() ) {
  	  	IMUserListener li = en.nextElement();
  	  	li.userRemoved(u);
  	  }
    }
    
    /**
     * Keyed by getUname(), the device id. The online tables are brought in line with isOnline
     * first, listeners are told next, and last an active audio or video send is stopped when its
     * peer went offline.
     */
    @Override
    public void userChanged(IMUser u, int oldType) {
      try {
      if ( m_mydevs.containsKey(u.getUname()) ) {
      if ( !u.isOnline() && m_onlineMyDevs.containsKey(u.getUname()) ) {
        m_onlineMyDevs.remove(u.getUname());
      }
      if ( u.isOnline() && !m_onlineMyDevs.containsKey(u.getUname()) ) {
        m_onlineMyDevs.put(u.getUname(), u.getUname());
      }
      }
      // An id present in both device tables updates both online tables.
      if ( m_frienddevs.containsKey(u.getUname()) ) {
      if ( !u.isOnline() && m_onlineFriendDevs.containsKey(u.getUname()) ) {
        m_onlineFriendDevs.remove(u.getUname());
      }
      if ( u.isOnline() && !m_onlineFriendDevs.containsKey(u.getUname()) ) {
        m_onlineFriendDevs.put(u.getUname(), u.getUname());
      }
      }
  	  Enumeration<IMUserListener> en = m_userListeners.elements();
  	  while ( en.hasMoreElements() ) {
  	  	IMUserListener li = en.nextElement();
  	  	li.userChanged(u, oldType);
  	  }
  	  
      final String vDstId = m_videoConnMgr.getCurrentDstId();
      final String aDstId = m_audioConnMgr.getCurrentDstId();
      // The peer match ignores case, unlike the table lookups above; e.g. a current video peer
      // "Cam1" and an offline "cam1" still stop the send.
      if ( aDstId != null && u.getUname().equalsIgnoreCase(aDstId) ) {
        if ( u.isOffline() ) {
      	  m_audioConnMgr.handleStopAVSend(u.getUname());
        }
      }
      if ( vDstId != null && u.getUname().equalsIgnoreCase(vDstId) ) {
        if ( u.isOffline() ) {
      	  m_videoConnMgr.handleStopAVSend(u.getUname());
        }
      }
      } catch ( Exception ex ) {}
    }
    
    /**
     * Searches own devices, then friend devices, ignoring online state; buddy accounts in m_users
     * are not searched.
     */
    public IMUser getUser(String uname) {
      IMUser u = getUser(uname, true, false);
      if ( u == null ) {
      	u = getUser(uname, false, false);
      }
      return u;
    }
    
    /**
     * Online lookups need the id in both the online table and the device table. A null uname makes
     * Hashtable throw, which is caught and yields null.
     */
    public IMUser getUser(String uname, boolean isMine, boolean onlineOnly) {
    	try {
        if ( onlineOnly ) {
          if ( isMine ) {
            if ( m_onlineMyDevs.containsKey(uname) && m_mydevs.containsKey(uname) ) {
              return m_mydevs.get(uname);
            } else {
            	return null;
            }
          } else {
            if ( m_onlineFriendDevs.containsKey(uname) && m_frienddevs.containsKey(uname) ) {
              return m_frienddevs.get(uname);
            } else {
            	return null;
            }
          }
        } else {
          if ( isMine ) {
            if ( m_mydevs.containsKey(uname) ) {
              return m_mydevs.get(uname);
            }
          } else {
            if ( m_frienddevs.containsKey(uname) ) {
              return m_frienddevs.get(uname);
            }
          }
        }
    	} catch ( Exception ex ) {}
      return null;
    }
    
    /**
     * Indexes follow Hashtable iteration order, which is undefined and can change as entries are
     * added or removed, so an index is meaningful only against an unchanged table. Each call
     * copies the values to a new array. The online branch resolves through getUser(String), which
     * checks own devices first. A negative index throws inside the try and gives null.
     */
    public IMUser getUser(int index, boolean isMine, boolean onlineOnly) {
      IMUser user = null;
      try {
      if ( onlineOnly ) {
        if ( isMine ) {
          if ( index >= m_onlineMyDevs.size() ) {
            user = null;
          } else {
            String devid = (String) m_onlineMyDevs.values().toArray()[index];
            user = getUser(devid);
          }
        } else {
          if ( index >= m_onlineFriendDevs.size() ) {
            user = null;
          } else {
            String devid = (String) m_onlineFriendDevs.values().toArray()[index];
            user = getUser(devid);
          }
        }
      } else {
        user = (isMine ? index >= m_mydevs.size() ? null : (IMUser)m_mydevs.values().toArray()[index] : index >= m_frienddevs.size() ? null : (IMUser)m_frienddevs.values().toArray()[index]);  
      }
      } catch ( Exception ex ) {}
      return user;
    }
    
    /**
     * These counts are the index bounds used by getUser(int, boolean, boolean).
     */
    public int getNumOfUsers(boolean isMine, boolean onlineOnly) {
      return (onlineOnly ? isMine ? m_onlineMyDevs.size() : m_onlineFriendDevs.size() : isMine ? m_mydevs.size() : m_frienddevs.size());
    }
    
    public void setRequestCodecAndP2PMode(boolean useMobileStream, int p2pMode) {
      try {
        m_videoConnMgr.setRequestCodecAndP2PMode(useMobileStream, p2pMode);
        m_audioConnMgr.setRequestCodecAndP2PMode(useMobileStream, p2pMode);
      } catch ( Exception ex ) {}
    }
    
    public VideoDeviceInfo getVideoDeviceInfo(String srcId) {
      VideoDeviceInfo info = null;
      try {
        info = m_connMgr.getDeviceInfo(srcId);
      } catch ( Exception ex ) {}
      return info;
    }
    
    public void sendPTZ(int ptzType, int value, String devId) {
      try {
        m_videoConnMgr.sendPTZ(ptzType, value, devId);
      } catch ( Exception ex ) {
      }
    }
    
    public void sendMissileCmd(int type, String devId) {
      try {
        m_videoConnMgr.sendMissileCmd(type, devId);
      } catch ( Exception ex ) {
      }
    }
    
    public int getVideoRelay() {
    	return m_connMgr.getVideoRelay();
    }
    
    public boolean isPremiumUser() {
      return m_connMgr.isPremiumUser();
    }
    
    @Override
    protected void finalize() {
      try {
      m_cmdHandler = null;
      m_audioConnMgr = null;
      m_videoConnMgr = null;
      m_connMgr = null;
      m_dbmotionMgr = null;
      } catch ( Throwable ex ) {}
    }
    
    public boolean isPublic(String devId) {
    	IMUser u = getUser(devId);
    	return (u!=null)?u.isPublic():false;
    }
    
    public String getCurrentDstId(boolean isForVideo) {
      return isForVideo?m_videoConnMgr.getCurrentDstId():m_audioConnMgr.getCurrentDstId();
    }
    
    public void doRecording(boolean on, boolean isAudioOnly) {
    	m_videoConnMgr.doRecording(on, isAudioOnly);
    }
    
    public void setAppName(String appName) {
      m_videoConnMgr.setAppName(appName);
    }
    
    public void setRecordingListener(RecordingListener listener) {
    	m_videoConnMgr.setRecordingListener(listener);
    }
    
    public void sendSwitchBambino(String devId, int index) {
    	m_videoConnMgr.sendSwitchBambino(devId, index);
    }
    
    /**
     * Sends two commands: one with a null destination and a "relay-" one addressed to the device.
     * For on, m_myname "u1" and devId "cam1" they are "device-enable|u1|cam1|" and
     * "relay-device-enable|u1|cam1|". The local flag then changes at once, and userChanged is
     * called directly with oldType 0 so the tables and listeners update without waiting for the
     * server.
     */
    public void sendMyDeviceEnabled(boolean on, String devId) {
      try {
        String cmdStr = on?"device-enable":"device-disable";
        String cmd = cmdStr + "|";
        cmd += (m_myname + "|");
        cmd += (devId + "|");
        m_connMgr.sendCmd(cmd, null);
        
        cmdStr = on?"relay-device-enable":"relay-device-disable";
        cmd = cmdStr + "|";
        cmd += (m_myname + "|");
        cmd += (devId + "|");
        m_connMgr.sendCmd(cmd, devId);
        
        IMUser u = getUser(devId);
        if ( u != null ) {
          // type flag for a disabled device
          if ( !on ) {
        	// DEVICE_DISABLED is a single bit, so it can be set and cleared without touching other
        	// type bits.
        	u.addType(IMUser.DEVICE_DISABLED);
          } else {
            u.removeType(IMUser.DEVICE_DISABLED);
          }
          userChanged(u, 0);
        }
      } catch ( Exception ex ) {}
    }
    
    /**
     * Uses the same two-step send as sendMyDeviceEnabled, with DEVICE_PRIVATE as the flag.
     */
    public void sendMyDevicePrivate(boolean on, String devId) {
      try {
        String cmdStr = on?"device-private-set":"device-private-unset";
        String cmd = cmdStr + "|";
        cmd += (m_myname + "|");
        cmd += (devId + "|");
        m_connMgr.sendCmd(cmd, null);
        
        cmdStr = on?"relay-device-private-set":"relay-device-private-unset";
        cmd = cmdStr + "|";
        cmd += (m_myname + "|");
        cmd += (devId + "|");
        m_connMgr.sendCmd(cmd, devId);
        
        IMUser u = getUser(devId);
        if ( u != null ) {
          // type flag for a private device
          if ( on ) {
        	u.addType(IMUser.DEVICE_PRIVATE);
          } else {
            u.removeType(IMUser.DEVICE_PRIVATE);
          }
          userChanged(u, 0);
        }
      } catch ( Exception ex ) {}
    }
    
  	private void fireLoggedIn() {
  		Enumeration<SessionListener> en = m_sessionListeners.elements();
  		while ( en.hasMoreElements() ) {
  			SessionListener li = en.nextElement();
  			li.loggedIn();
  		}
  	}
  	
  	/**
  	 * State 0 means a normal sign-out; forceSignOut passes 1 or 2.
  	 */
  	private void fireLoggedOut(int state, String msg) {
  		Enumeration<SessionListener> en = m_sessionListeners.elements();
  		while ( en.hasMoreElements() ) {
  			SessionListener li = en.nextElement();
  			li.loggedOut(state, msg);
  		}
  	}

  	public void setLifeCycle(final boolean isPause, final int index) {
      m_cmdHandler.setLifeCycle(isPause, index);
    }
    
    /**
     * Stores the device's reported event range, then asks only for what is missing: with no stored
     * events it requests the latest 5, otherwise it sends "get-refresh-events|u1|<stored event
     * string>|" built from getOldestNewestEventStrFromDB(devId, false).
     */
    public void addEventsRange(String devId, String oldeststr, String neweststr) {
      m_dbmotionMgr.setRange(devId, oldeststr, neweststr);
      String mostUpdateStr = m_dbmotionMgr.getOldestNewestEventStrFromDB(devId, false);
      if ( mostUpdateStr == null ) {
        sendGetLatestEvents(devId, true, 5, null);
      } else {
        String cmdStr = "get-refresh-events";
        String cmd = cmdStr + "|";
        cmd += (m_myname + "|");
        cmd += (mostUpdateStr + "|");
        m_connMgr.sendCmd(cmd, devId);
      }
    }
    
    /**
     * Goes to every own device online at the time of the call.
     */
    public void sendGetEventsRangeToAll() {
      Enumeration<String> en = m_onlineMyDevs.elements();
      while ( en.hasMoreElements() ) {
        String devId = en.nextElement();
        sendGetEventsRangeTo(devId);
      }
    }
    
    public void sendGetEventsRangeTo(String devId) {
      try {
        String cmdStr = "get-events-range";
        String cmd = cmdStr + "|";
        cmd += (m_myname + "|");
        m_connMgr.sendCmd(cmd, devId);
      } catch ( Exception ex ) { }
    }
    
    /**
     * An all-null motionImgReceived marks an empty result. It is sent when the device is unknown
     * or offline, or when the stored oldest event matches the oldest in the range recorded by
     * addEventsRange or either is missing; otherwise it asks for n events starting from the stored
     * oldest.
     */
    public void sendGetNextNTo(String devId, int n) {
      IMUser devUser = getUser(devId);
      if ( devUser == null || devUser.isOffline() ) {
        if ( m_motionImgListener != null ) {
          m_motionImgListener.motionImgReceived(devId, null, null, null, null);
        }
        return;
      }
      String dboldeststr = m_dbmotionMgr.getOldestNewestEventStrFromDB(devId, true);
      DBMotionManager.RuntimeEventRange range = m_dbmotionMgr.getRange(devId);
      String oldeststr = range == null ? null : range.m_oldstr;
      if ( dboldeststr == null || oldeststr == null || dboldeststr.equals(oldeststr) ) {
        if ( m_motionImgListener != null ) {
          m_motionImgListener.motionImgReceived(devId, null, null, null, null);
        }
      } else {
        IMGlobal.println("ContactMgr::sendGetNextNTo() "+dboldeststr);
        sendGetLatestEvents(devId, false, n, dboldeststr);
      }
    }
    
    /**
     * Builds "get-latest-events|u1|5|", or for paging "get-next-events|u1|5|<from>|"; the starting
     * event is appended only for paging with a non-null value.
     */
    public void sendGetLatestEvents(String devId, boolean isNew, int n, String fromEventStr) {
      try {
      	String s = (isNew?"get-latest-events":"get-next-events");
        String cmd = s + "|";
        cmd += (m_myname + "|");
        cmd += (String.valueOf(n) + "|");
        if ( !isNew && fromEventStr != null ) {
          cmd += (fromEventStr + "|");
        }
        m_connMgr.sendCmd(cmd, devId);
      } catch ( Exception ex ) { }
    }
    
    /**
     * Blocks the calling thread for 200 ms plus 20 ms per history entry, so ten entries take at
     * least 400 ms. Image 1 is requested for each entry without a thumbnail, and the listener gets
     * empty notifications at the start, at the end and whenever the request count is a multiple of
     * 3, which includes a count of 0.
     */
    public void sendGetFirstImageOfAllEventsTo(String devId) {
      try {
        if ( m_motionImgListener != null ) {
          m_motionImgListener.motionImgReceived(devId, null, null, null, null);
        }

        Thread.currentThread().sleep(200);

        LinkedHashMap<String, DBMotionHistory> map = m_dbmotionMgr.getMotionHistory(devId); 
        int sendCnt = 0;
        int sleepMS = 20;
        if ( map != null && map.size() > 0 ) {
          Iterator<DBMotionHistory> it = map.values().iterator();
          while ( it.hasNext() ) {
            DBMotionHistory mh = it.next();
            if ( mh != null && mh.m_thumbnailBitmap == null ) {
              sendGetEventImage(mh.m_devId, mh.m_eventStr, mh.m_urlStr, 1);
              sendCnt ++;
            }
            
            if ( m_motionImgListener != null && (sendCnt%3) == 0 ) {
              m_motionImgListener.motionImgReceived(mh.m_devId, null, null, null, null);
            }
            Thread.currentThread().sleep(sleepMS);
          }
        }
        
        if ( m_motionImgListener != null ) {
          m_motionImgListener.motionImgReceived(devId, null, null, null, null);
        }
      } catch ( Exception ex ) { }
    }
    
    /**
     * The index is 1-based in the command but 0-based in the database, so index 1 checks slot 0.
     * The device is asked only when no stored image exists.
     */
    public void sendGetEventImage(String devId, String eventstr, String url, int index) {
      try {
      	DBMotionEvent me = m_dbmotionMgr.getImageEventAt(devId, eventstr, index-1);
    		if ( me == null ) {
          String cmdStr = "get-event-image";
          String cmd = cmdStr + "|";
          cmd += (m_myname + "|");
          cmd += (eventstr + "|");
          cmd += (url + "|");
          cmd += (String.valueOf(index) + "|");
          m_connMgr.sendCmd(cmd, devId);
    		}
      } catch ( Exception ex ) { }
    }
    
    /**
     * Sends the same command as sendGetEventsRangeTo.
     */
    public void sendGetEventsRange(String devId) {
      try {
          String cmdStr = "get-events-range";
          String cmd = cmdStr + "|";
          cmd += (m_myname + "|");
          m_connMgr.sendCmd(cmd, devId);
      } catch ( Exception ex ) {}
    }
    
    /**
     * The timestamp is taken before the database write, so getMotionLastReceivedTime moves even if
     * the write then throws.
     */
    public void addMotion(String devId, String history) {
      m_motionLastReceivedTimeInMs = Calendar.getInstance().getTimeInMillis();
      m_dbmotionMgr.addMotionHistory(m_myname, devId, history);
      if ( m_motionCmdListener != null ) {
        m_motionCmdListener.motionCmdReceived(devId);
      }
    }
    
    /**
     * Reads, in this order: a command byte, one ignored byte, srcId, date, event and file-name
     * strings, an int length, then the image bytes. The image is stored and announced only when
     * the length equals exactly the bytes left; otherwise the buffer is dropped without notice.
     */
    public void setMotionImageBuffer(ByteBuffer bb) {
      try {
        byte command = bb.readByte();
        byte dummy = bb.readByte();
        String srcId = bb.readString();
        String datestr = bb.readString();
        String eventstr = bb.readString();
        String filename = bb.readString();
        
        int buflen = bb.readInt();
        int remaining = bb.getRemainingSize();
        IMGlobal.println("recv  jpg buff "+filename+","+buflen);
        if ( buflen  == remaining ) {
          ByteBuffer imageBB =  new ByteBuffer(buflen);
          bb.readByteArray(imageBB.getBuffer());

          m_dbmotionMgr.setMotionImageBuffer(m_myname, srcId, datestr, eventstr, filename, imageBB);
          if ( m_motionImgListener != null ) {
            m_motionImgListener.motionImgReceived(srcId, datestr, eventstr, filename, imageBB);
          }
        }
      } catch ( Exception ex ) {
      }
    }
    
    public DBMotionManager dbmotionManager() {
      return m_dbmotionMgr;
    }
    
    public void setMotionCmdListener(MotionListener li) {
      m_motionCmdListener = li;
    }
    
    public void setMotionImgListener(MotionListener li) {
      m_motionImgListener = li;
    }
    
    /**
     * The local history is always deleted; the device gets "del-events|u1|" only when remoteToo is
     * set.
     */
    public void clearEvents(String devId, boolean remoteToo) {
      m_dbmotionMgr.deleteHistory(devId);
      if ( remoteToo ) {
        String cmdStr = "del-events";
        String cmd = cmdStr + "|";
        cmd += (m_myname + "|");
        m_connMgr.sendCmd(cmd, devId);
      }
    }
    
    /**
     * Removes one event locally, and with remoteToo also sends "del-event-image|u1|<event>|<url>|"
     * to the device.
     */
    public void clearEvent(String devId, String eventStr, String urlStr, boolean remoteToo) {
      m_dbmotionMgr.deleteEvent(devId, eventStr);
      if ( remoteToo ) {
        String cmdStr = "del-event-image";
        String cmd = cmdStr + "|";
        cmd += (m_myname + "|");
        cmd += (eventStr + "|");
        cmd += (urlStr + "|");
        m_connMgr.sendCmd(cmd, devId);
      }
    }
    
    /**
     * The whole motion database is cleared only when the flag is false.
     */
    public void clearDB(boolean justMineOrWhole) {
      if ( !justMineOrWhole ) {
        m_dbmotionMgr.clear();
      }
    }
    
    /**
     * Changes the identity used in all later commands and in the phone camera id; the media
     * managers learn the new name only through handleAudioVideoSignIn.
     */
    public void setMyName(String myName) {
    	m_myname = myName;
    }

    public String getMyName() {
    	return m_myname;
    }
    
    public void handleAudioVideoSignIn() {
  		m_videoConnMgr.handleSignIn(m_myname);
  		m_audioConnMgr.handleSignIn(m_myname);
    }
    
  	public boolean isLoggedIn() {
  		return m_isLoggedIn;
  	}
  	
  	public LinkedList<String> getMyAutodonkList() {
  		return m_myAutodonkDevs;
  	}
  	
  	public int getNumOfMyAutodonk() {
  		return m_myAutodonkDevs.size();
  	}
  	
  	public long getMotionLastReceivedTime() {
  		return m_motionLastReceivedTimeInMs;
  	}

	public void startVideoSend(boolean isStart) {
		m_videoConnMgr.sendStartAVSend(isStart);
	}

	public boolean isDevice() {
		return m_isDevice;
	}
	
	public void addSenderListener(SenderListener li, boolean isForVideo) {
		if ( isForVideo ) {
			m_videoConnMgr.addSenderListener(li);
		} else {
			m_audioConnMgr.addSenderListener(li);
		}
	}
	
	public void enqueueVideoStream(byte[] data, int w, int h, int imageType) {
  	m_videoConnMgr.enqueueVideoStream(data, w, h, imageType);
	}
	
  /**
   * Registers the phone camera with the server and, on success, adds it locally with status 1. For
   * m_myname "u1" the id is "u1:50-50-50-50-50-50:vid_1111-pid_2222-mi_00" and the display name
   * "u1 Android-Camera". Unlike parsed devices, it does not get setIsUser or setIsMyAutodonk and
   * is not added to m_myAutodonkDevs.
   */
  public boolean addAndroidCameraDevice() {
  	String devId = m_myname+":"+ANDROID_MAC+":"+HARDWARE_ID; 
  	String dispname = m_myname+" Android-Camera";
  	String desc = "Camera on Android Phone";

  	boolean ok = m_connMgr.addAndroidCameraDevice(m_myname, devId, ANDROID_MAC, dispname, desc, HARDWARE_ID);
  	if ( ok ) {
  		IMUser user = new IMUser(devId, StringEscapeUtils.unescapeHtml4(dispname), 1);
  		user.setListener(this);
    	
  		m_mydevs.put(devId, user);
  		if ( user.isOnline() ) {
  		  m_onlineMyDevs.put(devId, devId);
  		}
  		user.fireUserAdded();
  		IMGlobal.println("Register Android Camera:"+devId);
  	}
  	return ok;
  }
  
  /**
   * Only own devices are checked, in any online state.
   */
  public boolean hasAndroidCameraRegistered() {
  	String devId = m_myname+":"+ANDROID_MAC+":"+HARDWARE_ID; 
    IMUser u = getUser(devId, true, false);
    return (u!=null);
  }
  
  public boolean isMyOwnAndroidCamera(String devId) {
  	String thisdevId = m_myname+":"+ANDROID_MAC+":"+HARDWARE_ID; 
  	return thisdevId.equals(devId);
  }
  
  public void sendAcceptOrDenyVideoReceive(boolean acceptIt, String viewerId) {
  	m_videoConnMgr.sendAcceptOrDenyVideoReceive(acceptIt, viewerId);
  }
  
  /**
   * Each line is "devId,name1,name2,..."; names are added to the shared-to list of an own device,
   * and lines for unknown ids are skipped.
   */
  public void addShareToList(String s) {
	StringTokenizer st = new StringTokenizer(s, "\n");
	while ( st.hasMoreTokens() ) {
		String line = st.nextToken().trim();
		StringTokenizer st2 = new StringTokenizer(line, ",");
    	if ( st2.hasMoreTokens() ) {
    		String devId = st2.nextToken().trim();
    		IMUser u = getUser(devId, true, false);
        	while ( st2.hasMoreTokens() && u != null ) {
        		String shareto = st2.nextToken().trim();
        		u.addSharedTo(shareto);
        	}
    	}
	}
  }
  
  public Collection<IMUser> getBuddies() {
  	return m_users.values();
  }
  
  /**
   * Does nothing when the device is not one of the caller's own, or when the name's shared state
   * already matches the request. Setting for "u2" on "cam1" with m_myname "u1" sends
   * "set-share|u1|cam1|Cam|Cam|" to "u2", with the display name appended twice; unsetting sends
   * "unset-share|u1|cam1|". The local shared-to list changes before the send.
   */
  public void setShare(boolean isSet, String uname, String devUname) {
  	IMUser devUser = getUser(devUname, true, false);
  	if ( devUser != null ) {
  		if ( (isSet && devUser.isInSharedTo(uname)) || (!isSet && !devUser.isInSharedTo(uname)) ) {
  			return;
  		}
  	} else {
  		return;
  	}
  	String cmd = isSet?"set-share|":"unset-share|";
  	cmd += (m_myname + "|");
  	cmd += (devUname + "|");
  	if ( isSet ) {
  		cmd += (devUser.getDispName() + "|");
  		cmd += (devUser.getDispName() + "|");
  	    devUser.addSharedTo(uname);
  	} else {
  		devUser.removeSharedTo(uname);
  	}
    
    m_connMgr.sendCmd(cmd, uname);
  }
  
  public void sendCloudDvrTrial(String devId) {
    // The device id comes before m_myname here, unlike the other commands built in this class.
    String cmd ="dvr-trial|"+devId+"|"+m_myname+"|";
    m_connMgr.sendCmd(cmd, devId);
  }
  
  public VideoConnectionManager getVideoConnectionManager() {
	  return m_videoConnMgr;
  }
  
  public void sendPushCommand(String destinationId, String pushCommandString, VideoDeviceInfo.CloudServiceType cloudServiceType) {
	  m_videoConnMgr.sendPushCommand(destinationId, pushCommandString, cloudServiceType);
  }
  
  public void sendModifyDeviceCommand(String destinationId, String modifyDeviceString) {
	  m_videoConnMgr.sendModifyDeviceCommand(destinationId, modifyDeviceString);
  }
  
  public void sendSwitchBambinoCommand(String destinationId, String switchBambinoString) {
	  m_videoConnMgr.sendSwitchBambinoCommand(destinationId, switchBambinoString);
  }
  
  public void updateDeviceInfo(String srcId, VideoDeviceInfo vdi) {
	  m_connMgr.updateDeviceInfo(srcId, vdi);
  }
  
  public boolean isDirectP2PConnectionVideo() {
	  return m_videoConnMgr.isDirectP2PConnectionVideo();
  }
  
  public boolean isDirectP2PConnectionAudio() {
	  return m_audioConnMgr.isDirectP2PConnectionAudio();
  }
}
