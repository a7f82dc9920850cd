// Stand-in for the app's server, which can't be had here. It serves on localhost the harbours
// and the lake level of stubs/harbours.json (one entry a line), an air view image per harbour
// (stubs/airview.png), and keeps own depth measurements in memory.
// Start it from the project's root: java stubs/server/LakeServer.java
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LakeServer
{
    public static final int PORT = 8471;
    private static final Pattern ENTRY = Pattern.compile("\"(\\w+)\": (\\{.*\\}),?");

    public static void main(String[] args) throws IOException
    {
        start(PORT);
    }

    public static HttpServer start(int port) throws IOException
    {
        Map<String, String> entries = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get("stubs/harbours.json")))
        {
            Matcher matcher = ENTRY.matcher(line);
            if (matcher.matches())
                entries.put(matcher.group(1), matcher.group(2));
        }
        byte[] airView = Files.readAllBytes(Paths.get("stubs/airview.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/level", exchange -> send(exchange, entries.get("level")));
        server.createContext("/harbour", exchange -> send(exchange, entries.get(param(exchange, "id"))));
        server.createContext("/airview", exchange -> send(exchange, entries.containsKey(param(exchange, "id")) ? airView : null));
        // adds a measurement of today in front of the harbour's list
        server.createContext("/depth", exchange -> send(exchange, entries.computeIfPresent(param(exchange, "id"), (id, harbour) ->
                harbour.replace("\"waterDepths\": [", "\"waterDepths\": [{\"depth\": " + Float.parseFloat(param(exchange, "depth"))
                        + ", \"date\": \"" + LocalDate.now() + "\"}" + (harbour.contains("\"waterDepths\": []") ? "" : ", ")))));
        server.start();
        return server;
    }

    private static String param(HttpExchange exchange, String name)
    {
        for (String pair : String.valueOf(exchange.getRequestURI().getQuery()).split("&"))
            if (pair.startsWith(name + "="))
                return pair.substring(name.length() + 1);
        return null;
    }

    private static void send(HttpExchange exchange, String text) throws IOException
    {
        send(exchange, text == null ? null : text.getBytes(StandardCharsets.UTF_8));
    }

    // unknown entries answer 404
    private static void send(HttpExchange exchange, byte[] body) throws IOException
    {
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            if (body != null)
                out.write(body);
        }
    }
}
