/*
 * A RecyclerView row holder that hosts one banner ad view inside a container found in the row
 * layout. showBannerAd moves the ad's view out of any former parent, clears the container and adds
 * the view centered horizontally. removeAllViews empties the container.
 */
package app.adapters;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.R;

import d.res.Views;

import dla.ads.AdView;

public final
class AdViewHolder extends RecyclerView.ViewHolder
{
	public static
	final
	int VIEW_TYPE_AND_LAYOUT_ID
		= R.layout.ad_view_container;

	private
	final
	ViewGroup adViewContainer;

	public
	AdViewHolder(final View itemView)
	{
		super(itemView);

		adViewContainer
			= Views.findById(itemView, R.id.ad_view_container);
	}

	public
	void removeAllViews()
	{
		adViewContainer.removeAllViews();
	}

	public
	void showBannerAd(final AdView adView)
	{
		final
		View buffer_view
			= adView != null? adView.getView() : null;

		// An absent ad, or an ad with no view, leaves the container as it is.
		if(buffer_view == null)
			return;

		synchronized(adViewContainer)
		{
			// When this exact view is already the only child, nothing is done, so rebinding the
			// row does not detach and reattach the ad.
			if(adViewContainer.getChildCount() == 1
				&& adViewContainer.getChildAt(0) == buffer_view)
				return;

			final
			ViewParent parent
				= buffer_view.getParent();

			// A view can have only one parent, and addView throws if it is still attached
			// elsewhere, such as in another recycled row.
			if(parent instanceof ViewGroup)
				((ViewGroup) parent).removeView(buffer_view);

			adViewContainer.removeAllViews();

			// An ad width of WRAP_CONTENT keeps the ad at its own width; any other width fills the row.
			final
			int buffer_view_width
				= adView.getWidth() != ViewGroup.LayoutParams.WRAP_CONTENT?
					ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
			final
			LinearLayout.LayoutParams
			lp
				= new LinearLayout.LayoutParams(buffer_view_width, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.gravity
				= Gravity.CENTER_HORIZONTAL;

			adViewContainer.addView(buffer_view, lp);
	}}
}
