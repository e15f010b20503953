/*
 * Lists the cloud audio of the Bible, one row per book, by grouping parsed CloudSoundFile entries.
 * The item list and a map of per-book download state are kept in static LocaleMap caches shared by
 * all adapters. Adapters are created through new_instance, which loads cached or freshly parsed
 * items. When a row's download state is unknown, binding marks it false and checks the files on
 * MainThreadPoolExecutor. If every file exists, the check records true and posts notifyItemChanged
 * through a lazily created UI handler, so the row rebinds with a play icon.
 */
package app.adapters;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.App;
import app.R;
import app.kit.CloudSoundFile;
import app.kit.LocaleMap;
import app.kit.MainThreadPoolExecutor;
import app.providers.Bible;
import app.services.CloudFileDownloader;

import d.fad7.RvAdapter;
import d.kib.K;
import d.res.Threads;
import d.res.Views;
import app.cyrenor.SipHash;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public final
class AdapterOfBookCloudSoundFiles
extends BaseListAdapter
{
	public
	interface ItemClickHandler
	{
		void on_click(final Book item);

		void on_download_click(final Book item);

		void on_play_click(final Book item);
	}

	/**
	 * Once filled, load_items returns this same list and skips parsing.
	 */
	private static
	final
	LocaleMap<List<RvAdapter.Item>> CACHE_OF_ITEMS
		= new LocaleMap<>();

	private static
	final
	LocaleMap<Map<Long, Boolean>> CACHE_OF_DOWNLOADED_BOOK_IDS
		= new LocaleMap<>();

	private static
	List<RvAdapter.Item> load_items(final Context context)
	{
		List<RvAdapter.Item>
		data = CACHE_OF_ITEMS.get();

		if(data != null)
			return data;

		data = new ArrayList<>(99);

		List<CloudSoundFile> book = null;

		// group consecutive files of the same book
		for(final
			CloudSoundFile cloud_sound_file : CloudSoundFile.parse(context))
		{
			// A new group starts at the first file and whenever book_id changes, so files must
			// arrive grouped by book. For example, book ids 1,1,2,1 give three Book items, the
			// last a second book 1.
			if(book == null || (!book.isEmpty() && book.get(0).book_id != cloud_sound_file.book_id))
			{
				if(book != null)
					data.add(new Book(book));

				book = new ArrayList<>(9);
			}

			book.add(cloud_sound_file);
		}

		// Flushes the last group. An empty parse adds nothing, and the empty list is still cached.
		if(book != null)
			data.add(new Book(book));

		CACHE_OF_ITEMS.put(data);

		return data;
	}

	public static
	AdapterOfBookCloudSoundFiles new_instance(final Context context)
	{
		final
		AdapterOfBookCloudSoundFiles adapter
			= new AdapterOfBookCloudSoundFiles(context);

		final
		List<RvAdapter.Item> data
			= load_items(context);

		adapter.setData(data);

		if(CACHE_OF_DOWNLOADED_BOOK_IDS.get() == null)
			CACHE_OF_DOWNLOADED_BOOK_IDS.put(
				Collections.synchronizedMap(
					new HashMap<Long, Boolean>(data.size())
				)
			);

		return adapter;
	}

	/**
	 * Created on first use by get_ui_handler.
	 */
	private
	final
	AtomicReference<Handler>
	ui_handler
		= new AtomicReference<>(null);

	/**
	 * Maps book_id to true once every file was found on disk, and to false while a check is
	 * pending. A failed check removes the entry, so the next bind checks again.
	 */
	private
	final
	Map<Long, Boolean>
	cache_of_downloaded_book_ids;

	private
	ItemClickHandler
	item_click_handler;

	private
	AdapterOfBookCloudSoundFiles(final Context context)
	{
		super(context, DEFAULT_AD_OPTIONS);

		final
		Map<Long, Boolean>
		buffer_cache_of_ids
			= CACHE_OF_DOWNLOADED_BOOK_IDS.get();

		// Reuses the shared map when present. Otherwise it creates one and publishes it so later
		// adapters share the same state.
		cache_of_downloaded_book_ids
			= buffer_cache_of_ids == null?
				Collections.synchronizedMap(new HashMap<Long, Boolean>(50))
				:
				buffer_cache_of_ids;

		if(buffer_cache_of_ids == null)
			CACHE_OF_DOWNLOADED_BOOK_IDS.put(cache_of_downloaded_book_ids);

		setHasStableIds(true);
	}

	public static final
	class Book
	implements RvAdapter.Item
	{
		public
		final
		long locale_hash;

		public
		final
		long book_id;

		public
		final
		List<CloudSoundFile>
		files;

		private
		final
		long item_id;

		private
		Book(final List<CloudSoundFile> book)
		{
			// Locale hash and book id come from the first file, so the list must not be empty.
			// load_items only builds a Book after adding at least one file.
			locale_hash
				= book.get(0).locale_hash;

			book_id
				= book.get(0).book_id;

			files
				= Collections.unmodifiableList(book);

			// The stable id hashes a fixed prefix plus book_id, so two groups with the same
			// book_id get the same id.
			item_id
				= SipHash.hash_str(
					"ea9dca51-6b266355-fe8b1df1-18800b63." + book_id);
		}

		@Override
		public
		long id()
		{
			return item_id;
		}
	}

	@Override
	protected
	RecyclerView.ViewHolder makeItemViewHolder(final ViewGroup parent, final Class<? extends RvAdapter.Item> item_class)
	{
		RecyclerView.ViewHolder buffer_view_holder
			= null;

		if(item_class == Book.class)
			buffer_view_holder
				= new BookViewHolder(
					LayoutInflater.from(parent.getContext())
						.inflate(BookViewHolder.LAYOUT_ID, parent, false)
				);

		return buffer_view_holder;
	}

	@Override
	protected
	void bindItemViewHolder(final RecyclerView.ViewHolder view_holder, final RvAdapter.Item item)
	{
		if(item instanceof Book)
			bind_book_view_holder((BookViewHolder) view_holder, (Book) item);
	}

	private
	void bind_book_view_holder(final BookViewHolder view_holder, final Book book)
	{
		final
		String book_name
			= Bible.getBookName(context, book.book_id);

		// Sum of the sizes of all the book's files, kept in a float.
		float total_book_bytes = 0;

		for(final CloudSoundFile file : book.files)
			total_book_bytes += file.size;

		view_holder.text__initials
			.setText(AdapterOfBooks.make_initials(book_name));

		view_holder.text__title
			.setText(book_name);

		view_holder.text__size
			.setText(K.format(total_book_bytes));

		view_holder.text__subtitle
			.setText(context.getString(R.string.fmt__x_audio_files, book.files.size()));

	// icon
		Boolean book_downloaded = cache_of_downloaded_book_ids.get(book.book_id);

		if(book_downloaded == null)
		{
			// Recording false first keeps later binds of this book from starting a second check
			// while this one runs. The row shows the download icon meanwhile.
			cache_of_downloaded_book_ids.put(book.book_id, false);

			MainThreadPoolExecutor.get()
			.execute(
				() ->
				{
					for(final CloudSoundFile cloud_sound_file : book.files)
					{
						final
						File file = Bible.getSoundFile(context, book.book_id, cloud_sound_file.chapter);

						// One missing file ends the check and clears the entry, so the book is
						// checked again the next time it is bound.
						if(file == null || !file.isFile())
						{
							cache_of_downloaded_book_ids.remove(book.book_id);

							return;
					}}

					cache_of_downloaded_book_ids.put(book.book_id, true);

					// Adapter notifications must run on the UI thread, so the refresh is posted
					// there rather than called from the worker.
					get_ui_handler()
						.post(
							() ->
							{
								try
								{
									// The book's position is read when the post runs. A book no
									// longer listed gives -1, and any failure is logged.
									notifyItemChanged(get_data().indexOf(book));
								}
								catch(final Throwable throwable)
								{
									Log.e(App.TAG, throwable.getMessage(), throwable);
								}
							});
				});
		}

		// Both null (unchecked) and false show the download icon.
		if(book_downloaded != null && book_downloaded)
		{
			view_holder.image__icon
				.setImageResource(R.drawable.cloud_sounds__icon__play);

			view_holder.image__icon
				.setOnClickListener(
					view ->
					{
						final
						ItemClickHandler handler
							= item_click_handler;

						if(handler != null)
							handler.on_play_click(book);
					});
		}
		else
		{
			view_holder.image__icon
				.setImageResource(R.drawable.cloud_sounds__icon__download);

			view_holder.image__icon
				.setOnClickListener(
					view ->
					{
						final
						ItemClickHandler handler
							= item_click_handler;

						if(handler != null)
							handler.on_download_click(book);
					});
		}

		// Download activity is looked up through the book's first file. While it is true, the icon
		// is hidden and the progress bar is shown instead.
		final
		boolean book_is_being_downloaded
			= CloudFileDownloader.book_is_being_downloaded(book.files.get(0));

		view_holder.image__icon
			.setVisibility(book_is_being_downloaded? View.GONE : View.VISIBLE);

		view_holder.progress_bar__downloading
			.setVisibility(book_is_being_downloaded? View.VISIBLE : View.GONE);

	// view
		view_holder.itemView
			.setOnClickListener(
				view ->
				{
					final
					ItemClickHandler handler
						= item_click_handler;

					if(handler != null)
						handler.on_click(book);
				});
	}

	public
	void setItemClickHandler(final ItemClickHandler value)
	{
		item_click_handler = value;
	}

	private
	Handler get_ui_handler()
	{
		Handler value
			= ui_handler.get();

		if(value != null)
			return value;

		value
			= Threads.newUiHandler();

		// If two threads race, compareAndSet keeps the first stored handler. The losing thread
		// drops its own handler and returns the stored one, so every caller posts to the same
		// handler.
		return
		ui_handler.compareAndSet(null, value)?
			value : ui_handler.get();
	}

	protected static final
	class BookViewHolder
	extends RecyclerView.ViewHolder
	{
		private static
		final
		int LAYOUT_ID = R.layout.adapter__of_book_cloud_sound_files__list_item__book;

		private final TextView text__initials;

		private final TextView text__title;

		private final TextView text__size;

		private final TextView text__subtitle;

		private final ImageView image__icon;

		private final View progress_bar__downloading;

		public
		BookViewHolder(final View itemView)
		{
			super(itemView);

			text__initials
				= Views.findById(itemView, R.id.text__initials);

			text__title
				= Views.findById(itemView, R.id.text__title);

			text__size
				= Views.findById(itemView, R.id.text__size);

			text__subtitle
				= Views.findById(itemView, R.id.text__subtitle);

			image__icon
				= Views.findById(itemView, R.id.image__icon);

			progress_bar__downloading
				= Views.findById(itemView, R.id.progress_bar__downloading);
}}}
