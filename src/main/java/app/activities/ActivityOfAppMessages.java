/*
 * Displays a message taken from the launching intent: the title comes from the message, and the
 * body is passed to a WebViewFragment as its target. Cancel closes the screen. OK opens the
 * message's positiveButton in a viewer when it is an http or https URL, then closes the screen.
 */
package app.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import app.App;
import app.R;

import d.fad7.ActivityWithFragments;
import d.fad7.fragments.WebViewFragment;

import dl.app_messages.Msg;
import dl.app_messages.MsgIntent;

public final class ActivityOfAppMessages extends DialogWhenLargeActivity
{
	/**
	 * One listener serves both buttons and dispatches on the view id.
	 */
	private final View.OnClickListener onClickListenerOfAllCmdViews =
			view ->
			{
				switch (view.getId())
				{
					case R.id.cmd__cancel:
					{
						finish();
					}

					break;

					case R.id.cmd__ok:
					{
						final Msg msg = MsgIntent.getMsg(getIntent());

						if (!TextUtils.isEmpty(msg.positiveButton))
						{
							if (msg.positiveButton.startsWith("http://") ||
									msg.positiveButton.startsWith("https://"))
							{
								try
								{
									startActivity
									(
										new Intent
										(
											Intent.ACTION_VIEW,
											Uri.parse(msg.positiveButton)
										)
									);
								}
								catch (Throwable exc)
								{
									Log.e(App.TAG, exc.getMessage(), exc);
								}
							}
						}

						finish();
					}

					break;
				}
			};

	public static Intent newIntent(Context context)
	{
		return
			new ActivityWithFragments.IntentBuilder(context, ActivityOfAppMessages.class).
				makeRestartTask().
					build();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		final Msg msg = MsgIntent.getMsg(getIntent());

		setTitle(msg.title);

		{
			final Bundle fragmentArgs = new Bundle();

			fragmentArgs.putCharSequence(WebViewFragment.EXTRA_TARGET, msg.body);

			// The layout and fragment are assigned before super.onCreate, and the buttons are
			// looked up only after it runs.
			assignIntentBuilder().
				setLayoutId(R.layout.activity__app_messages).
					setFragment(WebViewFragment.class, R.id.fragment__web_view, fragmentArgs);
		}

		super.onCreate(savedInstanceState);

		{
			// Both ids must exist in activity__app_messages; otherwise findViewById returns null
			// and setOnClickListener throws.
			final int[] cmdIds = {R.id.cmd__cancel, R.id.cmd__ok};

			for (int i = 0; i < cmdIds.length; i++)
			{
				findViewById(cmdIds[i]).setOnClickListener(onClickListenerOfAllCmdViews);
			}
		}
	}
}
