/*
 * Chooses menu entry 2 after listening for messages, then checks that the game stops running and
 * that its first message ends with the website address.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class WebsiteTest
{

    @Test
    public void websiteEntryOpensTheWebsiteAndQuits() throws Exception
    {
        Vector messages = Game.listenForMessages();
        Game.startToMenu(true);
        Game.choose(2);
        Game.waitFor(() -> Game.get("running") == 0);
        Game.waitFor(() -> messages.size() > 0);
        assertTrue(((String) messages.elementAt(0)).endsWith("http://games.example"));
    }
}
