package SOLDATIA.events;

import java.util.EventListener;

/**
 * Both callbacks receive the same event type; the percentage comes from getPerc.
 */
public interface progressEventListener extends EventListener {

    /**
     * Listens for a populateDataOccurred event
     * @param evt The event object
     */
    public void populateDataOccurred(populateDataEvent evt);
    /**
     * Listens for a progressOccured event
     * @param evt The event object
     */
    public void progressOccured(populateDataEvent evt);
}
