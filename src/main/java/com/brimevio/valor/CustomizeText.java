/*
 * Replaces the typeface of TextViews with the app's fonts and ignores every other view. An entry
 * in the map takes precedence; otherwise default, bold, monospace, sans-serif or null become
 * Trebuchet, serif becomes Trajan, and other typefaces are left unchanged.
 */
package com.brimevio.valor;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

public class CustomizeText implements ViewOp
{
	HashMap<Typeface, Typeface> mTypefaceMap;
	
	public CustomizeText()
	{
		mTypefaceMap = new HashMap<Typeface, Typeface>();
	}
	public CustomizeText(HashMap<Typeface, Typeface> typefaceMap)
	{
		mTypefaceMap = typefaceMap;
	}
	
	@Override
	public void doViewOp(View v)
	{
		if(TextView.class.isInstance(v))
		{
			TextView tv = (TextView)v;
			Typeface tf = tv.getTypeface();
			Typeface trajan = ValorTypeface.getTrajan();
			Typeface trebuchet = ValorTypeface.getTrebuchet();

			// Keys and constants are matched by the Typeface instance, so only the platform
			// constants themselves are recognized in the fallback chain.
			if(mTypefaceMap.containsKey(tf))
			{
				tv.setTypeface(mTypefaceMap.get(tf));
			}
			else
			{
				if(tf == Typeface.DEFAULT || tf == null)
				{
					tv.setTypeface(trebuchet);
				}
				else if(tf == Typeface.DEFAULT_BOLD)
				{
					tv.setTypeface(trebuchet);
				}
				else if(tf == Typeface.MONOSPACE)
				{
					tv.setTypeface(trebuchet);
				}
				else if(tf == Typeface.SANS_SERIF)
				{
					tv.setTypeface(trebuchet);
				}
				else if(tf == Typeface.SERIF)
				{
					tv.setTypeface(trajan);
				}
			}
		}
	}
}
