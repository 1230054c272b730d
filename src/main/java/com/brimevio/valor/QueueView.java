/*
 * Builds a vertical Android layout that lists the entries of a Queue, one row per entry, with an
 * optional header row and a divider or textured background. Each constructor stores `mContext` and
 * `mQueue` first, then picks one `getQueueLayout` overload and keeps the result in `mll` for
 * `getLayout`. Every row comes from the six-argument `getQueueCell`, which adds an optional cancel
 * button, icon, label, speed-up image, countdown or right-hand text, and drill arrow, in that
 * order. Counted rows register a `CountdownRunnable` with the activity's per-second timer task and
 * keep it in `timers`. These countdowns stay registered until they finish or `cancelTimers`
 * removes them.
 */
package com.brimevio.valor;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class QueueView {

	protected ImageView mDivider;
	protected ImageView mIcon;

	protected PMActivity mContext;
	private Queue mQueue;
	/**
	 * Image name looked up through ImageManager when a speed-up button is requested; in the main
	 * layout only the first entry's row receives it.
	 */
	protected String mSpeedUpResource = "speed_up_img";
	/**
	 * Fixed row height in pixels, set only by the four-argument getQueueLayout when a tutorial
	 * arrow or speed-up image needs room; while it stays 0, rows wrap their content.
	 */
	private int maxHeight;
	/**
	 * Countdowns registered with the activity's per-second timer task; the list is created on the
	 * first counted row and emptied by cancelTimers.
	 */
	private ArrayList<CountdownRunnable> timers;
	protected LinearLayout mll;

	public QueueView(PMActivity ctx, Queue queue, String leftHeader, String rightHeader) {
		mContext = ctx;
		mQueue = queue;
		mll = getQueueLayout(leftHeader, rightHeader);
	}
	
	public QueueView(PMActivity ctx, Queue queue, String leftHeader, String rightHeader, boolean countAll) {
		mContext = ctx;
		mQueue = queue;
		mll = getQueueLayout(leftHeader, rightHeader, countAll, false);
	}
	
	public QueueView(PMActivity ctx, Queue queue, String leftHeader, String rightHeader, boolean countAll, boolean speedUp) {
		mContext = ctx;
		mQueue = queue;
		mll = getQueueLayout(leftHeader, rightHeader, countAll, speedUp);
	}
	
	/**
	 * 
	 * @param background if false then will return getQueueLayout(leftHeader,rightHeader,countAll,false)
	 */
	public QueueView(PMActivity ctx, Queue queue, String leftHeader, String rightHeader, boolean countAll, boolean background, String emptyString){
		mContext = ctx;
		mQueue = queue;
		mll = getQueueLayout(leftHeader, rightHeader, countAll, background, emptyString);
	}

	/**
	 * Uses the fixed headers "Assignment" and "Time Left", and counts down only the first entry.
	 */
	public QueueView(PMActivity ctx, Queue queue, boolean speedUp) {
		mContext = ctx;
		mQueue = queue;
		mll = getQueueLayout(speedUp);
	}

	protected LinearLayout getLayout() {
		return mll;
	}

	private LinearLayout getQueueLayout(boolean speedUp) {
		return getQueueLayout("Assignment", "Time Left", false, speedUp);
	}

	private LinearLayout getQueueLayout(String leftHeader, String rightHeader) {
		return getQueueLayout(leftHeader, rightHeader, false, false);
	}
	
	/**
	 * With background false this falls through to the plain layout and emptyString is not used;
	 * otherwise it builds textured rows: a top header row, an emptyString row when the queue is
	 * empty, then one body row per entry.
	 */
	private LinearLayout getQueueLayout(String leftHeader, String rightHeader, boolean countAll, boolean background, String emptyString) {
		LinearLayout ll;
		
		if(!background)
		{
			ll = getQueueLayout(leftHeader, rightHeader, countAll, false);
		}
		else
		{
			// Scales 4 px by the device ratio, for example ratio 1.5 gives 6 px; the cast
			// truncates any fraction.
			int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
			
			ll = new LinearLayout(mContext);
			ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			ll.setOrientation(LinearLayout.VERTICAL);
			
			LinearLayout queueCell = null;
			if(leftHeader != null && rightHeader != null)
			{
				queueCell = getQueueCell(new QueueEntry(leftHeader, rightHeader), false, true, true, false, null);
				queueCell.setBackgroundDrawable(ImageManager.getImageDrawable(mContext, "q_top_textured_expand_bg"));
				ll.addView(queueCell);
			}
			
			if(mQueue.size() == 0)
			{
				queueCell = getQueueCell(new QueueEntry(emptyString), false, true, true, false, null);
				ll.addView(queueCell);
			}
			
			for (int i = 0; i < mQueue.size(); i++) {
				// When countAll is true every entry counts down, otherwise only index 0;
				// isDrillable is true, so each row with a timer or right text also gets an arrow
				// and a click handler.
				queueCell = getQueueCell(mQueue.get(i), countAll ? true : i == 0, false, true, true, null);
				queueCell.setPadding(padding, 0, padding, padding);
				queueCell.setBackgroundDrawable(ImageManager.getImageDrawable(mContext, "q_body_textured_bg"));
				ll.addView(queueCell);
			}
			
			// queueCell cannot be null here, because either the empty-message row or at least one
			// entry row was added; the last row's body texture is replaced by the bottom texture,
			// so a single entry shows only the bottom texture.
			queueCell.setBackgroundDrawable(ImageManager.getImageDrawable(mContext, "q_bot_textured_bg"));
		}
		
		return ll;
	}
	
	/**
	 * A positive resource id is loaded as a drawable; zero or a negative id, such as the -1 used
	 * for headers, means no speed-up image.
	 */
	private LinearLayout getQueueCell(QueueEntry queueEntry, boolean addToCounter, boolean isHeader, int speedUpResource) {
		
		return getQueueCell(queueEntry, addToCounter, isHeader, false, false, speedUpResource > 0 ? mContext.getResources().getDrawable(speedUpResource): null);
	}
	
	private LinearLayout getQueueCell(QueueEntry queueEntry, boolean addToCounter, boolean isHeader, Drawable speedUpResource) {
		return getQueueCell(queueEntry, addToCounter, isHeader, false, false, speedUpResource);
	}
	
	private LinearLayout getQueueLayout(String leftHeader, String rightHeader, boolean addAll, boolean speedUp) {
		LinearLayout ll = new LinearLayout(mContext);
		ll.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		ll.setOrientation(LinearLayout.VERTICAL);
		
		Drawable speedUpDrawable = null;
		if (speedUp) {
			speedUpDrawable = ImageManager.getImageDrawable(
					mContext, mSpeedUpResource
			);
		}
		
		// if the tutorial is incomplete, insert the speed-up arrow at this point.
		TutorialArrow arrow = null;
		// While the tutorial is on the speed-up step, row height follows the arrow's intrinsic
		// height instead of the speed-up image.
		if (!Tutorial.isComplete() && Tutorial.getCurrentStep() == Tutorial.TUTORIAL_SPEED_UP) {
			// need to adjust the size of the cell based on the arrow
			arrow = new TutorialArrow(mContext);
			arrow.rotateArrow(270.0f);
			maxHeight = arrow.getDrawable().getIntrinsicHeight();
		} else if (speedUpDrawable != null) {
			// "bit of padding"
			maxHeight = (int) (
					speedUpDrawable.getIntrinsicHeight() +
					16.0f * CompatibilityTester.compatibilityRatio
			);
		}
		
		// All rows share this one params object; for example, a 40 px speed-up image at ratio 1.5
		// gives 40 + 24 = 64 px, and with neither arrow nor image the rows wrap their content.
		FrameLayout.LayoutParams cellParams = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, (maxHeight > 0) ? maxHeight : LayoutParams.WRAP_CONTENT);
		cellParams.gravity = Gravity.CENTER_VERTICAL;

		// add a queue header
		if (mQueue.size() > 0) {
			// The header row is added only when the queue has entries, so an empty queue yields
			// just the divider.
			LinearLayout headerCell = getQueueCell(
				new QueueEntry(leftHeader, rightHeader), false, true, -1
			);
			headerCell.setLayoutParams(cellParams);
			ll.addView(headerCell);
		}

		for (int i = 0; i < mQueue.size(); i++) {
			// Each row is wrapped in a FrameLayout so the tutorial arrow can overlap the row's
			// right edge.
			FrameLayout queueLayout = new FrameLayout(mContext);
			queueLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			
			LinearLayout queueCell = getQueueCell(mQueue.get(i), addAll ? true : i == 0, false, (i == 0) ? speedUpDrawable : null);
			queueCell.setLayoutParams(cellParams);
			queueLayout.addView(queueCell);
			// The arrow is attached only when a speed-up image was requested and the tutorial step
			// matched; otherwise the arrow built above is never added.
			if (i == 0 && speedUpDrawable != null && arrow != null) {
				// put the arrow on the right, vertically centred
				FrameLayout.LayoutParams arrowParams = new FrameLayout.LayoutParams(
						LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
				);
				arrowParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				arrow.setLayoutParams(arrowParams);
				queueLayout.addView(arrow);
				arrow.prepAnimation();
			}
			
			ll.addView(queueLayout);
		}

		// The divider is appended even for an empty queue; mDivider refers to the divider of the
		// most recent layout built.
		mDivider = new ImageView(mContext);
		mDivider.setBackgroundDrawable(ImageManager.getImageDrawable(mContext, "base_div"));
		mDivider.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT));

		ll.addView(mDivider);
		
		return ll;
	}
	
	
	private LinearLayout getQueueCell(final QueueEntry queueEntry, final boolean addToCounter,final boolean isHeader,final boolean background, boolean isDrillable, Drawable speedUpResource) {
		LinearCellView ll = new LinearCellView(mContext);
		// Header rows get no top divider, while entry rows do.
		ll.setTopDivider(!isHeader);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		ll.setOrientation(LinearLayout.HORIZONTAL);

		doShowCancelButton(queueEntry, background, ll);
		
		doShowIcon(queueEntry, ll);
		
		final Typeface font = ValorTypeface.getTrebuchet();
		final int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);

		TextView tv = new TextView(mContext);
		LinearLayout.LayoutParams tvParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT,
				1.0f
		);
		
		// When a cancel button sits before the label, the label drops its left padding.
		tv.setPadding((queueEntry.showCancelButton) ? 0 : padding, padding, padding, padding);
		tvParams.gravity = Gravity.CENTER;
		tv.setLayoutParams(tvParams);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setText(queueEntry.mText);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, ValorFontSize.kBodyText.size());
		tv.setTextColor(
				background ? 
						Color.BLACK : 
							mContext.getResources().getColor(R.color.newScrollColor)
		);
		tv.setTypeface(font);
		ll.addView(tv);
		
		doSpeedUpResource(queueEntry, speedUpResource, ll);
		
		final TextView timer = new TextView(mContext);
		
		LinearLayout.LayoutParams ltvParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
		);

		ltvParams.gravity = Gravity.CENTER_VERTICAL;
		
		timer.setTextColor(
				background ? 
						Color.BLACK : 
							mContext.getResources().getColor(R.color.newScrollColor)
		);
		timer.setTextSize(TypedValue.COMPLEX_UNIT_PX, 12.0f*CompatibilityTester.compatibilityRatio);
		timer.setTypeface(font);
		timer.setGravity(Gravity.RIGHT);
		// Entries with an end time show a countdown; the others show their right text, or a
		// centred label only.
		if (queueEntry.mEndTime != null) {
			timer.setPadding(padding, padding, padding, padding);
			timer.setLayoutParams(ltvParams);
	
			long timeOffset = PMTime.timeDelta;
			Date d = new Date();
			int speedUpTime = queueEntry.getSpeedUpTime();
			// Remaining time is the end time minus the current time, minus PMTime.timeDelta, minus
			// the speed-up seconds converted to milliseconds; for example, an end at 100000, now
			// 40000, delta 0 and a speed-up of 20 gives 40000 ms.
			long timeTo = queueEntry.mEndTime.getTime() - d.getTime() - timeOffset
			- (speedUpTime * 1000);
	
			timer.setText(PMTime.digitalFromTime(timeTo));
			// Only counted rows tick; other rows keep the static text computed above.
			if (addToCounter) {
				if (timers == null) {
					timers = new ArrayList<CountdownRunnable>();
				}
				// onFinish shows zeros and unregisters this ticker, then asks the activity to
				// refresh with "spin" set to "1", unless a tutorial is active.
				CountdownRunnable countdown =  new CountdownRunnable(mContext, timeTo) {
					@Override
					public void onTick() {
						super.onTick();
						timer.setText(PMTime.digitalFromTime(mMillisecondsLeft));
					}
	
					@Override
					public void onFinish() {
						super.onFinish();
						timer.setText("00:00:00");
						mContext.mPerSecondTimerTask.removeTicker(this);

						// refresh the activity unless the tutorial is running
						if (!mContext.isTutorialActive()) {
							HashMap<String, Object> body = new HashMap<String, Object>();
							body.put("spin", "1");
							mContext.refreshAction(body);
						}
					}
				};
				mContext.mPerSecondTimerTask.addTicker(countdown);
				timers.add(countdown);
			}
			if(background){
				params.setMargins(padding, 0, padding, 0);
			}
		}
		else {
			// With neither end time nor right text, the label is centred across the full width and
			// the method returns early, so no timer view and no drill arrow are added even when
			// drillable.
			if (queueEntry.mRightText == null) {
				LinearLayout.LayoutParams indivLayout = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				indivLayout.setMargins(padding, padding, padding, padding);
				indivLayout.gravity = Gravity.CENTER;
				tv.setLayoutParams(indivLayout);
				tv.setGravity(Gravity.CENTER);
				if(background){
					params.setMargins(padding, 0, padding, 0);
				}
				ll.setLayoutParams(params);
				return ll;
			}
			timer.setText(queueEntry.mRightText);
			// Background rows double the horizontal padding of the right-hand text.
			timer.setPadding(
							(background ? padding*2 : padding),
							padding, 
							(background ? padding*2 : padding),
							padding
			);
			timer.setLayoutParams(ltvParams);
			tv.setLayoutParams(tvParams);
		}
		
		ll.setLayoutParams(params);
		ll.addView(timer);
		
		
		// Clicks go to the activity; the plain tag "queue_drill" and the keyed R.id.entryInfo tag,
		// which carries the entry, are stored separately, so the second setTag does not replace
		// the first.
		if (isDrillable || queueEntry.clickable) {
			ImageView arrow = new ImageView(mContext);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
			params2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			arrow.setLayoutParams(params2);
			arrow.setImageDrawable(ImageManager.getImageDrawable(mContext, background ? "black_arrow_img" : "tan_arrow_img"));
			arrow.setPadding(padding, 0, padding, 0);
			ll.addView(arrow);
			ll.setOnClickListener(mContext);
			ll.setTag("queue_drill");	
			ll.setTag(R.id.entryInfo, queueEntry);
		}
		return ll;
	}
	
	/**
	 * Unregisters every stored countdown and empties the list; with no timers created this does
	 * nothing.
	 */
	public void cancelTimers() {
		if (timers != null) {
			for (CountdownRunnable timer : timers) {
				if (timer != null) {
					mContext.mPerSecondTimerTask.removeTicker(timer);
				}
			}
			timers.clear();
		}
	}

	

	/**
	 * A positive mIcon is treated as a resource id; the zero-weight, full-height view centres the
	 * image, and the mIcon field keeps only the last icon created.
	 */
	public void doShowIcon(QueueEntry queueEntry, LinearCellView ll) {
		if ( queueEntry.mIcon > 0) {
			mIcon = new ImageView(mContext);
			mIcon.setImageResource(queueEntry.mIcon);
			mIcon.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.FILL_PARENT, 0f)	);
			mIcon.setScaleType(ScaleType.CENTER);
			ll.addView(mIcon);
		}
	}

	/**
	 * @param queueEntry should the cancel button be shown
	 * @param background are we displaying as a background
	 * @param ll the view
	 */
	public void doShowCancelButton(QueueEntry queueEntry, boolean background, LinearCellView ll) {
		// Clicks go to the activity, which reads the "cancel_button" tag and the queue id stored
		// under R.id.assignmentID.
		if (queueEntry.showCancelButton) {
			ImageButton cancel = new ImageButton(mContext);
			cancel.setOnClickListener(mContext);
			cancel.setTag("cancel_button");
			cancel.setTag(R.id.assignmentID, queueEntry.queueID);
			cancel.setImageDrawable(ImageManager.getButtonDrawable(mContext, background ? "black_cancel_btn" : "cancel_x_light"));
			cancel.setBackgroundDrawable(null);
			int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
			// Vertical padding is twice the horizontal padding, making the tap target taller than
			// the image.
			cancel.setPadding(padding, padding*2, padding, padding*2);
			LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT
			);
			lParams.gravity = Gravity.CENTER;
			cancel.setLayoutParams(lParams);
			ll.addView(cancel);
		}
	}
	
	public void doSpeedUpResource(QueueEntry queueEntry, Drawable speedUpResource, LinearCellView ll) {
		// speedUpTime is read before the null check, so it is computed even when no button is
		// added.
		int speedUpTime = queueEntry.getSpeedUpTime();
		if (speedUpResource != null) {
			ImageView speedUpButton = new ImageView(mContext);
			speedUpButton.setBackgroundDrawable(speedUpResource);
			speedUpButton.setOnClickListener(mContext);
			speedUpButton.setTag("speed_up");
			// The view id comes from the SpotlightConstants map; the queue id and speed-up seconds
			// travel as keyed tags for the activity's click handler.
			speedUpButton.setId(SpotlightConstants.mMap.get("QueueView.speedup"));
			speedUpButton.setTag(R.id.assignmentID, queueEntry.queueID);
			speedUpButton.setTag(R.id.speedUpTime, speedUpTime);
			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT
			);
			params2.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			speedUpButton.setLayoutParams(params2);
			ll.addView(speedUpButton);
		}
	}
}
