package crm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the CRM server, which can't be had here: a small HTTP server on this machine for
 * the app's call sync. It knows the accounts given when it starts (login:password:employee name),
 * issues and checks sessions, keeps the push key each phone gives, prints every call it receives
 * and keeps the recordings in a folder.
 *
 * Requests are POSTs with the fields in the query string: /callsync/auth (login, pass_hash: MD5
 * of the password in hex, push_key), /callsync/logout (session_id), /callsync/status (session_id,
 * push_key) and /callsync/call (session_id, date, phone, local_phone, type, duration; the body
 * is the recording, if any). Each answers {"status":"ok",...} or {"status":"error","message":...}.
 *
 * Run: java -cp target/classes crm.CrmServer PORT RECORDS_FOLDER login:password:Name ...
 */
public class CrmServer {
    private final HttpServer server;
    private final File recordsFolder;
    // логин -> {пароль, сотрудник}
    private final Map<String, String[]> accounts = new HashMap<>();
    /** Open sessions: session id to login. */
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** Push keys the phones gave: login to key. */
    public final Map<String, String> pushKeys = new ConcurrentHashMap<>();
    /** Every call received: its fields, the login and "record", the kept file's name or "". */
    public final List<Map<String, String>> calls = new CopyOnWriteArrayList<>();

    public CrmServer(int port, File recordsFolder, String... accounts) throws IOException {
        for (String account : accounts) {
            String[] parts = account.split(":", 3);
            this.accounts.put(parts[0], new String[]{parts[1], parts[2]});
        }
        this.recordsFolder = recordsFolder;
        recordsFolder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/callsync/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            fields.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
        }
        String method = exchange.getRequestURI().getPath().substring("/callsync/".length());
        String login = sessions.get(fields.getOrDefault("session_id", ""));
        String answer;
        if (method.equals("auth")) {
            answer = auth(fields);
        } else if (login == null) {
            answer = error("Сессия не найдена, войдите заново");
        } else if (method.equals("logout")) {
            sessions.remove(fields.get("session_id"));
            System.out.println("Выход: " + login);
            answer = "{\"status\":\"ok\"}";
        } else if (method.equals("status")) {
            keepPushKey(login, fields.get("push_key"));
            answer = "{\"status\":\"ok\"}";
        } else if (method.equals("call")) {
            answer = call(login, fields, exchange.getRequestBody());
        } else {
            answer = error("Неизвестный запрос: " + method);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String auth(Map<String, String> fields) {
        String login = fields.getOrDefault("login", "");
        String[] account = accounts.get(login);
        if (account == null || !md5(account[0]).equals(fields.get("pass_hash"))) {
            return error("Неверный логин или пароль");
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, login);
        keepPushKey(login, fields.get("push_key"));
        System.out.println("Вход: " + login);
        return "{\"status\":\"ok\",\"session_id\":" + quote(session) + ",\"userInfo\":" + quote(account[1]) + "}";
    }

    private void keepPushKey(String login, String pushKey) {
        if (pushKey != null && !pushKey.isEmpty()) {
            pushKeys.put(login, pushKey);
        }
    }

    private String call(String login, Map<String, String> fields, InputStream body) throws IOException {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = body.read(buffer)) > 0) {
            record.write(buffer, 0, count);
        }
        Map<String, String> call = new TreeMap<>(fields);
        call.remove("session_id");
        call.put("login", login);
        call.put("record", "");
        if (record.size() > 0) {
            String name = login + "_" + fields.get("date") + "_" + fields.get("phone") + ".3gp";
            try (FileOutputStream out = new FileOutputStream(new File(recordsFolder, name))) {
                record.writeTo(out);
            }
            call.put("record", name);
        }
        calls.add(call);
        System.out.println("Звонок: " + call);
        return "{\"status\":\"ok\"}";
    }

    private static String error(String message) {
        return "{\"status\":\"error\",\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("Usage: CrmServer PORT RECORDS_FOLDER login:password:Name ...");
            return;
        }
        String[] accounts = new String[args.length - 2];
        System.arraycopy(args, 2, accounts, 0, accounts.length);
        CrmServer server = new CrmServer(Integer.parseInt(args[0]), new File(args[1]), accounts);
        System.out.println("CRM replacement on http://localhost:" + server.getPort());
    }
}
