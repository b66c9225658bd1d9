package galreno.utils;

/**
 * Lets one thread block until another signals that data has arrived; wait and notify run under
 * this object's monitor.
 */
public class DataWaiter
{
    private boolean notified = false;
    public boolean isNotified() { return notified; }
    /**
     * The flag is set after notify, but both run under the lock, so a woken waiter only sees the
     * new value once this method returns.
     */
    synchronized public void notifyData()
    {
        notify();
        notified = true;
    }
    /**
     * Clears the flag before waiting, so a notifyData that ran before this call is not remembered
     * and the caller blocks until the next one.
     */
    synchronized public void waitData() throws InterruptedException
    {
        notified = false;
        wait();
    }
    /**
     * Same as waitData but gives up after timeout milliseconds; zero means wait with no limit, as
     * Object.wait defines.
     */
    synchronized public void waitData(int timeout) throws InterruptedException
    {
        notified = false;
        wait(timeout);
    }
}
