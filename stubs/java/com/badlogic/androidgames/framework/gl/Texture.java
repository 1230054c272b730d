// Stand-in for the GL game framework's Texture: reads the image asset and names a GL texture for it; the upload to a GL context is left out (no renderer here).
package com.badlogic.androidgames.framework.gl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.badlogic.androidgames.framework.impl.GLGame;
import com.badlogic.androidgames.framework.impl.GLGraphics;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

public class Texture {
	private final GLGraphics mGLGraphics;
	private final String mFileName;
	private int mTextureId;

	public Texture(GLGame game, String fileName) {
		mGLGraphics = game.getGLGraphics();
		mFileName = fileName;
		load(game);
	}

	private void load(GLGame game) {
		InputStream in = null;
		try {
			in = game.getAssets().open(mFileName);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null)
				throw new IOException("not an image");
			bitmap.recycle();
		} catch (IOException e) {
			throw new RuntimeException("Couldn't load texture '" + mFileName + "'", e);
		} finally {
			if (in != null)
				try { in.close(); } catch (IOException e) { }
		}

		GL10 gl = mGLGraphics.getGL();
		int[] ids = new int[1];
		gl.glGenTextures(1, ids, 0);
		// While GLGraphics holds its no-op GL10, glGenTextures fills nothing, so the id stays 0
		// and bind binds no real texture, unlike on a live GL context.
		mTextureId = ids[0];
		gl.glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_NEAREST);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, 0);
	}

	public void bind() {
		mGLGraphics.getGL().glBindTexture(GL10.GL_TEXTURE_2D, mTextureId);
	}
}
