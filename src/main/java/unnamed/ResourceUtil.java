package unnamed;

import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ResourceUtil
{

    public static int frameCounter;
    private static Random rand = new Random();

    public static Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch(IOException e)
        {
            System.out.println("<image not found: " + path + ">");
            return null;
        }
    }

    /**
     * Returns 0 to max, both included.
     */
    public static int random(int max)
    {
        return rand.nextInt(max + 1);
    }

    /**
     * Breaks at '\n' and before any character that would pass width, so text without spaces
     * breaks per character.
     */
    public static String[] splitLines(String text, Font font, int width)
    {
        Vector lines = new Vector();
        int start = 0;
        int lineWidth = 0;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == '\n')
            {
                lines.addElement(text.substring(start, i));
                start = i + 1;
                lineWidth = 0;
                continue;
            }
            int charWidth = font.charWidth(c);
            if(lineWidth + charWidth > width && i > start)
            {
                lines.addElement(text.substring(start, i));
                start = i;
                lineWidth = 0;
            }
            lineWidth += charWidth;
        }
        lines.addElement(text.substring(start));
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * True for n frames of frameCounter, then false for the next n.
     */
    public static boolean isBlinkFrame(int n)
    {
        return (frameCounter / n) % 2 == 0;
    }

    /**
     * Draws the width x height part of image at (srcX, srcY) to (destX, destY) through a clip,
     * then puts back the clip it found. The transform is not used.
     */
    public static void drawRegion(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY, int transform, Image image)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(destX, destY, width, height);
        g.drawImage(image, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * A filled triangle pointing up (dir 0) or down (dir 1), centred on x.
     */
    public static void drawArrow(Graphics g, int x, int y, int dir, int color)
    {
        g.setColor(color);
        if(dir == 0)
        {
            g.fillTriangle(x, y, x - 5, y + 6, x + 5, y + 6);
        } else
        {
            g.fillTriangle(x, y + 6, x - 5, y, x + 5, y);
        }
    }

    /**
     * Each digit is the cell digit * cellWidth of the strip, drawn left to right from (x, y).
     */
    public static void drawNumber(Graphics g, String digits, int cellWidth, int cellHeight, int x, int y, Image strip, boolean flag)
    {
        for(int i = 0; i < digits.length(); i++)
        {
            drawRegion(g, (digits.charAt(i) - '0') * cellWidth, 0, cellWidth, cellHeight, x + i * cellWidth, y, 0, strip);
        }
    }

    public static void drawOutlinedString(String s, int x, int y, int color, int outlineColor, Graphics g)
    {
        g.setColor(outlineColor);
        g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
