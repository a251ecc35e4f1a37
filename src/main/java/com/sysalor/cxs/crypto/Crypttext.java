/*
 * Converts text to and from hex-encoded ciphertext: encrypt runs the UTF-8 bytes through IdeaSolar
 * and renders them as upper-case hex, and decrypt undoes both steps. Run as a thread, it also
 * masks console typing with asterisks.
 */
package com.sysalor.cxs.crypto;

import java.io.UnsupportedEncodingException;

public class Crypttext extends Thread {
    boolean stopThread = false;
    boolean hideInput = false;
    boolean shortMomentGone = false;

    public static String encrypt (String vclear)
        throws UnsupportedEncodingException,
               Exception {

        // init idea solar
        IdeaSolar midea = new IdeaSolar();
        // The text goes in as UTF-8, so decrypt must decode with UTF-8 for non-ASCII text to come
        // back intact.
        byte[] vcipher = midea.encryptSolar(vclear.getBytes("UTF-8"),0);


        return Crypttext.bytes2string(vcipher);
    }

    public static String decrypt (String vcipher)
        throws UnsupportedEncodingException,
               Exception {
        byte[][] mapping = new byte[16][16];
        for (int i = 0;i < 16; i ++) {
          for (int j = 0;j < 16; j ++) {
            mapping[i][j] = (byte)(i*16+j);
          }
        }

        // init the IDEASOLAR
        IdeaSolar midea = new IdeaSolar();
        byte[] cipherbin = Crypttext.string2bytes(vcipher);
        byte[] decryptbin = midea.decryptSolar(cipherbin,0);
        return new String(decryptbin , "UTF-8");
    }

  /**
   * Returns the upper-case hex string of the given bytes.
   */
  public static  String bytes2string (byte[] vbyte)
  {
    StringBuffer ostring = new StringBuffer ();
    byte vbyteh = 0;
    byte vbytel = 0 ;

    int length = vbyte.length;

    for( int i=0; i<length; i++ )
    {

      // Shift binds tighter than &, so the mask drops the sign bits: byte 0xAB (-85) gives high
      // nibble 10 and low nibble 11, appended as "AB", always two digits per byte.
      vbyteh = (byte)(vbyte[i] >> 4 & 0xf);
      vbytel = (byte)(vbyte[i] & 0xf);

      Byte obyte = new Byte ( vbyteh );
      int oint =  obyte.intValue();
      String vtmp = Integer.toHexString(oint).toUpperCase();
      ostring.append(vtmp);

      Byte obyte1 = new Byte ( vbytel );
      vtmp = Integer.toHexString(obyte1.intValue()).toUpperCase();
      ostring.append(vtmp);
    }

    return ostring.toString();
  }

  /**
   * Returns the bytes of the given hex string.
   */
  public static  byte[] string2bytes (String vstring)
  {
    byte[][] mapping = new byte[16][16];
    // An odd trailing character is ignored: a length of 5 yields 2 bytes.
    int bytelen = vstring.length() / 2;

    byte[] obuff = new byte[bytelen];
    for (int i = 0; i < 16; i ++) {
      for (int j = 0; j < 16; j ++) {
        mapping[i][j] = (byte)(i * 16 + j);
      }
    }
    for (int i = 0; i < bytelen; i ++) {
      char vcharh = vstring.charAt(i * 2);
      char vcharl = vstring.charAt(i * 2 + 1);

      // getNumericValue maps digits to 0-9 and letters of either case to 10 upwards, so "ab" picks
      // mapping[10][11] = 171, stored as byte -85; a non-hex character indexes outside 0-15 and
      // throws.
      int indexrow = Character.getNumericValue(vcharh);
      int indexcol = Character.getNumericValue(vcharl);

      obuff[i] = mapping[indexrow][indexcol];
    }
    return obuff;
  }

  // -- hide the characters being typed in with asterisks
  public void run(){
    try {
      sleep (500);
    } catch(InterruptedException e) {
    }
    // After a half-second delay, masking runs about every millisecond until another thread sets
    // stopThread.
    shortMomentGone = true;
    while(!stopThread){
      if(hideInput){
        // While hideInput is on, the backspace overwrites the last echoed character with an
        // asterisk.
        System.out.print("\b*");
      }
      try{
        sleep(1);
      }catch(InterruptedException e) {
      }
    }
  }

}
