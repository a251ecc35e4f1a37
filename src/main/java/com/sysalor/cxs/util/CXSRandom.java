/*
 * Builds 16-byte random identifiers and renders them as 32 lowercase hex characters. getbytes
 * fills bytes 0 to 7 from a Random seeded by the hub host and port, and bytes 8 to 15 from a
 * shared SecureRandom. bytes2String and String2bytes convert between bytes and hex text, using
 * CXSUtil's long and byte helpers. get12Meeting and get12Schedule return elapsed milliseconds
 * since fixed local-time moments, and main repeatedly generates strings until it finds a
 * duplicate.
 */
package com.sysalor.cxs.util;

import java.security.SecureRandom;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Random;

public class CXSRandom {

	private static final SecureRandom secureRandom = new SecureRandom();

	/**
	 * Left-pads with zeros up to number characters and never truncates, so concatZero("7",3) gives
	 * "007" and concatZero("1234",3) gives "1234".
	 */
	private static String concatZero(String oldString, int number){
		StringBuffer newString = new StringBuffer();
		for(int i = 0;  i < (number - oldString.length());i++)
			newString.append("0");
		newString.append(oldString);
		return (newString.toString());
	}

	// Builds a numeric seed from the four dotted host parts and the port, each zero-padded
	private static long getSeed(String host, int port){
		String[] hostAry = new String[4];
		hostAry[0] = host;
		int k;
		int dotIndex;
		for(k=0; k< 3; k++){
			dotIndex = hostAry[k].indexOf(".");
			hostAry[k+1] = hostAry[k].substring(dotIndex+1);
			hostAry[k] = hostAry[k].substring(0,dotIndex);
		}
		StringBuffer lseed = new StringBuffer();
		for(k=0; k<4; k++)
			lseed.append(concatZero(hostAry[k],3));

		lseed.append(concatZero(String.valueOf(port),7));
		return (Long.parseLong(new String(lseed)));
	}

	public static byte[] getbytes(String localhost, int localport,
																String hubhost, int hubport){
		// A fresh Random with the same seed is built on every call, so bytes 0 to 7 repeat for the
		// same hub host and port. Only the SecureRandom half varies between calls.
		byte[] rdmByteH = CXSUtil.long2byte(secureRandom.nextLong(),8);
		Random hubRandom = new Random(getSeed(hubhost, hubport));
		byte[] rdmByteL = CXSUtil.long2byte(hubRandom.nextLong(),8);
		byte[] rdmByte = new byte[16];
		System.arraycopy(rdmByteL,0, rdmByte, 0, 8);
		System.arraycopy(rdmByteH,0, rdmByte, 8, 8);
		return (rdmByte);
	}

	public static String bytes2String(byte[] oldBytes){
		byte[] byteH = new byte[8];
		byte[] byteL = new byte[8];
		System.arraycopy(oldBytes,0,byteL, 0, 8);
		System.arraycopy(oldBytes,8,byteH, 0, 8);
		long randomL = CXSUtil.byte2long(byteL);
		long randomH = CXSUtil.byte2long(byteH);

		// Writes bytes 8 to 15 first and bytes 0 to 7 second, each padded to 16 hex digits so the
		// result is always 32 characters long.
		return new StringBuilder(String.valueOf(concatZero(Long.toHexString(randomH),16))).append(concatZero(Long.toHexString(randomL),16)).toString();
	}

	public static String getString(String localhost, int localport, String hubhost, int hubport){
		byte[] randomBytes = getbytes(localhost, localport, hubhost, hubport);
		return  bytes2String(randomBytes);
	}
	/**
	 * Elapsed milliseconds since the fixed local-time moment. Two calls within the same
	 * millisecond return the same string.
	 */
	public static synchronized String get12Meeting(){
		GregorianCalendar vstart=new GregorianCalendar(1997,0,1,11,11,11);
		return Long.toString((System.currentTimeMillis()-vstart.getTime().getTime()));
	}
	public static synchronized String get12Schedule(){
		GregorianCalendar vstart=new GregorianCalendar(1987,0,1,11,11,11);
		return Long.toString((System.currentTimeMillis()-vstart.getTime().getTime()));
	}
	/**
	 * 'L' gives the digit value 0 to 15, and 'H' gives the same value shifted into the high
	 * nibble. Uppercase hex or any other flag throws.
	 */
	private static int getNibbleValue(char src, char flag)
	throws RandomFormatException {
		int i = 0;
		if(flag == 'L'){
			switch(src){
				case '0':i = 0; break;
				case '1':i = 1;  break;
				case '2':i = 2;  break;
				case '3':i = 3;  break;
				case '4':i = 4;  break;
				case '5':i = 5;  break;
				case '6':i = 6;  break;
				case '7':i = 7;  break;
				case '8':i = 8;  break;
				case '9':i = 9;  break;
				case 'a':i = 10; break;
				case 'b':i = 11; break;
				case 'c':i = 12; break;
				case 'd':i = 13; break;
				case 'e':i = 14; break;
				case 'f':i = 15; break;
				default: throw (new RandomFormatException());
			}
		}else if (flag =='H'){
			switch(src){
				case '0':i = 0x00; break;
				case '1':i = 0x10;  break;
				case '2':i = 0x20;  break;
				case '3':i = 0x30;  break;
				case '4':i = 0x40;  break;
				case '5':i = 0x50;  break;
				case '6':i = 0x60;  break;
				case '7':i = 0x70;  break;
				case '8':i = 0x80;  break;
				case '9':i = 0x90;  break;
				case 'a':i = 0xa0; break;
				case 'b':i = 0xb0; break;
				case 'c':i = 0xc0; break;
				case 'd':i = 0xd0; break;
				case 'e':i = 0xe0; break;
				case 'f':i = 0xf0; break;
				default: throw (new RandomFormatException());
			}
		}else{
			throw (new RandomFormatException());
		}

		return i;
	}

	public static byte[] String2bytes(String randString)
	throws RandomFormatException {
		// RandomFormatException: if the format is not correct,
		//throw exception

		if (randString.length() != 32)
			throw (new RandomFormatException());
		char[] rdmChar = randString.toCharArray();
		byte[] rdmBytes = new byte[16];
		// Byte i is built from characters 30-2i (high nibble) and 31-2i (low nibble). So byte 0
		// comes from the last two characters; for example, "3f" gives 0x30|0x0f.
		for(int i = 0 ; i < 16 ; i++){
			rdmBytes[i] = (byte)((getNibbleValue(rdmChar[31 - i*2],'L')
			 | getNibbleValue(rdmChar[30 - i*2],'H')) );
		 }
		 return rdmBytes;
	}

	/**
	 * s[0] sets the number of rounds. After a full run without duplicates, flag1 prints -1 because
	 * of the post-decrement; the loop stops early on a repeated string. Conversion exceptions are
	 * ignored.
	 */
	public static void main(String [] s){

		Hashtable<String,String> hash = new Hashtable<String,String>();
		int flag1 = Integer.parseInt(s[0]);
		while(flag1-- != 0){
			String testString = getString("203.0.113.40",
			7655, "203.0.113.56", 4101);
			System.out.println("testString = "+testString);
			try{
				System.out.println("S-B-S ="+bytes2String(String2bytes(testString)));
			}catch(Exception e){}
			if(hash.containsKey(testString))
				break;
			else
				hash.put(testString, "abcd");
		  }

		System.out.println("flag1 = "+flag1);
		System.out.println("hash.size = "+hash.size());
	}
}
