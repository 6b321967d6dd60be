/*
 * Stand-in for the app's server, a sign-in and subscription service that is not rebuilt here.
 * Tests start it in-process; it listens on 127.0.0.1 at a free port, given to the app as the
 * system property liturgia.server.
 * - /cgi/acc.php, the login, answers {"n":"s0"} (no subscription) unless answer() sets another,
 *   and keeps the parameters it was asked with.
 * - /docs/subs/liturgia/saints/<name> serves the file <name> of the folder it was given, only
 *   while the answer set is a subscribed one (s2 or d1); a missing file is 404.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class SubscriptionServer {

    private final HttpServer http;
    private volatile String n = "s0";
    private volatile String[] so;
    /** The parameters of the last login; null until one is asked for. */
    public volatile Map<String, String> asked;

    public SubscriptionServer(File saints) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/cgi/acc.php", exchange -> {
            asked = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] parameter = pair.split("=", 2);
                asked.put(URLDecoder.decode(parameter[0], "UTF-8"), parameter.length > 1 ? URLDecoder.decode(parameter[1], "UTF-8") : "");
            }
            Map<String, Object> answer = new HashMap<>();
            answer.put("n", n);
            answer.put("so", so);
            send(exchange, 200, new Gson().toJson(answer).getBytes("UTF-8"));
        });
        http.createContext("/docs/subs/liturgia/saints/", exchange -> {
            File file = new File(saints, new File(exchange.getRequestURI().getPath()).getName());
            if (!n.equals("s2") && !n.equals("d1")) {
                send(exchange, 403, new byte[0]);
            } else if (!file.isFile()) {
                send(exchange, 404, new byte[0]);
            } else {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            }
        });
        http.start();
    }

    /** Sets the answer to the next logins: the code n and the subscribed languages so. */
    public void answer(String n, String... so) {
        this.n = n;
        this.so = so;
    }

    /** The address to give the app as liturgia.server. */
    public String address() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
