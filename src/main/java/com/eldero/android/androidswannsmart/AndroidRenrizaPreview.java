/*
 * Shows the camera preview on a surface and hands each preview frame to the contact manager
 * obtained from MyStaticObject. The SurfaceHolder callbacks drive the camera's life cycle.
 * surfaceCreated opens the camera, binds it to the holder and installs the frame callback.
 * surfaceChanged picks a preview size, sets NV21 format and one frame per second, and starts the
 * preview. surfaceDestroyed detaches the callback, then stops and releases the camera; m_camera is
 * the state these steps share, and each step catches and prints its own exceptions.
 */
package com.eldero.android.androidswannsmart;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.renriza.im.ContactManager;

import java.util.List;

/** A basic Camera preview class */
public class AndroidRenrizaPreview extends SurfaceView implements SurfaceHolder.Callback {
    private SurfaceHolder m_holder;
    private Camera m_camera;
    private ContactManager m_mgr2;

    public AndroidRenrizaPreview(Context context) {
        super(context);
        MyStaticObject.println("AndroidRenrizaPreview ctor");
        m_holder = getHolder();
        m_holder.addCallback(this);
        m_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        // Fetched once at construction; if it is null, the preview still runs but no frames are
        // enqueued.
        m_mgr2 = MyStaticObject.getInstance().getContactManager2();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        MyStaticObject.println("AndroidRenrizaPreview surfaceChanged");
        try {
            Camera.Parameters params = m_camera.getParameters();
            List<Camera.Size> sizes = params.getSupportedPreviewSizes();
            boolean gotQVGA = false;
            boolean gotVGA = false;
            for (int i=0; i < sizes.size(); i++) {
                int curW = sizes.get(i).width;
                int curH = sizes.get(i).height;
                System.out.println("i:" + i + " " + curW + "x" + curH);
                if (curW == 320 && curH == 240) {
                    gotQVGA = true;
                }
                if (curW == 640 && curH == 480) {
                    gotVGA = true;
                }
            }
            // QVGA wins over VGA when both are listed: for supported sizes 640x480 and 320x240 the
            // result is 320x240, and if neither appears the camera's current preview size is kept.
            if (gotQVGA) {
                params.setPreviewSize(320, 240);
            }
            else if (gotVGA) {
                params.setPreviewSize(640, 480);
            }
            params.setPreviewFormat(ImageFormat.NV21);
            params.setPreviewFrameRate(1);
            m_camera.setParameters(params);
            m_camera.startPreview();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void surfaceCreated(SurfaceHolder holder) {
        MyStaticObject.println("AndroidRenrizaPreview surfaceCreated");
        m_camera = null;
        try {
            m_camera = Camera.open();
            m_camera.setPreviewDisplay(holder);
            m_camera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    // The size is read from the camera on each frame, so it matches whatever
                    // surfaceChanged applied.
                    int pw = camera.getParameters().getPreviewSize().width;
                    int ph = camera.getParameters().getPreviewSize().height;
                    if (m_mgr2 != null) {
                        m_mgr2.enqueueVideoStream(data, pw, ph, 3 /*kPixelFormat_NV21*/);
                    }
                    System.gc();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        MyStaticObject.println("AndroidRenrizaPreview surfaceDestroyed");
        try {
            // The callback is cleared before stopping so that no frame reaches m_mgr2 after
            // release; m_camera is set to null afterwards even if releasing threw.
            m_camera.setPreviewCallback(null);
            m_camera.stopPreview();
            m_camera.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        m_camera = null;
    }
}
