/*
 * Shows the outcome of one quiz question. The caller puts a Result and a content string in the
 * fragment arguments. onCreateView inflates the layout and caches the image and the two text
 * views. onViewCreated then reads the arguments and fills those views with the result's image,
 * title and content. Each Result pairs a drawable with a title string, and WRONG and TIMED_OUT
 * share the same image.
 */
package dl.bible_quiz.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import d.fad7.Fad7;
import d.res.Views;

import dl.bible_quiz.R;

public final class FragmentQuestionResult extends BaseFragment {

    public enum Result{

        CORRECT(R.drawable.dl_bible_quiz__fragment__quiz__correct_question,
                R.string.dl_bible_quiz__correct),

        WRONG(R.drawable.dl_bible_quiz__fragment__quiz__wrong_question,
                R.string.dl_bible_quiz__wrong),

        TIMED_OUT(R.drawable.dl_bible_quiz__fragment__quiz__wrong_question,
                R.string.dl_bible_quiz__text__timed_out);

        //------------------------------------------------------

        private final int imageRes;
        private final int titleRes;

        //------------------------------------------------------

        Result(int imageRes, int titleRes){
            this.imageRes = imageRes;
            this.titleRes = titleRes;
        }

        //------------------------------------------------------

        private static Result defaultOr(Result orValue){
            // A missing result falls back to WRONG, so a fragment given no EXTRA_RESULT shows the
            // wrong-answer image and title.
            if(orValue == null)
                orValue = WRONG;
            return orValue;
        }
    }

    //==============================================================================================

    private static final String ID = "FragmentQuestionResult";

    //------------------------------------------------------

    public static final String EXTRA_RESULT = ID + ".result";
    public static final String EXTRA_CONTENT = ID + ".content";

    //------------------------------------------------------

    private ImageView image;
    private TextView textTitle;
    private TextView textContent;

    //==============================================================================================

    public FragmentQuestionResult(){}

    //------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When shown as a dialog but not inflating for an alert dialog, no view is made.
        // onViewCreated then does not run, so the view fields are never touched while null.
        if(getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater))
            return null;

        View view = inflater.inflate(R.layout.dl_bible_quiz__fragment__question_result, container, false);

        image = Views.findById(view, R.id.dl_bible_quiz__img);
        textTitle = Views.findById(view, R.id.dl_bible_quiz__text__title);
        textContent = Views.findById(view, R.id.dl_bible_quiz__text__content);

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Arguments must be set before the fragment is shown; without them the next line throws
        // NullPointerException.
        Bundle args = getArguments();

        Result result = Result.defaultOr((Result) args.getSerializable(EXTRA_RESULT));
        // Missing content gives null, which leaves the content text view empty.
        String content = args.getString(EXTRA_CONTENT);

        image.setImageResource(result.imageRes);
        textTitle.setText(result.titleRes);
        textContent.setText(content);
    }
}
