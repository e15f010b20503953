/*
 * Drives an audio player panel found under R.id.player in two modes. In play-button mode only the
 * play command shows, and it starts new playback. In watching mode the shared Player's state is
 * mirrored onto the position text, duration text, seek bar and buttons. Each mode installs click
 * listeners and a repeating UiTimer, then swaps it into the AtomicReference and cancels the old
 * timer, so only the newest loop keeps running. stop() clears the timer and hides the panel. A
 * separate static set counts registered host fragment classes.
 */
package app.widgets;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.App;
import app.R;
import app.kit.CloudEvents;
import app.kit.Player;
import app.services.AudioPlayer;

import d.res.UiTimer;
import d.res.Views;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class PlayerCtrl {

    public interface EventSlots {
        boolean canPlay();
    }

    /**
     * Fragment classes currently registered as hosts. Because this is a set, adding a class twice
     * counts once in host_count.
     */
    private static final Set<Class<?>> HOSTS = Collections.synchronizedSet(new HashSet<>());

    public static void add_host_fragment(Class<? extends Fragment> fragment) {
        HOSTS.add(fragment);
    }

    public static void remove_host_fragment(Class<? extends Fragment> fragment) {
        HOSTS.remove(fragment);
    }

    public static int host_count() {
        return HOSTS.size();
    }

    /**
     * Returns null when parent is null or has no player view. Otherwise each call wraps a new
     * controller around the child views, so two find results do not share state such as the timer.
     */
    public static PlayerCtrl find(View parent) {
        View v = (parent == null) ? null : parent.findViewById(R.id.player);
        if (v == null)
            return null;
        return new PlayerCtrl(
                v,
                Views.findById(v, R.id.player__text__position),
                Views.findById(v, R.id.player__seek_bar__duration),
                Views.findById(v, R.id.player__text__duration),
                Views.findById(v, R.id.player__cmd__play),
                Views.findById(v, R.id.player__cmd__pause),
                Views.findById(v, R.id.player__cmd__stop));
    }

    private PlayerCtrl(
            View self,
            TextView textPosition, SeekBar seekBarDuration, TextView textDuration,
            View cmdPlay, View cmdPause, View cmdStop) {
        this.self = self;
        this.textPosition = textPosition;
        this.seekBarDuration = seekBarDuration;
        this.textDuration = textDuration;
        this.cmdPlay = cmdPlay;
        this.cmdPause = cmdPause;
        this.cmdStop = cmdStop;
    }

    private final View self;
    private final TextView textPosition;
    private final SeekBar seekBarDuration;
    private final TextView textDuration;
    private final View cmdPlay;
    private final View cmdPause;
    private final View cmdStop;

    /**
     * Hides everything but play. A click plays soundUri only when slots is null or canPlay()
     * returns true, and then reports the event.
     */
    public synchronized void start_watching_play_button(Uri soundUri, EventSlots slots) {

        for (View v : new View[]{textPosition, seekBarDuration, textDuration, cmdPause, cmdStop})
            v.setVisibility(View.GONE);

        for (View v : new View[]{cmdPlay})
            v.setVisibility(View.VISIBLE);

        cmdPlay.setOnClickListener(v -> {
            Context context = v.getContext();
            if (slots == null || slots.canPlay()) {
                Player.play(context, soundUri);
                CloudEvents.send(context, CloudEvents.Event.USER_PLAYS_AUDIO);
            }
        });

        seekBarDuration.setOnSeekBarChangeListener(null);

        // This loop shows the panel only while the Player is not working, the reverse of
        // start_watching_player.
        UiTimer timer = ui_timer.getAndSet(UiTimer.loop(() -> {
            // A tick arriving after stop() has cleared the reference does nothing.
            if (ui_timer.get() == null)
                return;

            self.setVisibility(Player.is_working() ? View.GONE : View.VISIBLE);
        }));
        if (timer != null)
            timer.cancel();
    }

    public synchronized void start_watching_player() {

        for (View v : new View[]{textPosition, seekBarDuration, textDuration, cmdStop})
            v.setVisibility(View.VISIBLE);

        // Here play resumes the current playback instead of starting soundUri as in the other
        // mode.
        cmdPlay.setOnClickListener(v -> Player.resume());
        cmdPause.setOnClickListener(v -> Player.pause());
        cmdStop.setOnClickListener(v -> AudioPlayer.stop(v.getContext()));

        seekBarDuration.setOnSeekBarChangeListener(seekBarDurationOnChangeListener);

        UiTimer timer = ui_timer.getAndSet(UiTimer.loop(() -> {

            if (ui_timer.get() == null)
                return;

            self.setVisibility(Player.is_working() ? View.VISIBLE : View.GONE);

            // Each MediaPlayer call is wrapped separately, so a failure in one only zeroes that
            // value and the rest of the tick still updates the views.
            MediaPlayer player = Player.get(null);

            boolean isPlaying;
            try {
                isPlaying = (player != null) && player.isPlaying();
            } catch (Throwable e) {
                Log.e(App.TAG, e.getMessage(), e);
                isPlaying = false;
            }

            long position, duration;

            try {
                duration = (player != null) ? player.getDuration() : 0L;
            } catch (Throwable e) {
                Log.e(App.TAG, e.getMessage(), e);
                duration = 0L;
            }

            try {
                position = (player != null) ? player.getCurrentPosition() : 0L;
            } catch (Throwable e) {
                Log.e(App.TAG, e.getMessage(), e);
                position = 0L;
            }
            // Clamping keeps progress within the seek bar's max. For example, if getDuration fails
            // and gives 0 while position is 5000, both texts show 00:00.
            position = Math.min(position, duration);


            if (cmdPlay != null)
                cmdPlay.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
            if (cmdPause != null)
                cmdPause.setVisibility(isPlaying ? View.VISIBLE : View.GONE);

            if (textPosition != null) {
                // Formats milliseconds as minutes and seconds: 125000 gives m 2 and s 5, shown as
                // 02:05. Minutes past 99 just widen the field.
                long m = position / 60000, //minutes
                        s = (position % 60000) / 1000; //seconds
                textPosition.setText(String.format("%02d:%02d", m, s));
            }
            if (textDuration != null) {
                long m = duration / 60000, //minutes
                        s = (duration % 60000) / 1000; //seconds
                textDuration.setText(String.format("%02d:%02d", m, s));
            }

            if (seekBarDuration != null) {
                // The screen stays on only while audio is playing.
                seekBarDuration.setKeepScreenOn(isPlaying);
                // Milliseconds are cast to int for the seek bar, so progress and seekTo use the
                // same unit.
                seekBarDuration.setMax((int) duration);
                seekBarDuration.setProgress((int) position);
            }
        }));
        if (timer != null)
            timer.cancel();
    }

    /**
     * Listeners are cleared only if a timer was running, but the panel is hidden in every case.
     */
    public synchronized void stop() {
        UiTimer timer = ui_timer.getAndSet(null);
        if (timer != null) {
            timer.cancel();
            seekBarDuration.setOnSeekBarChangeListener(null);
            for (View v : new View[]{cmdPlay, cmdPause}) {
                v.setOnClickListener(null);
            }
        }
        self.setVisibility(View.GONE);
    }

    private final AtomicReference<UiTimer> ui_timer = new AtomicReference<>();


    private Uri soundUri;

    private final SeekBar.OnSeekBarChangeListener seekBarDurationOnChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags seek. The timer's own setProgress calls arrive with fromUser false
            // and are ignored, which avoids a seek on every tick.
            if (!fromUser)
                return;
            try {
                MediaPlayer player = Player.get(soundUri);
                if (player != null)
                    player.seekTo(progress);
            } catch (Throwable e) {
                Log.e(App.TAG, e.getMessage(), e);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    };
}
