/*
 * Reads the Play Store public key from the app's string resources.
 */
package app.play_store;

import android.content.Context;

import app.R;

public final class PlayStore {

    public static String getPublicKey(Context ctx){
        return ctx.getString(R.string.play_store__public_key);
    }

    private PlayStore(){
        super();
    }

}
