/*
 * Runs the music question of state 0: handleKey only records the answer, and the next update acts
 * on it by muting the player for no, setting muted, clearing the answer and moving the canvas to
 * state 2. The constructor must run before update, which reaches the canvas through the static
 * field it sets.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * State 0: asks whether to play music. Confirm or fire answers yes, back answers no.
 */
public class Menu
{

    public static int muted;
    private static MainCanvas canvas;
    // 0 not answered yet, 1 yes, 2 no
    private static int answer;

    public Menu(MainCanvas mainCanvas)
    {
        canvas = mainCanvas;
    }

    public static void draw(Graphics graphics)
    {
        int width = MainCanvas.screenWidth;
        int height = MainCanvas.screenHeight;
        graphics.setClip(0, 0, width, height);
        graphics.setColor(0);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(0xffffff);
        graphics.setFont(MainCanvas.font);
        graphics.drawString("\u662f\u5426\u5f00\u542f\u97f3\u4e50\uff1f", width >> 1, height >> 1, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u662f", 1, height - MainCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The right label is measured with the font so it ends 4 px from the edge.
        graphics.drawString("\u5426", width - MainCanvas.font.stringWidth("\u5426") - 4, height - MainCanvas.font.getHeight(), Graphics.TOP | Graphics.LEFT);
    }

    public static void handleKey(int key)
    {
        // Any other key leaves the answer as it was.
        if(key == 4096 || key == 16)
        {
            answer = 1;
        } else
        if(key == 8192)
        {
            answer = 2;
        }
    }

    public static void update()
    {
        if(answer == 0)
        {
            return;
        }
        if(answer == 2)
        {
            MainCanvas.player.setVolume(0);
            muted = 1;
        } else
        {
            muted = 0;
        }
        // Cleared so the state change happens once per answer.
        answer = 0;
        canvas.setState(2);
    }
}
