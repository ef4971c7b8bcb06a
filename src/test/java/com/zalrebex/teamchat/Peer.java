/*
 * Acts as a second signed-up user on the local chat server, speaking plain HTTP as another device
 * would. The constructor signs up in order: challenge, register, verify with the code the server
 * records, then set the profile name, which needs the token just made. Every later call goes
 * through the token-bearing call() onto a shared static HTTP helper. That helper sends JSON or raw
 * bytes and returns the parsed JSON reply. It throws on any status of 400 or more.
 */
package com.zalrebex.teamchat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Scanner;

import stubserver.ChatServer;

/** Another user of the stand-in server, signed up and driven over plain HTTP as a second device. */
final class Peer {
    /**
     * The server that is called and whose port builds each URL.
     */
    final ChatServer server;
    /**
     * The user id returned by auth/verify.
     */
    final long id;
    /**
     * "id:token:echat", sent on every call once signed up.
     */
    final String token;

    /** Signs the address up (challenge, code, verify) and sets the profile name. */
    Peer(ChatServer server, String email, String name) throws Exception {
        this.server = server;
        JsonObject challenge = call(server, null, "GET", "auth/challenge?appId=teamchat-local-app", null).getAsJsonObject();
        // The signature is the lowercase hex SHA-256 of the challenge, then the salt, then a fixed
        // app key.
        String signature = sha256(challenge.get("challenge").getAsString() + challenge.get("salt").getAsString() + "teamchat-local-key");
        JsonObject register = new JsonObject();
        register.addProperty("email", email);
        register.addProperty("challenge", challenge.get("challenge").getAsString());
        register.addProperty("signature", signature);
        register.addProperty("medium", "email");
        call(server, null, "POST", "auth/register", register);
        JsonObject verify = new JsonObject();
        verify.addProperty("email", email);
        // The verification code is read from the server's record of codes it sent, so no mail is
        // involved.
        verify.addProperty("code", server.codeSentTo(email));
        JsonObject signedIn = call(server, null, "POST", "auth/verify", verify).getAsJsonObject();
        id = signedIn.getAsJsonObject("user").get("id").getAsLong();
        // For example, id 7 with token "abc" gives "7:abc:echat".
        token = id + ":" + signedIn.getAsJsonObject("token").get("token").getAsString() + ":echat";
        JsonObject profile = new JsonObject();
        profile.addProperty("name", name);
        // This call runs after id and token are assigned, because it sends the new token.
        call("POST", "users/profile", profile);
    }

    /** A group (or, with one address, a one-to-one room) with the given members' e-mails; its id. */
    String createRoom(String name, String... emails) throws Exception {
        JsonObject room = new JsonObject();
        room.addProperty("name", name);
        JsonArray list = new JsonArray();
        for (String email : emails) {
            list.add(email);
        }
        room.add("emails", list);
        // The new room's id is the "_id" field of the reply.
        return call("POST", "rooms/", room).getAsJsonObject().get("_id").getAsString();
    }

    /** Posts a text; the message dict. */
    JsonObject post(String roomId, String text) throws Exception {
        JsonObject message = new JsonObject();
        message.addProperty("type", "message");
        message.addProperty("text", text);
        return call("POST", "rooms/" + roomId + "/messages", message).getAsJsonObject();
    }

    /** Acknowledges a message ("delivered" or "read"). */
    void ack(String refId, String status) throws Exception {
        JsonObject ack = new JsonObject();
        ack.addProperty("refId", refId);
        ack.addProperty("isSM", false);
        ack.addProperty("status", status);
        call("POST", "acks", ack);
    }

    JsonElement call(String method, String path, JsonObject body) throws Exception {
        return call(server, token, method, path, body);
    }

    /** Puts a file into the server's file store; its URL. */
    String upload(String fileId, byte[] data, String contentType) throws Exception {
        return call(server, token, "PUT", "files/" + fileId, data, contentType).getAsJsonObject().get("url").getAsString();
    }

    private static JsonElement call(ChatServer server, String token, String method, String path, JsonObject body) throws Exception {
        // A JSON body is serialized as UTF-8 and sent as application/json. A null body sends no
        // body and no Content-Type.
        return call(server, token, method, path, body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static JsonElement call(ChatServer server, String token, String method, String path, byte[] body, String contentType) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort() + "/" + path).openConnection();
        connection.setRequestMethod(method);
        if (token != null) {
            // The header is a fixed scheme word followed by the token. Sign-up calls pass null and
            // send no header.
            connection.setRequestProperty("Authorization", "Gupshup " + token);
        }
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        // Statuses of 400 or more are read from the error stream.
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        // With a \A delimiter, the Scanner returns the whole body as one token. An empty body
        // makes next() throw NoSuchElementException.
        String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        if (status >= 400) {
            // The message carries method, path, status and body, so a failed step says which
            // request failed.
            throw new IllegalStateException(method + " " + path + " → " + status + " " + text);
        }
        return JsonParser.parseString(text);
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits for each byte, so a 32-byte digest becomes 64 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
