/*
 * Runs the main in-game screen as a state machine: the int state decides what paint draws and how
 * keyPressed reacts, and setState switches state, resets the soft keys and repaints. The run
 * thread builds the three menus and then repaints about every 50 ms. In the retrieving state it
 * also registers the character once over HTTP, saves through the store, submits fame and age, and
 * moves to the submit screen. Menu choices come back through onSelect, which changes the shared
 * fields fame, credits and the ±65535 stat values, then saves. advanceTime wears those stats down
 * with elapsed time, and lastKeyTime with inputDelay briefly blocks keys and shows a full-screen
 * picture after most menu choices.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A canvas that is also a Runnable: run must be executing before paint draws anything, because run
 * sets started only after the menus and the shop list exist.
 */
public class GameScreen extends MenuCanvas
    implements
        Runnable
{


    /**
     * Stays false until run has built every MenuList, so paint returns early and never touches a
     * null menu.
     */
    public boolean started = false;


    /**
     * Tour, Shop, Rehearse, Stats and Sleep have the codes 0 to 4 because onSelect passes the
     * main-menu index straight to setState. They must stay in the same order as mainMenuLabels.
     * The other codes lie outside 0 to 4 so that no menu index can hit them.
     */
    public final static int
        STATE_MENU                  = -1,
        STATE_TOUR                  = 0,
        STATE_TOUR_RESULT           = 10,
        STATE_TOUR_EVENT            = 11,
        STATE_SHOP                  = 1,
        STATE_BOUGHT                = 400,
        STATE_REHEARSED             = 401,
        STATE_REHEARSE              = 2,
        STATE_STATS                 = 3,
        STATE_RETRIEVING            = 5,
        STATE_SUBMIT                = 6,
        STATE_SLEEP                 = 4,
        STATE_SHOP_NO_CREDITS       = 20,
        STATE_REHEARSE_NO_CREDITS   = 21,
        STATE_SLEEP_TEXT            = 100;


    /**
     * saveResult holds what store.save returned in run. Any nonzero value makes the submit screen
     * show the memory-full text instead of the rank.
     */
    public int
        state = STATE_MENU,
        saveResult;


    public final static int
        STAT_COUNT                  = 5;


    /**
     * A year here is 360 days, or twelve 30-day months. The age shown is 18 plus whole years of
     * elapsedMillis, so 720 game days give age 20.
     */
    public final static long
        MILLIS_PER_SECOND           = 1000,
        MILLIS_PER_MINUTE           = MILLIS_PER_SECOND * 60,
        MILLIS_PER_HOUR             = MILLIS_PER_MINUTE * 60,
        MILLIS_PER_DAY              = MILLIS_PER_HOUR   * 24,
        MILLIS_PER_WEEK             = MILLIS_PER_DAY    * 7,
        MILLIS_PER_30_DAYS          = MILLIS_PER_DAY    * 30,
        MILLIS_PER_YEAR             = MILLIS_PER_DAY    * 360;


    public ResourceLoader   loader;


    /**
     * Loaded in the constructor. Each header sprite is centred on x = 36 at y = 6, and the
     * soft-key sprites are placed again on every paint.
     */
    public Sprite
        leftSoftKey, rightSoftKey,
        menuBackground,
        gameTopBar,
        shopTop,
        statsTop,
        rehearseTop,
        tourTop,
        sleepTop;


    /**
     * Only setState writes these two flags, so every state change also decides which soft keys
     * paint draws.
     */
    public boolean
        leftKeyVisible = false,
        rightKeyVisible = false;


    public String
        leftKeyLabel,
        rightKeyLabel;


    /**
     * tourEventText comes from randomEvent and uses '|' as a line break for the event screen. The
     * purchase header and detail are single lines that onSelect fills before STATE_BOUGHT or
     * STATE_REHEARSED is shown.
     */
    public String
        tourEventText,
        purchaseDetail,
        purchaseHeader;


    public DirectGraphics   dg;



    /**
     * setCharacter fills these. run concatenates the first three values and the type into the
     * registration request, so at least three values are needed.
     */
    public int[]            statValues;
    public int              characterType;


    /**
     * Index order matches gearNames, gearLabels, gearPrices and gearBonuses. A true entry takes
     * that item out of the shop and adds its bonus to gearBonus.
     */
    public boolean[]        gearOwned   = new boolean[6];


    /**
     * Text with '|' is split into lines by paint. mainMenuLabels must follow the order of the
     * state codes 0 to 4, and each injury message becomes tourEventText whole.
     */
    public String[]         mainMenuLabels = new String[]
    {
        "Tour",
        "Shop",
        "Rehearse",
        "Stats",
        "Sleep/Exit",
    },
    gearNames = new String[]
    {
        "mic",
        "guitar",
        "bass",
        "drums",
        "keyboard",
        "turntable"
    },
    gearLabels = new String[]
    {
        "Mic",
        "Guitar",
        "Bass",
        "Drums",
        "Keyboard",
        "Turntable"
    },
    foodNames = new String[]
    {
        "Mini meal",
        "Large meal",
        "Mega meal"
    },
    outfitNames = new String[]
    {
        "Makeup",
        "Stylekit",
        "Suit"
    },
    rehearseNames = new String[]
    {
        "Dance",
        "Sing",
        "Timing",
        "Stagedive",
        "Moonwalk"
    },
    injuryMessages = new String[]
    {
        "You got|a sore|throat",
        "You|sprained your|ankle",
        "You|sprained your|wrist",
        "You|sprained your|finger"
    };


    /**
     * gearBonuses runs parallel to gearPrices. The six bonuses add up to 65521, so owning all gear
     * raises the tour factor gearBonus + 65536 to nearly 2.0 in 16.16 terms, about doubling
     * quality.
     */
    public int[]
        gearPrices = new int[]
        {
            290, 675, 1180, 4045, 7190, 9740
        },

        gearBonuses = new int[]
        {
            3120, 6241, 9360, 12480, 15600, 18720
        },

        foodPrices = new int[]
        {
            50, 75, 100
        },
        outfitPrices = new int[]
        {
            300, 520, 680
        };

    /**
     * rebuildShop rebuilds both arrays together, so a shop menu index selects the same entry in
     * each.
     */
    public String[]
        shopItemNames;

    public int[]
        shopItemPrices;

    /**
     * Runs parallel to rehearseNames. onSelect charges rehearseCosts[index] for the chosen menu
     * index.
     */
    public int[]
        rehearseCosts = new int[]
        {
            360, 720, 1080, 1140, 1560
        };



    /**
     * The first three icons are drawn on the sleep screens and on stats page 0, so the array needs
     * at least three entries.
     */
    public Sprite[]         statIcons;

    /**
     * '|'-separated text drawn in STATE_SLEEP and STATE_SLEEP_TEXT. Choosing Sleep sets it to a
     * random goodbye line.
     */
    public String           sleepText;

    /**
     * Rows run from worst to best. onSelect uses rows 0 and 1 for quality under one half and rows
     * 2 and 3 above it, then picks a random column within the row.
     */
    public String[][]       tourMessages    = new String[][]
    {
        new String[]
        {
            "What a|stinker!",
            "Thank God|it's over!",
            "What an|awful|performance",
            "That was|beyond bad",
            "The tour|was awful!",
            "People left|in rage",
        },


        new String[]
        {
            "Was that a|live|performance?",
            "Your fans|are getting|bored",
            "Nice tour,|wrong planet",
            "The tour was|uninspired|and boring",
            "Did people|have to pay|for that?",
            "The tour|was boring",
            "Who needs|fans|anyway?",
        },


        new String[]
        {
            "The tour|could be|better",
            "The tour|lacked|spark",
            "A bit more|practice|perhaps?",
            "Live it up|a little!",
            "Just a|little more|bite",
        },


        new String[]
        {
            "Did you|feel the|Earth move?",
            "Your fans|adore you!|Great tour",
            "You got the|moves and|the grooves",
            "The crowd|loves you!",
            "Your fans|just can't|get enough",
        },


    };

    /**
     * '|' separates display lines. Each of the four six-entry label arrays follows addStatLines:
     * entries 0 to 2 are for ever lower stat values and entries 3 to 5 for ever higher ones.
     */
    public String[]
    fineTexts       = new String[]
    {
        "I|feel SO|good",
        "I|feel|SUPER",
        "I|feel|GREAT"
    },

    happyTexts      = new String[]
    {
        "I'm|quite|happy",
        "I|feel|well",
        "I|feel|okay",
        "I|feel|pleased"
    },

    tiredTexts      = new String[]
    {
        "Aw,|I'm|tired!",
        "I'm|SO|wasted.",
        "ZZzzzz...|Huh?|What?",
        "I just|want to|sleep!"
    },

    hungryTexts     = new String[]
    {
        "I got|the MEAN|munchies!",
        "I'm|sorta|hungry",
        "Lets|get a|bite",
        "I could|eat|a cow!"
    },

    reluctantTexts  = new String[]
    {
        "Do I|have|to?",
        "I'm|not in|the mood"
    },

    messyTexts      = new String[]
    {
        "My|hair's|a mess!",
        "I need|a|makeover",
        "I look|like a|racoon!"
    },

    welcomeTexts    = new String[]
    {
        "Let's|rock'n'|roll!",
        "Hello,|lets get|started",
        "Welcome|to my|world",
        "Ready|to|rock?",
        "Get me|on that|stage!",
    },

    goodbyeTexts    = new String[]
    {
        "Bye bye,|see you|soon",
        "See|you|later",
        "Time|for|bed",
        "Time|for a|nap",
        "I'm|going to|bed",
    },


    hungerLabels    = new String[]
    {
        "Hungry",
        "Very hungry",
        "Starving",
        "Satisfied",
        "Satisfied",
        "Satisfied"
    },

    tirednessLabels    = new String[]
    {
        "Tired",
        "Very sleepy",
        "Fatigued",
        "Well rested",
        "Well rested",
        "Well rested"
    },


    skillLabels    = new String[]
    {
        "Lazy",
        "Bone-lazy",
        "Too heavy",
        "Confident",
        "Artist",
        "Dancer"
    },


    cleanlinessLabels    = new String[]
    {
        "Untidy",
        "Sloppy",
        "Disgusting",
        "Clean",
        "Nice",
        "Dazzling"
    };

    /**
     * Loaded lazily by paint while the input delay runs, and set back to null once the delay is
     * over, so the next delay loads the picture for whatever state is current then.
     */
    public Image backgroundImage;


    /**
     * Stores the given arrays as they are. Call it before the screen reaches a sleep or stats
     * state or a retrieval, since all of those read statIcons or statValues.
     */
    public void setCharacter(Sprite[] icons, int[] values, int type)
    {
        statIcons       = icons;
        characterType   = type;
        statValues      = values;
    }

    /**
     * Thirty slots is enough: the four stats add at most one line each, padding brings the count
     * to at most 5, and the gear block adds at most 7, giving 12.
     */
    public String[] reportLines    = new String[30];
    /**
     * Holds the number of filled entries in reportLines. onSelect sets it back to 0 before each
     * stats report is built.
     */
    public int reportCount;
    /**
     * Adds at most one line, because the low band (below -10000) and the high band (-5000 and up)
     * do not overlap. For example, -40000 adds lines[1], 40000 adds lines[4] and -7000 adds
     * nothing.
     */
    private void addStatLines(int stat, String[] lines)
    {
        if (stat <= -55535)
        {
            reportLines[reportCount++] = lines[2];
        }
        else
        if (stat <= -32767)
        {
            reportLines[reportCount++] = lines[1];
        }
        else
        if (stat < -10000)
        {
            reportLines[reportCount++] = lines[0];
        }

        // The good-side labels are read only for six-entry arrays, and all four arrays passed in
        // from onSelect have six entries.
        if (lines.length == 6)
        {
            if (stat >= 57000)
            {
                reportLines[reportCount++] = lines[5];
            }
            else
            if (stat >= 38000)
            {
                reportLines[reportCount++] = lines[4];
            }
            else
            if (stat >= -5000)
            {
                reportLines[reportCount++] = lines[3];
            }
        }
    }

    private void addReportLine(String line)
    {
        reportLines[reportCount++] = line;
    }

    public int      scrollIndex = 0;


    /**
     * Set to false from the submit screen. This ends the loop in run and stops paint from drawing.
     */
    public boolean      running = true;


    public MenuList     mainMenu;
    public MenuList     shopMenu;
    public MenuList     rehearseMenu;


    /**
     * One sprite is shared by all three MenuLists and by the stats page arrows, and paint moves it
     * and sets its frame before each use.
     */
    public Sprite       arrowSprite;

    /**
     * While the time since lastKeyTime is below inputDelay, keys are ignored and paint shows a
     * static picture. Setting lastKeyTime to -1 makes the gap huge, so the delay is skipped.
     */
    public long         lastKeyTime;
    /**
     * run sets this to -1 after the retrieving pause. The elapsed time can then never be below it,
     * so no later delay applies.
     */
    public int          inputDelay  = 2000;


    public SaveStore        store;

    public String           playerName  = "";
    /**
     * Page 0 shows the name and age, page 1 fame and credits, and each page from 2 on shows five
     * report lines. onSelect computes statsPageCount.
     */
    public int              statsPage;
    public int              statsPageCount;
    /**
     * null means no submission has been tried yet. run sets it to "" when it starts and then fills
     * it with the server reply, and keyPressed lets the player exit only once it is non-null.
     */
    public String           rankText    = null;

    /**
     * run registers the character only while the id still equals this starting text, then replaces
     * it with the server's reply.
     */
    public String   playerId = "AABBCCDDAABBCCDDAABBCCDDAABBCCDD";

    /**
     * Set by a failed connection in run. It skips the score submission and makes the submit screen
     * show the failure text.
     */
    public boolean submitFailed;

    /**
     * Draws nothing until run has started and while running is true. Otherwise it may show the
     * input-delay picture, then the current state's screen, and finally the soft keys on top.
     */
    public void paint(Graphics g)
    {
        if (!started || !running)
        {
            return;
        }
        // Limits drawing to the whole 128 by 128 screen. The same clip is set again before the
        // normal drawing, which is also used after the delay path is skipped.
        g.setClip(0, 0, 128, 128);
        dg  = DirectUtils.getDirectGraphics(g);

        g.setColor(0, 0, 0);

        g.setFont(game.getBoldFont());

        if (state != STATE_MENU)
        {
            // Within inputDelay ms of the last accepted key, a full-screen picture for the tour,
            // shop, rehearse or retrieving state replaces the normal drawing. It is loaded once
            // and reused until the delay runs out.
            if (System.currentTimeMillis() - lastKeyTime < inputDelay)
            {
                if (backgroundImage == null)
                {
                    try
                    {
                        if (state == STATE_TOUR)
                        {
                            backgroundImage = Image.createImage("/data/game1.png");
                        }
                        if (state == STATE_SHOP)
                        {
                            backgroundImage = Image.createImage("/data/game2.png");
                        }
                        if (state == STATE_REHEARSE)
                        {
                            backgroundImage = Image.createImage("/data/game3.png");
                        }
                        if (state == STATE_RETRIEVING)
                        {
                            backgroundImage = Image.createImage("/data/game5.png");
                        }
                    }
                    catch (Exception e)
                    {}
                }

                g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }

            // Dropped once the delay has passed, so the next delay loads the picture for whatever
            // state is current then.
            backgroundImage = null;
        }

        g.setClip(0, 0, 128, 128);
        menuBackground.draw(dg);

        // STATE_SLEEP_TEXT uses the game header and STATE_SLEEP uses the sleep header. Both draw
        // three face icons and the sleep text beside them.
        if (state == STATE_SLEEP_TEXT || state == STATE_SLEEP)
        {
            if (state == STATE_SLEEP_TEXT)
            {
                gameTopBar.draw(dg);
            }
            else
            {
                sleepTop.draw(dg);
            }

            MainMenu.positionFaces();
            for (int a = 0; a < 3; a++)
            {
                statIcons[a].draw(dg);
            }

            String msg  = sleepText;

            // The line count is the number of '|' separators plus one. It is needed before drawing
            // so the block can be centred vertically.
            int numLines = 1;
            for (int n = 0; n < msg.length(); n++)
            {
                if (msg.charAt(n) == '|')
                {
                    numLines++;
                }
            }

            // Text is centred in the 75 pixel wide area beside the faces
            int curLine = 0;
            String buffer = "";
            for (int n = 0; n < msg.length(); n++)
            {
                if (msg.charAt(n) == '|')
                {
                    // The block of numLines × 17 pixels is centred in the 55 pixels below y = 40.
                    // For three lines the top is 40 + (55 − 51)/2 = 42, and the lines sit at 42,
                    // 59 and 76.
                    g.drawString(
                        buffer,
                        ((75 - g.getFont().stringWidth(buffer)) >> 1),
                        40 + (55 - 17*numLines)/2 + curLine * 17,
                        Graphics.TOP | Graphics.LEFT
                    );

                    buffer = "";
                    curLine++;
                }
                else
                {
                    buffer += msg.charAt(n);
                }
            }

            // The text after the last '|' is still in buffer and is drawn here. A message without
            // '|' is drawn only by this call.
            g.drawString(
                buffer,
                ((75 - g.getFont().stringWidth(buffer)) >> 1),
                40 + (55 - 17*numLines)/2 + curLine * 17,
                Graphics.TOP | Graphics.LEFT
            );
        }
        else if (state == STATE_MENU)
        {
            gameTopBar.draw(dg);
            mainMenu.paintList(g);
        }
        else if (state == STATE_TOUR)
        {
            tourTop.draw(dg);

            // guestCount and tourIncome were set in onSelect when Tour was chosen.
            String guestString = guestCount + " guests.";
            g.drawString(
                guestString,
                ((128 - g.getFont().stringWidth(guestString)) >> 1),
                50,
                Graphics.TOP | Graphics.LEFT
            );

            String incomeString;
            // Incomes of 100000 or more are shown in whole thousands, so 123456 becomes "(123kc)".
            if (tourIncome < 100000)
            {
                incomeString = "(+" + tourIncome + "c)";
            }
            else
            {
                incomeString = "(" + (tourIncome/1000) + "kc)";
            }
            g.drawString(
                incomeString,
                ((128 - g.getFont().stringWidth(incomeString)) >> 1),
                67,
                Graphics.TOP | Graphics.LEFT
            );
        }

        else if (state == STATE_TOUR_RESULT)
        {
            tourTop.draw(dg);

            // The row and column were picked in onSelect by tour quality. The text is laid out
            // like the sleep text but centred across the full 128-pixel width.
            String msg  = tourMessages[tourMessageRow][tourMessageCol];

            int numLines = 1;
            for (int n = 0; n < msg.length(); n++)
            {
                if (msg.charAt(n) == '|')
                {
                    numLines++;
                }
            }

            int curLine = 0;
            String buffer = "";
            for (int n = 0; n < msg.length(); n++)
            {
                if (msg.charAt(n) == '|')
                {
                    g.drawString(
                        buffer,
                        ((128 - g.getFont().stringWidth(buffer)) >> 1),
                        40 + (55 - 17*numLines)/2 + curLine * 17,
                        Graphics.TOP | Graphics.LEFT
                    );

                    buffer = "";
                    curLine++;
                }
                else
                {
                    buffer += msg.charAt(n);
                }
            }

            g.drawString(
                buffer,
                ((128 - g.getFont().stringWidth(buffer)) >> 1),
                40 + (55 - 17*numLines)/2 + curLine * 17,
                Graphics.TOP | Graphics.LEFT
            );
        }

        else if (state == STATE_TOUR_EVENT)
        {
            tourTop.draw(dg);

            // tourEventText was set by randomEvent, which returned true just before this state was
            // entered.
            String msg  = tourEventText;

            int numLines = 1;
            for (int n = 0; n < msg.length(); n++)
            {
                if (msg.charAt(n) == '|')
                {
                    numLines++;
                }
            }

            int curLine = 0;
            String buffer = "";
            for (int n = 0; n < msg.length(); n++)
            {
                if (msg.charAt(n) == '|')
                {
                    g.drawString(
                        buffer,
                        ((128 - g.getFont().stringWidth(buffer)) >> 1),
                        40 + (55 - 17*numLines)/2 + curLine * 17,
                        Graphics.TOP | Graphics.LEFT
                    );

                    buffer = "";
                    curLine++;
                }
                else
                {
                    buffer += msg.charAt(n);
                }
            }

            g.drawString(
                buffer,
                ((128 - g.getFont().stringWidth(buffer)) >> 1),
                40 + (55 - 17*numLines)/2 + curLine * 17,
                Graphics.TOP | Graphics.LEFT
            );
        }

        else if (state == STATE_SHOP)
        {
            shopTop.draw(dg);
            shopMenu.paintList(g);
        }
        else if (state == STATE_SHOP_NO_CREDITS)
        {
            shopTop.draw(dg);

            String noMoney  = "Not enough";
            g.drawString(
                noMoney,
                ((128 - g.getFont().stringWidth(noMoney)) >> 1),
                50,
                Graphics.TOP | Graphics.LEFT
            );

            noMoney    = "credits";
            g.drawString(
                noMoney,
                ((128 - g.getFont().stringWidth(noMoney)) >> 1),
                67,
                Graphics.TOP | Graphics.LEFT
            );
        }
        else if (state == STATE_REHEARSE_NO_CREDITS)
        {
            rehearseTop.draw(dg);

            String noMoney  = "Not enough";
            g.drawString(
                noMoney,
                ((128 - g.getFont().stringWidth(noMoney)) >> 1),
                50,
                Graphics.TOP | Graphics.LEFT
            );

            noMoney    = "credits";
            g.drawString(
                noMoney,
                ((128 - g.getFont().stringWidth(noMoney)) >> 1),
                67,
                Graphics.TOP | Graphics.LEFT
            );
        }

        else if (state == STATE_BOUGHT
                 || state == STATE_REHEARSED)
        {
            // Both purchase results share the two-line layout. Only the header sprite differs.
            if (state == STATE_BOUGHT)
            {
                shopTop.draw(dg);
            }

            if (state == STATE_REHEARSED)
            {
                rehearseTop.draw(dg);
            }

            String buyString    = purchaseHeader;
            g.drawString(
                buyString,
                ((128 - g.getFont().stringWidth(buyString)) >> 1),
                50,
                Graphics.TOP | Graphics.LEFT
            );

            buyString    = purchaseDetail;
            g.drawString(
                buyString,
                ((128 - g.getFont().stringWidth(buyString)) >> 1),
                67,
                Graphics.TOP | Graphics.LEFT
            );
        }

        else if (state == STATE_REHEARSE)
        {
            rehearseTop.draw(dg);
            rehearseMenu.paintList(g);
        }

        else if (state == STATE_STATS)
        {
            statsTop.draw(dg);

            // Face icons, the name and the age appear on page 0 only.
            if (statsPage == 0)
            {
                MainMenu.positionFaces();
                for (int a = 0; a < 3; a++)
                {
                    statIcons[a].draw(dg);
                }

                g.drawString(
                    playerName,
                    13,
                    50 - 3,
                    Graphics.TOP | Graphics.LEFT
                );

                // elapsedMillis grows five times faster than real time in advanceTime, so age here
                // is in game years.
                long ageYears = 18 + (elapsedMillis / MILLIS_PER_YEAR);
                g.drawString(
                    "Age: " + ageYears,
                    13,
                    50 + 14,
                    Graphics.TOP | Graphics.LEFT
                );
            }

            else
                if (statsPage == 1)
            {
                g.drawString(
                    "Fame: " + fame,
                    13,
                    50 - 3,
                    Graphics.TOP | Graphics.LEFT
                );

                // Balances of 100000 or more are shown as text to fit the screen width.
                if (credits < 100000)
                {
                    g.drawString(
                        "Credits: " + credits,
                        13,
                        50 + 14,
                        Graphics.TOP | Graphics.LEFT
                    );
                }
                else
                {
                    g.drawString(
                        "Credits: a lot",
                        13,
                        50 + 14,
                        Graphics.TOP | Graphics.LEFT
                    );
                }
            }
            else
            {
                // Page p shows report entries (p − 2) × 5 onward, at most five. With 7 entries,
                // page 3 shows entries 5 and 6.
                int remaining = reportCount - (statsPage-2)*5;
                if (remaining > 5)
                {
                    remaining = 5;
                }

                // Only entries longer than one character count toward centring, so the
                // single-space padding lines from onSelect do not push the real lines up. With 3
                // real lines plus 2 padding lines, the top offset is (55 − 51)/2 = 2.
                int lines = 0;
                for (int n = 0; n < remaining; n++)
                {
                    if (reportLines[n + (statsPage-2)*5].length() > 1)
                    {
                        lines++;
                    }
                }

                for (int n = 0; n < remaining; n++)
                {
                    g.drawString(
                        reportLines[n + (statsPage-2)*5],
                        10,
                        40 + n*17 + (55 - lines*17)/2,
                        Graphics.TOP | Graphics.LEFT
                    );
                }
            }

            // Frame 1 at y = 110 is the down arrow and frame 0 at y = 18 is the up arrow. The
            // first page gets only the down arrow and the last page only the up arrow.
            // statsPageCount is at least 2, so these two pages differ.
            if (statsPage == 0)
            {
                arrowSprite.setPosition(60, 110);
                arrowSprite.setFrame(1);
                arrowSprite.draw(dg);
            }
            else if (statsPage == statsPageCount-1)
            {
                arrowSprite.setFrame(0);
                arrowSprite.setPosition(60, 18);
                arrowSprite.draw(dg);
            }
            else
            {
                arrowSprite.setPosition(60, 110);
                arrowSprite.setFrame(1);
                arrowSprite.draw(dg);

                arrowSprite.setFrame(0);
                arrowSprite.setPosition(60, 18);
                arrowSprite.draw(dg);
            }
        }

        else if (state == STATE_RETRIEVING)
        {
            sleepTop.draw(dg);

            String dataString   = "Retrieving";
            g.drawString(
                dataString,
                ((128 - g.getFont().stringWidth(dataString)) >> 1),
                50,
                Graphics.TOP | Graphics.LEFT
            );

            dataString   = "data...";
            g.drawString(
                dataString,
                ((128 - g.getFont().stringWidth(dataString)) >> 1),
                67,
                Graphics.TOP | Graphics.LEFT
            );
        }

        else if (state == STATE_SUBMIT)
        {
            sleepTop.draw(dg);

            // A nonzero save result takes priority over both the rank and the connection messages.
            if (saveResult != 0)
            {
                String failString   = "Memory";
                g.drawString(
                    failString,
                    ((128 - g.getFont().stringWidth(failString)) >> 1),
                    50,
                    Graphics.TOP | Graphics.LEFT
                );

                failString   = "full.";
                g.drawString(
                    failString,
                    ((128 - g.getFont().stringWidth(failString)) >> 1),
                    67,
                    Graphics.TOP | Graphics.LEFT
                );
            }

            else if (!submitFailed && rankText != null && rankText.length() > 0)
            {
                // The rank appears only when no connection failed and the server sent back at
                // least one printable character.
                String failString   = "Your rank:";
               g.drawString(
                    failString,
                    ((128 - g.getFont().stringWidth(failString)) >> 1),
                    50,
                    Graphics.TOP | Graphics.LEFT
                );

                g.drawString(
                    rankText,
                    ((128 - g.getFont().stringWidth(rankText)) >> 1),
                    67,
                    Graphics.TOP | Graphics.LEFT
                );
            }
            else
            {
                // Covers a failed connection and also an empty reply, and tells the player that
                // the local save was still made.
                String failString   = "Unable to";
                g.drawString(
                    failString,
                    ((128 - g.getFont().stringWidth(failString)) >> 1),
                    42,
                    Graphics.TOP | Graphics.LEFT
                );

                failString   = "connect";
                g.drawString(
                    failString,
                    ((128 - g.getFont().stringWidth(failString)) >> 1),
                    59,
                    Graphics.TOP | Graphics.LEFT
                );

                failString   = "(game saved)";
                g.drawString(
                    failString,
                    ((128 - g.getFont().stringWidth(failString)) >> 1),
                    75,
                    Graphics.TOP | Graphics.LEFT
                );
            }
        }

        // Soft keys are drawn last so they sit on top of every screen.
        g.setFont(game.getSmallBoldFont());
        g.setColor(0, 0, 0);

        if (leftKeyVisible)
        {
            leftSoftKey.setPosition(16, 120+1);
            leftSoftKey.draw(dg);
            // Each label is centred over its key sprite, and the left one is moved one pixel
            // further left.
            g.drawString(
                leftKeyLabel,
                -1 + leftSoftKey.x + (leftSoftKey.width - g.getFont().stringWidth(leftKeyLabel))/2,
                120,
                Graphics.TOP | Graphics.LEFT
            );
        }

        if (rightKeyVisible)
        {
            rightSoftKey.setPosition(77, 120+1);
            int rightX
                = rightSoftKey.x + (rightSoftKey.width - g.getFont().stringWidth(rightKeyLabel))/2;
            rightSoftKey.draw(dg);
            g.setColor(0, 0, 0);
            g.drawString(
                rightKeyLabel,
                rightX,
                120,
                Graphics.TOP | Graphics.LEFT
            );
        }
    }

    /**
     * Every state change hides both keys and restores the labels Select and Back, then shows keys
     * for the new state. Callers therefore never need to reset the key settings.
     */
    private void setState(int state)
    {
        this.state      = state;

        leftKeyVisible  = false;
        rightKeyVisible = false;

        leftKeyLabel    = "Select";
        rightKeyLabel   = "Back";

        //Main menu:    left key only
        //Stats:        right key only
        if (state == STATE_MENU || state == STATE_STATS)
        {
            if (state == STATE_MENU)
            {
                leftKeyVisible  = true;
            }

            if (state == STATE_STATS)
            {
                rightKeyVisible = true;
            }
        }

        //Left key:     accept
        //Right key:    n/a
        else if (state == STATE_SLEEP_TEXT
                 || state == STATE_BOUGHT
                 || state == STATE_REHEARSED
                 || state == STATE_REHEARSE_NO_CREDITS
                 || state == STATE_SHOP_NO_CREDITS
                 || state == STATE_SLEEP
                 || state == STATE_TOUR_RESULT
                 || state == STATE_TOUR_EVENT
                 || state == STATE_TOUR
                 || state == STATE_SUBMIT
                )
        {
            leftKeyVisible  = true;
            leftKeyLabel    = "Accept";
        }

        //Left key:     select
        //Right key:    back
        else if (state == STATE_SHOP
                 || state == STATE_REHEARSE
                 )
        {
            leftKeyVisible  = true;
            rightKeyVisible = true;
        }

        // A repaint is requested here, so callers do not need to call it themselves.
        repaint();
    }

    /**
     * Returns true as soon as one gear slot is owned. randomEvent needs this so its retry loop has
     * an owned slot to land on.
     */
    private boolean hasGear()
    {
        for (int n = 0; n < gearOwned.length; n++)
        {
            if (gearOwned[n])
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Rolls 0 to 99 and returns true only when it sets tourEventText. Rolls 0 to 8 break a piece
     * of gear if any is owned. Up to 12, the bus fee is charged when the player can pay it. 13 to
     * 14 is a fan award, 15 a talent prize, 16 a parents' gift, 17 to 20 an injury, and above 20
     * nothing happens.
     */
    public boolean randomEvent()
    {
        int eventVal    = Math.abs(rng.nextInt()) % 100;

        if (eventVal <= 8 && hasGear())
        {
            int index;

            do
            {
                // Picks slots at random until an owned one comes up. hasGear has already confirmed
                // that at least one exists.
                index   = Math.abs(rng.nextInt()) % gearOwned.length;
            }
            while (!gearOwned[index]);

            if (Math.abs(rng.nextInt()) % 100 < 50)
            {
                tourEventText =
                    "The|" + gearNames[index] + "|broke";
            }
            else
            {
                tourEventText =
                    "The|" + gearNames[index] + "|died";
            }
            // The broken item's bonus is removed from gearBonus, and the shop is rebuilt so the
            // item can be bought again.
            gearOwned[index]    = false;
            gearBonus          -= gearBonuses[index];

            rebuildShop();

            return true;
        }

        if (eventVal <= 12)
        {
            // The fee is between 1000 and 4999 credits. If the player cannot cover it, nothing
            // happens and the method returns false.
            int fine    = Math.abs(rng.nextInt()) % 4000 + (1000);
            if (credits > fine)
            {
                tourEventText
                    = "The tour bus|crashed.|Fix fee: " + fine + "c";
                credits -= fine;
                return true;
            }
        }
        else
        {
            if (eventVal <= 14)
            {
                int prize   = Math.abs(rng.nextInt()) % 4000 + (1000);

                tourEventText
                    = "Your fanclub|awards you|" + prize + "c";
                credits += prize;
                // Fame grows by a tenth, rounded down, so fame below 10 does not change.
                fame    += (fame/10);
                return true;
            }
            else if (eventVal <= 15)
            {
                int prize   = Math.abs(rng.nextInt()) % 2000 + (500);

                tourEventText
                    = "You won a|talent price of|" + prize + "c";
                credits += prize;
                fame    += (fame/20);
                return true;
            }
            else if (eventVal <= 16)
            {
                int sent   = Math.abs(rng.nextInt()) % 500 + (100);
                tourEventText
                    = "Mom and Dad|came by with|" + sent + "c";
                credits += sent;
                // The gift costs a twentieth of fame.
                fame    -= (fame/20);
                return true;
            }
            else if (eventVal <= 20)
            {
                tourEventText
                    = injuryMessages[Math.abs(rng.nextInt())
                                     % injuryMessages.length];
                // Skill loses between 5000 and 9999 and is not clamped here. advanceTime clamps it
                // at -65535 only when called with hasGear false.
                skill   -= 5000 + (Math.abs(rng.nextInt()) % 5000);
                return true;
            }
        }

        return false;
    }

    /**
     * Key handling depends on the current state. Menu states pass the key to their list, and the
     * result screens go back to the menu or the shop on Select.
     */
    public void keyPressed(int keyCode)
    {
        // Keys inside the input-delay window are dropped completely, including Back.
        if (System.currentTimeMillis() - lastKeyTime < inputDelay)
        {
            return;
        }

        if (state == STATE_SLEEP)
        {
            if (keyCode == Popstar.KEY_SELECT)
            {
                setState(STATE_RETRIEVING);
                // Starts the delay, so the retrieving picture shows while run waits two seconds
                // and then does the network work.
                lastKeyTime  = System.currentTimeMillis();
            }
        }
        else if (state == STATE_SLEEP_TEXT
                   || state == STATE_BOUGHT
                   || state == STATE_REHEARSED)
        {
            if (keyCode == Popstar.KEY_SELECT)
            {
                setState(STATE_MENU);
            }
        }

        else if (state == STATE_MENU)
        {
            // The active MenuList handles keys. onSelect and onCancel receive a list and check
            // which one by comparing references.
            mainMenu.handleKey(keyCode);
        }
        else if (state == STATE_SHOP)
        {
            shopMenu.handleKey(keyCode);
        }
        else if (state == STATE_REHEARSE)
        {
            rehearseMenu.handleKey(keyCode);
        }
        else if (state == STATE_STATS)
        {
            // Back or Fire leaves the stats screen. Up and Down move between pages, kept within 0
            // and statsPageCount − 1.
            if (keyCode == Popstar.KEY_BACK
                || keyCode == Popstar.KEY_FIRE)
            {
                setState(STATE_MENU);
            }

            if (keyCode == Popstar.KEY_UP)
            {
                if (statsPage > 0)
                {
                    statsPage--;
                }
            }
            if (keyCode == Popstar.KEY_DOWN)
            {
                if (statsPage < statsPageCount-1)
                {
                    statsPage++;
                }
            }
        }


        else if (state == STATE_TOUR)
        {
            if (keyCode == Popstar.KEY_SELECT)
            {
                setState(STATE_TOUR_RESULT);
            }
        }
        else if (state == STATE_TOUR_RESULT)
        {
            if (keyCode == Popstar.KEY_SELECT)
            {
                // The random event is rolled when the tour result is dismissed, so its effects
                // apply after the tour's fame and credits have been booked.
                if (randomEvent())
                {
                    setState(STATE_TOUR_EVENT);
                }
                else
                {
                    setState(STATE_MENU);
                }
            }
        }

        else if (state == STATE_TOUR_EVENT)
        {
            if (keyCode == Popstar.KEY_SELECT)
            {
                setState(STATE_MENU);
            }
        }

        else if (state == STATE_SUBMIT)
        {
            if (keyCode == Popstar.KEY_SELECT && rankText != null)
            {
                // Exit is allowed only after run has set rankText. Clearing running ends the run
                // loop and stops drawing.
                running = false;
            }
        }

        else if (state == STATE_SHOP_NO_CREDITS)
        {
            if (keyCode == Popstar.KEY_SELECT)
            {
                setState(STATE_SHOP);
            }
        }
        else if (state == STATE_REHEARSE_NO_CREDITS)
        {
            if (keyCode == Popstar.KEY_SELECT)
            {
                setState(STATE_REHEARSE);
            }
        }

        else
        {
            // Any state not listed above, such as retrieving, goes back to the menu on any key.
            setState(STATE_MENU);
        }
    }

    // 16.16 fixed-point multiply
    private int mulFixed(int valA, int valB)
    {
        // The product is formed in a long so that two values near 65536 cannot overflow. For
        // example, 32768 × 32768 (0.5 × 0.5) gives 16384 (0.25).
        return (int)(((long)valA*valB) / 65536L);
    }

    // 16.16 fixed-point divide
    private int divFixed(long numer, long denom)
    {
        // The numerator is shifted before the divide to keep the fraction. For example, 20000 over
        // 40000 gives 32768, which is 0.5.
        return (int)((numer << 16)/denom);
    }

    // Shop lists food first, then gear not owned yet, then outfits
    private void rebuildShop()
    {
        // Only gear not yet owned gets a slot, so owned gear disappears from the shop.
        int missing = 0;
        for (int n = 0; n < gearOwned.length; n++)
        {
            if (!gearOwned[n])
            {
                missing++;
            }
        }

        // With the mic and drums owned, the arrays hold 3 + 3 + 4 = 10 entries. Food takes 0 to 2,
        // gear 3 to 6 and outfits 7 to 9.
        shopItemNames   = new String[foodNames.length + outfitNames.length + missing];
        shopItemPrices  = new int[foodPrices.length + outfitPrices.length + missing];

        for (int n = 0; n < foodNames.length; n++)
        {
            shopItemNames[n]    = foodNames[n];
            shopItemPrices[n]   = foodPrices[n];
        }

        // slot counts only unowned gear, so gear entries pack together straight after the food.
        int slot = 0;
        for (int n = 0; n < gearOwned.length; n++)
        {
            if (!gearOwned[n])
            {
                shopItemNames[slot + foodNames.length]  = gearLabels[n];
                shopItemPrices[slot + foodNames.length] = gearPrices[n];
                slot++;
            }
        }

        for (int n = 0; n < outfitNames.length; n++)
        {
            shopItemNames[foodNames.length + missing + n]   = outfitNames[n];
            shopItemPrices[foodNames.length + missing + n]  = outfitPrices[n];
        }

        // The old list is replaced. The shopMenu reference check in onSelect then matches this new
        // list.
        shopMenu    = new MenuList(
                          this,
                          arrowSprite,
                          shopItemNames,
                          shopItemPrices,
                          0
                      );
    }

    /**
     * Game time in milliseconds. advanceTime adds five times the real time passed to it.
     */
    public long         elapsedMillis;

    /**
     * hunger, tiredness, cleanliness and skill use a fixed-point scale where 65536 is 1.0, and
     * higher means better (fed, rested, clean, skilled). advanceTime clamps decay at -65535, and
     * purchases cap hunger and cleanliness at 65535.
     */
    public int          fame,
                        credits,
                        hunger,
                        tiredness,
                        cleanliness,
                        gearBonus,
                        skill;

    /**
     * Shared random source. run draws a value every frame, so later rolls depend on how long the
     * player waits.
     */
    public Random       rng;
    public Popstar      game;

    /**
     * onSelect writes these when Tour is chosen, and paint reads them on the tour and result
     * screens.
     */
    public int          guestCount,
                        tourIncome,
                        tourMessageRow,
                        tourMessageCol;


    /**
     * Loads every sprite and places each header so its centre is at x = 36. A 40-pixel-wide header
     * ends up at x = 16.
     */
    public GameScreen(Popstar game, SaveStore saveStore, Random rng)
    {
        this.game   = game;
        this.rng    = rng;

        store       = saveStore;

        arrowSprite         = ResourceLoader.getSprite("arrow2.kspr");
        menuBackground      = ResourceLoader.getSprite("menubg.kspr");
        gameTopBar          = ResourceLoader.getSprite("gametop.kspr");
        gameTopBar.setPosition(36 - (gameTopBar.width/2), 6);
        shopTop             = ResourceLoader.getSprite("shoptop.kspr");
        shopTop.setPosition(36 - (shopTop.width/2), 6);
        statsTop            = ResourceLoader.getSprite("statstop.kspr");
        statsTop.setPosition(36 - (statsTop.width/2), 6);
        rehearseTop         = ResourceLoader.getSprite("rehearsetop.kspr");
        rehearseTop.setPosition(36 - (rehearseTop.width/2), 6);
        tourTop         = ResourceLoader.getSprite("tourtop.kspr");
        tourTop.setPosition(36 - (tourTop.width/2), 6);
        sleepTop         = ResourceLoader.getSprite("sleeptop.kspr");
        sleepTop.setPosition(36 - (sleepTop.width/2), 6);

        leftSoftKey     = ResourceLoader.getSprite("soft1.kspr");
        rightSoftKey    = ResourceLoader.getSprite("soft2.kspr");
    }

    public long     lastTickMillis;
    /**
     * Each stat moves by millis × 65535 divided by the time for a full swing, so a full swing from
     * 0 happens over that span. One week with hasGear true and not sleeping lowers hunger by
     * 65535, tiredness by 38228 and cleanliness by 10922.
     */
    public void advanceTime(long millis, boolean sleeping, boolean hasGear)
    {
        // The game clock runs at five times the rate of the time given.
        elapsedMillis   += millis * 5;

        // The multiplier is 65535, the size of a full stat range, so each rate equals one range
        // per stated span.
        long multiplier = 65535;

        if (!hasGear)
        {
            // Without gear, skill loses a full range over 14 days and hunger over 2 days. With
            // gear, hunger falls over a week instead.
            skill       -= (int)((millis * multiplier)/(MILLIS_PER_DAY * 14));
            if (skill < -65535)
            {
                skill = -65535;
            }

            hunger      -= (int)((millis * multiplier)/(MILLIS_PER_DAY * 2));
            if (hunger < -65535)
            {
                hunger = -65535;
            }
        }
        else
        {
            hunger      -= (int)((millis * multiplier)/MILLIS_PER_WEEK);
            if (hunger < -65535)
            {
                hunger = -65535;
            }
        }

        //Asleep
        if (sleeping)
        {
            // Sleep restores a full range of tiredness in 10 hours, or in 20 hours when hunger is
            // below -32768. The result is capped at 65535.
            if (hunger > -32768)
            {
                tiredness       += (int)((millis * multiplier)/(MILLIS_PER_HOUR * 10));
                if (tiredness > 65535)
                {
                    tiredness = 65535;
                }
            }
            else
            {
                tiredness       += (int)((millis * multiplier)/(MILLIS_PER_HOUR * 20));
                if (tiredness > 65535)
                {
                    tiredness = 65535;
                }
            }

            // Even while asleep, cleanliness drops a full range over 2016 hours, which is twelve
            // weeks.
            cleanliness     -= (int)((millis * multiplier)/(MILLIS_PER_HOUR * 2016));
            if (cleanliness < -65535)
            {
                cleanliness = -65535;
            }
        }

        //Awake
        else
        {
            // Awake without gear, tiredness drains over 36 hours and cleanliness over 4032 hours.
            // With gear the spans are 288 and 1008 hours.
            if (!hasGear)
            {
                tiredness   -= (int)((millis * multiplier)/(MILLIS_PER_HOUR * 36));
                if (tiredness < -65535)
                {
                    tiredness = -65535;
                }

                cleanliness -= (int)((millis * multiplier)/(MILLIS_PER_HOUR * 4032));
                if (cleanliness < -65535)
                {
                    cleanliness = -65535;
                }
            }
            else
            {
                tiredness   -= (int)((millis * multiplier)/(MILLIS_PER_HOUR * 288));
                if (tiredness < -65535)
                {
                    tiredness = -65535;
                }

                cleanliness -= (int)((millis * multiplier)/(MILLIS_PER_HOUR * 1008));
                if (cleanliness < -65535)
                {
                    cleanliness = -65535;
                }
            }
        }
    }

    /**
     * Starts on the sleep-text screen, builds the menus and the shop, then sets started. The loop
     * runs until running is cleared, handling retrieval whenever the state is STATE_RETRIEVING.
     */
    public void run()
    {
        // setState runs before the menus exist. It only changes key settings and asks for a
        // repaint, and paint waits for started anyway.
        setState(STATE_SLEEP_TEXT);

        mainMenu    = new MenuList(
                          this,
                          arrowSprite,
                          mainMenuLabels,
                          null,
                          0
                      );

        rehearseMenu = new MenuList(
                          this,
                          arrowSprite,
                          rehearseNames,
                          rehearseCosts,
                          0
                      );

        // Builds shopMenu from the current gearOwned flags.
        rebuildShop();

        // Set only after all three lists exist, so paint and keyPressed can rely on them from here
        // on.
        started = true;


        while (running)
        {
            // Waits two seconds so the retrieving picture can be seen, then turns off the input
            // delay for the rest of the game.
            if (state == STATE_RETRIEVING)
            {
                try
                {
                    Thread.sleep(2000);
                }
                catch (Exception e)
                {

                }

                inputDelay = -1;
                repaint();

                // rankText becomes "" at once, so this block, including registration, runs at most
                // once. Later retrievals go straight to saving and submitting.
                if (rankText == null)
                {
                    submitFailed    = false;

                    rankText = "";

                    // Register the character once to obtain a player id
                    if (playerId.equals("AABBCCDDAABBCCDDAABBCCDDAABBCCDD"))
                    {
                        try
                        {
                            // The character string is the type followed by three stat values, so
                            // type 2 with values 1, 0 and 3 gives "2103", then the trimmed,
                            // URL-encoded name.
                            String c_ID
                                = "" + characterType
                                + "" + statValues[0]
                                + "" + statValues[1]
                                + "" + statValues[2]
                                + "&name=" + GameCanvas.encodeUrlParameter(playerName.trim())
                            ;

                            String url
                                = "http://test.game-server.example/Popstar/Popstar.nsf/register?OpenAgent&character="
                                  + c_ID;

                            StreamConnection sc = null;
                            InputStream      is = null;
                            try
                            {
                                sc = (StreamConnection)Connector.open(url);
                                is = sc.openInputStream();

                                String id = "";
                                int value;
                                // Only bytes above 31 are kept, which drops control characters
                                // such as line breaks from the reply.
                                while ((value = is.read()) != -1)
                                {
                                    if (value > 31)
                                    {
                                        id += ((char)value);
                                    }

                                    System.out.println(id);
                                }
                                // Whatever the server returned, even an empty text, becomes the
                                // id. That stops registration from running again on this screen.
                                playerId = id;
                            }
                            finally
                            {
                                if (is != null)
                                {
                                    is.close();
                                }
                                if (sc != null)
                                {
                                    sc.close();
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            // A failed registration also skips the score submission below, and the
                            // submit screen then reports that it could not connect.
                            submitFailed    = true;
                        }
                    }
                }

                // The local save always happens before the score submission, whether or not the
                // network worked. This is why the failure screen can say the game was saved.
                saveResult = store.save(this);

                if (!submitFailed)
                {
                    try
                    {
                        long ageYears = 18 + (elapsedMillis / MILLIS_PER_YEAR);
                        String age  = "" + ageYears;

                        // The submission sends the player id, fame as the score and the game age
                        // in years.
                        String url
                            = "http://www.highscores.example/Popstar/Popstar.nsf/submit?createdocument&id="
                              + playerId
                              + "&score=" + fame
                              + "&age=" + age;

                        StreamConnection sc = null;
                        InputStream      is = null;
                        try
                        {
                            sc = (StreamConnection)Connector.open(url);
                            is = sc.openInputStream();

                            // Cleared right before reading, so rankText holds just this reply's
                            // printable characters.
                            rankText = "";
                            int value;
                            while ((value = is.read()) != -1)
                            {
                                if (value > 31)
                                {
                                    rankText += ((char)value);
                                }
                            }
                        }
                        finally
                        {
                            if (is != null)
                            {
                                is.close();
                            }
                            if (sc != null)
                            {
                                sc.close();
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        submitFailed    = true;
                    }
                }

                // Entered after every retrieval. The Select key then becomes able to end the game
                // because rankText is non-null.
                setState(STATE_SUBMIT);
            }

            // Draws a value each frame so the random sequence depends on real elapsed time.
            rng.nextInt();


            // Repaints about every 50 ms. Sleep exceptions are ignored.
            repaint();
            try
            {
                Thread.sleep(50);
            }
            catch (Exception e)
            {}
        }
    }


    /**
     * Handles choices from the main, shop and rehearse lists, matched by reference. It also
     * prepares the data for the next screen and saves after any change to the game state.
     */
    public void onSelect(MenuList list, int index, String selection)
    {
        if (list == mainMenu)
        {
            statsPage   = 0;

            // The menu index becomes the new state directly, so index 0 is Tour and index 4 is
            // Sleep.
            setState(index);

            if (state == STATE_SLEEP)
            {
                // The goodbye text is picked at random for the STATE_SLEEP screen.
                sleepText   = goodbyeTexts[Math.abs(rng.nextInt()) % goodbyeTexts.length];
            }

            if (state == STATE_STATS)
            {
                // Rebuilds the report from scratch each time the stats screen is opened.
                reportCount = 0;

                addStatLines(tiredness, tirednessLabels);
                addStatLines(hunger, hungerLabels);
                addStatLines(skill, skillLabels);
                addStatLines(cleanliness, cleanlinessLabels);

                int bought  = 0;
                for (int n = 0; n < gearOwned.length; n++)
                {
                    if (gearOwned[n])
                    {
                        bought++;
                    }
                }

                if (bought > 0)
                {
                    // Padding with single-space entries up to a multiple of five makes the gear
                    // list start on a new stats page. Three stat lines get two padding entries.
                    while (reportCount % 5 != 0)
                    {
                        addReportLine(" ");
                    }

                    // The gear heading and the owned items follow in gearOwned order.
                    addReportLine("Gear:");
                    for (int n = 0; n < gearOwned.length; n++)
                    {
                        if (gearOwned[n])
                        {
                            addReportLine(gearLabels[n]);
                        }
                    }
                }

                // There are two fixed pages plus one page per five report entries, rounded up.
                // Twelve entries give 2 + 2 + 1 = 5 pages.
                if (reportCount == 0)
                {
                    statsPageCount  = 2;
                }
                else
                {
                    statsPageCount  = 2 + (reportCount/5);
                    if (reportCount % 5 > 0)
                    {
                        statsPageCount++;
                    }
                }
            }

            if (state == STATE_TOUR)
            {
                // Guests are 3 × fame, plus a random amount below (fame + 1) × 40, plus 50. For
                // fame 10 that gives 80 to 519 guests.
                guestCount  = (fame*3)
                            + Math.abs(rng.nextInt()) % ((fame+1)*40)
                            + 50;

                if (guestCount > 50000)
                {
                    guestCount = 50000;
                }

                // Each guest pays 6 credits plus fame/130, so at fame 260 each pays 8 credits.
                tourIncome  = guestCount * (6 + (fame/130));

                // Quality is the 16.16 product of five factors. Hunger counts by its distance from
                // 0, so extreme hunger in either direction brings it toward 0, while high
                // tiredness, cleanliness, gear and skill raise it. With every stat at 0 and no
                // gear the result is 65533, about 1.0.
                int quality =
                        mulFixed(
                            mulFixed(
                                mulFixed(
                                    mulFixed(
                                         65535 - Math.abs(hunger),
                                         65535 + tiredness
                                    ),
                                    65535 + cleanliness
                                ),
                                gearBonus + 65536
                            ),
                            skill + 65536
                        );


                tourMessageRow      = 1;
                // Quality below 32768 (0.5) counts as a bad tour. Row 1 is the default and is kept
                // unless the scaled quality comes out low.
                if (quality < 32768)
                {
                    // Quality is scaled down as guests approach 40000. Quality 16384 with 20000
                    // guests gives 16384 × 0.5 = 8192, which selects row 0.
                    int qualityDivisor
                        = mulFixed(quality, divFixed(40000-guestCount, 40000));

                    int oldFame = fame;
                    // Fame is multiplied by the scaled quality but never falls below half. With
                    // fame 100 and factor 8192 the result would be 12, so fame is set to 50.
                    fame = mulFixed(qualityDivisor, fame);
                    if (fame*2 < oldFame)
                    {
                        fame    = oldFame >> 1;
                    }

                    // Income shrinks by the same factor but keeps a floor of 50 credits.
                    tourIncome = mulFixed(tourIncome, qualityDivisor);
                    if (tourIncome < 50)
                    {
                        tourIncome = 50;
                    }

                    if (qualityDivisor > 16384)
                    {
                        tourMessageRow      = 1;
                    }
                    else
                    {
                        tourMessageRow      = 0;
                    }
                }
                else
                {
                    // The divisor 65536/15 is 4369. With quality 65533 the bonus is (16383 +
                    // 98304)/4369 = 26, which selects row 2. A bonus above 32, and so row 3, needs
                    // quality of at least about 183492.
                    int fameBonus   = ((quality/4) + 98304)/(65536/15);
                    if (fameBonus > 250)
                    {
                        fameBonus  = 250;
                    }

                    if (fameBonus > 32)
                    {
                        tourMessageRow      = 3;
                    }
                    else
                    {
                        tourMessageRow      = 2;
                    }

                    // The gain is capped at a quarter of fame, so at fame 40 at most 10 is added.
                    // The check at 1761 still lets even fame 0 gain 1.
                    if (fameBonus > (fame >> 2))
                    {
                        fameBonus  = (fame >> 2);
                    }

                    if (tourMessageRow > (tourMessages[tourMessageRow].length-1))
                    {
                        tourMessageRow  = tourMessages[tourMessageRow].length-1;
                    }

                    if (fameBonus <= 0)
                    {
                        fameBonus  = 1;
                    }

                    fame    += fameBonus;
                }

                if (tourIncome < 50)
                {
                    tourIncome = 50;
                }
                // The column is chosen at random within the chosen row.
                tourMessageCol  = Math.abs(rng.nextInt()) % tourMessages[tourMessageRow].length;

                credits += tourIncome;
                // Every tour takes one game week. advanceTime is called as awake and with gear, so
                // hunger drops by a full range.
                advanceTime(MILLIS_PER_WEEK, false, true);

                // Fame is kept at zero or above after all the scaling.
                if (fame < 0)
                {
                    fame = 0;
                }

                // Saves right away so the tour's credits and fame are stored before the result is
                // shown.
                store.save(this);
            }

            // Tour, shop and rehearse start the input delay, which shows their picture. Sleep sets
            // lastKeyTime to -1 so the goodbye screen takes keys at once.
            if (state != STATE_STATS)
            {
                if (state == STATE_SLEEP)
                {
                    lastKeyTime = -1;
                }
                else
                {
                    lastKeyTime = System.currentTimeMillis();
                }
            }
        }

        if (list == shopMenu)
        {
            // The price comes from the list index, and the effect from the item's name. Too few
            // credits leads to the no-credits screen, with nothing charged.
            if (credits >= shopItemPrices[index])
            {
                credits    -= shopItemPrices[index];

                purchaseHeader  = "You bought";

                // Meals add 20000, 40000 or 60000 to hunger, capped below at 65535.
                if (selection.equals("Mini meal"))
                {
                    hunger      += 20000;

                    purchaseDetail  = "a mini meal";
                }
                if (selection.equals("Large meal"))
                {
                    hunger      += 40000;

                    purchaseDetail  = "a large meal";
                }
                if (selection.equals("Mega meal"))
                {
                    hunger      += 60000;

                    purchaseDetail  = "a mega meal";
                }
                if (hunger > 65535)
                {
                    hunger = 65535;
                }

                // Each gear purchase adds the same amount as its gearBonuses entry and marks the
                // item owned. The shop is then rebuilt so the item no longer appears.
                if (selection.equals("Mic"))
                {
                    gearBonus   += 3120;

                    gearOwned[0]    = true;

                    rebuildShop();

                    purchaseDetail  = "a mic";
                }
                if (selection.equals("Guitar"))
                {
                    gearBonus   += 6241;

                    gearOwned[1]    = true;

                    rebuildShop();

                    purchaseDetail  = "a guitar";
                }
                if (selection.equals("Bass"))
                {
                    gearBonus   += 9360;

                    gearOwned[2]    = true;

                    rebuildShop();

                    purchaseDetail  = "a bass";
                }
                if (selection.equals("Drums"))
                {
                    gearBonus   += 12480;

                    gearOwned[3]    = true;

                    rebuildShop();
                    purchaseDetail  = "a drum set";
                }
                if (selection.equals("Keyboard"))
                {
                    gearBonus   += 15600;

                    gearOwned[4]    = true;

                    rebuildShop();

                    purchaseDetail  = "a keyboard";
                }
                if (selection.equals("Turntable"))
                {
                    gearBonus   += 18720;

                    gearOwned[5]    = true;

                    rebuildShop();
                    purchaseDetail  = "a turntable";
                }

                // Outfits add 11000, 22000 or 32000 to cleanliness, capped at 65535.
                if (selection.equals("Makeup"))
                {
                    cleanliness     += 11000;
                    purchaseDetail  = "a makeup box";
                }
                if (selection.equals("Stylekit"))
                {
                    cleanliness     += 22000;
                    purchaseDetail  = "a stylekit";
                }
                if (selection.equals("Suit"))
                {
                    cleanliness     += 32000;
                    purchaseDetail  = "a suit";
                }

                if (cleanliness > 65535)
                {
                    cleanliness = 65535;
                }

                // The result screen is set first and then the game is saved. The save result is
                // not checked here.
                setState(STATE_BOUGHT);
                store.save(this);
            }
            else
            {
                setState(STATE_SHOP_NO_CREDITS);
            }
        }

        if (list == rehearseMenu)
        {
            // The cost comes from rehearseCosts by list index. Too few credits leads to the
            // rehearse no-credits screen.
            if (credits >= rehearseCosts[index])
            {
                credits    -= rehearseCosts[index];

                purchaseHeader  = "You rehearsed";

                // Skill gains are 4369 (65536/15) times one to five, and cleanliness also gains
                // 1000 to 3000. Skill has no upper cap here.
                if (selection.equals("Dance"))
                {
                    skill   += 4369;
                    cleanliness     += 1000;
                    purchaseDetail  = "dancing";
                }
                if (selection.equals("Sing"))
                {
                    skill   += 8738;
                    cleanliness     += 1500;
                    purchaseDetail  = "singing";
                }

                if (selection.equals("Timing"))
                {
                    skill   += 13107;
                    cleanliness     += 2000;
                    purchaseDetail  = "timing";
                }
                if (selection.equals("Stagedive"))
                {
                    skill   += 17476;
                    cleanliness     += 2500;
                    purchaseDetail  = "stagediving";
                }
                if (selection.equals("Moonwalk"))
                {
                    skill   += 21845;
                    cleanliness     += 3000;
                    purchaseDetail  = "the moonwalk";
                }

                // Only cleanliness is capped after rehearsing.
                if (cleanliness > 65535)
                {
                    cleanliness = 65535;
                }

                // Saves after the state change so the new skill and credits are stored.
                setState(STATE_REHEARSED);
                store.save(this);
            }
            else
            {
                setState(STATE_REHEARSE_NO_CREDITS);
            }
        }
    }

    /**
     * Cancelling any list returns to the main menu, whatever the index or selection.
     */
    public void onCancel(MenuList list, int index, String selection)
    {
        setState(STATE_MENU);
    }
}
