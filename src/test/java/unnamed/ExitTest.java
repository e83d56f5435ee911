/*
 * Boots its own game with music on, picks main menu entry 1 to reach menuState 6, and confirms
 * twice: the first shows the links screen while the loop still runs, the second stops the loop and
 * makes the host report the website URL to the listener registered before the boot.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Exit from the main menu: confirm, then the second screen's confirm opens the website and
 * quits.
 */
public class ExitTest
{

    @Test
    public void exitSecondScreenOpensTheWebsiteAndQuits() throws Exception
    {
        Vector messages = Game.listenForMessages();
        Game.startToMenu(true);
        Game.choose(1);
        Game.waitFor(() -> Game.get("menuState") == 6);
        Game.press(Game.CONFIRM);
        Game.waitFor(() -> Game.get("showingLinks") == 1);
        assertEquals(1, Game.get("running"));
        Game.press(Game.CONFIRM);
        Game.waitFor(() -> Game.get("running") == 0);
        Game.waitFor(() -> messages.size() > 0);
        assertTrue(((String) messages.elementAt(0)).endsWith("http://games.example"));
    }
}
