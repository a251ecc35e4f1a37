/*
 * Declares what a client calls on its server link: setters for session fields, several sign-in
 * forms, send calls for video, audio, binary data and commands, and getters for the session's
 * state. The send calls take a buffer, an offset and a length, so part of a larger array can be
 * sent without copying it first. sendCmd and updateDownload both return a Vector of
 * CXC_CommandItem.
 */
package com.sysalor.cxs.net;

import java.util.Properties;
import java.util.Vector;

/**
 * A client's connection to the cx server: sign-in, commands, media data and session settings.
 */
public interface ICXC_Connection {
    int setComm(String serverURL, String proxyHost, String proxyPort);
    void setRecording(boolean isRecord);
    boolean setSecurity(String type);
    boolean hasIDEA();
    boolean setProxyAuthentication(String username, String passwd);
    void setUserAccessList(String users);
    void setScreenName(String scrname);
    void setTimeoutHandle(boolean isTimeoutHandle);
    void setGroupAccessList(String groups);
    void setWebStart(boolean isWeb);
    void setVideoIP(String ip);
    void setAudioIP(String ip);
    void setUserName(String uname);
    void setPassword(String pwd);
    void setServerId(String id);
    void setClientId(String cid);
    void setPilotOpt(String opt);
    void setMeetingId(String mid);
    void setVirtual(boolean isVirtual);
    /**
     * preSignIn returns Properties, while signIn, updateSignIn and scheduleSignIn each return a
     * String.
     */
    Properties preSignIn(String uname, String pwd, boolean isHost);
    String signIn(String uname, String pwd, String subject, boolean isHost);
    String updateSignIn(String uname, String pwd, String meetingid, boolean isHost);
    String scheduleSignIn(String mid, String subject);
    /**
     * Only video sending takes a destination meeting id as well as a destination user.
     */
    boolean sendVideoData(byte[] buf, int offset, int len, String dstUsr, String dstMid);
    boolean sendAudioData(byte[] buf, int offset, int len, String dstUsr);
    boolean sendBinData(byte[] buf, int offset, int len, String dstUsr);
    Vector<CXC_CommandItem> sendCmd(String cmdmsg, String dstid);
    Vector<CXC_CommandItem> updateDownload();
    byte[] getImage(String imagename);
    boolean logout();
    boolean logout(int optint);
    String getSecurity();
    String getUserAccessList();
    String getGroupAccessList();
    String getId();
    String getHostMasterId();
    String getUserList();
    String getMid();
    String getSubject();
    String getPowerWord();
    String getServerVersion();
    boolean isVPStarter();
    String initClient(Properties sessionProps);
    void setClientVersion(String version);
    void setClientAppName(String appname);
    boolean uploadAddressBook(String abstr);
    Properties searchUser(Properties query);
}
