package app.kit;

/**
 * Lets running work ask whether it should stop early.
 */
public interface Cancel
{
    /**
     * @return <code>true</code>, if a task is canceled (cancel triggered).
     */
    public boolean isCancelled();
}
