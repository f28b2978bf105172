package example.tracker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the studio's tracker server (a game's server, not rebuilt): a small HTTP server on
 * 127.0.0.1 that answers the four paths LoopManager calls from what each request carries. The
 * country it answers is that of its own default locale, where the real server would look the
 * caller up. It prints and keeps each request (path and query).
 */
public class TrackerServer
{
    public final List<String> requests = new CopyOnWriteArrayList<String>();
    /** The push token of each player id, as fcm.php got them. */
    public final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final HttpServer server;

    public TrackerServer() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/audience/", new HttpHandler()
        {
            @Override
            public void handle(HttpExchange exchange) throws IOException
            {
                String path = exchange.getRequestURI().getPath();
                String query = exchange.getRequestURI().getRawQuery();
                System.out.println("Tracker got " + path + "?" + query);
                requests.add(path + "?" + query);
                String body = answer(path, parse(query));
                byte[] bytes = (body == null ? "" : body).getBytes("UTF-8");
                exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
    }

    /** The address to give the loop.tracker setting. */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private String answer(String path, Map<String, String> query)
    {
        String day = "\"day\": \"" + new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + "\"";
        String country = Locale.getDefault().getCountry();
        if (path.equals("/audience/newuser.php"))
        {
            return "{\"id\": \"" + UUID.randomUUID().toString().substring(0, 8) + "\", " + day + "}";
        }
        if (path.equals("/audience/newsession.php"))
        {
            return "{" + day + ", \"cc\": \"" + country + "\"}";
        }
        if (path.equals("/audience/fcm.php"))
        {
            if (query.containsKey("u") && query.containsKey("t"))
            {
                tokens.put(query.get("u"), query.get("t"));
            }
            return "";
        }
        if (path.equals("/audience/adclick.php"))
        {
            return country;
        }
        return null;
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException
    {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0)
            {
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return values;
    }
}
