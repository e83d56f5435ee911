/*
 * Runs the whole game screen as one full-screen canvas driven by its own thread. Each pass of
 * run() handles the latest key flag according to the nested state values (state, then menuState,
 * playState or battlePhase), then calls update(), paints, and sleeps to fill an 80 ms frame. Every
 * top-level switch goes through setState: a black overlay fades out over about 13 frames, then the
 * switch loads or drops entries of the images array, or hands state 4 to a Loader thread behind
 * the state 6 progress screen, and the overlay fades back in. keyPressed and keyReleased write
 * static key fields that consumeKey clears, so a press is handled at most once. hideNotify parks
 * the game in pause state 5, and public statics such as battle, player, unlocked and levelReached
 * are shared with other classes.
 */
package unnamed;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import legend.MyMIDlet;

/**
 * Implements Runnable so the constructor can start the frame loop in run() on its own thread;
 * paint() is reached through repaint() and serviceRepaints() at the end of each loop pass.
 */
public final class MainCanvas extends Canvas implements Runnable
{

    /**
     * Screen images by number; loadState and setMenuState fill slot N from /m/N.png, and
     * setState(4) drops the references to the slots the menu screens draw before a battle starts.
     */
    private Image[] images = new Image[50];
    /**
     * Filled by loadUiImages from /g/N.png. Entries 0 to 5 are picked by levelReached on the level
     * win screen, 7 on the loss screen, 8 to 12 by the HUD and the slot menu numbers, and 13 by
     * the purchase arrow animation.
     */
    private Image[] uiImages = new Image[14];
    /**
     * Top-level screen: 0 to 6 select the key handler and painter, and 100 means a fade-out toward
     * pendingState is running. menuState matters only under state 3, playState only under state 4,
     * and battlePhase only under playState 2.
     */
    private static int state;
    private static int menuState;
    private static int playState;
    private static int battlePhase;
    /**
     * Overlay opened by the fourth item of the in-battle menu; while isShowing() is true it takes
     * the confirm and back keys.
     */
    private static Effects effects;
    /**
     * Help text, wrapped by ResourceUtil.splitLines into introLines when a help screen is entered
     * from the menu or the battle menu.
     */
    private String introText = "\u672c\u4ea7\u54c1\u662f\u4e00\u6b3e\u5854\u9632\u7c7b\u6e38\u620f\u3002\u4f5c\u4e3a\u653b\u51fb\u65b9\u7684\u201c\u62c6\u8fc1\u961f\u201d\u4ece\u53f3\u8fb9\u51fa\u73b0\uff0c\u9632\u5b88\u4eba\u7fa4\u51b3\u7edd\u62c6\u8fc1\u7684\u5c45\u6c11\u3002\u73a9\u5bb6\u901a\u8fc7\u53ec\u5524\u9632\u5b88\u4eba\u5458\u6765\u62b5\u5fa1\u8fdb\u653b\u7684\u62c6\u8fc1\u961f\u3002\u6e38\u620f\u753b\u9762\u5448\u73b0\u7684\u662f\uff0c\u4e00\u7247\u7a7a\u8361\u8361\u7684\u5de5\u5730\u4e0a\uff0c\u4e00\u680b\u56db\u5c42\u697c\u623f\u5728\u5c4f\u5e55\u5de6\u4fa7\uff0c\u5899\u4e0a\u5199\u7740\u5927\u5927\u7684\u201c\u62c6\u201d\uff0c\u623f\u5b50\u5171\u6709100\u7684\u751f\u547d\u503c\uff0c\u5982\u679c\u62c6\u8fc1\u961f\u6301\u7eed\u653b\u51fb\uff0c\u697c\u623f\u751f\u547d\u503c\u4e3a0\u7684\u65f6\u5019\uff0c\u6e38\u620f\u5c31\u7ed3\u675f\u4e86\u3002\u6e38\u620f\u4e2d\u5feb\u901f\u6309\u201c*\u201d\u952e\uff0c\u53ef\u4ee5\u589e\u957f\u697c\u623f\u7684\u751f\u547d\u503c\uff0c\u6309\u201c5\u201d\u952e\uff0c\u53ec\u5524\u961f\u53cb\u3002\u6b64\u5916\u5408\u7406\u7684\u5b89\u6392\u6bcf\u79cd\u4eba\u7269\uff0c\u548c\u53ca\u65f6\u7684\u5bf9\u4eba\u7269\u8fdb\u884c\u5347\u7ea7\uff0c\u662f\u6e38\u620f\u7684\u5173\u952e\u3002\u5de6\u8f6f\u4ef6\u547c\u51fa\u83dc\u5355\u53f3\u8f6f\u4ef6\u8fd4\u56de\u6e38\u620f\uff0c\u5de6/\u53f3\u952e\u6216\u6570\u5b574/6\u952e\u67e5\u53ef\u770b\u6e38\u620f\u573a\u666f\uff0c\u6e38\u620f\u4e2d\u4eba\u7269\u653b\u51fb\u9891\u7387\u8d8a\u5c0f\u653b\u51fb\u901f\u5ea6\u8d8a\u5feb\u3002";
    /**
     * Text for the menuState 5 screen, with embedded line breaks; setMenuState(5) wraps it into
     * creditLines.
     */
    private String versionText = "\u7248\u672c\uff1aV 1.0\n\u4e2d\u56fd\u5927\u9646\u5730\u533a\u7531\n\u793a\u4f8b\u516c\u53f8\n\u72ec\u5bb6\u53d1\u884c\nPowered by EXAMPLESOFT\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670dEmail\uff1a\nhelp@publisher.example";
    private String[] introLines = null;
    private String[] creditLines = null;
    /**
     * Index of the first introLines entry drawn; stepIndex keeps it between 0 and
     * introLines.length - visibleLines.
     */
    private int scrollOffset = 0;
    public static Battle battle;
    public static Player player;
    private Menu menu = new Menu(this);
    /**
     * State to return to from pause; hideNotify sets it only when the game is not already paused,
     * so a second hide keeps the first target.
     */
    private int resumeState;
    /**
     * Most recent mapped press, a single flag rather than a bit set, so consumeKey matches only
     * when it equals the tested flag exactly. keyReleased and a matching consumeKey reset it to 0.
     */
    private static int keyAction;
    /**
     * Bit set of keys currently down: OR-ed in on press, masked out on release, read through
     * isHeld.
     */
    private static int heldKeys;
    private static int newKeys;
    /**
     * Selection index shared by every list screen: 0 to 5 on the main carousel and the slot menu,
     * 0 to 6 on level select, 0 to 3 in the battle menu. Most screen setters reset it to 0 on
     * entry.
     */
    private static int cursor;
    /**
     * Moves with cursor on the carousel but wraps over 0 to 4, choosing the background tile image
     * altCursor + 9, that is images 9 to 13.
     */
    private static int altCursor;
    public static int spareCounter;
    /**
     * Displacement for the screen shake; startShake and update() move it around shakeBase.
     */
    public static int shakeOffset;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Source rectangles {x, y, width, height} in images[44] for the loading animation. Each
     * loaderOffsets row gives {frame index into loaderFrames, x offset added to 40}.
     */
    private int[][] loaderFrames = {
        {
            0, 0, 45, 65
        }, {
            45, 0, 44, 65
        }, {
            89, 0, 42, 65
        }, {
            131, 0, 43, 65
        }, {
            174, 0, 45, 65
        }, {
            219, 0, 36, 65
        }, {
            255, 0, 24, 65
        }, {
            279, 0, 36, 65
        }, {
            315, 0, 36, 65
        }
    },
            loaderOffsets = {
        {
            0, -22
        }, {
            1, -22
        }, {
            2, -21
        }, {
            3, -21
        }, {
            4, -22
        }, {
            5, -15
        }, {
            6, -1
        }, {
            7, -1
        }, {
            8, -1
        }
    };
    /**
     * Sequence of loaderOffsets rows to play; drawLoading wraps before the last entry, so entries
     * 0 to 7 cycle.
     */
    private int[] loaderOrder = {
        0, 1, 2, 3, 4, 5, 6, 7, 8
    };
    private int loaderIndex = 0;
    /**
     * Loop flag for run(); once it is false, the loop ends and exitApp closes the MIDlet.
     */
    private static boolean running;
    public static Font font;
    /**
     * Number of introLines rows drawn at once; set to 8 whenever a help screen opens.
     */
    private int visibleLines;

    public MainCanvas()
    {
        setFullScreenMode(true);
        screenWidth = getWidth();
        // Height is fixed at 320 instead of being read from getHeight(). Screens such as the slot
        // menu also place text at fixed y values up to 258.
        screenHeight = 320;
        // state is still 0 here, so this only starts a fade-out whose end loads state 0; the loop
        // thread started next is what advances the fade.
        setState(0);
        startThread();
        player = new Player();
        Effects.init();
    }

    private void startThread()
    {
        System.out.println("<start thread>");
        running = true;
        (new Thread(this)).start();
    }

    /**
     * Called by the platform when the canvas is hidden: stops both sound channels, records where
     * to resume, and routes to pause state 5.
     */
    protected final void hideNotify()
    {
        System.out.println("<hideNotify>");
        // A hide during a fade first finishes the switch it leads to, so the pause resumes there
        // and not in state 100.
        if(state == 100 && pendingState >= 0)
        {
            setState(pendingState);
        }
        // Channels 0 and 1 are the ones that loadState(3) and setState(4) start.
        player.stop(0);
        player.stop(1);
        // Worked case: a hide during battle stores 4 and starts a fade to 5, which leaves state at
        // 100. A second hide during that fade first completes the switch to 5 through the check
        // above, so state is 5 here and the stored 4 is kept.
        if(state != 5)
        {
            resumeState = state;
        }
        setState(5);
        System.out.println("<hideNotify>");
    }

    protected final void showNotify()
    {
        System.out.println("<showNotify>");
    }

    /**
     * An equality test, not a mask, so a chain such as consumeKey(4096) || consumeKey(16) accepts
     * either key. Clearing on a match stops any later handler in the same frame from seeing the
     * press.
     */
    public static boolean consumeKey(int keyCode)
    {
        if(keyAction == keyCode)
        {
            keyAction = 0;
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Tests the bit mask of keys still down, so unlike consumeKey it can report several keys at
     * once and does not clear anything.
     */
    public static boolean isHeld(int keyCode)
    {
        return (heldKeys & keyCode) != 0;
    }

    /**
     * True while an unconsumed press is pending; it does not clear the press.
     */
    private static boolean anyKey()
    {
        return keyAction != 0;
    }

    /**
     * Runs on the platform's event thread, not in run(): it only records the flag, and run() acts
     * on it at the start of its next pass. An unmapped key stores 0, which also replaces any
     * pending press.
     */
    protected final void keyPressed(int keyCode)
    {

        try
        {
            keyAction = mapKey(keyCode);
            newKeys |= keyAction;
            heldKeys |= keyAction;
        }
        catch(Exception e)
        {
            System.out.println("ex  = " + e);
        }
    }

    /**
     * Clearing keyAction on release means a press is acted on only if run() reaches it before the
     * key comes up.
     */
    protected final void keyReleased(int keyCode)
    {

        try
        {
            int i = mapKey(keyCode);
            heldKeys &= ~i;
            keyAction = 0;
        }
        catch(Exception e) { }
    }

    /**
     * Maps a raw key code to a bit flag: 1 up, 2 down, 4 left, 8 right, 16 fire. The number keys
     * 2, 8, 4, 6 and 5 share those flags. Keys 0, 1, 3, 7, 9, star and pound get bits 32 to
     * 2048. The two negative codes give 4096 and 8192, which the handlers use as confirm and back.
     * Digit codes are tested first, so they never reach getGameAction.
     */
    private int mapKey(int keyCode)
    {
        if(keyCode == KEY_NUM5)
        {
            return 16;
        }
        if(keyCode == KEY_NUM0)
        {
            return 32;
        }
        if(keyCode == -6)
        {
            return 4096;
        }
        if(keyCode == -7)
        {
            return 8192;
        }
        if(keyCode == KEY_NUM2)
        {
            return 1;
        }
        if(keyCode == KEY_NUM8)
        {
            return 2;
        }
        if(keyCode == KEY_NUM4)
        {
            return 4;
        }
        if(keyCode == KEY_NUM6)
        {
            return 8;
        }
        if(keyCode == KEY_NUM1)
        {
            return 64;
        }
        if(keyCode == KEY_NUM3)
        {
            return 128;
        }
        if(keyCode == KEY_NUM7)
        {
            return 256;
        }
        if(keyCode == KEY_NUM9)
        {
            return 512;
        }
        if(keyCode == KEY_STAR)
        {
            return 1024;
        }
        if(keyCode == KEY_POUND)
        {
            return 2048;
        }
        // Any other game action maps to 0, which no handler consumes.
        switch(getGameAction(keyCode))
        {
        case UP:
            return 1;

        case DOWN:
            return 2;

        case LEFT:
            return 4;

        case RIGHT:
            return 8;

        case FIRE:
            return 16;

        default:
            return 0;
        }
    }

    /**
     * Each switch calls this twice. From a normal state, the first call only starts the fade-out
     * and records newState. update() calls it again when the overlay reaches 255; state is then
     * 100, so the second call starts the fade-in and performs the switch.
     */
    public final void setState(int newState)
    {
        try
        {
            // a state change first fades out; the real switch happens once the fade is done
            if(state != 100)
            {
                startFade(1, newState);
                return;
            }
            // Mode 0 sets the overlay to 255 and pendingState to -1, so update() fades the new
            // screen in over the next frames without another switch.
            startFade(0, -1);
            System.out.println("<change state:" + newState + ">");
            switch(newState)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            default:
                loadState(newState);
                break;

            // Entering a battle drops the menu images that loadState(3) reloads on the way back,
            // swaps channel 0 for channel 1, builds a fresh Battle and hands the rest to a Loader
            // thread.
            case 4:
                images[6] = null;
                images[7] = null;
                images[8] = null;
                images[14] = null;
                images[15] = null;
                images[16] = null;
                images[17] = null;
                images[18] = null;
                images[19] = null;
                images[28] = null;
                images[29] = null;
                images[30] = null;
                images[31] = null;
                images[32] = null;
                images[33] = null;
                System.out.println("system message: -- % -- clear image sucess");
                player.stop(0);
                if(player.isSoundOn())
                {
                    player.play(1, 100);
                }
                battle = new Battle();
                startTime = System.currentTimeMillis();
                // Loader.loading guards against starting a second loader thread.
                if(!Loader.loading)
                {
                    Loader loader = new Loader(this);
                    Loader.targetState = newState;
                    Loader.loading = true;
                    (new Thread(loader)).start();
                    // State 6 shows the progress screen; update() moves on to Loader.targetState
                    // once the loader clears Loader.loading.
                    state = 6;
                    break;
                }
                return;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Performs the switch itself, with no fade: it sets startTime and state, then loads or drops
     * images for the new state. setState calls it after a fade-out, and update() calls it when
     * loading ends.
     */
    private void loadState(int newState)
    {
        startTime = System.currentTimeMillis();
        state = newState;
        switch(state)
        {
        case 0:
            images[3] = ResourceUtil.loadImage("/m/3.png");
            images[4] = ResourceUtil.loadImage("/m/4.png");
            break;

        case 1:
            break;

        case 2:
            break;

        case 3:
            // Channel 0 starts only when sound is on; channel 1 is stopped if it is still playing
            // from a battle.
            if(player.isSoundOn())
            {
                player.play(0, 100);
            }
            if(player.playing[1])
            {
                player.stop(1);
            }
            // Slots 0 to 4 are dropped here; loadState(0) loads 3 and 4 again whenever state 0 is
            // entered.
            images[0] = null;
            images[1] = null;
            images[2] = null;
            images[3] = null;
            images[4] = null;
            // Each slot from 5 to 45 loads only while it is null, so coming back from a battle
            // reloads just the slots setState(4) cleared and keeps the rest.
            if(images[5] == null)
            {
                images[5] = ResourceUtil.loadImage("/m/5.png");
            }
            if(images[6] == null)
            {
                images[6] = ResourceUtil.loadImage("/m/6.png");
            }
            if(images[7] == null)
            {
                images[7] = ResourceUtil.loadImage("/m/7.png");
            }
            if(images[8] == null)
            {
                images[8] = ResourceUtil.loadImage("/m/8.png");
            }
            if(images[9] == null)
            {
                images[9] = ResourceUtil.loadImage("/m/9.png");
            }
            if(images[10] == null)
            {
                images[10] = ResourceUtil.loadImage("/m/10.png");
            }
            if(images[11] == null)
            {
                images[11] = ResourceUtil.loadImage("/m/11.png");
            }
            if(images[12] == null)
            {
                images[12] = ResourceUtil.loadImage("/m/12.png");
            }
            if(images[13] == null)
            {
                images[13] = ResourceUtil.loadImage("/m/13.png");
            }
            if(images[14] == null)
            {
                images[14] = ResourceUtil.loadImage("/m/14.png");
            }
            if(images[15] == null)
            {
                images[15] = ResourceUtil.loadImage("/m/15.png");
            }
            if(images[16] == null)
            {
                images[16] = ResourceUtil.loadImage("/m/16.png");
            }
            if(images[17] == null)
            {
                images[17] = ResourceUtil.loadImage("/m/17.png");
            }
            if(images[18] == null)
            {
                images[18] = ResourceUtil.loadImage("/m/18.png");
            }
            if(images[19] == null)
            {
                images[19] = ResourceUtil.loadImage("/m/19.png");
            }
            if(images[20] == null)
            {
                images[20] = ResourceUtil.loadImage("/m/20.png");
            }
            if(images[21] == null)
            {
                images[21] = ResourceUtil.loadImage("/m/21.png");
            }
            if(images[22] == null)
            {
                images[22] = ResourceUtil.loadImage("/m/22.png");
            }
            if(images[23] == null)
            {
                images[23] = ResourceUtil.loadImage("/m/23.png");
            }
            if(images[24] == null)
            {
                images[24] = ResourceUtil.loadImage("/m/24.png");
            }
            if(images[25] == null)
            {
                images[25] = ResourceUtil.loadImage("/m/25.png");
            }
            if(images[26] == null)
            {
                images[26] = ResourceUtil.loadImage("/m/26.png");
            }
            if(images[27] == null)
            {
                images[27] = ResourceUtil.loadImage("/m/27.png");
            }
            if(images[28] == null)
            {
                images[28] = ResourceUtil.loadImage("/m/28.png");
            }
            if(images[29] == null)
            {
                images[29] = ResourceUtil.loadImage("/m/29.png");
            }
            if(images[30] == null)
            {
                images[30] = ResourceUtil.loadImage("/m/30.png");
            }
            if(images[31] == null)
            {
                images[31] = ResourceUtil.loadImage("/m/31.png");
            }
            if(images[32] == null)
            {
                images[32] = ResourceUtil.loadImage("/m/32.png");
            }
            if(images[33] == null)
            {
                images[33] = ResourceUtil.loadImage("/m/33.png");
            }
            if(images[34] == null)
            {
                images[34] = ResourceUtil.loadImage("/m/34.png");
            }
            if(images[35] == null)
            {
                images[35] = ResourceUtil.loadImage("/m/35.png");
            }
            if(images[36] == null)
            {
                images[36] = ResourceUtil.loadImage("/m/36.png");
            }
            if(images[37] == null)
            {
                images[37] = ResourceUtil.loadImage("/m/37.png");
            }
            if(images[38] == null)
            {
                images[38] = ResourceUtil.loadImage("/m/38.png");
            }
            if(images[39] == null)
            {
                images[39] = ResourceUtil.loadImage("/m/39.png");
            }
            if(images[40] == null)
            {
                images[40] = ResourceUtil.loadImage("/m/40.png");
            }
            if(images[41] == null)
            {
                images[41] = ResourceUtil.loadImage("/m/41.png");
            }
            if(images[42] == null)
            {
                images[42] = ResourceUtil.loadImage("/m/42.png");
            }
            if(images[43] == null)
            {
                images[43] = ResourceUtil.loadImage("/m/43.png");
            }
            if(images[44] == null)
            {
                images[44] = ResourceUtil.loadImage("/m/44.png");
            }
            if(images[45] == null)
            {
                images[45] = ResourceUtil.loadImage("/m/45.png");
            }
            break;

        case 4:
            cursor = 0;
            break;
        }
    }

    /**
     * Fills uiImages 0 to 13 from /g/N.png, skipping slots already set, so repeated calls load no
     * file twice.
     */
    public final void loadUiImages()
    {
        if(uiImages[0] == null)
        {
            uiImages[0] = ResourceUtil.loadImage("/g/0.png");
        }
        if(uiImages[1] == null)
        {
            uiImages[1] = ResourceUtil.loadImage("/g/1.png");
        }
        if(uiImages[2] == null)
        {
            uiImages[2] = ResourceUtil.loadImage("/g/2.png");
        }
        if(uiImages[3] == null)
        {
            uiImages[3] = ResourceUtil.loadImage("/g/3.png");
        }
        if(uiImages[4] == null)
        {
            uiImages[4] = ResourceUtil.loadImage("/g/4.png");
        }
        if(uiImages[5] == null)
        {
            uiImages[5] = ResourceUtil.loadImage("/g/5.png");
        }
        if(uiImages[6] == null)
        {
            uiImages[6] = ResourceUtil.loadImage("/g/6.png");
        }
        if(uiImages[7] == null)
        {
            uiImages[7] = ResourceUtil.loadImage("/g/7.png");
        }
        if(uiImages[8] == null)
        {
            uiImages[8] = ResourceUtil.loadImage("/g/8.png");
        }
        if(uiImages[9] == null)
        {
            uiImages[9] = ResourceUtil.loadImage("/g/9.png");
        }
        if(uiImages[10] == null)
        {
            uiImages[10] = ResourceUtil.loadImage("/g/10.png");
        }
        if(uiImages[11] == null)
        {
            uiImages[11] = ResourceUtil.loadImage("/g/11.png");
        }
        if(uiImages[12] == null)
        {
            uiImages[12] = ResourceUtil.loadImage("/g/12.png");
        }
        if(uiImages[13] == null)
        {
            uiImages[13] = ResourceUtil.loadImage("/g/13.png");
        }
    }

    /**
     * Prepares a menu sub-screen before menuState changes: resets the cursor, seeds the rain,
     * wraps text or loads images[2]. Cases with nothing to prepare only switch.
     */
    private void setMenuState(int newState)
    {
        switch(newState)
        {
        case 0:
            cursor = 0;
            break;

        case 1:
            // Rain rows are {x, y, fall speed}. Each drop starts in one of the four rainX columns
            // at one of the rainYStart heights above the top edge and falls 10 px per painted
            // frame.
            for(int i = 0; i < rainDrops.length; i++)
            {
                rainDrops[i][0] = rainX[ResourceUtil.random(rainX.length - 1)];
                rainDrops[i][1] = rainYStart[ResourceUtil.random(rainYStart.length - 1)];
                rainDrops[i][2] = 10;
            }

            cursor = 0;
            break;

        case 4:
            visibleLines = 8;
            scrollOffset = 0;
            // Lines are wrapped to screenWidth - 60, which matches the 30 px left margin used by
            // drawTextScroll plus 30 px on the right; on a 240 px screen that is 180 px.
            introLines = ResourceUtil.splitLines(introText, font, screenWidth - 60);
            break;

        case 5:
            creditLines = ResourceUtil.splitLines(versionText, font, screenWidth - 60);
            break;

        case 6:
            // Screens 6 and 13 draw images[2] centered on black; loadState(3) nulls that slot, so
            // it is loaded here on demand.
            if(images[2] == null)
            {
                images[2] = ResourceUtil.loadImage("/m/2.png");
            }
            break;

        case 13:
            if(images[2] == null)
            {
                images[2] = ResourceUtil.loadImage("/m/2.png");
            }
            break;

        default:
            break;
        }
        menuState = newState;
    }

    /**
     * Sets the battle sub-screen: 0 play, 2 in-battle menu, 3 after a win once level 6 is
     * unlocked, 4 after a loss, 5 after any other win, 8 unit slot menu. Only 4 and 5 need setup.
     */
    private void setPlayState(int newState)
    {
        switch(newState)
        {
        case 3:
        default:
            break;

        case 4:
            startTime = System.currentTimeMillis();
            break;

        case 5:
            // Worked example: winning level 2 makes levelReached 3 and unlocks level 3. The cap
            // keeps the index inside the seven-entry unlocked array, so with levelReached at 6 a
            // win only sets unlocked[6] again.
            levelReached++;
            if(levelReached > 6)
            {
                levelReached = 6;
            }
            unlocked[levelReached] = 1;
            break;
        }
        playState = newState;
    }

    /**
     * Same preparation as cases 0 and 4 of setMenuState, applied to the battle menu's cursor and
     * help text.
     */
    private void setBattlePhase(int newPhase)
    {
        switch(newPhase)
        {
        case 0:
            cursor = 0;
            break;

        case 4:
            visibleLines = 8;
            scrollOffset = 0;
            introLines = ResourceUtil.splitLines(introText, font, screenWidth - 60);
            break;

        default:
            break;
        }
        battlePhase = newPhase;
    }

    /**
     * Per-frame logic that runs after the key handlers: state-specific work first, then one fade
     * step. The fade step can call setState, so a screen switch always lands between key handling
     * and painting.
     */
    private void update()
    {
        switch(state)
        {
        default:
            break;

        case 0:
            Menu.update();
            break;

        case 6:
            // Loading progress runs from 0 to 200. While Loader.loading is true, the bar climbs 10
            // per frame and then steps back from 200, so it waits near the top; once loading ends,
            // the step grows by 2 each frame.
            try
            {
                System.gc();
                progress += progressStep;
                // Worked example: loading ends at progress 100 with step 10, so the bar goes 110,
                // 122, 136, 152, 170, 190, then 212, which is clamped to 200 and finishes the
                // load.
                if(!Loader.loading)
                {
                    progressStep += 2;
                }
                if(progress >= 200)
                {
                    progress = 200;
                    if(!Loader.loading)
                    {
                        // Paints the full bar once and waits 500 ms on the loop thread before
                        // switching, so the completed bar stays on screen.
                        repaint();
                        serviceRepaints();
                        try
                        {
                            Thread.sleep(500L);
                        }
                        catch(InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                        try
                        {
                            loadState(Loader.targetState);
                            // Loading ends with a fade-in from black, as a normal switch does;
                            // progress and its step reset for the next load.
                            startFade(0, -1);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                        progress = 0;
                        progressStep = 10;
                    } else
                    {
                        progress -= progressStep;
                    }
                }
                System.gc();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;

        case 3:
            switch(menuState)
            {
            default:
                break;

            case 3:
                logPlayer();
                break;

            case 4:
                logPlayer();
                break;
            }
            break;

        case 4:
            switch(playState)
            {
            case 0:
                // The shake below moves shakeOffset to shakeBase + 4, shakeBase, shakeBase + 4 and
                // shakeBase over four frames, then pins it to shakeBase on the fifth.
                battle.update();
                if(shaking)
                {
                    if(shakeLeft > 0)
                    {
                        shakeLeft--;
                        shakeOffset += shakeDelta;
                        shakeDelta = -shakeDelta;
                    } else
                    {
                        shaking = false;
                        shakeOffset = shakeBase;
                    }
                }
                // A win goes to playState 3 once the last level is unlocked and to 5 otherwise;
                // the win and loss checks both run in the same frame.
                if(battle.isWon())
                {
                    Effects.reset();
                    if(unlocked[6] == 1)
                    {
                        setPlayState(3);
                    } else
                    {
                        setPlayState(5);
                    }
                }
                if(battle.isLost())
                {
                    setPlayState(4);
                }
                break;

            default:
                break;
            }
            break;
        }
        // Each frame moves the overlay by 20, so a full fade takes 13 frames, about one second at
        // the 80 ms frame time. Reaching the end with pendingState set calls setState for the
        // second step of a switch.
        switch(fadeMode)
        {
        case 0:
            fadeLevel -= 20;
            if(fadeLevel <= 0)
            {
                // A fade-in normally carries pendingState -1 from startFade(0, -1), so it just
                // stops at 0.
                if(pendingState >= 0)
                {
                    setState(pendingState);
                    pendingState = -1;
                }
                fadeLevel = 0;
            }
            break;

        case 1:
            fadeLevel += 20;
            if(fadeLevel >= 255)
            {
                if(pendingState >= 0)
                {
                    setState(pendingState);
                    pendingState = -1;
                }
                fadeLevel = 255;
            }
            break;
        }
    }

    /**
     * State 100 and sub-states without a case draw nothing before the fade overlay.
     */
    protected final void paint(Graphics graphics)
    {
        switch(state)
        {
        case 0:
            Menu.draw(graphics);
            break;

        case 1:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xff8523);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(images[0], screenWidth >> 1, screenHeight / 3, Graphics.HCENTER | Graphics.TOP);
            graphics.drawImage(images[1], 10, screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(images[2], screenWidth - 10, screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 2:
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.drawImage(images[3], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            // The blink is timed by ResourceUtil.frameCounter, which each blinking screen advances
            // itself once per paint, as this one does just below.
            if(ResourceUtil.isBlinkFrame(3))
            {
                graphics.drawImage(images[4], 13, 220, Graphics.TOP | Graphics.LEFT);
            }
            ResourceUtil.frameCounter++;
            break;

        case 3:
            switch(menuState)
            {
            case 0:
                drawMainMenu(graphics);
                break;

            case 1:
                graphics.setColor(0x182c6b);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                for(int i = 0; i < rainDrops.length; i++)
                {
                    // Drops fall inside paint, so the rain moves only on painted frames. The
                    // second loop puts any drop that has passed the bottom back at a start height
                    // above the screen and keeps its column.
                    rainDrops[i][1] += rainDrops[i][2];
                    graphics.drawImage(images[33], rainDrops[i][0], rainDrops[i][1], Graphics.TOP | Graphics.LEFT);
                }

                for(int i = 0; i < rainDrops.length; i++)
                {
                    if(rainDrops[i][1] >= screenHeight)
                    {
                        rainDrops[i][1] = rainYStart[ResourceUtil.random(rainYStart.length - 1)];
                    }
                }

                graphics.drawImage(images[28], screenWidth >> 1, 30, Graphics.HCENTER | Graphics.TOP);
                // The highlight follows cursor in 29 px rows from y 68, matching the level rows
                // drawn from y 73.
                graphics.drawImage(images[30], screenWidth >> 1, 68 + cursor * 29, Graphics.HCENTER | Graphics.TOP);
                for(int i = 0; i < 7; i++)
                {
                    if(unlocked[i] == 0)
                    {
                        ResourceUtil.drawRegion(graphics, 0, 0, images[31].getWidth(), images[31].getHeight(), 170, 72 + i * 29, 0, images[31]);
                    }
                    // images[29] holds seven 15 px label rows, one per level. The shift binds
                    // after the subtraction, so x is (screenWidth - width) / 2, which centers the
                    // row. For a level whose unlocked entry is 0, a lock from images[31] is drawn
                    // first at x 170.
                    ResourceUtil.drawRegion(graphics, 0, i * 15, images[29].getWidth(), images[29].getHeight() / 7, screenWidth - images[29].getWidth() >> 1, 73 + i * 29, 0, images[29]);
                }

                drawSoftKeys(graphics, 0, images[25], images[24]);
                break;

            case 2:
            default:
                break;

            case 3:
                drawPowerSelect(graphics);
                break;

            case 4:
                drawTextScroll(graphics);
                break;

            case 5:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Eight 30 px tiles cover 240 px of width; the help and sound screens tile the
                // same way with other images.
                for(int i = 0; i < 8; i++)
                {
                    graphics.drawImage(images[11], i * 30, 0, Graphics.TOP | Graphics.LEFT);
                }

                graphics.drawImage(images[27], screenWidth >> 1, 50, Graphics.HCENTER | Graphics.TOP);
                // images[5] is a strip of 29 px title rows. This screen uses the row at y 87, the
                // help screen 58 and the sound screen 29: the same rows the carousel's center item
                // shows for the cursor value that opens each screen.
                ResourceUtil.drawRegion(graphics, 0, 87, images[5].getWidth(), 29, (screenWidth - images[5].getWidth()) / 2, 10, 0, images[5]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setFont(font);
                graphics.setColor(0xd4c46c);
                for(int i = 0; i < creditLines.length; i++)
                {
                    graphics.drawString(creditLines[i], 30, 70 + i * 20, Graphics.TOP | Graphics.LEFT);
                }

                drawSoftKeys(graphics, 0, null, images[24]);
                break;

            case 6:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(images[2], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                graphics.setColor(0xffffff);
                // There are two text layouts: one before and one after key 4096 is pressed on this
                // screen, each with labels in the bottom corners. run() reads keyAction directly
                // for this screen.
                if(showingLinks)
                {
                    String strings[] = {"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053", "wap.games.example"};
                    for(int index = 0; index < strings.length; index++)
                    {
                        graphics.drawString(strings[index], screenWidth >> 1, 80 + index * 22, Graphics.HCENTER | Graphics.TOP);
                    }

                    graphics.drawString("\u786e\u5b9a", 1, screenHeight - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u9000\u51fa", screenWidth - font.stringWidth("\u9000\u51fa") - 10, screenHeight - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    graphics.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
                    graphics.drawString("\u662f", 1, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                    graphics.drawString("\u5426", screenWidth - font.stringWidth("\u5426") - 4, screenHeight - font.getHeight(), Graphics.TOP | Graphics.LEFT);
                }
                break;

            case 13:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(images[2], screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                graphics.setColor(0xffffff);
                graphics.drawString("\u662f\u5426\u8fdb\u5165\u6e38\u620f\u9891\u9053", screenWidth / 2, 100, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u5e76\u9000\u51fa\u6e38\u620f\uff1f", screenWidth / 2, 125, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("\u786e\u5b9a", 1, screenHeight - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                graphics.drawString("\u8fd4\u56de", screenWidth - font.stringWidth("\u8fd4\u56de") - 10, screenHeight - font.getHeight() - 3, Graphics.TOP | Graphics.LEFT);
                break;

            }
            break;

        case 4:
            graphics.setFont(font);
            switch(playState)
            {
            case 0:
                drawHud(graphics);
                break;

            case 2:
                drawHud(graphics);
                switch(battlePhase)
                {
                case 0:
                    // In-battle menu. images[37] is a pointer moved 31 px per cursor step. The
                    // clip to a 78 × 28 window at cursor × 29 lets only the selected row of
                    // images[35] show over images[36]; for example, cursor 2 clips from 58 px
                    // below the top of images[35].
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    graphics.drawImage(images[34], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(images[36], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    graphics.drawImage(images[37], (screenWidth - images[35].getWidth()) / 2 - 10, (screenHeight - images[35].getHeight()) / 2 + cursor * 31 + 5, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip((screenWidth - images[35].getWidth()) / 2, (screenHeight - images[35].getHeight()) / 2 + cursor * 29, 78, 28);
                    graphics.drawImage(images[35], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    drawSoftKeys(graphics, 0, null, null);
                    if(effects.isShowing())
                    {
                        effects.draw(graphics);
                    }
                    break;

                case 1:
                case 2:
                case 5:
                default:
                    break;

                case 3:
                    drawPowerSelect(graphics);
                    break;

                case 4:
                    drawTextScroll(graphics);
                    break;
                }
                break;

            // The label is drawn one pixel down and right in black, then in white, which gives it
            // a shadow.
            case 3:
            {
                String backLabel = "\u8fd4\u56de";
                graphics.setFont(font);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0);
                graphics.drawString(backLabel, (screenWidth - 5) + 1, (screenHeight - 5) + 1, Graphics.BOTTOM | Graphics.RIGHT);
                graphics.setColor(0xffffff);
                graphics.drawString(backLabel, screenWidth - 5, screenHeight - 5, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }

            case 4:
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawImage(uiImages[7], screenWidth >> 1, 40, Graphics.HCENTER | Graphics.TOP);
                break;

            case 5:
            {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // After level k is won, levelReached is k + 1, so uiImages[k] is shown; the guard
                // keeps index 0 when levelReached is 0.
                int levelImage = 0;
                if(levelReached > 0)
                {
                    levelImage = levelReached - 1;
                }
                graphics.drawImage(uiImages[levelImage], screenWidth >> 1, 20, Graphics.HCENTER | Graphics.TOP);
                break;
            }

            case 6:
                drawHud(graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                break;

            case 8:
                drawHud(graphics);
                drawSlotMenu(graphics);
                break;

            case 7:
            default:
                break;
            }
            break;

        case 6:
            drawLoading(graphics);
            break;

        case 5:
            drawPaused(graphics);
            break;
        }
        // The clip is reset so the overlay covers the whole screen, whatever clip a branch left
        // behind.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Drawn last, over every state, so the fade covers whatever screen is up. At fadeLevel 0
        // the overlay would have no visible effect, and it is skipped: MicroEmulator's drawRGB
        // writes the pixels without blending, which would black out the screen.
        if(fadeLevel > 0)
        {
            graphics.drawRGB(fadeBuffer(fadeLevel), 0, screenWidth, 0, 0, screenWidth, screenHeight, true);
        }
    }

    private void drawLoading(Graphics graphics)
    {
        try
        {
            graphics.setFont(font);
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(0x642401);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            int barWidth = screenWidth - 32;
            graphics.setColor(0xffffff);
            graphics.drawRect(16, screenHeight - 30, barWidth, 4);
            graphics.setColor(0);
            // Fill width scales progress 0 to 200 onto the bar's inner width. On a 240 px screen
            // the bar is 208 px, and progress 100 fills 100 × 206 / 200 = 103 px.
            int fillWidth = progress * (barWidth - 2) / 200;
            graphics.fillRect(17, (screenHeight - 30) + 1, fillWidth, 3);
            int frame = loaderOffsets[loaderOrder[loaderIndex]][0];
            // The y works out to screenHeight - 95, which is 225 at the fixed 320 px height. Each
            // loaderOffsets row gives the frame rectangle to cut from images[44] and an x shift
            // from 40.
            ResourceUtil.drawRegion(graphics, loaderFrames[frame][0], loaderFrames[frame][1], loaderFrames[frame][2], loaderFrames[frame][3], 40 + loaderOffsets[loaderOrder[loaderIndex]][1], ((screenHeight - 65) + 35) - 65, 0, images[44]);
            loaderIndex++;
            // Wrapping at length - 1 plays entries 0 to 7; index 8 is reset before it is ever
            // drawn.
            if(loaderIndex >= loaderOrder.length - 1)
            {
                loaderIndex = 0;
            }
            graphics.setColor(0xfff000);
            // Whole seconds since startTime, which setState(4) set when the load began.
            graphics.drawString("\u52a0\u8f7d\u8017\u65f6:" + (System.currentTimeMillis() - startTime) / 1000L + "\u79d2", screenWidth, screenHeight - 40, Graphics.BOTTOM | Graphics.RIGHT);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Black screen with a centered caption and a second line that moves 3 px per axis on each
     * painted frame. It reverses at edges computed from the line's own width and the font height.
     */
    private void drawPaused(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString("\u6e38\u620f\u6682\u505c", screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.TOP);
        bounceX += bounceDx;
        bounceY += bounceDy;
        if(bounceX <= 0)
        {
            bounceDx = 3;
        }
        if(bounceX >= screenWidth - font.stringWidth("\u6309\u4efb\u610f\u952e\u8fd4\u56de"))
        {
            bounceDx = -3;
        }
        if(bounceY <= 0)
        {
            bounceDy = 3;
        }
        if(bounceY >= screenHeight - font.getHeight())
        {
            bounceDy = -3;
        }
        graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", bounceX, bounceY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Asks the platform, through the MIDlet, to open a web page. Both callers set running to false
     * right after, so the game exits when run() finishes its pass.
     */
    private static void openWebsite()
    {

        try
        {
            MyMIDlet.instance.platformRequest("http://games.example");
        }
        catch(ConnectionNotFoundException e)
        {
            System.out.println("\u8bbf\u95ee\u7f51\u7ad9\u51fa\u9519" + e);
        }
    }

    /**
     * Relaunches all ten particles from (214, 139) with random speeds and image types whenever the
     * carousel starts sliding. Every particleSpeedX entry is negative, so each particle drifts
     * left.
     */
    private void shuffleParticles()
    {
        for(int i = 0; i < particles.length; i++)
        {
            particles[i][0] = 214;
            particles[i][1] = 139;
            particles[i][2] = particleSpeedX[ResourceUtil.random(particleSpeedX.length - 1)];
            particles[i][3] = particleSpeedY[ResourceUtil.random(particleSpeedY.length - 1)];
            particles[i][4] = particleTypes[ResourceUtil.random(particleTypes.length - 1)];
        }

    }

    /**
     * Draws the main menu carousel and advances its animation: background tiles, particles, the
     * animated figure and seven items riding a curved track. It also owns the slide state: run()
     * sets moveLeft or moveRight on up or down, this method clears them when the slide completes,
     * and idleTimer then counts frames.
     */
    private void drawMainMenu(Graphics graphics)
    {
        graphics.setColor(0xffffff);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // records how far drawing got, printed if an exception occurs
        int debugStep = 0;
        try
        {
            // altCursor + 9 picks one of images 9 to 13 as the tile, so the background changes
            // with each carousel step.
            for(int i = 0; i < 8; i++)
            {
                graphics.drawImage(images[altCursor + 9], i * 30, 0, Graphics.TOP | Graphics.LEFT);
            }

            debugStep = 1;
            graphics.drawImage(images[14], 0, 0, Graphics.TOP | Graphics.LEFT);
            debugStep = 3;
            for(int j = 0; j < particles.length; j++)
            {
                // An x of 0 marks an unused slot. The array starts all zero, so no particle draws
                // before the first shuffleParticles call.
                if(particles[j][0] == 0)
                {
                    continue;
                }
                particles[j][0] += particles[j][2];
                particles[j][1] += particles[j][3];
                switch(particles[j][4])
                {
                case 1:
                    graphics.drawImage(images[19], particles[j][0], particles[j][1], Graphics.TOP | Graphics.LEFT);
                    break;

                case 0:
                    graphics.drawImage(images[18], particles[j][0], particles[j][1], Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }

            debugStep = 4;
            graphics.drawImage(images[15], 0, 164, Graphics.TOP | Graphics.LEFT);
            // idleFrame cycles 0 to 4 for both the idle and the moving figure, whose source
            // rectangles come from idleRects in images[16] and moveRects in images[17].
            if(idleFrame > 4)
            {
                idleFrame = 0;
            }
            debugStep = 5;
            if(!moveLeft && !moveRight)
            {
                ResourceUtil.drawRegion(graphics, idleRects[idleFrame][0], idleRects[idleFrame][1], idleRects[idleFrame][2], idleRects[idleFrame][3], 160, 90, 0, images[16]);
            } else
            {
                ResourceUtil.drawRegion(graphics, moveRects[idleFrame][0], moveRects[idleFrame][1], moveRects[idleFrame][2], moveRects[idleFrame][3], 160, 70, 0, images[17]);
            }
            idleFrame++;
            int pathStarts[] = {
                0, 9, 18, 27, 36, 45, 54
            };
            debugStep = 6;
            // Seven carousel items sit on the 56-point xPath/yPath track at pathStarts[k], nine
            // points apart. While sliding, swingOffsets[k] moves one point per frame up to ±9,
            // carrying each item to its neighbour's place in nine frames. An index past the end
            // wraps to 0 and one below 0 wraps to the last point. Example: item 6 at 54 + 2
            // = 56 becomes 0.
            for(int k = 0; k < frameOffsetsA[0].length; k++)
            {
                int xIndex = pathStarts[k] + swingOffsets[k];
                int yIndex = pathStarts[k] + swingOffsets[k];
                if(xIndex >= xPath.length)
                {
                    xIndex = 0;
                    yIndex = 0;
                }
                if(xIndex < 0)
                {
                    xIndex = xPath.length - 1;
                    yIndex = xPath.length - 1;
                }
                // During a slide, each item is drawn as a small plate (images[8]) with a 16 px
                // label row from images[6]. The row is picked by swingPhase, the cursor before the
                // key press, so labels keep their old text until the slide ends.
                if(moveRight)
                {
                    if(swingOffsets[k] < 9)
                    {
                        swingOffsets[k]++;
                    }
                    ResourceUtil.drawRegion(graphics, 0, 0, images[8].getWidth(), images[8].getHeight(), xPath[xIndex] + 15, yPath[yIndex], 0, images[8]);
                    ResourceUtil.drawRegion(graphics, 0, frameOffsetsA[swingPhase][k], images[6].getWidth(), 16, (xPath[xIndex] - images[6].getWidth()) + 15, yPath[yIndex], 0, images[6]);
                }
                if(moveLeft)
                {
                    if(swingOffsets[k] > -9)
                    {
                        swingOffsets[k]--;
                    }
                    ResourceUtil.drawRegion(graphics, 0, 0, images[8].getWidth(), images[8].getHeight(), xPath[xIndex] + 15, yPath[yIndex], 0, images[8]);
                    ResourceUtil.drawRegion(graphics, 0, frameOffsetsA[swingPhase][k], images[6].getWidth(), 16, (xPath[xIndex] - images[6].getWidth()) + 15, yPath[yIndex], 0, images[6]);
                }
                debugStep = 7;
                // At rest, items are drawn at their base points with labels picked by the new
                // cursor, and then the offsets reset and swingPhase catches up. The label row for
                // item k is (k - 3 - cursor) mod 6: with cursor 0, item 2 shows row 5; after one
                // step right, cursor 1, item 3 shows row 5, so each label seems to move one place.
                if(moveRight || moveLeft)
                {
                    continue;
                }
                // Item 3 is the centered, selected item. It uses the larger images[7] plate and a
                // 28 px row from images[5], whose six 29 px rows frameOffsetsB indexes.
                if(k == 3)
                {
                    ResourceUtil.drawRegion(graphics, 0, 0, images[7].getWidth(), images[7].getHeight(), xPath[pathStarts[k]] + 15, yPath[pathStarts[k]] + 8, 0, images[7]);
                    ResourceUtil.drawRegion(graphics, 0, frameOffsetsB[cursor][k], images[5].getWidth(), 28, (xPath[pathStarts[k]] - images[5].getWidth()) + 15, yPath[pathStarts[k]], 0, images[5]);
                } else
                {
                    ResourceUtil.drawRegion(graphics, 0, 0, images[8].getWidth(), images[8].getHeight(), xPath[pathStarts[k]] + 15, yPath[pathStarts[k]], 0, images[8]);
                    ResourceUtil.drawRegion(graphics, 0, frameOffsetsA[cursor][k], images[6].getWidth(), 16, (xPath[pathStarts[k]] - images[6].getWidth()) + 15, yPath[pathStarts[k]], 0, images[6]);
                }
                swingOffsets[k] = 0;
                swingPhase = cursor;
            }

        }
        catch(Exception exception)
        {
            System.out.println("exxxxx=" + exception + ",debug=" + debugStep);
        }
        // All items step together, so one entry, index 5 (frameOffsetsA.length - 1), tells when
        // the nine-frame slide is complete.
        if(swingOffsets[frameOffsetsA.length - 1] >= 9)
        {
            moveRight = false;
        }
        if(swingOffsets[frameOffsetsA.length - 1] <= -9)
        {
            moveLeft = false;
        }
        // run() accepts a new up or down only when idleTimer exceeds 5, so a new slide can start
        // only after six frames counted from the end of the last one. The cap keeps the counter at
        // 6.
        if(!moveRight && !moveLeft)
        {
			idleTimer++;
        }
        if(idleTimer >= 6)
        {
			idleTimer = 6;
        }
    }

    /**
     * Prints player.volume; update() calls it every frame while menuState 3 or 4 is up in state 3.
     */
    private static void logPlayer()
    {
		System.out.println(player.volume);
    }

    /**
     * Sound screen shared by menuState 3 and battlePhase 3: tiled background, header row 29 of
     * images[5], an animated figure and a volume bar.
     */
    private void drawPowerSelect(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < 8; i++)
        {
            graphics.drawImage(images[13], i * 30, 0, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(images[20], screenWidth >> 1, 90, Graphics.HCENTER | Graphics.TOP);
        graphics.drawImage(images[23], screenWidth >> 1, 130, Graphics.HCENTER | Graphics.TOP);
        ResourceUtil.drawRegion(graphics, 0, 29, images[5].getWidth(), 29, (screenWidth - images[5].getWidth()) / 2, 40, 0, images[5]);
        // images[21] holds three frames side by side. heroFrame picks one and advances only while
        // player.isSoundOn() is true, so the figure stands still otherwise.
        ResourceUtil.drawRegion(graphics, heroFrame * (images[21].getWidth() / 3), 0, images[21].getWidth() / 3, images[21].getHeight(), 40, 60, 0, images[21]);
        // Bar width is volume × full width / 90, so volume 90 fills images[22] and volume 54 draws
        // 54 / 90 = 60 % of it.
        ResourceUtil.drawRegion(graphics, 0, 0, (player.volume * images[22].getWidth()) / 90, images[22].getHeight(), (screenWidth - images[22].getWidth()) / 2, 130, 0, images[22]);
        if(player.isSoundOn())
        {
            heroFrame++;
        }
        if(heroFrame > 2)
        {
            heroFrame = 0;
        }
        drawSoftKeys(graphics, 0, null, images[24]);
    }

    /**
     * Help screen: visibleLines wrapped lines from scrollOffset under header row 58 of images[5],
     * with blinking arrows when more text lies above or below. It reads visibleLines rows with no
     * length check, so introLines must hold at least that many.
     */
    private void drawTextScroll(Graphics graphics)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        for(int i = 0; i < 8; i++)
        {
            graphics.drawImage(images[12], i * 30, 0, Graphics.TOP | Graphics.LEFT);
        }

        graphics.drawImage(images[26], screenWidth >> 1, 50, Graphics.HCENTER | Graphics.TOP);
        ResourceUtil.drawRegion(graphics, 0, 58, images[5].getWidth(), 29, (screenWidth - images[5].getWidth()) / 2, 10, 0, images[5]);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        graphics.setColor(0xd4c46c);
        for(int j = 0; j < visibleLines; j++)
        {
            graphics.drawString(introLines[j + scrollOffset], 30, 70 + j * 20, Graphics.TOP | Graphics.LEFT);
        }

        if(ResourceUtil.isBlinkFrame(3))
        {
            if(scrollOffset > 0)
            {
                ResourceUtil.drawArrow(graphics, screenWidth / 2, 65, 0, 0xd4c46c);
            }
            // Example: 12 lines with 8 visible give a last offset of 4, so the down arrow shows at
            // offsets 0 to 3 and the up arrow at 1 to 4.
            if(scrollOffset != introLines.length - visibleLines)
            {
                ResourceUtil.drawArrow(graphics, screenWidth / 2, screenHeight - 70, 1, 0xd4c46c);
            }
        }
        ResourceUtil.frameCounter++;
        drawSoftKeys(graphics, 0, null, images[24]);
    }

    /**
     * Draws the battle, then the HUD frame images and two numbers made of digit images: house hit
     * points from uiImages[11] at the bottom left and money from uiImages[12] at the top left.
     * Exceptions are printed under their own message.
     */
    private void drawHud(Graphics graphics)
    {
        try
        {
            battle.draw(graphics);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(uiImages[10], 0, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            graphics.drawImage(uiImages[8], 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(uiImages[9], 130, screenHeight, Graphics.BOTTOM | Graphics.LEFT);
            ResourceUtil.drawNumber(graphics, battle.house.hp + "", 11, 15, uiImages[10].getWidth() + 1, screenHeight - uiImages[11].getHeight(), uiImages[11], false);
            ResourceUtil.drawNumber(graphics, battle.money + "", 11, 15, uiImages[8].getWidth() + 1, 5, uiImages[12], false);
        }
        catch(Exception exception)
        {
            System.out.println("gameDefaultDraw error =" + exception);
        }
    }

	/**
	 * Keys for the six-slot unit panel, laid out as two rows of three: slots 0 to 2 on top, 3 to 5
	 * below. Back returns to play, confirm or fire acts on the slot, and up and down only cross
	 * between rows. Left and right wrap through all six, so right from 2 goes to 3 and left from 0
	 * goes to 5.
	 */
	private void updateSlotMenu() {
		if (consumeKey(8192)) {
			setPlayState(0);
		} else if (!consumeKey(4096) && !consumeKey(16)) {
			int newCursor;
			if (consumeKey(1)) {
				if (cursor <= 2) {
					return;
				}

				newCursor = cursor - 3;
			} else if (consumeKey(2)) {
				if (cursor >= 3) {
					return;
				}

				newCursor = cursor + 3;
			} else if (consumeKey(4)) {
				newCursor = cursor != 0 ? cursor - 1 : 5;
			} else if (consumeKey(8)) {
				newCursor = cursor != 5 ? cursor + 1 : 0;
			} else {
				return;
			}

			cursor = newCursor;
		} else {
			// unit type shown in each of the six slots
			int[] slotTypes = new int[] { 3, 2, 1, 5, 0, 4 };
			// Acts only when battle.canAfford allows. An owned type is upgraded; otherwise it is
			// summoned only when battle.hasRoom() is true. Either action restarts the arrow
			// animation drawn by drawSlotMenu. For example, cursor 0 acts on type 3.
			if (battle.canAfford(slotTypes[cursor])) {
				if (battle.hasUnit(slotTypes[cursor])) {
					battle.upgrade(slotTypes[cursor]);
					showArrow = true;
					arrowFrame = 0;
				} else {
					if (battle.hasRoom()) {
						battle.summon(slotTypes[cursor]);
						showArrow = true;
						arrowFrame = 0;
					}
				}
			}
		}
	}

	/**
	 * Draws the panel centered, with slot positions taken from its top-left corner, and below it
	 * the selected type's stats now and at the next level.
	 */
	private void drawSlotMenu(Graphics graphics) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		graphics.drawImage(images[38], screenWidth >> 1,
				screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
		graphics.setColor(0xff0000);
		// The selection frame blinks on the shared frame counter, which is advanced just after.
		if (ResourceUtil.isBlinkFrame(3)) {
			graphics.drawImage(images[39], (screenWidth - images[38].getWidth()) / 2
					+ slotPositions[cursor][0], (screenHeight - images[38].getHeight()) / 2
					+ slotPositions[cursor][1], Graphics.TOP | Graphics.LEFT);

		}

		++ResourceUtil.frameCounter;
		// images[40] holds one 20 px name row per slot; spinFrame bobs the row down by 0 to 9 px
		// and wraps every ten frames.
		ResourceUtil.drawRegion(graphics, 0, cursor * 20, 64, 20, (screenWidth - images[38].getWidth()) / 2
				+ 75, (screenHeight - images[38].getHeight()) / 2 - 6
				+ spinFrame, 0, images[40]);

		int[] slotTypes = new int[] { 3, 2, 1, 5, 0, 4 };

		for (int slot = 0; slot < 6; ++slot) {
			if (battle.hasUnit(slotTypes[slot])) {
				// For each owned type, the clip is narrowed to that slot's frame and images[41] is
				// drawn whole at the fixed panel offset (48, 34), so only the part inside that
				// slot shows.
				graphics.setClip((screenWidth - images[38].getWidth()) / 2
						+ slotPositions[slot][0], (screenHeight - images[38].getHeight()) / 2
						+ slotPositions[slot][1], images[39].getWidth(),
						images[39].getHeight());

				graphics.drawImage(images[41], (screenWidth - images[38].getWidth()) / 2
								+ 48, (screenHeight - images[38].getHeight()) / 2 + 34,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);

		// images[42] is shown for an owned type and images[43] otherwise, both at the bottom left.
		if (battle.hasUnit(slotTypes[cursor])) {
			ResourceUtil.drawRegion(graphics, 0, 0, images[42].getWidth(),
					images[42].getHeight(), 10, screenHeight
							- images[42].getHeight() - 10, 0,
					images[42]);

		} else {
			ResourceUtil.drawRegion(graphics, 0, 0, images[43].getWidth(),
					images[43].getHeight(), 10, screenHeight
							- images[43].getHeight() - 10, 0,
					images[43]);

		}

		++spinFrame;
		if (spinFrame >= 10) {
			spinFrame = 0;
		}

		// After a purchase the arrow draws four frames: arrowFrame 0 to 3 draw, and reaching 4
		// hides it and holds the index there. Frame 0 cuts rect 4 (7 × 7) shifted (-3, -22), and
		// frame 3 cuts rect 0 (38 × 37) shifted (-19, -37), each 20 px lower, so the sprite grows
		// and rises.
		int rectIndex = arrowOffsets[arrowOrder[arrowFrame]][1];
		if (showArrow) {
			ResourceUtil.drawRegion(graphics, arrowRects[rectIndex][0],
					arrowRects[rectIndex][1], arrowRects[rectIndex][2],
					arrowRects[rectIndex][3], (screenWidth - images[38].getWidth())
							/ 2 + slotPositions[cursor][0]
							+ arrowOffsets[arrowOrder[arrowFrame]][2],
					(screenHeight - images[38].getHeight()) / 2
							+ slotPositions[cursor][1]
							+ arrowOffsets[arrowOrder[arrowFrame]][3]
							+ 20, 0, uiImages[13]);

		}

		++arrowFrame;
		if (arrowFrame >= arrowOrder.length - 1) {
			showArrow = false;
			arrowFrame = arrowOrder.length - 1;
		}

		int[] typeOrder = new int[] { 3, 2, 1, 5, 0, 4 };
		int[] currentStats = new int[4];
		int[] nextStats = new int[4];
		// Current stats come from the units of this type in battle.units; when there are several,
		// the last one found is shown.
		int type = typeOrder[cursor];
		if (battle.hasUnit(type)) {
			for (int i = 0; i < battle.units.size(); ++i) {
				Unit unit = (Unit) battle.units.elementAt(i);
				if (unit.type == type) {
					currentStats[0] = unit.level;
					currentStats[1] = unit.power;
					currentStats[2] = unit.range;
					currentStats[3] = unit.interval;
					if (unit.level != 5) {
						// Next-level values come from Config.stats row level + 1, columns 0, 2, 3
						// and 11, the same columns read for a type not yet owned.
						nextStats[0] = Config.stats[type][unit.level + 1][0];
						nextStats[1] = Config.stats[type][unit.level + 1][2];
						nextStats[2] = Config.stats[type][unit.level + 1][3];
						nextStats[3] = Config.stats[type][unit.level + 1][11];
					} else {
						// 100 marks the top level: no next stats
						nextStats[0] = 100;
					}
				}
			}
		} else {
			// For a type not yet owned, Config.stats rows 0 and 1 serve as the current and next
			// values.
			currentStats[0] = Config.stats[type][0][0];
			currentStats[1] = Config.stats[type][0][2];
			currentStats[2] = Config.stats[type][0][3];
			currentStats[3] = Config.stats[type][0][11];
			nextStats[0] = Config.stats[type][1][0];
			nextStats[1] = Config.stats[type][1][2];
			nextStats[2] = Config.stats[type][1][3];
			nextStats[3] = Config.stats[type][1][11];
		}

		// Levels are stored from 0 and shown from 1, so a unit at level 0 shows 1 now and 2 next.
		ResourceUtil.drawNumber(graphics, currentStats[0] + 1 + "", 11, 15, 88, 203,
				uiImages[12], false);

		ResourceUtil.drawNumber(graphics, currentStats[1] + "", 11, 15, 75, 220,
				uiImages[12], false);

		ResourceUtil.drawNumber(graphics, currentStats[2] + "", 11, 15, 90, 240,
				uiImages[12], false);

		ResourceUtil.drawNumber(graphics, currentStats[3] + "", 11, 15, 68, 258,
				uiImages[12], false);

		if (nextStats[0] != 100) {
			ResourceUtil.drawNumber(graphics, nextStats[0] + 1 + "", 11, 15, 190,
					203, uiImages[12], false);

			ResourceUtil.drawNumber(graphics, nextStats[1] + "", 11, 15, 180, 220,
					uiImages[12], false);

			ResourceUtil.drawNumber(graphics, nextStats[2] + "", 11, 15, 188, 240,
					uiImages[12], false);

			ResourceUtil.drawNumber(graphics, nextStats[3] + "", 11, 15, 164, 258,
					uiImages[12], false);

		} else {
			ResourceUtil.drawOutlinedString("--", 190, 203, 0xffffff,
					0xffff00, graphics);

			ResourceUtil.drawOutlinedString("--", 180, 220, 0xffffff,
					0xffff00, graphics);

			ResourceUtil.drawOutlinedString("--", 188, 240, 0xffffff,
					0xffff00, graphics);

			ResourceUtil.drawOutlinedString("--", 164, 258, 0xffffff,
					0xffff00, graphics);

		}

		drawSoftKeys(graphics, 0, null, images[24]);
	}

	/**
	 * Draws the soft-key images 10 px above the bottom corners and skips either when null. The
	 * clip is reset first, so a narrowed clip left by the caller cannot hide them. The int
	 * argument is not read.
	 */
	private static void drawSoftKeys(Graphics graphics, int unusedA, Image left, Image right) {
		graphics.setClip(0, 0, screenWidth, screenHeight);
		if (left != null) {
			graphics.drawImage(left, 0, screenHeight - 10, Graphics.BOTTOM | Graphics.LEFT);
		}

		if (right != null) {
			graphics.drawImage(right, screenWidth, screenHeight - 10, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	/**
	 * Starts a four-frame shake around the current shakeOffset; update() runs it only while
	 * playState is 0. Neither argument is read.
	 */
	public static void startShake(int unusedA, int unusedB) {
		shakeDelta = 4;
		shakeLeft = 4;
		shaking = true;
		shakeBase = shakeOffset;
	}

	/**
	 * Mode 1 starts a fade-out from a clear overlay, mode 0 a fade-in from full black. A
	 * non-negative nextState marks a switch in progress by setting state 100, which no key
	 * handler, update case or paint case acts on until update() completes the switch.
	 */
	private static void startFade(int mode, int nextState) {
		fadeMode = mode;
		switch(mode) {
		case 0:
			fadeLevel = 255;
			break;
		case 1:
			fadeLevel = 0;
		}

		pendingState = nextState;
		if (nextState >= 0) {
			state = 100;
		}

	}

	// full-screen black overlay with the given alpha
	private static int[] fadeBuffer(int alpha) {
		// A new array is built on every painted fade frame: a 240 px wide screen needs 240 × 320 =
		// 76,800 ints, about 300 KB.
		int[] buffer = new int[screenWidth * screenHeight];

		for (int i = 0; i < screenWidth * screenHeight; ++i) {
			buffer[i] = alpha << 24;
		}

		return buffer;
	}

	/**
	 * Moves an index one step within 0..max. Flags 1 and 4 (up, left) step down, flags 2 and 8
	 * (down, right) step up, and any other flag returns the value unchanged. Example: value 4 with
	 * max 4 and flag 2 stays 4. The second argument is not read.
	 */
	private static int stepIndex(int value, int unusedA, int max, int dir) {
		switch (dir) {
			case 1:
			case 4:
				if (value > 0) {
					--value;
				} else {
					value = 0;
				}
				break;
			case 2:
			case 8:
				if (value < max) {
					++value;
				} else {
					value = max;
				}
		}

		return value;
	}

	/**
	 * The frame loop. Each pass handles the pending key for the current screen, runs update(),
	 * paints synchronously, advances the tick counter and sleeps so the pass lasts at least 80 ms,
	 * about 12.5 frames a second. Exceptions are printed and the loop continues; it ends only when
	 * running is false, then exits the app.
	 */
	public final void run() {

		while(running) {
			try
			{
				long frameTime = System.currentTimeMillis();
				// break HandleKey leaves the whole dispatch from inside nested switches, skipping
				// any remaining key handling for that frame.
				HandleKey: switch(state)
				{
					case 0:
						Menu.handleKey(keyAction);
						break;

					case 2:
						// The key is not consumed here. state becomes 100 at once, so no handler
						// sees the key again during the fade.
						if(anyKey())
						{
							setState(3);
						}
						break;
					default:
						break;

				case 3:
					switch(menuState)
					{

					case 0:
						// Up and down slide the carousel only when it is at rest. cursor wraps
						// over 0 to 5 and altCursor over 0 to 4; up slides left and down slides
						// right.
						if(!moveRight && !moveLeft && idleTimer > 5)
						{
							if(consumeKey(1))
							{
								cursor = cursor != 0?cursor - 1 : 5;
								altCursor = altCursor != 0?altCursor - 1 : 4;
								moveLeft = true;
								shuffleParticles();
								idleTimer = 0;
							}
							else
							if(consumeKey(2))
							{
								cursor = cursor != 5?cursor + 1 : 0;
								altCursor = altCursor != 4?altCursor + 1 : 0;
								moveRight = true;
								shuffleParticles();
								idleTimer = 0;
							}
							else
							if(consumeKey(4096) || consumeKey(16))
							{
								// The cursor value selects the screen: 0 level select, 1 exit
								// prompt with both channels stopped, 2 open the web page and quit,
								// 3 menuState 5, 4 help, 5 sound screen.
								switch(cursor)
								{
								case 0:
									setMenuState(1);
									break;

								case 1:
									setMenuState(6);
									player.stop(0);
									player.stop(1);
									break;

								case 2:
									openWebsite();
									running = false;
									break;

								case 3:
									setMenuState(5);
									break;

								case 4:
									setMenuState(4);
									break;

								case 5:
									setMenuState(3);
									break;

								default:
									break;
								}
							}
						}
						break;

					case 1:
						if(consumeKey(1))
						{
							cursor = cursor != 0?cursor - 1 : 6;
							break;
						}
						if(consumeKey(2))
						{
							cursor = cursor != 6?cursor + 1 : 0;
							break;
						}
						if(consumeKey(4096) || consumeKey(16))
						{
							// A level starts only if it is unlocked. Its index becomes both
							// levelReached and selectedLevel, and setState(4) then goes through the
							// fade and the Loader.
							if(unlocked[cursor] == 1)
							{
								levelReached = cursor;
								selectedLevel = cursor;
								setPlayState(0);
								setState(4);
							}
							break;
						}
						if(consumeKey(8192))
						{
							setMenuState(0);
						}
						break;

					case 3:
						if(consumeKey(8192))
						{
							setMenuState(0);
							break;
						}
						if(consumeKey(1))
						{
							subSelection = subSelection != 0 ? subSelection - 1 : 1;
							break;
						}
						if(consumeKey(2))
						{
							subSelection = subSelection != 1 ? subSelection + 1 : 0;
							break;
						}
						if(consumeKey(4))
						{
							// Volume moves in steps of 18. Reaching exactly 0 sets Menu.muted, and
							// any raise clears it and restarts channel 0 if it is not already
							// playing. Example: volume 18 plus a left press gives 0 and sets
							// muted.
							int volume = player.getVolume();
							volume -= 18;
							player.setVolume(volume);
							if(volume == 0)
							{
								Menu.muted = 1;
							}
							break;
						}
						if(consumeKey(8))
						{
							int volume = player.getVolume();
							volume += 18;
							player.setVolume(volume);
							Menu.muted = 0;
							if(player.isSoundOn() && !player.playing[0])
							{
								player.play(0, 100);
							}
						}
						break;

					case 4:
						if(consumeKey(1))
						{
							scrollOffset = stepIndex(scrollOffset, 0, introLines.length - visibleLines, 1);
							break;
						}
						if(consumeKey(2))
						{
							scrollOffset = stepIndex(scrollOffset, 0, introLines.length - visibleLines, 2);
							break;
						}
						if(consumeKey(8192))
						{
							setMenuState(0);
						}
						break;

					case 5:
						if(consumeKey(8192))
						{
							setMenuState(0);
						}
						break;

					case 6:
						// This screen reads keyAction without consuming it. In the first layout,
						// 4096 moves to the second layout and clears the key, and 8192 returns to
						// the main menu, playing channel 0 unless Menu.muted is set. In the second
						// layout, 4096 opens the web page and 8192 leaves directly; both set
						// running to false, and other keys are ignored.
						int key = keyAction;
						if(showingLinks)
						{
							switch(key)
							{
							case 4096: 
								openWebsite();
								break;
							case 8192: 
								break;
							default:
								break HandleKey;

							}
							running = false;
							break;
						}
						switch(key)
						{
						case 4096: 
							showingLinks = true;
							keyAction = 0;
							break;
						case 8192: 
							setMenuState(0);
							setState(3);
							if(Menu.muted == 0)
							{
								player.play(0, 100);
							}
							showingLinks = false;
							break;

						}
						break;

					case 7:
					default:
						break HandleKey;

					case 8:
						if(consumeKey(8192))
						{
							setMenuState(7);
						}
						break;
					}
					break;

				case 4:
					switch(playState)
					{
					// During play, 4096 opens the battle menu and fire opens the slot menu;
					// battle.handleInput still runs every frame either way.
					case 0:
						if(consumeKey(4096))
						{
							setPlayState(2);
							setBattlePhase(0);
						}
						else
						if(consumeKey(16))
						{
							setPlayState(8);
						}
						battle.handleInput();
						break;

					case 2:
						switch(battlePhase)
						{
						case 0:
							// While the overlay from item 3 is shown, it takes the keys: 4096 or
							// fire resets Effects and returns to the main menu, and 8192 only
							// hides it.
							if(effects.isShowing())
							{
								if(consumeKey(4096) || consumeKey(16))
								{
									Effects.reset();
									setMenuState(0);
									setState(3);
									effects.hide();
								}
								else
								if(consumeKey(8192))
								{
									effects.hide();
								}
								break;
							}
							// The four items wrap from 0 to 3: 0 resumes play, 1 opens the sound
							// screen, 2 the help text and 3 the overlay.
							if(consumeKey(1) || consumeKey(4))
							{
								cursor = cursor > 0?cursor - 1 : 3;
							}
							else
							if(consumeKey(2) || consumeKey(8))
							{
								cursor = cursor < 3?cursor + 1 : 0;
							}
							else
							if(consumeKey(16) || consumeKey(4096))
							{
								switch(cursor)
								{
								case 0:
									setPlayState(0);
									break;

								case 1:
									setBattlePhase(3);
									break;

								case 2:
									setBattlePhase(4);
									break;

								case 3:
									effects.show(1);
									break;

								default:
									break;
								}
							}
							else
							if(consumeKey(8192))
							{
								setPlayState(0);
							}
							break;

						case 3:
							if(consumeKey(8192))
							{
								setBattlePhase(0);
							}
							else
							if(consumeKey(1))
							{
								subSelection = subSelection != 0 ? subSelection - 1 : 1;
							}
							else
							if(consumeKey(2))
							{
								subSelection = subSelection != 1 ? subSelection + 1 : 0;
							}
							else
							if(consumeKey(4))
							{
								// Same ±18 volume steps as the menu's sound screen, but a raise
								// restarts channel 1 and Menu.muted is left alone.
								int volume = player.getVolume();
								volume -= 18;
								player.setVolume(volume);
							}
							else
							if(consumeKey(8))
							{
								int volume = player.getVolume();
								volume += 18;
								player.setVolume(volume);
								if(player.isSoundOn() && !player.playing[1])
								{
									player.play(1, 100);
								}
							}
							break;

						case 4:
							if(consumeKey(1))
							{
								scrollOffset = stepIndex(scrollOffset, 0, introLines.length - visibleLines, 1);
							}
							else
							if(consumeKey(2))
							{
								scrollOffset = stepIndex(scrollOffset, 0, introLines.length - visibleLines, 2);
							}
							else
							if(consumeKey(8192))
							{
								setBattlePhase(0);
							}
							break;

						case 6:
							// Each consumeKey call clears keyAction on a match. Only a pending
							// 8192 gets past the first four tests and returns to the battle menu;
							// the other four keys are dropped.
							if(!consumeKey(1) && !consumeKey(2) && !consumeKey(16) && !consumeKey(4096) && consumeKey(8192))
							{
								setBattlePhase(0);
							}
							break;
						}
						break;

					case 3:
						if(consumeKey(8192))
						{
							setMenuState(0);
							setState(3);
						}
						break;

					case 4:
						// After a loss or a level win, setMenuState(1) seeds the level select rain
						// at once. setState(3) then fades and reloads the images cleared for the
						// battle, images[33] for the rain among them, before state 3 paints again.
						if(consumeKey(4096) || consumeKey(16))
						{
							setMenuState(1);
							setState(3);
						}
						break;

					case 5:
						if(consumeKey(4096) || consumeKey(16))
						{
							setMenuState(1);
							setState(3);
						}
						break;

					case 6:
						consumeKey(16);
						break;
					case 8:
						updateSlotMenu();
						break;
					case 1:
					case 7:
					default:
						break;
					}
					break;

				case 5:
					// Any key resumes. A paused battle returns straight to state 4 with no fade
					// and no reload, keeping the Battle object; any other target goes through
					// setState and reloads. All key fields are cleared so the waking press is not
					// handled as input too.
					if(anyKey())
					{
						if(resumeState == 4)
						{
							state = 4;
							if(player.isSoundOn())
							{
								player.play(1, 100);
							}
						} else
						{
							setState(resumeState);
						}
						keyAction = 0;
						heldKeys = 0;
						newKeys = 0;
					}
					break;
				}
				update();
				repaint();
				serviceRepaints();
				tick();
				frameTime = System.currentTimeMillis() - frameTime;
				Thread.yield();
				// Example: a 30 ms pass sleeps 50 ms; a pass of 80 ms or more still sleeps 1 ms.
				if(frameTime < 80L)
				{
					Thread.sleep(80L - frameTime);
				} else
				{
					Thread.sleep(1L);
				}
			}
			catch(Exception exception)
			{
				exception.printStackTrace();
			}
		}
		exitApp();
	}

    /**
     * 退出游戏
     */
    private static void exitApp() {
        MyMIDlet.instance.exit();
    }

    /**
     * Counts loop passes and wraps to 0 after 10000.
     */
    private static void tick() {
        tickCount++;
        if (tickCount > MAX_TICK_COUNT) {
            tickCount = 0;
        }
    }

    private static final int MAX_TICK_COUNT = 10000;
    private static int tickCount;
    /**
     * Level chosen on the level select screen; it is set together with levelReached before a
     * battle starts.
     */
    public int selectedLevel = 0;

    /**
     * Position and 3 px per-axis velocity of the pause screen's moving line.
     */
    private int bounceX = MainCanvas.screenWidth >> 1;
    private int bounceY = MainCanvas.screenHeight >> 1;
    private int bounceDx = 3;
    private int bounceDy = 3;
    /**
     * Carousel slide flags: run() sets them and drawMainMenu clears them once the slide ends.
     */
    private boolean moveRight = false;
    private boolean moveLeft = false;
    /**
     * Selects which of the exit prompt's two layouts is shown.
     */
    private static boolean showingLinks;
    private static long startTime;
    /**
     * Per cursor value (rows 0 to 5) and carousel item (columns 0 to 6), the y of the item's 16 px
     * label row in images[6]. frameOffsetsB gives the matching 29 px row in images[5] for the
     * center item. Each row is the previous one shifted one item to the right.
     */
    private int[][] frameOffsetsA = {
        {
            48, 64, 80, 0, 16, 32, 48
        }, {
            32, 48, 64, 80, 0, 16, 32
        }, {
            16, 32, 48, 64, 80, 0, 16
        }, {
            0, 16, 32, 48, 64, 80, 0
        }, {
            80, 0, 16, 32, 48, 64, 80
        }, {
            64, 80, 0, 16, 32, 48, 64
        }
    },
            frameOffsetsB = {
        {
            87, 116, 145, 0, 29, 58, 87
        }, {
            58, 87, 116, 145, 0, 29, 58
        }, {
            29, 58, 87, 116, 145, 0, 29
        }, {
            0, 29, 58, 87, 116, 145, 0
        }, {
            145, 0, 29, 58, 87, 116, 145
        }, {
            116, 145, 0, 29, 58, 87, 116
        }
    };
    /**
     * xPath and yPath are the 56 points of the carousel track; items rest at points 0, 9, and so
     * on up to 54, and slide between them.
     */
    private int[] xPath = {
        290, 282, 274, 266, 257, 248, 239, 229, 219, 210,
        201, 191, 181, 172, 163, 154, 146, 138, 130, 124,
        118, 113, 108, 104, 101, 99, 98, 97, 98, 99,
        101, 104, 108, 113, 118, 124, 130, 138, 146, 154,
        163, 172, 181, 191, 201, 210, 219, 229, 239, 248,
        257, 266, 274, 282, 290, 296
    };
    private int[] yPath = {
        84, 78, 72, 66, 62, 58, 55, 53, 52, 51,
        52, 53, 55, 58, 62, 66, 72, 78, 84, 92,
        99, 108, 117, 125, 135, 144, 154, 164, 174, 184,
        193, 203, 212, 220, 229, 236, 244, 250, 256, 262,
        266, 270, 273, 275, 276, 277, 276, 275, 273, 270,
        266, 262, 256, 250, 244, 236
    };
    /**
     * Per-item slide offset in track points, from -9 to 9; it is reset to 0 on every frame at
     * rest.
     */
    private int[] swingOffsets = new int[8];
    /**
     * Cursor value whose labels are drawn while sliding; it catches up with cursor when the slide
     * ends.
     */
    private int swingPhase = 0;
    /**
     * Source rectangles {x, y, width, height} for the five figure frames: idle frames in
     * images[16], moving frames in images[17].
     */
    private int[][] idleRects = {
        {
            0, 0, 81, 150
        }, {
            81, 0, 85, 150
        }, {
            165, 0, 85, 150
        }, {
            250, 0, 87, 150
        }, {
            336, 0, 84, 150
        }
    },
            moveRects = {
        {
            0, 0, 91, 185
        }, {
            91, 0, 91, 185
        }, {
            182, 0, 84, 185
        }, {
            265, 0, 80, 185
        }, {
            346, 0, 80, 185
        }
    };
    /**
     * Ten particles stored as {x, y, dx, dy, type}; type 0 draws images[18] and type 1 draws
     * images[19].
     */
    private int[][] particles = new int[10][5];
    private int[] particleSpeedX = {
        -10, -5, -3, -2, -15, -20, -10, -5, -3, -2,
        -15, -20, -10, -5, -3, -2, -15, -20
    },
            particleSpeedY = {
        5, -5, 10, -10, 3, -3, 15, -15, 5, -5,
        10, -10, 3, -3, 15, -15, 5, -5, 10, -10,
        3, -3, 15, -15
    },
            particleTypes = {
        0, 1, 0, 1, 0, 1, 0, 1, 0, 1,
        0, 1, 0, 1, 0, 1, 0, 1, 0, 1
    };
    /**
     * Ten drops for the level select screen; columns 0 to 2 hold x, y and fall speed.
     */
    private int[][] rainDrops = new int[10][5];
    /**
     * Four x columns 85 px apart. rainYStart holds negative heights, so a drop enters from above
     * the screen.
     */
    private int[] rainX = {
        0, 85, 170, 255, 0, 85, 170, 255, 0, 85,
        170, 255, 0, 85, 170, 255, 0, 85, 170, 255
    },
            rainYStart = {
        -85, -190, -305, -370
    };

    private int idleFrame = 0;
    /**
     * Starts at 6 so the carousel takes keys at once; drawMainMenu counts it back up to 6 after
     * each slide.
     */
    private int idleTimer = 6;
    /**
     * One entry per level, 1 when the level can be chosen on level select; setPlayState(5) unlocks
     * the next one.
     */
    public static int[] unlocked;
    /**
     * Set to the chosen level when a battle starts and advanced by a win, capped at 6; it picks
     * the level win image.
     */
    public static int levelReached;
    /**
     * 0 or 1, toggled by up and down on the sound screens.
     */
    private int subSelection = 0;
    private int heroFrame = 0;
    private boolean showArrow;
    private int arrowFrame = 0;
    /**
     * Source rectangles {x, y, width, height} in uiImages[13] for the purchase arrow. In each
     * arrowOffsets row, column 1 indexes these rectangles and columns 2 and 3 are x and y shifts
     * from the slot's corner.
     */
    private int[][] arrowRects = {
        {
            0, 0, 38, 37
        }, {
            38, 0, 38, 37
        }, {
            76, 0, 23, 23
        }, {
            99, 0, 14, 14
        }, {
            76, 23, 7, 7
        }
    },
            arrowOffsets = {
        {
            0, 4, -3, -22
        }, {
            0, 3, -7, -26
        }, {
            0, 2, -11, -30
        }, {
            0, 0, -19, -37
        }, {
            0, 1, -19, -37
        }
    };

	private int[] arrowOrder = {0, 1, 2, 3, 4};
    /**
     * Top-left of each slot frame relative to the panel image's top-left: slots 0 to 2 form the
     * upper row and 3 to 5 the lower row.
     */
    private int[][] slotPositions = {
            {
                    40, 28
            }, {
                    82, 39
            }, {
                    126, 29
            }, {
                    42, 74
            }, {
                    83, 87
            }, {
                    131, 72
            }
    };
    /**
     * Bob offset, 0 to 9, for the name row in the slot menu.
     */
    private int spinFrame = 0;
    /**
     * Alpha of the black overlay, from 0 (clear) to 255 (opaque).
     */
    private static int fadeLevel;
    /**
     * State to switch to when the fade-out ends.
     */
    private static int pendingState;
    /**
     * 0 fades in, 1 fades out.
     */
    private static int fadeMode;
    /**
     * shakeLeft counts the remaining shake frames, shakeDelta flips sign each frame, and shakeBase
     * is restored at the end.
     */
    private static boolean shaking;
    private static int shakeDelta;
    private static int shakeLeft;
    private static int shakeBase;
    /**
     * Loading bar value from 0 to 200 and its per-frame step; both reset to 0 and 10 after each
     * load.
     */
    private static int progress;
    private static int progressStep;

    /**
     * Only level 0 starts unlocked. pendingState -1 means no switch is pending.
     */
    static
    {
        new ResourceUtil();
        effects = new Effects();
        altCursor = 0;
        // Small proportional font used for all text; the help and version text are wrapped against
        // its widths.
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        progressStep = 10;
        unlocked = (new int[] {
            1, 0, 0, 0, 0, 0, 0
        });
        levelReached = 0;
        pendingState = -1;
    }
}
