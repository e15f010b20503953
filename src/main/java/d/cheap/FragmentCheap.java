/*
 * Shows one downloaded message set as an image, a title, a subtitle and a button that opens a URI.
 * Api builds its arguments through new_args, and onCreateView binds the views before onViewCreated
 * fills them. Each time the view is created a show report is sent, and each button press that
 * opens its URI sends a click report. The message set is chosen by matching the device language
 * against the map keys.
 */
package d.cheap;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public final class FragmentCheap extends Fragment {
    private static final String ID = D.TAG + ".FragmentCheap";

    /**
     * The map is stored with putSerializable, which works because HashMap, HashSet and Msg are all
     * Serializable.
     */
    private static final String EXTRA_MESSAGES = ID + ".EXTRA_MESSAGES";// must be Serializable

    public static Bundle new_args(HashMap<String, HashSet<Msg>> messages) {
        Bundle r = new Bundle();

        r.putSerializable(EXTRA_MESSAGES, messages);

        return r;
    }

    private SimpleDraweeView drawee;
    private TextView text__title;
    private TextView text__subtitle;
    private Button cmd__main;

    @SuppressWarnings("SwitchIntDef")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View r = inflater.inflate(R.layout.d_cheap__fragment__cheap, container, false);

        drawee = r.findViewById(R.id.d_cheap__drawee);

        text__title = r.findViewById(R.id.d_cheap__text__title);

        text__subtitle = r.findViewById(R.id.d_cheap__text__subtitle);

        cmd__main = r.findViewById(R.id.d_cheap__cmd__main);

        return r;
    }

    @SuppressWarnings("SwitchIntDef")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // Sent on every view creation, including after a configuration change.
            Api.start_thread_to_send_report(getContext(), Report.SHOW);

            HashSet<Msg> messages = find_best_messages();

            if (messages != null) {
                for (Msg m : messages) {
                    switch (m.kind) {
                        case ICON_URI: {
                            drawee.setImageURI(m.text);
                        }
                        break;

                        case TITLE: {
                            text__title.setText(m.text);
                        }
                        break;

                        case SUBTITLE: {
                            text__subtitle.setText(m.text);
                        }
                        break;

                        case MAIN_COMMAND: {
                            cmd__main.setText(m.text);
                        }
                        break;

                        case MAIN_COMMAND_URI: {
                            // The listener opens the URI first; if startActivity throws, no click
                            // report is sent.
                            cmd__main.setOnClickListener((View v) -> {
                                try {
                                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(m.text)));

                                    Api.start_thread_to_send_report(getContext(), Report.CLICK);
                                } catch (Throwable e) {
                                    D.log_err(e.getMessage());
                                }
                            });
                        }
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            D.log_err(e.getMessage());
        }
    }

    @SuppressWarnings({"ConstantConditions", "unchecked"})
    private HashSet<Msg> find_best_messages() {
        try {
            HashMap<String, HashSet<Msg>> messages = (HashMap<String, HashSet<Msg>>) ((getArguments() == null) ? null : getArguments().getSerializable(EXTRA_MESSAGES));

            if ((messages == null) || messages.isEmpty()) return null;

            String language = Locale.getDefault().getLanguage();

            HashSet<Msg> r = null;

            for (String key : messages.keySet()) {
                if (key.equalsIgnoreCase(language)) {
                    return messages.get(key);
                }

                // match the language part of tags like "zh-CN" or "zh_CN"
                char[] pats = new char[]{'-', '_',};
                for (char pat : pats) {
                    int i = key.indexOf(pat);

                    // i > 0 makes sure a key that starts with the separator is never matched on an
                    // empty prefix.
                    if (i > 0) {
                        if (language.equalsIgnoreCase(key.substring(0, i))) {
                            return messages.get(key);
                        }
                    }
                }

                if (key.equalsIgnoreCase(Locale.ENGLISH.getLanguage()) || key.equalsIgnoreCase("en")) {
                    r = messages.get(key);
                }
            }

            // The map is known to be non-empty here, so next() cannot fail.
            return (r != null) ? r : messages.values().iterator().next();
        } catch (Throwable e) {
            D.log_err(e.getMessage());
        }

        return null;
    }
}
