// Stand-in for the GL game framework's GLGraphics: the GL10 to draw with and the drawing surface's size; no renderer, so GL calls do nothing until one hands in its GL10.
package com.badlogic.androidgames.framework.impl;

import android.util.DisplayMetrics;
import android.view.View;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

public class GLGraphics {
	private final View mView;
	private GL10 mGL;

	public GLGraphics(View view) {
		mView = view;
		mGL = noOpGL();
	}

	public GL10 getGL() {
		return mGL;
	}

	void setGL(GL10 gl) {
		if (gl != null)
			mGL = gl;
	}

	/**
	 * Before the view is laid out its size is 0, so the display's size stands in.
	 */
	public int getWidth() {
		int width = mView.getWidth();
		if (width > 0)
			return width;
		return displayMetrics().widthPixels;
	}

	public int getHeight() {
		int height = mView.getHeight();
		if (height > 0)
			return height;
		return displayMetrics().heightPixels;
	}

	private DisplayMetrics displayMetrics() {
		return mView.getResources().getDisplayMetrics();
	}

	/**
	 * A GL10 whose calls draw nothing: void calls return, others give 0 or null.
	 */
	static GL10 noOpGL() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				Class<?> type = method.getReturnType();
				if (method.getName().equals("equals"))
					return proxy == args[0];
				if (method.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				if (method.getName().equals("toString"))
					return "GL10 stand-in";
				if (type == int.class)
					return 0;
				return null;
			}
		});
	}
}
