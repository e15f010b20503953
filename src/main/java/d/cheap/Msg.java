package d.cheap;

import java.io.Serializable;

@SuppressWarnings({"WeakerAccess", "unused"})
public final class Msg implements Serializable {
    // Instances travel serialized inside the fragment arguments Bundle.
    private static final long serialVersionUID = 0l;

    public enum Kind {
        ICON_URI,// "icon-uri"
        TITLE,// "title"
        SUBTITLE,// "subtitle"
        MAIN_COMMAND,// "main-command"
        MAIN_COMMAND_URI,// "main-command-uri"
    }

    public final Kind kind;

    public final String text;

    protected Msg(Kind kind, String text) {
        super();

        this.kind = kind;

        this.text = text;
    }

    @Override
    public int hashCode() {
        // Only the kind is hashed, matching equals. A null kind hashes to 0.
        return (kind == null) ? 0 : kind.ordinal();
    }

    // messages are equal by kind only, so a set holds at most one message per kind
    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;

        if (obj.getClass() != Msg.class) return false;

        Msg op = (Msg) obj;

        if ((kind == null) && (op.kind == null)) return true;

        if ((kind != null) && (op.kind != null)) return kind.equals(op.kind);

        return false;
    }
}
