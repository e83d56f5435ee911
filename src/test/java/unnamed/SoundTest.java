/*
 * Starts a fresh game answering the music prompt with no, then opens the sound settings (menuState
 * 3) and steps the volume with RIGHT and LEFT. Each press moves the volume by 18 between 0 and 90,
 * Menu.muted and the music follow whether the volume is zero, and the drawn bar grows by 30 pixels
 * per step.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Music answered no, then the sound settings of the main menu.
 */
public class SoundTest
{

    /**
     * Colour of the filled bar pixels counted by barWidth.
     */
    private static final int BAR = 0x50c850;

    @Test
    public void musicNoThenSoundSettingsStepTheVolume() throws Exception
    {
        Game.startToMenu(false);
        assertEquals(0, MainCanvas.player.getVolume());
        assertEquals(1, Menu.muted);
        assertFalse(MainCanvas.player.playing[0]);
        Game.choose(5);
        Game.waitFor(() -> Game.get("menuState") == 3);
        // Volume 0 draws no filled bar.
        assertEquals(0, barWidth());

        Game.press(Game.RIGHT);
        assertEquals(18, MainCanvas.player.getVolume());
        assertEquals(0, Menu.muted);
        assertTrue(MainCanvas.player.playing[0]);
        assertEquals(30, barWidth());
        for(int i = 0; i < 5; i++)
        {
            Game.press(Game.RIGHT);
        }
        assertEquals(90, MainCanvas.player.getVolume());
        // Six steps give 6 × 18 = 90 and 6 × 30 = 150 pixels.
        assertEquals(150, barWidth());

        for(int i = 0; i < 4; i++)
        {
            Game.press(Game.LEFT);
        }
        assertEquals(18, MainCanvas.player.getVolume());
        assertEquals(0, Menu.muted);
        Game.press(Game.LEFT);
        assertEquals(0, MainCanvas.player.getVolume());
        assertEquals(1, Menu.muted);
        // LEFT at volume 0 keeps it at 0.
        Game.press(Game.LEFT);
        assertEquals(0, MainCanvas.player.getVolume());
        Game.press(Game.BACK);
        assertEquals(0, Game.get("menuState"));
    }

    // the filled part of the volume bar, on one row across it
    private static int barWidth()
    {
        // Counts BAR-coloured pixels on the single row at y 135 across the full screen width.
        return Game.countColor(BAR, 0, 135, MainCanvas.screenWidth, 1);
    }
}
