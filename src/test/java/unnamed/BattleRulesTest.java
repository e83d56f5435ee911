/*
 * Tests Battle's rules by calling update a set number of times instead of through the game loop,
 * after one emulator boot so images and MainCanvas statics are ready. Each test builds a fresh
 * battle at a chosen level by setting MainCanvas.levelReached before the constructor reads it, and
 * reaches the private walkers vector by reflection to place or count walkers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Battle's rules on a battle of its own, outside the game loop.
 */
public class BattleRulesTest
{

    // a level lasts well under a minute of 80 ms frames
    private static final int MINUTE = 750;

    /**
     * Battle's constructor loads images and reads canvas statics, so the emulator must be up
     * first.
     */
    @BeforeClass
    public static void start() throws Exception
    {
        Game.boot();
    }

    private static Battle battle(int level)
    {
        // Must come before new Battle, which reads it only once.
        MainCanvas.levelReached = level;
        return new Battle();
    }

    @Test
    public void summonAndUpgradePayTheNextStepAndStopAtLevelFive()
    {
        Battle battle = battle(0);
        // Type 3 costs 70 to summon.
        int cost = Config.stats[3][0][1];
        battle.money = cost - 1;
        assertFalse(battle.canAfford(3));
        battle.money = cost;
        assertTrue(battle.canAfford(3));
        battle.summon(3);
        assertEquals(0, battle.money);
        Unit unit = (Unit) battle.units.elementAt(0);
        assertEquals(0, unit.level);
        assertEquals(Config.stats[3][0][2], unit.power);

        // Level 1 of type 3 costs 70 * 2 / 2 = 70, so 69 is refused.
        battle.money = Config.stats[3][1][1] - 1;
        assertFalse(battle.canAfford(3));
        battle.money = 100000;
        for(int level = 1; level <= 5; level++)
        {
            assertTrue(battle.canAfford(3));
            int money = battle.money;
            battle.upgrade(3);
            assertEquals(money - Config.stats[3][level][1], battle.money);
            assertEquals(level, unit.level);
            assertEquals(Config.stats[3][level][2], unit.power);
            assertEquals(Config.stats[3][level][3], unit.range);
            assertEquals(Config.stats[3][level][11], unit.interval);
        }
        // No sixth step exists, however much money is left.
        assertFalse(battle.canAfford(3));
        // Upgrades never add a unit.
        assertEquals(1, battle.units.size());
    }

    @Test
    public void theHouseHasRoomForFourUnits()
    {
        Battle battle = battle(0);
        battle.money = 100000;
        for(int type = 0; type < 4; type++)
        {
            assertTrue(battle.hasRoom());
            battle.summon(type);
            assertTrue(battle.hasUnit(type));
        }
        assertFalse(battle.hasRoom());
        assertFalse(battle.hasUnit(4));
    }

    @Test
    public void withNoUnitTheCrewBringsTheHouseDown()
    {
        Battle battle = battle(0);
        int frames = 0;
        // The frame cap keeps the loop finite if the house never falls.
        while(!battle.isLost() && frames < MINUTE)
        {
            battle.update();
            frames++;
        }
        // Level 0 walkers hit for 4, so 100 hp falls after 25 hits.
        assertTrue(battle.isLost());
        assertEquals(0, battle.house.hp);
        assertFalse(battle.isWon());
        // No walker fell, so the starting 100 is untouched.
        assertEquals(100, battle.money);
    }

    @Test
    public void oneUnitWinsLevelZeroAndEachFallenWalkerPays()
    {
        Battle battle = battle(0);
        battle.summon(3);
        int frames = 0;
        while(!battle.isWon() && frames < MINUTE)
        {
            battle.update();
            frames++;
        }
        assertTrue(battle.isWon());
        assertFalse(battle.isLost());
        // 100 minus the 70 summon leaves 30; six kills at 10 each add 60.
        assertEquals(30 + 6 * 10, battle.money);
    }

    @Test
    public void aUnitHitsTheNearestWalkerInRangeEveryInterval() throws Exception
    {
        Battle battle = battle(0);
        battle.summon(3);
        Unit unit = (Unit) battle.units.elementAt(0);
        // walkers step 3 pixels left before the units shoot
        Unit near = walker(battle, unit.x + 50);
        // Type 3 at level 0 has range 160, so this walker stays in range after its step but is
        // farther than near.
        Unit second = walker(battle, unit.x + 100);
        // After its 3-pixel step it sits one pixel beyond range.
        Unit outOfRange = walker(battle, unit.x + unit.range + 4);
        // This update also spawns a crew walker at x 460, far out of range.
        battle.update();
        // near has the smallest x, so it takes 30 - 16 = 14.
        assertEquals(30 - unit.power, near.hp);
        assertEquals(30, second.hp);
        assertEquals(30, outOfRange.hp);
        // For interval frames, 11 here, the unit only counts down.
        for(int i = 0; i < unit.interval; i++)
        {
            battle.update();
        }
        assertEquals(30 - unit.power, near.hp);
        // The next frame fires again and 14 - 16 kills near.
        battle.update();
        assertFalse(walkers(battle).contains(near));
        assertEquals(30, second.hp);
        // 100 - 70 + 10 = 40.
        assertEquals(100 - Config.stats[3][0][1] + 10, battle.money);
    }

    @Test
    public void higherLevelsSendMoreAndStrongerWalkers() throws Exception
    {
        Battle low = battle(0);
        Battle high = battle(3);
        for(int i = 0; i < MINUTE; i++)
        {
            low.update();
            high.update();
        }
        // Level 3 walkers hit for 7 with no defender, and update keeps running after the loss, so
        // the crew stays on the field.
        assertTrue(high.isLost());
        // All six level 0 walkers have spawned by frame 151 and none die without units.
        assertEquals(6, walkers(low).size());
        assertEquals(12, walkers(high).size());
        // Level 3 walkers have 90 hp against 30.
        assertTrue(((Unit) walkers(high).elementAt(0)).hp > ((Unit) walkers(low).elementAt(0)).hp);
    }

    private static Unit walker(Battle battle, int x) throws Exception
    {
        Unit walker = new Unit();
        walker.hp = 30;
        // power stays 0 and countdown 0, so these walkers never hurt the house.
        walker.x = x;
        walkers(battle).addElement(walker);
        return walker;
    }

    private static Vector walkers(Battle battle) throws Exception
    {
        // Reflection, because walkers is private.
        Field field = Battle.class.getDeclaredField("walkers");
        field.setAccessible(true);
        return (Vector) field.get(battle);
    }
}
