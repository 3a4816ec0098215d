/*
 * Stand-in for the TVmaze web API (api.tvmaze.com), which these machines can't reach. It is not
 * TVmaze: a small HTTP server on the JDK's com.sun.net.httpserver, on a loopback port, that
 * answers the requests the app makes from a list of shows and their episodes (shows.json beside
 * this file, or a list a test gives):
 *   GET /search/shows?q=NAME     the shows whose name holds NAME, case-insensitive
 *   GET /lookup/shows?imdb=ID    the show with that IMDb id, with _links to its next and previous
 *                                episodes chosen against the clock; 404 when unknown
 *   GET /episodes/ID             one episode
 *   GET anything else            a plain placeholder poster
 * The app keeps its own URLs: start() sets the JVM's proxy setting (http.proxyHost, http.proxyPort)
 * to this server, which HttpURLConnection and Picasso follow as a phone follows its proxy.
 *
 * Data format: a JSON array of shows {"id", "name", "imdb" (or null), "image" (true when the show
 * has a poster), "episodes": [{"id", "name", "airdate" yyyy-MM-dd, "airtime" HH:mm or ""}]}.
 */
package tvmaze;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TvMaze {
    static final Path DIR = Paths.get("stubs", "tvmaze");
    static final String API = "http://api.tvmaze.com";

    private final JSONArray shows;
    private final HttpServer server;

    /** Starts the stand-in on the shows in shows.json. */
    public static TvMaze start() throws IOException, JSONException {
        return start(new JSONArray(new String(Files.readAllBytes(DIR.resolve("shows.json")), StandardCharsets.UTF_8)));
    }

    /** Starts the stand-in on the given shows and points the JVM's HTTP proxy at it. */
    public static TvMaze start(JSONArray shows) throws IOException {
        TvMaze tvMaze = new TvMaze(shows);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(tvMaze.server.getAddress().getPort()));
        return tvMaze;
    }

    private TvMaze(JSONArray shows) throws IOException {
        this.shows = shows;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            // This takes the text after the first '=' whatever the parameter's name, and ignores
            // any further parameters, while TVmaze reads each parameter by name.
            String param = query == null ? "" : URLDecoder.decode(query.substring(query.indexOf('=') + 1), "UTF-8");
            if (path.equals("/search/shows")) {
                JSONArray found = new JSONArray();
                for (int i = 0; i < shows.length(); i++) {
                    JSONObject show = shows.getJSONObject(i);
                    // This is a plain substring match, unlike TVmaze, whose search is fuzzy and
                    // also finds near spellings.
                    if (show.getString("name").toLowerCase(Locale.ROOT).contains(param.toLowerCase(Locale.ROOT))) {
                        // The score is always 1 here, while TVmaze gives each match its own
                        // relevance score.
                        found.put(new JSONObject().put("score", 1).put("show", showJson(show)));
                    }
                }
                sendJson(exchange, found);
            } else if (path.equals("/lookup/shows")) {
                JSONObject show = find("imdb", param);
                sendJson(exchange, show == null ? null : showJson(show));
            } else if (path.startsWith("/episodes/")) {
                JSONObject episode = null;
                for (int i = 0; i < shows.length() && episode == null; i++) {
                    JSONArray episodes = shows.getJSONObject(i).getJSONArray("episodes");
                    for (int j = 0; j < episodes.length(); j++) {
                        if (path.equals("/episodes/" + episodes.getJSONObject(j).getInt("id"))) {
                            episode = episodes.getJSONObject(j);
                        }
                    }
                }
                sendJson(exchange, episode);
            } else {
                // Every other path gets the poster with 200, unlike TVmaze, which answers an
                // unknown path with 404.
                send(exchange, 200, "image/png", Files.readAllBytes(DIR.resolve("poster.png")));
            }
        } catch (JSONException | ParseException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject find(String key, String value) throws JSONException {
        for (int i = 0; i < shows.length(); i++) {
            JSONObject show = shows.getJSONObject(i);
            if (!show.isNull(key) && show.getString(key).equals(value)) {
                return show;
            }
        }
        return null;
    }

    /** The show as TVmaze gives it, with links to the episodes on either side of now. */
    private static JSONObject showJson(JSONObject show) throws JSONException, ParseException {
        JSONObject json = new JSONObject()
                .put("id", show.getInt("id"))
                .put("name", show.getString("name"))
                .put("externals", new JSONObject().put("imdb", show.isNull("imdb") ? JSONObject.NULL : show.getString("imdb")))
                .put("image", show.optBoolean("image") ? new JSONObject().put("medium", "http://static.tvmaze.com/uploads/images/medium_portrait/" + show.getInt("id") + ".png") : JSONObject.NULL);
        JSONObject links = new JSONObject().put("self", link("/shows/" + show.getInt("id")));
        long now = System.currentTimeMillis();
        JSONObject next = null;
        JSONObject previous = null;
        JSONArray episodes = show.getJSONArray("episodes");
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.getJSONObject(i);
            if (airs(episode) > now) {
                if (next == null || airs(episode) < airs(next)) next = episode;
            } else if (previous == null || airs(episode) > airs(previous)) {
                previous = episode;
            }
        }
        if (next != null) links.put("nextepisode", link("/episodes/" + next.getInt("id")));
        if (previous != null) links.put("previousepisode", link("/episodes/" + previous.getInt("id")));
        return json.put("_links", links);
    }

    private static JSONObject link(String path) throws JSONException {
        return new JSONObject().put("href", API + path);
    }

    private static long airs(JSONObject episode) throws JSONException, ParseException {
        String time = episode.getString("airtime").isEmpty() ? "00:00" : episode.getString("airtime");
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT).parse(episode.getString("airdate") + " " + time).getTime();
    }

    /** The JSON with 200, or a TVmaze-like 404 when there is none. */
    private static void sendJson(HttpExchange exchange, Object json) throws IOException {
        String body = json == null ? "{\"status\":404}" : json.toString();
        send(exchange, json == null ? 404 : 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
