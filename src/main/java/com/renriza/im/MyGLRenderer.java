package com.renriza.im;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

/**
 * GLES 2.0 renderer that draws the latest I420 (YUV 4:2:0 planar) frame as a full-screen quad.
 * setYuvData copies the frame under a lock; onDrawFrame uploads the Y, U and V planes as
 * luminance textures and converts them to RGB in the fragment shader.
 */
public class MyGLRenderer implements GLSurfaceView.Renderer
{
	private static final String VERTEX_SHADER =
		"attribute vec4 aPosition;\n" +
		"attribute vec2 aTexCoord;\n" +
		"varying vec2 vTexCoord;\n" +
		"void main() {\n" +
		"  gl_Position = aPosition;\n" +
		"  vTexCoord = aTexCoord;\n" +
		"}\n";

	private static final String FRAGMENT_SHADER =
		"precision mediump float;\n" +
		"varying vec2 vTexCoord;\n" +
		"uniform sampler2D yTex;\n" +
		"uniform sampler2D uTex;\n" +
		"uniform sampler2D vTex;\n" +
		"void main() {\n" +
		"  float y = 1.164 * (texture2D(yTex, vTexCoord).r - 0.0625);\n" +
		"  float u = texture2D(uTex, vTexCoord).r - 0.5;\n" +
		"  float v = texture2D(vTex, vTexCoord).r - 0.5;\n" +
		"  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n" +
		"}\n";

	/** x, y, s, t for a triangle strip covering the screen; t is flipped so row 0 is on top. */
	private static final float[] QUAD = {
		-1f, -1f, 0f, 1f,
		 1f, -1f, 1f, 1f,
		-1f,  1f, 0f, 0f,
		 1f,  1f, 1f, 0f,
	};

	private Context m_context = null;

	private final Object m_lock = new Object();
	private byte[] m_frame = null;
	private int m_width = 0;
	private int m_height = 0;
	private boolean m_hasNewFrame = false;

	private ByteBuffer m_planeBuffer = null;
	private final FloatBuffer m_quad;
	private int m_program = 0;
	private int m_posHandle;
	private int m_texHandle;
	private final int[] m_textures = new int[3];
	private final int[] m_samplers = new int[3];

	public MyGLRenderer()
	{
		m_quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		m_quad.put(QUAD).position(0);
	}

	/**
	 * Keeps the Context of the activity that owns the GLSurfaceView.
	 */
	public void takeContext(Context context)
	{
		m_context = context;
	}

	/**
	 * Stores a copy of an I420 frame for the next onDrawFrame. Frames whose len is shorter
	 * than width * height * 3 / 2 are ignored.
	 * @param data the frame bytes: Y plane, then U, then V
	 * @param len number of valid bytes in data
	 * @param width frame width in pixels
	 * @param height frame height in pixels
	 */
	public void setYuvData(byte[] data, int len, int width, int height)
	{
		int size = width * height * 3 / 2;
		if (data == null || width <= 0 || height <= 0 || len < size || data.length < size)
			return;

		synchronized (m_lock) {
			if (m_frame == null || m_frame.length != size)
				m_frame = new byte[size];
			System.arraycopy(data, 0, m_frame, 0, size);
			m_width = width;
			m_height = height;
			m_hasNewFrame = true;
		}
	}

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config)
	{
		GLES20.glClearColor(0f, 0f, 0f, 1f);

		m_program = GLES20.glCreateProgram();
		GLES20.glAttachShader(m_program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(m_program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(m_program);

		m_posHandle = GLES20.glGetAttribLocation(m_program, "aPosition");
		m_texHandle = GLES20.glGetAttribLocation(m_program, "aTexCoord");
		m_samplers[0] = GLES20.glGetUniformLocation(m_program, "yTex");
		m_samplers[1] = GLES20.glGetUniformLocation(m_program, "uTex");
		m_samplers[2] = GLES20.glGetUniformLocation(m_program, "vTex");

		GLES20.glGenTextures(3, m_textures, 0);
		for (int i = 0; i < 3; i++) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}

		// The surface is new, so the current frame must be uploaded again.
		synchronized (m_lock) {
			m_hasNewFrame = m_frame != null;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height)
	{
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 unused)
	{
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		int w, h;
		boolean upload;
		synchronized (m_lock) {
			if (m_frame == null)
				return;
			w = m_width;
			h = m_height;
			upload = m_hasNewFrame;
			if (upload) {
				if (m_planeBuffer == null || m_planeBuffer.capacity() < m_frame.length)
					m_planeBuffer = ByteBuffer.allocateDirect(m_frame.length);
				m_planeBuffer.clear();
				m_planeBuffer.put(m_frame, 0, m_frame.length);
				m_hasNewFrame = false;
			}
		}

		if (upload) {
			// The U and V rows are w / 2 bytes, which need not be a multiple of 4.
			GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
			int ySize = w * h;
			int cSize = (w / 2) * (h / 2);
			int[] offsets = { 0, ySize, ySize + cSize };
			for (int i = 0; i < 3; i++) {
				int pw = (i == 0) ? w : w / 2;
				int ph = (i == 0) ? h : h / 2;
				m_planeBuffer.position(offsets[i]);
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
				GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, pw, ph, 0,
						GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, m_planeBuffer);
			}
		}

		GLES20.glUseProgram(m_program);
		for (int i = 0; i < 3; i++) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, m_textures[i]);
			GLES20.glUniform1i(m_samplers[i], i);
		}

		m_quad.position(0);
		GLES20.glVertexAttribPointer(m_posHandle, 2, GLES20.GL_FLOAT, false, 16, m_quad);
		GLES20.glEnableVertexAttribArray(m_posHandle);
		m_quad.position(2);
		GLES20.glVertexAttribPointer(m_texHandle, 2, GLES20.GL_FLOAT, false, 16, m_quad);
		GLES20.glEnableVertexAttribArray(m_texHandle);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(m_posHandle);
		GLES20.glDisableVertexAttribArray(m_texHandle);
	}

	/**
	 * Compiles a shader of the given type; returns the shader handle.
	 */
	private static int loadShader(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}
}
