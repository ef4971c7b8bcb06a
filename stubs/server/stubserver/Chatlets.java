package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Stand-in for the chat server's chatlet definitions, which can't be had here: it serves the
 * data files in stubs/server/data (or the directory the system property "stubserver.data" names),
 * read again on each request. All need a signed-in user.
 * <ul>
 * <li>GET /chatlets/menu → the chatlet menu, the JSON object in chatlets.json.</li>
 * <li>GET /chatlets/forms → [{"name", "data"}] for each forms/NAME.json, data being its text.</li>
 * <li>GET /chatlets/stylesheets → [{"name", "data"}] for each stylesheets/NAME.xsl(t).</li>
 * </ul>
 */
final class Chatlets {

    private final ChatServer core;
    private final File dataDir;

    private Chatlets(ChatServer core, File dataDir) {
        this.core = core;
        this.dataDir = dataDir;
    }

    static void register(ChatServer core, HttpServer http) {
        Chatlets chatlets = new Chatlets(core, new File(System.getProperty("stubserver.data", "stubs/server/data")));
        core.route("/chatlets/menu", chatlets::menu);
        core.route("/chatlets/forms", exchange -> chatlets.files(exchange, "forms", ".json"));
        core.route("/chatlets/stylesheets", exchange -> chatlets.files(exchange, "stylesheets", ".xsl", ".xslt"));
    }

    private void menu(HttpExchange exchange) throws IOException {
        if (core.requireUser(exchange) == null) {
            return;
        }
        File file = new File(dataDir, "chatlets.json");
        if (!file.isFile()) {
            core.sendError(exchange, 404, "notFound", "No chatlet menu on this server");
            return;
        }
        core.send(exchange, 200, JsonParser.parseString(read(file)).getAsJsonObject());
    }

    private void files(HttpExchange exchange, String folder, String... extensions) throws IOException {
        if (core.requireUser(exchange) == null) {
            return;
        }
        File[] files = new File(dataDir, folder).listFiles();
        if (files == null) {
            files = new File[0];
        }
        Arrays.sort(files);
        JsonArray list = new JsonArray();
        for (File file : files) {
            for (String extension : extensions) {
                if (file.isFile() && file.getName().endsWith(extension)) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("name", file.getName().substring(0, file.getName().length() - extension.length()));
                    entry.addProperty("data", read(file));
                    list.add(entry);
                }
            }
        }
        core.send(exchange, 200, list);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
