package galreno.utils;

/**
 * Lets one thread block until another signals that data has arrived; wait and notify run under
 * this object's monitor.
 */
public class DataWaiter
{
    private volatile boolean notified = false;
    public boolean isNotified() { return notified; }
    /**
     * The flag is set before notify, both under the lock, so a signal given before the waiter
     * arrives is kept for it.
     */
    synchronized public void notifyData()
    {
        notified = true;
        notifyAll();
    }
    /**
     * Returns once notifyData has run, at once when it ran before this call; a wakeup without it
     * waits on.
     */
    synchronized public void waitData() throws InterruptedException
    {
        while (!notified)
            wait();
    }
    /**
     * Same as waitData but gives up after timeout milliseconds; zero means wait with no limit, as
     * Object.wait defines.
     */
    synchronized public void waitData(int timeout) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeout;
        while (!notified)
        {
            long left = end - System.currentTimeMillis();
            if (timeout != 0 && left <= 0)
                break;
            wait(timeout == 0 ? 0 : left);
        }
    }
}
