/*
 * Lists Bible books that have cloud sound files. Each book offers three actions. Opening a book
 * fills the chapter tab's adapter and switches AudioPlayerActivity to it. Downloading queues one
 * CloudFileDownloader item per chapter file. Playing opens the chapters and starts AudioPlayer on
 * the book's files. The static update_ui sends an ACTION_UPDATE_UI broadcast through Gi3; this
 * fragment's Gi3 filter receives it and refreshes the current adapter.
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

import app.App;
import app.R;
import app.activities.AudioPlayerActivity;
import app.activities.MainActivity;
import app.adapters.AdapterOfBookCloudSoundFiles;
import app.kit.CloudSoundFile;
import app.providers.Bible;
import app.services.AudioPlayer;
import app.services.CloudFileDownloader;

import d.fad7.fragments.RecyclerViewFragment;
import d.gi3.Gi3;

import java.util.ArrayList;
import java.util.List;

public final class FragmentOfBookCloudSoundFiles
        extends RecyclerViewFragment {

    private static final String ID = "FragmentOfBookCloudSoundFiles";
    /**
     * The only action this fragment's Gi3 filter accepts.
     */
    private static final String ACTION_UPDATE_UI = ID + ".ACTION_UPDATE_UI";

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public FragmentOfBookCloudSoundFiles() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A new adapter is built on each view creation and attached at the end of this method.
        final AdapterOfBookCloudSoundFiles adapter = AdapterOfBookCloudSoundFiles.new_instance(getContext());
        adapter.setItemClickHandler(new AdapterOfBookCloudSoundFiles.ItemClickHandler() {
            @Override
            public void on_click(AdapterOfBookCloudSoundFiles.Book book) {
                final Context context = getContext();
                // The chapter fragment is given the book first, so the tab shows that book's
                // chapters once it is selected.
                FragmentOfChapterCloudSoundFiles.set_new_adapter_for_current_instance(context, book.book_id);
                AudioPlayerActivity.switch_to_tab(context, FragmentOfChapterCloudSoundFiles.class);
            }

            @Override
            public void on_download_click(AdapterOfBookCloudSoundFiles.Book book) {
                final Context context = getContext();

                // Each chapter becomes a DownloadItem pairing the cloud file with the book name,
                // the sound URI and the target file, and all of them go to the downloader in a
                // single call.
                final List<CloudFileDownloader.DownloadItem> sources = new ArrayList<>(book.files.size());
                for (final CloudSoundFile chapter : book.files) {
                    sources.add(new CloudFileDownloader.DownloadItem(
                            chapter
                            , Bible.getBookName(context, book.book_id)
                            , Bible.buildSoundUri(context, book.book_id, chapter.chapter)
                            , Bible.getSoundFile(context, book.book_id, chapter.chapter)
                    ));
                }

                CloudFileDownloader.download(context, sources);
            }

            @Override
            public void on_play_click(AdapterOfBookCloudSoundFiles.Book book) {
                // show the chapters
                {
                    // Reuses on_click so the chapter list is showing before playback starts.
                    on_click(book);
                }
                // play
                {
                    final Context context = getContext();
                    // Plays the whole book.files list. The built intent opens the book at chapter
                    // 1, verse 1 as a restarted task.
                    AudioPlayer.play(
                            context
                            , book.files
                            , null
                            , MainActivity.newBuilderForOpeningBook(context, book.book_id, 1, 1).makeRestartTask().build()
                    );
                }
            }
        });
        setAdapter(adapter);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // On recreation the child fragment manager restores the earlier AdFragment, so the ad is
        // added only on first creation to avoid a duplicate.
        if (savedInstanceState == null) {
            // BANNER AD
            {
                final View view = getView();
                // The ad is added only when the inflated layout contains the ad container.
                if ((view != null) && (view.findViewById(R.id.fragment__ad__container) != null)) {
                    getChildFragmentManager().beginTransaction()
                            .add(R.id.fragment__ad__container, new AdFragment())
                            .commit();
                }
            }
        }
    }

    /**
     * Any caller with a Context can refresh a visible instance of this list.
     */
    public static void update_ui(Context context) {
        // update
        {
            final Intent intent = new Intent(ACTION_UPDATE_UI);
            Gi3.sendBroadcast(context, intent);
        }
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment__of_book_cloud_sound_files;
    }

    // Receiver

    @Override
    protected IntentFilter shouldUseGi3() {
        // Registers for ACTION_UPDATE_UI alone; onReceiveGi3Broadcast handles it.
        return Gi3.newIntentFilter(
                null
                , ACTION_UPDATE_UI
        );
    }

    @Override
    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, @NonNull String action, Uri referrerUri) {
        super.onReceiveGi3Broadcast(receiver, intent, action, referrerUri);
        Log.i(App.TAG, ID + "::onReceiveGi3Broadcast() -> " + intent);

        try {
            switch (action) {
                case ACTION_UPDATE_UI: {
                    // Only redraws the current items. Failures such as a missing view or an
                    // adapter of another type are logged by the catch below.
                    final AdapterOfBookCloudSoundFiles adapter = ((AdapterOfBookCloudSoundFiles) getRecyclerView().getAdapter());
                    adapter.notifyDataSetChanged();
                }
                break;
            }
        } catch (Throwable th) {
            Log.e(App.TAG, th.getMessage(), th);
        }
    }
}
