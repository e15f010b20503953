/*
 * Plays one media Uri at a time through a single shared MediaPlayer held in an AtomicReference.
 * play ignores a request for the Uri already held; otherwise it releases the current player and
 * installs a new one, whose completion releases it again. The other methods read that one slot and
 * act on its player when present, and the control methods log player exceptions instead of
 * throwing them. Failures to open media and playback errors are reported with a short toast.
 */
package app.kit;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import app.App;
import app.R;

import d.wls.ToastsService;

import java.util.concurrent.atomic.AtomicReference;

public final class Player {
    private Player() {
        // static access only
    }

    /**
     * Equality and hash use only the Uri, so two states with different players but the same Uri
     * compare equal.
     */
    private static final class PlaybackState {
        private final MediaPlayer player;
        private final Uri uri;

        private PlaybackState(final MediaPlayer player, final Uri uri) {
            this.player = player;
            this.uri = uri;
        }

        @Override
        public int hashCode() {
            return uri.hashCode();
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof PlaybackState)) {
                return false;
            }
            return uri.equals(((PlaybackState) obj).uri);
        }
    }

    private static final AtomicReference<PlaybackState> current = new AtomicReference<>();


    public static void play(final Context _ctx, final Uri uri) {
        PlaybackState state = current.get();
        if (state != null) {
            // A request for the Uri already held returns early, so a paused player is not
            // restarted here; resume does that.
            if (state.uri.equals(uri)) {
                return;
            }
            release();
        }

        // The application context is used, so the player and the toast listeners keep no reference
        // to the caller's context.
        final Context ctx = _ctx.getApplicationContext();
        final MediaPlayer player = MediaPlayer.create(ctx, uri);
        // create gives null when the media cannot be opened; nothing is installed then.
        if (player == null) {
            ToastsService.startToShowShortToast(ctx, R.string.msg__unknown_error_try_again);
            return;
        }
        state = new PlaybackState(player, uri);

        // If another call installed a state in the meantime, this call returns without attaching
        // listeners or starting playback.
        if (!current.compareAndSet(null, state)) {
            return;
        }

        state.player.setOnPreparedListener(p -> {
            try {
                p.start();
            } catch (Throwable e) {
                Log.e(App.TAG, e.getMessage(), e);
                ToastsService.startToShowShortToast(ctx, R.string.msg__unknown_error_try_again);
            }
        });
        state.player.setOnErrorListener((p, w, e) -> {
            ToastsService.startToShowShortToast(ctx, R.string.msg__unknown_error_try_again);
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            return true;
        });
        // Completion clears the slot, so is_working turns false once playback ends.
        state.player.setOnCompletionListener(p -> release());

        try {
            // MediaPlayer.create returns an already prepared player, so start is called directly
            // here.
            state.player.start();
        } catch (Throwable e) {
            Log.e(App.TAG, e.getMessage(), e);
        }
    }

    /**
     * True while a state is held, whether the player is playing or paused; release and completion
     * clear it.
     */
    public static boolean is_working() {
        return current.get() != null;
    }

    public static boolean is_playing() {
        try {
            PlaybackState state = current.get();
            return state != null && state.player.isPlaying();
        } catch (Throwable e) {
            Log.e(App.TAG, e.getMessage(), e);
            return false;
        }
    }

    public static MediaPlayer get(final Uri _uri) {
        final PlaybackState state = current.get();
        if (state == null) {
            return null;
        }
        return state.player;
    }

    public static Uri uri() {
        final PlaybackState state = current.get();
        return state == null ? null : state.uri;
    }

    public static void resume() {
        final PlaybackState state = current.get();

        if (state == null) {
            return;
        }
        try {
            state.player.start();
        } catch (Throwable e) {
            Log.e(App.TAG, e.getMessage(), e);
        }
    }

    public static void pause() {
        final PlaybackState state = current.get();

        if (state == null) {
            return;
        }
        try {
            state.player.pause();
        } catch (Throwable e) {
            Log.e(App.TAG, e.getMessage(), e);
        }
    }

    public static void release() {
        final PlaybackState state = current.get();

        if (state == null) {
            return;
        }
        // The compare-and-set releases the player only if the slot still holds the state read
        // above, so two concurrent release calls release it once.
        if (current.compareAndSet(state, null)) {
            try {
                state.player.release();
            } catch (Throwable e) {
                Log.e(App.TAG, e.getMessage(), e);
            }
        }
    }
}
