/*
 * Loads four custom typefaces from the application's assets, creating each on first request and
 * returning the cached static instance afterwards. The nested span applies a chosen Typeface to a
 * text range and imitates any bold or italic style the text asked for but the font lacks.
 */
package com.brimevio.valor;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

public class ValorTypeface {

	private static Typeface _trebuchet;
	private static Typeface _trebuchetReal;
	private static Typeface _friz;
	private static Typeface _trajan;
		
	public static Typeface getTrebuchet() {
		if(_trebuchet != null) {
			return _trebuchet;
		}
		_trebuchet = Typeface.createFromAsset(ValorApplication.getApplication().getBaseContext().getResources().getAssets(),"TrebuchetMS-Bold.ttf");
		return _trebuchet;
	}
	
	public static Typeface getFriz() {
		if(_friz != null) {
			return _friz;
		}
		_friz = Typeface.createFromAsset(ValorApplication.getApplication().getBaseContext().getResources().getAssets(),"Friz.ttf");
		return _friz;
	}
	
	public static Typeface getTrajan() {
		if(_trajan != null) {
			return _trajan;
		}
		_trajan = Typeface.createFromAsset(ValorApplication.getApplication().getBaseContext().getResources().getAssets(),"TrajanPro-Bold.ttf");
		return _trajan;
	}
	
	public static Typeface getTrebuchetBold() {
		if(_trebuchetReal != null) {
			return _trebuchetReal;
		}
		_trebuchetReal = Typeface.createFromAsset(ValorApplication.getApplication().getBaseContext().getResources().getAssets(),"TrebuchetMS-Bold-Real.ttf");
		return _trebuchetReal;
	}
	
	/**
	 * Both drawing and measuring apply the same font, so measured widths match what is drawn.
	 */
	protected static class TypefaceSpan extends android.text.style.TypefaceSpan {
        private final Typeface newType;

        /**
         * Creates a new TypefaceSpan that uses <code>type</code> as the
         * default font
         * 
         * @param family
         *            the family for the default font when one wasn't specified
         * @param type
         *            the font to use instead of the system default
         */
        public TypefaceSpan(final String family, final Typeface type) {
            super(family);
            newType = type;
        }

        @Override
        public void updateDrawState(final TextPaint ds) {
            TypefaceSpan.applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(final TextPaint paint) {
            TypefaceSpan.applyCustomTypeFace(paint, newType);
        }

        private static void applyCustomTypeFace(final Paint paint,
                final Typeface tf) {
            final Typeface old = paint.getTypeface();
        	// A paint with no typeface counts as style 0, so nothing is faked.
        	final int oldStyle = (old == null) ? 0 : old.getStyle();
            // Styles the text wants but the font lacks; old BOLD_ITALIC (3) with a BOLD font (1)
            // gives 3 & ~1 = 2, so only italic is imitated.
            final int fake = oldStyle & (~tf.getStyle());
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }
            if ((fake & Typeface.ITALIC) != 0) {
                // A negative skew slants glyphs to the right to simulate italic.
                paint.setTextSkewX(-0.25f);
            }
            paint.setTypeface(tf);
        }
	}
}
