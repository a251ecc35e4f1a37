/*
 * Plays mono 16-bit PCM through a streaming AudioTrack at 16 kHz, or at 8 kHz when constructed
 * with is8K. The track is created lazily on the first write. It is sized from the platform minimum
 * buffer rounded up to a fixed block, set to full volume and started. Later writes feed samples
 * into it, and stop stops and releases it.
 */
package com.eldero.android.androidswannsmart;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.renriza.im.IMGlobal;

public class AndroidRenrizaAudioPlayer {
	private AudioTrack 		m_audioTrack = null;
	private boolean			m_is8K = false;
	
	public AndroidRenrizaAudioPlayer(boolean is8K){
		m_is8K = is8K;
		
	}

	public boolean is8K(){
		return m_is8K;
	}
	
	/**
	 * Does nothing when no write has created a track yet.
	 */
	public void stop(){
		if (m_audioTrack != null){
			m_audioTrack.stop();
			m_audioTrack.release();
		}
	}
	
	public void write(short[] sbuffer, byte[] bbuffer, int len)
	{
		try
		{
			if (m_audioTrack == null){
				if (m_is8K == false){
					int intSize = 0;
					try
					{
						intSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
						IMGlobal.println("---- intSize="+intSize);
					} catch (Exception ex){
						intSize = 5120;
					} 
					// Rounds the minimum up to a multiple of 640 bytes, so a minimum of 1500 gives
					// ceil(2.34)=3 and 1920 bytes. Error codes from getMinBufferSize are negative
					// and round to 0 or below, which falls through to the 5120 default.
					intSize = (int)Math.ceil(intSize / 640.0) * 640;
					IMGlobal.println("----- 3 intSize="+intSize);
					if (intSize <= 0)
					{
						intSize = 5120;
					}
					try
					{
						// If the CHANNEL_OUT_MONO constructor throws, the older
						// CHANNEL_CONFIGURATION_MONO constant is tried with the same size. If that
						// also fails, the outer catch is reached with the track still null, so the
						// next write tries again.
						m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
								AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						IMGlobal.println("---- exception intSize="+intSize);
						m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);
					}
				} 
				else 
				{
					int intSize = 0;
					try
					{
						intSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
					}
					catch(Exception ex){
						intSize = 16384;
					}
					// Uses the same scheme with 8192-byte blocks: a minimum of 1500 becomes 8192,
					// and a negative error code falls back to 16384.
					intSize = (int)Math.ceil(intSize / 8192.0) * 8192;
					IMGlobal.println("------ 5 intSize="+intSize);
					if (intSize <= 0){
						intSize = 16384;
					}
					try
					{
						m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
						m_audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);
					}
				}
				// Playback starts before any data arrives; in stream mode the track plays samples
				// as write delivers them.
				m_audioTrack.setStereoVolume(1.0f, 1.0f);
				m_audioTrack.play();
			}
			
			int rc = 0;
			// The short buffer is used when both buffers are given, and len counts elements of the
			// chosen array (shorts or bytes). With both buffers null nothing is written and rc
			// stays 0.
			if (sbuffer != null)
				rc = m_audioTrack.write(sbuffer, 0, len);
			else if (bbuffer != null)
				rc = m_audioTrack.write(bbuffer, 0, len);
			
			// Errors and short writes are only logged; the caller is not told, and the unwritten
			// remainder is not retried.
			if (rc == AudioTrack.ERROR_INVALID_OPERATION){
				MyStaticObject.println(" AudioTrack.ERROR_INVALID_OPER");
			} else if (rc == AudioTrack.ERROR_BAD_VALUE){
				MyStaticObject.println(" AudioTrack.ERROR_BAD_VALUE");
			} else if (rc != len){
				MyStaticObject.println(" AudioTrack.Others");
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
	}
}
