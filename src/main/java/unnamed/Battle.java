/*
 * Runs a level as a per-frame update that spawns, moves and fires, with handleInput and draw
 * called around it; MainCanvas.levelReached, read once in the constructor, sets crew size, walker
 * strength and reward. Defenders sit in units, found by type, and are bought through canAfford,
 * summon and upgrade, which read Config.stats and pay from money. Walkers sit in walkers until
 * killed, and isWon and isLost tell the caller when the level ends.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One level: the crew walks in one by one from the right end of the field and hits the house on
 * the left, while the units on the house's four floors hit the nearest walker in range.
 */
public class Battle
{

    /**
     * Scrolling stops at FIELD_WIDTH minus the screen width, so on a 240-wide screen viewX runs
     * from 0 to 240.
     */
    private static final int FIELD_WIDTH = 480;
    /**
     * Walkers stand on this y, as does the first floor's unit; each later floor is FLOOR_HEIGHT
     * higher.
     */
    private static final int GROUND = 290;
    /**
     * Walkers stop here and start hitting the house.
     */
    private static final int HOUSE_RIGHT = 80;
    private static final int FLOOR_HEIGHT = 50;
    private static final int FLOORS = 4;
    private static final int WALK_SPEED = 3;
    private static final int SPAWN_GAP = 30;
    private static final int SCROLL_SPEED = 8;
    public Unit house = new Unit();
    public int money = 100;
    public Vector units = new Vector();
    private Vector walkers = new Vector();
    private int level;
    private int crewSize;
    private int spawned;
    private int spawnTimer;
    private int viewX;
    // field, house, unit, walker
    private Image[] images = new Image[4];

    public Battle()
    {
        level = MainCanvas.levelReached;
        // Level 0 sends 6 walkers, level 3 sends 12.
        crewSize = 6 + 2 * level;
        house.hp = 100;
        for(int i = 0; i < images.length; i++)
        {
            images[i] = ResourceUtil.loadImage("/b/" + i + ".png");
        }
    }

    /**
     * Each * press adds 1 hp to the house, up to 100; left and right held scroll the view.
     */
    public void handleInput()
    {
        if(MainCanvas.consumeKey(1024) && house.hp < 100)
        {
            house.hp++;
        }
        if(MainCanvas.isHeld(4))
        {
            viewX = Math.max(0, viewX - SCROLL_SPEED);
        }
        if(MainCanvas.isHeld(8))
        {
            viewX = Math.min(FIELD_WIDTH - MainCanvas.screenWidth, viewX + SCROLL_SPEED);
        }
    }

    public void update()
    {
        // spawnTimer starts at 0, so the first walker appears on the first update and the next
        // ones SPAWN_GAP frames apart.
        spawnTimer--;
        if(spawned < crewSize && spawnTimer <= 0)
        {
            Unit walker = new Unit();
            walker.level = level;
            walker.hp = 30 + 20 * level;
            walker.power = 4 + level;
            walker.interval = 10;
            walker.x = FIELD_WIDTH - 20;
            walker.y = GROUND;
            walkers.addElement(walker);
            spawned++;
            spawnTimer = SPAWN_GAP;
        }
        for(int i = 0; i < walkers.size(); i++)
        {
            Unit walker = (Unit) walkers.elementAt(i);
            // A walker from x 460 moves 3 a frame and stops at 79 after 127 frames, the first x
            // not above HOUSE_RIGHT.
            if(walker.x > HOUSE_RIGHT)
            {
                walker.x -= WALK_SPEED;
            } else
            if(--walker.countdown <= 0)
            {
                // Clamped so isLost and the display see 0, never a negative hp.
                house.hp = Math.max(0, house.hp - walker.power);
                walker.countdown = walker.interval;
                MainCanvas.startShake(0, 0);
            }
        }
        for(int i = 0; i < units.size(); i++)
        {
            Unit unit = (Unit) units.elementAt(i);
            // A unit waiting out its countdown neither aims nor hits, so after a hit it fires
            // again interval + 1 frames later, 12 for an interval of 11.
            if(unit.countdown > 0)
            {
                unit.countdown--;
                continue;
            }
            Unit target = null;
            for(int j = 0; j < walkers.size(); j++)
            {
                Unit walker = (Unit) walkers.elementAt(j);
                // In range means x at most unit.x + range, which includes walkers left of the
                // unit; of those the smallest x, nearest the house, wins.
                if(walker.x - unit.x <= unit.range && (target == null || walker.x < target.x))
                {
                    target = walker;
                }
            }
            if(target != null)
            {
                target.hp -= unit.power;
                // The countdown resets only after a hit, so an idle unit fires on the first frame
                // a walker comes in range.
                unit.countdown = unit.interval;
                if(target.hp <= 0)
                {
                    walkers.removeElement(target);
                    // Level 0 pays 10 a kill, level 3 pays 16.
                    money += 10 + 2 * level;
                }
            }
        }
    }

    public void draw(Graphics graphics)
    {
        // shakeOffset jolts the whole scene sideways; subtracting viewX turns a field x into a
        // screen x.
        int left = MainCanvas.shakeOffset - viewX;
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.drawImage(images[0], left, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[1], left, GROUND, Graphics.BOTTOM | Graphics.LEFT);
        for(int i = 0; i < units.size(); i++)
        {
            Unit unit = (Unit) units.elementAt(i);
            graphics.drawImage(images[2], left + unit.x, unit.y, Graphics.BOTTOM | Graphics.LEFT);
        }
        for(int i = 0; i < walkers.size(); i++)
        {
            Unit walker = (Unit) walkers.elementAt(i);
            graphics.drawImage(images[3], left + walker.x, walker.y, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    public boolean isWon()
    {
        // Both are needed because walkers is also empty before the first spawn and between kills.
        return spawned == crewSize && walkers.size() == 0;
    }

    public boolean isLost()
    {
        return house.hp <= 0;
    }

    /**
     * The next step is a summon at level 0, or else the owned unit's next level; none past 5.
     */
    public boolean canAfford(int type)
    {
        int next = nextLevel(type);
        // Past level 5 the && stops before Config.stats is read at index 6, which does not exist.
        return next <= 5 && Config.stats[type][next][1] <= money;
    }

    public boolean hasUnit(int type)
    {
        return find(type) != null;
    }

    public boolean hasRoom()
    {
        return units.size() < FLOORS;
    }

    public void summon(int type)
    {
        Unit unit = new Unit();
        unit.type = type;
        unit.x = HOUSE_RIGHT - 20;
        // The floor comes from the unit count: the first sits at 290, the fourth at 140.
        unit.y = GROUND - units.size() * FLOOR_HEIGHT;
        units.addElement(unit);
        // summon itself checks neither money nor room, so callers must ask canAfford and hasRoom
        // first.
        setLevel(unit, 0);
    }

    public void upgrade(int type)
    {
        Unit unit = find(type);
        // Needs the type to be owned and below level 5, or find returns null or the table index
        // overflows.
        setLevel(unit, unit.level + 1);
    }

    private int nextLevel(int type)
    {
        Unit unit = find(type);
        // An unowned type's next step is level 0, the summon.
        return unit == null ? 0 : unit.level + 1;
    }

    private Unit find(int type)
    {
        for(int i = 0; i < units.size(); i++)
        {
            Unit unit = (Unit) units.elementAt(i);
            if(unit.type == type)
            {
                return unit;
            }
        }
        return null;
    }

    /**
     * Pays for the level and takes power, range and interval from its row.
     */
    private void setLevel(Unit unit, int newLevel)
    {
        int[] row = Config.stats[unit.type][newLevel];
        money -= row[1];
        unit.level = row[0];
        unit.power = row[2];
        unit.range = row[3];
        unit.interval = row[11];
    }
}
