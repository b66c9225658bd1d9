package galreno.utils;

import java.util.EventObject;

/**
 * A step of a long operation: a text, and a progress value (-1 for none) or a running bar.
 */
public class ProgressEvent extends EventObject
{
    private String text;
    /**
     * -1 means no value. Only the int constructor sets one, so an indeterminate event also reports
     * -1.
     */
    private int progress = -1;
    private boolean indeterminate = false;

    public ProgressEvent(Object source, String text)
    {
        super(source);
        this.text = text;
    }

    public ProgressEvent(Object source, String text, boolean indeterminate)
    {
        this(source, text);
        this.indeterminate = indeterminate;
    }

    public ProgressEvent(Object source, String text, int progress)
    {
        this(source, text);
        this.progress = progress;
    }

    public String getText()
    {
        return text;
    }

    public int getProgress()
    {
        return progress;
    }

    public boolean isIndeterminate()
    {
        return indeterminate;
    }
}
