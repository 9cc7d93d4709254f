/*
 * Draws a textured triangle mesh with OpenGL ES 2.0. Each vertex takes five floats: x, y, z, then
 * the texture coordinates u and v, with v = 0 at the top row of the image. The texture is decoded
 * from the stream, which is closed, and each draw multiplies projection × view × model into the
 * one matrix the vertex shader applies. Entity2 and Background draw squares through this class.
 */
package pl.raldavo.lwp.weedlivewallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Entity {

	/**
	 * Five floats of four bytes each make 20 bytes from the start of one vertex to the next, and
	 * both attribute pointers in draw step by this amount.
	 */
	private static final int STRIDE = 5 * 4;

	private static final String VERTEX_SHADER = "uniform mat4 u_MVPMatrix;\n"
			+ "attribute vec4 a_Position;\n"
			+ "attribute vec2 a_TexCoord;\n"
			+ "varying vec2 v_TexCoord;\n"
			+ "void main() {\n"
			+ "  v_TexCoord = a_TexCoord;\n"
			+ "  gl_Position = u_MVPMatrix * a_Position;\n"
			+ "}\n";

	private static final String FRAGMENT_SHADER = "precision mediump float;\n"
			+ "uniform sampler2D u_Texture;\n"
			+ "varying vec2 v_TexCoord;\n"
			+ "void main() {\n"
			+ "  gl_FragColor = texture2D(u_Texture, v_TexCoord);\n"
			+ "}\n";

	private final FloatBuffer vertices;
	private final int vertCount;
	private final int program;
	private final int texture;
	/**
	 * The two scratch matrices are reused by every draw, so a draw allocates nothing but
	 * overwrites them each call.
	 */
	private final float[] mViewModel = new float[16];
	private final float[] mMVP = new float[16];

	public Entity(ORenderer.Obj obj, InputStream texture) throws IOException {
		this(obj.data, obj.vertCount, texture);
	}

	/**
	 * The data array holds vertCount vertices of five floats, and the constructor must run on a
	 * thread with a current GL context because it creates the program and the texture.
	 */
	Entity(float[] data, int vertCount, InputStream texture) throws IOException {
		// GL reads this buffer outside the Java heap, so it is allocated direct and in native byte
		// order, at four bytes per float.
		this.vertices = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// put leaves the position at the end, so it is reset to 0 before GL reads from it.
		this.vertices.put(data).position(0);
		this.vertCount = vertCount;

		this.program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		// Binding the attribute locations before the link fixes a_Position at 0 and a_TexCoord at
		// 1, the indices that draw passes to glVertexAttribPointer.
		GLES20.glBindAttribLocation(program, 0, "a_Position");
		GLES20.glBindAttribLocation(program, 1, "a_TexCoord");
		GLES20.glLinkProgram(program);

		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(texture);
		} finally {
			// The stream is closed even when decoding throws.
			texture.close();
		}
		int[] names = new int[1];
		GLES20.glGenTextures(1, names, 0);
		this.texture = names[0];
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.texture);
		// Linear filtering without mipmaps and clamp-to-edge wrapping keep the texture complete
		// under ES 2.0 even for sizes that are not powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		// texImage2D has already copied the pixels into GL, so the bitmap can be recycled.
		bitmap.recycle();
	}

	private static int compile(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/**
	 * Matrix.multiplyMM(result, lhs, rhs) computes lhs × rhs, so the first step gives view × model
	 * and the second gives projection × (view × model).
	 */
	public void draw(float[] view, float[] model, float[] projection) {
		GLES20.glUseProgram(program);
		Matrix.multiplyMM(mViewModel, 0, view, 0, model, 0);
		Matrix.multiplyMM(mMVP, 0, projection, 0, mViewModel, 0);
		GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "u_MVPMatrix"), 1, false, mMVP, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_Texture"), 0);

		// A Buffer passed to glVertexAttribPointer starts at its current position. Position 0
		// therefore feeds x, y, z and position 3 feeds u, v, so each pointer call must follow its
		// own position call.
		vertices.position(0);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, STRIDE, vertices);
		GLES20.glEnableVertexAttribArray(0);
		vertices.position(3);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, STRIDE, vertices);
		GLES20.glEnableVertexAttribArray(1);

		// Each three vertices make one independent triangle, so vertCount should be a multiple of
		// three; Entity2 passes 6.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertCount);
	}
}
