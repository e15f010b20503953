package d.fad7;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import d.gi3.Gi3;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Base fragment of the library, usable embedded or as a dialog. Every setting lives in the
 * arguments bundle, so it survives recreation. As a dialog it builds an AlertDialog from the
 * arguments and puts the view of onCreateView into it. Button clicks, resume, dismiss and sendMsg
 * go as messages to the registered Fad7Handlers, on the main thread, with the task id. A positive
 * button without its own message sends what = -3.
 */
public class Fad7 extends DialogFragment {
    private static final String PREFIX                      = "959133b1-5dc1aca4-b9dabd6c-9ac9a1d3.";
    private static final String EXTRA_TITLE                 = PREFIX + "TITLE";
    private static final String EXTRA_MESSAGE               = PREFIX + "MESSAGE";
    private static final String EXTRA_ICON                  = PREFIX + "ICON";
    protected static final String EXTRA_POSITIVE_BUTTON_TITLE = PREFIX + "POSITIVE_BUTTON_TITLE";
    private static final String EXTRA_POSITIVE_BUTTON_MSG   = PREFIX + "POSITIVE_BUTTON_MSG";
    private static final String EXTRA_NEGATIVE_BUTTON_TITLE = PREFIX + "NEGATIVE_BUTTON_TITLE";
    private static final String EXTRA_NEGATIVE_BUTTON_MSG   = PREFIX + "NEGATIVE_BUTTON_MSG";
    private static final String EXTRA_USE_TOOLBAR_FOR_TITLE = PREFIX + "USE_TOOLBAR_FOR_TITLE";
    private static final String EXTRA_ON_RESUME_MSG         = PREFIX + "ON_RESUME_MSG";
    private static final String EXTRA_ON_DISMISS_MSG        = PREFIX + "ON_DISMISS_MSG";
    private static final String EXTRA_TASK_ID               = PREFIX + "TASK_ID";
    private static final String EXTRA_HANDLER_IDS           = PREFIX + "HANDLER_IDS";
    private static final String EXTRA_FAD7_HANDLER_ID       = PREFIX + "FAD7_HANDLER_ID";

    /**
     * Handlers given to addFad7Handlers on this instance. After recreation they are found again
     * by id among the host activity and the fragments.
     */
    private final Map<String, Fad7Handler> fad7Handlers = new LinkedHashMap<>();
    private Toolbar           toolbar;
    private boolean           destroyingView;
    private Context           gi3Context;
    private BroadcastReceiver gi3Receiver;

    public Fad7() {
        setArguments(new Bundle());
    }

    public <T extends Fad7> T setTaskId(String taskId) {
        getArguments().putString(EXTRA_TASK_ID, taskId);
        return (T) this;
    }

    public <T extends Fad7> T addFad7Handlers(Fad7Handler... handlers) {
        ArrayList<String> ids = getArguments().getStringArrayList(EXTRA_HANDLER_IDS);
        if (ids == null)
            ids = new ArrayList<>();
        for (Fad7Handler handler : handlers) {
            final String id = handler.fad7HandlerId();
            if (!ids.contains(id))
                ids.add(id);
            fad7Handlers.put(id, handler);
        }
        getArguments().putStringArrayList(EXTRA_HANDLER_IDS, ids);
        return (T) this;
    }

    /**
     * A random id made once and kept in the arguments.
     */
    public String fad7HandlerId() {
        String id = getArguments().getString(EXTRA_FAD7_HANDLER_ID);
        if (id == null) {
            id = UUID.randomUUID().toString();
            getArguments().putString(EXTRA_FAD7_HANDLER_ID, id);
        }
        return id;
    }

    public <T extends Fad7> T setTitle(@StringRes int title) {
        getArguments().putInt(EXTRA_TITLE, title);
        return (T) this;
    }

    public <T extends Fad7> T setMessage(CharSequence message) {
        getArguments().putCharSequence(EXTRA_MESSAGE, message);
        return (T) this;
    }

    public <T extends Fad7> T setIcon(@DrawableRes int icon) {
        getArguments().putInt(EXTRA_ICON, icon);
        return (T) this;
    }

    /**
     * A click sends what = -3.
     */
    public <T extends Fad7> T setPositiveButton(@StringRes int title) {
        return setPositiveButton(title, null);
    }

    /**
     * A click sends a copy of the message, or what = -3 when it is null.
     */
    public <T extends Fad7> T setPositiveButton(@StringRes int title, Message msg) {
        getArguments().putInt(EXTRA_POSITIVE_BUTTON_TITLE, title);
        getArguments().putParcelable(EXTRA_POSITIVE_BUTTON_MSG, msg);
        return (T) this;
    }

    /**
     * A click sends what = -2 (never the -3 of OK).
     */
    public <T extends Fad7> T setNegativeButton(@StringRes int title) {
        return setNegativeButton(title, null);
    }

    public <T extends Fad7> T setNegativeButton(@StringRes int title, Message msg) {
        getArguments().putInt(EXTRA_NEGATIVE_BUTTON_TITLE, title);
        getArguments().putParcelable(EXTRA_NEGATIVE_BUTTON_MSG, msg);
        return (T) this;
    }

    /**
     * DialogFragment keeps the flag in its saved state.
     */
    public <T extends Fad7> T setCancellable(boolean cancellable) {
        setCancelable(cancellable);
        return (T) this;
    }

    /**
     * Shows the title in a Toolbar, see {@link #getToolbar()}.
     */
    public <T extends Fad7> T setUseToolbarForTitle(boolean use) {
        getArguments().putBoolean(EXTRA_USE_TOOLBAR_FOR_TITLE, use);
        return (T) this;
    }

    /**
     * A copy of the message is sent on each onResume.
     */
    public <T extends Fad7> T setOnResumeListener(Message msg) {
        getArguments().putParcelable(EXTRA_ON_RESUME_MSG, msg);
        return (T) this;
    }

    /**
     * A copy of the message is sent when the dialog is dismissed, by the user or by dismiss(), but
     * not when its view is only torn down, as on recreation.
     */
    public <T extends Fad7> T setOnDismissListener(Message msg) {
        getArguments().putParcelable(EXTRA_ON_DISMISS_MSG, msg);
        return (T) this;
    }

    /**
     * The title toolbar of the dialog; null unless setUseToolbarForTitle was set and the dialog
     * exists.
     */
    @Nullable
    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Also from a stopped activity (e.g. one under another that sent it a broadcast): the dialog
     * then appears when the activity comes back.
     */
    public void show(FragmentManager manager) {
        manager.beginTransaction().add(this, null).commitAllowingStateLoss();
    }

    protected int getThemeForDialogBuilder() {
        return 0;
    }

    /**
     * True only for the inflater that onCreateDialog hands to onCreateView. Subclasses shown as a
     * dialog return no view for any other one, so DialogFragment leaves the AlertDialog content
     * alone.
     */
    public static boolean isUsedForAlertDialog(LayoutInflater inflater) {
        return inflater != null && inflater.getContext() instanceof AlertDialogContext;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), getThemeForDialogBuilder());
        final Context context = builder.getContext();
        final int title = args.getInt(EXTRA_TITLE);
        if (args.getBoolean(EXTRA_USE_TOOLBAR_FOR_TITLE)) {
            toolbar = new Toolbar(context);
            if (title != 0)
                toolbar.setTitle(title);
            builder.setCustomTitle(toolbar);
        } else if (title != 0)
            builder.setTitle(title);
        if (args.getCharSequence(EXTRA_MESSAGE) != null)
            builder.setMessage(args.getCharSequence(EXTRA_MESSAGE));
        if (args.getInt(EXTRA_ICON) != 0)
            builder.setIcon(args.getInt(EXTRA_ICON));
        if (args.getInt(EXTRA_POSITIVE_BUTTON_TITLE) != 0)
            builder.setPositiveButton(args.getInt(EXTRA_POSITIVE_BUTTON_TITLE), (dialog, which) -> sendButtonMsg(EXTRA_POSITIVE_BUTTON_MSG, -3));
        if (args.getInt(EXTRA_NEGATIVE_BUTTON_TITLE) != 0)
            builder.setNegativeButton(args.getInt(EXTRA_NEGATIVE_BUTTON_TITLE), (dialog, which) -> sendButtonMsg(EXTRA_NEGATIVE_BUTTON_MSG, -2));
        final View view = onCreateView(LayoutInflater.from(context).cloneInContext(new AlertDialogContext(context)), null, savedInstanceState);
        if (view != null)
            builder.setView(view);
        final AlertDialog dialog = builder.create();
        // The fragment has no view of its own in dialog mode, so nothing else calls this.
        if (view != null)
            onViewCreated(view, savedInstanceState);
        return dialog;
    }

    @Nullable
    public Button getButton(int whichButton) {
        final Dialog dialog = getDialog();
        return dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(whichButton) : null;
    }

    /**
     * The value of a dialog field, for subclasses to give; null here.
     */
    @Nullable
    public CharSequence getCharSequenceValue(int id) {
        return null;
    }

    public long getLongValue(int id) {
        return 0;
    }

    public void finishActivity() {
        final Activity activity = getActivity();
        if (activity != null)
            activity.finish();
    }

    /**
     * Sets the result code of the activity, then finishes it.
     */
    public void finishActivity(int resultCode) {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    /**
     * Returns true to consume a Back press.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Nullable
    protected IntentFilter shouldUseGi3() {
        return null;
    }

    protected void onReceiveGi3Broadcast(BroadcastReceiver receiver, Intent intent, String action, Uri data) {
        //to do nothing
    }

    protected void sendMsg(int what) {
        sendMsg(Message.obtain(null, what));
    }

    protected void sendMsg(int what, int arg1, int arg2) {
        sendMsg(Message.obtain(null, what, arg1, arg2));
    }

    /**
     * Runs on the main thread: handlers are called at once there, and posted to it from others.
     */
    private void sendMsg(final Message msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> sendMsg(msg));
            return;
        }
        final String taskId = getArguments().getString(EXTRA_TASK_ID);
        for (Fad7Handler handler : findFad7Handlers())
            handler.handleFad7Msg(this, taskId, Message.obtain(msg));
    }

    private void sendButtonMsg(String key, int defaultWhat) {
        final Message msg = getArguments().getParcelable(key);
        sendMsg(msg != null ? Message.obtain(msg) : Message.obtain(null, defaultWhat));
    }

    private void sendStoredMsg(String key) {
        final Message msg = getArguments().getParcelable(key);
        if (msg != null)
            sendMsg(Message.obtain(msg));
    }

    /**
     * Handlers in the order they were added. The host activity and every fragment of its fragment
     * managers are looked up by id first; the instances given to addFad7Handlers stand in for those
     * not found.
     */
    private List<Fad7Handler> findFad7Handlers() {
        final List<Fad7Handler> result = new ArrayList<>();
        final ArrayList<String> ids = getArguments().getStringArrayList(EXTRA_HANDLER_IDS);
        if (ids == null)
            return result;
        final Map<String, Fad7Handler> found = new HashMap<>(fad7Handlers);
        if (this instanceof Fad7Handler)
            found.put(((Fad7Handler) this).fad7HandlerId(), (Fad7Handler) this);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity instanceof Fad7Handler)
                found.put(((Fad7Handler) activity).fad7HandlerId(), (Fad7Handler) activity);
            collectFad7Handlers(activity.getSupportFragmentManager(), found);
        }
        for (String id : ids) {
            final Fad7Handler handler = found.get(id);
            if (handler != null)
                result.add(handler);
        }
        return result;
    }

    private static void collectFad7Handlers(FragmentManager manager, Map<String, Fad7Handler> found) {
        for (Fragment fragment : manager.getFragments()) {
            if (fragment instanceof Fad7Handler)
                found.put(((Fad7Handler) fragment).fad7HandlerId(), (Fad7Handler) fragment);
            if (fragment.isAdded())
                collectFad7Handlers(fragment.getChildFragmentManager(), found);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final IntentFilter filter = shouldUseGi3();
        if (filter != null) {
            gi3Context = requireContext();
            gi3Receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Fad7.this.onReceiveGi3Broadcast(this, intent, intent.getAction(), intent.getData());
                }
            };
            // A failed registration is logged and not thrown, so onCreate goes on.
            try {
                Gi3.registerReceiver(gi3Context, gi3Receiver, filter);
            } catch (Throwable th) {
                gi3Receiver = null;
                Log.e(D.TAG, th.getMessage(), th);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        sendStoredMsg(EXTRA_ON_RESUME_MSG);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!destroyingView)
            sendStoredMsg(EXTRA_ON_DISMISS_MSG);
    }

    @Override
    public void onDestroyView() {
        // DialogFragment calls onDismiss from here when the dialog goes with the view only.
        destroyingView = true;
        super.onDestroyView();
        destroyingView = false;
        toolbar = null;
    }

    @Override
    public void onDestroy() {
        final BroadcastReceiver receiver = gi3Receiver;
        gi3Receiver = null;
        if (receiver != null) {
            try {
                gi3Context.unregisterReceiver(receiver);
            } catch (Throwable th) {
                Log.e(D.TAG, th.getMessage(), th);
            }
        }
        super.onDestroy();
    }

    /**
     * On large screens and up, sizes the window to four fifths of the screen in each direction.
     * It depends on the orientation, so callers run it again when that changes.
     */
    public static void adjustDialogSizeForLargeScreens(Window window) {
        final Configuration configuration = window.getContext().getResources().getConfiguration();
        if (!configuration.isLayoutSizeAtLeast(Configuration.SCREENLAYOUT_SIZE_LARGE))
            return;
        final DisplayMetrics metrics = window.getContext().getResources().getDisplayMetrics();
        window.setLayout(metrics.widthPixels * 4 / 5, metrics.heightPixels * 4 / 5);
    }

    /**
     * Marks the inflater that onCreateDialog passes to onCreateView.
     */
    private static final class AlertDialogContext extends ContextWrapper {
        AlertDialogContext(Context base) {
            super(base);
        }
    }
}
