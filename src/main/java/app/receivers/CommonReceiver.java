/*
 * Routes incoming broadcasts to Notifs. A completed boot starts the job that schedules the daily
 * alarms, and any action that begins with the notification prefix starts the job that shows a
 * notification. Empty and unrelated actions are ignored.
 */
package app.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import app.App;

public final class CommonReceiver extends BroadcastReceiver
{
	/**
	 * Notifs appends each template's minute count to this prefix, so each daily alarm gets its own
	 * action while all of them still match the startsWith check below.
	 */
	protected static final String ACTION_PREFIX_FOR_SHOWING_NOTIFICATION = CommonReceiver.ID + ".action_prefix_for_showing_notification.";

	private static final String ID = "f254f5ad-9489ebcb-d6c8b0ed-36925147.CommonReceiver";

	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String action = intent.getAction();

		if (TextUtils.isEmpty(action))
			return;

		Log.i(App.TAG, CommonReceiver.ID + "::onReceive() -> " + action);

		switch (action)
		{
			case Intent.ACTION_BOOT_COMPLETED:
				Notifs.startServiceToMakeSchedules(context);
				break;
			default:
				if (action.startsWith(CommonReceiver.ACTION_PREFIX_FOR_SHOWING_NOTIFICATION))
					Notifs.startServiceToShowNotification(context, intent);
				break;
		}
	}
}
