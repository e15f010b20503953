/*
 * A vertical LinearLayout that inflates its own progress bar and info text, then switches among
 * showing the bar, the text or both, each time making itself visible and hiding an optional
 * partner view; hide() reverses this, hiding itself and showing the partner again. The partner is
 * set by XML attribute or setter, found by id in this view's parent on first use, and cached.
 * Every constructor runs init, which fills progressBar and textInfo, so the show methods can use
 * them directly.
 */
package d.fad7.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StringRes;

import d.fad7.R;
import d.res.Views;

public   class LoadingView  extends LinearLayout {
    private ProgressBar  progressBar  ;
    private TextView     textInfo     ;
    /**
     * View.NO_ID means no partner; it is also the attribute default below.
     */
    private int          partnerViewId = View.NO_ID;
    private View         partnerView   ;

    public   LoadingView(  final Context context                                                              ) { super(context     ); init(  null         );}
    public   LoadingView(  final Context context, @Nullable final AttributeSet attrs                          ) { super(context, attrs); init(  attrs        );}
    public   LoadingView(  final Context context, @Nullable final AttributeSet attrs,   int defStyleAttr      ) { super(context, attrs, defStyleAttr); init( attrs    );}
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public   LoadingView(  final Context context, @Nullable final AttributeSet attrs,   int defStyleAttr, final int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); init( attrs );}

    /**
     * Reads the partner id from XML, gives this view an id if it has none, sets orientation and
     * equal padding on all four sides, then inflates the child layout and looks up its two
     * children.
     */
    private final void init(@Nullable AttributeSet attrs) {
        if(attrs != null) {
            TypedArray attributes = this.getContext().obtainStyledAttributes(attrs, R.styleable.Fad7_f5f48ccd__widget__LoadingView);
            try {
                partnerViewId = attributes.getResourceId(R.styleable.Fad7_f5f48ccd__widget__LoadingView_fad7_f5f48ccd__partnerView, View.NO_ID);
            } finally {
                // The TypedArray is recycled in finally, so it is returned even if reading the
                // attribute throws.
                attributes.recycle();
            }
        }
        // An id set in XML or by the caller is kept; only id-less views get the fixed id, so two
        // id-less LoadingViews in one hierarchy end up sharing it.
        if(this.getId() == View.NO_ID) this.setId(R.id.fad7_f5f48ccd__widget__loading_view);
        this.setOrientation(LinearLayout.VERTICAL);
        final int padding = this.getResources().getDimensionPixelSize(R.dimen.fad7_f5f48ccd__padding_large);
        this.setPadding(padding, padding, padding, padding);
        // attachToRoot is true, so the inflated children become direct children of this layout,
        // and the lookups below must come after this call.
        LayoutInflater.from(this.getContext()).inflate(R.layout.fad7_f5f48ccd__widget__loading_view, this, true);
        progressBar = Views.findById(this, R.id.fad7_f5f48ccd__widget__loading_view__progress_bar);
        textInfo    = Views.findById(this, R.id.fad7_f5f48ccd__widget__loading_view__text__info);
    }

    public ProgressBar getProgressBar() { return progressBar; }
    public TextView    getTextView   () { return textInfo;    }

    /**
     * Searches only from the direct parent. If this view is not attached yet, or its parent is not
     * a View, the cache stays null and the lookup is tried again on the next call. Once found, the
     * view stays cached until a setPartnerView call replaces it.
     */
    public View getPartnerView() {
        if(partnerView == null && partnerViewId != View.NO_ID) {
            ViewParent parent = this.getParent();
            if(parent instanceof View) partnerView = Views.findById((View)parent, partnerViewId);
        }
        return partnerView;
    }

    /**
     * Does nothing when there is no partner id, or when the partner can't be found yet.
     */
    protected void setPartnerViewVisibility(int visibility) {
        final View partnerView = this.getPartnerView();
        if(partnerView != null) partnerView.setVisibility(visibility);
    }

    /**
     * Clears the cached view so the next getPartnerView resolves the new id.
     */
    public void setPartnerView   (int  viewId) {
        partnerViewId = viewId;
        partnerView   = null;
    }
    public void setPartnerView   (View view  ) {
        // Caching the given view directly means no parent lookup is needed, even if the view is
        // not a sibling.
        partnerView   = view;
        // A view with no id gives View.NO_ID, the "no partner" value.
        partnerViewId = view != null? view.getId() : View.NO_ID;
    }

    public void showProgressBar  (         ) { showProgressBar(true );}
    /**
     * Shows the bar alone: the text is hidden, and the partner is hidden while this view becomes
     * visible.
     */
    public void showProgressBar  (boolean isIndeterminate           ) {
        textInfo   .setVisibility(GONE                           );
        progressBar.setIndeterminate(isIndeterminate             );
        progressBar.setVisibility(VISIBLE                        );
        setPartnerViewVisibility(GONE                            );
        setVisibility(VISIBLE                                    );
    }
    /**
     * Max is set before progress because ProgressBar clamps progress to its current max; with max
     * 100 and progress 40 the bar shows 40 percent.
     */
    public void showProgressBar  (int maxProgress, int progress) {
        textInfo   .setVisibility(GONE                           );
        progressBar.setIndeterminate(false                       );
        progressBar.setMax(maxProgress                           );
        progressBar.setProgress(progress                         );
        progressBar.setVisibility(VISIBLE                        );
        setPartnerViewVisibility(GONE                            );
        setVisibility(VISIBLE                                    );
    }
    /**
     * getText keeps any styling in the resource string.
     */
    public void showTextView     (@StringRes  int    textId) { showTextView(this.getResources().getText(textId));}
    public void showTextView     (@Nullable CharSequence text) { textInfo.setText(text); showTextView();}
    public void showTextView     (                       ) {
        progressBar.setVisibility(GONE                           );
        textInfo   .setVisibility(VISIBLE                        );
        setPartnerViewVisibility( GONE                           );
        setVisibility(VISIBLE                                    );
    }
    public void showProgressBarAndTextView(@StringRes       int    textId) {                           showProgressBarAndTextView(this.getResources().getText(textId));}
    public void showProgressBarAndTextView(@Nullable CharSequence text   ) {                           showProgressBarAndTextView(true, text);}
    /**
     * Unlike showProgressBar, this leaves the bar and the text both visible, with the text set
     * first from the argument.
     */
    public void showProgressBarAndTextView(boolean isIndeterminate, @Nullable CharSequence text) {
        progressBar.setIndeterminate(isIndeterminate             );
        progressBar.setVisibility(VISIBLE                        );
        textInfo   .setText(text                                 );
        textInfo   .setVisibility(VISIBLE                        );
        setPartnerViewVisibility(GONE                            );
        setVisibility(VISIBLE                                    );
    }
    public void showProgressBarAndTextView(int maxProgress, int progress, @StringRes       int    textId) { showProgressBarAndTextView(maxProgress, progress, this.getResources().getText(textId));}
    /**
     * The determinate form of the combined state: max is set before progress for the same clamping
     * reason as in showProgressBar.
     */
    public void showProgressBarAndTextView(int maxProgress, int progress, @Nullable CharSequence text   ) {
        progressBar.setIndeterminate(false                       );
        progressBar.setMax(maxProgress                           );
        progressBar.setProgress(progress                         );
        progressBar.setVisibility(VISIBLE                        );
        textInfo   .setText(text                                 );
        textInfo   .setVisibility(VISIBLE                        );
        setPartnerViewVisibility(GONE                            );
        setVisibility(VISIBLE                                    );
    }
    /**
     * The reverse of every show method: this view is removed from layout and the partner, if any,
     * becomes visible.
     */
    public void hide() {
        setVisibility(GONE                                       );
        setPartnerViewVisibility(VISIBLE                         );
    }
}
