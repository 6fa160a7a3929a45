/*
 * Runs a pop-star life simulation in which fame, credits, hunger, fatigue, appearance, skill and
 * gear score change through menu choices, tours and random events. The run() thread builds the
 * menus, repaints about every 50 ms and, once the screen becomes 5, registers the player over HTTP
 * when needed, saves through storage and submits fame to fetch a rank. Keys and soft-key commands
 * both go through keyPressed, which either changes screen via setScreen or forwards the key to the
 * active Menu, whose choices come back through onMenuAction. paint only reads the shared fields
 * those methods set, and setCharacters and endText must be set before run() starts, because the
 * first screen draws both.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Implements Runnable for the game loop thread, MenuListener to receive choices from the three
 * menus, and CommandListener so soft-key commands can be turned into key presses.
 */
public class GameCanvas extends Canvas implements Runnable, MenuListener, CommandListener
{
    /**
     * Stays false until run() has built the menus; paint draws nothing before then, because
     * mainMenu and shopMenu are still null.
     */
    public boolean started = false;

    /**
     * onMenuAction passes mainMenu's id straight to setScreen, so the values 0 to 4 have to follow
     * the order of mainMenuItems: Tour, Shop, Rehearse, Stats and Sleep/Exit (SCREEN_EXIT is 4).
     */
    public static final int SCREEN_MAIN = -1;
    public static final int SCREEN_TOUR = 0;
    public static final int SCREEN_TOUR_RESULT = 10;
    public static final int SCREEN_TOUR_EVENT = 11;
    public static final int SCREEN_SHOP = 1;
    public static final int SCREEN_SHOP_DONE = 400;
    public static final int SCREEN_REHEARSE_DONE = 401;
    public static final int SCREEN_REHEARSE = 2;
    public static final int SCREEN_STATS = 3;
    public static final int SCREEN_SLEEP = 5; // Downloading data
    public static final int SCREEN_SCORE = 6;
    public static final int SCREEN_EXIT = 4;
    public static final int SCREEN_NO_CREDITS_SHOP = 20;
    public static final int SCREEN_NO_CREDITS_REHEARSE = 21;
    public static final int SCREEN_END = 100;
    /**
     * Shares the value 5 with SCREEN_SLEEP. Choosing Accept on the exit screen sets
     * SCREEN_LOADING, and that is the value run() checks before it starts the upload.
     */
    public static final int SCREEN_LOADING = 5;

    /**
     * A month here is 30 days and a year is twelve such months, which is 360 days. Age is derived
     * from MILLIS_PER_YEAR.
     */
    public static final long MILLIS_PER_SECOND = 1000L;
    public static final long MILLIS_PER_MINUTE = 60000L;
    public static final long MILLIS_PER_HOUR = 3600000L;
    public static final long MILLIS_PER_DAY = 86400000L;
    public static final long MILLIS_PER_WEEK = 604800000L;
    public static final long MILLIS_PER_MONTH = 2592000000L;
    public static final long MILLIS_PER_YEAR = 31104000000L;

    public Random random;
    public SpriteLoader resources;
    public DirectGraphics directGraphics;
    public Popstar midlet;

    public String eventText;
    public String actionText;
    public String resultTitle;
    public String rankText = null;
    public String playerName = "";
    public String[] shopNames;
    public int[] shopPrices;

    /**
     * Each name array is parallel to its price array with the same index. onMenuAction tells items
     * apart by these exact strings, so renaming an entry also changes which effect is applied.
     */
    public String[] mealNames = {"Mini meal" ,"Large meal" ,"Mega meal" };

    public String[] clothingNames = {"Makeup" ,"Stylekit" ,"Suit" };

    public int[] mealPrices = { 50, 75, 100 };
    public int[] clothingPrices = { 300, 520, 680 };
    /**
     * rehearseCosts is indexed by the menu id, while the skill and appearance gains are chosen by
     * matching the names.
     */
    public String[] rehearseNames = {"Dance" ,"Sing" ,"Timing" ,"Stagedive" ,"Moonwalk" };
    public int[] rehearseCosts = { 360, 720, 1080, 1140, 1560 };

    public ScoreStore storage;

    public int characterId; // What id the player has

    public int characterStats[];

    public String mainMenuItems[] = { "Tour", "Shop", "Rehearse", "Stats", "Sleep/Exit" };

    /**
     * gearIds, gearNames, gearPrices, gearScores and gearOwned are all parallel by index. gearIds
     * supplies the lowercase word used in event text.
     */
    public String gearIds[] = { "mic", "guitar", "bass", "drums", "keyboard", "turntable" };

    public String gearNames[] = { "Mic" ,"Guitar" ,"Bass" ,"Drums" ,"Keyboard" ,"Turntable" };

    public int gearPrices[] = { 290, 675, 1180, 4045, 7190, 9740 };

    /**
     * These are the same amounts the purchase code in onMenuAction adds as literals;
     * triggerRandomEvent subtracts them when an item is lost.
     */
    public int gearScores[] = { 3120, 6241, 9360, 12480, 15600, 18720 };

    public boolean gearOwned[] = new boolean[gearNames.length];

    /**
     * A '|' in these strings marks a line break: paint splits the text at each '|' and centres
     * every piece on its own row.
     */
    public String injuryMessages[] = {"You got|a sore|throat" , "You|sprained your|ankle" , "You|sprained your|wrist" , "You|sprained your|finger"  };

    /**
     * Rows are indexed by messageCategory, from 0 (worst tour) to 3 (best). Rows have 6, 7, 5 and
     * 5 entries, so messageIndex is taken modulo the length of the chosen row.
     */
    public String tourMessages[][] = {
        {"What a|stinker!"      , "Thank God|it's over!" , "What an|awful|performance" , "That was|beyond bad"        , "The tour|was awful!"
        , "People left|in rage" }
        ,
        {"Was that a|live|performance?" , "Your fans|are getting|bored"          , "Nice tour,|wrong planet"  ,
        "The tour was|uninspired|and boring" , "Did people|have to pay|for that?" , "The tour|was boring" ,
        "Who needs|fans|anyway?" }
        ,
        {"The tour|could be|better"       , "The tour|lacked|spark"          , "A bit more|practice|perhaps?" , "Live it up|a little!" , "Just a|little more|bite"  }
        ,
        {"Did you|feel the|Earth move?"  , "Your fans|adore you!|Great tour"        , "You got the|moves and|the grooves",
        "The crowd|loves you!" , "Your fans|just can't|get enough" }
    };

    public String happyMessages[] = {"I|feel SO|good" , "I|feel|SUPER" , "I|feel|GREAT" };

    public String contentMessages[] = {"I'm|quite|happy" , "I|feel|well" , "I|feel|okay" , "I|feel|pleased" };

    public String tiredMessages[] = {"Aw,|I'm|tired!" , "I'm|SO|wasted." , "ZZzzzz...|Huh?|What?" , "I just|want to|sleep!"} ;

    public String hungryMessages[] = {"I got|the MEAN|munchies!"  , "I'm|sorta|hungry" , "Lets|get a|bite" , "I could|eat|a cow!" } ;

    public String reluctantMessages[] = {"Do I|have|to?" , "I'm|not in|the mood" } ;

    public String groomMessages[] = {"My|hair's|a mess!"  , "I need|a|makeover" , "I look|like a|racoon!" } ;

    public String startMessages[] = {"Let's|rock'n'|roll!" , "Hello,|lets get|started"  , "Welcome|to my|world"  , "Ready|to|rock?" , "Get me|on that|stage!" } ;

    public String goodbyeMessages[] = {"Bye bye,|see you|soon" , "See|you|later"  , "Time|for|bed" , "Time|for a|nap" , "I'm|going to|bed" } ;

    /**
     * addStatusLines reads entries 0 to 2 for low levels and 3 to 5 for high ones. Entries 3 to 5
     * are the same here and in fatigueLabels, so every high level shows the same word.
     */
    public String hungerLabels[] = {"Hungry" , "Very hungry" , "Starving" , "Satisfied" , "Satisfied" , "Satisfied" } ;

    public String fatigueLabels[] = {"Tired" , "Very sleepy" , "Fatigued" , "Well rested" , "Well rested" , "Well rested" } ;

    public String skillLabels[] = {"Lazy" , "Bone-lazy" , "Too heavy" , "Confident" , "Artist" , "Dancer" } ;

    public String hygieneLabels[] = {"Untidy" , "Sloppy" , "Disgusting" , "Clean" , "Nice" , "Dazzling" } ;

    public Sprite backgroundSprite ;
    public Sprite gameTopSprite;
    public Sprite softKey1Sprite;
    public Sprite softKey2Sprite;
    public Sprite tourTopSprite;
    public Sprite shopTopSprite;
    public Sprite statsTopSprite;
    public Sprite arrowSprite;
    public Sprite rehearseTopSprite;
    public Sprite sleepTopSprite;
    public Sprite[] characterSprites;
    /**
     * Splash images shown while messageDuration runs after an action. paint maps screens 0, 1, 2
     * and 5 to indices 0 to 3.
     */
    public Sprite[] gameSprites = new Sprite[4]; // tour, shop, rehearse, sleep

    public Menu mainMenu;
    public Menu shopMenu;
    public Menu rehearseMenu;

    /**
     * Game time, which grows five times faster than the deltaTime given to updateStats; the
     * displayed age is 18 + elapsedTime / MILLIS_PER_YEAR.
     */
    public long elapsedTime;
    /**
     * The moment the current splash began. paint and keyPressed both compare the time since then
     * against messageDuration, so the splash also blocks input.
     */
    public long lastActionTime;
    public long lastTick;
    public int screen = SCREEN_MAIN;

    public String endText;

    /**
     * hunger, fatigue and appearance are clamped to -65535..65535 wherever they change. They work
     * as 16.16 fixed-point values, where 65536 stands for 1.0.
     */
    public int fame;
    public int credits;
    public int hunger;
    public int fatigue;
    public int appearance;
    public int gearScore;
    public int skill;

    public int guests;
    public int tourCredits;  // Credits gained from concerts

    public int messageCategory;
    public int messageIndex;

    /**
     * The value storage.save returned during the sleep upload; anything other than 0 makes the
     * score screen show "Memory full."
     */
    public int saveResult;

    /**
     * 30 slots cover six stats pages of five lines each. onMenuAction fills at most 17: four
     * labels, up to four padding lines, "Gear:" and six gear names.
     */
    public String[] statusLines = new String[5 * 6];    // Lines shown on the stats pages
    public int statusCount;

    /**
     * Page 0 shows the faces, name and age, page 1 fame and credits, and page 2 onward show five
     * statusLines each. statsPageCount is set when the stats screen opens.
     */
    public int statsPage;
    public int statsPageCount;

    public int scrollOffset = 0;

    public boolean running = true;
    /**
     * Holds the default literal until registration in run() replaces it with the server reply;
     * run() compares it against the same literal to decide whether to register.
     */
    public String playerId = "AABBCCDDAABBCCDDAABBCCDDAABBCCDD";
    /**
     * Set when any HTTP step throws IOException. It skips the score submission and makes the score
     * screen show the "Unable to connect" text.
     */
    public boolean connectionFailed;

    /**
     * Recomputed by setScreen on every screen change, along with the two labels.
     */
    public boolean showLeftCommand = false;
    public boolean showRightCommand = false;
    public String leftLabel;
    public String rightLabel;
    public Command leftCommand;
    public Command rightCommand;
    /**
     * Length of the splash in milliseconds. run() sets it to -1, after which the time since
     * lastActionTime can never be below it, so splashes and the input lock stop.
     */
    public int messageDuration = 2 * 1000;

    /**
     * Loads every sprite up front. Full-screen images are centred vertically with (getHeight() -
     * height) / 2, and header images are centred on x = 40 at y = 7. paint repositions gameSprites
     * each time it draws them.
     */
    public GameCanvas(Popstar midlet, SpriteLoader resources,
              ScoreStore storage, Random random)
    {
        this.resources = resources;
        this.midlet = midlet;
        this.random = random;
        this.storage = storage;

        arrowSprite  = resources.load("arrow2.kspr");

        gameSprites[0] = resources.load("game1.kspr");
        gameSprites[0].setPosition(0, (getHeight() - gameSprites[0].height) / 2);

        gameSprites[1] = resources.load("game2.kspr");
        gameSprites[1].setPosition(0, (getHeight() - gameSprites[1].height) / 2);

        gameSprites[2] = resources.load("game3.kspr");
        gameSprites[2].setPosition(0, (getHeight() - gameSprites[2].height) / 2);

        gameSprites[3] = resources.load("game5.kspr");
        gameSprites[3].setPosition(0, (getHeight() - gameSprites[3].height) / 2);

        backgroundSprite  = resources.load("menubg.kspr");
        backgroundSprite.setPosition(0, (getHeight() - backgroundSprite.height) / 2);

        gameTopSprite  = resources.load("gametop.kspr");
        gameTopSprite.setPosition(40 - gameTopSprite.width / 2, 7);

        shopTopSprite  = resources.load("shoptop.kspr");
        shopTopSprite.setPosition(40 - shopTopSprite.width / 2, 7);

        statsTopSprite  = resources.load("statstop.kspr");
        statsTopSprite.setPosition(40 - statsTopSprite.width / 2, 7);

        rehearseTopSprite  = resources.load("rehearsetop.kspr");
        rehearseTopSprite.setPosition(40 - rehearseTopSprite.width / 2, 7);

        tourTopSprite  = resources.load("tourtop.kspr");
        tourTopSprite.setPosition(40 - tourTopSprite.width / 2, 7);

        sleepTopSprite  = resources.load("sleeptop.kspr");
        sleepTopSprite.setPosition(40 - sleepTopSprite.width / 2, 7);

        softKey1Sprite = resources.load("soft1.kspr");
        softKey2Sprite = resources.load("soft2.kspr");

        setCommandListener(this);
    }

    /**
     * Stores the array references as given. run() sends characterStats[0..2] in the registration
     * request, and paint draws characterSprites[0..2], so both need at least three entries.
     */
    public void setCharacters(Sprite characterSprites[], int characterStats[], int characterId)
    {
        this.characterId = characterId;
        this.characterSprites = characterSprites;
        this.characterStats = characterStats;
    }

    /**
     * Each stat moves by 65535 multiplied by deltaTime divided by a period, meaning one full unit
     * per period. For a tour's one-week call with sleep true and walk false: hunger drops 65535,
     * fatigue 38228, appearance 10922, skill is unchanged, and elapsedTime grows by 3,024,000,000,
     * so the age goes up after 11 tours.
     */
    public void updateStats(long deltaTime, boolean walk, boolean sleep)
    {
        // Because of the factor of five, one real week counts as five weeks of age.
        elapsedTime += deltaTime * 5L;

        if (!sleep) {
            // The multiplication is done in long before dividing, which keeps the fraction and
            // avoids int overflow of deltaTime * 65535; only the quotient is cast to int.
            skill -= (int) (deltaTime * 65535L / 1209600000L);   // 14 days
            if (skill < -65535) {
                skill = -65535;
            }
            hunger -= (int) (deltaTime * 65535L / 172800000L);   // 2 days
            if (hunger < -65535) {
                hunger = -65535;
            }
        } else {
            hunger -= (int) (deltaTime * 65535L / 604800000L);   // 7 days
            if (hunger < -65535) {
                hunger = -65535;
            }
        }
        // When walk is true, fatigue goes up instead of down, and appearance drops on its own
        // 84-day period.
        if (!walk) {
            if (!sleep) {
                fatigue -= (int) (deltaTime * 65535L / 129600000L);   // 1.5 days
                if (fatigue < -65535) {
                    fatigue = -65535;
                }
                appearance -= (int) (deltaTime * 65535L / 14515200000L); // 168 days
                if (appearance < -65535) {
                    appearance = -65535;
                }
            } else {
                fatigue -= (int) (deltaTime * 65535L / 1036800000L);  // 12 days
                if (fatigue < -65535) {
                    fatigue = -65535;
                }
                appearance -= (int) (deltaTime * 65535L / 3628800000L); // 42 days
                if (appearance < -65535) {
                    appearance = -65535;
                }
            }
        } else {
            // Recovers fully in 10 hours
            if (hunger > -32768) {
                // Full rate while hunger is above -32768 (half of the hungry range); below that,
                // the 72,000,000 ms period halves the gain.
                fatigue += (int) (deltaTime * 65535L / 36000000L);
                if (fatigue > 65535) {
                    fatigue = 65535;
                }
            } else {
                // Hungry, regenerates slower
                fatigue += (int) (deltaTime * 65535L / 72000000L);
                if (fatigue > 65535) {
                    fatigue = 65535;
                }
            }
            appearance -= (int) (deltaTime * 65535L / 7257600000L); // 84 days
            if (appearance < -65535) {
                appearance = -65535;
            }
        }
    }

    /** Main game loop. */
    public void run()
    {
        // Shows endText with the faces and an Accept command; endText must be non-null here,
        // because paint reads its length.
        setScreen(SCREEN_END);

        mainMenu = new Menu(resources, this, mainMenuItems, null, (getHeight() - backgroundSprite.height) / 2);
        rehearseMenu = new Menu(resources, this, rehearseNames, rehearseCosts, (getHeight() - backgroundSprite.height) / 2);
        // Builds shopMenu from the current gearOwned flags, so any gear loaded before run() starts
        // is left out of the shop.
        rebuildShop();
        started = true;
        while (running) {
            // Sleep screen: register the player if needed, save and submit the score
            if (screen == SCREEN_SLEEP) {
                // The exit key has just set lastActionTime, so waiting two seconds lets the sleep
                // splash finish before "Retrieving data..." is drawn.
                try {
                    Thread.sleep(1000 * 2);
                } catch (Exception e) {
                    // Ignored
                }

                messageDuration = -1;
                repaint();

                // A null rankText means this upload has not run yet. Setting it to "" right away
                // also lets the score screen's Accept quit even if the connection fails.
                if (rankText == null) {
                    connectionFailed = false;
                    rankText = "";

                    // The default id means the player is not registered yet
                    if (playerId.equals("AABBCCDDAABBCCDDAABBCCDDAABBCCDD")) {
                        try {
                            // Retrieve the player id
                            StreamConnection streamConnection = null;
                            InputStream      inputStream      = null;

                            try {
                                // The character id and the three stats are joined with no
                                // separator, and the trimmed player name is percent-encoded. The
                                // encoding can throw IOException, which is caught below like a
                                // network error.
                                String url = "http://www.publisher.example/Popstar/Popstar.nsf/register?OpenAgent&character="
                                        + characterId + "" + characterStats[0] + "" + characterStats[1] + "" + characterStats[2]
                                        + "&name=" + encodeUrlParameter(playerName.trim());
                                streamConnection = (StreamConnection) Connector.open(url);
                                inputStream      = streamConnection.openInputStream();
                                String id = "";
                                // Every byte is read until end of stream and bytes at or below 31,
                                // such as CR and LF, are dropped. Each remaining byte becomes one
                                // char with no decoding.
                                int character = inputStream.read();
                                while (character != -1) {
                                    if (character > 31) {
                                        id += ((char) character);
                                    }
                                    character = inputStream.read();
                                }
                                playerId = id;
                            }
                            finally {
                                // The stream is closed before its connection, and this happens
                                // even when opening or reading failed.
                                if (inputStream != null) {
                                    inputStream.close();
                                }

                                if (streamConnection != null) {
                                    streamConnection.close();
                                }
                            }

                        } catch (IOException ioe) {
                            connectionFailed = true;
                        }
                    }
                }

                // The game is saved whatever the registration outcome and before the submission,
                // which is why the failure text can say "(game saved)".
                saveResult = storage.save(this);
                if (!connectionFailed) {
                    try {
                        // Uses the same age formula as the stats page. Only the whole-year
                        // quotient is sent.
                        String age = "" + (18 + ((elapsedTime) / MILLIS_PER_YEAR));
                        StreamConnection streamConnection = null;
                        InputStream      inputStream      = null;

                        try {
                            String url = "http://www.highscores.example/Popstar/Popstar.nsf/submit?createdocument"
                                    + "&id=" + playerId
                                    + "&score=" + fame
                                    + "&age=" + age;
                            streamConnection = (StreamConnection) Connector.open(url);
                            inputStream      = streamConnection.openInputStream();
                            // Cleared before reading. If the read fails halfway, the partial text
                            // is left, but connectionFailed hides it on the score screen.
                            rankText = "";

                            int character = inputStream.read();
                            while (character != -1) {
                                if (character > 31) {
                                    rankText += ((char) character);
                                }
                                character = inputStream.read();
                            }
                        }
                        finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }

                            if (streamConnection != null) {
                                streamConnection.close();
                            }
                        }

                    } catch (IOException ioe) {
                        connectionFailed = true;
                    }
                } // End of if connection, and fetching of rank

                // Leaves the sleep branch, so the upload happens once per visit to screen 5.
                setScreen(SCREEN_SCORE);
            } // End of if SCREEN_SLEEP

            // Draws one value per frame, so later random results depend on how many frames have
            // passed.
            random.nextInt();

            repaint();

            try {
                // The 50 ms pause limits the loop to about 20 repaints per second.
                Thread.sleep(50);
            } catch (Exception e) {
                // Ignored
            }
        }
    }

    // Percent-encodes a value for use in a URL query
    static String encodeUrlParameter(String value) throws IOException
    {
        byte[] bytes = value.getBytes("UTF-8");
        StringBuffer encoded = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns negative bytes (0x80 and above) into 128..255, so c >> 4 and
            // c & 0xF both stay within 0..15.
            int c = bytes[i] & 0xFF;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                encoded.append((char) c);
            } else {
                encoded.append('%');
                encoded.append("0123456789ABCDEF".charAt(c >> 4));
                encoded.append("0123456789ABCDEF".charAt(c & 0xF));
            }
        }
        return encoded.toString();
    }

    // Adds the label matching the level: lines 0-2 for low levels, 3-5 for high ones
    private void addStatusLines(int level, String lines[])
    {
        // Example levels: -60000 gives lines[2], -40000 gives lines[1], -20000 gives lines[0], and
        // anything from -10000 to -5001 adds nothing. Since the high side needs at least -5000,
        // each call adds at most one line.
        if (level <= -55535) {
            statusLines[statusCount++] = lines[2];
        } else if (level <= -32767) {
            statusLines[statusCount++] = lines[1];
        } else if (level < -10000) {
            statusLines[statusCount++] = lines[0];
        }
        // Arrays shorter than six entries get only low-level labels; all four label arrays here
        // have six entries.
        if (lines.length == 6) {
            if (level >= 57000) {
                statusLines[statusCount++] = lines[5];
            } else if (level >= 38000) {
                statusLines[statusCount++] = lines[4];
            } else if (level >= -5000) {
                statusLines[statusCount++] = lines[3];
            }
        }
    }

    /**
     * Used for the "Gear:" block and the " " padding; it writes to the next free slot.
     */
    private void addStatusLine(String line)
    {
        statusLines[statusCount++] = line;
    }

    public void paint(Graphics g)
    {
        if (!started || !running) {
            return;
        }

        // The vertical offset of the 176-pixel-wide artwork when centred on a taller screen. Every
        // y coordinate below is relative to it.
        int gameOffset = (getHeight() - backgroundSprite.height) / 2;

        // The DirectGraphics wrapper is created from the first Graphics passed in and kept for
        // every later frame.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }

        // Background
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, getWidth(), getHeight());

        g.setFont(midlet.getBoldFont());

        // Message
        if (screen != SCREEN_MAIN &&
                (System.currentTimeMillis() - lastActionTime < messageDuration)) {
            if (screen == 0) {
                gameSprites[0].setPosition((176 - gameSprites[0].width) / 2, gameOffset + (144 - gameSprites[0].height) / 2);
                gameSprites[0].draw(directGraphics);
            }
            if (screen == 1) {
                gameSprites[1].setPosition((176 - gameSprites[1].width) / 2, gameOffset + (144 - gameSprites[1].height) / 2);
                gameSprites[1].draw(directGraphics);
            }
            if (screen == 2) {
                gameSprites[2].setPosition((176 - gameSprites[2].width) / 2, gameOffset + (144 - gameSprites[2].height) / 2);
                gameSprites[2].draw(directGraphics);
            }
            if (screen == 5) {
                gameSprites[3].setPosition((176 - gameSprites[3].width) / 2, gameOffset + (144 - gameSprites[3].height) / 2);
                gameSprites[3].draw(directGraphics);
            }
            return;
        }

        backgroundSprite.draw(directGraphics);

        // On these two screens the text goes in a 95-pixel column instead of the full 176 width.
        if (screen == SCREEN_END || screen == SCREEN_EXIT) {
            if (screen == SCREEN_END) {
                gameTopSprite.draw(directGraphics);
            } else {
                sleepTopSprite.draw(directGraphics);
            }

            // Stage positions the face sprites for this offset before the three of them are drawn.
            Stage.positionFaces(gameOffset);

            for (int i = 0; i < 3; i ++) {
                characterSprites[i].draw(directGraphics);
            }

            String msg = endText;
            // Counts the rows first so the block can be centred vertically. y = gameOffset + 45 +
            // (55 - 17 * rows) / 2 + row * 17, so three rows start at offsets 47, 64 and 81. The
            // anchor 20 is TOP | LEFT.
            int msgLines = 1;
            for (int i = 0; i < msg.length(); i ++) {
                if (msg.charAt(i) == '|') {
                    msgLines ++;
                }
            }

            int msgLine = 0;
            String line = "";
            // Each '|' draws the text gathered so far; the last piece has no trailing '|' and is
            // drawn after the loop.
            for (int i = 0; i < msg.length(); i ++) {
                if (msg.charAt(i) == '|') {
                    g.drawString(line,
                       (95 - g.getFont().stringWidth(line)) >> 1, gameOffset + 45 + (55 - (17 * msgLines)) / 2 + msgLine * 17 , 20);
                    msgLine ++;
                    line = "";
                } else {
                    line += msg.charAt(i);
                }
            }
            g.drawString(line, (95 - g.getFont().stringWidth(line)) >> 1, gameOffset + 45 + (55 - (17 * msgLines)) / 2 + msgLine * 17 , 20);

        } else if (screen == SCREEN_MAIN) {
            gameTopSprite.draw(directGraphics);
            mainMenu.draw(g);
        } else if (screen == SCREEN_TOUR) {
            tourTopSprite.draw(directGraphics);
            String s = guests + " guests.";
            g.drawString(s,
                (176 - g.getFont().stringWidth(s)) >> 1, gameOffset + 57, 20);
            String t;
            // Large amounts are shown in thousands, rounded down: 123456 is shown as "(123kc)".
            if (tourCredits < 100000) {
                t = "(+" + tourCredits + "c)";
            } else {
                t = "(" + tourCredits / 1000 + "kc)";
            }
            g.drawString(t,
                (176 - g.getFont().stringWidth(t)) >> 1, gameOffset + 57 + 17, 20);
        } else if (screen == SCREEN_TOUR_RESULT) {
            tourTopSprite.draw(directGraphics);
            // messageCategory and messageIndex were chosen by onMenuAction when the tour began.
            String msg = tourMessages[messageCategory][messageIndex];
            int msgLines = 1;
            for (int i = 0; i < msg.length(); i ++) {
                if (msg.charAt(i) == '|') {
                    msgLines ++;
                }
            }

            int msgLine = 0;
            String line = "";
            for (int i = 0; i < msg.length(); i ++) {
                if (msg.charAt(i) == '|') {
                    g.drawString(line,
                       (176 - g.getFont().stringWidth(line)) >> 1, gameOffset + 45 + (55 - (17 * msgLines)) / 2 + msgLine * 17 , 20);
                    msgLine ++;
                    line = "";
                } else {
                    line += msg.charAt(i);
                }
            }
            g.drawString(line,
               (176 - g.getFont().stringWidth(line)) >> 1, gameOffset + 45 + (55 - (17 * msgLines)) / 2 + msgLine * 17 , 20);

        } else if (screen == SCREEN_TOUR_EVENT) {
            tourTopSprite.draw(directGraphics);
            String msg = eventText;
            int msgLines = 1;
            for (int i = 0; i < msg.length(); i ++) {
                if (msg.charAt(i) == '|') {
                    msgLines ++;
                }
            }

            int msgLine = 0;
            String line = "";
            for (int i = 0; i < msg.length(); i ++) {
                if (msg.charAt(i) == '|') {
                    g.drawString(line,
                       (176 - g.getFont().stringWidth(line)) >> 1, gameOffset + 45 + (55 - (17 * msgLines)) / 2 + msgLine * 17 , 20);
                    msgLine ++;
                    line = "";
                } else {
                    line += msg.charAt(i);
                }
            }
            g.drawString(line,
               (176 - g.getFont().stringWidth(line)) >> 1, gameOffset + 45 + (55 - (17 * msgLines)) / 2 + msgLine * 17 , 20);

        } else if (screen == SCREEN_SHOP) {
            shopTopSprite.draw(directGraphics);
            shopMenu.draw(g);
        } else if (screen == SCREEN_SHOP_DONE || screen == SCREEN_REHEARSE_DONE) {
            if (screen == SCREEN_SHOP_DONE) {
                shopTopSprite.draw(directGraphics);
            }
            if (screen == SCREEN_REHEARSE_DONE) {
                rehearseTopSprite.draw(directGraphics);
            }
            // resultTitle and actionText come from the last purchase or rehearsal in onMenuAction.
            g.drawString(resultTitle ,
               (176 - g.getFont().stringWidth(resultTitle)) >> 1, gameOffset + 57, 20);
            g.drawString(actionText ,
               (176 - g.getFont().stringWidth(actionText)) >> 1, gameOffset + 57 + 17, 20);
        } else if (screen == SCREEN_NO_CREDITS_SHOP || screen == SCREEN_NO_CREDITS_REHEARSE) {
            if (screen == SCREEN_NO_CREDITS_SHOP) {
                shopTopSprite.draw(directGraphics);
            } else {
                rehearseTopSprite.draw(directGraphics);
            }
            g.drawString("Not enough" ,
               (176 - g.getFont().stringWidth("Not enough")) >> 1, gameOffset + 57, 20);
            g.drawString("credits" ,
               (176 - g.getFont().stringWidth("credits")) >> 1, gameOffset + 57 + 17, 20);
        } else if (screen == SCREEN_REHEARSE) {
            rehearseTopSprite.draw(directGraphics);
            rehearseMenu.draw(g);
        } else if (screen == SCREEN_STATS) {
            statsTopSprite.draw(directGraphics);
            if (statsPage == 0) {
                Stage.positionFaces(gameOffset);
                for (int i = 0; i < 3; i ++) {
                    characterSprites[i].draw(directGraphics);
                }
                g.drawString(playerName, 13, gameOffset + 57, 20);
                g.drawString("Age: " + (18 + ((elapsedTime) / MILLIS_PER_YEAR)), 13, gameOffset + 57 + 17, 20);
            } else if (statsPage == 1) {
                g.drawString("Fame: " + fame, 13, gameOffset + 57, 20);
                if (credits < 100000) {
                    g.drawString("Credits: " + credits, 13, gameOffset + 57 + 17, 20);
                } else {
                    g.drawString("Credits: a lot", 13, gameOffset + 57 + 17, 20);
                }
            } else {
                // Page p shows statusLines from (p - 2) * 5 onward. With statusCount 12, page 2
                // shows 0-4, page 3 shows 5-9 and page 4 shows 10-11.
                int actualLines = statusCount - (statsPage - 2) * 5;
                if (actualLines > 5) {
                    actualLines = 5;
                }
                // Padding lines are a single space, so they don't count here. The real lines are
                // centred as if the padding were not there.
                int actualLines2 = 0;
                for (int i = 0; i < actualLines; i ++) {
                    if ((statusLines[i + (statsPage - 2) * 5]).length() > 1) {
                        actualLines2 ++;
                    }
                }
                for (int i = 0; i < actualLines; i ++) {
                    g.drawString(statusLines[i + (statsPage - 2) * 5], 10,
                        gameOffset + 45 + i * 17 + (55 - 17 * actualLines2) / 2, 20);
                }
            }

            // Frame 1 at the bottom means more pages below, and frame 0 at the top means pages
            // above. statsPageCount is at least 2, so page 0 always gets only the down arrow.
            if (statsPage == 0) {
                arrowSprite.setPosition(142, gameOffset + 124);
                arrowSprite.setFrame(1);
                arrowSprite.draw(directGraphics);
            } else {
                if (statsPage == statsPageCount - 1) {
                    arrowSprite.setFrame(0);
                    arrowSprite.setPosition(142, gameOffset + 10);
                    arrowSprite.draw(directGraphics);
                } else {
                    arrowSprite.setPosition(142, gameOffset + 124);
                    arrowSprite.setFrame(1);
                    arrowSprite.draw(directGraphics);
                    arrowSprite.setFrame(0);
                    arrowSprite.setPosition(142, gameOffset + 10);
                    arrowSprite.draw(directGraphics);
                }
            }
        } else if (screen == SCREEN_SLEEP) {
            // Shown while run() is doing the network calls, once the splash has ended.
            sleepTopSprite.draw(directGraphics);
            g.drawString("Retrieving" ,
                (176 - g.getFont().stringWidth("Retrieving")) >> 1, gameOffset + 57, 20);
            g.drawString("data..." ,
                (176 - g.getFont().stringWidth("data...")) >> 1, gameOffset + 57 + 17, 20);
        } else if (screen == SCREEN_SCORE) {
            sleepTopSprite.draw(directGraphics);
            // Checked in order: a failed save comes first, then a received rank, and otherwise the
            // connection message.
            if (saveResult != 0) {
                g.drawString("Memory" ,
                    (176 - g.getFont().stringWidth("Memory")) >> 1, gameOffset + 57, 20);
                g.drawString("full." ,
                    (176 - g.getFont().stringWidth("full.")) >> 1, gameOffset + 57 + 17, 20);
            } else if (!connectionFailed && rankText != null && rankText.length() > 0) {
                g.drawString("Your rank:" ,
                    (176 - g.getFont().stringWidth("Your rank:")) >> 1, gameOffset + 57, 20);
                g.drawString(rankText,
                    (176 - g.getFont().stringWidth(rankText)) >> 1, gameOffset + 57 + 17, 20);
            } else {
                g.drawString("Unable to" ,
                    (176 - g.getFont().stringWidth("Unable to")) >> 1, gameOffset + 45 + 4, 20);
                g.drawString("connect",
                    (176 - g.getFont().stringWidth("connect")) >> 1, gameOffset + 45 + 4 + 17, 20);
                g.drawString("(game saved)",
                    (176 - g.getFont().stringWidth("(game saved)")) >> 1, gameOffset + 45 + 4 + 16 + 17, 20);
            }
        }

    }

    // Switches to a screen and sets up its soft key commands
    private void setScreen(int newScreen)
    {
        screen = newScreen;

        showLeftCommand = false;
        showRightCommand = false;
        leftLabel = "Select";
        rightLabel = "Back";
        if (screen == SCREEN_END || screen == SCREEN_SHOP_DONE || screen == SCREEN_REHEARSE_DONE
                || screen == SCREEN_NO_CREDITS_SHOP
                || screen == SCREEN_NO_CREDITS_REHEARSE
                || screen == SCREEN_EXIT
                || screen == SCREEN_TOUR_RESULT
                || screen == SCREEN_TOUR_EVENT || screen == SCREEN_TOUR
                || screen == SCREEN_SCORE) {
            showLeftCommand = true;
            leftLabel = "Accept";
        } else if (screen == SCREEN_SHOP
                || screen == SCREEN_REHEARSE) {
            showLeftCommand = true;
            showRightCommand = true;
        } else if (screen == SCREEN_MAIN){
            showLeftCommand = true;
        } else if (screen == SCREEN_STATS){
            showRightCommand = true;
        }

        if (showLeftCommand) {
            if (leftCommand != null) {
                removeCommand(leftCommand);
            }
            // commandAction tells commands apart by reference, so leftCommand and rightCommand
            // must always point at the objects that are currently added.
            leftCommand = new Command(leftLabel, Command.SCREEN, 1);
            addCommand(leftCommand);
        } else {
            removeCommand(leftCommand);
            leftCommand = null;
        }

        if (showRightCommand) {
            if (rightCommand != null) {
                removeCommand(rightCommand);
            }
            rightCommand = new Command(rightLabel, Command.BACK, 1);
            addCommand(rightCommand);
        } else {
            removeCommand(rightCommand);
            rightCommand = null;
        }

        repaint();
    }

    /**
     * triggerRandomEvent calls this first so that its reroll loop only runs when at least one item
     * is owned.
     */
    private boolean hasGear()
    {
        for (int i = 0; i < gearOwned.length; i ++) {
            if (gearOwned[i]) {
                return true;
            }
        }
        return false;
    }

    public boolean triggerRandomEvent()
    {
        // Roll bands: 0-8 damages gear if any is owned, otherwise the roll falls through to the
        // bus branch. 9-12 (or 0-12 without gear) is the bus, 13-14 the fan club, 15 the prize, 16
        // the family visit and 17-20 a sprain. 21-99 return false, which means no event.
        int roll = Math.abs(random.nextInt()) % 100;
        if (roll <= 8 && hasGear()) {
            // Damage gear
            int gearIndex = Math.abs(random.nextInt()) % gearOwned.length;
            // Rerolls until an owned index comes up. The hasGear check guarantees this loop can
            // finish.
            while (!gearOwned[gearIndex]) {
                gearIndex = Math.abs(random.nextInt()) % gearOwned.length;
            }
            if ((Math.abs(random.nextInt()) % 100) < 50) {
                eventText = "The|" + gearIds[gearIndex] + "|broke";
            } else {
                eventText = "The|" + gearIds[gearIndex] + "|died";
            }
            gearOwned[gearIndex] = false;
            // Taking away the item's gearScores step and rebuilding the shop puts the item back on
            // sale.
            gearScore -= gearScores[gearIndex];
            rebuildShop();
            return true;
        } else if (roll <= 12){
            // Tour bus problem
            int repairCost = (Math.abs(random.nextInt()) % 4000) + 1000;
            if (credits > repairCost) {
                eventText = "The tour bus|crashed.|Fix fee: " + repairCost + "c";
                credits -= repairCost;
                return true;
            }
        } else if (roll <= 14){
            // Fanclub delivery
            int deposit = (Math.abs(random.nextInt()) % 4000) + 1000;
            eventText = "Your fanclub|awards you|" + deposit + "c";
            credits += deposit;
            // Integer tenth, so fame 95 gains 9.
            fame += (fame / 10);
            return true;
        } else if (roll <= 15){
            // Talent price
            int deposit = (Math.abs(random.nextInt()) % 2000) + 500;
            eventText = "You won a|talent price of|" + deposit + "c";
            credits += deposit;
            fame += (fame / 20);
            return true;
        } else if (roll <= 16){
            // Family deposit
            int deposit = (Math.abs(random.nextInt()) % 500) + 100;
            eventText = "Mom and Dad|came by with|" + deposit + "c";
            credits += deposit;
            fame -= (fame / 20);
            return true;
        } else if (roll <= 20){
            // Sprains
            eventText = injuryMessages[Math.abs(random.nextInt()) % injuryMessages.length];
            // The sprain removes 5000 to 9999 skill.
            skill -= 5000 + (Math.abs(random.nextInt()) % 5000);
            return true;
        }
        return false;
    }

    public void keyPressed(int keyCode)
    {
        // Input is ignored during a splash, so no screen can be left until its image has been
        // shown.
        if (System.currentTimeMillis() - lastActionTime < messageDuration) {
            return;
        }
        if (screen == SCREEN_EXIT) {
            if (keyCode == Popstar.KEY_SELECT) {
                // Moves to value 5, which run() handles. The new lastActionTime gives the sleep
                // image its two-second splash.
                setScreen(SCREEN_LOADING);
                lastActionTime = System.currentTimeMillis();
            }
        } else if (screen == SCREEN_END) {
            if (keyCode == Popstar.KEY_SELECT) {
                setScreen(SCREEN_MAIN);
            }
        } else if (screen == SCREEN_SHOP_DONE || screen == SCREEN_REHEARSE_DONE) {
            if (keyCode == Popstar.KEY_SELECT) {
                setScreen(SCREEN_MAIN);
            }
        } else if (screen == SCREEN_MAIN) {
            mainMenu.onKey(keyCode);
        } else if (screen == SCREEN_SHOP) {
            shopMenu.onKey(keyCode);
        } else if (screen == SCREEN_REHEARSE) {
            rehearseMenu.onKey(keyCode);
        } else if (screen == SCREEN_STATS) {
            if (keyCode == Popstar.KEY_BACK) {
                setScreen(SCREEN_MAIN);
            }
            if (keyCode == Popstar.KEY_UP) {
                if (statsPage > 0) {
                    statsPage --;
                }
            }
            if (keyCode == Popstar.KEY_DOWN) {
                if (statsPage < statsPageCount - 1) {
                    statsPage ++;
                }
            }
        } else if (screen == SCREEN_TOUR) {
            // The tour result was already computed when the tour was chosen; this only reveals it.
            if (keyCode == Popstar.KEY_SELECT) {
                setScreen(SCREEN_TOUR_RESULT);
            }
        } else if (screen == SCREEN_TOUR_RESULT) {
            if (keyCode == Popstar.KEY_SELECT) {
                // A random event, if one fires, is shown before the player returns to the main
                // menu.
                if (triggerRandomEvent()) {
                    setScreen(SCREEN_TOUR_EVENT);
                } else {
                    setScreen(SCREEN_MAIN);
                }
            }
        } else if (screen == SCREEN_TOUR_EVENT) {
            if (keyCode == Popstar.KEY_SELECT) {
                setScreen(SCREEN_MAIN);
            }
        } else if (screen == SCREEN_SCORE) {
            if (keyCode == Popstar.KEY_SELECT) {
                // Quit once the score has been handled
                if (rankText != null) {
                    running = false;
                }
            }
        } else if (screen == SCREEN_NO_CREDITS_SHOP) {
            if (keyCode == Popstar.KEY_SELECT) {
                setScreen(SCREEN_SHOP);
            }
        } else if (screen == SCREEN_NO_CREDITS_REHEARSE) {
            if (keyCode == Popstar.KEY_SELECT) {
                setScreen(SCREEN_REHEARSE);
            }
        } else {
            // Any key on a screen without its own branch here returns to the main menu.
            setScreen(SCREEN_MAIN);
        }

    }

    // 16.16 fixed point multiplication
    private int fixedMultiply(int a, int b)
    {
        return (int) (((long) a * b) / 65536L);
    }

    // 16.16 fixed point division
    private int fixedDivide(long a, long b)
    {
        return (int) ((a * 65536L) / b);
    }

    // Shop lists meals, the gear not owned yet, then clothing
    private void rebuildShop()
    {
        int unowned = 0;
        for (int i = 0; i < gearOwned.length; i ++) {
            if (!gearOwned[i]) {
                unowned ++;
            }
        }
        shopNames = new String[mealNames.length + clothingNames.length + unowned];
        shopPrices = new int[mealPrices.length + clothingPrices.length + unowned];
        for (int i = 0; i < mealNames.length; i ++) {
            shopNames[i] = mealNames[i];
            shopPrices[i] = mealPrices[i];
        }
        unowned = 0;
        for (int i = 0; i < gearOwned.length; i ++) {
            if (!gearOwned[i]) {
                shopNames[unowned + mealNames.length] = gearNames[i];
                shopPrices[unowned + mealNames.length] = gearPrices[i];
                unowned ++;
            }
        }
        for (int i = 0; i < clothingNames.length; i ++) {
            shopNames[mealNames.length + unowned + i] = clothingNames[i];
            shopPrices[mealNames.length + unowned + i] = clothingPrices[i];
        }
        shopMenu = new Menu(resources, this, shopNames, shopPrices, (getHeight() - backgroundSprite.height) / 2);
    }

    public void onMenuAction(Menu menu, int id, String name) {
        if (menu == mainMenu) {
            // Every main-menu choice restarts the stats view at its first page.
            statsPage = 0;
            setScreen(id);
            if (screen == SCREEN_EXIT) {
                endText = goodbyeMessages[Math.abs(random.nextInt()) % goodbyeMessages.length];
            }
            if (screen == SCREEN_STATS) {
                // Build the status lines shown on the stats pages
                statusCount = 0;
                addStatusLines(fatigue, fatigueLabels);
                addStatusLines(hunger, hungerLabels);
                addStatusLines(skill, skillLabels);
                addStatusLines(appearance, hygieneLabels);
                int gearCount = 0;
                for (int i = 0; i < gearOwned.length; i ++) {
                    if (gearOwned[i]) {
                        gearCount ++;
                    }
                }
                if (gearCount > 0) {
                    // Pads with " " lines so that "Gear:" starts a new page. Example: four labels
                    // fill slots 0-3, one pad goes in 4, "Gear:" goes in 5 and two items in 6-7,
                    // giving statusCount 8 and statsPageCount 2 + 1 + 1 = 4.
                    while (statusCount % 5 != 0) {
                        addStatusLine(" ");
                    }
                    addStatusLine("Gear:");
                    for (int i = 0; i < gearOwned.length; i ++) {
                        if (gearOwned[i]) {
                            addStatusLine(gearNames[i]);
                        }
                    }
                }

                // With no status lines at all, only the two fixed pages exist.
                if (statusCount == 0) {
                    statsPageCount = 2;
                } else {
                    statsPageCount = 2 + statusCount / 5;
                    if (statusCount % 5 > 0) {
                        statsPageCount ++;
                    }
                }

            } else {
                if (screen == SCREEN_TOUR) {
                    // With fame 100 this gives 350 plus a random 0..4039 guests. fame is never
                    // left below 0, so the modulo divisor stays positive.
                    guests = 50 + fame * 3 + (Math.abs(random.nextInt()) % (40 * (fame + 1)));
                    if (guests > 50000) {
                        guests = 50000;
                    }
                    // Pay per guest grows by one credit for every 130 fame: with fame 100 it is 6,
                    // so 1000 guests pay 6000.
                    tourCredits = guests * (6 + fame / 130);

                    // Tour weight, 16.16 fixed point
                    int weight = fixedMultiply(fixedMultiply(fixedMultiply(fixedMultiply(
                            65535 - Math.abs(hunger), 65535 + fatigue), 65535 + appearance),
                            gearScore + 65536), skill + 65536);

                    messageCategory = 1;
                    if (weight < (1 << 15)) {
                        // Weight is below 0.5 in 16.16 here; deathProb scales it by
                        // (40000 - guests) / 40000.
                        int deathProb = fixedMultiply(weight, fixedDivide(40000 - guests, 40000));
                        int oldFame = fame;
                        // Example: weight 16384 with 20000 guests gives fixedDivide 32768 and
                        // deathProb 8192. Fame 100 would drop to 12, but this check raises it to
                        // 50; fame never falls below oldFame >> 1.
                        fame = fixedMultiply(deathProb, fame);
                        if ((fame << 1) < oldFame) {
                            fame = oldFame >> 1;
                        }
                        // deathProb 8192 keeps an eighth of the credits, never less than 50.
                        tourCredits = fixedMultiply(tourCredits, deathProb);
                        if (tourCredits < 50) {
                            tourCredits = 50;
                        }
                        if (deathProb > 16384) {
                            messageCategory = 1;
                        } else {
                            messageCategory = 0;
                        }
                    } else {
                        int fameGrowth;
                        // With weight 65533: (16383 + 98304) / 4369 = 26, which is category 2.
                        // Growth is then limited to a quarter of fame (25 at fame 100) and raised
                        // to 1 if that leaves 0, so a player with no fame still gains.
                        fameGrowth = (weight / 4 + 98304) / 4369;
                        if (fameGrowth > 250) {
                            fameGrowth = 250;
                        }

                        if (fameGrowth > 32) {
                            messageCategory = 3;
                        } else {
                            messageCategory = 2;
                        }

                        if (fameGrowth > fame >> 2) {
                            fameGrowth = fame >> 2;
                        }
                        if (messageCategory > tourMessages[messageCategory].length - 1) {
                            messageCategory = tourMessages[messageCategory].length - 1;
                        }
                        if (fameGrowth <= 0) {
                            fameGrowth = 1;
                        }
                        fame += fameGrowth;
                    }
                    if (tourCredits < 50) {
                        tourCredits = 50;
                    }
                    // The entry is drawn from the final category's row, so its length sets the
                    // range.
                    messageIndex = Math.abs(random.nextInt()) % tourMessages[messageCategory].length;
                    credits += tourCredits;
                    // A tour takes a week of game time with sleep true and walk false, so hunger,
                    // fatigue and appearance fall while skill stays.
                    updateStats(MILLIS_PER_WEEK, false, true);
                    if (fame < 0) {
                        fame = 0;
                    }
                    // Saves after every tour; the return value is not checked here.
                    storage.save(this);
                }
                if (screen == SCREEN_EXIT) {
                    // -1 makes the time since the action huge, so the goodbye text appears at once
                    // without a splash or input lock.
                    lastActionTime = -1;
                } else {
                    lastActionTime = System.currentTimeMillis();
                }
            }
        }
        if (menu == shopMenu) {
            // shopPrices[id] matches the shopMenu that produced id, because both are rebuilt
            // together. Without enough credits the player is sent to the no-credits screen and
            // nothing is saved.
            if (credits >= shopPrices[id]) {
                credits -= shopPrices[id];
            } else {
                setScreen(SCREEN_NO_CREDITS_SHOP);
                return;
            }
            resultTitle = "You bought";
            if (name.equals("Mini meal")) {
                hunger += 20000;
                actionText = "a mini meal";
            }
            if (name.equals("Large meal")) {
                hunger += 40000;
                actionText = "a large meal";
            }
            if (name.equals("Mega meal")) {
                hunger += 60000;
                actionText = "a mega meal";
            }
            if (hunger > 65535) {
                hunger = 65535;
            }

            if (name.equals("Mic")) {
                // Each gear item adds a gearScore step about 3120 larger than the one before; gear
                // lost to a random event takes its gearScores step away again.
                gearScore += 3120;
                // The index has to match the item's position in gearNames. rebuildShop then takes
                // the item off the shop list.
                gearOwned[0] = true;
                rebuildShop();
                actionText = "a mic";
            }

            if (name.equals("Guitar")) {
                gearScore += 6241;
                gearOwned[1] = true;
                rebuildShop();
                actionText = "a guitar";
            }

            if (name.equals("Bass")) {
                gearScore += 9360;
                gearOwned[2] = true;
                rebuildShop();
                actionText = "a bass";
            }

            if (name.equals("Drums")) {
                gearScore += 12480;
                gearOwned[3] = true;
                rebuildShop();
                actionText = "a drum set";
            }

            if (name.equals("Keyboard")) {
                gearScore += 15600;
                gearOwned[4] = true;
                rebuildShop();
                actionText = "a keyboard";
            }

            if (name.equals("Turntable")) {
                gearScore += 18720;
                gearOwned[5] = true;
                rebuildShop();
                actionText = "a turntable";
            }

            if (name.equals("Makeup")) {
                appearance += 11000;
                actionText = "a makeup box";
            }

            if (name.equals("Stylekit")) {
                appearance += 22000;
                actionText = "a stylekit";
            }

            if (name.equals("Suit")) {
                appearance += 32000;
                actionText = "a suit";
            }
            if (appearance > 65535) {
                appearance = 65535;
            }
            setScreen(SCREEN_SHOP_DONE);
            storage.save(this);
        }
        if (menu == rehearseMenu) {
            // The gains below go up in steps of 4369: 4369, 8738, 13107, 17476 and 21845 for the
            // five choices, with appearance rising 1000 to 3000.
            if (credits >= rehearseCosts[id]) {
                credits -= rehearseCosts[id];
            } else {
                setScreen(SCREEN_NO_CREDITS_REHEARSE);
                return;
            }
            resultTitle = "You rehearsed";
            if (name.equals("Dance")) {
                skill += 4369;
                appearance += 1000;
                actionText = "dancing";
            }

            if (name.equals("Sing")) {
                skill += 8738;
                appearance += 1500;
                actionText = "singing";
            }

            if (name.equals("Timing")) {
                skill += 13107;
                appearance += 2000;
                actionText = "timing";
            }

            if (name.equals("Stagedive")) {
                skill += 17476;
                appearance += 2500;
                actionText = "stagediving";
            }

            if (name.equals("Moonwalk")) {
                skill += 21845;
                appearance += 3000;
                actionText = "the moonwalk";
            }

            if (appearance > 65535) {
                appearance = 65535;
            }

            setScreen(SCREEN_REHEARSE_DONE);
            storage.save(this);
        }
    }

    /**
     * Cancelling any menu returns to the main menu.
     */
    public void onMenuCancel(Menu menu, int id, String name) {
        setScreen(SCREEN_MAIN);
    }

    /**
     * Soft-key commands become the matching key codes, so they follow the same screen rules and
     * splash lock as physical keys.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == rightCommand) {
            keyPressed(Popstar.KEY_BACK);
        }
        if (command == leftCommand) {
            keyPressed(Popstar.KEY_SELECT);
        }
    }
}
