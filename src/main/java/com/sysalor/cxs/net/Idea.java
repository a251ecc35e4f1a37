package com.sysalor.cxs.net;

/**
 * <b>Class Idea</b> - Java Class to access the native encryption engine
 * 
 */
public class Idea {
    private static boolean isLoadingLibSuccess;
	
    /**
    * loads the native encryption library
    * 
    */
	public static void initLib(){
		try {
            System.loadLibrary("cxcrypto");
            isLoadingLibSuccess = true;
        }
		catch (UnsatisfiedLinkError e) {
            isLoadingLibSuccess = false;
        }
		catch (SecurityException e) {
			isLoadingLibSuccess = false;
		}
        catch (Exception e) {
            isLoadingLibSuccess = false;
        }
	}
	
    /**
     * 
     * checks if the external library is loaded
     * 
     * @return true if is valid
     */
    public boolean isValid() {
        return isLoadingLibSuccess;
    }
    
    /**
    * method encrypt
    * 
    * @param in
    * @return encrypt
    */
    public native byte[] encrypt(byte[] in);
    
    /**
    * method decrypt
    * 
    * @param in
    * @param inFixedLen
    * @return decrypt
    */
    public native byte[] decrypt(byte[] in, int inFixedLen);
}
