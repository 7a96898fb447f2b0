package mil.bravinix.fnmoc.rulebot.agent;

/**
 * Callback that a data session notifies for each file it has downloaded.
 */
public interface DownloadObserver {

    /**
     * Called once a file has been received.
     *
     * @param session   the data session that received the file
     * @param byteCount number of bytes in the file
     * @param time      milliseconds the download took
     */
    void fileReceived(DataSessionInterface session, long byteCount, long time);
}
