/*
 * View helpers for typed findViewById lookups, dropping focus, showing and hiding the soft
 * keyboard, and building spinner ArrayAdapters. hideSoftInput first tries a reflective call on the
 * InputMethodManager and falls back to hiding by the view's window token only when that call
 * fails. The Collection adapter overloads copy the collection into a typed array and delegate to
 * the array overloads, which set the item and dropdown layouts.
 */
package d.res;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Collection;

@SuppressWarnings("unused")
public final class Views {
    
    private Views() {}

    /**
     * The cast is unchecked: a wrong T surfaces as a ClassCastException where the caller assigns
     * the result, and an id with no match yields null.
     */
    public static <T extends View> T findById(final View view, final @IdRes int resId) {
        //noinspection unchecked
        return (T) view.findViewById(resId);
    }

    public static <T extends View> T findById(final Activity activity, final @IdRes int resId) {
        //noinspection unchecked
        return (T) activity.findViewById(resId);
    }

    public static <T extends View> T findById(final Dialog dialog, final @IdRes int resId) {
        //noinspection unchecked
        return (T) dialog.findViewById(resId);
    }

    public static <T extends View> T findById(final Window window, final @IdRes int resId) {
        //noinspection unchecked
        return (T) window.findViewById(resId);
    }

    /**
     * Making the view unfocusable first stops it from taking focus straight back as focus moves
     * on. Focusability is restored as true on a later pass of the view's queue, whatever it was
     * before.
     */
    public static void clearFocus(final View view) {
        view.setFocusable(false);
        view.clearFocus();
        view.post(() -> view.setFocusable(true));
    }

    /**
     * Does nothing when either argument is null.
     */
    public static void showSoftInput(@Nullable final Context context, @Nullable final View view) {
        if (context == null || view == null) return;
        final InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * When the reflective close succeeds, the method returns before the view is checked, so a null
     * view still works on that path. The fallback hides through the view's window token.
     */
    public static void hideSoftInput(@Nullable final Context context, @Nullable final View view) {
        if (context == null) return;
        if (tryToFuckTheSoftKeyboard(context)) return;
        if (view == null) return;
        final InputMethodManager imm = (InputMethodManager)
                context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final IBinder windowToken = view.getWindowToken();
        imm.hideSoftInputFromWindow(windowToken, 0);
        imm.hideSoftInputFromInputMethod(windowToken, 0);
    }

    /**
     * Looks up Class.getDeclaredMethod by reflection, then calls it on the manager's runtime class
     * to find a method named closeCurrentInput declared there; the null parameter-type array
     * counts as no parameters. The method is made accessible and called on the manager. The result
     * is true only when every step succeeds, and any Throwable is logged and gives false.
     */
    public static boolean tryToFuckTheSoftKeyboard(final Context context) {
        try {
            final InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);

            final Method getDeclaredMethod = Class.class.getDeclaredMethod(
                    "getDeclaredMethod",
                    String.class,
                    Class[].class
            );
            getDeclaredMethod.setAccessible(true);

            final Method fuckTheFuckingKeyboard = (Method) getDeclaredMethod.invoke(
                imm.getClass(),
                "closeCurrentInput",
                null
            );
            fuckTheFuckingKeyboard.setAccessible(true);
            fuckTheFuckingKeyboard.invoke(imm);

            Log.i(D.TAG, "Fucked the fucking fuck virtual keyboard");
            return true;
        }
        catch (Throwable e) {
            Log.e(D.TAG, e.getMessage(), e);
            return false;
        }

    }

    /**
     * Creates an array adapter with the given item layout and dropdown item layout.
     * @return array adapter with the given item view and dropdown item view
     */
    public static <T> ArrayAdapter<T> newSpinnerArrayAdapter(
            @NonNull  final Context context,
                      final T [] objects,
              @LayoutRes      final int textViewResourceId,
              @LayoutRes      final int dropdownViewResourceId
    ) {
        // The layout must have a TextView as its root for ArrayAdapter to bind text. A list backed
        // by an array is fixed-size, so add or remove on this adapter throws.
        final ArrayAdapter<T> adapter = new ArrayAdapter<>(context, textViewResourceId, objects);
        adapter.setDropDownViewResource(dropdownViewResourceId);
        return adapter;
    }

    public static <T> ArrayAdapter<T> newSimpleSpinnerArrayAdapter(@NonNull final Context context, final T [] objects) {
        // Uses the platform's stock spinner item and dropdown layouts.
        return newSpinnerArrayAdapter(context, objects, android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item);
    }

    public static <T> ArrayAdapter<T> newSpinnerArrayAdapter(@NonNull final Context context,
                                                             @NonNull final Collection<T> objects,
                                                             @NonNull final Class<T> type,
                                                             @LayoutRes final int textViewResourceId,
                                                             @LayoutRes final int dropdownViewResourceId)
    {
        // Array.newInstance with type gives a real T[] of exactly the collection's size, so
        // toArray fills that array instead of allocating an Object[].
        T[] tmp = (T[]) Array.newInstance(type, objects.size());
        return newSpinnerArrayAdapter(context, objects.toArray(tmp), textViewResourceId, dropdownViewResourceId);
    }

    public static <T> ArrayAdapter<T> newSimpleSpinnerArrayAdapter(@NonNull final Context context, @NonNull final Collection<T> objects, @NonNull final Class<T> type) {
        return newSpinnerArrayAdapter(context, objects, type, android.R.layout.simple_spinner_item, android.R.layout.simple_spinner_dropdown_item);
    }

}
