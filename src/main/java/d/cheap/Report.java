/*
 * Kinds of event report, each holding the command Api sends.
 */
package d.cheap;

public enum Report {
    CLICK("click"),
    SHOW("show");

    protected final String cmd;

    Report(String cmd) {
        this.cmd = cmd;
    }
}
