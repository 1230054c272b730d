/*
 * Text view whose text is replaced, after construction, with Translator's result for a key read
 * from its XML attributes.
 */
package com.brimevio.valor;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import com.brimevio.valor_utils.Translator;

public class TranslatedTextView extends TextView {
	public TranslatedTextView (Context context, AttributeSet attrs) {
        super(context, attrs);

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.TranslatedTextView, 0, 0);
        mTranslatorKey = a.getString(0);
        a.recycle();

        // Posted, so the translated text replaces any XML text once the message queue runs it.
        post(new Runnable() {
            public void run() {
                setText(Translator.translate(mTranslatorKey));
            }
        });
	}
    private String mTranslatorKey;
}
