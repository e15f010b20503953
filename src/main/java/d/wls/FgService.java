package d.wls;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * A foreground service that runs jobs, each on its own worker thread. It stops when its last job
 * ends, and interrupts the jobs still running when it is destroyed.
 */
public class FgService extends Service {
    private static final String TAG                   = "d::wls";
    private static final String CLASSNAME             = FgService.class.getName();
    private static final String EXTRA_JOB             = CLASSNAME + ".JOB";
    private static final String EXTRA_INTENT          = CLASSNAME + ".INTENT";
    private static final String EXTRA_NOTIFICATION_ID = CLASSNAME + ".NOTIFICATION_ID";
    private static final String EXTRA_NOTIFICATION    = CLASSNAME + ".NOTIFICATION";

    /**
     * Made by the service through its public no-argument constructor.
     */
    public interface Job {
        /**
         * Runs on a worker thread. The intent is the one given to start, or an empty one.
         */
        void run(FgService service, Intent intent);
    }

    private final Set<Thread> jobThreads = new HashSet<>();
    private final Handler     mainHandler = new Handler(Looper.getMainLooper());

    public static void start(Context context, Class<? extends Job> job, @Nullable Intent intent, int notificationId, Notification notification) {
        start_with(context, FgService.class, job, intent, notificationId, notification);
    }

    /**
     * Starts the service class in the foreground with the notification, and runs a new instance of
     * the job in it.
     */
    public static void start_with(Context context, Class<? extends FgService> service, Class<? extends Job> job, @Nullable Intent intent, int notificationId, Notification notification) {
        final Intent serviceIntent = new Intent(context, service)
                .putExtra(EXTRA_JOB, job.getName())
                .putExtra(EXTRA_INTENT, intent)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
                .putExtra(EXTRA_NOTIFICATION, notification);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            context.startForegroundService(serviceIntent);
        else
            context.startService(serviceIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null || !intent.hasExtra(EXTRA_JOB)) {
            stopIfIdle();
            return START_NOT_STICKY;
        }
        startForeground(intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0), intent.getParcelableExtra(EXTRA_NOTIFICATION));
        final Job job;
        try {
            job = (Job) Class.forName(intent.getStringExtra(EXTRA_JOB), true, getClassLoader()).newInstance();
        } catch (Throwable th) {
            Log.e(TAG, th.getMessage(), th);
            stopIfIdle();
            return START_NOT_STICKY;
        }
        final Intent jobIntent = intent.getParcelableExtra(EXTRA_INTENT);
        if (jobIntent != null)
            jobIntent.setExtrasClassLoader(getClassLoader());
        final Thread thread = new Thread(job.getClass().getName()) {
            @Override
            public void run() {
                try {
                    job.run(FgService.this, jobIntent != null ? jobIntent : new Intent());
                } catch (Throwable th) {
                    Log.e(TAG, th.getMessage(), th);
                } finally {
                    // The end is handled on the main thread, where new jobs are added too. After
                    // onDestroy the thread is no longer in the set, and nothing is stopped again.
                    mainHandler.post(() -> {
                        if (jobThreads.remove(this))
                            stopIfIdle();
                    });
                }
            }
        };
        jobThreads.add(thread);
        thread.start();
        return START_NOT_STICKY;
    }

    private void stopIfIdle() {
        if (jobThreads.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        for (Thread thread : jobThreads)
            thread.interrupt();
        jobThreads.clear();
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
