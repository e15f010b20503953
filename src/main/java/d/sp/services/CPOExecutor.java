/*
 * Runs content resolver work on the IntentService worker thread. IntentBuilder packs either
 * ContentProviderOperations with a provider authority, or ContentValues with a table URI, into one
 * Intent. onHandleIntent then applies whichever list is present through the ContentResolver.
 * Intents are handled one at a time, and failures are only logged with the task id, so callers get
 * no result back.
 */
package d.sp.services;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Applies, on a worker thread, a batch of content provider operations or a bulk insert. Start it with
 * {@link IntentBuilder}.
 */
public class CPOExecutor extends IntentService {

    /**
     * Keys of the intent extras; the task id is used only to label log lines.
     */
    private static final String
            ID = "4210a3a5-141f0147-11609534-6f7cc523.CPOExecutor",
            EXTRA_TASK_ID = ID + ".task_id",
            EXTRA_AUTHORITY = ID + ".authority",
            EXTRA_URI = ID + ".uri",
            EXTRA_OPERATIONS = ID + ".operations",
            EXTRA_VALUES = ID + ".values";


    public CPOExecutor()
    {
        super(CPOExecutor.class.getName());
    }


    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent == null)
            return;

        try {
            // Both lists are checked, but start puts only one of them into an intent, so only one
            // branch runs per task.
            final ArrayList<ContentProviderOperation> operations = intent.getParcelableArrayListExtra(EXTRA_OPERATIONS);
            if (operations != null)
                getContentResolver().applyBatch(intent.getStringExtra(EXTRA_AUTHORITY), operations);

            final ArrayList<ContentValues> values = intent.getParcelableArrayListExtra(EXTRA_VALUES);
            if (values != null)
                getContentResolver().bulkInsert(intent.<Uri>getParcelableExtra(EXTRA_URI),
                        values.toArray(new ContentValues[values.size()]));
        } catch (Throwable t) {
            // Catching Throwable keeps one failing task, such as an OperationApplicationException
            // or an unknown URI, from crashing the service; it is logged and the next intent is
            // handled.
            Log.e("D::SP::0.1.6", intent.getStringExtra(EXTRA_TASK_ID) + ": " + t.getMessage(), t);
        }
    }


    public static class IntentBuilder {

        private final Context
                context;

        private final Intent
                intent;

        private final ArrayList<ContentProviderOperation>
                operations = new ArrayList<>();

        private final ArrayList<ContentValues>
                values = new ArrayList<>();


        /**
         * Private, so instances come only from the two factories, which add either the authority
         * or the URI.
         */
        private IntentBuilder(Context context, String taskId)
        {
            this.context = context;
            this.intent = new Intent(context, CPOExecutor.class).putExtra(EXTRA_TASK_ID, taskId);
        }


        /**
         * @param authority authority of the provider that applies the operations
         */
        public static IntentBuilder newBatchOperations(Context context, String taskId, String authority)
        {
            final IntentBuilder builder = new IntentBuilder(context, taskId);
            builder.intent.putExtra(EXTRA_AUTHORITY, authority);
            return builder;
        }


        /**
         * @param uri table URI to insert into
         */
        public static IntentBuilder newBulkInsert(Context context, String taskId, Uri uri)
        {
            final IntentBuilder builder = new IntentBuilder(context, taskId);
            builder.intent.putExtra(EXTRA_URI, uri);
            return builder;
        }


        public IntentBuilder addOperations(ContentProviderOperation... operations)
        {
            this.operations.addAll(Arrays.asList(operations));
            return this;
        }


        public IntentBuilder addValues(ContentValues... values)
        {
            this.values.addAll(Arrays.asList(values));
            return this;
        }


        public ComponentName start()
        {
            // The authority, set only by newBatchOperations, decides which list is sent: values
            // added to a batch builder, or operations added to a bulk-insert builder, are not
            // sent.
            if (this.intent.hasExtra(EXTRA_AUTHORITY))
                this.intent.putParcelableArrayListExtra(EXTRA_OPERATIONS, this.operations);
            else
                this.intent.putParcelableArrayListExtra(EXTRA_VALUES, this.values);
            return this.context.startService(this.intent);
        }
    }
}
