package unnamed;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import legend.MyMIDlet;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Boots the real MIDlet in MicroEmulator's headless host, once per JVM, and drives its canvas
 * by keys as a user does.
 */
public class Game
{

    static final int UP = 50;
    static final int DOWN = 56;
    static final int LEFT = 52;
    static final int RIGHT = 54;
    static final int FIRE = 53;
    static final int STAR = 42;
    static final int CONFIRM = -6;
    static final int BACK = -7;
    static MainCanvas canvas;

    /**
     * Starts the MIDlet and waits for the music question.
     */
    static void boot() throws Exception
    {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "legend.MyMIDlet"});
        waitFor(() -> MyMIDlet.instance != null && Display.getDisplay(MyMIDlet.instance).getCurrent() instanceof MainCanvas);
        canvas = (MainCanvas) Display.getDisplay(MyMIDlet.instance).getCurrent();
        waitFor(() -> get("state") == 0);
    }

    /**
     * Boots, answers the music question and goes on from the title to the main menu.
     */
    static void startToMenu(boolean music) throws Exception
    {
        boot();
        press(music ? CONFIRM : BACK);
        waitFor(() -> get("state") == 2);
        press(FIRE);
        waitFor(() -> get("state") == 3 && get("menuState") == 0);
    }

    /**
     * Holds the key until the loop has run a whole pass with it, then lets it go.
     */
    static void press(int key) throws Exception
    {
        canvas.keyPressed(key);
        int start = get("tickCount");
        waitFor(() -> (get("tickCount") - start + 10001) % 10001 >= 2 || get("running") == 0);
        canvas.keyReleased(key);
    }

    /**
     * Turns the main-menu carousel down to the entry and opens it.
     */
    static void choose(int entry) throws Exception
    {
        waitForCarousel();
        turnTo(entry);
        press(CONFIRM);
    }

    /**
     * Presses down until the cursor is at the entry.
     */
    static void turnTo(int entry) throws Exception
    {
        waitFor(() ->
        {
            if(get("cursor") == entry)
            {
                return true;
            }
            press(DOWN);
            waitForCarousel();
            return false;
        });
    }

    static void waitForCarousel() throws Exception
    {
        waitFor(() -> get("moveRight") == 0 && get("moveLeft") == 0 && get("idleTimer") > 5);
    }

    /**
     * From the main menu, through the level list and the loading screen into the battle.
     */
    static void startLevel(int level) throws Exception
    {
        choose(0);
        waitFor(() -> get("menuState") == 1);
        turnTo(level);
        press(CONFIRM);
        waitFor(() -> get("state") == 6);
        waitFor(() -> get("state") == 4 && get("playState") == 0);
    }

    /**
     * Collects the messages the host shows, such as the URL of a platformRequest.
     */
    static Vector listenForMessages()
    {
        Vector messages = new Vector();
        Message.addListener((level, title, text, throwable) -> messages.addElement(text));
        return messages;
    }

    static int get(String name) throws Exception
    {
        Object value = field(name);
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Integer) value).intValue();
    }

    static Object field(String name) throws Exception
    {
        Field field = MainCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    /**
     * Counts the pixels of one colour in a rectangle of a frame painted now.
     */
    static int countColor(int color, int x, int y, int width, int height)
    {
        Image frame = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        canvas.paint(frame.getGraphics());
        int[] pixels = new int[width * height];
        frame.getRGB(pixels, 0, width, x, y, width, height);
        int count = 0;
        for(int i = 0; i < pixels.length; i++)
        {
            if((pixels[i] & 0xffffff) == color)
            {
                count++;
            }
        }
        return count;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        long end = System.currentTimeMillis() + 90000;
        while(!condition.call().booleanValue())
        {
            if(System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
