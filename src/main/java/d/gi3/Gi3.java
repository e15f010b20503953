/*
 * Static helpers that keep app broadcasts inside the calling package. Each send pins the intent to
 * the caller's own package with setPackage and requires a permission whose name is built from that
 * package name; registerReceiver asks senders for the same permission. The String overloads wrap
 * the action in a new Intent, and every send catches Throwable and logs it under TAG, so callers
 * get no failure signal.
 */
package d.gi3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.UserHandle;
import android.util.Log;

public final class Gi3 {
    public static final String LIB_NAME = "Gi3";
    public static final String LIB_VERSION_NAME = "0.1.1";
    public static final String UUID = "fe8ac018-d1fa-4683-98c9-02d777cd118b";
    /**
     * A fixed prefix joined to the version name by an underscore.
     */
    public static final String TAG = "GI3_E97F0800" + '_' + LIB_VERSION_NAME;
    public static final String RELEASE_DATE = "June 26th, 2020";

    private Gi3() { }

    /**
     * The package name followed by a fixed suffix, so each app that uses this class gets its own
     * permission name.
     */
    public static final String getInternalBroadcastPermission(Context context){
        return  context.getPackageName() + ".GI3_E97F0800__FE8AC018_D1FA_4683_98C9_02D777CD118B__INTERNAL_BROADCAST"
            ;
    }

    /**
     * With a null handler, onReceive runs on the main thread; the return value is the first
     * matching sticky intent, or null.
     */
    public static Intent registerReceiver        (Context context, BroadcastReceiver receiver, IntentFilter filter,                          Handler handler){
        return context.registerReceiver(receiver, filter, getInternalBroadcastPermission(context), handler);
    }
    public static Intent registerReceiver        (Context context, BroadcastReceiver receiver, IntentFilter filter                                   ){
        return registerReceiver(context, receiver, filter, null);
    }
    /**
     * Null categories are skipped; each action given is added to the filter.
     */
    public static IntentFilter newIntentFilter(String[] categoryNames, String... actionNames) {
        IntentFilter filter = new IntentFilter();
        if(categoryNames != null)
            for(String categoryName: categoryNames) filter.addCategory(categoryName);
        for(String action: actionNames) filter.addAction(action);
        return filter;
    }

    public static void sendBroadcast(Context context, Intent intent) {
        // setPackage changes the caller's intent and returns that same object, so the package
        // restriction stays on the intent after this call.
        try { context.sendBroadcast(intent.setPackage(context.getPackageName()), getInternalBroadcastPermission(context));        }
        catch (Throwable e) { Log.e(TAG, e.getMessage(), e); }
    }
    public static void sendBroadcast(Context context, String action) { sendBroadcast(context, new Intent(action)); }
    public static void sendBroadcastAsUser(Context context, Intent intent,                   UserHandle user) {
        try { context.sendBroadcastAsUser(intent.setPackage(context.getPackageName()), user, getInternalBroadcastPermission(context));        }
        catch (Throwable e) { Log.e(TAG, e.getMessage(), e); }
    }
    public static void sendBroadcastAsUser(Context context, String action, UserHandle user) { sendBroadcastAsUser(context, new Intent(action), user); }

    public static void sendOrderedBroadcast(Context context, Intent intent) {
        try { context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()), getInternalBroadcastPermission(context));        }
        catch (Throwable e) { Log.e(TAG, e.getMessage(), e); }
    }
    public static void sendOrderedBroadcast(Context context, String action) { sendOrderedBroadcast(context, new Intent(action)); }
    /**
     * The ordered form with a result receiver, which gets the final code, data and extras once
     * every receiver has run.
     */
    public static void sendOrderedBroadcast(Context context, Intent intent, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        try { context.sendOrderedBroadcast(intent.setPackage(context.getPackageName()), getInternalBroadcastPermission(context), resultReceiver, scheduler, initialCode, initialData, initialExtras);        }
        catch (Throwable e) { Log.e(TAG, e.getMessage(), e); }
    }
    public static void sendOrderedBroadcast(Context context, String action, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras)  {
        sendOrderedBroadcast(context, new Intent(action), resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }

    /**
     * The same as the ordered send above, but delivered to the given user.
     */
    public static void sendOrderedBroadcastAsUser(Context context, Intent intent,                   UserHandle user, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras){
        try { context.sendOrderedBroadcastAsUser(intent.setPackage(context.getPackageName()), user, getInternalBroadcastPermission(context), resultReceiver, scheduler, initialCode, initialData, initialExtras);        }
        catch (Throwable e) { Log.e(TAG, e.getMessage(), e); }
    }
    public static void sendOrderedBroadcastAsUser(Context context, String action, UserHandle user, BroadcastReceiver resultReceiver, Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        sendOrderedBroadcastAsUser(context, new Intent(action), user, resultReceiver, scheduler, initialCode, initialData, initialExtras);
    }
}
