/*
 * Static helpers that turn resource ids and theme attributes into concrete values: ids, colors,
 * drawables, resource and asset URIs, pixel sizes, HTML spans, raw-resource bytes and floats. They
 * also check permissions and whether two resources match. Where the platform API changed, a method
 * calls the newer API on recent SDK levels and the deprecated one otherwise. The attribute helpers
 * are layered: getAttrColor and getAttrDrawable first call resolveResourceId, then pass a nonzero
 * id to getColor or getDrawable. Each dip or sp overload narrows Context to Resources to
 * DisplayMetrics before a single TypedValue.applyDimension call, and no state is kept between
 * calls.
 */
package d.res;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;

import androidx.annotation.AnyRes;
import androidx.annotation.AttrRes;
import androidx.annotation.CheckResult;
import androidx.annotation.ColorInt;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.RawRes;
import androidx.annotation.StringRes;
import androidx.annotation.StyleableRes;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("unused")
public final class Ru {

    /**
     * Names of res/ subdirectories; all but values also match the type part of a full resource
     * name, such as the one getResNameUri writes into its URI.
     */
    public static final String DIR_LAYOUT       = "layout";
    public static final String DIR_MENU         = "menu";

    public static final String DIR_COLOR        = "color";

    public static final String DIR_DRAWABLE     = "drawable";
    public static final String DIR_MIPMAP       = "mipmap";

    public static final String DIR_ANIM         = "anim";
    public static final String DIR_ANIMATOR     = "animator";
    public static final String DIR_INTERPOLATOR = "interpolator";
    public static final String DIR_TRANSITION   = "transition";

    public static final String DIR_RAW          = "raw";
    public static final String DIR_XML          = "xml";
    public static final String DIR_VALUES       = "values";

    public static final String ANDROID_ASSET    = "android_asset";

    public static final char URI_PATH_SEPARATOR   = '/';

    /**
     * Asset paths use the same '/' separator as URIs, so an asset path can be appended to a URI
     * unchanged.
     */
    public static final char ASSET_PATH_SEPARATOR = URI_PATH_SEPARATOR;

    private Ru() {}

    /**
     * Resolves the attribute through the context's theme, following references, and returns the
     * resource id it ends at. defaultResId is used only when the theme does not define the
     * attribute; an attribute holding a literal value such as a color has resourceId 0, so 0 comes
     * back even when a default was given.
     */
    public static int resolveResourceId(final Context       context,
                                        @AttrRes final int  resAttr,
                                        @IdRes    final int defaultResId)
            throws Resources.NotFoundException
    {
        final TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(resAttr, tv, true)) return tv.resourceId;
        return defaultResId;
    }

    /**
     * With 0 as the default, a result of 0 means the attribute is either missing or holds a
     * literal.
     */
    public static int resolveResourceId(final Context      context,
                                        @AttrRes final int resAttr)
            throws Resources.NotFoundException
    {
        return resolveResourceId(context, resAttr, 0);
    }

    /**
     * A ?attr value the TypedArray could not resolve is looked up in the theme by the attribute id
     * in tv.data, and the theme's data is returned without checking that it is a color. Any other
     * value type goes to TypedArray.getColor.
     */
    public static int resolveColor(final Context          context,
                                   final TypedArray       typedArray,
                                   @StyleableRes final int index,
                                   @ColorInt final int    defaultColor)
            throws Resources.NotFoundException
    {
        final TypedValue tv = typedArray.peekValue(index);
        // peekValue gives null when the index holds no value, e.g. the attribute was set neither
        // in XML nor by the style.
        if (tv == null) return defaultColor;

        if (tv.type != TypedValue.TYPE_ATTRIBUTE) return typedArray.getColor(index, defaultColor);
        else {
            final TypedValue t = new TypedValue();
            if (context.getTheme().resolveAttribute(tv.data, t, true)) return t.data;
            else return defaultColor;
        }
    }

    /**
     * From M, the context's getColor resolves color state lists against the context's theme;
     * before M only the theme-less Resources call exists.
     */
    public static @ColorInt int getColor(final Context      context,
                                         @ColorRes final int colorResId)
            throws Resources.NotFoundException
    {
        if (VERSION.SDK_INT >= VERSION_CODES.M) {
            return context.getColor(colorResId);
        }
        else {
            //noinspection deprecation
            return context.getResources().getColor(colorResId);
        }
    }

    public static @ColorInt int getAttrColor(final Context         context,
                                             @AttrRes final int    resAttr,
                                             @ColorInt final int  defaultColor)
            throws Resources.NotFoundException
    {
        // A lookup result of 0 is a missing attribute, which falls back to defaultColor, or one
        // holding a literal color, which is returned.
        final int colorResId = resolveResourceId(context, resAttr);
        // Reference path: the id is loaded as a color, and a NotFoundException propagates if it
        // does not name a color.
        if (colorResId != 0) return getColor(context, colorResId);
        final TypedValue tv = new TypedValue();
        // Second lookup, for the literal case: a theme value of #FF0000 is stored as a color int
        // type with data 0xFFFF0000, which is returned. A missing attribute or a non-color literal
        // such as a dimension gives defaultColor.
        return context.getTheme().resolveAttribute(resAttr, tv, true) && tv.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && tv.type <= TypedValue.TYPE_LAST_COLOR_INT ? tv.data : defaultColor;
    }

    /**
     * From LOLLIPOP, Context.getDrawable applies the context's theme to themed drawables; older
     * releases use the deprecated Resources call.
     */
    public static Drawable getDrawable(final Context             context,
                                       @DrawableRes final int resId)
            throws Resources.NotFoundException
    {
        if (VERSION. SDK_INT >= VERSION_CODES.LOLLIPOP) {
            return context.getDrawable(resId);
        } else {
            //noinspection deprecation
            return context.getResources().getDrawable(resId);
        }
    }

    public static Drawable getAttrDrawable(final Context             context,
                                           @AttrRes final int        resId,
                                           @DrawableRes final int defaultResId)
            throws Resources.NotFoundException
    {
        final int drawableResId = resolveResourceId(context, resId, defaultResId);
        // An id of 0 gives null instead of a NotFoundException, e.g. when the attribute is missing
        // and no default was given.
        return drawableResId == 0 ? null : getDrawable(context, drawableResId);
    }

    public static Drawable getAttrDrawable(final Context      context,
                                           @AttrRes final int resId)
            throws Resources.NotFoundException
    {
        return getAttrDrawable(context, resId, 0);
    }

    public static Uri getResIdUri(final Context context, @AnyRes final int resId) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(Integer.toString(resId))
                .build();
    }

    public static Uri getResNameUri(final Context context, @AnyRes final int resId) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
                + context.getResources().getResourceName(resId).replace(':', URI_PATH_SEPARATOR));
    }

    public static Uri getAssetUri(final Context context, final String assetFilepath) {
        return Uri.parse(ContentResolver.SCHEME_FILE + ":" + URI_PATH_SEPARATOR + URI_PATH_SEPARATOR
                + URI_PATH_SEPARATOR + ANDROID_ASSET + URI_PATH_SEPARATOR + assetFilepath);
    }

    // DEVICE INDEPENDENT PIXELS

    /**
     * Conversion from DIP to pixels
     */
    public static float applyDimensionDip(final Context context, final float dip) {
        return applyDimensionDip(context.getResources(), dip);
    }

    /**
     * Conversion from DIP to pixels
     */
    public static float applyDimensionDip(final Resources resources, final float dip) {
        return applyDimensionDip(resources.getDisplayMetrics(), dip);
    }

    /**
     * Conversion from DIP to pixels
     */
    public static float applyDimensionDip(final DisplayMetrics dm, final float dip) {
        // Multiplies by the display density, e.g. 16dip at density 2.0 gives 32.0; the result is
        // not rounded.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, dm);
    }

    /**
     * Conversion from scale-independent pixels (sp) to pixels
     */
    public static float applyDimensionSp(final Context context, final float sp) {
        return applyDimensionSp(context.getResources(), sp);
    }

    /**
     * Conversion from scale-independent pixels (sp) to pixels
     */
    public static float applyDimensionSp(final Resources resources, final float sp) {
        return applyDimensionSp(resources.getDisplayMetrics(), sp);
    }

    /**
     * Conversion from scale-independent pixels (sp) to pixels
     */
    public static float applyDimensionSp(final DisplayMetrics dm, final float sp) {
        // Uses the scaled density, which includes the user's font size setting, e.g. 14sp at
        // density 2.0 and font scale 1.0 gives 28.0.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, dm);
    }

    /**
     * FROM_HTML_MODE_LEGACY on N and later keeps the block spacing of the older single-argument
     * call, so output matches across versions.
     */
    public static Spanned fromHtml(final String htmlString) {
        if (VERSION.SDK_INT >= VERSION_CODES.N) {
            return Html.fromHtml(htmlString, Html.FROM_HTML_MODE_LEGACY);
        } else {
            //noinspection deprecation
            return Html.fromHtml(htmlString);
        }
    }

    public static Spanned fromHtml(final Context context, @StringRes final int stringResId)
            throws Resources.NotFoundException
    {
        return fromHtml(context.getString(stringResId));
    }

    /**
     * Arguments are substituted before parsing, so markup inside an argument is parsed as HTML
     * too.
     */
    public static Spanned fromHtml(final Context context,
                                   @StringRes final int stringResId,
                                   final Object... formatArgs)
            throws Resources.NotFoundException
    {
        return fromHtml(context.getString(stringResId, formatArgs));
    }

    /**
     * checks specified permissions and returns true if all permissions
     * are granted
     */
    @CheckResult
    public static boolean hasPermissions(final Context context, final String... permissions) {
        // An empty list returns true, and the loop stops at the first denial.
        // checkCallingOrSelfPermission grants when either the calling IPC process or this app
        // holds the permission.
        for (final String permission : permissions) {
            final int check = context.checkCallingOrSelfPermission(permission);
            if (check == PackageManager.PERMISSION_DENIED) return false;
        }
        return true;
    }

    /**
     * Loads both values with references followed and compares the ids they end at, so two ids
     * aliasing the same target compare equal. Unknown ids throw NotFoundException.
     */
    public static boolean sameRes(final Context context, final int resId1, final int resId2) {
        final Resources res = context.getResources();

        final TypedValue tv1 = new TypedValue();
        res.getValue(resId1, tv1, true);

        final TypedValue tv2 = new TypedValue();
        res.getValue(resId2, tv2, true);

        return tv1.resourceId == tv2.resourceId;
    }

    

    /**
     * Compares the integer values, so two distinct ids holding the same number are equal under the
     * current configuration.
     */
    public static boolean sameInt(final Resources res, final int resId1, final int resId2)
            throws Resources.NotFoundException
    {
        return res.getInteger(resId1) == res.getInteger(resId2);
    }

    public static boolean sameInt(final Context context, final int resId1, final int resId2)
            throws Resources.NotFoundException
    {
        return sameInt(context.getResources(), resId1, resId2);
    }

    

    

    public static boolean sameBool(final Resources res, final int resId1, final int resId2)
            throws Resources.NotFoundException
    {
        return res.getBoolean(resId1) == res.getBoolean(resId2);
    }

    public static boolean sameBool(final Context context, final int resId1, final int resId2)
            throws Resources.NotFoundException
    {
        return sameBool(context.getResources(), resId1, resId2);
    }

    

    /**
     * getString drops styling spans, so two strings that differ only in markup compare equal.
     */
    public static boolean sameString(final Resources res, final int resId1, final int resId2)
            throws Resources.NotFoundException
    {
        return TextUtils.equals(res.getString(resId1), res.getString(resId2));
    }

    public static boolean sameString(final Context context, final int resId1, final int resId2)
            throws Resources.NotFoundException
    {
        return sameString(context.getResources(), resId1, resId2);
    }

    /**
     * Copies resource with resId to dst
     */
    public static void copyRawResToFile(final Context context,
                                        @RawRes final int rawResId,
                                        final File dst)
            throws IOException
    {
        // FileOutputStream creates or truncates dst. The streams close in reverse order, which
        // flushes the buffered output into the file when out closes; in is still closed if opening
        // dst fails.
        try (
            final InputStream in = new BufferedInputStream(
                context.getResources().openRawResource(rawResId)
            );
            final OutputStream out = new BufferedOutputStream(
                new FileOutputStream(dst)
            )
        ) {
            IO.copy(in, out);
        }
    }

    /**
     * Read the specified resource from res/raw and returns it as byte[] array
     * @param rawResId id of raw resource
     * @return resource contents as byte array
     */
    public static byte[] read_raw_res(final Context context, @RawRes final int rawResId) throws IOException {
        // The whole resource is held in memory. The bytes are taken inside the try, and closing a
        // ByteArrayOutputStream does not clear it.
        try (
                final InputStream in = new BufferedInputStream(
                        context.getResources().openRawResource(rawResId)
                );
                final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ) {
            IO.copy(in, out);
            return out.toByteArray();
        }
    }

    public static String read_raw_res_to_str(final Context context, @RawRes final int rawResId)
            throws IOException
    {
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return new String(read_raw_res(context, rawResId));
    }

    public static boolean rawHasData(final Context context, @RawRes final int rawResId) {
        // A minimum of 1 byte makes this true for any non-empty raw resource.
        return rawHasSomeData(context, rawResId, 1);
    }

    /**
     * Counts bytes in reads of up to 512 and returns as soon as minDataSize is reached, so large
     * resources are not read to the end. With minDataSize 1000 and full reads, 512 + 512 reaches
     * 1024 and gives true, while a 700-byte resource hits end of stream at 700 and gives false. A
     * minDataSize of 0 or less always gives true.
     */
    public static boolean rawHasSomeData(final Context context,
                                          @RawRes final int rawResId,
                                          final int minDataSize)
    {
        try (
            final InputStream in = new BufferedInputStream(
                context.getResources().openRawResource(rawResId)
            )
        ) {
            final byte[] b = new byte[512];
            int dataSize = 0;
            int sz;
            do {
                sz = in.read(b);
                if (sz < 0) return dataSize >= minDataSize;
                dataSize += sz;
                if (dataSize >= minDataSize) return true;
            }
            while(true);
        }
        catch (Throwable e) {
            // Any failure, including an unknown id, is logged and reported as false instead of
            // thrown.
            Log.e(D.TAG, e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns float value from specified resource id
     * @throws android.content.res.Resources.NotFoundException if float resource not found
     * @throws ClassCastException if resource value is not a float
     */
    public static float getFloat(final Context context, final @AnyRes int resId)
            throws ClassCastException
    {
        // References are followed, so a float alias resolves. Dimensions and fractions are
        // rejected, since only TYPE_FLOAT passes.
        TypedValue tv = new TypedValue();
        context.getResources().getValue(resId, tv, true);
        if (tv.type == TypedValue.TYPE_FLOAT) return tv.getFloat();
        throw new ClassCastException(String.format(
            "Resource ID 0x%08x is not a float", resId
        ));
    }

}
