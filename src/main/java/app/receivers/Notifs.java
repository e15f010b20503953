/*
 * Schedules and shows two daily notifications, each pointing to a verse picked at random from the
 * Bible provider. makeSchedules picks a verse for each template, works out the next local
 * occurrence of its time, and sets an exact wake-up alarm whose broadcast to CommonReceiver
 * carries the title, content and verse location as extras. The receiver runs NotifJob in
 * FgService, which posts the notification with a tap target opening that verse and then schedules
 * again. ScheduleJob, started by CommonReceiver on boot, only schedules. Both jobs hold a partial
 * wake lock while they run, and SCHEDULER_FLAG keeps two makeSchedules passes from overlapping.
 */
package app.receivers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.core.app.NotificationCompat;

import app.App;
import app.R;
import app.activities.MainActivity;
import app.activities.SplashActivity;
import app.providers.Bible;

import d.fad7.ActivityWithFragments;
import d.sp.SimpleContract;
import d.sp.utils.Strings;
import d.wls.FgService;
import d.wls.WakeLockService;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;

@SuppressWarnings({"WeakerAccess", "SpellCheckingInspection"})
public final class Notifs
{
	// makeSchedules writes these keys into the alarm intent and NotifJob reads them back, so both
	// sides must use the same constant.
	private static final String EXTRA_NOTIF = Notifs.ID + ".notif";
	private static final String EXTRA_TITLE = Notifs.ID + ".title";
	private static final String EXTRA_CONTENT = Notifs.ID + ".content";
	private static final String EXTRA_BOOK_ID = Notifs.ID + ".book_id";
	private static final String EXTRA_CHAPTER = Notifs.ID + ".chapter";
	private static final String EXTRA_VERSE = Notifs.ID + ".verse";

	private static final String ID = "b5268d01-52d5dfb7-c078670d-2315937e.Notifs";

	// Channel for the visible verse notifications, kept apart from the IMPORTANCE_NONE channel
	// that makeNotificationForFgService registers under Notifs.ID.
	private static final String NOTIFICATION_CHANNEL_ID = Notifs.ID + ".6cd31546-b93f92cf-f15202c0-062fde39";
	// Used with the channel ID as tag, so both templates post under the same tag and id, and a
	// newer notification replaces an older one still showing.
	private static final int NOTIFICATION_ID = 6789;

	// A null or empty tag falls back to ID; both jobs release the returned lock in finally blocks.
	@NonNull
	public static PowerManager.WakeLock acquirePartialWakeLockForShowingNotifications(@NonNull final Context context, @Nullable final String tag)
	{
		return WakeLockService.acquirePartialWakeLock(context, TextUtils.isEmpty(tag) ? Notifs.ID : tag, null);
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	@NonNull
	private static Notification makeNotificationForFgService(@NonNull final Context context)
	{
		// Builds the placeholder notification handed to FgService.start, titled with the loading
		// text and opening MainActivity as a restarted task when tapped. On Android O and later
		// the channel must exist before posting, so it is registered first.
		final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		final PendingIntent pendingIntent = new ActivityWithFragments.IntentBuilder(context, MainActivity.class).makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			notificationManager.createNotificationChannel(new NotificationChannel(Notifs.ID, context.getString(R.string.main_app_name), NotificationManager.IMPORTANCE_NONE));

		return new NotificationCompat.Builder(context, Notifs.ID)
			.setContentTitle(context.getString(R.string.text__loading))
			.setSmallIcon(R.drawable.notif_icon__main)
			.setWhen(System.currentTimeMillis())
			.setCategory(NotificationCompat.CATEGORY_SERVICE)
			.setPriority(NotificationCompat.PRIORITY_MIN)
			.setContentIntent(pendingIntent)
			.setAutoCancel(true)
			.build();
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	@SuppressWarnings({"UnusedReturnValue", "RedundantSuppression"})
	public static final class ScheduleJob implements FgService.Job
	{
		// Id passed to FgService.start for this job's placeholder, different from the ids used by
		// NotifJob and by the shown notification.
		private static final int NOTIFICATION_ID = 6790;

		public ScheduleJob()
		{
		}

		// Keeps the CPU awake only while makeSchedules runs; any error is logged rather than
		// thrown, and the finally block releases the lock even on failure.
		@Override
		public void run(@NonNull final FgService service, @NonNull final Intent intent)
		{
			final PowerManager.WakeLock wakeLock = Notifs.acquirePartialWakeLockForShowingNotifications(service, Notifs.ID);

			try
			{
				Notifs.makeSchedules(service);
			}
			catch (final Throwable error)
			{
				Log.e(App.TAG, error.getMessage(), error);
			}
			finally
			{
				wakeLock.release();
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	@SuppressWarnings({"UnusedReturnValue", "RedundantSuppression"})
	public static final class NotifJob implements FgService.Job
	{
		private static final int NOTIFICATION_ID = 6791;

		public NotifJob()
		{
		}

		// Reads the extras that makeSchedules put into the alarm intent and posts the
		// notification. Missing extras default to -1 for book, chapter and verse, and to null for
		// the Notif.
		@Override
		public void run(@NonNull final FgService service, @NonNull final Intent intent)
		{
			final PowerManager.WakeLock wakeLock = Notifs.acquirePartialWakeLockForShowingNotifications(service, Notifs.ID);

			try
			{
				final NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

				// Tapping the notification opens SplashActivity at the sampled verse as a
				// restarted task.
				final PendingIntent pendingIntent = SplashActivity.newBuilderForOpeningBook(
					service,
					intent.getLongExtra(Notifs.EXTRA_BOOK_ID, -1),
					intent.getIntExtra(Notifs.EXTRA_CHAPTER, -1),
					intent.getIntExtra(Notifs.EXTRA_VERSE, -1),
					(Notif)intent.getSerializableExtra(Notifs.EXTRA_NOTIF)
				).makeRestartTask().buildPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

				// Registering a channel with an ID that already exists does not create a
				// duplicate, so doing this on every run is harmless.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
					notificationManager.createNotificationChannel(new NotificationChannel(Notifs.NOTIFICATION_CHANNEL_ID, service.getString(R.string.main_app_name), NotificationManager.IMPORTANCE_DEFAULT));

				final NotificationCompat.Builder builder = new NotificationCompat.Builder(service, Notifs.NOTIFICATION_CHANNEL_ID)
					.setContentTitle(intent.getStringExtra(Notifs.EXTRA_TITLE))
					.setContentText(intent.getStringExtra(Notifs.EXTRA_CONTENT))
					.setSmallIcon(R.drawable.notif_icon__main)
					.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), R.mipmap.launcher_icon))
					.setWhen(System.currentTimeMillis())
					.setCategory(NotificationCompat.CATEGORY_ALARM)
					.setPriority(NotificationCompat.PRIORITY_LOW)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true);

				Log.i(App.TAG, Notifs.ID + " -> showing notification...");
				// Auto-cancel removes the notification once the user taps it.
				notificationManager.notify(Notifs.NOTIFICATION_CHANNEL_ID, Notifs.NOTIFICATION_ID, builder.build());
			}
			catch (final Throwable error)
			{
				Log.e(App.TAG, error.getMessage(), error);
			}
			finally
			{
				// Scheduling sits in finally because each alarm is a one-shot exact alarm: the
				// next day's alarms get set even if posting failed. The inner finally releases the
				// wake lock even if scheduling throws.
				try
				{
					Notifs.makeSchedules(service);
				}
				catch (final Throwable error)
				{
					Log.e(App.TAG, error.getMessage(), error);
				}
				finally
				{
					wakeLock.release();
				}
			}
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	public enum Notif {MORNING, NIGHT}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	public static void startServiceToMakeSchedules(@NonNull final Context context)
	{
		// Runs ScheduleJob in FgService with the placeholder notification. No intent is passed,
		// because ScheduleJob never reads one.
		FgService.start(context, Notifs.ScheduleJob.class, null, Notifs.ScheduleJob.NOTIFICATION_ID, Notifs.makeNotificationForFgService(context));
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	private static final AtomicBoolean SCHEDULER_FLAG = new AtomicBoolean(false);

	// The loop body runs at most once: it breaks at once if another call holds SCHEDULER_FLAG, so
	// an overlapping call returns without scheduling anything, and it otherwise breaks after one
	// full pass. The finally block clears the flag even when a template throws.
	private static void makeSchedules(@NonNull final Context context)
	{
		for ( ; ; )
		{
			if (!Notifs.SCHEDULER_FLAG.compareAndSet(false, true))
				break;

			try
			{
				Sample sample;

				// Each template draws its own random verse, so the morning and night notifications
				// usually point to different verses.
				for (final Template template : Notifs.ALL_TEMPLATES)
				{
					sample = Notifs.loadRandomSample(context);

					// A missing sample only skips this template in this pass. The log shows its
					// time, for example minutes 600 prints 10:00:00.
					if (sample == null)
					{
						Log.e(App.TAG, String.format("%s -> scheduling notification at %02d:%02d:00 but failed to load random sample", Notifs.ID, template.minutes / 60, template.minutes % 60));
						continue;
					}

					final Calendar calendar = Calendar.getInstance();

					// Clearing these fields moves the time to local midnight today. Then the minutes
					// are set as wall-clock time, for example 600 minutes gives 10:00 and 1260 gives
					// 21:00, also on a day when daylight saving time starts or ends.
					for (final int field : new int[] {Calendar.MILLISECOND, Calendar.SECOND, Calendar.MINUTE, Calendar.HOUR_OF_DAY})
						calendar.set(field, 0);

					// Calendar is lenient by default, so a MINUTE value above 59 carries into the
					// hours.
					calendar.set(Calendar.MINUTE, template.minutes);

					// A time already past moves forward by one calendar day to the same local
					// time tomorrow.
					if (calendar.getTimeInMillis() <= System.currentTimeMillis())
						calendar.add(Calendar.DAY_OF_MONTH, 1);

					final long atTime = calendar.getTimeInMillis();
					// For chapter 3 and verse 16 this gives "<bookName> 3:16"; the book name comes
					// from the books table.
					final String sampleText = String.format("%s %d:%d", sample.bookName, sample.chapter, sample.verse);

					Log.i(App.TAG, Notifs.ID + " -> scheduling notification at: " + calendar.getTime() + ", for: " + sampleText);

					final String title;

					// The weekday comes from the scheduled date, so an alarm moved to tomorrow
					// names tomorrow's day. If no case matches, dayRes stays 0 and an empty day
					// name is passed.
					if (template.titleHasDay)
					{
						int dayRes = 0;

						switch (calendar.get(Calendar.DAY_OF_WEEK))
						{
							case Calendar.SUNDAY:
								dayRes = R.string.week_day__sunday;
								break;
							case Calendar.MONDAY:
								dayRes = R.string.week_day__monday;
								break;
							case Calendar.TUESDAY:
								dayRes = R.string.week_day__tuesday;
								break;
							case Calendar.WEDNESDAY:
								dayRes = R.string.week_day__wednesday;
								break;
							case Calendar.THURSDAY:
								dayRes = R.string.week_day__thursday;
								break;
							case Calendar.FRIDAY:
								dayRes = R.string.week_day__friday;
								break;
							case Calendar.SATURDAY:
								dayRes = R.string.week_day__saturday;
								break;
						}

						title = context.getString(template.resTitle, sampleText, dayRes > 0 ? context.getString(dayRes) : "");
					}
					else
						title = context.getString(template.resTitle, sampleText);

					// Intent matching for PendingIntent ignores extras but compares actions, so
					// the minute suffix gives each template its own alarm. FLAG_CANCEL_CURRENT
					// drops any earlier matching PendingIntent, so a reschedule replaces the old
					// alarm with the new extras instead of adding a second one.
					final PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(
						context,
						0,
						new Intent(context, CommonReceiver.class)
							.setAction(CommonReceiver.ACTION_PREFIX_FOR_SHOWING_NOTIFICATION + template.minutes)
							.putExtra(Notifs.EXTRA_NOTIF, template.notif)
							.putExtra(Notifs.EXTRA_TITLE, title)
							.putExtra(Notifs.EXTRA_CONTENT, context.getString(template.resContent))
							.putExtra(Notifs.EXTRA_BOOK_ID, sample.bookId)
							.putExtra(Notifs.EXTRA_CHAPTER, sample.chapter)
							.putExtra(Notifs.EXTRA_VERSE, sample.verse),
						PendingIntent.FLAG_CANCEL_CURRENT
					);

					// RTC_WAKEUP fires at wall-clock time and wakes the device. On M and later
					// setExactAndAllowWhileIdle also fires during Doze, while older versions use
					// setExact.
					final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
					//noinspection ConstantConditions
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
						alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atTime, alarmPendingIntent);
					else
						alarmManager.setExact(AlarmManager.RTC_WAKEUP, atTime, alarmPendingIntent);
				}
			}
			catch (final Throwable error)
			{
				// The catch sits outside the template loop, so an error in one template also skips
				// the templates after it in this pass.
				Log.e(App.TAG, error.getMessage(), error);
			}
			finally
			{
				Notifs.SCHEDULER_FLAG.compareAndSet(true, false);
			}

			break;
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	private static final class Template
	{
		@NonNull
		private final Notif notif;

		/**
		 * Minutes after local midnight, for example 600 for 10:00 and 1260 for 21:00. The value
		 * also becomes the alarm action suffix, so each template needs a distinct value.
		 */
		private final int minutes;

		/**
		 * Format string that gets the sample text, plus the weekday name when titleHasDay is set.
		 */
		@StringRes
		private final int resTitle;

		private final boolean titleHasDay;

		@StringRes
		private final int resContent;

		private Template(@NonNull final Notif notif, final int minutes, @StringRes final int resTitle, final boolean titleHasDay, @StringRes final int resContent)
		{
			this.notif = notif;
			this.minutes = minutes;
			this.resTitle = resTitle;
			this.titleHasDay = titleHasDay;
			this.resContent = resContent;
		}
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	private static final Notifs.Template[] ALL_TEMPLATES = new Notifs.Template[] {
		new Notifs.Template(Notif.MORNING, 10 /*hour*/ * 60, R.string.notif__10_am__fmt__title, true, R.string.notif__10_am__content),
		new Notifs.Template(Notif.NIGHT, (/*hour*/ 21 * 60) + 0, R.string.notif__09_pm__fmt__title, false, R.string.notif__09_pm__content)
	};

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	@Nullable
	private static Notifs.Sample loadRandomSample(@NonNull final Context context)
	{
		// Asks the Bible provider to run raw SQL that joins verses to books and returns one row in
		// random order. try-with-resources closes the cursor. A null cursor, an empty result or
		// any error yields null, which makeSchedules treats as a skipped template.
		try (
			final Cursor cursor = context.getContentResolver().query(
				SimpleContract.getContentUri(context, Bible.class, Bible.Verses.class).buildUpon()
					.appendQueryParameter("4210a3a5-141f0147-11609534-6f7cc523.use_raw_sql", SimpleContract.TRUE_AS_STRING)
					.build(),
				null,
				Strings.join(
					"SELECT",
					"books._id", "AS", "book_id,books.name",
					"AS", "book_name,verses.chapter",
					"AS", "verse_chapter,verses.verse",
					"AS", "verse_verse",
					"FROM", "verses",
					"INNER", "JOIN", "books", "ON", "books._id", '=', "verses.book_id",
					"ORDER", "BY", "RANDOM()",
					"LIMIT", 1
				),
				null,
				null
			);
		)
		{
			// These column names must match the aliases in the query above.
			if (cursor != null)
				if (cursor.moveToFirst())
					return new Sample(
						cursor.getLong(cursor.getColumnIndex("book_id")),
						cursor.getString(cursor.getColumnIndex("book_name")),
						cursor.getInt(cursor.getColumnIndex("verse_chapter")),
						cursor.getInt(cursor.getColumnIndex("verse_verse"))
					);
		}
		catch (final Throwable error)
		{
			Log.e(App.TAG, error.getMessage(), error);
		}

		return null;
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	private static final class Sample
	{
		/**
		 * bookId, chapter and verse become the alarm extras that NotifJob passes to
		 * SplashActivity; bookName only appears in the title text.
		 */
		private final long bookId;
		@NonNull
		private final String bookName;
		private final int chapter, verse;

		private Sample(final long bookId, @NonNull final String bookName, final int chapter, final int verse)
		{
			this.bookId = bookId;
			this.bookName = bookName;
			this.chapter = chapter;
			this.verse = verse;
		}
	}

//-------------------------------------------------------------------------------------------------------------------------------------------------------------
	private Notifs()
	{
	}

	//-----------------------------------------------------------------------------------------------------------------------------------------------------------
	protected static void startServiceToShowNotification(@NonNull final Context context, @NonNull final Intent intent)
	{
		// Forwards the whole alarm intent so that NotifJob can read the title, content and verse
		// extras from it.
		FgService.start(context, NotifJob.class, intent, Notifs.NotifJob.NOTIFICATION_ID, Notifs.makeNotificationForFgService(context));
	}
}
