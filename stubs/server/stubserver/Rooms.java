package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the chat server's rooms part, which can't be had here: rooms with their admin,
 * members, pending invitees, name, picture and flags; their messages; read and delivered
 * acknowledgements; public rooms; and one event stream per signed-in user. Everything is kept in
 * memory. Ids in the JSON are strings; every request needs a signed-in user (401 otherwise) and
 * errors are {"error", "reason", "statusCode"} with that HTTP status.
 * <ul>
 * <li>GET /rooms/ → [room] the user is in (closed rooms left out). A room is {_id, createDate,
 * name, type ("1" one-to-one, "n" group), imgUrl, bigImgUrl (URL-encoded), totalMessages,
 * totalMembers, adminOnly, hideMemberProfile, isPublic, members: [member], mostRecentMessage};
 * a member is the user (userJson) with userId and isCreator.</li>
 * <li>POST /rooms/ {name, greetingMessage, imgUrl, bigImgUrl, members: [id], emails, phones,
 * adminOnly, hideMemberProfile, isPublic} → room. The poster is its admin; one invitee gives a
 * one-to-one room (an existing one between the two is reused), more give a group. Addresses
 * of no user become pending invitees, who join when they sign up.</li>
 * <li>GET /rooms/{id} → room (403 for a non-member of a private room, or a closed room);
 * PUT {name, imgUrl, bigImgUrl ("USE_DEFAULT_IMAGE" removes), adminOnly, hideMemberProfile}
 * (admin) → room; DELETE (admin of a group) closes it (404 when it already is).</li>
 * <li>PUT /rooms/{id}/admin {userId} (admin) hands the admin role on.</li>
 * <li>POST /rooms/{id}/members {members, emails, phones} (admin, or anyone in a public room) →
 * [member] who joined; GET /rooms/{id}/members/{userId} → the profile; DELETE it: leaving
 * (own id) or removing (admin).</li>
 * <li>GET /rooms/{id}/invitees → [{id, name, type ("email"|"phone")}]; DELETE
 * /rooms/{id}/invitees/{id} (admin).</li>
 * <li>POST /rooms/{id}/messages {type ("message"|"smartmessage"), text, seqId} → message {_id,
 * roomId, type, date, text, sender, senderObj, seqId}. A smart message's text is JSON keyed by
 * "formid"; a post whose formid names a smart message of the room is a response to it (see
 * {@link #respond}). GET /rooms/{id}/messages?before=ms&amp;limit=n → a page, oldest first; GET
 * /rooms/{id}/messages/{refId} → the message plus "acks": [{userId, name, delivered, read}].</li>
 * <li>POST /acks {refId (_id, or formid of a smart message), isSM, status ("delivered"|"read")};
 * 404 "Invalid RefId" for an unknown one. When every other member has delivered (read) a message,
 * its poster gets a msgDelivered (msgRead) event with text {"refId", "isSM"}.</li>
 * <li>GET /publicrooms/ → [{_id, name, imgUrl, totalMembers, userJoined}]; POST /publicrooms/{id}
 * joins → room.</li>
 * <li>GET /events?since=ms → text/event-stream, one "data: {event}" line pair per event for the
 * user as it happens, after the logged ones dated after since (since 0 or absent: after the user's
 * last GET /rooms/, whose answer holds the earlier ones; none without such a fetch); ": ping"
 * every 15 s. A new stream of the same user ends the previous one. Events are the room
 * messages above (message, smartmessage, display, joined, left, kicked, roomNameUpdate,
 * roomImgUpdate, roomAdminOnlyUpdate, adminchanged, roomDeleted, with replacements {target,
 * newName, imgUrl, adminOnly} or info.users) and msgDelivered / msgRead.</li>
 * </ul>
 */
final class Rooms {

    private static final long PING_INTERVAL = 15000;
    private static final String PHONE_DOMAIN = ChatServer.PHONE_DOMAIN;

    private final ChatServer core;
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<Long, List<LoggedEvent>> eventLogs = new HashMap<>();
    private final Map<Long, Stream> streams = new HashMap<>();
    /** When each user last fetched the room list: a stream without "since" resumes there. */
    private final Map<Long, Long> roomListDates = new HashMap<>();
    private long lastDate;
    private long nextId = 1;

    private static class Room {
        final String id;
        final long createDate;
        String name = "";
        String type;
        String imgUrl = "";
        String bigImgUrl = "";
        boolean adminOnly;
        boolean hideMemberProfile;
        boolean isPublic;
        boolean closed;
        long adminId;
        /** The two users a one-to-one room was made for. */
        Set<Long> pair;
        final Set<Long> members = new LinkedHashSet<>();
        final List<Invitee> invitees = new ArrayList<>();
        final List<Msg> messages = new ArrayList<>();
        final Map<String, Msg> byRef = new HashMap<>();

        Room(String id, long createDate) {
            this.id = id;
            this.createDate = createDate;
        }
    }

    private static class Invitee {
        final String id;
        final String name;
        final String type;

        Invitee(String id, String name, String type) {
            this.id = id;
            this.name = name;
            this.type = type;
        }
    }

    private static class Msg {
        final long posterId;
        final String refId;
        final boolean smart;
        JsonObject dict;
        final Set<Long> delivered = new HashSet<>();
        final Set<Long> read = new HashSet<>();
        boolean deliveredToAll;
        boolean readByAll;

        Msg(long posterId, String refId, boolean smart, JsonObject dict) {
            this.posterId = posterId;
            this.refId = refId;
            this.smart = smart;
            this.dict = dict;
        }
    }

    private static class LoggedEvent {
        final long date;
        final String json;

        LoggedEvent(long date, String json) {
            this.date = date;
            this.json = json;
        }
    }

    /** An open event stream: events are queued here and written by the request's own thread. */
    private static class Stream {
        static final String END = new String("end");
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        volatile boolean closed;

        void close() {
            closed = true;
            queue.add(END);
        }
    }

    private Rooms(ChatServer core) {
        this.core = core;
    }

    static Rooms register(ChatServer core, HttpServer http) {
        Rooms rooms = new Rooms(core);
        core.route("/rooms/", rooms::rooms);
        core.route("/publicrooms/", rooms::publicRooms);
        core.route("/acks", rooms::acks);
        core.route("/events", rooms::events);
        core.onNewUser(rooms::joinInvitedRooms);
        return rooms;
    }

    /**
     * The content (the text JSON, with mresps) of the smart message formId in a room the user is
     * a member of, or null; Chatlets renders its replies page from it.
     */
    synchronized JsonObject smartMessage(long userId, String formId) {
        for (Room room : rooms.values()) {
            Msg msg = formId == null ? null : room.byRef.get(formId);
            if (msg != null && msg.smart && room.members.contains(userId)) {
                return JsonParser.parseString(msg.dict.get("text").getAsString()).getAsJsonObject();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private void rooms(HttpExchange exchange) throws IOException {
        ChatServer.User me = core.requireUser(exchange);
        if (me == null) {
            return;
        }
        JsonObject params = core.params(exchange);
        String method = exchange.getRequestMethod();
        List<String> path = pathParts(exchange, "/rooms/");
        synchronized (this) {
            if (path.isEmpty()) {
                if ("POST".equals(method)) {
                    createRoom(exchange, me, params);
                } else {
                    JsonArray list = new JsonArray();
                    roomListDates.put(me.id, nextDate());
                    for (Room room : rooms.values()) {
                        if (!room.closed && room.members.contains(me.id)) {
                            list.add(roomJson(room));
                        }
                    }
                    core.send(exchange, 200, list);
                }
                return;
            }
            Room room = rooms.get(path.get(0));
            if (room == null) {
                core.sendError(exchange, 404, "notFound", "No such room");
                return;
            }
            String part = path.size() > 1 ? path.get(1) : "";
            String key = path.size() > 2 ? path.get(2) : null;
            if (path.size() == 1 && "GET".equals(method)) {
                if (room.closed || !(room.members.contains(me.id) || room.isPublic)) {
                    core.sendError(exchange, 403, "forbidden", room.closed ? "This group has been deleted" : "You are not a member of this room");
                } else {
                    core.send(exchange, 200, roomJson(room));
                }
                return;
            }
            if (!checkMember(exchange, room, me)) {
                return;
            }
            if (path.size() == 1 && "PUT".equals(method)) {
                if (checkAdmin(exchange, room, me)) {
                    updateRoom(room, me, params);
                    core.send(exchange, 200, roomJson(room));
                }
            } else if (path.size() == 1 && "DELETE".equals(method)) {
                if (room.closed) {
                    core.sendError(exchange, 404, "notFound", "This group has already been deleted");
                } else if (checkAdmin(exchange, room, me)) {
                    room.closed = true;
                    addMessage(room, me.id, "roomDeleted", nameOf(me) + " deleted this group", target(me.id), null, null);
                    sendSuccessful(exchange);
                }
            } else if ("admin".equals(part) && "PUT".equals(method)) {
                changeAdmin(exchange, room, me, ChatServer.param(params, "userId"));
            } else if ("members".equals(part)) {
                members(exchange, room, me, method, key, params);
            } else if ("invitees".equals(part)) {
                invitees(exchange, room, me, method, key);
            } else if ("messages".equals(part)) {
                messages(exchange, room, me, method, key, params);
            } else {
                core.sendError(exchange, 404, "notFound", "No such endpoint");
            }
        }
    }

    private void createRoom(HttpExchange exchange, ChatServer.User me, JsonObject params) throws IOException {
        List<Long> users = new ArrayList<>();
        List<Invitee> invitees = new ArrayList<>();
        resolve(params, me.id, users, invitees);
        if (users.isEmpty() && invitees.isEmpty()) {
            core.sendError(exchange, 400, "noMembers", "Add at least one member");
            return;
        }
        boolean oneToOne = users.size() + invitees.size() == 1;
        if (oneToOne && users.size() == 1) {
            Set<Long> pair = new HashSet<>();
            pair.add(me.id);
            pair.add(users.get(0));
            for (Room room : rooms.values()) {
                if (!room.closed && pair.equals(room.pair)) {
                    room.members.addAll(pair);
                    core.send(exchange, 200, roomJson(room));
                    return;
                }
            }
        }
        Room room = new Room(newId("r"), nextDate());
        room.type = oneToOne ? "1" : "n";
        String name = ChatServer.param(params, "name");
        room.name = name == null ? "" : name.trim();
        room.imgUrl = imageValue(ChatServer.param(params, "imgUrl"), "");
        room.bigImgUrl = imageValue(ChatServer.param(params, "bigImgUrl"), "");
        room.adminOnly = flag(params, "adminOnly", false);
        room.hideMemberProfile = flag(params, "hideMemberProfile", false);
        room.isPublic = flag(params, "isPublic", false);
        room.adminId = me.id;
        room.members.add(me.id);
        room.members.addAll(users);
        room.invitees.addAll(invitees);
        linkContacts(room);
        if (oneToOne && users.size() == 1) {
            room.pair = new HashSet<>(room.members);
        }
        rooms.put(room.id, room);
        addMessage(room, me.id, "display", oneToOne ? nameOf(me) + " started a conversation"
                : nameOf(me) + " created the group " + room.name, null, null, null);
        String greeting = ChatServer.param(params, "greetingMessage");
        if (greeting != null && !greeting.trim().isEmpty()) {
            addMessage(room, me.id, "message", greeting.trim(), null, null, null);
        }
        core.send(exchange, 200, roomJson(room));
    }

    private void updateRoom(Room room, ChatServer.User me, JsonObject params) {
        String name = ChatServer.param(params, "name");
        if (name != null && !name.trim().isEmpty() && !name.trim().equals(room.name)) {
            room.name = name.trim();
            JsonObject replacements = new JsonObject();
            replacements.addProperty("newName", room.name);
            addMessage(room, me.id, "roomNameUpdate", nameOf(me) + " changed the group name to $newName", replacements, null, null);
        }
        String imgUrl = imageValue(ChatServer.param(params, "imgUrl"), room.imgUrl);
        room.bigImgUrl = imageValue(ChatServer.param(params, "bigImgUrl"), room.bigImgUrl);
        if (!imgUrl.equals(room.imgUrl)) {
            room.imgUrl = imgUrl;
            JsonObject replacements = new JsonObject();
            replacements.addProperty("imgUrl", ChatServer.urlEncode(imgUrl));
            addMessage(room, me.id, "roomImgUpdate", nameOf(me) + (imgUrl.isEmpty() ? " removed the group picture"
                    : " changed the group picture"), replacements, null, null);
        }
        boolean adminOnly = flag(params, "adminOnly", room.adminOnly);
        if (adminOnly != room.adminOnly) {
            room.adminOnly = adminOnly;
            JsonObject replacements = new JsonObject();
            replacements.addProperty("adminOnly", adminOnly);
            addMessage(room, me.id, "roomAdminOnlyUpdate", nameOf(me) + (adminOnly ? " allowed only the admin to post"
                    : " allowed everyone to post"), replacements, null, null);
        }
        room.hideMemberProfile = flag(params, "hideMemberProfile", room.hideMemberProfile);
    }

    private void changeAdmin(HttpExchange exchange, Room room, ChatServer.User me, String userId) throws IOException {
        if (!checkAdmin(exchange, room, me)) {
            return;
        }
        ChatServer.User user = userId != null && userId.matches("\\d+") ? core.userById(Long.parseLong(userId)) : null;
        if (user == null || !room.members.contains(user.id)) {
            core.sendError(exchange, 404, "notFound", "Not a member of this room");
            return;
        }
        if (user.id != room.adminId) {
            room.adminId = user.id;
            addMessage(room, me.id, "adminchanged", nameOf(me) + " made " + nameOf(user) + " the admin", target(user.id), null, null);
        }
        sendSuccessful(exchange);
    }

    private void members(HttpExchange exchange, Room room, ChatServer.User me, String method, String userId,
                         JsonObject params) throws IOException {
        if (userId == null && "POST".equals(method)) {
            if (!room.isPublic && !checkAdmin(exchange, room, me)) {
                return;
            }
            List<Long> users = new ArrayList<>();
            List<Invitee> invitees = new ArrayList<>();
            resolve(params, me.id, users, invitees);
            for (Invitee invitee : invitees) {
                if (findInvitee(room, invitee.name) == null) {
                    room.invitees.add(invitee);
                }
            }
            users.removeAll(room.members);
            join(room, me.id, users);
            JsonArray added = new JsonArray();
            for (Long id : users) {
                added.add(memberJson(room, id));
            }
            core.send(exchange, 200, added);
            return;
        }
        ChatServer.User user = userId != null && userId.matches("\\d+") ? core.userById(Long.parseLong(userId)) : null;
        if (user == null) {
            core.sendError(exchange, 404, "notFound", "No such user");
        } else if ("GET".equals(method)) {
            core.send(exchange, 200, core.profileJson(user));
        } else if (!"DELETE".equals(method)) {
            core.sendError(exchange, 405, "notAllowed", "Method not allowed");
        } else if (!room.members.contains(user.id)) {
            core.sendError(exchange, 404, "notFound", "Not a member of this room");
        } else if (user.id == me.id) {
            room.members.remove(me.id);
            addMessage(room, me.id, "left", nameOf(me) + " left", target(me.id), null, null, me.id);
            if (room.adminId == me.id && !room.members.isEmpty()) {
                room.adminId = room.members.iterator().next();
                addMessage(room, me.id, "adminchanged", nameOf(core.userById(room.adminId)) + " is now the admin",
                        target(room.adminId), null, null);
            }
            sendSuccessful(exchange);
        } else if (checkAdmin(exchange, room, me)) {
            room.members.remove(user.id);
            addMessage(room, me.id, "kicked", nameOf(me) + " removed " + nameOf(user), target(user.id), null, null, user.id);
            sendSuccessful(exchange);
        }
    }

    private void invitees(HttpExchange exchange, Room room, ChatServer.User me, String method, String inviteeId) throws IOException {
        if (inviteeId == null) {
            JsonArray list = new JsonArray();
            for (Invitee invitee : room.invitees) {
                JsonObject json = new JsonObject();
                json.addProperty("id", invitee.id);
                json.addProperty("name", invitee.name);
                json.addProperty("type", invitee.type);
                list.add(json);
            }
            core.send(exchange, 200, list);
            return;
        }
        if (!"DELETE".equals(method) || !checkAdmin(exchange, room, me)) {
            if (!"DELETE".equals(method)) {
                core.sendError(exchange, 405, "notAllowed", "Method not allowed");
            }
            return;
        }
        for (Invitee invitee : room.invitees) {
            if (invitee.id.equals(inviteeId)) {
                room.invitees.remove(invitee);
                sendSuccessful(exchange);
                return;
            }
        }
        core.sendError(exchange, 404, "notFound", "No such invitee");
    }

    private void messages(HttpExchange exchange, Room room, ChatServer.User me, String method, String refId,
                          JsonObject params) throws IOException {
        if ("GET".equals(method) && refId != null) {
            Msg msg = room.byRef.get(refId);
            if (msg == null) {
                core.sendError(exchange, 404, "notFound", "No such message");
                return;
            }
            JsonObject json = msg.dict.deepCopy();
            JsonArray acks = new JsonArray();
            for (Long id : room.members) {
                if (id != msg.posterId) {
                    JsonObject ack = memberJson(room, id);
                    ack.addProperty("delivered", msg.delivered.contains(id));
                    ack.addProperty("read", msg.read.contains(id));
                    acks.add(ack);
                }
            }
            json.add("acks", acks);
            core.send(exchange, 200, json);
        } else if ("GET".equals(method)) {
            String before = ChatServer.param(params, "before");
            String limit = ChatServer.param(params, "limit");
            long beforeDate = before != null && before.matches("\\d+") ? Long.parseLong(before) : Long.MAX_VALUE;
            int count = limit != null && limit.matches("\\d+") ? Integer.parseInt(limit) : 20;
            List<JsonObject> page = new ArrayList<>();
            for (Msg msg : room.messages) {
                if (msg.dict.get("date").getAsLong() < beforeDate) {
                    page.add(msg.dict);
                }
            }
            JsonArray list = new JsonArray();
            for (JsonObject dict : page.subList(Math.max(0, page.size() - count), page.size())) {
                list.add(dict);
            }
            core.send(exchange, 200, list);
        } else if ("POST".equals(method) && refId == null) {
            postMessage(exchange, room, me, params);
        } else {
            core.sendError(exchange, 405, "notAllowed", "Method not allowed");
        }
    }

    private void postMessage(HttpExchange exchange, Room room, ChatServer.User me, JsonObject params) throws IOException {
        if (room.closed) {
            core.sendError(exchange, 403, "roomClosed", "This group has been deleted");
            return;
        }
        if (room.adminOnly && room.adminId != me.id) {
            core.sendError(exchange, 403, "adminOnly", "Only the admin can post in this group");
            return;
        }
        String text = ChatServer.param(params, "text");
        String seqId = ChatServer.param(params, "seqId");
        if (text == null || text.trim().isEmpty()) {
            core.sendError(exchange, 400, "emptyMessage", "The message is empty");
            return;
        }
        if (!"smartmessage".equals(ChatServer.param(params, "type"))) {
            core.send(exchange, 200, addMessage(room, me.id, "message", text, null, null, seqId).dict);
            return;
        }
        JsonObject content;
        try {
            content = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            core.sendError(exchange, 400, "invalidMessage", "A smart message must be a JSON object");
            return;
        }
        String formId = ChatServer.param(content, "formid");
        if (formId != null && formId.trim().isEmpty()) {
            formId = null;
        }
        Msg target = formId == null ? null : room.byRef.get(formId);
        if (target != null && target.smart) {
            core.send(exchange, 200, respond(room, target, me, content, seqId).dict);
            return;
        }
        content.addProperty("formid", formId != null ? formId : newId("f"));
        content.addProperty("currentsender", String.valueOf(me.id));
        content.add("currentsenderuser", memberJson(null, me.id));
        if (!content.has("latestAction")) {
            content.addProperty("latestAction", "init");
        }
        Msg msg = addMessage(room, me.id, "smartmessage", content.toString(), null, null, seqId);
        core.send(exchange, 200, msg.dict);
    }

    /**
     * A response to a smart message: {"type":"expiry"} expires it, "action":"comment" comments on
     * it, anything else replies. A reply or comment is appended to the message's mresps.resp as
     * {userid, userName, date, action ("reply"|"comment"), data: the posted JSON}; numresp counts
     * the replies; latestAction, currentsender and currentsenderuser name the responder. The
     * message keeps its _id, sender and formid, gets a new date and goes out again to every
     * member.
     */
    private Msg respond(Room room, Msg msg, ChatServer.User me, JsonObject content, String seqId) {
        String action = "expiry".equals(ChatServer.param(content, "type")) ? "expired"
                : "comment".equals(ChatServer.param(content, "action")) ? "comment" : "reply";
        long date = nextDate();
        JsonObject merged = JsonParser.parseString(msg.dict.get("text").getAsString()).getAsJsonObject();
        JsonObject mresps = merged.has("mresps") && merged.get("mresps").isJsonObject() ? merged.getAsJsonObject("mresps") : new JsonObject();
        JsonArray resps = mresps.has("resp") && mresps.get("resp").isJsonArray() ? mresps.getAsJsonArray("resp") : new JsonArray();
        if (!"expired".equals(action)) {
            JsonObject resp = new JsonObject();
            resp.addProperty("userid", String.valueOf(me.id));
            resp.addProperty("userName", nameOf(me));
            resp.addProperty("date", date);
            resp.addProperty("action", action);
            resp.add("data", content);
            resps.add(resp);
        }
        mresps.add("resp", resps);
        merged.add("mresps", mresps);
        int replies = 0;
        for (JsonElement element : resps) {
            if ("reply".equals(ChatServer.param(element.getAsJsonObject(), "action"))) {
                replies++;
            }
        }
        merged.addProperty("numresp", replies);
        merged.addProperty("latestAction", action);
        merged.addProperty("currentsender", String.valueOf(me.id));
        merged.add("currentsenderuser", memberJson(null, me.id));
        JsonObject dict = msg.dict.deepCopy();
        dict.addProperty("text", merged.toString());
        dict.addProperty("date", date);
        dict.remove("seqId");
        if (seqId != null) {
            dict.addProperty("seqId", seqId);
        }
        msg.dict = dict;
        room.messages.remove(msg);
        room.messages.add(msg);
        publish(room.members, dict);
        return msg;
    }

    private void acks(HttpExchange exchange) throws IOException {
        ChatServer.User me = core.requireUser(exchange);
        if (me == null) {
            return;
        }
        JsonObject params = core.params(exchange);
        String refId = ChatServer.param(params, "refId");
        boolean read = "read".equals(ChatServer.param(params, "status"));
        synchronized (this) {
            Msg msg = null;
            Room room = null;
            for (Room candidate : rooms.values()) {
                if (refId != null && candidate.members.contains(me.id) && candidate.byRef.containsKey(refId)) {
                    room = candidate;
                    msg = candidate.byRef.get(refId);
                    break;
                }
            }
            if (msg == null) {
                core.sendError(exchange, 404, "notFound", "Invalid RefId");
                return;
            }
            if (msg.posterId != me.id) {
                msg.delivered.add(me.id);
                if (read) {
                    msg.read.add(me.id);
                }
                checkAcks(room, msg);
            }
            sendSuccessful(exchange);
        }
    }

    /** Tells the poster once when every other member has delivered, and once when all have read. */
    private void checkAcks(Room room, Msg msg) {
        Set<Long> others = new HashSet<>(room.members);
        others.remove(msg.posterId);
        if (others.isEmpty() || !room.members.contains(msg.posterId)) {
            return;
        }
        if (!msg.deliveredToAll && msg.delivered.containsAll(others)) {
            msg.deliveredToAll = true;
            ackEvent(room, msg, "msgDelivered");
        }
        if (!msg.readByAll && msg.read.containsAll(others)) {
            msg.readByAll = true;
            ackEvent(room, msg, "msgRead");
        }
    }

    private void ackEvent(Room room, Msg msg, String type) {
        JsonObject text = new JsonObject();
        text.addProperty("refId", msg.refId);
        text.addProperty("isSM", msg.smart);
        JsonObject event = new JsonObject();
        event.addProperty("_id", newId("e"));
        event.addProperty("type", type);
        event.addProperty("roomId", room.id);
        event.addProperty("date", nextDate());
        event.addProperty("sender", "system");
        event.addProperty("text", text.toString());
        List<Long> poster = new ArrayList<>();
        poster.add(msg.posterId);
        publish(poster, event);
    }

    private void publicRooms(HttpExchange exchange) throws IOException {
        ChatServer.User me = core.requireUser(exchange);
        if (me == null) {
            return;
        }
        List<String> path = pathParts(exchange, "/publicrooms/");
        synchronized (this) {
            if (path.isEmpty()) {
                JsonArray list = new JsonArray();
                for (Room room : rooms.values()) {
                    if (room.isPublic && !room.closed) {
                        JsonObject json = new JsonObject();
                        json.addProperty("_id", room.id);
                        json.addProperty("name", room.name);
                        json.addProperty("imgUrl", room.imgUrl);
                        json.addProperty("totalMembers", room.members.size());
                        json.addProperty("userJoined", room.members.contains(me.id));
                        list.add(json);
                    }
                }
                core.send(exchange, 200, list);
                return;
            }
            Room room = rooms.get(path.get(0));
            if (room == null || !room.isPublic) {
                core.sendError(exchange, 404, "notFound", "No such public room");
            } else if (room.closed) {
                core.sendError(exchange, 403, "roomClosed", "This group has been deleted");
            } else if (!"POST".equals(exchange.getRequestMethod())) {
                core.sendError(exchange, 405, "notAllowed", "Method not allowed");
            } else {
                List<Long> joining = new ArrayList<>();
                if (!room.members.contains(me.id)) {
                    joining.add(me.id);
                }
                join(room, me.id, joining);
                core.send(exchange, 200, roomJson(room));
            }
        }
    }

    private void events(HttpExchange exchange) throws IOException {
        ChatServer.User me = core.requireUser(exchange);
        if (me == null) {
            return;
        }
        String since = ChatServer.param(core.params(exchange), "since");
        long sinceDate = since != null && since.matches("\\d+") ? Long.parseLong(since) : 0;
        Stream stream = new Stream();
        synchronized (this) {
            Stream previous = streams.put(me.id, stream);
            if (previous != null) {
                previous.close();
            }
            if (sinceDate == 0) {
                sinceDate = roomListDates.getOrDefault(me.id, Long.MAX_VALUE);
            }
            if (sinceDate > 0) {
                for (LoggedEvent event : log(me.id)) {
                    if (event.date > sinceDate) {
                        stream.queue.add(event.json);
                    }
                }
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "text/event-stream; charset=UTF-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        try {
            while (!stream.closed) {
                String json = stream.queue.poll(PING_INTERVAL, TimeUnit.MILLISECONDS);
                if (json == Stream.END) {
                    break;
                }
                out.write((json == null ? ": ping\n\n" : "data: " + json + "\n\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The app went away, or the server is stopping.
        } finally {
            synchronized (this) {
                if (streams.get(me.id) == stream) {
                    streams.remove(me.id);
                }
            }
        }
    }

    /** A new user whose address was invited to rooms joins them. */
    private void joinInvitedRooms(ChatServer.User user) {
        synchronized (this) {
            for (Room room : rooms.values()) {
                Invitee invitee = room.closed ? null : findInvitee(room, user.email);
                if (invitee != null) {
                    room.invitees.remove(invitee);
                    List<Long> joining = new ArrayList<>();
                    joining.add(user.id);
                    join(room, user.id, joining);
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Rooms, messages and events

    /** Makes the room's members each other's contacts (GET /users/contacts lists them). */
    private void linkContacts(Room room) {
        for (Long a : room.members) {
            for (Long b : room.members) {
                core.addContacts(a, b);
            }
        }
    }

    /** Adds users to the room with one "joined" message: by target for one, info.users for more. */
    private void join(Room room, long actorId, List<Long> users) {
        if (users.isEmpty()) {
            return;
        }
        room.members.addAll(users);
        linkContacts(room);
        StringBuilder names = new StringBuilder();
        JsonArray infoUsers = new JsonArray();
        for (Long id : users) {
            names.append(names.length() > 0 ? ", " : "").append(nameOf(core.userById(id)));
            infoUsers.add(memberJson(room, id));
        }
        String text = users.size() == 1 && users.get(0) == actorId ? names + " joined"
                : nameOf(core.userById(actorId)) + " added " + names;
        if (users.size() == 1) {
            addMessage(room, actorId, "joined", text, target(users.get(0)), null, null);
        } else {
            JsonObject info = new JsonObject();
            info.add("users", infoUsers);
            addMessage(room, actorId, "joined", text, null, info, null);
        }
    }

    /**
     * Stores a message in the room and sends it to every member (and to extra users, such as one
     * who just left or was removed). A smart message is found by its formid, any other by _id.
     */
    private Msg addMessage(Room room, long senderId, String type, String text, JsonObject replacements,
                           JsonObject info, String seqId, Long... extraRecipients) {
        JsonObject dict = new JsonObject();
        String id = newId("m");
        dict.addProperty("_id", id);
        dict.addProperty("roomId", room.id);
        dict.addProperty("type", type);
        dict.addProperty("date", nextDate());
        dict.addProperty("text", text);
        dict.addProperty("sender", String.valueOf(senderId));
        dict.add("senderObj", memberJson(null, senderId));
        if (replacements != null) {
            dict.add("replacements", replacements);
        }
        if (info != null) {
            dict.add("info", info);
        }
        if (seqId != null) {
            dict.addProperty("seqId", seqId);
        }
        boolean smart = "smartmessage".equals(type);
        String refId = smart ? JsonParser.parseString(text).getAsJsonObject().get("formid").getAsString() : id;
        Msg msg = new Msg(senderId, refId, smart, dict);
        room.messages.add(msg);
        room.byRef.put(refId, msg);
        Set<Long> recipients = new LinkedHashSet<>(room.members);
        for (Long extra : extraRecipients) {
            recipients.add(extra);
        }
        publish(recipients, dict);
        return msg;
    }

    /** Logs the event for each user and queues it on the user's open stream. */
    private void publish(Collection<Long> userIds, JsonObject event) {
        String json = event.toString();
        long date = event.get("date").getAsLong();
        for (Long userId : userIds) {
            log(userId).add(new LoggedEvent(date, json));
            Stream stream = streams.get(userId);
            if (stream != null) {
                stream.queue.add(json);
            }
        }
    }

    private List<LoggedEvent> log(long userId) {
        return eventLogs.computeIfAbsent(userId, k -> new ArrayList<>());
    }

    private JsonObject roomJson(Room room) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", room.id);
        json.addProperty("createDate", room.createDate);
        json.addProperty("name", room.name);
        json.addProperty("type", room.type);
        json.addProperty("imgUrl", ChatServer.urlEncode(room.imgUrl));
        json.addProperty("bigImgUrl", ChatServer.urlEncode(room.bigImgUrl));
        int total = 0;
        for (Msg msg : room.messages) {
            String type = msg.dict.get("type").getAsString();
            if ("message".equals(type) || "smartmessage".equals(type)) {
                total++;
            }
        }
        json.addProperty("totalMessages", total);
        json.addProperty("totalMembers", room.members.size());
        json.addProperty("adminOnly", room.adminOnly);
        json.addProperty("hideMemberProfile", room.hideMemberProfile);
        json.addProperty("isPublic", room.isPublic);
        JsonArray members = new JsonArray();
        for (Long id : room.members) {
            members.add(memberJson(room, id));
        }
        json.add("members", members);
        if (!room.messages.isEmpty()) {
            json.add("mostRecentMessage", room.messages.get(room.messages.size() - 1).dict);
        }
        return json;
    }

    /** The user as userJson with a string userId, and isCreator when a room is given. */
    private JsonObject memberJson(Room room, long userId) {
        ChatServer.User user = core.userById(userId);
        JsonObject json = user != null ? core.userJson(user) : new JsonObject();
        json.addProperty("userId", String.valueOf(userId));
        if (room != null) {
            json.addProperty("isCreator", userId == room.adminId);
        }
        return json;
    }

    /**
     * Sorts the request's members (user ids), emails and phones into known users (not me, no
     * repeats) and pending invitees. A phone invitee is named by its pseudo address.
     */
    private void resolve(JsonObject params, long me, List<Long> users, List<Invitee> invitees) {
        List<String> addresses = new ArrayList<>();
        for (String key : new String[]{"members", "emails", "phones"}) {
            JsonElement list = params.get(key);
            if (list != null && list.isJsonArray()) {
                for (JsonElement element : list.getAsJsonArray()) {
                    if (!element.isJsonNull() && !element.getAsString().trim().isEmpty()) {
                        addresses.add(element.getAsString().trim());
                    }
                }
            }
        }
        for (String address : addresses) {
            ChatServer.User user;
            if (address.matches("\\d+") && core.userById(Long.parseLong(address)) != null) {
                user = core.userById(Long.parseLong(address));
            } else if (address.contains("@") && !address.endsWith(PHONE_DOMAIN)) {
                user = core.userByEmail(address);
            } else {
                user = userByPhone(address);
            }
            if (user != null) {
                if (user.id != me && !users.contains(user.id)) {
                    users.add(user.id);
                }
                continue;
            }
            boolean email = address.contains("@") && !address.endsWith(PHONE_DOMAIN);
            String name = email ? address.toLowerCase() : address.endsWith(PHONE_DOMAIN) ? address
                    : address.replace("+", "p") + PHONE_DOMAIN;
            boolean known = false;
            for (Invitee invitee : invitees) {
                known |= sameAddress(invitee.name, name);
            }
            if (!known) {
                invitees.add(new Invitee(newId("i"), name, email ? "email" : "phone"));
            }
        }
    }

    /** A user by phone number or phone pseudo address; without a "+" the country code may be left out. */
    private ChatServer.User userByPhone(String phone) {
        String digits = phone.replace(PHONE_DOMAIN, "").replaceAll("\\D", "");
        boolean withCountry = phone.startsWith("+") || phone.startsWith("p");
        if (digits.isEmpty()) {
            return null;
        }
        for (ChatServer.User user : core.allUsers()) {
            if (user.phone == null) {
                continue;
            }
            String own = user.phone.replaceAll("\\D", "");
            String full = (user.countryCode == null ? "" : user.countryCode.replaceAll("\\D", "")) + own;
            if (full.equals(digits) || (!withCountry && own.equals(digits))) {
                return user;
            }
        }
        return null;
    }

    private Invitee findInvitee(Room room, String address) {
        for (Invitee invitee : room.invitees) {
            if (sameAddress(invitee.name, address)) {
                return invitee;
            }
        }
        return null;
    }

    /** E-mails match ignoring case; phone pseudo addresses by their digits. */
    private static boolean sameAddress(String a, String b) {
        if (a.endsWith(PHONE_DOMAIN) && b.endsWith(PHONE_DOMAIN)) {
            return a.replaceAll("\\D", "").equals(b.replaceAll("\\D", ""));
        }
        return a.equalsIgnoreCase(b);
    }

    private boolean checkMember(HttpExchange exchange, Room room, ChatServer.User me) throws IOException {
        if (room.members.contains(me.id)) {
            return true;
        }
        core.sendError(exchange, 403, "forbidden", "You are not a member of this room");
        return false;
    }

    private boolean checkAdmin(HttpExchange exchange, Room room, ChatServer.User me) throws IOException {
        if (room.closed) {
            core.sendError(exchange, 403, "roomClosed", "This group has been deleted");
            return false;
        }
        if (room.adminId == me.id) {
            return true;
        }
        core.sendError(exchange, 403, "notAdmin", "Only the group admin can do this");
        return false;
    }

    private void sendSuccessful(HttpExchange exchange) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("successful", true);
        core.send(exchange, 200, body);
    }

    private static JsonObject target(long userId) {
        JsonObject replacements = new JsonObject();
        replacements.addProperty("target", String.valueOf(userId));
        return replacements;
    }

    private static String nameOf(ChatServer.User user) {
        if (user == null) {
            return "Someone";
        }
        if (user.name != null && !user.name.isEmpty()) {
            return user.name;
        }
        return user.email.endsWith(PHONE_DOMAIN) ? "+" + user.email.substring(1, user.email.indexOf('@')) : user.email;
    }

    private static boolean flag(JsonObject params, String key, boolean fallback) {
        String value = ChatServer.param(params, key);
        return value == null ? fallback : Boolean.parseBoolean(value);
    }

    private static String imageValue(String value, String current) {
        if (value == null) {
            return current;
        }
        return "USE_DEFAULT_IMAGE".equals(value) ? "" : value;
    }

    private static List<String> pathParts(HttpExchange exchange, String prefix) {
        String path = exchange.getRequestURI().getPath();
        List<String> parts = new ArrayList<>();
        for (String part : path.substring(Math.min(path.length(), prefix.length())).split("/")) {
            if (!part.isEmpty()) {
                parts.add(part);
            }
        }
        return parts;
    }

    /** Event dates are milliseconds, unique and increasing, so "since" resumes exactly. */
    private long nextDate() {
        lastDate = Math.max(System.currentTimeMillis(), lastDate + 1);
        return lastDate;
    }

    private String newId(String prefix) {
        return prefix + Long.toString(System.currentTimeMillis(), 36) + (nextId++);
    }
}
