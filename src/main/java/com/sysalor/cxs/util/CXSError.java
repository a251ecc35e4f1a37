/*
 * Maps the numeric status codes declared here to user-facing message text. The codes are public
 * int constants grouped by value range, and the messages live in one static Hashtable keyed by the
 * decimal string of each code. getErrorString fills that table on its first call through
 * putErrorString and then looks up the requested code. cleanMap empties the table and raises the
 * flag again, so the next lookup refills it. A code with no registered entry yields null rather
 * than a default message.
 */
package com.sysalor.cxs.util;

import java.util.Hashtable;

/**
 * All members are static, so lookups go through the class itself and every caller shares the
 * single message table and its flag.
 */
public  class CXSError {
	/**
	 * Zero is the success code and has no entry in the table, so getErrorString(RESULTRIGHT)
	 * returns null; callers that print a message for every code must handle that null.
	 */
	public static final int RESULTRIGHT = 0;
	/**
	 * Each code from 101 to 111 has a message in putErrorString, so lookups for this block never
	 * return null.
	 */
	public static final int NULLPARA = 101;
	public static final int NULLMSG = 102;
	public static final int ERRORPRSRINIT = 103;
	public static final int ERRORRETURN = 104;
	public static final int ERRORPRSRSET = 105;
	public static final int ERRORPRSRGET = 106;
	public static final int ACCESSFAIL = 107;
	public static final int ERRORLICFMT = 108;
	public static final int ERRORITNL = 109;
	public static final int STARTDAEMONFAILED = 110;
	public static final int STOPEDAPSFAILED = 111;
	/**
	 * This block mixes ranges: NULLRES and ERRNULLMSG are in the 700s and EXCEPTION is 250, so a
	 * code's value does not show which block declared it. Each constant here has a message
	 * registered.
	 */
	public static final int UNCORRECT_LICENSE = 200;
	public static final int INVALIDUSR = 202;
	public static final int LICTIMEEXPIRATE = 203;
	public static final int INVALIDAPP = 204;
	public static final int OVERMAXUSR = 205;
	public static final int NULLRES = 703;
	public static final int ERRNULLMSG = 705;
	public static final int EXCEPTION = 250;
	public static final int INVALIDHOST = 207;

	/**
	 * The message for this code speaks of a missing license file, so the text is narrower than the
	 * constant's name suggests.
	 */
	public static final int FILENOTFOUND = 260;

	/**
	 * Codes 210 to 220 all have messages; 215 is not declared, so getErrorString(215) returns
	 * null.
	 */
	public static final int NO_APP_CONN = 210;
	public static final int NO_APP_AVAIL = 211;
	public static final int UNKNOWN_SERVICE = 212;
	public static final int UNKNOWN_ACTIONID = 213;
	public static final int DISCONNECT_MGR = 214;
	public static final int SERVER_BUSY = 216;
	public static final int INVALID_CLIENT = 217;
	public static final int AB_OPR_ERR = 218;
	public static final int WRNGHUB = 219;
	public static final int UNACCEPT = 220;

	/**
	 * Every code declared from 301 to 326 has a message; 309 is not declared and so has no entry.
	 */
	public static final int INVALIDLIC = 301;
	public static final int NOAPPPERMIT = 302;
	public static final int NOFREEADDR = 303;
	public static final int MISSCXNETDATA = 304;
	public static final int MISSPROPDATA = 305;
	public static final int MISSSCHID = 306;
	public static final int MISSMID = 307;
	public static final int REGISTERFAIL = 308;
	public static final int WRONGSERVICEID = 310;
	public static final int MEETINGSTARTED = 311;
	public static final int MIDNOMATCH = 312;
	public static final int STARTAPPFAILED = 313;
	public static final int REGISTERFAILED = 314;
	public static final int NOJOINPERMIT = 315;
	public static final int SESSNOVRUSE = 316;
	public static final int UNCOPILOTABLE = 317;
	public static final int ILLVIRTUALIN = 318;
	public static final int MISSCONFIG = 319;
	public static final int NOMORESESSION = 320;
	public static final int USERNOTMATCH = 321;
	public static final int VPSTARTFAIL = 322;
	public static final int ILLWBACCIN = 323;
	public static final int NORAPST = 324;
	public static final int NOUNIXPST = 325;
	public static final int NOFEATUREPST = 326;

	/**
	 * These seat codes are not declared in numeric order. NODWGVIEWAPPSEAT (1112) is the only one
	 * with no message, so its lookup returns null.
	 */
	public static final int NODWGCRUISERAPPSEAT = 1103;
	public static final int NOGDSCRUISERAPPSEAT = 1104;
	public static final int NOPGCRUISERAPPSEAT = 1102;
	public static final int NOSICRUISERAPPSEAT = 1101;
	public static final int NOMBSCRUISERAPPSEAT = 1105;
	public static final int NOSIVIEWAPPSEAT = 1110;
	public static final int NOGDSVIEWAPPSEAT = 1111;
	public static final int NOSPACECRUISERAPPSEAT = 1121;
	public static final int NOIMPST = 1122;
	public static final int NODWGVIEWAPPSEAT = 1112;

	/**
	 * Most codes from 501 to 531 have messages, but SHAREDENY, COPILOTDENY, KICKEDOUT, KICKINGOUT
	 * and DEVICEEXIST have no entry and return null from getErrorString.
	 */
	public static final int INVLDMID = 501;
	public static final int INVLDNMPWD = 502;
	public static final int WRNGVRSN = 503;
	public static final int OFFLNCNT = 504;
	public static final int EXPRDCNT = 505;
	public static final int NOSPCAUTH = 506;
	public static final int NOLICNS = 507;
	public static final int EXPRDLICNS = 508;
	public static final int RGSTFAILED = 509;
	public static final int NOINPUT = 510;
	public static final int WASTAKEN = 511;
	public static final int WRNGPWD = 512;
	public static final int JOINEARLY = 513;
	public static final int LDAPSERVERR = 514;
	public static final int LDAPATTRERR = 515;
	public static final int ILLEGALIP = 516;
	public static final int INVLDWEB = 517;
	public static final int INVLDNMPWD2 = 518;
	public static final int POLYSYNTAX = 519;
	public static final int WRNGPCD = 520;
	public static final int INVLDRTPWD = 521;
	public static final int INVLDRTNM = 522;
	public static final int OVERSIZE = 523;
	public static final int USRNOTEXIST = 524;
	public static final int USREXIST = 525;
	public static final int SHAREDENY = 526;
	public static final int COPILOTDENY = 527;
	public static final int KICKEDOUT = 528;
	public static final int KICKINGOUT = 529;
	public static final int INVLDDEVICE = 530;
	public static final int DEVICEEXIST = 531;

	/**
	 * UNKNOWNERR is 399, so it sits outside the 400 to 406 range of the codes around it, even
	 * though it is declared among them.
	 */
	public static final int WRNGNUM = 401;
	public static final int IMLINEBUSY = 402;
	public static final int PKTIMEOUT = 403;
	public static final int PKREFUSED = 404;
	public static final int IMOFFLINE = 405;
	public static final int NOSERVICE = 406;
	public static final int UNKNOWNERR = 399;

	public static final int OVERLIMIT = 410;
	public static final int JOINFULL = 411;

	public static final int GETLIC = 803;
	public static final int ADDSCHFAIL = 804;
	public static final int MODSCHFAIL = 805;
	public static final int DELSCHFAIL = 806;
	public static final int OUTOFDATE = 807;
	public static final int WRONGDATEFORMAT = 808;
	public static final int NOFILE = 809;
	public static final int INVALIDENDBYDATE = 810;

	public static final int MISSOS = 901;
	public static final int MISSVERSION = 902;
	public static final int MISSOPTION = 903;

	public static final int NOSEATSDL = 905;

	public static final int WRITEERR = 704;

	/**
	 * Keys are String.valueOf(code), for example "210" for NO_APP_CONN. A lookup must use the same
	 * decimal string form or it will miss. Hashtable synchronizes each single put and get.
	 */
	private static Hashtable<String,String> errorHash = new Hashtable<String,String>();
	/**
	 * True until putErrorString has finished and again after cleanMap; getErrorString tests it to
	 * decide whether to refill the table.
	 */
	private static boolean isEmpty = true;

	/**
	 * Writes every message into the shared table. It only adds or overwrites entries, so calling
	 * it again when the table is already full leaves the same contents.
	 */
	private static void putErrorString() {
		// Keys "1" and "2" are literals that match no constant declared in this class, so they are
		// reached only by passing 1 or 2 to getErrorString directly.
		errorHash.put("1", "Invalid user.");
		errorHash.put("2", "Can't get app seat.");
		// NO_APP_CONN, NO_APP_AVAIL and MIDNOMATCH all map to the same text, so these codes can't
		// be told apart from the message alone; compare the codes instead.
		errorHash.put(String.valueOf(NO_APP_CONN),
				"The meeting does not exist.");
		errorHash.put(String.valueOf(NO_APP_AVAIL),
				"The meeting does not exist.");
		errorHash.put(String.valueOf(SERVER_BUSY),
						"connection timeout, please try again.");
		errorHash.put(String.valueOf(INVALID_CLIENT),
						"Invalid client, please re-signin or join again");
		errorHash.put(String.valueOf(DISCONNECT_MGR),
						"Connection is closed from application manager");
		errorHash.put(String.valueOf(UNKNOWN_SERVICE),
						"Unknown application");
		errorHash.put(String.valueOf(UNKNOWN_ACTIONID),
						"Unknown action id.");
		errorHash.put(String.valueOf(ACCESSFAIL),
				"Access fail");
		// UNCORRECT_LICENSE and INVALIDLIC share the text "Invalid license", just as INVALIDAPP
		// and NOAPPPERMIT share theirs.
		errorHash.put(String.valueOf(UNCORRECT_LICENSE),
				"Invalid license");
		errorHash.put(String.valueOf(EXCEPTION),
				"Unknown process error");
		errorHash.put(String.valueOf(FILENOTFOUND),
				"License file missing");
		errorHash.put(String.valueOf(AB_OPR_ERR),
				"Address book uploading/query error");
		errorHash.put(String.valueOf(WRNGHUB),
				"Incorrect data channel");
		errorHash.put(String.valueOf(UNACCEPT),
				"Unaccepted federation server");
		// An embedded \n breaks the message across lines wherever the text is shown unchanged;
		// many entries below use the same convention.
		errorHash.put(String.valueOf(INVALIDUSR),
				"Invalid Sign-In Name and/or Password.\n Access denied");
		errorHash.put(String.valueOf(LICTIMEEXPIRATE),
				"License has expired, please apply a new one");
		errorHash.put(String.valueOf(INVALIDAPP),
				"Not authorized to use the application");
		errorHash.put(String.valueOf(OVERMAXUSR),
				"Exceed the max availabe user accounts for the application");
		errorHash.put(String.valueOf(INVALIDHOST),
				"Invalid hostid, please contact system admin.");
		errorHash.put(String.valueOf(NULLPARA),
				"Unexpected null parameters");
		errorHash.put(String.valueOf(NULLMSG), "Unknown system error");
		errorHash.put(String.valueOf(ERRORRETURN), "Return value missing");
		errorHash.put(String.valueOf(ERRORPRSRINIT), "System error when initiate CP");
		errorHash.put(String.valueOf(ERRORPRSRSET), "Error when set CP object");
		errorHash.put(String.valueOf(ERRORPRSRGET), "Error when get from CP object");
		errorHash.put(String.valueOf(ERRORLICFMT), "License file not correct.");
		errorHash.put(String.valueOf(STARTDAEMONFAILED), "Start daemon fail.");
		errorHash.put(String.valueOf(STOPEDAPSFAILED), "Stop cruiser fail.");
		errorHash.put(String.valueOf(INVALIDLIC), "Invalid license");
		errorHash.put(String.valueOf(NOAPPPERMIT),
				"Not authorized to use the application");
		errorHash.put(String.valueOf(NOFREEADDR),
				"No available address/port to launch the application");
		errorHash.put(String.valueOf(UNKNOWNERR), "Unknown error");
		errorHash.put(String.valueOf(MISSCXNETDATA), "CXNET data missing");
		errorHash.put(String.valueOf(MISSPROPDATA), "Properties data missing");
		errorHash.put(String.valueOf(MISSSCHID), "Schedule id missing");
		errorHash.put(String.valueOf(MISSMID), "Meeting id missing");
		errorHash.put(String.valueOf(REGISTERFAIL), "Register failed");
		errorHash.put(String.valueOf(MEETINGSTARTED),
				"The meeting has already started");
		errorHash.put(String.valueOf(NOJOINPERMIT),
				"The user has no permission to join the meeting");
		errorHash.put(String.valueOf(REGISTERFAILED), "The meeting could not be registered");
		errorHash.put(String.valueOf(MIDNOMATCH), "The meeting does not exist.");
		errorHash.put(String.valueOf(STARTAPPFAILED),
		"The meeting could not be started. \nPlease try again.");
		errorHash.put(String.valueOf(WRONGSERVICEID),
			"Unknown application");
		errorHash.put(String.valueOf(SESSNOVRUSE),
		"You currently have an application or session open. \nPlease exit before you start a new one");
		errorHash.put(String.valueOf(UNCOPILOTABLE),
		"The user has no permission to be a copilot");
		errorHash.put(String.valueOf(ILLVIRTUALIN),
		"The user has not go through right procedure to be a virtual pilot");
		errorHash.put(String.valueOf(MISSCONFIG), "Missing configuration item");
		errorHash.put(String.valueOf(NOMORESESSION),
				"No more session is available. \nPlease configure server to increase the number.");
		errorHash.put(String.valueOf(USERNOTMATCH),
			"The user does not exist. \nContact System Administrator for more information.");
		// VPSTARTFAIL's text reports a connection timeout, much like SERVER_BUSY's, so the message
		// describes the symptom rather than the name.
		errorHash.put(String.valueOf( VPSTARTFAIL),"Connection timeout. \nPlease try again.");
		errorHash.put(String.valueOf( ILLWBACCIN),"Your web access session has timed out. \nPlease start a new one.");

		// NOSICRUISERAPPSEAT and NOSIVIEWAPPSEAT return identical text, as do NOGDSCRUISERAPPSEAT
		// and NOGDSVIEWAPPSEAT, so the cruiser and view variants read the same to a user.
		errorHash.put(String.valueOf( NOSICRUISERAPPSEAT),
			"SiliconCruiser out of license");
		errorHash.put(String.valueOf( NOPGCRUISERAPPSEAT), "PGCruiser out of license");
		errorHash.put(String.valueOf( NODWGCRUISERAPPSEAT), "DWGCruiser out of license");
		errorHash.put(String.valueOf(NOGDSCRUISERAPPSEAT), "GDSCruiser out of license");
		errorHash.put(String.valueOf( NOMBSCRUISERAPPSEAT), "MebesCruiser out of license");
		errorHash.put(String.valueOf( NOSIVIEWAPPSEAT),
			"SiliconCruiser out of license");
		errorHash.put(String.valueOf( NOGDSVIEWAPPSEAT), "GDSCruiser out of license");
		errorHash.put(String.valueOf( NOSPACECRUISERAPPSEAT), "SpaceCruiser out of license");
		errorHash.put(String.valueOf( NOIMPST),
			"No license to run SpaceCruiser IM");
		errorHash.put(String.valueOf( NORAPST),
			"No license to run SpaceCruiser Remote Access");
		errorHash.put(String.valueOf( NOUNIXPST),
			"No license to run SpaceCruiser from non windows platform");
		errorHash.put(String.valueOf( NOFEATUREPST),
			"No license to run this feature of SpaceCruiser");
		errorHash.put(String.valueOf(ADDSCHFAIL),"Add schedule fail");
		errorHash.put(String.valueOf(MODSCHFAIL),"Modify schedule fail");
		errorHash.put(String.valueOf(DELSCHFAIL),"Delete schedule fail");
		errorHash.put(String.valueOf(OUTOFDATE),"Start time out of date");
		errorHash.put(String.valueOf(WRONGDATEFORMAT),"Wrong date or time format");
		errorHash.put(String.valueOf(NOFILE),"The file does not exist.");
		errorHash.put(String.valueOf(INVALIDENDBYDATE),"Invalid end by date");
		errorHash.put(String.valueOf(MISSOS),"unsupport OS ");
		errorHash.put(String.valueOf(MISSVERSION),"missing version value ");
		errorHash.put(String.valueOf(MISSOPTION),"missing option ");
		// This text ends in ": " with nothing after it, and several nearby entries end in a
		// trailing space, so the stored strings are not all complete sentences.
		errorHash.put(String.valueOf(NOSEATSDL),"There are not enough seats for conference at: ");
		errorHash.put(String.valueOf(INVLDMID),"Invalid Conference ID");
		errorHash.put(String.valueOf(INVLDNMPWD),"Invalid Sign-In Name and/or Password.");
		errorHash.put(String.valueOf(WRNGVRSN),"Wrong version of software. \nPlease download and upgrade.");
		errorHash.put(String.valueOf(OFFLNCNT),"Your account has been disabled. \nContact System Administrator for more information.");
		errorHash.put(String.valueOf(EXPRDCNT),"Your account has expired. \nContact System Administrator for more information.");
		errorHash.put(String.valueOf(NOSPCAUTH),"No permission to be a host for this account");
		errorHash.put(String.valueOf(NOLICNS),"Out of license");
		errorHash.put(String.valueOf(EXPRDLICNS),"Your license has expired. \nContact System Administrator for more information.");
		errorHash.put(String.valueOf(RGSTFAILED),"Conference can not be created.");
		errorHash.put(String.valueOf(NOINPUT),"No input");
		errorHash.put(String.valueOf(WASTAKEN),"The copilot token has been taken.");
		errorHash.put(String.valueOf(WRNGPWD),"The password is wrong. Please try again.");
		errorHash.put(String.valueOf(WRNGPCD),"The passcode is wrong. Please try again.");
		errorHash.put(String.valueOf(JOINEARLY),"The host has not signed in yet. Please try again");
		errorHash.put(String.valueOf(LDAPSERVERR),"Ldap server error.\n Please contact System Administrator.");
		errorHash.put(String.valueOf(LDAPATTRERR),"Ldap attribute is missing. \nPlease contact System Administrator.");
		errorHash.put(String.valueOf(ILLEGALIP),"It is an invalid ip to use the application. \nPlease contact System Administrator.");
		errorHash.put(String.valueOf(INVLDWEB),"Internal users cannot access this application from outside the firewall. Please connect via the intranet or contact the Application Manager.");
		// The message is joined from several literals with +, and \n\n separates it into
		// paragraphs for external and internal users.
		errorHash.put(String.valueOf(INVLDNMPWD2),"Invalid Sign-In Name and/or Password. \n\nExternal Users:\nIf you feel you have reached this page in error " +
				"please contact your Application Representative. \n\n" +
				"Internal Users:\nAccess to this application from outside the firewall is not available. " +
				"Please connect via the intranet or contact the Application Manager.");
		errorHash.put(String.valueOf(POLYSYNTAX),"Policy syntax error.\n Please check with your space cruiser server administrator.");
		errorHash.put(String.valueOf(INVLDRTPWD),"Ldap server error (cr).\n Please contact System Administrator.");
		errorHash.put(String.valueOf(INVLDRTNM),"Ldap server error (dn).\n Please contact System Administrator.");
		errorHash.put(String.valueOf(INVLDDEVICE),"Invalid device or web camera");
		errorHash.put(String.valueOf(NULLRES), "Null response package");
		errorHash.put(String.valueOf(WRITEERR),
		"Connection is closed when writing. \nPlease try again");
		errorHash.put(String.valueOf(ERRNULLMSG), "Connection cannot be established.\nNetwork connection is not normal," +
				"\nserver settings are not accurate,\nor the application server is down.");
		errorHash.put(String.valueOf(ERRORITNL), "system internal error");
		errorHash.put(String.valueOf(GETLIC),"License information missing");
		errorHash.put(String.valueOf(OVERSIZE),"There are too many result, please provide more search conditions");
		errorHash.put(String.valueOf(USRNOTEXIST),"The user does not exist");
		errorHash.put(String.valueOf(USREXIST),"The login name has already been used. Please choose a different one.");

		errorHash.put(String.valueOf(WRNGNUM),"The number is wrong");
		errorHash.put(String.valueOf(IMLINEBUSY),"The line is busy");
		errorHash.put(String.valueOf(PKTIMEOUT),"No one is answer the call");
		errorHash.put(String.valueOf(PKREFUSED),"The call is hangged up");
		errorHash.put(String.valueOf(IMOFFLINE),"The person you called is not on line yet");
		errorHash.put(String.valueOf(OVERLIMIT),"Your disk usage is over 80% ");
		errorHash.put(String.valueOf(JOINFULL),"There is no more space to join the meeting. Please try again later.");
		errorHash.put(String.valueOf(NOSERVICE),"This service is not available");
		// The flag is cleared only after the last put. Within one thread, a later getErrorString
		// call that sees isEmpty false therefore finds a full table.
		isEmpty = false;
	}

	/**
	 * Fills the table lazily, then converts errorID to its decimal string and looks it up. For
	 * example, getErrorString(404) looks up "404" and returns "The call is hangged up", while
	 * getErrorString(0) finds no "0" key and returns null. If two threads make the first call at
	 * once, both may run putErrorString. Each put writes the same key and value, so the table ends
	 * up the same.
	 */
	public static String getErrorString(int errorID) {
		if(isEmpty) {
			putErrorString();
		}
		return errorHash.get(String.valueOf(errorID));
	}


	/**
	 * Sets the flag before clearing, so the next getErrorString call refills the whole table from
	 * putErrorString instead of returning null for every code.
	 */
	public static void cleanMap() {
		isEmpty = true;
		errorHash.clear();
	}
}
