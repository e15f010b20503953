/*
 * Audio player screen shown with a big native ad: play/pause, previous and next, a stop timer and
 * a like toggle for the current chapter. A looping UiTimer keeps refreshing the views from the
 * static Player and AudioPlayer state, so the view fields only need to be found once in
 * onCreateView. Liked chapters come from a ModelOfFiles cursor over the CSFiles provider; its
 * observer turns the rows into an immutable set held in all_liked_chapters, which both the like
 * icon and the like click read. The timer picker's result comes back through handleFad7Msg under
 * TASK_PICK_STOP_TIME.
 */
package app.fragments;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProviders;

import app.App;
import app.R;
import app.kit.CloudSoundFile;
import app.kit.Player;
import app.providers.CSFiles;
import app.services.AudioPlayer;

import d.arch.AcuVm;
import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.res.UiTimer;
import d.res.Views;
import app.cyrenor.SipHash;
import d.sp.SimpleContract;
import d.sp.utils.SQLite;
import d.sp.utils.Strings;
import d.wls.ToastsService;

import java.text.DateFormat;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class FragmentAudioPlayer extends AdFragment implements Fad7Handler
{
    private static final String ID = "FragmentAudioPlayer";

    public FragmentAudioPlayer() { super(); }

    /**
     * Ticks until onDestroy cancels it. Each view field is copied to a local and null-checked
     * because the fields stay null until onCreateView runs.
     */
    private final UiTimer ui_timer = UiTimer.loop(() -> {
        final ImageView player__cmd__play = this.player__cmd__play;
        if (player__cmd__play != null) {
            final boolean playing = Player.is_playing();
            // While playing, the icon offers pause; otherwise it offers play.
            player__cmd__play.setImageResource(playing ? R.drawable.audio_player__icon__pause : R.drawable.audio_player__icon__play);
        }
        final TextView text__title = this.text__title;
        if (text__title != null) {
            text__title.setText(AudioPlayer.current_title());
        }
        final TextView text__timer = this.text__timer;
        if (text__timer != null) {
            final long now = System.currentTimeMillis();
            final long time = AudioPlayer.stop_time();
            // A stop time at or before now, such as 0 when none is set, shows the no-timer symbol
            // instead of a time.
            if (time > now) {
                // formatSameDayTime prints only the short time when the stop time is today, and
                // the medium date otherwise.
                text__timer.setText(this.getString(R.string.fmt__stop_at, DateUtils.formatSameDayTime(time, now, DateFormat.MEDIUM, DateFormat.SHORT)));
            } else {
                text__timer.setText(R.string.symbol__no_timer);
            }
        }
        final ImageView cmd__like = this.cmd__like;
        if (cmd__like != null) {
            // The icon follows all_liked_chapters, so after a like click it changes only once the
            // observer in onCreate has replaced that set.
            cmd__like.setImageResource(this.is_current_file_liked() ? R.drawable.icon__cmd__like : R.drawable.icon__cmd__no_like);
        }
    });

    /**
     * Task id that links the TimePickerDialog result back to handleFad7Msg.
     */
    private static final String TASK_PICK_STOP_TIME = "FragmentAudioPlayer.TASK_PICK_STOP_TIME";

    /**
     * View references filled in onCreateView and read on every ui_timer tick.
     */
    private ImageView player__cmd__play;
    private TextView text__title;
    private TextView text__timer;
    private ImageView cmd__like;

    @Override public void onCreate(Bundle savedInstanceState)
    {
        // Written before super.onCreate and before the view exists, so the setup in
        // AdFragment.onViewCreated finds BIG_NATIVE and any caller-supplied kind is replaced. This
        // requires an arguments bundle to exist.
        this.getArguments().putSerializable(EXTRA_AD, AdFragment.Ad.BIG_NATIVE);
        super.onCreate(savedInstanceState);

        // A null cursor yields a null set, which reads as nothing liked; an empty cursor yields an
        // empty set; otherwise each row adds one Chapter.
        ViewModelProviders.of(this).get(ModelOfFiles.class).cursor.observe(this, (cursor) -> {
            final Set<Chapter> liked = (cursor != null) ? (new HashSet<>(cursor.getCount())) : null;
            if ((cursor != null) && cursor.moveToFirst()) {
                // Column indexes are looked up once per cursor rather than once per row.
                final int col__book_id = cursor.getColumnIndex("book_id");
                final int col__chapter = cursor.getColumnIndex("chapter");
                do {
                    final long book_id = cursor.getLong(col__book_id);
                    final int chapter = cursor.getInt(col__chapter);
                    liked.add(new Chapter(book_id, chapter));
                } while (cursor.moveToNext());
            }
            // The set is fully built before it is published, and it is wrapped as unmodifiable, so
            // readers on each tick see only a complete set.
            this.all_liked_chapters.set((liked != null) ? Collections.unmodifiableSet(liked) : null);
        });
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state)
    {
        final boolean is_dialog = this.getShowsDialog();
        if (is_dialog) {
            // In dialog mode, null is returned unless isUsedForAlertDialog accepts this inflater.
            if (!this.isUsedForAlertDialog(inflater)) {
                return null;
            }
        }
        View rc = inflater.inflate(R.layout.fragment__audio_player, container, false);

        this.player__cmd__play = Views.findById(rc, R.id.player__cmd__play);
        this.cmd__like = Views.findById(rc, R.id.cmd__like);
        this.text__title = Views.findById(rc, R.id.text__title);
        this.text__timer = Views.findById(rc, R.id.text__timer);
        // All five controls share on_click_listener, and each id must be present in the layout or
        // this chain throws.
        rc.findViewById(R.id.player__cmd__play_last).setOnClickListener(this.on_click_listener);
        rc.findViewById(R.id.player__cmd__play).setOnClickListener(this.on_click_listener);
        rc.findViewById(R.id.player__cmd__play_next).setOnClickListener(this.on_click_listener);
        rc.findViewById(R.id.cmd__timer).setOnClickListener(this.on_click_listener);
        rc.findViewById(R.id.cmd__like).setOnClickListener(this.on_click_listener);

        return rc;
    }

    @Override public void onViewCreated(View rc, Bundle state)
    {
        super.onViewCreated(rc, state);
    }

    @Override public void onDestroy()
    {
        // The timer is cancelled before super so that no further tick touches the views after
        // destruction.
        this.ui_timer.cancel();
        super.onDestroy();
    }

    private final View.OnClickListener on_click_listener = (view) -> {
        final int control_id = view.getId();
        switch (control_id) {
            case R.id.player__cmd__play_last: {
                AudioPlayer.play_last();
            }
            break;
            case R.id.player__cmd__play_next: {
                AudioPlayer.play_next();
            }
            break;
            case R.id.player__cmd__play: {
                // The same button pauses while playing and resumes only when the player is
                // working; when neither holds, the click does nothing.
                if (Player.is_playing()) {
                    Player.pause();
                } else if (Player.is_working()) {
                    Player.resume();
                }
            }
            break;
            case R.id.cmd__like: {
                this.handle_like_click();
            }
            break;
            case R.id.cmd__timer: {
                this.handle_timer_click();
            }
            break;
        }
    };

    private void handle_timer_click()
    {
        // Without a working player the timer button is ignored.
        if (!Player.is_working()) { return; }

        // The button toggles: a stop time still in the future is cleared, and otherwise a picker
        // opens that reports back to this fragment as a Fad7 handler.
        if (AudioPlayer.stop_time() > System.currentTimeMillis()) {
            AudioPlayer.clear_stop_time();
        } else {
            (new TimePickerDialog())
                    .setTitle(R.string.text__set_stop_time)
                    .setTaskId(TASK_PICK_STOP_TIME)
                    .addFad7Handlers(this)
                    .show(this.getFragmentManager());
        }
    }

    private void handle_like_click()
    {
        final CloudSoundFile file = AudioPlayer.current_file();
        Log.i(App.TAG, ID+"::handle_like_click() -> current_file: "+file);
        // With no current file there is nothing to like or unlike.
        if (file == null) { return; }

        try {
            final Context context = this.getContext();
            final ContentResolver cr = context.getContentResolver();
            final Uri csst_uri = SimpleContract.getContentUri(context, CSFiles.class, CSFiles.Files.class);
            // The default locale's language tags both inserted and deleted rows and is also part
            // of ModelOfFiles' filter, so likes are kept per language.
            final String lng = Locale.getDefault().getLanguage();

            // The decision uses the cached set, so it reflects the last cursor the observer
            // delivered.
            if (this.is_current_file_liked()) {
                /* Remove from favorites. */
                final String selection = Strings.join(
                        "locale", '=', SQLite.escape(lng),
                        "AND",
                        "book_id", '=', file.book_id,
                        "AND",
                        "chapter", '=', file.chapter
                );
                // Deletes only the row matching this language, book and chapter; the language goes
                // through SQLite.escape before being placed in the clause.
                cr.delete(csst_uri, selection, null);
            } else {
                /* Add to favorites. */
                final ContentValues values = new ContentValues();
                values.put("locale", lng);
                values.put("book_id", file.book_id);
                values.put("chapter", file.chapter);
                // liked=1 matches the selection in ModelOfFiles, so the new row counts as a liked
                // chapter.
                values.put("liked", 1);
                cr.insert(csst_uri, values);
            }
        }
        catch (Throwable e) {
            // Any failure, including a null context, is logged and leaves the like state as it
            // was.
            Log.e(App.TAG, e.getMessage(), e);
        }
    }

    /**
     * null until the first cursor arrives; is_current_file_liked treats null as not liked.
     */
    private final AtomicReference<Set<Chapter>> all_liked_chapters = new AtomicReference<>(null);

    private boolean is_current_file_liked()
    {
        boolean rc = false;
        final Set<Chapter> favorites = this.all_liked_chapters.get();
        if (favorites != null) {
            // Returns null for a missing current file, which also reads as not liked.
            final Chapter c = Chapter.from_cloud_sound_file(AudioPlayer.current_file());
            if (c != null) {
                rc = favorites.contains(c);
            }
        }
        return rc;
    }

    @Override public String fad7HandlerId() { return super.fad7HandlerId(); }

    @Override public void handleFad7Msg(Fad7 source_fragment, String task_id, Message msg)
    {
        // An empty task id is ignored, and of the named tasks only TASK_PICK_STOP_TIME is handled.
        if (TextUtils.isEmpty(task_id)) { return; }
        final Context context = this.getContext();
        switch (task_id) {
            case TASK_PICK_STOP_TIME: {
                // Only a message whose what is -3 is acted on; every other code leaves the stop
                // time unchanged.
                if (msg.what == -3) {
                    final long time = source_fragment.getLongValue(TimePickerDialog.ID_VALUE_TIME_IN_MILLIS);
                    // A picked time that is not in the future is rejected with a toast and not
                    // stored.
                    if (time > System.currentTimeMillis()) {
                        AudioPlayer.set_stop_time(time);
                    } else {
                        ToastsService.toastShort(context, R.string.msg__pick_a_time_in_future);
                    }
                }
            }
            break;
        }
    }

    /**
     * Cursor source for liked chapters: book_id and chapter columns, where the locale equals the
     * current language and liked is 1. The query is fixed when the model is constructed.
     */
    protected static final class ModelOfFiles extends AcuVm
    {
        public ModelOfFiles(Application app)
        {
            super(app);
            this.cursor.setParams(
                    SimpleContract.getContentUri(app, CSFiles.class, CSFiles.Files.class),
                    new String[] {
                            "book_id",
                            "chapter"
                    },
                    Strings.join(
                            "locale", '=', SQLite.escape(Locale.getDefault().getLanguage()),
                            "AND",
                            "liked", '=', 1
                    ),
                    null,
                    null
            );
        }
    }

    /**
     * Value key of book id and chapter number, used to look up the current file in the liked set.
     */
    private static final class Chapter
    {
        private final long book_id;
        private final int chapter;

        private static Chapter from_cloud_sound_file(CloudSoundFile file)
        {
            return (file == null) ? null : new Chapter(file.book_id, file.chapter);
        }

        private Chapter(long book_id, int chapter)
        {
            this.book_id = book_id;
            this.chapter = chapter;
        }

        @Override public int hashCode()
        {
            // The hash is SipHash of the string book_id:chapter cut down to an int; book 12,
            // chapter 3 hashes "12:3". Equal Chapters build equal strings, so they get equal
            // hashes, as equals requires.
            final String str = Long.toString(this.book_id) + ":" + this.chapter;
            return (int) SipHash.hash_str(str);
        }

        @Override public boolean equals(Object obj)
        {
            boolean rc = false;
            // The exact class is compared rather than using instanceof, and a null or foreign
            // object is never equal.
            if ((obj != null) && (obj.getClass() == Chapter.class)) {
                Chapter another = (Chapter) obj;
                rc = (this.book_id == another.book_id) && (this.chapter == another.chapter);
            }
            return rc;
        }
    }
}
