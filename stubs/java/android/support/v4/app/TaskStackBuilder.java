// Stand-in for the Android support library's TaskStackBuilder: hands on to the framework's android.app.TaskStackBuilder.
package android.support.v4.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class TaskStackBuilder {
	private final android.app.TaskStackBuilder mBuilder;

	private TaskStackBuilder(Context context) {
		mBuilder = android.app.TaskStackBuilder.create(context);
	}

	public static TaskStackBuilder create(Context context) {
		return new TaskStackBuilder(context);
	}

	public TaskStackBuilder addParentStack(Class<?> sourceActivityClass) {
		mBuilder.addParentStack(sourceActivityClass);
		return this;
	}

	public TaskStackBuilder addNextIntent(Intent nextIntent) {
		mBuilder.addNextIntent(nextIntent);
		return this;
	}

	/** Android 12 and later refuse a PendingIntent without a mutability flag, so FLAG_IMMUTABLE is added when the caller names neither. */
	public PendingIntent getPendingIntent(int requestCode, int flags) {
		if ((flags & (PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_MUTABLE)) == 0) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		return mBuilder.getPendingIntent(requestCode, flags);
	}
}
