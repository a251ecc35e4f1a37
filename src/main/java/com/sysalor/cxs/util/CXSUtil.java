package com.sysalor.cxs.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;

/**
 * Byte-order, IPv4, identifier, user-host and stream helpers; every method is static and none
 * keeps state between calls.
 */
public class CXSUtil {
    
    /** 32비트 Integer값을 바이트열(Little Endian으로 byte배열에 바이트열을 순서대로 기록)로 변환함.
     *<code>int2byte_big()</code> 의 반대
     *@param int_val 변환할 양의 정수값.
     *@param buf DWORD값을 변환시킬 그 값의 버퍼.
     */
    public static void int2byte(byte[] buf, int int_val){
        // Writes the low buf.length bytes of int_val, least significant first: 0x1234 into a
        // 2-byte buf gives {0x34, 0x12}. A buf longer than 4 is left untouched.
        int tmp[]={0xff,0xff00,0xff0000,0xff000000};
        if(buf==null || buf.length>4) return;
        for(int i=0;i<buf.length;i++){
            buf[i]=(byte)((int_val&tmp[i])>>(i*8));
        }
    }
    
    /** 32비트 Integer값을 바이트열(Littel Endian로 byte배열에 바이트열을 순서대로 기록)로 변환함.
     *<code>int2byte_big()</code> 의 반대
     *@param int_val 변환할 양의 정수값.
     *@param len DWORD값을 변환시킬 그 값의 길이.
     */
    public static byte[] int2byte(int int_val, int len){
        int tmp[]={0xff,0xff00,0xff0000,0xff000000};
        // Only lengths 1 to 4 give an array; any other length returns null.
        if(len<=0 || len>4) return null;
        byte[] rt=new byte[len];
        for(int i=0;i<rt.length;i++){
            rt[i]=(byte)((int_val&tmp[i])>>(i*8));
        }
        return rt;
    }

    /** 바이트열을 32비트 Integer값으로 변환함(4단어[4byte]). byte array가 4보다 길 경우 처음 4개의 항목만 사용함.
     *@param buf 그 값을 나타내는 byte 배열.
     *@return 4단어(32비트) 정수값.
     */
    public static int byte2int(byte[] buf){
       int rt=0,len;
       final int[] tmp=new int[4];
       len=buf.length;
       tmp[0]=0xff;
       tmp[1]=0xff00;
       tmp[2]=0xff0000;
       tmp[3]=0xff000000;
       if(len>4) len=4;
       if(buf!=null){
           for(int i=0;i<len;i++){
            // buf[i] is sign-extended to int before the shift, so the mask is what drops the extra
            // one bits: {(byte)0xff, 0, 0, 0} gives 255, not -1. The masks never overlap, so +=
            // acts as OR.
            rt+=((buf[i])<<(i*8))&tmp[i];
           }
           return rt;
       }
       return 0;
    }

    /** 바이트열을 32비트 Integer값으로 변환함(4단어[4byte]).
     *<code>byte2int()</code>와 바이트 순서가 반대(Big Endian)
     *@param buf 그 값을 나타내는 byte 배열.
     *@return 4단어(32비트) 정수값.
     */
    public static int byte2rint(byte[] buf){
       int rt=0,len;
       final int[] tmp=new int[4];
       len=buf.length;
       tmp[0]=0xff000000;
       tmp[1]=0xff0000;
       tmp[2]=0xff00;
       tmp[3]=0xff;
       if(len>4) len=4;
       if(buf!=null){
           for(int i=0;i<len;i++){
            // Bytes are placed from the top down whatever the length, so {0x01, 0x02} gives
            // 0x01020000, not 0x0102.
            rt += ((buf[i] << ((3-i) * 8)) & tmp[i]);
           }
           return rt;
       }
       return 0;
    }

    /** 32비트 Integer값을 바이트열(Big Endian: 0x1c이면 0x00, 0x00, 0x00, 0x1c로 변환함)로 변환함.
     *<code>int2byte()</code>의 반대
     *@param int_val 변환할 양의 정수값.
     */
    public static byte[] int2byte_big(int int_val){
        int tmp[]={0xff000000,0xff0000,0xff00,0xff};
        byte[] buf=new byte[4];
        for(int i=0;i<4;i++){
            // Most significant byte first: 0x01020304 gives {1, 2, 3, 4}.
            buf[i]=(byte)((int_val&tmp[i])>>((4-i-1)*8));
        }
        return buf;
    }
    
    /** 16비트 shor값을 바이트열(Big Endian)로 변환함.
     *@param short_val 변환할 short 값
     *@return short 값을 바이트열로 바꾼 결과값
     */
    public static byte[] short2byte_big(short short_val){
        int tmp[]={0xff00,0xff};
        byte[] buf=new byte[2];
        for(int i=0;i<2;i++){
            // short_val is sign-extended to int, but the masks keep only its two low bytes:
            // (short)-2 gives {0xff, 0xfe}.
            buf[i]=(byte)((short_val&tmp[i])>>((2-i-1)*8));
        }
        return buf;
    }

    /** 64비트 Long값을 바이트열(Little Endian로 byte-array에 바이트열을 순서대로 기록)로 변환함.
     *@param buf  DWORD값을 변환시킬 그 값의 버퍼.
     *@param long_val  변환할 양의 값.
     */
    public static void long2byte(byte[] buf, long long_val){
        long tmp[]={0x000000ffL, 0x0000ff00L, 0x00ff0000L, 0xff000000L, 
                    0x000000ff00000000L, 0x0000ff0000000000L, 0x00ff000000000000L, 0xff00000000000000L};
        // A buf longer than 8 is left untouched; a shorter one gets only the low-order bytes.
        if(buf==null || buf.length>8)
            return;
        for(int i=0; i<buf.length; i++)
            buf[i]=(byte) ((long_val&tmp[i])>>(i*8));
    }

    /** 64비트 Long값을 바이트열(Little Endian로 byte-array에 바이트열을 순서대로 기록)로 변환함.
     *@param lng 변환할 양의 값.
     *@param len 바이트열의 길이.
     */
    public static byte[] long2byte(long lng, int len){
        long tmp[]={0x000000ffL, 0x0000ff00L, 0x00ff0000L, 0xff000000L, 
                    0x000000ff00000000L, 0x0000ff0000000000L, 0x00ff000000000000L, 0xff00000000000000L};
        // Only lengths 1 to 8 give an array; any other length returns null.
        if(len<=0 || len>8) 
            return null;
        byte[] rt=new byte[len];
        for(int i=0; i<rt.length; i++)
            rt[i]=(byte) ((lng&tmp[i])>>(i*8));
        return rt;
    }
    
    /** 64비트 바이트열을 Long값으로 변환함(8단어[8byte]).
     *<code>long2byte()</code> 의 반대
     *@param buf 그 값을 나타내는 byte 배열.
     *@return 8단어(64비트) 정수값.
     */
    public static long byte2long(byte[] buf){
       long rt=0, lng;
       int len;
       final long[] tmp={0x000000ffL, 0x0000ff00L, 0x00ff0000L, 0xff000000L, 
                         0x000000ff00000000L, 0x0000ff0000000000L, 0x00ff000000000000L, 0xff00000000000000L};
       len=buf.length;
       if(len>8) len=8;
       if(buf!=null){
           for(int i=0; i<len; i++){
               lng=buf[i];
            // lng holds the sign-extended byte, so the mask keeps just its 8 bits at position i:
            // {(byte)0x80} gives 128.
            rt+=(lng<<(i*8))&tmp[i];
           }
           return rt;
       }
       return 0;
    }
    
    /** 64비트 바이트열을 Long값으로 변환함(8단어[8byte]).
     *<code>long2byte()</code> 의 반대
     *@param buf 그 값을 나타내는 byte 배열.
     *@param offset 읽기 시작할 배열 위치.
     *@return 8단어(64비트) 정수값.
     */
    public static long byte2long(byte[] buf, int offset){
       long rt=0, lng;
       int len;
       final long[] tmp={0x000000ffL, 0x0000ff00L, 0x00ff0000L, 0xff000000L, 
                         0x000000ff00000000L, 0x0000ff0000000000L, 0x00ff000000000000L, 0xff00000000000000L};
       len=buf.length;
       // Reads min(buf.length, 8) bytes starting at offset, so offset plus that count must not
       // pass the end of buf or the index throws.
       if(len>8) len=8;
       if(buf!=null){
           for(int i=0; i<len; i++){
               lng=buf[offset+i];
            rt+=(lng<<(i*8))&tmp[i];
           }
           return rt;
       }
       return 0;
    }
    
    /** 문자열의 형태로 표현된 IPV4주소를 바이트열 함.
     *@param addr 문자열의 형태로 표현된  IPV4주소.
     *@param buf 4바이트 byte배열.
     */
    public static void IPV4_string2byte(String addr, byte[] buf){
       int k;
       // addr needs exactly four dot-separated parts and buf at least 4 bytes; a missing dot makes
       // indexOf return -1 and substring throw.
       for(int i=0;i<3;i++){
           k=addr.indexOf(".");
           // Parts above 127 wrap to negative bytes, so 192 is stored as -64; IPV4_byte2string
           // undoes this.
           buf[i]=(byte)Integer.parseInt(addr.substring(0,k));  
           addr=addr.substring(k+1,addr.length());
       }
       buf[3]=(byte)Integer.parseInt(addr);  
    }
    
    /** 4바이트의 배열로 저장된 IPV4 주소를 "x.x.x.x"형태의문자열로 변환함.
     *<code>IPV4_string2byte()</code> 의 반대
     *@param addr 4바이트의 배열로 저장된 IPV4 주소.
     *@return IPV4 주소를 "x.x.x.x" 형태로 나타내는 문자열.
     */

    public static String IPV4_byte2string(byte[] addr){
       StringBuffer buf = new StringBuffer();
       // & 0xff turns the signed byte back into 0..255, so -64 prints as 192.
       buf.append(addr[0]&0xff);
       buf.append('.');
       buf.append(addr[1]&0xff);
       buf.append('.');
       buf.append(addr[2]&0xff);
       buf.append('.');
       buf.append(addr[3]&0xff);
       return buf.toString();
    }

    /**
     * 라이센스 값으로 들어오는 시간값은 <code> mm/dd/yyyy </code>형태이다.
     */
    public static Date getTime4Lic(String sdate){
       int imm = sdate.indexOf("/");
       int idd = sdate.indexOf("/", imm+1);
       String sm = sdate.substring(0, imm);
       String sd = sdate.substring(imm+1, idd);
       String sy = sdate.substring(idd+1);
       int yyyy = Integer.parseInt(sy);
       int mm = Integer.parseInt(sm);
       int dd = Integer.parseInt(sd);
       java.util.Calendar vcalendar = java.util.Calendar.getInstance();
       // Calendar months are zero-based, hence mm-1. Under the default lenient Calendar, hour 24
       // rolls over to midnight at the start of the next day, so the instant returned is the end
       // of the given day. A non-numeric part or a missing '/' throws.
       vcalendar.set(yyyy, mm-1, dd, 24, 00, 00);
       return vcalendar.getTime();
    } 
    
    /**
     * InputStream으로 부터 len 만큼 다 읽어 오는.
     * 
     * @param is
     * @param buf
     * @param len buffer length
     * @param blockWhileThereMsg 메시지가 온다면 더 blocking 될것인지의 중에 대한.
     * @return 0 이거나 len 혹은 -1일 수 있다. -1이면 <code>InputStream的read</code> 메소드로부터 end of file을 인식한 경우이다.
     * @throws InterruptedIOException socket같은 경우는 setSoTimeout을 걸면 time\out -> 언제오는 msg인지 모른다. 심지어 10'를 걸었는데 금새 오기도 한다.
     * @throws IOException unknow
     */
    public static int readAll(DataInputStream is, byte[] buf, int len, boolean blockWhileThereMsg) 
                                                                    throws InterruptedIOException, IOException{
        int nread = 0;
        int noff = 0;
        
        // A len of zero or less is returned unchanged without reading.
        if(len > 0) {
            int nleft = len;
            while (nleft > 0) {
                try {
                    nread = is.read(buf, noff, nleft);
                    // nread > 0: 뭔가 읽어 옴. 안 읽어올 때도 blocking이 걸렸다 silently 나온다.
                    //         안 들어오면 쓰레드가 continue read할 수 있도록 blocking 걸면 됨.
                    // nread == 0 즉 nleft == len(처음 인자로 넘겨져온 값): interrupted by timeout,
                    // 		      더 기달리는 silent blocking도 쓰레드 속도를 장악하고 있어 이 코드로는 처리할 수 없다.
                    // nread == -1: eof shut down
                    if (nread == -1) {
                        // End of stream returns -1 even if part of buf was already filled.
                        len = nread;
                        break;
                    } else {
                        nleft -= nread;
                        noff += nread;	
                    }
                } catch (InterruptedIOException ie) {
                    // When blockWhileThereMsg is false, a timeout is never passed on; the loop
                    // retries until len bytes have arrived or the stream ends.
                    if (blockWhileThereMsg) {
                        // The failed read assigned nothing, so nread and nleft still hold their
                        // values from before it. Only a timeout before any byte has arrived is
                        // rethrown; otherwise the loop keeps waiting for the rest.
                        if (nread == 0 && nleft == len)
                            throw ie;
                        if (nread == -1) {
                            len = nread;
                            break;
                        }
                        if (nleft == 0)
                            break;	
                    } else {
                        // timeout이면.
                        if (nread == -1) {
                            len = nread;
                            break;
                        }
                        if (nleft == 0)
                            break;
                    }
                } catch (IOException e) {
                    throw e;
                }
            }
        }
        
        return len;
    }

    /** 
     * 고정된 길이 14의 모든 바이트 값이 1인지 검사.
     * @param buf 검사하고자 하는 대상 배열
     * @return 모두 1으로 채워져 있으면 true, 아니면 false
     */
    public static boolean isToAll(byte[] buf) {
    	boolean rtRet = true;
    	int i = 0;
    	
    	// buf must hold at least 14 bytes; bytes past the 14th are not checked.
    	for (i = 0; i < 14; i++) {
    		if (buf[i] != 1) {
    			rtRet = false;
    			break;
    		}
    	}
    	return rtRet;
    }
    
    /** 컨퍼런스 ID를 4자리에 하나씩 '-'를 집어 넣어 포맷화 시킴.
     *  만일 파라미터로 들어온 컨퍼런스 ID 스트링 값에 '-'가 포함되어 있으면 포맷을 그대로 리턴.
     *@param confId conference ID.
     *@return 컨퍼런스 ID 포맷이 변환된 결과값. 주어진 파라미터에 '-'가 들어가 있으므로 더 이상 포맷팅이 필요로 하지 않으면 컨퍼런스 ID 스트링 그대로 리턴.
     */
    public static String getDisplayFormatConfId(String confId) {
        
        // A null ID, or one that already contains a dash, is returned unchanged.
        if (confId == null || confId.indexOf("-") != -1) {
            return confId;
        }
        
        try {
            StringBuffer sb = new StringBuffer();
            
            for (int i = 0; i < confId.length(); i++){
                // A dash goes before every fourth character: "123456789" gives "1234-5678-9".
                if (i % 4 == 0 && i != 0)
                    sb.append('-');
                sb.append(confId.charAt(i));    
            }
            confId = sb.toString();
        } catch (Exception e) {
            confId = null;
        }
        
        return confId;
    }
    
    /**
     * '-'가 들어간 형태로 변환된 회의 식별자를 '-'를 뺀 형태로 변환.
     * 
     * @param meetingId 주어진 '-'가 들어간 형태의 회의 식별자 
     * @return 주어진 파라미터의 회의 식별자에서 '-'를 뺀 형태의 회의 식별자 
     */
    public static String removeDashFromConfId(String meetingId) {
        char[] cc = new char[meetingId.length()];
        StringBuffer sb = new StringBuffer();
        int i;
        
        meetingId.getChars(0, meetingId.length(), cc, 0);
        // Every dash is dropped wherever it sits, so "1234-5678" gives "12345678"; a null
        // meetingId throws.
        for (i = 0; i < meetingId.length(); i++) {
            if (cc[i] == '-') {
                ;
            } else
                sb.append(cc[i]);
        }
        return sb.toString();
    }
    
    /**
     * iso-8859-1 charset 을 따르는 문자열의  charset 을 utf-8로 변환한다.
     * @param src iso-8859-1 charset 을 따르는 문자 스트링
     * @return 변환된 문자열  
     */
    public static String utfConvert(String src) throws Exception {
        byte[] tmpArray;
        String ret = "";
        int tmpLen;

        try {
            // The "kkk=" prefix makes src the value of key kkk. Properties.load reads the bytes as
            // ISO-8859-1, so each UTF-8 byte of src becomes one char of the result. Backslash
            // escapes and line breaks in src are read as properties syntax.
            tmpArray = ("kkk=" + src).getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException uee) {
            // UTF-8 is a charset every Java platform must support, so this branch does not run.
            tmpArray = src.getBytes();
        }
        tmpLen = tmpArray.length;

        if (tmpLen > 0) {
            try {
                java.io.ByteArrayInputStream bin = new java.io.ByteArrayInputStream(tmpArray, 0, tmpLen);
                java.util.Properties retProp = new java.util.Properties();
                retProp.load(bin);

                ret = (String) retProp.get("kkk");
            } catch (Exception e) {
                throw e;
            }
        }

        return ret;
    }

    /**
     * 주어진 유저명을 통해 external DS와 연결할 host명을 생성.
     * 
     * @param userID 유저명
     * @param extHostPrefix External DS와 연결할 host명의 Prefix
     * @return 생성된 host명
     */
    public static String getHostByUserName(String userID, String extHostPrefix){
    	String theHost = null;
    	// A user ID with no '@', or one starting with '@', gives null. Otherwise the result is the
    	// prefix, a dot and the part after '@'; a null prefix falls back to the fixed default.
    	int idx = userID.indexOf('@');
    	if(idx > 0){
    		if(extHostPrefix == null)
    			theHost = "oridus." + userID.substring(idx + 1);
    		else
    			theHost = extHostPrefix + "." + userID.substring(idx + 1);
        }
    	return theHost;
    }
    
    /**
     * 주어진 유저명을 통해 external DS와 연결할 host명을 생성.
     * 
     * @param userID 유저명
     * @param local 이 명령을 실행하는 DS host의 명
     * @param exthosts external host 명칭이 comma로 구분되어있는 스트링.
     * @param extHostPrefix External DS와 연결할 host명의 Prefix
     * @return 생성된 host명
     */
    public static String getHostByUserName(String userID, String local, String exthosts, String extHostPrefix) {
    	String theHost = null;

    	// A null local or exthosts gives null before userID is read.
    	if (local == null || exthosts == null)
    		return null;
    	int idx = userID.indexOf('@');
    	if (idx > 0) {
    		String hName = userID.substring(idx + 1);
    		// Commas wrap both sides so that only a whole list entry matches: "b" matches within
    		// "a,b" but not within "ab,c". Spaces beside inner commas are kept, so "a, b" does not
    		// match "b". Users of the local host give null.
    		if (hName.equals(local) == false
    				&& ("," + exthosts.trim() + ",").indexOf("," + hName + ",") >= 0) {
    			if (extHostPrefix == null)
    				theHost = "oridus." + hName;
    			else
    				theHost = extHostPrefix + "." + hName;
    		}
    	}
    	return theHost;
    }

    /**
     * 지정한 유저명이 이 명령을 실행하는 DS host에 속해있는지 검사.
     * 
     * @param userID 유저명
     * @param local 이 명령을 실행하는 DS host의 명
     * @return 유저명이 DS host에 있으면 true, 아니면 false
     */
    public static boolean isLocalUser(String userID, String local) {
        int idx;
        boolean rtRet = true;

        // A null local, an ID without '@', and an ID starting with '@' all count as local.
        if (local != null) {
            idx = userID.indexOf('@');
            if (idx > 0) {
                String hName = userID.substring(idx + 1);
                if (hName.equals(local) == false) {
                    rtRet = false;
                }
            }
        }
        return rtRet;
    }

    /**
     * 주어진 유저명에서 username을 제외한 host명을 추출함.
     * 주어진 유저명에서 host명이 없거나 host명이 0이면 null을 리턴.
     * 
     * @param userID 유저명
     * @return 추출된 host명. 주어진 유저명에 host명이 없거나 유저명이 0이면 null을 리턴.
     */
    public static String getDomainByUserName(String userID) {

        int idx = userID.indexOf('@');
        String domain = null;

        if (idx > 0) {
            domain = userID.substring(idx + 1);
            // "user@" has an empty host part and gives null, like an ID without '@'.
            if (domain.length() == 0)
                domain = null;
        }
        return domain;
    }
    
    public static String[] getTokens(String str, String delim) {
        // Each character of delim separates tokens, and empty tokens are dropped: "a,,b" with ","
        // gives {"a", "b"}.
        java.util.StringTokenizer    tmpSt = new java.util.StringTokenizer(str, delim);
        String[]                     tmpStr = new String[tmpSt.countTokens()];
        int                            i = 0;
                
            while (tmpSt.hasMoreTokens()) {
                tmpStr[i++] = tmpSt.nextToken();
                }
            
        return tmpStr;
    }
}
