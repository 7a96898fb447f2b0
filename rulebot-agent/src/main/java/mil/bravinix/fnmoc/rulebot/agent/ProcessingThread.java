package mil.bravinix.fnmoc.rulebot.agent;

import java.util.LinkedList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread that runs scheduled work in the order it was scheduled. Scheduling null says that no more
 * work will come: the thread ends once the work queued before it has run.
 */
public class ProcessingThread extends Thread {

    private final LinkedList<Runnable> queue = new LinkedList<Runnable>();

    private boolean done = false;

    private Log logger = LogFactory.getLog(getClass());

    /**
     * @param name name of the thread
     */
    public ProcessingThread(String name) {
        super(name);
    }

    /**
     * Queues work to run on this thread.
     *
     * @param work the work to run, or null when no more will come
     */
    public synchronized void schedule(Runnable work) {
        if (work == null) {
            done = true;
        } else {
            queue.addLast(work);
        }
        notifyAll();
    }

    /**
     * Runs the queued work until null has been scheduled and the queue is empty.
     */
    public void run() {
        while (true) {
            Runnable work;
            synchronized (this) {
                while (queue.isEmpty() && !done) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        logger.debug(getName() + ": interrupted while waiting for work");
                    }
                }
                if (queue.isEmpty()) {
                    return;
                }
                work = queue.removeFirst();
            }
            try {
                work.run();
            } catch (RuntimeException e) {
                logger.error(getName() + ": " + e, e);
            }
        }
    }
}
