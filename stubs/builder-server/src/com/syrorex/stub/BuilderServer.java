/*
 * Stand-in for the app builder's server, which cannot be had here: a small working replacement on
 * 127.0.0.1 with the calls the app makes (notification list, read log, device key, user join and
 * login, with or without a group). Its messages come from stubs/builder-server/messages.json; users,
 * reads and device keys live in memory. Started by the tests and by the start (StartApp); the app is
 * pointed at it through SwingVariable.SERVER_BASE_URL.
 */
package com.syrorex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuilderServer {
    public static final String API_PREFIX = "/v2_2015_11_21/";

    public final HttpServer server;
    public final List<JSONObject> messages = new ArrayList<JSONObject>();
    public final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
    public final Map<String, String> deviceKeys = new HashMap<String, String>();

    public BuilderServer() throws IOException, JSONException {
        JSONArray data = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/builder-server/messages.json")), StandardCharsets.UTF_8)).getJSONArray("messages");
        for (int i = 0; i < data.length(); i++) {
            messages.add(data.getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** What SwingVariable.SERVER_BASE_URL is set to. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public JSONObject message(String messageId) {
        for (JSONObject message : messages) {
            if (messageId.equals(message.optString("messageId"))) return message;
        }
        return null;
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        int status = 200;
        try {
            // the app joins "/path" onto a base ending in "/": take the double slash as one
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/");
            Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
            params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            answer = path.startsWith(API_PREFIX) ? answer(path.substring(API_PREFIX.length()), params) : null;
            if (answer == null) {
                status = 404;
                answer = new JSONObject().put("success", false).put("reason", "NotFound");
            }
        } catch (JSONException | RuntimeException e) {
            status = 400;
            answer = new JSONObject();
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public JSONObject answer(String call, Map<String, String> params) throws JSONException {
        switch (call) {
            case "webview/notification-list":
                return notificationList(params);
            case "notify/update-receive-message-webview": {
                JSONObject message = message(params.get("messageId"));
                if (message == null || !message.optString("receiveId").equals(params.get("receiveId"))) {
                    return new JSONObject().put("success", false);
                }
                message.put("readDatetime", System.currentTimeMillis());
                return new JSONObject().put("success", true);
            }
            case "common/update-device-key":
                deviceKeys.put(params.get("uuid"), params.get("token"));
                return new JSONObject().put("success", true);
            case "user/join-client-user":
            case "webview/join-client-user-with-group":
                return join(params);
            case "user/login-client-user":
            case "webview/login-client-user-with-group":
                return login(params, call.endsWith("with-group"));
            default:
                return null;
        }
    }

    /** A page of the messages for user_id (a user's database id), or for devices without a user. */
    public JSONObject notificationList(Map<String, String> params) throws JSONException {
        String receiver = params.containsKey("user_id") ? params.get("user_id") : "";
        int pageNo = Integer.parseInt(params.get("pageNo"));
        int pageSize = Integer.parseInt(params.get("pageSize"));
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject message : messages) {
            if (receiver.equals(message.optString("receiver"))) mine.add(message);
        }
        JSONArray page = new JSONArray();
        for (int i = (pageNo - 1) * pageSize; i >= 0 && i < Math.min(mine.size(), pageNo * pageSize); i++) {
            JSONObject message = mine.get(i);
            page.put(new JSONObject()
                    .put("messageId", message.get("messageId"))
                    .put("receiveId", message.get("receiveId"))
                    .put("messageTitle", message.get("messageTitle"))
                    .put("messageContent", message.get("messageContent"))
                    .put("regiDatetime", message.get("regiDatetime"))
                    .put("readDatetime", message.opt("readDatetime"))
                    .put("messageMeta", message.getJSONObject("messageMeta").toString()));
        }
        return new JSONObject().put("data", page);
    }

    public JSONObject join(Map<String, String> params) throws JSONException {
        String userId = params.get("user_string_id");
        if (userId == null || userId.isEmpty()) {
            return new JSONObject().put("success", false).put("reason", "InvalidUserException");
        }
        if (users.containsKey(userId)) {
            return new JSONObject().put("success", false).put("reason", "UserExistException");
        }
        users.put(userId, new JSONObject()
                .put("userDbId", users.size() + 1)
                .put("userStringId", userId)
                .put("userName", params.get("user_name"))
                .put("password", params.get("password"))
                .put("group", params.get("group_name")));
        return new JSONObject().put("success", true);
    }

    public JSONObject login(Map<String, String> params, boolean withGroup) throws JSONException {
        JSONObject user = users.get(params.get("user_string_id"));
        boolean ok = user != null && user.optString("password").equals(params.get("password"))
                && (!withGroup || user.optString("group").equals(params.get("group_name")));
        if (!ok) {
            return new JSONObject().put("success", false);
        }
        return new JSONObject().put("success", true).put("user_info", new JSONObject()
                .put("userDbId", user.get("userDbId"))
                .put("userStringId", user.get("userStringId"))
                .put("userName", user.get("userName")));
    }

    public static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<String, String>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }
}
