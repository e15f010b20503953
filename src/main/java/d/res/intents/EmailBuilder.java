package d.res.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import d.res.D;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Opens an e-mail app with recipients and subject filled in.
 */
public class EmailBuilder extends ActivityBuilder {
    public EmailBuilder(Context context) {
        super(context, new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
    }

    public EmailBuilder addRecipients(String... recipients) {
        final String[] old = getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL);
        final List<String> all = new ArrayList<>();
        if (old != null)
            all.addAll(Arrays.asList(old));
        all.addAll(Arrays.asList(recipients));
        getIntent().putExtra(Intent.EXTRA_EMAIL, all.toArray(new String[0]));
        return this;
    }

    public EmailBuilder setSubject(String subject) {
        getIntent().putExtra(Intent.EXTRA_SUBJECT, subject);
        return this;
    }

    /**
     * Without an e-mail app nothing starts, and that is only logged.
     */
    @Override
    public void start() {
        try {
            super.start();
        } catch (ActivityNotFoundException e) {
            Log.e(D.TAG, e.getMessage(), e);
        }
    }
}
