package mil.bravinix.fnmoc.commons;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #construct()} on a thread of its own, off the Swing event thread, and then
 * {@link #finished()} on the event thread once construct has returned.
 */
public abstract class SwingWorker {

    private Object value;

    private final Thread thread;

    /**
     * Creates the worker; nothing runs until {@link #start()} is called.
     */
    public SwingWorker() {
        final Runnable doFinished = new Runnable() {
            public void run() {
                finished();
            }
        };
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    value = construct();
                }
                finally {
                    SwingUtilities.invokeLater(doFinished);
                }
            }
        }, "SwingWorker");
    }

    /**
     * Does the work; runs on the worker thread.
     *
     * @return the result of the work, or null
     */
    public abstract Object construct();

    /**
     * Called on the event thread after construct has returned. Does nothing unless overridden.
     */
    public void finished() {
    }

    /**
     * @return the value construct returned, or null while it has not returned
     */
    protected Object getValue() {
        return value;
    }

    /**
     * Starts the worker thread.
     */
    public void start() {
        thread.start();
    }
}
