package com.brimevio.valor;

import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Queue of rally point troop movements; every row counts down. On the incoming side each attack
 * row gets a reveal button, tagged "reveal_incoming" with the entry under R.id.incomingAttackID.
 */
public class IncomingTroopsQueueView extends QueueView {

	public IncomingTroopsQueueView(PMActivity ctx, Queue queue, String leftHeader, String rightHeader, boolean incoming) {
		super(ctx, queue, leftHeader, rightHeader, true);
		if (incoming) {
			addRevealButtons(queue);
		}
	}

	/**
	 * The layout holds the header row, then one FrameLayout per entry wrapping that entry's row.
	 */
	private void addRevealButtons(Queue queue) {
		int padding = (int)(4.0f * CompatibilityTester.compatibilityRatio);
		for (int i = 0; i < queue.size(); i++) {
			QueueEntry entry = queue.get(i);
			if (entry.queueInfo == null || !"a".equals(String.valueOf(entry.queueInfo.get("subtype")))) {
				continue;
			}
			LinearLayout row = (LinearLayout) ((FrameLayout) mll.getChildAt(i + 1)).getChildAt(0);

			ImageView reveal = new ImageView(mContext);
			reveal.setImageDrawable(ImageManager.getButtonDrawable(mContext, "attack_incoming_icon"));
			reveal.setPadding(padding, 0, padding, 0);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			reveal.setLayoutParams(params);
			reveal.setTag("reveal_incoming");
			reveal.setTag(R.id.incomingAttackID, entry);
			reveal.setOnClickListener(mContext);
			// Before the timer and the drill arrow, which end the row.
			row.addView(reveal, Math.max(0, row.getChildCount() - 2));
		}
	}
}
