package d.arch;

import android.app.Application;
import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * A ViewModel whose {@link #cursor} holds the result of a content query. The query runs on a
 * worker thread, first when {@link CursorLiveData#setParams} is called, then again on each
 * change notified at its URI. A replaced cursor is closed by this class, and so is the last one
 * when the model is cleared, so observers never close the cursors they get.
 */
public class AcuVm extends AndroidViewModel {
    private static final String TAG = "d::arch";

    public final CursorLiveData cursor;

    public AcuVm(@NonNull Application application) {
        super(application);
        cursor = new CursorLiveData(application.getContentResolver());
    }

    @Override
    protected void onCleared() {
        cursor.clear();
        super.onCleared();
    }

    public static class CursorLiveData extends LiveData<Cursor> {
        private final ContentResolver resolver;
        private final ExecutorService executor = Executors.newSingleThreadExecutor();
        private final Handler mainHandler = new Handler(Looper.getMainLooper());
        private final ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                requery();
            }
        };
        private volatile Params params;
        private boolean cleared;

        private CursorLiveData(ContentResolver resolver) {
            this.resolver = resolver;
        }

        /**
         * Sets the query and runs it. May be called from any thread. Changes are watched at the
         * URI without its query parameters, descendants included.
         */
        public synchronized CursorLiveData setParams(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            final Params old = params;
            params = new Params(uri, projection, selection, selectionArgs, sortOrder);
            if (old == null || !old.observedUri.equals(params.observedUri)) {
                if (old != null)
                    resolver.unregisterContentObserver(observer);
                resolver.registerContentObserver(params.observedUri, true, observer);
            }
            requery();
            return this;
        }

        /**
         * Once the model is cleared, the executor refuses and nothing more is queried.
         */
        private void requery() {
            try {
                executor.execute(this::query);
            } catch (RejectedExecutionException e) {
                Log.w(TAG, "cleared, no query");
            }
        }

        private void query() {
            final Params p = params;
            if (p == null)
                return;
            Cursor result = null;
            try {
                result = resolver.query(p.uri, p.projection, p.selection, p.selectionArgs, p.sortOrder);
                // Fills the cursor window here, off the main thread.
                if (result != null)
                    result.getCount();
            } catch (Throwable th) {
                Log.e(TAG, th.getMessage(), th);
            }
            if (D.DEBUG)
                Log.d(TAG, "queried " + p.uri + " -> " + (result != null ? result.getCount() : null));
            final Cursor newCursor = result;
            mainHandler.post(() -> swap(newCursor));
        }

        private void swap(Cursor newCursor) {
            if (cleared) {
                if (newCursor != null)
                    newCursor.close();
                return;
            }
            final Cursor oldCursor = getValue();
            setValue(newCursor);
            if (oldCursor != null && oldCursor != newCursor)
                oldCursor.close();
        }

        private void clear() {
            cleared = true;
            resolver.unregisterContentObserver(observer);
            executor.shutdownNow();
            final Cursor oldCursor = getValue();
            if (oldCursor != null)
                oldCursor.close();
        }
    }

    private static final class Params {
        final Uri      uri;
        final Uri      observedUri;
        final String[] projection;
        final String   selection;
        final String[] selectionArgs;
        final String   sortOrder;

        Params(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            this.uri = uri;
            this.observedUri = uri.buildUpon().clearQuery().build();
            this.projection = projection;
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            this.sortOrder = sortOrder;
        }
    }
}
