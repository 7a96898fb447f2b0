package mil.bravinix.fnmoc.rulebot.agent;

import javax.swing.DefaultListModel;

/**
 * A download session for one server subscription. It carries per-subscription totals, progress
 * observers and a list model of messages.
 */
public interface DataSessionInterface {

    /**
     * The three lifecycle states are negative, while the outcomes FAIL (0) and SUCCESS (1) are
     * not. The two groups can never share a value.
     */
    int RUNNING = -3;
    int REQUESTED = -2;
    int INITIAL = -1;
    int FAIL = 0;
    int SUCCESS = 1;

    /**
     * Starts downloading data from the server associated with this data session
     * (the whole point of this thing!).
     */
    void start();

    /**
     * Terminates the current download data session.
     */
    void terminate();
    
    /**
     * Retrieves the configuration for the server associated with this data session.
     *
     * @return the server configuration for this data session.
     */
    ServerConfiguration getServer();

    /**
     * Retrieves the user-friendly name of this data session.
     *
     * @return the name of the data session.
     */
    String getName();

    /**
     * Retrieves the state of the data session.
     *
     * @return the state of the data session.
     */
    int getState();

    /**
     * Retrieves the customer ID as a string from the subscription information.
     *
     * @return the customer ID string
     */
    String getCustomerId();

    /**
     * Retrieves the subscription ID as a string from the subscription information.
     *
     * @return the subscription ID string
     */
    String getSubscriptionId();

    /**
     * Retrieves the user login name of the recipient.
     *
     * @return the user login name of the recipient
     */
    String getLoginName();

    /**
     * Retrieves the area of interest name from the subscription information.
     *
     * @return the area of interest name string
     */
    String getAoiName();

    /**
     * Retrieves the subscription name from the subscription information.
     *
     * @return the subscription name string
     */
    String getSubscriptionName();

    /**
     * Retrieves the number of files downloaded by this subscription.
     *
     * @return the number of files downloaded by this subscription.
     */
    int getFileCount();

    /**
     * Retrieves the number of bytes downloaded by this subscription.
     *
     * @return the number of bytes downloaded by this subscription.
     */
    long getByteCount();

    /**
     * Retrieves the total time taken to download data by this subscription.
     *
     * @return the total time taken to download data by this subscription.
     */
    long getTotalTime();

    /**
     * Registers an observer to send notifications on download progress.
     *
     * @param observer the download observer to register.
     */
    void registerObserver(DownloadObserver observer);

    /**
     * Removes an observer from the data session.
     *
     * @param observer the download observer to remove.
     */
    void removeObserver(DownloadObserver observer);

    /**
     * Retrieves a list model for messages about this subscription.
     *
     * @return the list model for messages about this subscription.
     */
    DefaultListModel getMessageModel();

    /**
     * Sets a list model for messages about this subscription.
     *
     * @param model the model for messages about this subscription.
     */
    void setMessageModel(DefaultListModel model);

}
