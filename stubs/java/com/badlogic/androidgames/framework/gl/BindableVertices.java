// Stand-in for the GL game framework's BindableVertices: vertex and index buffers that bind, draw and unbind through GLGraphics' GL10 (a no-op one while there is no renderer).
package com.badlogic.androidgames.framework.gl;

import com.badlogic.androidgames.framework.impl.GLGraphics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class BindableVertices {
	/** Free for the caller: which layer value this model is drawn for. */
	public int id;

	private final GLGraphics mGLGraphics;
	private final boolean mHasColor;
	private final boolean mHasTexCoords;
	private final int mVertexSize;
	private final FloatBuffer mVertices;
	private final ShortBuffer mIndices;

	/**
	 * Each vertex is x, y, then r, g, b, a if hasColor, then u, v if hasTexCoords.
	 */
	public BindableVertices(GLGraphics glGraphics, int maxVertices, int maxIndices, boolean hasColor, boolean hasTexCoords) {
		mGLGraphics = glGraphics;
		mHasColor = hasColor;
		mHasTexCoords = hasTexCoords;
		mVertexSize = (2 + (hasColor ? 4 : 0) + (hasTexCoords ? 2 : 0)) * 4;
		mVertices = ByteBuffer.allocateDirect(maxVertices * mVertexSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mIndices = maxIndices > 0 ? ByteBuffer.allocateDirect(maxIndices * 2).order(ByteOrder.nativeOrder()).asShortBuffer() : null;
	}

	public void setVertices(float[] vertices, int offset, int length) {
		mVertices.clear();
		mVertices.put(vertices, offset, length);
		mVertices.flip();
	}

	public void setIndices(short[] indices, int offset, int length) {
		mIndices.clear();
		mIndices.put(indices, offset, length);
		mIndices.flip();
	}

	public void bind() {
		GL10 gl = mGLGraphics.getGL();
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		mVertices.position(0);
		gl.glVertexPointer(2, GL10.GL_FLOAT, mVertexSize, mVertices);
		if (mHasColor) {
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			mVertices.position(2);
			gl.glColorPointer(4, GL10.GL_FLOAT, mVertexSize, mVertices);
		}
		if (mHasTexCoords) {
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			mVertices.position(mHasColor ? 6 : 2);
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, mVertexSize, mVertices);
		}
	}

	public void draw(int primitiveType, int offset, int numVertices) {
		GL10 gl = mGLGraphics.getGL();
		if (mIndices != null) {
			mIndices.position(offset);
			gl.glDrawElements(primitiveType, numVertices, GL10.GL_UNSIGNED_SHORT, mIndices);
		} else {
			gl.glDrawArrays(primitiveType, offset, numVertices);
		}
	}

	public void unbind() {
		GL10 gl = mGLGraphics.getGL();
		if (mHasTexCoords)
			gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		if (mHasColor)
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
	}
}
