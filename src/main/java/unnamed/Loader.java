package unnamed;

/**
 * Loads the battle images off the game thread while the loading screen runs.
 */
public class Loader implements Runnable
{

    public static boolean loading;
    public static int targetState;
    private MainCanvas canvas;

    public Loader(MainCanvas canvas)
    {
        this.canvas = canvas;
    }

    public void run()
    {
        canvas.loadUiImages();
        loading = false;
    }
}
