/*
 * Shows a dialog with a star rating bar and, when the message code -3 arrives, acts on the chosen
 * rating. Four stars or more open the app's store page; a lower rating starts an email to support.
 * The fragment registers itself as its own message handler and fills in a default title and
 * buttons only where the caller has not set them.
 */
package app.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import app.App;
import app.R;

import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.res.Views;
import d.res.intents.EmailBuilder;

public final class RatingFragment extends BaseFragment implements Fad7Handler {
	private static final String ID = "01132047-c8ccd325-2fd70bc7-5190dacb.RatingFragment";

	private RatingBar ratingBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFad7Handlers(this);
		// Each default is applied only when its argument key is absent, so a title or button set
		// by the caller is kept.
		if (!getArguments().containsKey("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.TITLE")) {
			setTitle(R.string.text__rate_us);
		}
		if (!getArguments().containsKey("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.POSITIVE_BUTTON_TITLE")) {
			setPositiveButton(android.R.string.ok);
		}
		if (!getArguments().containsKey("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.NEGATIVE_BUTTON_TITLE")) {
			setNegativeButton(R.string.cancel);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getShowsDialog() && !isUsedForAlertDialog(inflater)) {
			return null;
		}
		View rootView = inflater.inflate(R.layout.fragment__rating, container, false);
		ratingBar = Views.findById(rootView, R.id.rating_bar);
		return rootView;
	}

	@Override
	public void handleFad7Msg(Fad7 fad7, String taskId, Message message) {
		// Only -3 is handled, the same code TimePickerDialog passes with its positive button;
		// other messages leave the dialog open.
		if (message.what == -3) {
			// Ratings of 4.0 and above, such as 4.5 or 5, go to the store page.
			if (ratingBar.getRating() >= 4) {
				try {
					startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(App.URL_GOOGLE_PLAY_STORE_APP))
					);
				} catch (ActivityNotFoundException e) {
					Log.e(App.TAG, e.getMessage(), e);
				}
			} else {
				new EmailBuilder(getContext())
						.addRecipients(getString(R.string.about__support_email))
						.setSubject(getString(R.string.main_app_name))
						.start();
			}
			// Runs after either branch, so the dialog closes whichever way the rating went.
			dismiss();
		}
	}
}
