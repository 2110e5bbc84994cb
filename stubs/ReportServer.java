// Stand-in for the bug-report server that Reporter posts to, which can't be had here. It takes
// POST /api/reports with the JSON body that Reporter sends, refuses a request whose X-Report-Key is
// not the configured key, and prints each report body it accepts.
// Start: java stubs/ReportServer.java [config]  (default: src/main/assets/report-config.json)
package net.fenmeno.depot;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReportServer {

    private ReportServer() {}

    public static void main(String[] args) throws Exception {
        String config = new String(Files.readAllBytes(Paths.get(
                args.length > 0 ? args[0] : "src/main/assets/report-config.json")), StandardCharsets.UTF_8);
        URI url = URI.create(field(config, "url"));
        start(url.getPort(), field(config, "key"), System.out::println);
        System.out.println("Taking reports at " + url + "/api/reports");
    }

    private static String field(String json, String name) {
        Matcher value = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        if (!value.find()) throw new IllegalArgumentException("No " + name + " in the report config");
        return value.group(1);
    }

    /** Serves on the loopback port; each accepted body goes to keep. */
    static HttpServer start(int port, String key, Consumer<String> keep) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/reports", exchange -> {
            int code = 204;
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
            } else if (!key.equals(exchange.getRequestHeaders().getFirst("X-Report-Key"))) {
                code = 403;
            } else {
                keep.accept(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
