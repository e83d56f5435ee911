/*
 * Keeps the shown dialog type in a static field, so every Effects instance opens and closes the
 * same dialog. init must run once after the canvas has its font and size and before draw, which
 * indexes the wrapped lines by that type.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The battle menu's confirm dialog. Type 1 asks whether to return to the main menu.
 */
public class Effects
{

    private static final int WIDTH = 180;
    /**
     * Entry 0 is empty so type 0 can stand for closed; each type indexes both this array and
     * lines.
     */
    private static String[] messages = {
        "", "\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f"
    };
    private static String[][] lines;
    // the type shown, 0 when closed
    private static int showing;

    /**
     * Wraps the messages to the dialog's width; needs the canvas's size.
     */
    public static void init()
    {
        lines = new String[messages.length][];
        for(int i = 0; i < messages.length; i++)
        {
            // Text wraps 10 px inside each side of the box.
            lines[i] = ResourceUtil.splitLines(messages[i], MainCanvas.font, WIDTH - 20);
        }
    }

    public static void reset()
    {
        showing = 0;
    }

    public void show(int type)
    {
        showing = type;
    }

    public void hide()
    {
        showing = 0;
    }

    public boolean isShowing()
    {
        return showing != 0;
    }

    public void draw(Graphics graphics)
    {
        int lineHeight = MainCanvas.font.getHeight();
        // Two extra line heights leave room for the bottom labels; one message line at a 12 px
        // font gives (1 + 2) * 12 + 20 = 56.
        int height = (lines[showing].length + 2) * lineHeight + 20;
        int x = (MainCanvas.screenWidth - WIDTH) / 2;
        int y = (MainCanvas.screenHeight - height) / 2;
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(0);
        graphics.fillRect(x, y, WIDTH, height);
        graphics.setColor(0xffffff);
        graphics.drawRect(x, y, WIDTH - 1, height - 1);
        graphics.setFont(MainCanvas.font);
        for(int i = 0; i < lines[showing].length; i++)
        {
            graphics.drawString(lines[showing][i], MainCanvas.screenWidth >> 1, y + 10 + i * lineHeight, Graphics.HCENTER | Graphics.TOP);
        }
        // The two labels sit in the bottom corners, 5 px in from the box edges.
        graphics.drawString("\u786e\u5b9a", x + 5, y + height - 5, Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString("\u8fd4\u56de", x + WIDTH - 5, y + height - 5, Graphics.BOTTOM | Graphics.RIGHT);
    }
}
