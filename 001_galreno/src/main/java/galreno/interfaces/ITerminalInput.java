package galreno.interfaces;

import java.awt.Point;
import java.awt.event.KeyEvent;

/**
 * What the display and the terminal hand to the emulation: keys, mouse clicks and wheel moves, and
 * the end of a local edit.
 */
public interface ITerminalInput
{
    /**
     * As in AWT, keyPressed carries the key code and keyTyped the character produced.
     */
    public void keyPressed(KeyEvent e);

    public void keyTyped(KeyEvent e);

    // position is the character cell, relative to the screen
    public void mouseClicked(int button, int clickCount, Point position);

    // direction 2 is toward the user, 3 away from the user
    public void mouseWheelMoved(int scrollType, int noUnits);

    public void localEditComplete(String terminateStr, String sendStr);
}
