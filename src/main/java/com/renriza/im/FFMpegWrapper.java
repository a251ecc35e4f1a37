/*
 * Wraps native FFmpeg codecs for H.264 and MPEG-4 decoding, YUV to BGRA conversion, MPEG-4
 * encoding and a media file writer. Each constructor calls init() and stores the outcome in the
 * static s_libLoaded flag. Every public method checks that flag first and returns -1 or does
 * nothing when it is false. Recording runs in this order: initWriter, then add calls that forward
 * frames while m_isWritting is true, then closeWriter.
 */
package com.renriza.im;

import android.util.Log;

import java.util.Vector;

public class FFMpegWrapper
{
	private native void init();
	private native void unInit();
	private native int h264Decode(int w, int h, byte[] buf, int offset, int len, int[] pix);
	private native int mpeg4Decode(int w, int h, byte[] buf, int offset, int len, int[] pix);
	// outputs YUV data
	private native int h264Decode2(int w, int h, byte[] buf, int offset, int len, byte[] yuv);
	private native int yuvToBgra(byte[] yuv, int len, int[] pix);
	
	
	private native int initwriter(int w,int h,String filename, int samplerate, int opt,int inbytepixfmt);
	private native int addaudiowriter(byte[] buf, int offset, int len);
	private native int addaudiowriter2(byte[] buf, int offset, int len,long timestamp);
	private native int addvideowriter(int[] buf, int offset, int len);
	private native int addvideowriter2(int[] buf, int offset, int len,long timestamp);
	private native int addvideowriter2YUV(byte[] buf, int len,long timestamp);
	private native int closewriter();
	private native int mpeg4Encode(int w, int h, byte[] buf, int offset, int len, int bufw, int bufh, byte[] enc);
	private static  native void ckNative();
	
	private static boolean s_libLoaded = false;

	static{
		try{
			// Plain library names are tried first, then the lib-prefixed names. Failures are only
			// printed, so a missing library shows up later, when init() throws in the constructor.
			System.loadLibrary("ffmpeg");
			System.loadLibrary("ffmpegWrapper");
		}catch(Throwable t){
			t.printStackTrace();
			try{
				System.loadLibrary("libffmpeg");
				System.loadLibrary("libffmpegWrapper");
			}catch(Throwable t2){
				t2.printStackTrace();
			}
		}
	}

	/**
	 * Returns true only if the native check call completes without throwing.
	 */
	public static boolean ckNativeLib(){
		boolean rv = false;
		try{
			ckNative();
			rv = true;
		}catch(Throwable t){
			rv = false;
		}
		return rv;
	}
	private int m_width = 320;
	private int m_height = 240;
	private boolean m_hasWriter = false;
	private boolean m_hasWriterFailedBefore = false;
	private boolean m_isWritting = true;
	private String m_filename = null;
	private RecordingListener m_RecordingListener = null;	
	private Thread m_writerThread = null;
	private Vector<VideoFrame> m_videoFrames = new Vector<VideoFrame>();
	private Vector<AudioFrame> m_audioFrames = new Vector<AudioFrame>();
	private int m_audioFramesWritten = 0;
	private int m_videoFramesWritten = 0;
	
	public FFMpegWrapper(int w, int h){
		try{
			init();
			m_width = w;
			m_height = h;
			// The flag is static, so the most recently constructed instance decides it for all
			// instances. Width and height are kept only when init() succeeds; otherwise the
			// 320x240 defaults stay.
			s_libLoaded = true;
		}catch(Throwable t){
			s_libLoaded = false;
		}
	}
	
	public void destroyCodec(){
		if(!s_libLoaded) return;
		try{
			unInit();
		}catch(Throwable t){
		}
	}
	
	public int decodeH264(byte[] buf, int offset, int len, int[] pix){
		int rv = -1;
		if(!s_libLoaded) return rv;
		try{
			rv = h264Decode(m_width, m_height, buf, offset, len, pix);
			// Native results of zero or below collapse to -1, here and in the other codec calls.
			// For example, a native 0 becomes -1.
			if(rv <= 0) rv = -1;
		}catch(Throwable t){
			rv = -1;
		}
		
		return rv;
	}
	
	
	public int decodeH264OutYUV(byte[] buf, int offset, int len, byte[] yuv){
		int rv = -1;
		if(!s_libLoaded) return rv;
		try{
			rv = h264Decode2(m_width, m_height, buf, offset, len, yuv);
			if(rv <= 0) rv = -1;
		}catch(Throwable t){
			rv = -1;
		}
		
		return rv;
	}

	
	public int Yuv420PToBGRA(byte[] yuv, int len, int[] bgra){
		int rv = -1;
		if(!s_libLoaded) return rv;
		try{
			rv = yuvToBgra(yuv, len, bgra);
			if(rv <= 0) rv = -1;
		}catch(Throwable t){
			rv = -1;
		}
		
		return rv;
	}
	
	public int decodeMpeg4(byte[] buf, int offset, int len, int[] pix){
		int rv = -1;
		if(!s_libLoaded) return rv;
		
		try{
			rv = mpeg4Decode(m_width, m_height, buf, offset, len, pix);
			if(rv <= 0) rv = -1;
		}catch(Throwable t){
			rv = -1;
		}
		
		return rv;
	}
	
	public int encodeMpeg4(byte[] buf, int offset, int len, int bufw, int bufh, byte[] enc){
		int rv = -1;
		if(!s_libLoaded) return rv;
		
		try{
			rv = mpeg4Encode(m_width, m_height, buf, offset, len, bufw, bufh, enc);
			if(rv <= 0) rv = -1;
		}catch(Throwable t){
			rv = -1;
		}
		
		return rv;
	}
	

	
	/**
	 * Input pixel-format codes: 0 names YUV420P and 1 names BGRA.
	 */
	public static int FFWRITTER_INPUT_PIX_FMT_YUV420P = 0;
	public static int FFWRITTER_INPUT_PIX_FMT_BGRA = 1;
	public int getWidth(){
		return m_width;
	}

	public boolean hasWriter(){return m_hasWriter;}
	
	public boolean hasWriterFailedBefore(){return m_hasWriterFailedBefore;}
	
	public String getFilename(){return m_filename;}
	
	public void setRecordingListener(RecordingListener li){
		m_RecordingListener = li;
	}
	
	public int initWriter(int w,int h,String filename, int samplerate, int opt,int  input_byte_pixfmt)
	{
		int rv = -1;
		if(!s_libLoaded) return rv;
		// While a writer is open, a second initWriter is refused with -1.
		if(m_hasWriter) return rv;

		try{
			m_filename = filename;
			int r = initwriter(w,h,filename,samplerate,opt,input_byte_pixfmt);
			m_hasWriter = r > 0;
			if(!m_hasWriter){
				m_hasWriterFailedBefore = true;
			}else{
				// A new recording starts writing, with empty queues and zeroed frame counters.
				m_isWritting = true;
				m_audioFramesWritten = 0;
				m_videoFramesWritten = 0;
				m_videoFrames.removeAllElements();
				m_audioFrames.removeAllElements();
			}

			// Returns 1 when the native writer opened and 0 when it did not, which also sets
			// m_hasWriterFailedBefore until the next close. Returns -1 if the call threw.
			rv = (r > 0) ? 1 : 0;
		}catch(Throwable t){
			rv = -1;
		}
		
		return rv;
	}
	
	public int closeWriter()
	{
		int rv = -1;
		if(!s_libLoaded) return rv;
		
		rv = 0;
		
		// Clearing the flag before closewriter() stops the add methods from forwarding frames to
		// the writer being closed.
		m_isWritting = false;
		closewriter();
		if(m_RecordingListener != null){
			m_RecordingListener.scanMedia(m_filename);
			// The listener gets the filename once and is then cleared, so each recording needs its
			// own setRecordingListener call.
			m_RecordingListener = null;
		}
		m_hasWriter = false;
		m_hasWriterFailedBefore = false;
		Log.d("FFMpegWrapper", "closeWriter called. video frames:" + m_videoFramesWritten + ", audio frames:" + m_audioFramesWritten);
	
		return rv;
	}
	public int addVideoWriter(int[] buf, int offset, int len,long timestamp)
	{
		int rv = -1;
		if(!s_libLoaded) return rv;
		// Returns 0 whether or not the frame was forwarded.
		if(m_isWritting) addvideowriter2(buf,offset,len,timestamp);
		rv = 0;
		return rv;
	}
	
	public int addVideoWriter(byte[] buf, int offset, int len,long timestamp)
	{
		int rv = -1;
		if(!s_libLoaded) return rv;
		// A nonzero offset copies the slice first. For example, offset 16 and len 100 copy bytes
		// 16..115 into a new 100-byte array. Offset 0 passes buf unchanged, with len bounding the
		// read.
		if(m_isWritting) addvideowriter2YUV(offset == 0 ? buf : java.util.Arrays.copyOfRange(buf, offset, offset + len),len,timestamp);
		rv = 0;
		return rv;
	}
	
	public int addAudioWriter(byte[] buf, int offset, int len,long timestamp)
	{
		int rv = -1;
		if(!s_libLoaded) return rv;
		if(m_isWritting) addaudiowriter2(buf,offset,len,timestamp);
		rv = 0;
		return rv;
	}

	private Runnable m_writerRunnable = new Runnable(){
		@Override
		public void run() {
			
			
			m_isWritting = true; 
			int writtenAudio = 0;
			while(m_isWritting){
				// Each pass drains only the count taken at its start, so frames queued during a
				// pass wait for the next pass.
				int cntF = m_videoFrames.size();
				for (int i = 0; i < cntF; i++) {
					VideoFrame frame = m_videoFrames.remove(0);
					addvideowriter2(frame.m_buffer, frame.m_offset, frame.m_len, frame.m_timestamp);
				}
				
				cntF = m_audioFrames.size();
				for (int i = 0; i < cntF; i++) {
					AudioFrame frame = m_audioFrames.remove(0);
					// Queued audio is written without its timestamp.
					addaudiowriter(frame.m_buffer, frame.m_offset, frame.m_len);
					writtenAudio++;
					Log.d("FFMpegWrapper", "write audio frame:" + writtenAudio);
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// After the stop, the frames still queued are written, video first, and then the
			// writer is closed as in closeWriter.
			int cntV = m_videoFrames.size();
			int cntA = m_audioFrames.size();
			Log.d("FFMpegWrapper", "writer thread get stop command, write the rest av frames to file, video:" + cntV + ", audio:" + cntA);
			for (int i = 0; i < cntV; i++) 
			{
				VideoFrame frame = m_videoFrames.remove(0);
				addvideowriter2(frame.m_buffer, frame.m_offset, frame.m_len, frame.m_timestamp);
			}
			for (int i = 0; i < cntA; i++) 
			{
				AudioFrame frame = m_audioFrames.remove(0);
				addaudiowriter(frame.m_buffer, frame.m_offset, frame.m_len);
			}
			Log.d("FFMpegWrapper", "before closewriter");
			closewriter();
			if(m_RecordingListener != null){
				m_RecordingListener.scanMedia(m_filename);
				m_RecordingListener = null;
			}
			m_hasWriter = false;
			m_hasWriterFailedBefore = false;
			Log.d("FFMpegWrapper", "writer thread exit");
		}
		
	};
	
}
