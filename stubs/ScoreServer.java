/*
 * Stand-in for the game's score server, which can't be had: a small HTTP server on loopback that
 * registers players, records their scores and lists the best 30. The game's addresses stay as
 * they are; the JVM's http.proxyHost/http.proxyPort point them here, so requests are matched by
 * the end of their path. The table is kept in the file named on the command line, one player a
 * line: id, character, score (empty until one is recorded), age and name, split by tabs.
 *
 * Usage: java ScoreServer <table file> <port>   (port 0 takes a free one)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ScoreServer
{
    private final File table;
    private final List<String []> players = new ArrayList<String []> ();
    private final HttpServer server;

    public ScoreServer (File table, int port) throws IOException
    {
        this.table = table;
        if (table.exists ())
        {
            BufferedReader reader = new BufferedReader (
                new InputStreamReader (new FileInputStream (table), "UTF-8"));
            for (String line; (line = reader.readLine ()) != null; )
                players.add (line.split ("\t", 5));
            reader.close ();
        }
        server = HttpServer.create (new InetSocketAddress (InetAddress.getLoopbackAddress (), port), 0);
        server.createContext ("/", this::handle);
        server.start ();
    }

    public int port ()
    {
        return server.getAddress ().getPort ();
    }

    public void stop ()
    {
        server.stop (0);
    }

    private synchronized void handle (HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI ().getPath ();
        Map<String, String> query = new HashMap<String, String> ();
        String raw = exchange.getRequestURI ().getRawQuery ();
        for (String pair : raw == null ? new String [0] : raw.split ("&"))
        {
            int equals = pair.indexOf ('=');
            if (equals > 0)
                query.put (pair.substring (0, equals), URLDecoder.decode (pair.substring (equals + 1), "UTF-8"));
        }

        int status = 200;
        String body;
        if (path.endsWith ("/register"))
        {
            String id = UUID.randomUUID ().toString ().replace ("-", "").toUpperCase ();
            players.add (new String [] {id, text (query.get ("character")), "", "", text (query.get ("name"))});
            save ();
            body = id;
        }
        else if (path.endsWith ("/submit"))
        {
            String [] player = find (query.get ("id"));
            try
            {
                int score = Integer.parseInt (query.get ("score"));
                if (player == null) throw new IllegalArgumentException ();
                player [2] = "" + score;
                player [3] = text (query.get ("age"));
                save ();
                int rank = 1;
                for (String [] other : players)
                    if (!other [2].isEmpty () && Integer.parseInt (other [2]) > score) rank ++;
                body = "" + rank;
            }
            catch (IllegalArgumentException ex)
            {
                status = 404;
                body = "unknown player or score";
            }
        }
        else if (path.endsWith ("/getlist"))
        {
            List<String []> ranked = new ArrayList<String []> ();
            for (String [] player : players)
                if (!player [2].isEmpty ()) ranked.add (player);
            Collections.sort (ranked, (a, b) -> Integer.parseInt (b [2]) - Integer.parseInt (a [2]));
            StringBuilder list = new StringBuilder ();
            for (String [] player : ranked.subList (0, Math.min (30, ranked.size ())))
                list.append (player [4]).append ('\n').append (player [2]).append ('\n');
            body = list.toString ();
        }
        else
        {
            status = 404;
            body = "not found";
        }

        byte [] bytes = body.getBytes ("UTF-8");
        exchange.sendResponseHeaders (status, bytes.length);
        exchange.getResponseBody ().write (bytes);
        exchange.close ();
    }

    private String [] find (String id)
    {
        for (String [] player : players)
            if (player [0].equals (id)) return player;
        return null;
    }

    /** Tabs and line ends would break the table's lines. */
    private static String text (String value)
    {
        return value == null ? "" : value.replaceAll ("[\\t\\r\\n]", " ");
    }

    private void save () throws IOException
    {
        Writer writer = new OutputStreamWriter (new FileOutputStream (table), "UTF-8");
        for (String [] player : players)
            writer.write (String.join ("\t", player) + "\n");
        writer.close ();
    }

    public static void main (String [] args) throws IOException
    {
        ScoreServer server = new ScoreServer (new File (args [0]), Integer.parseInt (args [1]));
        System.out.println ("Score server stand-in on 127.0.0.1:" + server.port ());
    }
}
