package galreno.comms;

import java.util.EventListener;

/**
 * Told of what happens on a CombinedSocketIO; getSocketListeners gives the listener list that the
 * socket fires to, as class and listener pairs.
 */
public interface SocketDataEventListener extends EventListener
{
    /**
     * The array alternates classes and listeners, so it always has an even length.
     */
    public Object[] getSocketListeners();

    public void connectOccured();

    public void disconnectOccured();

    public void writeOccured(String data);

    public void receiveDataOccurred(SocketDataEvent e);

    public void sendDataOccurred(SocketDataEvent e);

    public void progressOccurred(String progDesc, int progValue);
}
