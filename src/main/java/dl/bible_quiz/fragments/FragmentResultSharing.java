/*
 * Shows a short list of command buttons after a quiz, one per Cmd constant. The message to share
 * arrives in the arguments under EXTRA_MSG_TO_SHARE and is passed to the adapter when the view is
 * created. Sharing opens an ACTION_SEND plain-text intent, while rating sends a broadcast. Every
 * click dismisses the fragment, which FragmentQuiz handles through the dismiss listener it sets.
 */
package dl.bible_quiz.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import d.fad7.fragments.RecyclerViewFragment;
import d.gi3.Gi3;
import d.res.Views;

import dl.bible_quiz.D;
import dl.bible_quiz.R;

public final class FragmentResultSharing extends RecyclerViewFragment {
private static final String ID = "FragmentResultSharing";

/**
 * Arguments key for the text that the share command sends.
 */
public static final String EXTRA_MSG_TO_SHARE = ID+".msg_to_share";

public FragmentResultSharing() { super(); }

@Override protected int getLayoutResourceId() { return R.layout.fad7_f5f48ccd__fragment__recycler_view__wrap_content_height; }

@Override public void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); }

@Override public void onViewCreated(View view, Bundle savedInstanceState) {
	super.onViewCreated(view, savedInstanceState);

	final Context context = getContext();
	final Bundle args = getArguments();
	setAdapter(new AdapterOfCommands(
		context, this,
		args.getString(EXTRA_MSG_TO_SHARE)
	));
}

/**
 * The order of the constants is the order of the buttons on screen.
 */
private static enum Cmd {
	SHARE_SCORE(R.string.dl_bible_quiz__text__share_score),
	RATE_APP(R.string.dl_bible_quiz__text__rate_us);
	private final @StringRes int titleRes;
	private Cmd(@StringRes int titleRes) { this.titleRes = titleRes; }
}

private static final class AdapterOfCommands extends RecyclerView.Adapter<AdapterOfCommands.ViewHolder> {
	private final Context context;
	private final FragmentResultSharing fragmentResultSharing;
	private final String msgToShare;
	private final Cmd[] cmdList;

	public AdapterOfCommands(Context context, FragmentResultSharing fragmentResultSharing, String msgToShare) {
		this.context = context;
		this.fragmentResultSharing = fragmentResultSharing;
		this.cmdList = Cmd.values();
		this.msgToShare = msgToShare;
		setHasStableIds(true);
	}

	@Override public int getItemCount() { return cmdList.length; }

	/**
	 * Stable ids come from each constant's hashCode, which stays fixed for the life of the
	 * process.
	 */
	@Override public long getItemId(int position) { return cmdList[position].hashCode(); }

	@Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(ViewHolder.LAYOUT_ID, parent, false)); }

	@Override public void onBindViewHolder(ViewHolder holder, int position) {
		final Cmd command = cmdList[position];
		holder.cmdButton.setText(command.titleRes);
		// Any error from the action, such as no app accepting the share intent, is logged. The
		// dialog is dismissed either way.
		holder.cmdButton.setOnClickListener((view)->{
			try {
				switch(command) {
					case SHARE_SCORE:
						// The intent is started directly, without a chooser.
						fragmentResultSharing.startActivity(
							new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msgToShare)
						);
						break;
					case RATE_APP:
						Gi3.sendBroadcast(context, new Intent(D.GI3_ACTION__RATE_APP));
						break;
				}
			}catch(Throwable err) {
				Log.e(D.TAG, err.getMessage(), err);
			}
			fragmentResultSharing.dismiss();
		});
	}

	protected static final class ViewHolder extends RecyclerView.ViewHolder {
		/**
		 * The item layout must contain a Button with id dl_bible_quiz__cmd for the constructor's
		 * lookup.
		 */
		private static final @LayoutRes int LAYOUT_ID = R.layout.dl_bible_quiz__adapter__of_commands__list_item__cmd;
		private final Button cmdButton;

		public ViewHolder(View itemView) {
			super(itemView);
			this.cmdButton = Views.findById(itemView, R.id.dl_bible_quiz__cmd);
		}
	}
}

}
