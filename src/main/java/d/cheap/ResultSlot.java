/*
 * Callback receiving the fragment class and arguments for downloaded messages.
 */
package d.cheap;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

public interface ResultSlot {
    public void done(Class<? extends Fragment> result_fragment_class, Bundle result_fragment_args);
}
