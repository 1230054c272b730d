/*
 * Builds one horizontal row for choosing how much of a single resource to send: an icon with the
 * held count under it, a slider, and a numeric text field. setAvailable sizes the slider to the
 * held amount in a MarketResources object. setListeners then keeps the slider, the field and that
 * object's pending amount for the row's index in step. The slider starts with a maximum of zero,
 * so it can select nothing until setAvailable runs. The field's upper limit is the held amount
 * read once when setListeners is called, so the current amount must be set before that call.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Color;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class MarketSendCommandsCellView extends LinearCellView {

	public static final String SEND_QUANTITY_TEXTEDIT = "send_quantity";

	private ImageView mIcon;
	private TextView mCurrentQuantity;
	private ValorSlider mSlider;
	private ValorEditText mSendQuantity;
	private Context mCtx;
	/**
	 * init reads this flag to decide whether to attach the count text, so each constructor assigns
	 * it before calling init.
	 */
	private boolean mHideCount;

	public MarketSendCommandsCellView(Context ctx) {
		super(ctx);
		mCtx = ctx;
		mHideCount = false;
		init();
	}

	public MarketSendCommandsCellView(Context context, boolean hideCount) {
		super(context);
		this.mCtx = context;
		this.mHideCount = hideCount;
		init();
	}

	/**
	 * The attribute set is neither passed to super nor read, so XML attributes have no effect on
	 * this row.
	 */
	public MarketSendCommandsCellView(Context context, AttributeSet attrs) {
		super(context);
		mCtx = context;
		mHideCount = false;
		init();
	}

	protected void init() {

        // Four pixels scaled by the compatibility ratio and truncated; for example, a ratio of 1.5
        // gives 6.
        int globalPadding = (int) (4 * CompatibilityTester.compatibilityRatio);

		setPadding(0,globalPadding,0,globalPadding);
		setOrientation(HORIZONTAL);

        // create container for icon and current quantity display
		LinearLayout iconAndAmount = new LinearLayout(getContext());
		iconAndAmount.setPadding(globalPadding,globalPadding,globalPadding,globalPadding);
		iconAndAmount.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 0));
		iconAndAmount.setOrientation(LinearLayout.VERTICAL);

        mIcon = new ImageView(getContext());
		LinearLayout.LayoutParams iconLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        iconLayoutParams.gravity = Gravity.CENTER;
		mIcon.setLayoutParams(iconLayoutParams);
		// Every row starts with the first icon until setIcon swaps in the right one.
		mIcon.setImageDrawable(ImageManager.getImageDrawable(mCtx,
				MarketActivity.mIcons[0]));
		iconAndAmount.addView(mIcon);

        mCurrentQuantity = new TextView(getContext());
		mCurrentQuantity.setTypeface(ValorTypeface.getTrebuchet());
		mCurrentQuantity.setText("0");
		mCurrentQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kSmallText.size());
		mCurrentQuantity.setTextColor(Color.WHITE);
		mCurrentQuantity.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams currentQuantityParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		currentQuantityParams.gravity = Gravity.CENTER_HORIZONTAL;
		mCurrentQuantity.setLayoutParams(currentQuantityParams);
		// With the count hidden, the text view is still created and still updated by setAvailable;
		// it just never appears.
		if (!mHideCount)
			iconAndAmount.addView(mCurrentQuantity);

		addView(iconAndAmount);

        mSlider = new ValorSlider(getContext());
		mSlider.setMax(0);
		// Weight 1 against 0 for the other two children lets the slider take all the leftover
		// width.
		LinearLayout.LayoutParams sliderLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		sliderLayoutParams.setMargins(globalPadding, 0, globalPadding, 0);
        sliderLayoutParams.gravity = Gravity.CENTER;
		mSlider.setLayoutParams(sliderLayoutParams);
		addView(mSlider);

		mSendQuantity = new ValorEditText(getContext()) {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				// Reports the action as unhandled without doing anything here; the real work
				// happens in the listener added by setListeners.
				return false;
			}
		};
		mSendQuantity.setTag(SEND_QUANTITY_TEXTEDIT);
		mSendQuantity.setMinEms(4);
		mSendQuantity.setMaxEms(4);
		mSendQuantity.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		// With digits only, six characters cap the value at 999999, well inside int range for the
		// parse in setListeners.
		mSendQuantity.setFilters(new InputFilter[] {
				new InputFilter.LengthFilter(6),
				ValorEditText.getNumberFilter() });
		mSendQuantity.setHint("0");
		mSendQuantity.setText("");
		mSendQuantity.setGravity(Gravity.CENTER);
		mSendQuantity.setPadding(0, mSendQuantity.getPaddingTop(),
				0, mSendQuantity.getPaddingBottom());
		// The Next action moves focus on to the following field, which is how the user steps from
		// row to row.
		mSendQuantity.setImeOptions(EditorInfo.IME_ACTION_NEXT);
		mSendQuantity.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				ValorFontSize.kBodyText.size());
		LinearLayout.LayoutParams sendQuantityLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		sendQuantityLayoutParams.setMargins(globalPadding, globalPadding,
				globalPadding, globalPadding);
		sendQuantityLayoutParams.gravity = Gravity.CENTER;
		mSendQuantity.setLayoutParams(sendQuantityLayoutParams);
		addView(mSendQuantity);

	}

	/**
	 * Links this row to one slot of marketResources. currentQuantity is copied here once, so later
	 * changes to the held amount do not move the limit the text field applies.
	 */
	protected void setListeners(final int resourceIndex,
			final MarketResources marketResources) {

		final int currentQuantity = marketResources
				.getCurrentResources(resourceIndex);

		mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// onProgressChanged has already stored this value, so this call writes the same
				// number again.
				int userSelectedValue = seekBar.getProgress();
				marketResources.setPendingResources(resourceIndex,
						userSelectedValue);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
				// This fires for code-driven setProgress calls as well as touches (selectAll and
				// the editor listener below), so the text and the pending amount follow every
				// slider change.
				mSendQuantity.setText(Integer.toString(seekBar.getProgress()));
				marketResources.setPendingResources(resourceIndex,
						seekBar.getProgress());
			}

		});

		mSendQuantity
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {

						// An empty field stores nothing, so the pending amount stays as it was.
						// Otherwise the typed value is clamped: with 40 held and 75 typed, the
						// pending amount, the text and the slider all become 40. setProgress then
						// fires onProgressChanged, which writes the same text and pending value
						// again.
						if (v.getText().length() > 0) {
							int userEnteredValue = Integer.parseInt(v.getText()
									.toString());
							if (userEnteredValue > currentQuantity) {
								userEnteredValue = currentQuantity;
							}

							marketResources.setPendingResources(resourceIndex,
									userEnteredValue);
							mSendQuantity.setText(Integer
									.toString(userEnteredValue));
							mSlider.setProgress(userEnteredValue);
						}

						// the last resource row closes the soft keyboard
						if (resourceIndex >= 2) {
							InputMethodManager imm = (InputMethodManager) mCtx
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(
									mSendQuantity.getWindowToken(), 0);
						}

						// Returning false lets the platform's default handling run, so the Next
						// action still moves focus.
						return false;
					}

				});

	}

	protected void setIcon(int iconID) {
		mIcon.setImageDrawable(ImageManager.getImageDrawable(mCtx,
				MarketActivity.mIcons[iconID]));
	}

	/**
	 * iconID serves as the MarketResources key, so the icon index and the resource slot must
	 * match. Only the hint is reset; text the user has already typed stays.
	 */
	protected void setAvailable(MarketResources marketResources, int iconID) {
		mSlider.setMax(marketResources.getCurrentResources(iconID));
		mSendQuantity.setHint("0");
		mCurrentQuantity.setText(Integer.toString(marketResources
				.getCurrentResources(iconID)));
	}

    @Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Once listeners are attached, setProgress also stores the pending amount. The slider clamps
	 * to its maximum, but the text shows the value exactly as passed.
	 */
	protected void selectAll(int currentQuantity) {
		mSlider.setProgress(currentQuantity);
		mSendQuantity.setText(Integer.toString(currentQuantity));
	}

	/**
	 * The raw text, which is empty when nothing has been typed.
	 */
	protected String getEditText() {
		return mSendQuantity.getText().toString();
	}

	protected EditText getSendQuantity() {
		return mSendQuantity;
	}

}
