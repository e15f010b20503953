/*
 * Lists the chapter sound files of one book and lets the user play a chapter that is already on
 * the device or start downloading it. The book id lives in the fragment arguments, and
 * set_new_adapter reads it to build a fresh adapter whenever the view is created or a set-chapter
 * broadcast arrives. The static helpers send Gi3 broadcasts that the live instance receives
 * through the filter from shouldUseGi3, so other code can switch the book or refresh the rows
 * without holding a reference to the fragment. Playing queues every sound file of the book, starts
 * at the tapped chapter and switches the player screen to its audio tab.
 */
package app.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import app.App;
import app.R;
import app.activities.AdActivity;
import app.activities.AudioPlayerActivity;
import app.activities.MainActivity;
import app.adapters.AdapterOfChapterCloudSoundFiles;
import app.kit.CloudSoundFile;
import app.providers.Bible;
import app.services.AudioPlayer;
import app.services.CloudFileDownloader;

import d.fad7.fragments.RecyclerViewFragment;
import d.gi3.Gi3;

import dl.ad_settings.AdPlace;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public final class FragmentOfChapterCloudSoundFiles extends RecyclerViewFragment {
    private static final String ID = "FragmentOfChapterCloudSoundFiles";

    /**
     * Both action names are prefixed with ID, which keeps them apart from other actions sent over
     * the same Gi3 channel.
     */
    private static final String ACTION_SET_CHAPTER = ID + ".ACTION_SET_CHAPTER";
    private static final String ACTION_UPDATE_UI = ID + ".ACTION_UPDATE_UI";

    private static final String EXTRA_BOOK_ID = ID + ".EXTRA_BOOK_ID";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(" ");
        set_new_adapter();
    }

    /**
     * Builds the adapter for the book id stored in the arguments. A missing id reads as -1 and
     * sets a null adapter, which empties the list. getArguments() is dereferenced without a check,
     * so the fragment must always be created with an arguments bundle.
     */
    private void set_new_adapter() {
        Context context = getContext();
        long book_id = getArguments().getLong(EXTRA_BOOK_ID, -1);
        if(book_id != -1) {
            AdapterOfChapterCloudSoundFiles adapter = AdapterOfChapterCloudSoundFiles.new_instance(context, book_id);
            adapter.setItemClickHandler(new AdapterOfChapterCloudSoundFiles.ItemClickHandler() {
                @Override
                public void on_click(AdapterOfChapterCloudSoundFiles.Chapter chapter) {
                    Context context = getContext();
                    try {
                        // A chapter counts as downloaded only when its local file is a regular
                        // file of at least one byte. A missing or zero-length file starts a
                        // download instead. Any failure in the lookup is logged, so the click
                        // never throws.
                        File file = Bible.getSoundFile(context, chapter.file.book_id, chapter.file.chapter);
                        if(file.isFile() && file.length() > 0)
                            on_play_click(chapter);
                        else
                            on_download_click(chapter);
                    } catch(Throwable e) {
                        Log.e(App.TAG, e.getMessage(), e);
                    }
                }

                @Override
                public void on_download_click(AdapterOfChapterCloudSoundFiles.Chapter chapter) {
                    Context context = getContext();
                    // Queues a one-item download: the chapter's cloud file, the book name, the
                    // remote sound URI, and the same local file that on_click checks later.
                    CloudFileDownloader.download(context, Arrays.asList(
                            new CloudFileDownloader.DownloadItem(chapter.file, Bible.getBookName(context, chapter.file.book_id), Bible.buildSoundUri(context, chapter.file.book_id, chapter.file.chapter), Bible.getSoundFile(context, chapter.file.book_id, chapter.file.chapter))
                    ));
                }

                @Override
                public void on_play_click(AdapterOfChapterCloudSoundFiles.Chapter chapter) {
                    FragmentActivity activity = getActivity();
                    // The interstitial is requested only when the host activity is an AdActivity.
                    // Other hosts go straight to playback.
                    if(activity instanceof AdActivity)
                        ((AdActivity) activity).showInterstitialAd(AdPlace.AUDIO_PLAY_INTERSTITIAL, null);

                    Context context = getContext();
                    // Scans the book's full file list for the tapped chapter's entry so playback
                    // starts there. If no entry matches, first stays null and is passed on as
                    // null.
                    List<CloudSoundFile> files = CloudSoundFile.find_book(context, chapter.file.book_id);
                    CloudSoundFile first = null;
                    for(CloudSoundFile it : files)
                        if(it.chapter == chapter.file.chapter) {
                            first = it;
                            break;
                        }
                    // The whole book is queued, along with an intent built by MainActivity for
                    // opening this book.
                    AudioPlayer.play(context, files, first, MainActivity.newBuilderForOpeningBook(context, chapter.file.book_id, 1, 1).makeRestartTask().build());
                    AudioPlayerActivity.switch_to_tab(context, FragmentAudioPlayer.class);
                }
            });
            setAdapter(adapter);
        } else {
            setAdapter(null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The ad fragment is added only on first creation, because after recreation the child
        // fragment manager restores it and adding it again would make a second copy. It is also
        // skipped when the layout has no ad container.
        if (savedInstanceState == null) {
            View view = getView();
            if (view != null && view.findViewById(R.id.fragment__ad__container) != null)
                getChildFragmentManager().beginTransaction().add(R.id.fragment__ad__container, new AdFragment()).commit();
        }
    }

    /**
     * The receiving instance stores this id in its arguments and rebuilds its adapter.
     */
    public static void set_new_adapter_for_current_instance(Context context, long book_id) {
        Gi3.sendBroadcast(context, new Intent(ACTION_SET_CHAPTER).putExtra(EXTRA_BOOK_ID, book_id));
    }

    public static void update_ui(Context context) {
        Gi3.sendBroadcast(context, new Intent(ACTION_UPDATE_UI));
    }
    @Nullable
    @Override
    protected IntentFilter shouldUseGi3() {
        return Gi3.newIntentFilter(null, ACTION_SET_CHAPTER, ACTION_UPDATE_UI);
    }
    @Override
    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, @Nullable Uri data) {
        super.onReceiveGi3Broadcast(receiver, intent, action, data);
        Log.i(App.TAG, "FragmentOfChapterCloudSoundFiles::onReceiveGi3Broadcast() -> " + intent);
        try {
            switch(action) {
                case ACTION_SET_CHAPTER:
                    // Writing the id into the arguments lets it survive view recreation, since
                    // onViewCreated rebuilds from the arguments. A broadcast without the extra
                    // stores -1, which clears the list.
                    getArguments().putLong(EXTRA_BOOK_ID, intent.getLongExtra(EXTRA_BOOK_ID, -1));
                    set_new_adapter();
                    break;

                case ACTION_UPDATE_UI:
                    ((AdapterOfChapterCloudSoundFiles) getRecyclerView().getAdapter()).notifyDataSetChanged();
                    break;
            }
        } catch(Throwable e) {
            Log.e(App.TAG, e.getMessage(), e);
        }
    }


    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__of_chapter_cloud_sound_files;
    }
}
