package unnamed;

/**
 * A defender on a floor of the house, a walker of the crew, or the house itself.
 */
public class Unit
{

    public int type;
    public int level;
    public int power;
    public int range;
    public int interval;
    public int x;
    public int y;
    public int hp;
    // frames left before the next hit
    public int countdown;
}
