/*
 * Draws I420 frames handed in from another thread onto a GLSurfaceView. update(width, height) must
 * come first to size the three plane buffers; each later update(y, u, v) copies one frame into
 * them under the object's lock and asks the view to render. On the GL thread, onSurfaceCreated
 * builds the shader program and three textures, onSurfaceChanged records the view size, and
 * onDrawFrame uploads the planes as luminance textures and draws one quad in a letterboxed
 * viewport. The plane buffers and video size are shared by both threads, so both sides take the
 * same lock.
 */
package hd.hdmedia;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws I420 frames on a GLSurfaceView: three luminance textures and a YUV-to-RGB shader,
 * letterboxed to the aspect ratio it is given.
 */
class GLFrameRenderer implements GLSurfaceView.Renderer {

	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n"
			+ "attribute vec2 aTexCoord;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "void main() {\n"
			+ "  gl_Position = aPosition;\n"
			+ "  vTexCoord = aTexCoord;\n"
			+ "}\n";

	/**
	 * Reads each plane through .r, since a luminance texture repeats its byte in r, g and b, then
	 * applies the common BT.601 video-range conversion: luma loses its offset and is scaled,
	 * chroma is centred on zero.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n"
			+ "varying vec2 vTexCoord;\n"
			+ "uniform sampler2D tex_y, tex_u, tex_v;\n"
			+ "void main() {\n"
			+ "  float y = 1.164 * (texture2D(tex_y, vTexCoord).r - 0.0625);\n"
			+ "  float u = texture2D(tex_u, vTexCoord).r - 0.5;\n"
			+ "  float v = texture2D(tex_v, vTexCoord).r - 0.5;\n"
			+ "  gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
			+ "}\n";

	private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
	/**
	 * The bottom-left vertex samples t = 1, so the first row of each plane, the top of the
	 * picture, lands at the top of the view.
	 */
	private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

	private GLSurfaceView _targetSurface;
	private float _aspectRatio;
	private int _program;
	/**
	 * Texture names for Y, U and V, bound to units 0, 1 and 2 in that order by loadPlane.
	 */
	private int[] _textures = new int[3];
	private FloatBuffer _vertexBuffer, _texBuffer;
	/**
	 * Zero until onSurfaceChanged; onDrawFrame draws nothing while either is zero.
	 */
	private int _viewWidth, _viewHeight;
	private int _videoWidth, _videoHeight;
	/**
	 * Null until update(width, height); a frame pushed before that is dropped.
	 */
	private ByteBuffer y, u, v;

	public GLFrameRenderer(GLSurfaceView surface, float aspectRatio) {
		_targetSurface = surface;
		_aspectRatio = aspectRatio;
		_vertexBuffer = floatBuffer(VERTICES);
		_texBuffer = floatBuffer(TEX_COORDS);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		_program = GLES20.glCreateProgram();
		GLES20.glAttachShader(_program, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(_program, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(_program);
		// Linear filtering and clamp-to-edge wrapping let non-power-of-two planes such as 640 x
		// 480 be sampled, which OpenGL ES 2.0 allows only with these settings and no mipmaps.
		GLES20.glGenTextures(3, _textures, 0);
		for (int tex : _textures) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		_viewWidth = width;
		_viewHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		synchronized (this) {
			if (y == null || _viewWidth == 0 || _viewHeight == 0) {
				return;
			}
			// Letterbox: the picture keeps the aspect ratio and the rest of the view stays black.
			int w = _viewWidth, h = _viewHeight;
			// Example: a 1080 x 1920 view at 4/3 is narrower than the picture, so h becomes 810
			// and the viewport is (0, 555, 1080, 810); a 1920 x 1080 view is wider, so w becomes
			// 1440 and the picture starts 240 pixels in.
			if ((float) w / h > _aspectRatio) {
				w = (int) (h * _aspectRatio);
			} else {
				h = (int) (w / _aspectRatio);
			}
			GLES20.glViewport((_viewWidth - w) / 2, (_viewHeight - h) / 2, w, h);
			GLES20.glUseProgram(_program);
			// Uploads stay inside the lock so update cannot rewrite a plane during glTexImage2D;
			// chroma planes are half the width and height, so odd sizes are truncated.
			loadPlane(0, y, _videoWidth, _videoHeight, "tex_y");
			loadPlane(1, u, _videoWidth / 2, _videoHeight / 2, "tex_u");
			loadPlane(2, v, _videoWidth / 2, _videoHeight / 2, "tex_v");
		}
		// Only the constant vertex buffers are used from here, so no lock is held; the stride of 8
		// bytes is two floats per vertex.
		int position = GLES20.glGetAttribLocation(_program, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(_program, "aTexCoord");
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 8, _vertexBuffer);
		GLES20.glEnableVertexAttribArray(position);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 8, _texBuffer);
		GLES20.glEnableVertexAttribArray(texCoord);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
	}

	/**
	 * Sizes the three planes for frames of width x height.
	 */
	public void update(int width, int height) {
		synchronized (this) {
			_videoWidth = width;
			_videoHeight = height;
			// For 640 x 480 that is 307200 bytes of Y and 76800 each of U and V; new buffers
			// replace the old, so a resize discards the last frame.
			y = ByteBuffer.allocate(width * height);
			u = ByteBuffer.allocate(width * height / 4);
			v = ByteBuffer.allocate(width * height / 4);
		}
	}

	/**
	 * Takes one I420 frame and asks the view to draw it.
	 */
	public void update(byte[] ydata, byte[] udata, byte[] vdata) {
		synchronized (this) {
			if (y == null) {
				return;
			}
			y.clear();
			// Copies exactly the plane's capacity: each array must hold at least that many bytes
			// or put throws IndexOutOfBoundsException, and extra bytes are ignored. Rewinding
			// makes the upload read from the start.
			y.put(ydata, 0, y.capacity()).position(0);
			u.clear();
			u.put(udata, 0, u.capacity()).position(0);
			v.clear();
			v.put(vdata, 0, v.capacity()).position(0);
		}
		_targetSurface.requestRender();
	}

	private void loadPlane(int index, ByteBuffer plane, int width, int height, String name) {
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _textures[index]);
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
				GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane);
		// Points the shader's sampler of that name at the texture unit just bound.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(_program, name), index);
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		// A failed compile is only logged; the shader id is still returned and attached, so
		// linking goes ahead regardless.
		if (compiled[0] == 0) {
			Log.e("wz-glrender", "shader error: " + GLES20.glGetShaderInfoLog(shader));
		}
		return shader;
	}

	private static FloatBuffer floatBuffer(float[] values) {
		// glVertexAttribPointer needs a direct buffer in native byte order; 4 bytes per float.
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}
}
