/*
 * Describes a font declared in Android style resources: a URI locating the font file or asset, a
 * display name, offsets, paddings, a bold/italic bit mask and optional extra data parsed by the
 * caller. fromStyle reads one style through the Font styleable, and fromArray resolves an array
 * resource of style ids by calling fromStyle for each. Identity rests on the URI alone.
 * getTypeface loads the Typeface lazily and caches it. Instances cross process boundaries as
 * Parcelables, with the extra data written after a type tag.
 */
package d.res;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

public class Font<Data> implements Parcelable {

    /**
     * Bit flags combined in style, so 3 means bold plus italic.
     */
    public static final int STYLE_NORMAL = 0x00;
    public static final int STYLE_BOLD = 0x01;
    public static final int STYLE_ITALIC = 0x02;

    /**
     * Supplies the extra Data for a style resource. The TYPE_ constants tag how that data is
     * written into a parcel.
     */
    public interface DataParser<Data> {

        int TYPE_UNKNOWN = 0;
        int TYPE_PARCELABLE = 1;
        int TYPE_SERIALIZABLE = 2;

        /**
         * Receives the same style id the font attributes were read from.
         */
        Data parseStyle(Context context, int resId);
    }

    public final Uri uri;

    public final String displayName;

    public final float dx;
    public final float dy;

    public final float paddingLeft;
    public final float paddingTop;
    public final float paddingRight;
    public final float paddingBottom;

    public final int style;

    public final Data data;

    public static <Data> Font<Data> fromStyle(Context context, int resId, DataParser<Data> dataParser) {
        // The TypedArray is recycled in the finally block. Unset float attributes default to 0,
        // and an unset style defaults to STYLE_NORMAL.
        TypedArray typedArray = context.obtainStyledAttributes(resId, R.styleable.Res_f869b0ab_Font);
        try {
            return new Font<>(

                    Uri.parse(typedArray.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__uri)),
                    typedArray.getString(R.styleable.Res_f869b0ab_Font_res_f869b0ab__display_name),

                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dx, 0.0f),
                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__dy, 0.0f),

                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_left, 0.0f),
                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_top, 0.0f),
                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_right, 0.0f),
                    typedArray.getFloat(R.styleable.Res_f869b0ab_Font_res_f869b0ab__padding_bottom, 0.0f),

                    typedArray.getInteger(R.styleable.Res_f869b0ab_Font_res_f869b0ab__font__style, STYLE_NORMAL),

                    dataParser == null ? null : dataParser.parseStyle(context, resId));
        } finally {
            typedArray.recycle();
        }
    }

    public static <Data> Font<Data> fromStyle(Context context, int resId) {
        return fromStyle(context, resId, null);
    }

    public static <Data> Font<Data>[] fromArray(Context context, int resId, DataParser<Data> dataParser) {
        Resources resources = context.getResources();
        TypedArray typedArray = resources.obtainTypedArray(resId);
        try {
            @SuppressWarnings("unchecked")
            Font<Data>[] fonts = new Font[typedArray.length()];
            for (int i = 0; i < fonts.length; i++) {
                // getResourceId gives 0 for an item that is not a resource reference, and that 0
                // is passed on to fromStyle as is.
                fonts[i] = fromStyle(context, typedArray.getResourceId(i, 0), dataParser);
            }
            return fonts;
        } finally {
            typedArray.recycle();
        }
    }

    public static <Data> Font<Data>[] fromArray(Context context, int resId) {
        return fromArray(context, resId, null);
    }

    public Font(Uri uri, String displayName,
                float dx, float dy,
                float paddingLeft, float paddingTop,
                float paddingRight, float paddingBottom,
                int style, Data data) {
        this.uri = uri;

        this.displayName = displayName;

        this.dx = dx;
        this.dy = dy;
        this.paddingLeft = paddingLeft;
        this.paddingTop = paddingTop;
        this.paddingRight = paddingRight;
        this.paddingBottom = paddingBottom;

        this.style = style;
        this.data = data;
    }

    @Override
    public String toString() {
        // Returns null when the style gave no display name.
        return displayName == null ? null : displayName.toString();
    }

    @Override
    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    public boolean equals(Object obj) {
        // Fonts are equal when their URIs are, whatever their names, metrics or data; hashCode
        // uses the same URI, so the two agree.
        return obj instanceof Font && uri.equals(((Font) obj).uri);
    }

    @Override
    public int hashCode() {
        return uri.hashCode();
    }

    /**
     * Loads the typeface only once. A file: URI is read from its path on disk, and any other URI
     * is used whole as an asset path, such as fonts/a.ttf.
     */
    public Typeface getTypeface(Context context) {
        if (typeface == null) {
            if ("file".equals(uri.getScheme())) {
                typeface = Typeface.createFromFile(uri.getPath());
            } else {
                typeface = Typeface.createFromAsset(context.getAssets(), uri.toString());
            }
        }
        return typeface;
    }

    /**
     * Not parceled, so a copy read back from a parcel loads its typeface again.
     */
    private Typeface typeface;

    public int toTypefaceStyle() {
        // Example: style 3 sets both bits and maps to BOLD_ITALIC, while style 2 maps to ITALIC.
        // Any other bits are ignored.
        boolean bold = (style & STYLE_BOLD) == STYLE_BOLD;
        boolean italic = (style & STYLE_ITALIC) == STYLE_ITALIC;

        if (bold && italic) {
            return Typeface.BOLD_ITALIC;
        } else {
            if (bold) {
                return Typeface.BOLD;
            } else if (italic) {
                return Typeface.ITALIC;
            } else {
                return Typeface.NORMAL;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are read back by position, so this order must match the Parcel constructor
        // exactly.
        dest.writeParcelable(uri, flags);
        dest.writeString(displayName);

        dest.writeFloat(dx);
        dest.writeFloat(dy);
        dest.writeFloat(paddingLeft);
        dest.writeFloat(paddingTop);
        dest.writeFloat(paddingRight);
        dest.writeFloat(paddingBottom);

        dest.writeInt(style);

        // A type tag goes before the data so the reader knows which read call to use. Parcelable
        // is tested first, so data of both kinds is parceled. Data of neither kind, or null, is
        // dropped and reads back as null.
        if (data instanceof Parcelable) {
            Parcelable parcelable = (Parcelable) this.data;
            dest.writeInt(DataParser.TYPE_PARCELABLE);
            dest.writeParcelable(parcelable, flags);
        } else if (data instanceof Serializable) {
            Serializable serializable = (Serializable) this.data;
            dest.writeInt(DataParser.TYPE_SERIALIZABLE);
            dest.writeSerializable(serializable);
        } else {
            dest.writeInt(DataParser.TYPE_UNKNOWN);
        }
    }

    @SuppressWarnings("unchecked")
    protected Font(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        displayName = in.readString();

        dx = in.readFloat();
        dy = in.readFloat();
        paddingLeft = in.readFloat();
        paddingTop = in.readFloat();
        paddingRight = in.readFloat();
        paddingBottom = in.readFloat();

        style = in.readInt();
        switch (in.readInt()) {
            case DataParser.TYPE_PARCELABLE:
                // Parcelable data is resolved with the class loader that loaded Font.
                data = (Data) in.readParcelable(Font.class.getClassLoader());
                break;
            case DataParser.TYPE_SERIALIZABLE:
                data = (Data) in.readSerializable();
                break;
            default:
                data = null;
        }
    }

    /**
     * Uses the raw Font type, because the Data type cannot be known when reading from a parcel.
     */
    public static final Creator<Font> CREATOR = new Creator<Font>() {
        @Override
        public Font createFromParcel(Parcel in) {
            return new Font(in);
        }

        @Override
        public Font[] newArray(int size) {
            return new Font[size];
        }
    };

}
