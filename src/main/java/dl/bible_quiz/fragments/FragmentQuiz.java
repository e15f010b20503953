/*
 * Runs a timed multiple-choice quiz in a fragment. A background Loader thread reads the questions,
 * answers and correct-answer ids, then hands them to the UI thread. They are stored in the
 * fragment's own arguments with the current index, score and question start time, so the whole
 * quiz state lives in that bundle and survives recreation. updateUI renders from the bundle, and a
 * looping UiTimer counts each question down. Either an answer click or a timeout advances the
 * index and opens a result dialog. That dialog's resume and dismiss messages come back through
 * handleFad7Msg, which restarts the clock and, after the last question, opens
 * FragmentResultSharing; dismissing that finishes the activity.
 */
package dl.bible_quiz.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.Rv;
import d.fad7.RvAdapter;
import d.gi3.Gi3;
import d.res.Ru;
import d.res.Threads;
import d.res.UiTimer;
import d.res.Views;

import dl.bible_quiz.D;
import dl.bible_quiz.R;
import dl.bible_quiz.adapters.AdapterOfAnswers;
import dl.bible_quiz.fragments.FragmentQuestionResult.Result;
import dl.bible_quiz.providers.Quizzes;
import dl.bible_quiz.providers.quizzes.Answer;
import dl.bible_quiz.providers.quizzes.Question;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implementing Fad7Handler lets the dialogs this fragment registers itself on with
 * addFad7Handlers(this) deliver their messages to handleFad7Msg.
 */
public final class FragmentQuiz extends BaseFragment implements Fad7Handler {
private static final String ID = "FragmentQuiz";

/**
 * These keys index this fragment's own arguments bundle, which every method here reads and writes
 * as the quiz state.
 */
private static final String EXTRA_QUESTIONS = ID+".questions";

private static final String EXTRA_ANSWERS = ID+".answers";

private static final String EXTRA_CORRECT_ANSWERS = ID+".correct_answers";

private static final String EXTRA_QUESTION_INDEX = ID+".question_index";

private static final String EXTRA_SCORE = ID+".score";

/**
 * Wall-clock millis when the current question's countdown began; while it is absent or not
 * positive the clock shows 00 and nothing times out.
 */
private static final String EXTRA_QUESTION_START_TIME = ID+".question_start_time";

/**
 * Per-question limit in millis; 40000 makes a fresh clock read 40.
 */
private static final long QUESTION_TIME_OUT = D.DEBUG? 5000L : 40000L;

private static final String TAG_OF_FRAGMENT_QUESTION_RESULT = ID+".FragmentQuestionResult";

/**
 * Key stored in the result dialog's arguments and read back in handleFad7Msg to pick the toolbar
 * colours.
 */
private static final String DIALOG_EXTRA_CORRECT = ID+".correct";

/**
 * Task ids tag the messages from the two dialogs so handleFad7Msg can tell them apart.
 */
private static final String TASK_QUESTION_COMMENT = ID+".question_comment";
private static final String TASK_RESULT = ID+".result";

private View containerLoading;
private View containerContent;
private TextView textQuestion;
private TextView textQuestionIndex;
private TextView textScore;
private TextView textClock;
private TextView textCorrectAnswers;
private TextView textWrongAnswers;
private RecyclerView recyclerViewOfAnswers;

/**
 * Each tick derives the remaining time from the stored start time. Example: started 12000 ms ago
 * gives 40000 - 12000 = 28000, shown as 28. While the result dialog is attached nothing changes,
 * so the clock freezes.
 */
private final UiTimer uiTimer = UiTimer.loop(()->{
	final Bundle args = getArguments();
	final long questionStartTime = args.getLong(EXTRA_QUESTION_START_TIME, -1L);
	if(questionStartTime <= 0L) {
		setClock(0L);
	}else if(getFragmentManager().findFragmentByTag(TAG_OF_FRAGMENT_QUESTION_RESULT) == null) {
		final long clockTime = Math.max(0L, QUESTION_TIME_OUT - (System.currentTimeMillis() - questionStartTime));
		setClock(clockTime);
		if(clockTime <= 0L) {
			// Removing the start time first sends later ticks down the first branch, so a timeout
			// is handled once per question.
			args.remove(EXTRA_QUESTION_START_TIME);
			final List<Question> questions = (List<Question>)args.getSerializable(EXTRA_QUESTIONS);
			final int questionIndex = args.getInt(EXTRA_QUESTION_INDEX);
			// The stored index can already equal the question count after the last answer, so
			// there is nothing left to time out.
			if(questionIndex < questions.size()) {
				final Question question = questions.get(questionIndex);
				incrementQuestionIndexAndCheckToShowAd();
				showFragmentQuestionResult(question, Result.TIMED_OUT);
			}
		}
	}
});

/**
 * Holds the running loader, or null when none; the compareAndSet calls ensure only the current
 * loader's results are applied.
 */
private final AtomicReference<Loader> loader = new AtomicReference<>();

@Override
public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	getContext().getTheme().applyStyle(R.style.dl_bible_quiz__theme, true);
	// Starts a loader only if none is in progress and no questions were loaded: a recreated quiz
	// keeps those in its saved arguments.
	if(getArguments().getSerializable(EXTRA_QUESTIONS) == null) startNewLoaderIfNull();
}

@Nullable
@Override
public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
	if(getShowsDialog() && !Fad7.isUsedForAlertDialog(inflater)) return null;

	final View root = inflater.inflate(R.layout.dl_bible_quiz__fragment__quiz, container, false);

	containerLoading = Views.findById(root, R.id.dl_bible_quiz__loading);
	containerContent = Views.findById(root, R.id.dl_bible_quiz__content);
	textQuestion = Views.findById(root, R.id.dl_bible_quiz__text__question);
	textQuestionIndex = Views.findById(root, R.id.dl_bible_quiz__text__question_index);
	textScore = Views.findById(root, R.id.dl_bible_quiz__text__score);
	textClock = Views.findById(root, R.id.dl_bible_quiz__text__clock);
	textCorrectAnswers = Views.findById(root, R.id.dl_bible_quiz__text__correct_answers);
	textWrongAnswers = Views.findById(root, R.id.dl_bible_quiz__text__wrong_answers);
	recyclerViewOfAnswers = Views.findById(root, R.id.dl_bible_quiz__recycler__of_answers);

	return root;
}

@Override
public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);

	final Context context = getContext();
	final AdapterOfAnswers adapter = new AdapterOfAnswers(context);
	adapter.setItemClickHandler(adapterOfAnswersItemClickHandler);
	recyclerViewOfAnswers.setLayoutManager(new LinearLayoutManager(context));
	recyclerViewOfAnswers.setAdapter(adapter);

	for(int id : new int[] { R.id.dl_bible_quiz__action__back })
		view.findViewById(id).setOnClickListener(onClickListenerOfCmdViews);
}

@Override
public void onResume() {
	updateUI();
	super.onResume();
}

@Override
public void onDestroy() {
	// Clearing the slot before interrupting makes any callback already posted by that loader fail
	// its compareAndSet, so it never writes to this fragment after destruction.
	final Loader loader = this.loader.getAndSet(null);
	if(loader != null) loader.interrupt();
	this.uiTimer.cancel();
	super.onDestroy();
}

/**
 * The callbacks are invoked on the loader thread, so they only log and post work to the UI thread.
 */
private Loader newLoader() {
	return new Loader(getContext()) {
		@Override
		protected void finished(ArrayList<Question> questions, ArrayList<ArrayList<Answer>> answers, HashMap<Long, Long> correctAnswers) {
			super.finished(questions, answers, correctAnswers);
			Log.i(D.TAG, "FragmentQuiz::finished() -> questions="+(questions != null? questions.size() : -1)+", answers="+(answers != null? answers.size() : -1)+", correct-answers="+(correctAnswers != null? correctAnswers.size() : -1));
			// The arguments are written on the UI thread, which reads them.
			updateUI(()->{
				final Bundle args = getArguments();
				args.putSerializable(EXTRA_QUESTIONS, questions);
				args.putSerializable(EXTRA_ANSWERS, answers);
				args.putSerializable(EXTRA_CORRECT_ANSWERS, correctAnswers);
				args.putInt(EXTRA_QUESTION_INDEX, 0);
				args.putInt(EXTRA_SCORE, 0);
				args.putLong(EXTRA_QUESTION_START_TIME, System.currentTimeMillis());
				setClock(QUESTION_TIME_OUT); // the full time shows at once, not at the timer's next tick
			});
		}
		@Override
		protected void failed() {
			super.failed();
			Log.i(D.TAG, "FragmentQuiz::failed()");
			updateUI(()->{});
		}
		private void updateUI(Runnable results) {
			// On the UI thread, releases the slot, stores the results and refreshes only if this
			// loader is still the current one: onDestroy clears the slot first.
			Threads.newUiHandler().post(()->{
				if(FragmentQuiz.this.loader.compareAndSet(this, null)) { results.run(); FragmentQuiz.this.updateUI(); }
			});
		}
	};
}

/**
 * Returns true only when the slot was empty; otherwise the new Loader is dropped without ever
 * starting.
 */
private boolean startNewLoaderIfNull() {
	final Loader loader = newLoader();
	if(this.loader.compareAndSet(null, loader)) {
		loader.start();
		return true;
	}
	return false;
}

/**
 * Clamps the stored index into 0..size-1, or returns -1 without questions. Example: after all 50
 * answers the index is 50, giving 49, so the last question stays on screen.
 */
private int getSafeQuestionIndex() {
	final Bundle args = getArguments();
	final List<Question> questions = (List<Question>)args.getSerializable(EXTRA_QUESTIONS);
	return (questions != null && !questions.isEmpty())?
		Math.max(0, Math.min(questions.size() - 1, args.getInt(EXTRA_QUESTION_INDEX)))
		:
		-1;
}

/**
 * The loading view stays up until all three result collections are present and there are
 * questions.
 */
private void updateUI() {
	{
		// Refreshes the activity's options menu on every UI update.
		final FragmentActivity activity = getActivity();
		if(activity != null) activity.supportInvalidateOptionsMenu();
	}

	final Bundle args = getArguments();
	final List<Question> questions = (List<Question>)args.getSerializable(EXTRA_QUESTIONS);
	final List<List<Answer>> answers = (List<List<Answer>>)args.getSerializable(EXTRA_ANSWERS);
	final Map<Long,Long> correctAnswers = (Map<Long,Long>)args.getSerializable(EXTRA_CORRECT_ANSWERS);
	final int questionIndex = getSafeQuestionIndex();
	final int score = args.getInt(EXTRA_SCORE);

	if(questions == null || questions.isEmpty() || answers == null || correctAnswers == null) {
		containerLoading.setVisibility(View.VISIBLE);
		containerContent.setVisibility(View.GONE);
	}else {
		containerLoading.setVisibility(View.GONE);
		containerContent.setVisibility(View.VISIBLE);

		textQuestion.setText(questions.get(questionIndex).question);
		// For example "3/50"; the comma flag adds grouping separators for large counts.
		textQuestionIndex.setText(String.format("%,d/%,d", (questionIndex + 1), questions.size()));
		textScore.setText(getString(R.string.dl_bible_quiz__fmt__score_x, score));
		textCorrectAnswers.setText(Integer.toString(score));
		// Every question before the stored index was answered either right or wrong. Example:
		// index 4 with score 3 gives 1 wrong; after the last of 50 answers the index is 50.
		textWrongAnswers.setText(Integer.toString(Math.min(questions.size(), args.getInt(EXTRA_QUESTION_INDEX)) - score));

		// The answers list is parallel to the questions list, so the same index selects this
		// question's choices.
		final List<Answer> questionAnswers = answers.get(questionIndex);
		final List<RvAdapter.Item> adapterData = new ArrayList<>(questionAnswers.size());
		for(Answer a : questionAnswers) adapterData.add(new AdapterOfAnswers.Answer(a));
		((AdapterOfAnswers)Rv.getAdapter(recyclerViewOfAnswers)).setData(adapterData);
	}
}

private void setClock(long value) {
	// Whole seconds, truncated: 27999 shows 27. The null check covers ticks before the view
	// exists.
	if(textClock != null) textClock.setText(String.format("%02d", (value / 1000L)));
}

private final View.OnClickListener onClickListenerOfCmdViews = (view)->{
	if(view.getId() == R.id.dl_bible_quiz__action__back) finishActivity();
};

private final AdapterOfAnswers.ItemClickHandler adapterOfAnswersItemClickHandler = new AdapterOfAnswers.ItemClickHandler() {
	@Override public void onClick(AdapterOfAnswers.Answer answer) {
		final Context context = getContext();
		final Bundle args = getArguments();
		final List<Question> questions = (List<Question>)args.getSerializable(EXTRA_QUESTIONS);
		final Map<Long,Long> correctAnswers = (Map<Long,Long>)args.getSerializable(EXTRA_CORRECT_ANSWERS);
		final int score = args.getInt(EXTRA_SCORE);
		// Uses the clamped index, so the question matches the one on screen.
		final Question question = questions.get(getSafeQuestionIndex());
		// The index is advanced before the score changes and the dialog opens; the screen itself
		// refreshes only when the dialog reports back.
		incrementQuestionIndexAndCheckToShowAd();
		// Correct when the stored correct-answer id for this question equals the clicked answer's
		// id.
		final boolean correct = (correctAnswers.get(question.id) == answer.answer.id);
		if(correct) args.putInt(EXTRA_SCORE, (score + 1));
		showFragmentQuestionResult(question, (correct? Result.CORRECT : Result.WRONG));
	}
};

private void incrementQuestionIndexAndCheckToShowAd() {
	final Context context = getContext();
	final Bundle args = getArguments();
	// Ask to show an interstitial ad after every third answered question, starting with the first one:
	final int questionIndex = args.getInt(EXTRA_QUESTION_INDEX);
	args.putInt(EXTRA_QUESTION_INDEX, (questionIndex + 1));
	if(questionIndex % 3 == 0) Gi3.sendBroadcast(context, new Intent(D.GI3_ACTION__SHOW_INTERSTITIAL_AD));
}

/**
 * The dialog text is the question's comment or, without one, a "correct answer is" line. It is
 * found by matching the correct id among the answers at this question's position; if none matches,
 * the content is null.
 */
private void showFragmentQuestionResult(Question question, Result result) {
	final String dialogContent;
	if(TextUtils.isEmpty(question.comment)) {
		final Bundle args = getArguments();
		final long correctAnswerId = ((Map<Long,Long>)args.getSerializable(EXTRA_CORRECT_ANSWERS)).get(question.id);
		String correctAnswerText = null;
		for(Answer a : ((List<List<Answer>>)args.getSerializable(EXTRA_ANSWERS)).get(
			((List<Question>)args.getSerializable(EXTRA_QUESTIONS)).indexOf(question))
			) if(a.id == correctAnswerId) {
				correctAnswerText = getString(R.string.dl_bible_quiz__fmt__correct_answer_is_x, a.answer);
				break;
			}
		dialogContent = correctAnswerText;
	}else {
		dialogContent = question.comment;
	}

	final FragmentQuestionResult fragmentQuestionResult = new FragmentQuestionResult();
	// The correct flag is stored as a plain boolean so handleFad7Msg can colour the toolbar
	// without reading the Result.
	fragmentQuestionResult.getArguments().putBoolean(DIALOG_EXTRA_CORRECT, result == Result.CORRECT);
	fragmentQuestionResult.getArguments().putSerializable(FragmentQuestionResult.EXTRA_RESULT, result);
	fragmentQuestionResult.getArguments().putString(FragmentQuestionResult.EXTRA_CONTENT, dialogContent);
	// -15: dialog resumed, -13: dialog dismissed
	fragmentQuestionResult
		.addFad7Handlers(this)
		.setTaskId(TASK_QUESTION_COMMENT)
		.setPositiveButton(R.string.dl_bible_quiz__ok)
		.setOnResumeListener(Message.obtain(null, -15))
		.setOnDismissListener(Message.obtain(null, -13))
	;
	// The fixed tag is what the timer looks up to pause the clock while this dialog is attached.
	getFragmentManager().beginTransaction().add(fragmentQuestionResult, TAG_OF_FRAGMENT_QUESTION_RESULT).commit();
}

@Override public String fad7HandlerId() {
	return super.fad7HandlerId();
}

@Override public void handleFad7Msg(Fad7 recipient, String taskId, Message msg) {
	// Messages without a task id are ignored.
	if(TextUtils.isEmpty(taskId)) return;
	switch(taskId) {
		case TASK_QUESTION_COMMENT: {
			// A resume message colours the dialog's toolbar green-or-red style by the stored
			// correct flag; the colours come from resources.
			if(msg.what == -15) {
				final Toolbar toolbar = recipient.getToolbar();
				if(toolbar != null) {
					final Context context = getContext();
					if(recipient.getArguments().getBoolean(DIALOG_EXTRA_CORRECT)) {
						toolbar.setTitleTextColor(Ru.getColor(context, R.color.dl_bible_quiz__fragment__quiz__correct_answer__foreground));
						toolbar.setBackgroundColor(Ru.getColor(context, R.color.dl_bible_quiz__fragment__quiz__correct_answer__background));
					}else {
						toolbar.setTitleTextColor(Ru.getColor(context, R.color.dl_bible_quiz__fragment__quiz__wrong_answer__foreground));
						toolbar.setBackgroundColor(Ru.getColor(context, R.color.dl_bible_quiz__fragment__quiz__wrong_answer__background));
					}
				}
			}
			else {
				// Any message other than resume refreshes the screen; only a dismiss restarts the
				// countdown below.
				updateUI();
				final Bundle args = getArguments();
				// A new start time gives the next question the full time limit from the moment the
				// dialog closes.
				if(msg.what == -13)  args.putLong(EXTRA_QUESTION_START_TIME, System.currentTimeMillis());
				final List<Question> questions = (List<Question>)args.getSerializable(EXTRA_QUESTIONS);
				final int questionIndex = args.getInt(EXTRA_QUESTION_INDEX);
				// The index reaches the question count only after the last question is answered or
				// timed out.
				if(questionIndex >= questions.size()) {
					uiTimer.cancel();
					if(msg.what == -13) {
						final FragmentResultSharing fragmentResultSharing = (FragmentResultSharing)new FragmentResultSharing()
							.addFad7Handlers(this)
							.setTaskId(TASK_RESULT)
							.setOnDismissListener(Message.obtain(null, -13))
						;
						// The shared text combines the final score and the website string.
						fragmentResultSharing.getArguments().putString(FragmentResultSharing.EXTRA_MSG_TO_SHARE, getString(R.string.dl_bible_quiz__fmt__share_score, args.getInt(EXTRA_SCORE), getString(R.string.dl_bible_quiz__about__app_website)));
						fragmentResultSharing.show(getFragmentManager());
					}
				}
			}
		} break;
		case TASK_RESULT:
			// Closing the sharing dialog ends the activity, and with it the quiz.
			if(msg.what == -13) finishActivity();
			break;
	}
}

/**
 * Loads on its own thread and reports through finished or failed, both called on that thread;
 * subclasses override them.
 */
private static class Loader extends Thread {
	private final Context context;
	private Loader(Context context) {
		this.context = context;
	}
	@Override public void run() {
		try {
			final Map<Question,Set<Answer>> questionsAndAnswers = Quizzes.loadQuestionsAndAnswers(context, null);
			final ArrayList<Question> questions = new ArrayList<>(questionsAndAnswers.size());
			final ArrayList<ArrayList<Answer>> answers = new ArrayList<>(questionsAndAnswers.size());
			// The map's iteration order sets the question order, and each answer set becomes a
			// list at the same position as its question.
			for(Map.Entry<Question,Set<Answer>> e : questionsAndAnswers.entrySet()) {
				questions.add(e.getKey());
				answers.add(new ArrayList<>(e.getValue()));
			}
			// Copying into a HashMap gives the Serializable type that finished takes and the
			// arguments bundle stores.
			finished(questions, answers, new HashMap<>(Quizzes.loadCorrectAnswers(context, questions)));
		}catch(Throwable err) {
			// Any error only logs and calls failed; the arguments stay empty, so the loading view
			// remains.
			Log.e(D.TAG, err.getMessage(), err);
			failed();
		}
	}
	protected void finished(ArrayList<Question> questions, ArrayList<ArrayList<Answer>> answers, HashMap<Long,Long> correctAnswers) { }
	protected void failed() { }
}

}
