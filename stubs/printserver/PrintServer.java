// Stands in for the shop's print server (it commands the printers) and for a kiosk, over plain HTTP.
package printserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;

/**
 * Serves the files of folder/html under /html/ (wps.json, printer_status.json, recent.txt,
 * pending.txt, recentfail.txt, anything else put there), stores POST /upload?queue=N&name=X as
 * folder/queueN/X and appends X to folder/html/pending.txt, stores POST /transfer?name=X as
 * folder/transfer/X, and answers GET /kiosk with the kiosk name. It listens on the one address
 * and port it is given, so a kiosk search finds just it.
 */
public class PrintServer implements HttpHandler {

    public static final String TAG = PrintServer.class.getSimpleName();

    private HttpServer mServer;
    private File mFolder;
    private String mKioskName;

    public static PrintServer start(InetAddress address, int port, File folder, String kioskName)
            throws IOException {
        PrintServer printServer = new PrintServer();
        printServer.mFolder = folder;
        printServer.mKioskName = kioskName;
        printServer.mServer = HttpServer.create(new InetSocketAddress(address, port), 0);
        printServer.mServer.createContext("/", printServer);
        printServer.mServer.start();
        return printServer;
    }

    public void stop() {
        mServer.stop(0);
    }

    // Usage: PrintServer <address> <port> <folder> <kiosk name>
    public static void main(String[] args) throws IOException {
        if (args.length != 4) {
            System.err.println("usage: printserver.PrintServer <address> <port> <folder> <kiosk name>");
            System.exit(2);
        }
        start(InetAddress.getByName(args[0]), Integer.parseInt(args[1]), new File(args[2]), args[3]);
        System.out.println(TAG + " '" + args[3] + "' on http://" + args[0] + ":" + args[1]
                + ", folder " + new File(args[2]).getAbsolutePath());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());

            if (method.equals("GET") && path.startsWith("/html/")) {
                File html = new File(mFolder, "html").getCanonicalFile();
                File file = new File(html, path.substring("/html/".length())).getCanonicalFile();
                // Only files inside folder/html are served
                if (file.isFile() && file.getPath().startsWith(html.getPath() + File.separator))
                    send(exchange, 200, Files.readAllBytes(file.toPath()));
                else
                    send(exchange, 404, new byte[0]);
            } else if (method.equals("GET") && path.equals("/kiosk")) {
                send(exchange, 200, mKioskName.getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("POST") && path.equals("/upload")) {
                String name = query.get("name");
                int queue;
                try {
                    queue = Integer.parseInt(query.get("queue"));
                } catch (NumberFormatException e) {
                    queue = -1;
                }
                if (queue < 1 || !isFileName(name)) {
                    send(exchange, 400, new byte[0]);
                    return;
                }
                store(exchange, new File(mFolder, "queue" + queue), name);
                appendPending(name);
                send(exchange, 200, new byte[0]);
            } else if (method.equals("POST") && path.equals("/transfer")) {
                String name = query.get("name");
                if (!isFileName(name)) {
                    send(exchange, 400, new byte[0]);
                    return;
                }
                store(exchange, new File(mFolder, "transfer"), name);
                send(exchange, 200, new byte[0]);
            } else {
                send(exchange, 404, new byte[0]);
            }
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0)
                    query.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"),
                            URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
            }
        }
        return query;
    }

    // A plain file name: no folder part, not "." or ".."
    private static boolean isFileName(String name) {
        return name != null && !name.isEmpty() && !name.startsWith(".")
                && name.equals(new File(name).getName());
    }

    private static void store(HttpExchange exchange, File folder, String name) throws IOException {
        Files.createDirectories(folder.toPath());
        Files.copy(exchange.getRequestBody(), new File(folder, name).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    // A last line without its line end gets one first. Requests are handled one at a time.
    private void appendPending(String name) throws IOException {
        File pending = new File(mFolder, "html/pending.txt");
        Files.createDirectories(pending.getParentFile().toPath());
        String line = name + "\n";
        if (pending.length() > 0) {
            byte[] bytes = Files.readAllBytes(pending.toPath());
            if (bytes[bytes.length - 1] != '\n')
                line = "\n" + line;
        }
        Files.write(pending.toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        // -1 tells the client there is no body
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream outputStream = exchange.getResponseBody();
            outputStream.write(body);
            outputStream.close();
        }
    }
}
