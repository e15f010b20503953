package d.fad7.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import d.fad7.Fad7;

/**
 * Shows the HTML text of the argument {@link #EXTRA_TARGET} in a WebView.
 */
public class WebViewFragment extends Fad7 {
    public static final String EXTRA_TARGET = "WebViewFragment.TARGET";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getShowsDialog() && !isUsedForAlertDialog(inflater))
            return null;
        final WebView webView = new WebView(inflater.getContext());
        final CharSequence target = getArguments().getCharSequence(EXTRA_TARGET);
        webView.loadDataWithBaseURL(null, target != null ? target.toString() : "", "text/html", "UTF-8", null);
        return webView;
    }
}
