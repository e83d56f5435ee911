package unnamed;

/**
 * Unit stats by [type][level 0 to 5][column]. Column 0 is the level, 1 the cost (to summon at
 * level 0, to reach that level otherwise), 2 the power, 3 the range in pixels and 11 the frames
 * between hits. Columns 4 to 10 are not used.
 */
public class Config
{

    // cost, power, range and interval of each type at level 0
    private static final int[][] BASE = {
        {
            40, 5, 100, 5
        }, {
            50, 8, 120, 7
        }, {
            60, 12, 140, 9
        }, {
            70, 16, 160, 11
        }, {
            80, 22, 180, 13
        }, {
            90, 30, 200, 15
        }
    };
    public static int[][][] stats = new int[6][6][12];

    static
    {
        for(int type = 0; type < 6; type++)
        {
            int[] base = BASE[type];
            for(int level = 0; level < 6; level++)
            {
                int[] row = stats[type][level];
                row[0] = level;
                row[1] = level == 0 ? base[0] : base[0] * (level + 1) / 2;
                row[2] = base[1] + base[1] * level / 2;
                row[3] = base[2] + 10 * level;
                row[11] = base[3] - level / 2;
            }
        }
    }
}
