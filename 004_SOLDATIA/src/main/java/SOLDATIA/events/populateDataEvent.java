package SOLDATIA.events;

import java.util.EventObject;

/**
 * Carries the progress percentage of a long operation to progressEventListener implementations.
 */
public class populateDataEvent extends EventObject {

    /**
     * Mutable through setPerc so that one event object can report successive values.
     */
    int percentage = 0;

    /**
     * Constructor
     * @param source Functional area which fired this event
     * @param perc Percentage of current operation completed
     */
    public populateDataEvent(Object source, int perc) {
        super(source);
        percentage = perc;
    }

    /**
     * Gets completion percentage
     * @return Integer representing completion percentage
     */
    public int getPerc() {
        return percentage;
    }

    /**
     * Sets percentage of operation being carried out
     * @param perc Integer representing percentage complete
     */
    public void setPerc(int perc) {
        percentage = perc;
    }
}
