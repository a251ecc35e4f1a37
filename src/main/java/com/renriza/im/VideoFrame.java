/*
 * Pairs a slice of an int array, given by offset and length, with a timestamp, keeping the array
 * reference.
 */
package com.renriza.im;

class VideoFrame {
    int[] m_buffer;
    int m_offset;
    int m_len;
    long m_timestamp;

    public VideoFrame(int[] src, int offset, int len, long timestamp) {
        m_buffer = src;
        m_offset = offset;
        m_len = len;
        m_timestamp = timestamp;
    }
}
