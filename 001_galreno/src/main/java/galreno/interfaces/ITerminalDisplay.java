package galreno.interfaces;

/**
 * What the screen buffer calls on the display that draws it.
 */
public interface ITerminalDisplay
{
    // Draws the rows marked for update and shows them
    public void redraw();
}
