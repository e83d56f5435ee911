/*
 * Plays battles through the real canvas with key presses and reads canvas state through Game's
 * reflection helpers. The tests run in name order because each starts where the last stopped: a
 * and b end on menuState 1 and the next test backs out with BACK, c leaves a battle open that d to
 * f keep using, f returns to the main menu and g starts from there.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle jobs, played from the main menu through the level list.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest
{

    // the colour of the digit strip the slot panel draws its stats with
    private static final int DIGITS = 0xf0c83c;

    @BeforeClass
    public static void start() throws Exception
    {
        // Boots once for the class with music on.
        Game.startToMenu(true);
    }

    @Test
    public void a_levelWithNoUnitIsLost() throws Exception
    {
        Game.startLevel(0);
        // playState 4 follows the house's fall in a level with no defender.
        Game.waitFor(() -> Game.get("playState") == 4);
        assertEquals(0, MainCanvas.battle.house.hp);
        // A loss leaves level 1 locked.
        assertEquals(0, MainCanvas.unlocked[1]);
        Game.press(Game.CONFIRM);
        Game.waitFor(() -> Game.get("state") == 3 && Game.get("menuState") == 1);
    }

    @Test
    public void b_levelWithAUnitUpgradedIsWonAndUnlocksTheNext() throws Exception
    {
        Game.press(Game.BACK);
        Game.startLevel(0);
        // FIRE opens the slot panel, CONFIRM on slot 0 summons type 3 and BACK closes it.
        Game.press(Game.FIRE);
        Game.press(Game.CONFIRM);
        Game.press(Game.BACK);
        assertTrue(MainCanvas.battle.hasUnit(3));
        // The battle runs in real time while the loop buys the next type 3 level whenever money
        // allows.
        while(Game.get("playState") == 0)
        {
            if(MainCanvas.battle.canAfford(3))
            {
                Game.press(Game.FIRE);
                Game.press(Game.CONFIRM);
                Game.press(Game.BACK);
            }
            Thread.sleep(100);
        }
        assertEquals(5, Game.get("playState"));
        // After the summon 30 is left; four kills bring it to 70, the price of level 1, and the
        // last two pay only 20 toward level 2's 105.
        assertEquals(1, ((Unit) MainCanvas.battle.units.elementAt(0)).level);
        // The win raises levelReached and unlocks entry 1.
        assertEquals(1, MainCanvas.levelReached);
        assertEquals(1, MainCanvas.unlocked[1]);
        Game.press(Game.CONFIRM);
        Game.waitFor(() -> Game.get("state") == 3 && Game.get("menuState") == 1);
    }

    @Test
    public void c_starRaisesTheHouseUpTo100AndArrowsScroll() throws Exception
    {
        Game.press(Game.BACK);
        Game.startLevel(0);
        MainCanvas.battle.house.hp = 90;
        Game.press(Game.STAR);
        // One star press adds 1 hp.
        assertEquals(91, MainCanvas.battle.house.hp);
        MainCanvas.battle.house.hp = 100;
        Game.press(Game.STAR);
        // At 100 the press is ignored.
        assertEquals(100, MainCanvas.battle.house.hp);

        Game.canvas.keyPressed(Game.RIGHT);
        // On the 240-wide screen the view stops at 480 - 240 = 240 while RIGHT is held.
        Game.waitFor(() -> viewX() == 240);
        Game.canvas.keyReleased(Game.RIGHT);
        Game.canvas.keyPressed(Game.LEFT);
        Game.waitFor(() -> viewX() == 0);
        Game.canvas.keyReleased(Game.LEFT);
    }

    @Test
    public void d_slotMenuSummonsAndUpgradesFromMoney() throws Exception
    {
        Battle battle = MainCanvas.battle;
        Game.press(Game.FIRE);
        assertEquals(8, Game.get("playState"));
        // slots 0 to 5 hold types 3, 2, 1, 5, 0, 4
        Game.press(Game.CONFIRM);
        assertTrue(battle.hasUnit(3));
        // 100 - 70 = 30.
        assertEquals(30, battle.money);
        Game.press(Game.RIGHT);
        Game.press(Game.CONFIRM);
        // Slot 1 holds type 2, which costs 60, more than the 30 left.
        assertFalse(battle.hasUnit(2));

        battle.money = 10000;
        // With money raised, slots 1 to 3 summon types 2, 1 and 5, filling the four floors.
        Game.press(Game.CONFIRM);
        Game.press(Game.RIGHT);
        Game.press(Game.CONFIRM);
        Game.press(Game.RIGHT);
        Game.press(Game.CONFIRM);
        assertEquals(4, battle.units.size());
        Game.press(Game.RIGHT);
        Game.press(Game.CONFIRM);
        // Slot 4 holds type 0, refused for lack of room.
        assertFalse(battle.hasUnit(0));
        assertEquals(4, battle.units.size());
        // an unowned type shows its first two rows
        assertTrue(Game.countColor(DIGITS, 190, 203, 11, 15) > 0);

        Game.press(Game.UP);
        Game.press(Game.LEFT);
        // The cursor is back on slot 0, type 3.
        assertEquals(0, Game.get("cursor"));
        for(int i = 0; i < 6; i++)
        {
            // Five confirms take type 3 from level 0 to 5; the sixth is refused.
            Game.press(Game.CONFIRM);
        }
        // Type 3 was summoned first, so it is element 0.
        Unit unit = (Unit) battle.units.elementAt(0);
        assertEquals(5, unit.level);
        assertEquals(Config.stats[3][5][2], unit.power);
        assertEquals(Config.stats[3][5][3], unit.range);
        assertEquals(Config.stats[3][5][11], unit.interval);
        // at level 5 the next stats are dashes: white on a yellow outline
        assertEquals(0, Game.countColor(DIGITS, 190, 203, 11, 15));
        assertTrue(Game.countColor(0xffffff, 188, 201, 20, 20) > 0);
        // The column at x 88 still shows digits.
        assertTrue(Game.countColor(DIGITS, 88, 203, 11, 15) > 0);
        Game.press(Game.BACK);
        assertEquals(0, Game.get("playState"));
    }

    @Test
    public void e_pauseResumesTheSameBattle() throws Exception
    {
        Battle battle = MainCanvas.battle;
        // hideNotify pauses into state 5; FIRE resumes into state 4.
        Game.canvas.hideNotify();
        Game.waitFor(() -> Game.get("state") == 5);
        Game.press(Game.FIRE);
        Game.waitFor(() -> Game.get("state") == 4);
        // The resumed battle is the same object, not a new one.
        assertSame(battle, MainCanvas.battle);
        assertEquals(0, Game.get("playState"));
    }

    @Test
    public void f_battleMenuResumesOpensSoundAndHelpAndReturnsToTheMainMenu() throws Exception
    {
        Game.press(Game.CONFIRM);
        // CONFIRM opens the battle menu as playState 2; CONFIRM on its first entry resumes.
        assertEquals(2, Game.get("playState"));
        Game.press(Game.CONFIRM);
        assertEquals(0, Game.get("playState"));

        Game.press(Game.CONFIRM);
        Game.press(Game.DOWN);
        Game.press(Game.CONFIRM);
        // The second entry opens battlePhase 3 and the third battlePhase 4; BACK leaves each.
        assertEquals(3, Game.get("battlePhase"));
        Game.press(Game.BACK);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.CONFIRM);
        assertEquals(4, Game.get("battlePhase"));
        Game.press(Game.BACK);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Game.CONFIRM);
        // The fourth entry opens the Effects dialog, and BACK closes it without leaving the
        // battle.
        assertTrue(((Effects) Game.field("effects")).isShowing());
        Game.press(Game.BACK);
        assertFalse(((Effects) Game.field("effects")).isShowing());
        assertEquals(4, Game.get("state"));
        // Reopen the dialog and accept it to reach the main menu.
        Game.press(Game.CONFIRM);
        Game.press(Game.CONFIRM);
        Game.waitFor(() -> Game.get("state") == 3 && Game.get("menuState") == 0);
    }

    @Test
    public void g_winAfterTheLastLevelIsUnlockedOnlyReturns() throws Exception
    {
        // Marks entry 6 as already unlocked.
        MainCanvas.unlocked[6] = 1;
        Game.startLevel(1);
        Game.press(Game.FIRE);
        MainCanvas.battle.money = 100000;
        // Four maxed defenders win level 1 without more input.
        for(int type = 0; type < 4; type++)
        {
            MainCanvas.battle.summon(type);
            while(MainCanvas.battle.canAfford(type))
            {
                MainCanvas.battle.upgrade(type);
            }
        }
        Game.press(Game.BACK);
        // With the last entry unlocked the win shows playState 3 instead of 5 and levelReached
        // stays 1.
        Game.waitFor(() -> Game.get("playState") == 3);
        assertEquals(1, MainCanvas.levelReached);
        // BACK here goes straight to the main menu.
        Game.press(Game.BACK);
        Game.waitFor(() -> Game.get("state") == 3 && Game.get("menuState") == 0);
    }

    private static int viewX() throws Exception
    {
        // Reflection, because viewX is private.
        java.lang.reflect.Field field = Battle.class.getDeclaredField("viewX");
        field.setAccessible(true);
        return field.getInt(MainCanvas.battle);
    }
}
