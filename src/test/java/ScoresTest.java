/*
 * Tests the game's high-score screen and its Sleep and Submit step through the Phone helper, once
 * against a ScoreServer on loopback and once with no server running. Each test starts the game,
 * drives it with key presses and menu choices, and reads fields back by name to check state, rank,
 * scroll and save results. Server-backed tests must call startServer before player or http,
 * because both use server.port(). The After hook stops any server a test started, and the table
 * file lets a test read back exactly what the server stored.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Scanner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** High scores and Sleep/Exit against the score server stand-in, and without it. */
public class ScoresTest
{
    /**
     * TemporaryFolder gives each test a fresh directory, so the score table written in one test is
     * never seen by another.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder ();

    /**
     * This stays null in tests that never call startServer, which is why stopServer checks it
     * first.
     */
    ScoreServer server;
    File table;

    @After
    public void stopServer ()
    {
        if (server != null) server.stop ();
    }

    void startServer () throws Exception
    {
        table = new File (folder.getRoot (), "scores.tsv");
        // Port 0 lets the system pick a free port, and port() reports the port that was bound.
        server = new ScoreServer (table, 0);
    }

    /** A player registered and scored by a request of the same form as the game's. */
    String player (String name, int score) throws Exception
    {
        // The server's reply to register is only the new id, so the following submit can fill in
        // that player's score and age.
        String id = http ("/register?OpenAgent&character=0111&name=" + name);
        http ("/submit?createdocument&id=" + id + "&score=" + score + "&age=18");
        return id;
    }

    String http (String path) throws Exception
    {
        try (InputStream in = new URL ("http://127.0.0.1:" + server.port () + "/Popstar/Popstar.nsf" + path).openStream ();
             Scanner body = new Scanner (in, "UTF-8"))
        {
            // The \A delimiter makes next() return the whole body as one token; an empty body has
            // no token, so the result is an empty string.
            return body.useDelimiter ("\\A").hasNext () ? body.next () : "";
        }
    }

    @Test
    public void highScoresListTheServersPlayersRankedOrSayItIsDown () throws Exception
    {
        // No server port has been given yet, so loading the list fails: state 4 is reached with
        // scoreLoadFailed set, and the right soft key returns to state 1.
        Phone.start ();
        Object menu = Phone.mainMenu ();
        Phone.choose (Phone.get (menu, "mainList"), 1);
        MainMenuTest.awaitState (menu, 4);
        assertTrue ((Boolean) Phone.get (menu, "scoreLoadFailed"));
        Phone.press (Phone.SOFT_RIGHT);
        MainMenuTest.awaitState (menu, 1);

        startServer ();
        // ANN is registered first but scores lower, so the expected order comes from the server's
        // sorting and not from the order of registration.
        player ("ANN", 300);
        player ("BOB", 900);
        Phone.scoreServer (server.port ());
        Phone.choose (Phone.get (menu, "mainList"), 1);
        MainMenuTest.awaitState (menu, 4);
        assertFalse ((Boolean) Phone.get (menu, "scoreLoadFailed"));
        String [] lines = (String []) Phone.get (menu, "scoreLines");
        // Only the first six lines are compared; with two players, the third rank shows an empty
        // name after "3. " and an empty score line.
        assertArrayEquals (new String [] {"1. BOB", "900", "2. ANN", "300", "3. ", ""},
            java.util.Arrays.copyOf (lines, 6));
        Phone.press (Phone.DOWN);
        assertEquals (6, Phone.get (menu, "scoreScroll"));
        Phone.press (Phone.UP);
        assertEquals (0, Phone.get (menu, "scoreScroll"));
        Phone.press (Phone.SOFT_RIGHT);
        assertEquals (1, Phone.get (menu, "state"));
    }

    @Test
    public void sleepRegistersThePlayerSubmitsItsFameAndSaves () throws Exception
    {
        startServer ();
        player ("ANN", 900);
        Phone.start ();
        Phone.scoreServer (server.port ());
        Object board = Phone.newGame (Phone.mainMenu (), '2', '2', '6', '6', '6', '0', '2', '2');
        Phone.accept (board, Phone.MENU);
        ((int []) Phone.get (board, "statValues")) [0] = 2;
        Phone.set (board, "fame", 77);
        Phone.open (board, Phone.SLEEP);
        Phone.accept (board, Phone.SUBMIT);

        // ANN's 900 is above the submitted 77, so the server counts one higher score and returns
        // rank 2.
        assertEquals ("2", Phone.get (board, "rankText"));
        assertFalse ((Boolean) Phone.get (board, "submitFailed"));
        // Row 0 is ANN from player(), and row 1 is the player the game registered, split into id,
        // character, score, age and name.
        String [] player = Files.readAllLines (table.toPath (), StandardCharsets.UTF_8).get (1).split ("\t");
        assertArrayEquals (new String [] {Phone.get (board, "playerId").toString (), "1211", "77", "18", "BO B"}, player);
        // The saved record must begin with the same id, decoded as ISO-8859-1 so that each byte
        // maps to one char.
        assertEquals (player [0], new String (Phone.savedRecord (), 0, player [0].length (), StandardCharsets.ISO_8859_1));

        Object midlet = Phone.get (board, "game");
        // After the submit, the left soft key ends the MIDlet, and the test waits for the game's
        // instance field to be cleared.
        Phone.press (Phone.SOFT_LEFT);
        Phone.await ("MIDlet ended", () -> Phone.get (midlet, "instance") == null);
    }

    @Test
    public void sleepWithTheServerDownSavesAllTheSame () throws Exception
    {
        Phone.start ();
        Object board = Phone.newGame (Phone.mainMenu (), '2');
        Phone.accept (board, Phone.MENU);
        Phone.open (board, Phone.SLEEP);
        Phone.accept (board, Phone.SUBMIT);

        // With no server the submit fails, but saving still goes ahead and reports 0.
        assertTrue ((Boolean) Phone.get (board, "submitFailed"));
        assertEquals (0, Phone.get (board, "saveResult"));
        assertEquals (500, Phone.savedInt (4));
        Object midlet = Phone.get (board, "game");
        Phone.press (Phone.SOFT_LEFT);
        Phone.await ("MIDlet ended", () -> Phone.get (midlet, "instance") == null);
    }
}
