/*
 * Shows a TimePicker in a 12-hour layout and reports the chosen time through getLongValue as epoch
 * milliseconds. The constructor sets a default title and OK and Cancel buttons that carry the
 * message codes -3 and -1.
 */
package app.fragments;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;

import app.R;

import d.fad7.Fad7;

import java.util.Calendar;

public class TimePickerDialog extends BaseFragment {
	public static final int ID_VALUE_TIME_IN_MILLIS = 0;

	private TimePicker timePicker;

	public TimePickerDialog() {
		// The title is set only if the arguments do not already hold one.
		if (!getArguments().containsKey("959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.TITLE")) {
			setTitle(R.string.text__set_time);
		}
		setPositiveButton(android.R.string.ok, Message.obtain(null, -3));
		setNegativeButton(android.R.string.cancel, Message.obtain(null, -1));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater)) {
			return null;
		}
		timePicker = new TimePicker(inflater.getContext());
		timePicker.setIs24HourView(false);
		return timePicker;
	}

	@Override
	public long getLongValue(int valueId) {
		switch (valueId) {
			case ID_VALUE_TIME_IN_MILLIS: {
				// With no picker, such as before the view exists, the switch falls through and 0
				// is returned.
				if (null == timePicker) {
					break;
				}
				// Keeps the current date and replaces its time of day. For example, 7:30 PM
				// becomes hour 19 and minute 30 with seconds and milliseconds at 0, in the default
				// time zone.
				Calendar calendar = Calendar.getInstance();
				for (int f : new int[]{Calendar.MILLISECOND, Calendar.SECOND}) {
					calendar.set(f, 0);
				}
				// getMinute and getHour exist only from API level 23, so older devices use the
				// older getCurrent methods; both give the hour on a 0–23 scale despite the 12-hour
				// display.
				calendar.set(Calendar.MINUTE, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getMinute() : timePicker.getCurrentMinute());
				calendar.set(Calendar.HOUR_OF_DAY, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? timePicker.getHour() : timePicker.getCurrentHour());
				return calendar.getTimeInMillis();
			}
			default: {
				return super.getLongValue(valueId);
			}
		}
		return 0;
	}
}
