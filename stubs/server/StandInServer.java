// Stand-in for the update server (update.example) and the feedback server (feedback.example):
// serves the version files and APKs from a folder and takes the feedback form.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GET a path: the file at that path under the folder (e.g. app/apk/beanApp/BigLauncher/ver.info
 * and the APK it names), or 404. POST /appFeedback/receiveAppFeedback.action: a URL-encoded form,
 * kept in {@link #received()} and printed; the answer is {@code <result><code>1</code></result>},
 * or code 0 when the form has no content field.
 */
public class StandInServer {

    public static final String FEEDBACK_PATH = "/appFeedback/receiveAppFeedback.action";

    private final HttpServer server;
    private final File folder;
    private final List<Map<String, String>> received =
            Collections.synchronizedList(new ArrayList<Map<String, String>>());

    public StandInServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The feedback forms taken so far, oldest first. */
    public List<Map<String, String>> received() {
        return received;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && FEEDBACK_PATH.equals(path)) {
            String body = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            Map<String, String> form = new LinkedHashMap<String, String>();
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String content = form.get("content");
            boolean ok = content != null && !content.trim().isEmpty();
            if (ok) {
                received.add(form);
                System.out.println("feedback: " + form);
            }
            send(exchange, 200, ("<result><code>" + (ok ? 1 : 0) + "</code></result>")
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        File file = new File(folder, path).getCanonicalFile();
        if ("GET".equals(exchange.getRequestMethod()) && file.isFile()
                && file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Arguments: [folder, default src/test/resources/server] [port, default 80]. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "src/test/resources/server");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new StandInServer(folder, port).start();
        System.out.println("Stand-in server on port " + port + ", serving " + folder);
    }
}
