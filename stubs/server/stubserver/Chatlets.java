package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the chat server's chatlet definitions, which can't be had here: it serves the
 * data files in stubs/server/data (or the directory the system property "stubserver.data" names),
 * read again on each request. All need a signed-in user.
 * <ul>
 * <li>GET /chatlets/menu → the chatlet menu, the JSON object in chatlets.json.</li>
 * <li>GET /chatlets/forms → [{"name", "data"}] for each forms/NAME.json, data being its text.</li>
 * <li>GET /chatlets/stylesheets → [{"name", "data"}] for each stylesheets/NAME.xsl(t).</li>
 * <li>GET /chatlets/replies?msgid=F[&amp;path=mresps.resp][&amp;type=comment][&amp;start=n] (signed in
 * by header or userid and sid) → text/html: the replies (or comments) of the smart message F
 * of a room of the user, {@value #PAGE} a page, oldest first, leaving out the n latest; a
 * "teamchat://loadmore?start=..." link asks for the page before. 404 for a message the user
 * can't see.</li>
 * </ul>
 */
final class Chatlets {

    static final int PAGE = 10;
    /** Keys of a response's data that are no answers. */
    private static final List<String> NOT_SHOWN = Arrays.asList("type", "formid", "action", "maction", "quesL");

    private final ChatServer core;
    private final File dataDir;
    private final Rooms rooms;

    private Chatlets(ChatServer core, File dataDir, Rooms rooms) {
        this.core = core;
        this.dataDir = dataDir;
        this.rooms = rooms;
    }

    static void register(ChatServer core, HttpServer http, Rooms rooms) {
        Chatlets chatlets = new Chatlets(core, new File(System.getProperty("stubserver.data", "stubs/server/data")), rooms);
        core.route("/chatlets/replies", chatlets::replies);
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

    private void replies(HttpExchange exchange) throws IOException {
        ChatServer.User user = core.requireUser(exchange);
        if (user == null) {
            return;
        }
        JsonObject params = core.params(exchange);
        JsonObject message = rooms.smartMessage(user.id, ChatServer.param(params, "msgid"));
        if (message == null) {
            core.sendError(exchange, 404, "notFound", "No such smart message");
            return;
        }
        boolean comments = "comment".equals(ChatServer.param(params, "type"));
        String path = ChatServer.param(params, "path");
        JsonElement found = message;
        for (String key : (path == null || path.isEmpty() ? "mresps.resp" : path).split("\\.")) {
            found = found != null && found.isJsonObject() ? found.getAsJsonObject().get(key) : null;
        }
        List<JsonObject> shown = new ArrayList<>();
        for (JsonElement element : found != null && found.isJsonArray() ? found.getAsJsonArray() : new JsonArray()) {
            if (element.isJsonObject() && comments == "comment".equals(ChatServer.param(element.getAsJsonObject(), "action"))) {
                shown.add(element.getAsJsonObject());
            }
        }
        String start = ChatServer.param(params, "start");
        int end = Math.max(0, shown.size() - (start != null && start.matches("\\d+") ? Integer.parseInt(start) : 0));
        int from = Math.max(0, end - PAGE);

        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><style>body{font-family:sans-serif;font-size:14px}"
                + ".reply{margin:8px 0}.date,.label{color:#777}a{color:#2a7d4f}</style></head><body><h3>")
                .append(escape(ChatServer.param(message, "displayname"))).append("</h3>");
        if (from > 0) {
            html.append("<p><a href=\"teamchat://loadmore?start=").append(shown.size() - from)
                    .append(comments ? "&amp;type=comment" : "").append("\">Earlier ").append(comments ? "comments" : "replies").append("</a></p>");
        }
        if (shown.isEmpty()) {
            html.append("<p>No ").append(comments ? "comments" : "replies").append(" yet</p>");
        }
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm");
        for (JsonObject response : shown.subList(from, end)) {
            html.append("<div class=\"reply\"><b>").append(escape(ChatServer.param(response, "userName"))).append("</b> <span class=\"date\">");
            String date = ChatServer.param(response, "date");
            html.append(date != null && date.matches("\\d+") ? format.format(new Date(Long.parseLong(date))) : "").append("</span>");
            JsonObject data = response.has("data") && response.get("data").isJsonObject() ? response.getAsJsonObject("data") : new JsonObject();
            if (data.has("lat") && data.has("lng")) {
                // A location reply shows as its map link alone.
                html.append("<div>").append(mapLink(data)).append("</div>");
                data = new JsonObject();
            }
            for (Map.Entry<String, JsonElement> entry : data.entrySet()) {
                if (NOT_SHOWN.contains(entry.getKey())) {
                    continue;
                }
                JsonElement value = entry.getValue();
                String text = value.isJsonObject() && value.getAsJsonObject().has("lat") ? mapLink(value.getAsJsonObject())
                        : escape(value.isJsonPrimitive() ? value.getAsString() : value.toString());
                html.append("<div>");
                if (!comments) {
                    html.append("<span class=\"label\">").append(escape(label(message, entry.getKey()))).append(": </span>");
                }
                html.append(text).append("</div>");
            }
            html.append("</div>");
        }
        byte[] bytes = html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The placeholder of the reply field of that name in the message's actions, else the name. */
    private static String label(JsonObject message, String name) {
        JsonElement actions = message.has("actions") && message.get("actions").isJsonObject() ? message.getAsJsonObject("actions").get("actitem") : null;
        for (JsonElement item : actions != null && actions.isJsonArray() ? actions.getAsJsonArray() : new JsonArray()) {
            JsonElement fields = item.isJsonObject() ? item.getAsJsonObject().get("fields") : null;
            for (JsonElement field : fields != null && fields.isJsonArray() ? fields.getAsJsonArray() : new JsonArray()) {
                if (field.isJsonObject() && name.equals(ChatServer.param(field.getAsJsonObject(), "name"))
                        && ChatServer.param(field.getAsJsonObject(), "placeholder") != null) {
                    return ChatServer.param(field.getAsJsonObject(), "placeholder");
                }
            }
        }
        return name;
    }

    /** A map link to the full "lat,lng" value, named by locname (or locName). */
    private static String mapLink(JsonObject location) {
        String name = ChatServer.param(location, location.has("locname") ? "locname" : "locName");
        String place = ChatServer.param(location, "location");
        return "<a href=\"https://maps.google.com/maps?q=" + escape(place) + "\">" + escape(name != null && !name.isEmpty() ? name : place) + "</a>";
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
