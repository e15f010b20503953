/*
 * Counts ad clicks in process memory and, when remotely configured limits are exceeded, blocks ads
 * for a configured period and restarts the main activity so screens are rebuilt without ads. Each
 * click passes a sliding-window check over all clicks and then a per-AdPlace counter; a restart
 * resets both.
 */
package app.ads;

import android.content.Context;

import app.activities.MainActivity;
import app.kit.AppSettings;
import app.kit.CloudEvents;
import app.kit.RemoteCfg;

import d.fad7.ActivityWithFragments;

import dl.ad_settings.AdPlace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class AdClicks
{
	private static final Map<AdPlace, Integer> CLICKS = Collections.synchronizedMap(new HashMap<>());
	private static final AtomicLong LAST_CLICK = new AtomicLong(0);
	private static final List<Long> CLICK_TIMES = Collections.synchronizedList(new ArrayList<>(100));

	public static void report(final Context context, final AdPlace adPlace)
	{
		if (context == null) return;
		final long curT = System.currentTimeMillis();
		final long lastT = LAST_CLICK.getAndSet(curT);
		// The first click compares against 0 and never triggers the event; a clock that moved
		// backwards is ignored.
		if (curT >= lastT && (curT - lastT) <= 30000)
			CloudEvents.send(context, CloudEvents.Event.AD_CLICKED_2_PLUS_WITHIN_30_SECONDS);
		CLICK_TIMES.add(curT);
		synchronized (CLICK_TIMES)
		{
			final long minT = curT - RemoteCfg.clickLimitOfAllAdsMinTime(context);
			// Walks backward so removing by index never skips the following entry.
			for (int i = CLICK_TIMES.size() - 1; i >= 0; --i)
				if (CLICK_TIMES.get(i) < minT)
					CLICK_TIMES.remove(i);
			// The current click is already in the list, so with a limit of 3 the fourth click
			// inside the window blocks.
			if (CLICK_TIMES.size() > RemoteCfg.clickLimitOfAllAds(context))
			{
				AppSettings.Ads.block(context, RemoteCfg.adBlockPeriod(context));
				restart(context);
				return;
			}
		}
		if (adPlace == null) return;
		Integer i = CLICKS.get(adPlace);
		if (i == null) i = 1;
		else ++i;
		CLICKS.put(adPlace, i);
		if (i > 1) CloudEvents.sendAdClicked2Event(context, adPlace);
		if (i > RemoteCfg.singleAdClickLimit(context))
		{
			AppSettings.Ads.block(context, RemoteCfg.adBlockPeriod(context));
			restart(context);
		}
	}

	private static void restart(Context context)
	{
		clear();
		new ActivityWithFragments.IntentBuilder(context, MainActivity.class).makeRestartTask()
			.start();
	}

	public static synchronized void clear()
	{
		CLICKS.clear();
		LAST_CLICK.set(0);
		CLICK_TIMES.clear();
	}

	private AdClicks()
	{}
}
