/*
 * Holds one frame as an array slice plus timestamp, stored without copying.
 */
package com.renriza.im;

class AudioFrame
{
	byte[] m_buffer = null;
	int m_offset = 0;
	int m_len = 0;
	long m_timestamp = 0;
	
	public AudioFrame(byte[] buffer, int offset, int len, long timestamp)
	{
		m_buffer = buffer;
		m_offset = offset;
		m_len = len;
		m_timestamp = timestamp;
	}
}
