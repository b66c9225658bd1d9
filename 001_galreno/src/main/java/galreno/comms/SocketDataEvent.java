package galreno.comms;

import java.util.EventObject;

/**
 * Progress of a length-prefixed transfer, given the bytes done so far and the bytes in all.
 */
public class SocketDataEvent extends EventObject
{
    public SocketDataEvent(Object source, int done, int total)
    {
        // EventObject keeps only the source, for getSource; a null source throws
        // IllegalArgumentException.
        super(source);
    }
}
