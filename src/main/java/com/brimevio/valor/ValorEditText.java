/*
 * Styled text field that paints its own white inset fill and a two-pixel outline whose color
 * follows focus, plus static helpers that other edit texts reuse. The constructor sets font,
 * scaled padding and text size, then registers the instance as its own text watcher and
 * editor-action listener. Key and editor-action callbacks delegate to the static onKeyImpl and
 * onEditorActionImpl, which dismiss the soft keyboard, and installBehaviorFor attaches the same
 * handling to any plain EditText. The filter factories build input filters for numeric fields: a
 * six-character length cap, an optional inclusive min/max range check, and a digits-only filter
 * that blocks a leading zero.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

//Codes for edit text
public class ValorEditText extends EditText implements TextWatcher, View.OnKeyListener, TextView.OnEditorActionListener
{
    /**
     * White fill painted inside the padding inset on every draw, beneath the text.
     */
    ShapeDrawable background;
    /**
     * Outline drawn over the full view bounds while the field has focus.
     */
    ShapeDrawable focusOutline;
    /**
     * Black outline drawn in place of focusOutline when focus is elsewhere.
     */
    ShapeDrawable noFocusOutline;

    public static int MAX_COORD_DIGITS = 3;


    public ValorEditText(Context context)
    {
        super(context);

        setTypeface(ValorTypeface.getTrebuchet());

        addTextChangedListener(this);
        // Every editor action (Done, Next and the like) hides the keyboard and clears focus
        // through onEditorActionImpl.
        setOnEditorActionListener(this);
        // Must run before the first draw, since onDraw dereferences all three drawables.
        initDrawables();


        // Base 4 px scaled by the device ratio and truncated to int; e.g. ratio 1.5 gives 6, so
        // the padding is 12 px on each side.
        int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);
        setPadding(pad*2, pad*2, pad*2, pad*2);


        // setting scale dependent text size.  Font size is in ValorFontSize.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
    }


    private void initDrawables()
    {
        // A view flagged as not drawing can skip onDraw; clearing the flag makes sure the custom
        // fill and outline get painted.
        setWillNotDraw(false);


        focusOutline = new ShapeDrawable(new RectShape());
        focusOutline.getPaint().setStyle(Paint.Style.STROKE);
        focusOutline.getPaint().setStrokeWidth(2.0f);
        focusOutline.getPaint().setColor(Color.argb(255, 254, 229, 95));

        noFocusOutline = new ShapeDrawable(new RectShape());
        noFocusOutline.getPaint().setStyle(Paint.Style.STROKE);
        noFocusOutline.getPaint().setStrokeWidth(2.0f);
        noFocusOutline.getPaint().setColor(Color.BLACK);

        background = new ShapeDrawable(new RectShape());
        noFocusOutline.getPaint().setStyle(Paint.Style.STROKE);
        background.getPaint().setColor(Color.WHITE);

        // Removing the platform background leaves the white rectangle and the outline as the only
        // frame, so no stock background is drawn under them.
        setBackgroundDrawable(null);
    }


    @Override
    protected void onDraw(Canvas canvas)
    {
        // Same formula as the constructor, so the fill stops half-way into the padding on every
        // side, e.g. 6 px in from the edge with 12 px padding.
        int pad = (int)(4.0f * CompatibilityTester.compatibilityRatio);

        background.setBounds(pad, pad, getWidth()-pad, getHeight()-pad);
        background.draw(canvas);

        // The superclass draws text and cursor after the fill, so they appear on top of it.
        super.onDraw(canvas);

        // !!TODO:  delete this?
        if (hasFocus())
        {
            // The outline is drawn last, over the text, and spans the whole view rather than the
            // inset fill.
            focusOutline.setBounds(0, 0, getWidth(), getHeight());
            focusOutline.draw(canvas);
        }
        else
        {
            noFocusOutline.setBounds(0, 0, getWidth(), getHeight());
            noFocusOutline.draw(canvas);
        }
    }


    // 
    // ValorEditText.TextMinAndMaxFilter
    //

    /**
     * A InputFilter to limit the range of number
     *
     */
    public static class TextMinAndMaxFilter implements InputFilter
    {
        /**
         * Both bounds are inclusive: a resulting value equal to minimum or maximum is accepted.
         */
        public TextMinAndMaxFilter(int minimum, int maximum)
        {
            mMinimum = minimum;
            mMaximum = maximum;
        }


        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
        {
            // Adding the new text and create a new string
            StringBuffer buffer = new StringBuffer(dest);
            // Builds the text the field would hold after the edit, e.g. dest "10" with "5" typed
            // at position 2 gives "105".
            buffer.replace(dstart, dend, source.subSequence(start, end).toString());

            // Convert the new text to int to test the bounds
            if (buffer.length() > 0)
            {
                // Reached only for non-empty text, so emptying the field is accepted even when
                // minimum is above zero. Example with range 1..100: "105" exceeds the maximum, and
                // because a plain insertion has dstart equal to dend, the returned slice is empty
                // and the keystroke is dropped.
                int parsedInt = Integer.parseInt(buffer.toString());
                // Return the old string when out of bounds
                if ((parsedInt < mMinimum) || (parsedInt > mMaximum))
                {
                    // Out-of-range results keep the replaced text instead of accepting the edit.
                    return dest.subSequence(dstart, dend);
                }
            }

            // If we arrive here, the number is valid and we can add the new number (return null)
            return null;
        }


        /**
         * Public, so the limits can be changed after construction; the next filter call uses the
         * new values.
         */
        public int mMaximum;
        public int mMinimum;
    }


    /**
     * Returns a new list with the base number filters first and the range filter last, so the
     * six-character cap comes before the range check.
     */
    protected static ArrayList<InputFilter> createNumberInputFilters(int min, int max)
    {
        ArrayList<InputFilter> ret = new ArrayList<InputFilter>();

        ret.addAll(createNumberInputFilters());

        ret.add(new TextMinAndMaxFilter(min, max));
        return ret;
    }


    protected static ArrayList<InputFilter> createNumberInputFilters()
    {
        ArrayList<InputFilter> ret = new ArrayList<InputFilter>();
        // Caps the field at six characters, e.g. at most 999999 when only digits get through.
        ret.add(new InputFilter.LengthFilter(6));

        return ret;
    }


    // 
    // ValorEditText
    //
    @Override
    public void afterTextChanged(Editable s)
    {
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }


    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }


    /**
     * Runs only if a caller registers this view as its key listener, since the constructor
     * registers just the text watcher and the editor-action listener.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event)
    {
        return onKeyImpl(this.getContext(), v, keyCode, event);
    }


    @Override
    public boolean onEditorAction(TextView tv, int actionId, KeyEvent event)
    {
        return onEditorActionImpl(this.getContext(), tv, actionId, event);
    }


    /**
     * Gives a plain EditText the same Enter and editor-action handling through anonymous
     * listeners, replacing whatever key and editor-action listeners it had.
     */
    public static void installBehaviorFor(EditText editText)
    {
        editText.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Uses the view's own context to look up the input method service.
                return onKeyImpl(v.getContext(), v, keyCode, event);
            }
        });


        editText.setOnEditorActionListener(new OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                return onEditorActionImpl(v.getContext(), v, actionId, event);
            }
        });
    }


    /**
     * Only the ACTION_DOWN of Enter is consumed after hiding the soft keyboard; the matching
     * key-up and all other keys return false, so default handling still runs for them.
     */
    public static boolean onKeyImpl(Context context, View tv, int keyCode, KeyEvent event)
    {
        boolean handled = false;

        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (keyCode)
            {
                case KeyEvent.KEYCODE_ENTER:
                    InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);


                    handled = true;
                    break;

                default:
                    break;
            }
        }

        return handled;
    }


    /**
     * Runs the same way for every action id, whether the event is null or not: hides the keyboard,
     * drops focus (for this class the outline turns black), and returns true so the editor does
     * not perform its default action.
     */
    public static boolean onEditorActionImpl(Context context, TextView tv, int actionId, KeyEvent event)
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(tv.getWindowToken(), 0);

        tv.clearFocus();

        return true;
    }


    /**
     * Each call builds a new filter that keeps digits only and blocks a zero that would lead the
     * number.
     */
    public static InputFilter getNumberFilter()
    {
        InputFilter aFilter = new InputFilter()
        {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
            {
                // don't allow leading zeroes.
                boolean zeroIn = "0".equals(source.subSequence(start, end).toString());
                // zeroOut is true only when the whole field is exactly "0"; beforeFiltered is true
                // when the field is empty.
                boolean zeroOut = "0".equals(dest.toString());
                boolean beforeFiltered = "".equals(dest.toString());

                // Worked cases: an empty field plus "0" gives "0" (allowed); "0" plus "0" is
                // dropped; "5" with "0" typed at position 0 is dropped because it would read "05";
                // "5" with "0" typed at the end gives "50". Only a source of exactly one "0" is
                // matched here.
                if (zeroIn && (zeroOut || (dstart == 0 && !beforeFiltered)))
                {
                    return "";
                }

                // One non-digit anywhere rejects the whole insertion, e.g. pasting "12a" inserts
                // nothing; deletions have an empty source and pass through to the null result,
                // which accepts the edit unchanged.
                for (int i = start; i < end; i++)
                {
                    if (!Character.isDigit(source.charAt(i)))
                    {
                        return "";
                    }
                }

                return null;
            }
        };

        return aFilter;
    }
} // ValorEditText
