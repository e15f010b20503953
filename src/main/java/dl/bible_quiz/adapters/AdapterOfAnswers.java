/*
 * Shows quiz answers in a RecyclerView list. Each provider Answer is wrapped in an item whose
 * stable id is that answer's id. The base adapter asks for a holder by item class and then binds
 * it. Binding sets the answer text and a click listener that forwards the wrapped item to the
 * handler.
 */
package dl.bible_quiz.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import d.fad7.RvAdapter;
import d.res.Views;

import dl.bible_quiz.R;

public final class AdapterOfAnswers extends BaseListAdapter {

    public interface ItemClickHandler{
        void onClick(@NonNull AdapterOfAnswers.Answer item);
    }

    //==============================================================================================

    private static final String ID = "AdapterOfAnswers";

    //------------------------------------------------------

    private AdapterOfAnswers.ItemClickHandler itemClickHandler;

    //==============================================================================================

    protected static final class AnswerViewHolder extends RecyclerView.ViewHolder{

        private static final int LAYOUT_ID =
                R.layout.dl_bible_quiz__adapter__of_answers__list_item__answer;

        //------------------------------------------------------

        private final TextView textContent;

        public AnswerViewHolder(View view) {
            super(view);

            textContent = Views.findById(view, R.id.dl_bible_quiz__text__content);
        }
    }

    //==============================================================================================

    public static final class Answer implements RvAdapter.Item {

        /**
         * Fully qualified because this nested class shares the simple name Answer with the
         * provider type it wraps.
         */
        public final dl.bible_quiz.providers.quizzes.Answer answer;

        //------------------------------------------------------

        public Answer(dl.bible_quiz.providers.quizzes.Answer answer){
            this.answer = answer;
        }

        //------------------------------------------------------

        @Override
        public long id() {
            // Stable ids are enabled in the constructor, so this provider id is what identifies
            // the row; answer ids should be unique within one list.
            return answer.id;
        }
    }

    //==============================================================================================

    public AdapterOfAnswers(Context context){
        super(context);

        setHasStableIds(true);
    }

    //------------------------------------------------------

    @Override
    protected RecyclerView.ViewHolder makeItemViewHolder(ViewGroup parent, @NonNull Class<? extends RvAdapter.Item> viewType){
        // The base adapter passes the item class as the view type, so only Answer items get a
        // holder and any other class yields null.
        if(viewType == Answer.class)
            return new AnswerViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(AnswerViewHolder.LAYOUT_ID, parent, false));
        return null;
    }

    @Override
    protected void bindItemViewHolder(RecyclerView.ViewHolder holder, @NonNull RvAdapter.Item item){
        // The instanceof check guards both casts; items of other classes are left unbound.
        if(item instanceof Answer) bindAnswerViewHolder((AnswerViewHolder)holder, (Answer)item);
    }

    private void bindAnswerViewHolder(AnswerViewHolder holder, Answer item){
        holder.textContent.setText(item.answer.answer);
        // The handler is read when the click happens, not at bind time. setItemClickHandler
        // therefore also affects rows already shown, and a null handler makes clicks do nothing.
        holder.itemView.setOnClickListener(v -> {

            if(itemClickHandler != null)
                itemClickHandler.onClick(item);
        });
    }

    //------------------------------------------------------

    public void setItemClickHandler(ItemClickHandler itemClickHandler) {
        this.itemClickHandler = itemClickHandler;
    }
}
