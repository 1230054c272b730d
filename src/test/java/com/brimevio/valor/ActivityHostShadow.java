package com.brimevio.valor;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Does for the app's activities what Android does and Robolectric 4.18.1 leaves out: showDialog
 * with a bundle builds the dialog in onCreateDialog(int, Bundle); each start remembers which
 * activity asked for it and with what request code, and finishActivity(code) is passed to
 * AppDriver, which closes that child as the system would.
 */
@Implements(Activity.class)
public class ActivityHostShadow extends ShadowActivity {

	/** A start asked for by an activity: the asker, the intent and its request code (-1: no result). */
	static class Start {
		final Activity mFrom;
		final Intent mIntent;
		final int mRequestCode;

		Start(Activity from, Intent intent, int requestCode) {
			mFrom = from;
			mIntent = intent;
			mRequestCode = requestCode;
		}
	}

	static final List<Start> STARTS = new ArrayList<Start>();
	static final List<Start> FINISHED_CHILDREN = new ArrayList<Start>();

	@RealObject
	private Activity mActivity;

	@ForType(Activity.class)
	interface ActivityDirect {
		@Direct
		void startActivityForResult(Intent intent, int requestCode, Bundle options);

		Dialog onCreateDialog(int id, Bundle args);

		void onPrepareDialog(int id, Dialog dialog, Bundle args);
	}

	@Implementation
	protected void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		STARTS.add(new Start(mActivity, intent, requestCode));
		reflector(ActivityDirect.class, mActivity).startActivityForResult(intent, requestCode, options);
	}

	@Implementation
	protected void finishActivity(int requestCode) {
		FINISHED_CHILDREN.add(new Start(mActivity, null, requestCode));
	}

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		ReflectionHelpers.setField(ShadowActivity.class, this, "lastShownDialogId", id);
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(this, "dialogForId");
		Dialog dialog = dialogs.get(id);
		if (dialog == null) {
			dialog = reflector(ActivityDirect.class, mActivity).onCreateDialog(id, args);
			if (dialog == null)
				return false;
			dialogs.put(id, dialog);
		}
		reflector(ActivityDirect.class, mActivity).onPrepareDialog(id, dialog, args);
		dialog.show();
		return true;
	}
}
