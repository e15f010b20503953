/*
 * Wraps an Android Intent with a delivery kind and sends a serializable Msg through it. run stores
 * the message under a fixed extra key and then starts an activity, sends a broadcast or starts a
 * service. The receiving side reads the message back with getMsg, using the same key.
 */
package dl.app_messages;

import android.content.Context;
import android.content.Intent;

public final class MsgIntent{

    public enum Type{
        ACTIVITY, BROADCAST, SERVICE
    }

    //==============================================================================================

    private static final String ID = "8b6b89d0-7a942781-bcdcbd9f-181f24cd.MsgIntent";

    /**
     * run writes under this key and getMsg reads from it, so both sides must use this constant for
     * the lookup to match.
     */
    private static final String EXTRA_MSG = ID + ".msg";

    //------------------------------------------------------

    public final Intent intent;
    public final Type type;

    //==============================================================================================

    public static Msg getMsg(Intent intent)
    { return (Msg)intent.getSerializableExtra(EXTRA_MSG); }

    //------------------------------------------------------

    public MsgIntent(Intent intent, Type type){
        this.intent = intent;
        this.type = type;
    }

    //------------------------------------------------------

    public void run(Context context, Msg msg){
        // Writes into the wrapped intent itself, so a later run on the same object replaces the
        // earlier message.
        intent.putExtra(EXTRA_MSG, msg);

        // A null type makes this switch on an enum throw NullPointerException.
        switch (type){
            case ACTIVITY:
                context.startActivity(intent);
                break;
            case BROADCAST:
                context.sendBroadcast(intent);
                break;
            case SERVICE:
                context.startService(intent);
                break;
        }
    }
}
