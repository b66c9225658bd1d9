package galreno.utils;

import java.awt.Graphics;

/**
 * Draws the box drawing and block characters that a font may lack, as lines and blocks filling
 * the character cell.
 */
public class DrawFont
{
    // For each character: the arms up, down, left and right, each 0 none, 1 single, 2 double line
    private static final String BOX_CHARS =
        "\u2500\u2502\u250c\u2510\u2514\u2518\u251c\u2524\u252c\u2534\u253c"
        + "\u2550\u2551\u2554\u2557\u255a\u255d\u2560\u2563\u2566\u2569\u256c"
        + "\u255f\u2562\u2564\u2567\u256a\u256b";
    /**
     * Entries match BOX_CHARS by position, so a character added to one must be added at the same
     * place in the other. Each string gives the up, down, left and right arm.
     */
    private static final String[] BOX_ARMS = {
        "0011", "1100", "0101", "0110", "1001", "1010", "1101", "1110", "0111", "1011", "1111",
        "0022", "2200", "0202", "0220", "2002", "2020", "2202", "2220", "0222", "2022", "2222",
        "2201", "2210", "0122", "1022", "1122", "2211" };
    private static final char FULL_BLOCK = '\u2588';
    private static final char LEFT_HALF_BLOCK = '\u258c';
    private static final char MEDIUM_SHADE = '\u2592';

    public boolean inSoftFont(char c)
    {
        return BOX_CHARS.indexOf(c) >= 0 || c == FULL_BLOCK || c == LEFT_HALF_BLOCK || c == MEDIUM_SHADE;
    }

    /** Draws the character in the cell at x, y (top left) of the given width and height. */
    public void drawChar(Graphics g, char c, int x, int y, int w, int h)
    {
        if (c == FULL_BLOCK)
            g.fillRect(x, y, w, h);
        else if (c == LEFT_HALF_BLOCK)
            g.fillRect(x, y, w / 2, h);
        else if (c == MEDIUM_SHADE)
        {
            // Odd rows start one pixel later, giving a checkerboard: with w 4, row 0 fills columns
            // 0 and 2, and row 1 fills 1 and 3.
            for (int row = 0; row < h; row++)
                for (int col = row % 2; col < w; col += 2)
                    g.fillRect(x + col, y + row, 1, 1);
        }
        else
        {
            // Callers check inSoftFont first: for any other character indexOf gives -1 and the
            // lookup throws.
            String arms = BOX_ARMS[BOX_CHARS.indexOf(c)];
            // Arms meet at the cell centre: a cell at 0, 0 of 8 by 16 has its centre at 4, 8.
            int cx = x + w / 2, cy = y + h / 2;
            drawArm(g, arms.charAt(0), cx, y, cx, cy, true);
            drawArm(g, arms.charAt(1), cx, cy, cx, y + h, true);
            drawArm(g, arms.charAt(2), x, cy, cx, cy, false);
            drawArm(g, arms.charAt(3), cx, cy, x + w, cy, false);
        }
    }

    private void drawArm(Graphics g, char kind, int x1, int y1, int x2, int y2, boolean vertical)
    {
        if (kind == '1')
            g.drawLine(x1, y1, x2, y2);
        else if (kind == '2')
        {
            // a double line is two lines a pixel either side of the middle
            int dx = vertical ? 1 : 0, dy = vertical ? 0 : 1;
            // A vertical arm is doubled across x and a horizontal one across y, so the pair stays
            // parallel to the arm.
            g.drawLine(x1 - dx, y1 - dy, x2 - dx, y2 - dy);
            g.drawLine(x1 + dx, y1 + dy, x2 + dx, y2 + dy);
        }
    }
}
