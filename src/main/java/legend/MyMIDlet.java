/*
 * Shows one MainCanvas, built on the first startApp and reused on each later one, and keeps the
 * running MIDlet in instance so exit can be called from elsewhere to quit.
 */
package legend;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

public class MyMIDlet extends MIDlet
{

    public static MyMIDlet instance;
    private MainCanvas canvas;

    protected void startApp()
    {
        instance = this;
        if(canvas == null)
        {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void exit()
    {
        destroyApp(true);
        notifyDestroyed();
    }
}
