/*
 * Loads the native G.711 library and decodes mu-law bytes into a caller-supplied PCM buffer.
 * decode does nothing if native init failed.
 */
package com.renriza.im;

public class G711Wrapper
{
	private native void init();
	private native void muLawDecode(byte[] buf, int offset, int len, byte[] pcm);
	
	private static boolean s_libLoaded = false;

	static{
		try{
			System.loadLibrary("g711Wrapper");
		}catch(Throwable t){
			try{
				System.loadLibrary("libg711Wrapper");
			}catch(Throwable t2){
				t2.printStackTrace();
			}
		}
	}
	

	public G711Wrapper(){
		try{
			init();
			s_libLoaded = true;
		}catch(Throwable t){
			s_libLoaded = false;
		}
	}
	
	public void decode(byte[] buf, int offset, int len, byte[] pcm){
		if(!s_libLoaded) return ;
		try{
			muLawDecode(buf, offset, len, pcm);
		}catch(Throwable t){
			// Native errors are only logged through IMGlobal.
			IMGlobal.println("G711Wrapper::decode throwable");
		}		
	}
}
