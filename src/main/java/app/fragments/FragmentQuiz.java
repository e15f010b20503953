/*
 * Runs a multiple-choice quiz whose questions, answers, correct-answer map, current index and
 * score all live in the fragment's arguments, so a recreated fragment resumes where it was. A
 * background Loader thread fills those arguments once, and updateUI redraws from them on every
 * change. Tapping an answer scores it, moves the index forward and opens a Fad7 dialog with the
 * question's comment. The dialog's resume message colours its toolbar, and its other messages
 * redraw the quiz. The loader slot is shared by the menu, the loader callbacks and onDestroy, and
 * at most one started loader sits in it.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.App;
import app.R;
import app.activities.AdActivity;
import app.adapters.AdapterOfAnswers;
import app.providers.Quizzes;
import app.providers.quizzes.Answer;
import app.providers.quizzes.Question;

import d.fad7.Fad7;
import d.fad7.Fad7Handler;
import d.fad7.Rv;
import d.fad7.RvAdapter;
import d.res.Ru;
import d.res.Threads;
import d.res.Views;

import dl.ad_settings.AdPlace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public final class FragmentQuiz extends BaseFragment implements Fad7Handler {
	private final static String
			ID = "e9dfada1-c6f6e090-a2ef5b64-8ccf28bb.FragmentQuiz",
			EXTRA_QUESTIONS = ID + ".questions",
			EXTRA_ANSWERS = ID + ".answers",
			EXTRA_CORRECT_ANSWERS = ID + ".correct_answers",
			EXTRA_SCORE = ID + ".score",
			EXTRA_QUESTION_INDEX = ID + ".question_index",
			DIALOG_EXTRA_CORRECT = ID + ".correct",
			TASK_QUESTION_COMMENT = ID + ".question_comment";
	/**
	 * Holds the running loader, or null when none runs; the "new" menu item is visible only while
	 * this is null.
	 */
	private final AtomicReference<Loader> loader = new AtomicReference<>();
	private final AdapterOfAnswers.ItemClickHandler adapterOfAnswersItemClickHandler = new AdapterOfAnswers.ItemClickHandler() {
		// Counts taps that moved to a following question, in an AdActivity; every third such tap
		// (3, 6, 9…) shows an interstitial ad.
		private int clickCount = 0;

		@Override
		public void onClick(AdapterOfAnswers.Answer item) {
			Context context = getContext();
			Bundle arguments = getArguments();
			//noinspection unchecked
			List<Question> questions = (List<Question>) arguments.getSerializable(EXTRA_QUESTIONS);
			//noinspection unchecked
			Map<Long, Long> correctAnswers = (Map<Long, Long>) arguments.getSerializable(EXTRA_CORRECT_ANSWERS);
			int index = getSafeQuestionIndex();
			int score = arguments.getInt(EXTRA_SCORE);
			Question question = questions.get(index);
			// On the last question the index is not advanced, so the same question is drawn again
			// after the dialog.
			if (index < questions.size() - 1) {
				// The index is advanced before the dialog opens, but the screen changes only when
				// the dialog's dismiss message triggers updateUI.
				arguments.putInt(EXTRA_QUESTION_INDEX, index + 1);
				FragmentActivity activity = getActivity();
				if (activity instanceof AdActivity) {
					if (++clickCount % 3 == 0) {
						((AdActivity) activity).showInterstitialAd(AdPlace.QUIZ_INTERSTITIAL, null);
					}
				}
			}
			// The map goes from question id to the id of its correct answer.
			boolean correct = correctAnswers.get(question.id) == item.answer.id;
			if (correct) {
				arguments.putInt(EXTRA_SCORE, score + 1);
			}
			Fad7 dialog = new Fad7();
			dialog.getArguments().putBoolean(DIALOG_EXTRA_CORRECT, correct);
			dialog.addFad7Handlers(FragmentQuiz.this)
					.setTaskId(TASK_QUESTION_COMMENT)
					.setUseToolbarForTitle(true)
					.setTitle(correct ? R.string.correct : R.string.wrong)
					.setMessage(question.comment)
					.setPositiveButton(R.string.ok)
					.setOnResumeListener(Message.obtain(null, -15))
					.setOnDismissListener(Message.obtain(null, -13))
					.show(getFragmentManager());
		}
	};

	private View containerLoading, containerContent;
	private TextView textQuestion, textQuestionIndex, textScore;
	private RecyclerView recyclerViewOfAnswers;

	@SuppressWarnings("ConstantConditions")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Set before super.onCreate so the ad place is already in the arguments when the base
		// class's onCreate runs.
		getArguments().putSerializable(AdFragment.EXTRA_AD_PLACE, AdPlace.NATIVE_QUIZ);
		super.onCreate(savedInstanceState);
		// A recreated fragment whose arguments already hold the loaded quiz keeps its questions,
		// index and score.
		if (null == getArguments().getSerializable(EXTRA_QUESTIONS)) {
			startNewLoaderIfNull();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// When shown as a dialog, a view is built only if isUsedForAlertDialog accepts this
		// inflater; otherwise no view is returned.
		if (getShowsDialog() && !isUsedForAlertDialog(inflater)) {
			return null;
		}
		View rootView = inflater.inflate(R.layout.fragment__quiz, container, false);
		containerLoading = Views.findById(rootView, R.id.loading);
		containerContent = Views.findById(rootView, R.id.content);
		textQuestion = Views.findById(rootView, R.id.text__question);
		textQuestionIndex = Views.findById(rootView, R.id.text__question_index);
		textScore = Views.findById(rootView, R.id.text__score);
		recyclerViewOfAnswers = Views.findById(rootView, R.id.recycler__of_answers);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Context context = getContext();
		AdapterOfAnswers adapter = new AdapterOfAnswers(context);
		adapter.setItemClickHandler(adapterOfAnswersItemClickHandler);
		// Answers are laid out two per row.
		recyclerViewOfAnswers.setLayoutManager(new GridLayoutManager(context, 2));
		recyclerViewOfAnswers.setAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment__quiz, menu);
		MenuItem menuItemCheckForNewQuestions = menu.findItem(R.id.action__new);
		if (null != menuItemCheckForNewQuestions) {
			// Hidden while a load runs, so a second reload cannot be requested until the current
			// loader clears the slot.
			menuItemCheckForNewQuestions.setVisible(null == loader.get());
		}
	}

	@SuppressWarnings({"ConstantConditions", "SimplifiableIfStatement"})
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action__new: {
				Bundle arguments = getArguments();
				// Clearing every quiz key makes updateUI show the loading view until the new
				// loader stores a fresh quiz with index and score back at 0.
				for (String key : new String[]{
						EXTRA_QUESTIONS,
						EXTRA_ANSWERS,
						EXTRA_CORRECT_ANSWERS,
						EXTRA_SCORE,
						EXTRA_QUESTION_INDEX
				}) {
					arguments.remove(key);
				}
				updateUI();
				startNewLoaderIfNull();
				return true;
			}
			default: {
				return false;
			}
		}
	}

	@Override
	public void onResume() {
		// Runs before super.onResume so the views match the arguments, which may have changed
		// while paused, such as a score bumped before the dialog closed.
		updateUI();
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Emptying the slot first means the interrupted loader's own compareAndSet finds nothing
		// to clear, and a later request can start a new loader.
		Loader loader = this.loader.getAndSet(null);
		if (null != loader) {
			loader.interrupt();
		}
		super.onDestroy();
	}

	private Loader newLoader() {
		// Both callbacks run on the loader thread; the arguments and the UI are updated on the main
		// thread, and only while the fragment is still added.
		return new Loader(getContext()) {
			@SuppressWarnings("ConstantConditions")
			@Override
			protected void finished(
					ArrayList<Question> questions,
					ArrayList<ArrayList<Answer>> answers,
					HashMap<Long, Long> correctAnswers
			) {
				super.finished(questions, answers, correctAnswers);
				Threads.newUiHandler().post(() -> {
					if (!FragmentQuiz.this.isAdded()) {
						return;
					}
					Bundle arguments = getArguments();
					arguments.putSerializable(EXTRA_QUESTIONS, questions);
					arguments.putSerializable(EXTRA_ANSWERS, answers);
					arguments.putSerializable(EXTRA_CORRECT_ANSWERS, correctAnswers);
					arguments.putSerializable(EXTRA_QUESTION_INDEX, 0);
					arguments.putSerializable(EXTRA_SCORE, 0);
				});
				updateUI();
			}

			@Override
			protected void failed() {
				super.failed();
				updateUI();
			}

			private void updateUI() {
				// Clears the slot only if it still holds this loader, leaving any newer loader
				// untouched. Posted after the arguments above, so it draws the stored quiz; a fragment
				// destroyed meanwhile (the load does not stop on interrupt) is not drawn.
				FragmentQuiz.this.loader.compareAndSet(this, null);
				Threads
						.newUiHandler()
						.post(() -> {
							if (FragmentQuiz.this.isAdded()) {
								FragmentQuiz.this.updateUI();
							}
						});
			}
		};
	}

	private boolean startNewLoaderIfNull() {
		// A loader is built on every call but started only if the slot was empty; otherwise it is
		// dropped unstarted and the running one is kept.
		Loader l = newLoader();
		if (loader.compareAndSet(null, l)) {
			l.start();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns -1 when no questions are stored; otherwise it clamps the stored index into range,
	 * for example 12 becomes 9 with 10 questions, and an absent index reads as 0.
	 */
	private int getSafeQuestionIndex() {
		int result = -1;
		Bundle arguments = getArguments();
		//noinspection unchecked
		List<Question> questions = (List<Question>) arguments.getSerializable(EXTRA_QUESTIONS);
		if (null != questions && !questions.isEmpty()) {
			result = arguments.getInt(EXTRA_QUESTION_INDEX);
			result = Math.max(0, Math.min(questions.size() - 1, result));
		}
		return result;
	}

	@SuppressWarnings({"ConstantConditions", "unchecked"})
	private void updateUI() {
		FragmentActivity activity = getActivity();
		if (null != activity) {
			// Rebuilds the menu so the "new" item follows whether a loader is running.
			activity.supportInvalidateOptionsMenu();
		}
		Bundle arguments = getArguments();
		List<Question> questions = (List<Question>) arguments.getSerializable(EXTRA_QUESTIONS);
		List<List<Answer>> answers = (List<List<Answer>>) arguments.getSerializable(EXTRA_ANSWERS);
		Map<Long, Long> correctAnswers = (Map<Long, Long>) arguments.getSerializable(EXTRA_CORRECT_ANSWERS);
		int index = getSafeQuestionIndex();
		int score = arguments.getInt(EXTRA_SCORE);
		// The loading view stays up until all three collections are present and hold a question.
		if (index >= 0 && null != answers && null != correctAnswers) {
			containerLoading.setVisibility(View.GONE);
			containerContent.setVisibility(View.VISIBLE);
			Question question = questions.get(index);
			// Answers are stored in a list that runs parallel to the questions, so the same index
			// picks this question's answer list.
			List<Answer> answerList = answers.get(index);
			textQuestion.setText(question.question);
			// Shows the position counted from one, such as "3/10"; the %,d format adds grouping
			// separators for counts of a thousand or more.
			textQuestionIndex.setText(String.format("%,d/%,d", index + 1, questions.size()));
			textScore.setText(getString(R.string.fmt__score_x, score));
			List<RvAdapter.Item> items = new ArrayList<>(answerList.size());
			for (Answer a : answerList) {
				items.add(new AdapterOfAnswers.Answer(a));
			}
			AdapterOfAnswers adapter = (AdapterOfAnswers) Rv.getAdapter(recyclerViewOfAnswers);
			adapter.setData(items);
		} else {
			containerLoading.setVisibility(View.VISIBLE);
			containerContent.setVisibility(View.GONE);
		}
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public void handleFad7Msg(Fad7 fragment, String taskId, Message message) {
		// Messages without a task id are ignored.
		if (TextUtils.isEmpty(taskId)) {
			return;
		}
		switch (taskId) {
			case TASK_QUESTION_COMMENT: {
				// The -15 message is sent when the dialog resumes and only colours its toolbar;
				// any other message on this task, such as -13 on dismiss, redraws the quiz with
				// the advanced index and score.
				if (message.what != -15) {
					updateUI();
				} else {
					Toolbar toolbar = fragment.getToolbar();
					if (null != toolbar) {
						Context context = getContext();
						// Whether the answer was correct travels in the dialog's own arguments, so
						// it is still there after the dialog is recreated.
						boolean correct = fragment.getArguments().getBoolean(DIALOG_EXTRA_CORRECT);
						if (correct) {
							toolbar.setTitleTextColor(Ru.getColor(context,
									R.color.fragment__quiz__correct_answer__foreground));
							toolbar.setBackgroundColor(Ru.getColor(context,
									R.color.fragment__quiz__correct_answer__background));
						} else {
							toolbar.setTitleTextColor(Ru.getColor(context,
									R.color.fragment__quiz__wrong_answer__foreground));
							toolbar.setBackgroundColor(Ru.getColor(context,
									R.color.fragment__quiz__wrong_answer__background));
						}
					}
				}
				break;
			}
		}
	}

	@SuppressWarnings("MismatchedQueryAndUpdateOfCollection")
	private static class Loader extends Thread {
		private final Context context;

		private Loader(Context context) {
			this.context = context;
		}

		@SuppressWarnings("ConstantConditions")
		@Override
		public void run() {
			try {
				// Each map entry yields one question and its answers at the same position in both
				// lists, which keeps the lists parallel in the iteration order of the returned
				// map.
				Map<Question, Set<Answer>> questionsAndAnswers = Quizzes
						.loadQuestionsAndAnswers(context, null);
				ArrayList<Question> questions = new ArrayList<>(questionsAndAnswers.size());
				ArrayList<ArrayList<Answer>> answers = new ArrayList<>(questionsAndAnswers.size());
				for (Map.Entry<Question, Set<Answer>> pair : questionsAndAnswers.entrySet()) {
					questions.add(pair.getKey());
					answers.add(new ArrayList<>(pair.getValue()));
				}
				// The correct answers are looked up for the questions just collected and copied
				// into a HashMap so they can be stored as a Serializable argument.
				finished(questions, answers, new HashMap<>(Quizzes.loadCorrectAnswers(context, questions)));
			} catch (Throwable e) {
				Log.e(App.TAG, e.getMessage(), e);
				failed();
			}
		}

		/**
		 * These hooks do nothing here; newLoader overrides them to store the result and refresh
		 * the fragment.
		 */
		protected void finished(
				@SuppressWarnings("UnusedParameters") ArrayList<Question> questions,
				@SuppressWarnings("UnusedParameters") ArrayList<ArrayList<Answer>> answers,
				@SuppressWarnings("UnusedParameters") HashMap<Long, Long> correctAnswers
		) { }

		protected void failed() { }
	}
}
