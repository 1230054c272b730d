/*
 * Builds a screen-wide overlay that inflates a tutorial layout, dims everything behind it, and can
 * cut an elliptical hole around spotlightView. The dimming is an ALPHA_8 bitmap set as the
 * background. A translucent fill and an opaque oval are drawn into it, then every byte is inverted
 * so the fill becomes the dim and the oval becomes clear. A touch-down inside the spotlight's
 * bounds clicks the spotlight or its nearest ancestor that handles the click. It then calls the
 * listener with a temporary tag. Clickable children of the inflated layout forward their clicks to
 * the same listener.
 */
package com.brimevio.valor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brimevio.valor_utils.Common;

import java.nio.ByteBuffer;

public class TutorialView extends FrameLayout implements View.OnTouchListener {

	/**
	 * The view has no size yet, so this first overlay falls back to contentWidth and the display
	 * height, and has no hole.
	 */
	public TutorialView(int layoutID, TutorialClickListener listener, Context context) {
		super(context);
		mListener = listener;
		contentWidth = Common.getScreenWidth(context);

		// find out the border limit
		borderLimit = Common.getScreenBorder(context, contentWidth);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				contentWidth, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		setLayoutParams(params);

		load(layoutID);

		// Overlay transparency
		Bitmap mask = constructOverlay(null);
		Drawable d = new BitmapDrawable(getResources(), mask);
		setBackgroundDrawable(d);

	}

	/**
	 * Rebuilds the background around the current spotlightView. TutorialStep calls it after
	 * resolving or scrolling the target.
	 */
	public void constructSpotlight() {
		Bitmap mask = constructOverlay(BitmapFactory.decodeResource(
				getResources(), R.drawable.spot_mask));
		Drawable d = new BitmapDrawable(getResources(), mask);
		setBackgroundDrawable(d);
	}

	private Bitmap constructOverlay(Bitmap spotMask) {
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		// Before layout, getWidth and getHeight return 0, so the content width and display height
		// are used instead.
		int width = getWidth() > 0 ? getWidth() : contentWidth;
		int height = getHeight() > 0 ? getHeight() : dm.heightPixels;

		Bitmap overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
		Canvas canvas = new Canvas(overlay);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(OVERLAY);
		canvas.drawRect(0, 0, width, height, paint);
		if (spotlightView != null) {
			int[] dimensions = getActualDimensions(spotlightView);
			if (spotlightView != null) {
				paint.setColor(Color.BLACK);
				// Scaling each axis by √2 around the view's centre gives an ellipse that passes
				// through the rectangle's corners. For x 40 and width 100, the oval is 141 wide
				// and starts at 40 + 50 - 70.7 = 19.3.
				float ovalWidth = (float) (Math.sqrt(2) * dimensions[2]);
				float ovalHeight = (float) (Math.sqrt(2) * dimensions[3]);
				float upperLeftX = (float) (dimensions[0] + dimensions[2] / 2 - Math.sqrt(2) * dimensions[2] / 2.0);
				float upperLeftY = (float) (dimensions[1] + dimensions[3] / 2 - Math.sqrt(2) * dimensions[3] / 2.0);
				RectF ellipse = new RectF(upperLeftX, upperLeftY, upperLeftX
						+ ovalWidth, upperLeftY + ovalHeight);
				canvas.drawOval(ellipse, paint);
			}
		}
		// In ALPHA_8, the fill's alpha 79 becomes 79 ^ 255 = 176 (dim), and the black oval's 255
		// becomes 0 (clear).
		return invert(overlay);
	}

	/**
	 * Recycles its argument, so callers must not touch the original afterwards. The buffer is
	 * sized rowBytes × height, so row padding is inverted too; that padding is not drawn.
	 */
	private static Bitmap invert(Bitmap original) {
		Bitmap testing = original.copy(Bitmap.Config.ALPHA_8, true);
		original.recycle();

		ByteBuffer buffer = ByteBuffer.allocate(testing.getRowBytes()
				* testing.getHeight());
		testing.copyPixelsToBuffer(buffer);

		byte[] array = buffer.array();

		for (int i = 0; i < buffer.capacity(); i++) {
			// invert not of bits = xor with 255
			array[i] = (byte) (array[i] ^ (byte) 255);
		}

		ByteBuffer buffer2 = ByteBuffer.wrap(array);
		testing.copyPixelsFromBuffer(buffer2);

		return testing;
	}

	/**
	 * The layout is inflated without a parent, so root layout_* attributes get no parent params
	 * and addView applies defaults. Only direct children, and the children of direct LinearLayout
	 * children, get the font, margin and click setup; deeper views are not visited. The root must
	 * be a ViewGroup for the cast.
	 */
	private void load(int layoutId) {
		LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(layoutId, null);

		if (mView != null) {
			mView.setOnTouchListener(this);
			this.addView(mView);
			ViewGroup group = (ViewGroup) mView;
			for (int i = 0; i < group.getChildCount(); i++) {
				View v = group.getChildAt(i);
				if (v instanceof TextView) {
					TextView textView = (TextView) v;
					loadTextView(textView);
				} else if (LinearLayout.class.isInstance(v)) {
					LinearLayout layout = (LinearLayout) v;
					loadLayoutParams(layout);
					for (int j = 0; j < layout.getChildCount(); j++) {
						View v2 = layout.getChildAt(j);
						if (v2 instanceof TextView) {
							TextView textView = (TextView) v2;
							loadTextView(textView);
						}
						if (v2.isClickable()) {
							v2.setOnClickListener(mListener);
						}
					}
				}

				if (v.isClickable()) {
					v.setOnClickListener(mListener);
				}
			}
		}
	}

	/**
	 * Text size is 16 px times compatibilityRatio; a ratio of 1.5 gives 24 px.
	 */
	private void loadTextView(TextView textView) {
		textView.setTypeface(ValorTypeface.getFriz());
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				16 * CompatibilityTester.compatibilityRatio);
		loadLayoutParams(textView);
	}

	/**
	 * Scales the margins in place and truncates; a margin of 10 at ratio 1.5 becomes 15. Other
	 * parameter types are left alone. Calling this twice on the same view would scale the margins
	 * twice.
	 */
	private void loadLayoutParams(View view) {
		Class<RelativeLayout.LayoutParams> relativeParamsClass = RelativeLayout.LayoutParams.class;
		ViewGroup.LayoutParams viewParams = view.getLayoutParams();

		if (relativeParamsClass.isInstance(viewParams)) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) viewParams;
			params.leftMargin = (int) (params.leftMargin * CompatibilityTester.compatibilityRatio);
			params.topMargin = (int) (params.topMargin * CompatibilityTester.compatibilityRatio);
			params.rightMargin = (int) (params.rightMargin * CompatibilityTester.compatibilityRatio);
			params.bottomMargin = (int) (params.bottomMargin * CompatibilityTester.compatibilityRatio);
		} else if (LinearLayout.LayoutParams.class.isInstance(viewParams)) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) viewParams;
			params.leftMargin = (int) (params.leftMargin * CompatibilityTester.compatibilityRatio);
			params.topMargin = (int) (params.topMargin * CompatibilityTester.compatibilityRatio);
			params.rightMargin = (int) (params.rightMargin * CompatibilityTester.compatibilityRatio);
			params.bottomMargin = (int) (params.bottomMargin * CompatibilityTester.compatibilityRatio);
		}
	}

	// offset may be a better name according to the borderlimit
	private int[] getActualDimensions(View spotlight) {
		// Returns {x, y, width, height} from the spotlightView field, with x shifted left by
		// borderLimit. Normally the screen location is used.
		int[] output = new int[4];
		int[] positions = new int[2];
		spotlightView.getLocationOnScreen(positions);

		output[0] = positions[0];
		output[1] = positions[1];
		output[2] = spotlightView.getWidth();
		output[3] = spotlightView.getHeight();

		// Inside a GCO building, the layout offsets are scaled by the city view's dynamicScale and
		// the scroll is subtracted. Then every ancestor's left and top are added up to the root,
		// and the size is scaled too.
		if (spotlightView.getParent() instanceof GCOBuildingView
				&& ValorApplication.getApplication().currentActivity instanceof GCOActivity)
		{
			float scale = ((GCOCityView) spotlightView.getParent().getParent()).dynamicScale;
			GCOActivity gco = (GCOActivity) ValorApplication.getApplication().currentActivity;
			int left = spotlightView.getLeft();
			output[0] = (int) ((left + ((View) spotlightView.getParent())
					.getLeft()) * scale)
					- gco.mScrollView.getScrollX();

			int top = spotlightView.getTop();
			output[1] = (int) ((top + ((View) spotlightView.getParent())
					.getTop()) * scale)
					- gco.mScrollView.getScrollY();

			View v = (View) spotlightView.getParent();
			while (v.getParent() != null && (v.getParent()) instanceof View) {
				v = (View) v.getParent();
				output[0] += v.getLeft();
				output[1] += v.getTop();
			}

			output[2] *= scale;
			output[3] *= scale;
		}

		output[0] -= borderLimit;

		return output;
	}

	/**
	 * Acts only on ACTION_DOWN while a spotlight exists. The bounds test is strict, so a touch
	 * exactly on an edge counts as outside. A miss returns false and the touch is not consumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Only respond when spotlightView is not null
		if (spotlightView != null
				&& event.getAction() == MotionEvent.ACTION_DOWN) {
			// Check for spotlight region
			int[] dimensions = getActualDimensions(spotlightView);
			int viewX = dimensions[0];
			int viewY = dimensions[1];
			int x = (int) event.getX();
			int y = (int) event.getY();

			if (x > viewX && x < viewX + dimensions[2] && y > viewY
					&& y < viewY + dimensions[3]) {
				View clicked = spotlightView;
				// performClick returns true once a click listener handles it. The loop climbs the
				// parents until one does or the parent is no longer a View.
				while (clicked != null && !clicked.performClick()
						&& View.class.isInstance(clicked.getParent())) {
					clicked = (View) clicked.getParent();
				}
				Object tag = getTag();
				this.setTag("next_step_if_no_requirements");
				mListener.onClick(this);
				this.setTag(tag);
				return true;
			}

			// invalid click
			return false;
		}
		return false;
	}

	public TutorialClickListener mListener;
	public View mView;
	public View spotlightView;

	private int contentWidth;
	private int borderLimit = 0;
	/**
	 * Dim fill at alpha 79 out of 255, which inverts to 176.
	 */
	private static final int OVERLAY = Color.argb(79, 0, 0, 0);
	private static final int ALPHA_MASK = 0xFF;
}
