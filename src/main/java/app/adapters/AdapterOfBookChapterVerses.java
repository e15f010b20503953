/*
 * Lists a chapter's verses as rows with a verse number and verse text, using ad options tied to
 * the chapter native ad place. The text size is user-chosen and persisted through SimpleSettings.
 * It is loaded in the constructor, applied to every row at bind time, and changed with
 * setTextSizeSp, which redraws all rows but does not save. saveTextSizeSp stores it separately.
 * Tapping a row opens a popup menu, and an ItemOptionsMenuHandler supplies its resource, prepares
 * its items and handles its clicks.
 */
package app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.MenuRes;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.App;
import app.R;
import app.ads.AdMob;

import app.ads2.AdUnitId;
import d.fad7.RvAdapter;
import d.res.Views;
import app.cyrenor.SipHash;
import d.sp.simplesettings.SimpleSettingsProvider;

import dl.ad_settings.AdPlace;

import java.lang.reflect.Field;

public final
class AdapterOfBookChapterVerses
extends BaseListAdapter
{
	public
	interface ItemOptionsMenuHandler
	{
		@MenuRes
		int getMenuRes(final Verse item);

		void onSetupMenu(final Menu menu, final Verse item);

		boolean onMenuItemClick(final MenuItem menu_item, final Verse item);
	}

	private static
	final
	String ID
		= "495480fc-d8d0a0f1-b52b2e25-94136d2b.AdapterOfBookChapterVerses";

	/**
	 * The key is derived from ID, so changing ID makes the saved size unreachable and the default
	 * is used.
	 */
	private static
	final
	String DB_KEY_TEXT_SIZE_SP
		= ID + ".text_size_sp";

	private static
	final
	int DEFAULT_TEXT_SIZE_SP
		= 16;

	/**
	 * Ascending sizes in sp; the first and last entries bound the valid range, 12 to 36.
	 */
	public static
	final
	int[] ALL_TEXT_SIZES_IN_SP
		= {
		12,
		13,
		14,
		16,
		18,
		20,
		22,
		24,
		28,
		32,
		36,
		};

	public static
	final
	int MIN_TEXT_SIZES_IN_SP
		= ALL_TEXT_SIZES_IN_SP[0];

	public static
	final
	int MAX_TEXT_SIZES_IN_SP
		= ALL_TEXT_SIZES_IN_SP[ALL_TEXT_SIZES_IN_SP.length - 1];

	/**
	 * Only the range is checked, so a size such as 15 that is not in the list is still accepted.
	 */
	private static
	boolean isValidTextSizeSp(final int value)
	{
		return value >= MIN_TEXT_SIZES_IN_SP && value <= MAX_TEXT_SIZES_IN_SP;
	}

	public static
	int loadTextSizeSp(final Context context)
	{
		final
		int value
			= SimpleSettingsProvider.SimpleSettings.getInt(context, DB_KEY_TEXT_SIZE_SP, DEFAULT_TEXT_SIZE_SP);

		// A stored value outside 12..36, for example 40, falls back to 16.
		return isValidTextSizeSp(value)? value : DEFAULT_TEXT_SIZE_SP;
	}

	public static
	boolean saveTextSizeSp(final Context context, final int value)
	{
		// Out-of-range values are not written, and false tells the caller the save was refused.
		if(isValidTextSizeSp(value))
		{
			SimpleSettingsProvider.SimpleSettings.setValue(context, DB_KEY_TEXT_SIZE_SP, value);

			return true;
		}

		return false;
	}

	private
	int textSizeSp;

	private
	ItemOptionsMenuHandler itemOptionsMenuHandler;

	public
	AdapterOfBookChapterVerses(final Context context)
	{
		super(context, new AdOptions()
			{
				@Override
				public
				int firstIndex()
				{
					return -1;
				}

				@Override
				public
				int step()
				{
					return Integer.MAX_VALUE;
				}

				@Override
				public
				boolean last()
				{
					return true;
				}

				@Override
				public
				AdPlace adPlace()
				{
					return AdPlace.NATIVE_CHAPTER;
				}

				@Override
				public
				AdUnitId adUnitId()
				{
					// The ad unit is resolved on each call from this place and the native format.
					return
					AdMob.getAdUnitId(
						this.adPlace(),
						AdMob.ID_NATIVE
					);
				}
			});

		// Each new adapter starts from the saved size, not from another adapter's unsaved setting.
		textSizeSp
			= loadTextSizeSp(context);

		setHasStableIds(true);
	}

	public static final
	class Verse
	implements RvAdapter.Item
	{
		public
		final
		long id;

		public
		final
		int verse;

		public
		final
		String textVerse;

		public
		final
		String textNote;

		public
		final
		boolean favorite;

		private
		final
		long itemId;

		public
		Verse(final long id, final int verse, final String textVerse, final String textNote, final boolean favorite)
		{
			// The list item id is a SipHash of a fixed prefix plus the verse id, kept apart from
			// the public id field. The Book items of the sound files adapter use a different
			// prefix.
			itemId
				= SipHash.hash_str(
					"e4fd8a44-67a98de8-7b4d9078-40df7d12." + id
				);
			this.id
				= id;
			this.verse
				= verse;
			this.textVerse
				= textVerse;
			this.textNote
				= textNote;
			this.favorite
				= favorite;
		}

		@Override
		public
		long id()
		{
			return itemId;
		}
	}

	@Override
	protected
	RecyclerView.ViewHolder makeItemViewHolder(final ViewGroup parent, final Class<? extends RvAdapter.Item> item_class)
	{
		RecyclerView.ViewHolder buffer_view_holder
			= null;

		if(item_class == Verse.class)
			buffer_view_holder
				= new VerseViewHolder(
					LayoutInflater.from(parent.getContext())
						.inflate(VerseViewHolder.LAYOUT_ID, parent, false)
				);

		return buffer_view_holder;
	}

	@Override
	protected
	boolean use_bottom_padding()
	{
		return true;
	}

	@Override
	protected
	void bindItemViewHolder(final RecyclerView.ViewHolder view_holder, final RvAdapter.Item item)
	{
		if(item instanceof Verse)
			bindVerseViewHolder((VerseViewHolder) view_holder, (Verse) item);
	}

	private
	void bindVerseViewHolder(final VerseViewHolder viewHolder, final Verse item)
	{
		viewHolder.textIndex.setText(Integer.toString(item.verse));
		viewHolder.textContent.setText(item.textVerse);

		// Both views take textSizeSp as read at bind time, so notifyDataSetChanged after a size
		// change resizes every visible row.
		for(final
			TextView textView : new TextView[]
			{viewHolder.textIndex, viewHolder.textContent})
			textView.setTextSize(textSizeSp);

		{
		// The handler is captured when the row is bound, so a handler set later only applies once
		// rows rebind. With none, a recycled holder's old listener is cleared.
		final
		ItemOptionsMenuHandler handler
			= itemOptionsMenuHandler;

		if(handler != null)
		{
			viewHolder.itemView.setOnClickListener(
				view ->
				{
					PopupMenu menu = newPopupMenu(context, view);

					menu.inflate(handler.getMenuRes(item));

					handler.onSetupMenu(menu.getMenu(), item);

					menu.setOnMenuItemClickListener(menuItem -> handler.onMenuItemClick(menuItem, item));

					menu.show();
				});
		}
		else
			viewHolder.itemView.setOnClickListener(null);
		}
	}

	public synchronized
	void setTextSizeSp(final int value)
	{
		// Unchanged or invalid sizes are ignored, which avoids a needless full rebind. The new
		// size is not persisted here.
		if(textSizeSp != value && isValidTextSizeSp(value))
		{
			textSizeSp = value;

			notifyDataSetChanged();
	}}

	public
	void setItemOptionsMenuHandler(final ItemOptionsMenuHandler value)
	{
		if(itemOptionsMenuHandler != value)
			itemOptionsMenuHandler = value;
	}

	// Forces the popup menu to show icons through its internal MenuPopupHelper
	private static
	PopupMenu
	newPopupMenu(final Context context, final View anchor)
	{
		final
		PopupMenu popupMenu
			= new PopupMenu(context, anchor);

		// PopupMenu keeps its MenuPopupHelper in a private field, so its declared fields are
		// scanned by reflection. If no helper is found or reflection throws, the menu is still
		// returned, without forced icons, and a failure is logged.
		try
		{
			final
			Field[] menuFields
				= PopupMenu.class.getDeclaredFields();

			if(menuFields != null)
				for(final
					Field menuField : menuFields)
				{
					menuField.setAccessible(true);

					final
					Object fieldValue
						= menuField.get(popupMenu);

					if(fieldValue instanceof MenuPopupHelper)
					{
						Log.i(App.TAG, ID + "::newPopupMenu() -> found MenuPopupHelper");

						((MenuPopupHelper) fieldValue).setForceShowIcon(true);

						break;
			}}}
		catch(final Throwable throwable)
		{
			Log.e(App.TAG, throwable.getMessage(), throwable);
		}

		return popupMenu;
	}

	protected static final
	class VerseViewHolder
	extends RecyclerView.ViewHolder
	{
		private static
		final
		int LAYOUT_ID
			= R.layout.adapter__of_book_chapter_verses__list_item__verse;

		private
		final
		TextView textIndex;

		private
		final
		TextView textContent;

		public
		VerseViewHolder(final View itemView)
		{
			super(itemView);

			textIndex
				= Views.findById(itemView, R.id.text__index);

			textContent
				= Views.findById(itemView, R.id.text__content);
	}}
}
