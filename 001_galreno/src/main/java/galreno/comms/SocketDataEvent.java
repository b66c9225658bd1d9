package galreno.comms;

import java.util.EventObject;

/**
 * Progress of a length-prefixed transfer: the bytes done so far and the bytes in all.
 */
public class SocketDataEvent extends EventObject
{
    private int done;
    private int total;

    public SocketDataEvent(Object source, int done, int total)
    {
        super(source);
        this.done = done;
        this.total = total;
    }

    public int getDone()
    {
        return done;
    }

    public int getTotal()
    {
        return total;
    }
}
