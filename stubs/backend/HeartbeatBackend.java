// Stand-in for the app's backend, which can't be had here: answers the native heartbeat only.
// Run: java stubs/backend/HeartbeatBackend.java <port> <accessToken>
package backend;

import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

public class HeartbeatBackend {
    private static final Pattern DEVICE_ID = Pattern.compile("\"deviceId\"\\s*:\\s*\"[^\"]+\"");

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String expectedAuthorization = "Bearer " + args[1];
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/heartbeat", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int status;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (!expectedAuthorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                status = 401;
            } else if (!DEVICE_ID.matcher(body).find()) {
                status = 400;
            } else {
                status = 204;
                System.out.println("heartbeat " + body);
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("heartbeat backend listening on 127.0.0.1:" + port);
    }
}
