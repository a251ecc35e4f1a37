/*
 * Hands video frames from a producer to a dedicated sender thread through a one-slot buffer. push
 * copies each frame into RawVideoData. The thread started by startIt(true) loops on get, which
 * blocks until a frame arrives or running is cleared, and passes the copy with its size and type
 * to VideoConnectionManager.sendVideoStream2. A frame pushed before the previous one is taken
 * replaces it. startIt(false) clears running, wakes a waiting get and joins the thread for at most
 * 500 ms.
 */
package com.renriza.im;

public class VideoSendThread implements Runnable {
    class RawVideoData {
        private byte[] vdata = null;
        private int vlen = 0;
        private int vw,vh;

        private int imageType = 1;
        private boolean putted = false;
        private boolean running = false;

        public synchronized void setRunning(boolean flag) {
            running = flag;
            try {
                notify();
            } catch (Exception e) {
            }
        }

        public synchronized void put(byte[] srcData, int w, int h, int newImageType) {
            // The array is reused while it is large enough and replaced by a larger one otherwise;
            // vlen marks the valid bytes, so a 600-byte frame after a 1000-byte one keeps the
            // 1000-byte array with vlen 600.
            if (vdata==null || vdata.length<srcData.length) {
                vdata = null;
                vdata = new byte[srcData.length];
            }
            vlen = srcData.length;
            vw = w;
            vh = h;
            imageType = newImageType;

            System.arraycopy(srcData,0,vdata,0,vlen);

            putted = true;
            try {
                notify();
            } catch (Exception e) {
            }
        }

        /**
         * Returns a copy of the current frame's len() bytes, so a later put cannot change it while
         * it is sent.
         */
        public synchronized byte[] get() {
            // Waits at most once; it returns null only while nothing has been put, a case the send
            // loop skips.
            if (!putted && running) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }

            putted = false;
            return vdata == null ? null : java.util.Arrays.copyOf(vdata, vlen);
        }

        public synchronized int len() {
            return vlen;
        }

        public synchronized int type() {
            return imageType;
        }

        public synchronized int w() { return vw; }
        public synchronized int h() { return vh; }
    }

    private RawVideoData m_rawVideoData = new RawVideoData();
    private Thread m_thread = null;
    /**
     * Volatile so that the worker sees a change made by startIt(false) and leaves its loop.
     */
    public volatile boolean m_running = false;

    private VideoConnectionManager m_videoMgr = null;

    public VideoSendThread(VideoConnectionManager videoMgr) {
        m_videoMgr = videoMgr;
    }

    public void startIt(boolean flag) {
        // A second startIt(true) while the thread exists calls start again, which throws
        // IllegalThreadStateException and is swallowed below.
        if (m_thread == null && flag) {
            m_thread = new Thread(this, "SendVideoThread");
        }

        m_running = flag;
        m_rawVideoData.setRunning(m_running);

        try {
            if (m_thread != null) {
                if (m_running) {
                    m_thread.start();
                } else {
                    // The reference is dropped after the bounded join even if the thread is still
                    // inside a send, so a later start creates a fresh thread.
                    m_thread.join(500);
                    m_thread = null;
                }
            }
        } catch (Exception e) {
        }
    }

    public void push(byte[] data, int w, int h, int imageType) {
        m_rawVideoData.put(data, w, h, imageType);
    }

    public void run() {
        IMGlobal.println("VideoSendThread run");

        try {
            while (m_running) {
                byte[] rawdata = m_rawVideoData.get();
                int rawlen = rawdata == null ? 0 : rawdata.length;
                int imageType = m_rawVideoData.type();

                int w = m_rawVideoData.w();
                int h = m_rawVideoData.h();

                if (rawdata == null || rawlen <= 0) {
                    continue;
                }

                m_videoMgr.sendVideoStream2(rawdata,rawlen,w,h,imageType);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
