/*
 * Shows quiz answers as a RecyclerView list of single text rows, built on BaseListAdapter with
 * null ad options. makeItemViewHolder inflates a holder for Answer items. bindItemViewHolder sets
 * the answer text and a click listener that passes the tapped Answer to the current
 * ItemClickHandler.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.R;

import d.fad7.RvAdapter;
import d.res.Views;

public final
class AdapterOfAnswers
extends BaseListAdapter
{
	public
	interface ItemClickHandler
	{
		void onClick(final Answer item);
	}

	private static
	final
	String ID
		= "0a21e7c0-061abb83-b712e03d-7b373d1c.AdapterOfAnswers";

	private
	ItemClickHandler itemClickHandler;

	public
	AdapterOfAnswers(final Context context)
	{
		super(context, null);

		// Stable ids come from Answer.id(), which returns the wrapped answer's id, so answer ids
		// must be unique within the list.
		setHasStableIds(true);
	}

	@Override
	protected
	RecyclerView.ViewHolder makeItemViewHolder(final ViewGroup parent, final Class<? extends RvAdapter.Item> item_class)
	{
		RecyclerView.ViewHolder buffer_view_holder = null;

		if(item_class == Answer.class)
			buffer_view_holder
				= new AnswerViewHolder(LayoutInflater.from(parent.getContext()).inflate(AnswerViewHolder.LAYOUT_ID, parent, false));

		// Any item class other than Answer yields null here.
		return buffer_view_holder;
	}

	@Override
	protected
	void bindItemViewHolder(final RecyclerView.ViewHolder view_holder, final RvAdapter.Item item)
	{
		if(item instanceof Answer)
			bindAnswerViewHolder((AnswerViewHolder) view_holder, (Answer) item);
	}

	private
	void bindAnswerViewHolder(final AnswerViewHolder viewHolder, final Answer item)
	{
		viewHolder.textContent.setText(item.answer.answer);

		// The handler is read when the click happens, so a handler set after binding still gets
		// clicks, and with no handler a click does nothing.
		viewHolder.itemView.setOnClickListener(
			view ->
			{
				final
				ItemClickHandler handler
					= itemClickHandler;

				if(handler != null)
					handler.onClick(item);
			});
	}

	public
	void setItemClickHandler(final ItemClickHandler value)
	{
		itemClickHandler = value;
	}

	protected static final
	class AnswerViewHolder
	extends RecyclerView.ViewHolder
	{
		private static
		final
		int LAYOUT_ID = R.layout.adapter__of_answers__list_item__answer;

		private
		final
		TextView textContent;

		public
		AnswerViewHolder(final View itemView)
		{
			super(itemView);

			textContent
				= Views.findById(itemView, R.id.text__content);
	}}

	public static final
	class Answer
	implements RvAdapter.Item
	{
		public
		final
		app.providers.quizzes.Answer answer;

		public
		Answer(final app.providers.quizzes.Answer ans)
		{
			answer = ans;
		}

		@Override
		public
		long id()
		{
			// The id of the wrapped quiz answer is used unchanged as the stable list id.
			return answer.id;
		}
	}
}
