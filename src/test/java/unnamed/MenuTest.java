/*
 * Drives one booted game through its main-menu screens by pressing keys through Game and reading
 * game fields by name, such as state, menuState, cursor and scrollOffset. The game is booted once
 * for the whole class and the tests run in name order, so test a must answer the music prompt
 * first and each later test relies on the one before it leaving the game on the main menu (state
 * 3, menuState 0).
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The menu-side jobs, with music answered yes. Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{

    /**
     * Runs once before all tests, so every test shares this single game instance.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Game.boot();
    }

    @Test
    public void a_musicYesThenTitleWaitsForAKey() throws Exception
    {
        Game.press(Game.CONFIRM);
        // State 2 is the title screen reached once the music prompt is answered.
        Game.waitFor(() -> Game.get("state") == 2);
        assertEquals(0, Menu.muted);
        assertTrue(MainCanvas.player.isSoundOn());
        // The state is still 2 after a second, so the title waits for a key rather than timing
        // out.
        Thread.sleep(1000);
        assertEquals(2, Game.get("state"));
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.get("state") == 3 && Game.get("menuState") == 0);
        // Music channel 0 starts once the main menu is reached.
        Game.waitFor(() -> MainCanvas.player.playing[0]);
    }

    @Test
    public void b_carouselTurnsBothWaysOverSixEntries() throws Exception
    {
        // Cursor read after each press.
        int[] seen = new int[4];
        int[] keys = {Game.DOWN, Game.UP, Game.UP, Game.DOWN};
        for(int i = 0; i < keys.length; i++)
        {
            Game.waitForCarousel();
            Game.press(keys[i]);
            seen[i] = Game.get("cursor");
        }
        // Starting on entry 0, DOWN gives 1, UP gives 0, UP again wraps to the last entry 5 and
        // DOWN wraps back to 0, so six entries are traced.
        assertArrayEquals(new int[] {1, 0, 5, 0}, seen);
    }

    @Test
    public void c_levelListRefusesLockedLevelsAndGoesBack() throws Exception
    {
        Game.choose(0);
        Game.waitFor(() -> Game.get("menuState") == 1);
        Game.press(Game.UP);
        // UP from the first level wraps the cursor to entry 6.
        assertEquals(6, Game.get("cursor"));
        Game.press(Game.CONFIRM);
        Thread.sleep(1500);
        // After confirming entry 6 and waiting 1.5 seconds the game is still in the level list, so
        // the locked level was not started.
        assertEquals(3, Game.get("state"));
        assertEquals(1, Game.get("menuState"));
        Game.press(Game.BACK);
        assertEquals(0, Game.get("menuState"));
    }

    @Test
    public void d_helpScrollsAndStopsAtBothEnds() throws Exception
    {
        Game.choose(4);
        Game.waitFor(() -> Game.get("menuState") == 4);
        // Eight lines fit on screen, so the largest scroll offset is the line count minus 8.
        int last = ((String[]) Game.field("introLines")).length - 8;
        assertTrue(last > 0);
        Game.press(Game.UP);
        // UP at the top leaves the offset at 0.
        assertEquals(0, Game.get("scrollOffset"));
        // One DOWN more than needed checks that scrolling stops at the last offset.
        for(int i = 0; i <= last; i++)
        {
            Game.press(Game.DOWN);
        }
        assertEquals(last, Game.get("scrollOffset"));
        Game.press(Game.UP);
        assertEquals(last - 1, Game.get("scrollOffset"));
        Game.press(Game.BACK);
        assertEquals(0, Game.get("menuState"));
    }

    @Test
    public void e_aboutShowsTheCreditsWrapped() throws Exception
    {
        Game.choose(3);
        Game.waitFor(() -> Game.get("menuState") == 5);
        String[] lines = (String[]) Game.field("creditLines");
        StringBuffer joined = new StringBuffer();
        for(int i = 0; i < lines.length; i++)
        {
            // Each credit line must fit within the screen width minus 60 pixels in the game font.
            assertTrue(lines[i], MainCanvas.font.stringWidth(lines[i]) <= MainCanvas.screenWidth - 60);
            joined.append(lines[i]);
        }
        assertTrue(lines.length >= 9);
        assertTrue(joined.toString().indexOf("Powered by EXAMPLESOFT") >= 0);
        Game.press(Game.BACK);
        assertEquals(0, Game.get("menuState"));
    }

    @Test
    public void f_exitAsksAndBackReturnsToTheMenu() throws Exception
    {
        Game.choose(1);
        Game.waitFor(() -> Game.get("menuState") == 6);
        // Opening the exit prompt stops the music.
        assertFalse(MainCanvas.player.playing[0]);
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.get("state") == 3 && Game.get("menuState") == 0);
        // BACK keeps the game running and restarts the music.
        assertEquals(1, Game.get("running"));
        assertTrue(MainCanvas.player.playing[0]);
    }

    @Test
    public void g_pauseShowsThePauseScreenAndAnyKeyResumes() throws Exception
    {
        Game.canvas.hideNotify();
        // Hiding the canvas pauses the game into state 5 and stops the music.
        Game.waitFor(() -> Game.get("state") == 5);
        assertFalse(MainCanvas.player.playing[0]);
        Thread.sleep(500);
        // Still paused after half a second, so the pause only ends on a key.
        assertEquals(5, Game.get("state"));
        Game.press(Game.STAR);
        // hidden again while the fade back to the menu runs
        assertEquals(100, Game.get("state"));
        // Hiding during the fade lands in the pause screen again, and a second key then completes
        // the return to the menu.
        Game.canvas.hideNotify();
        Game.waitFor(() -> Game.get("state") == 5);
        Game.press(Game.STAR);
        Game.waitFor(() -> Game.get("state") == 3 && Game.get("menuState") == 0);
    }
}
