// Stand-in of the outside systems the integration part talks to over HTTP, on loopback: an integrated source
// system with its own records (auth, count, list, download, status push, SOAP, plain GET) and the status-push
// endpoint of the source accounting system (app token, login, record status). Tests start it and point the
// rows the code reads (eafc_im_system ip/port, eafc_im_ds paths, should_api_* settings) at it.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class SourceSystem implements AutoCloseable {
    private final HttpServer server;
    /** The records the list interface pages through; a record with "period" is listed for that period only. */
    public final List<JSONObject> records = new CopyOnWriteArrayList<>();
    /** File name -> content, for the download interface and the /files/ URLs. */
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Each request received: "METHOD path body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The bodies posted to the status interfaces. */
    public final List<JSONObject> pushed = new CopyOnWriteArrayList<>();
    private volatile String token;
    /** While set, a list call waits (at most 20 s) for it to open: a test holds the source in mid-call. */
    public volatile java.util.concurrent.CountDownLatch hold;

    private SourceSystem() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SourceSystem start() {
        try {
            return new SourceSystem();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String host() {
        return "127.0.0.1";
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The URL the system serves a file under. */
    public String fileUrl(String name) {
        return "http://" + host() + ":" + port() + "/files/" + name;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
        try {
            if (path.startsWith("/files/")) {
                byte[] content = files.get(path.substring("/files/".length()));
                reply(ex, content == null ? 404 : 200, content == null ? new byte[0] : content, "application/octet-stream");
            } else if (path.endsWith("/soap")) {
                soap(ex, body);
            } else if ("GET".equals(ex.getRequestMethod())) {
                JSONObject answer = new JSONObject(true);
                answer.put("errcode", "0000");
                answer.put("query", query);
                json(ex, answer);
            } else {
                post(ex, path, query, body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
            }
        } catch (RuntimeException e) {
            reply(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    private void post(HttpExchange ex, String path, String query, JSONObject req) throws IOException {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", "0000");
        if (path.endsWith("/auth")) {
            token = UUID.randomUUID().toString();
            answer.put("accessToken", token);
            answer.put("expiresTime", 7200);
        } else if (path.endsWith("/api/getAppToken.do")) {
            answer.put("state", "success");
            answer.put("data", new JSONObject().fluentPut("app_token", UUID.randomUUID().toString()));
        } else if (path.endsWith("/api/login.do")) {
            token = UUID.randomUUID().toString();
            answer.put("state", "success");
            answer.put("data", new JSONObject().fluentPut("access_token", token));
        } else if (!authorized(req, query)) {
            answer.put("errcode", "401");
            answer.put("description", "invalid token");
            reply(ex, 401, answer.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
            return;
        } else if (path.endsWith("/count")) {
            answer.put("data", of(req).size());
        } else if (path.endsWith("/list")) {
            if (hold != null) {
                try {
                    hold.await(20, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            int page = req.getIntValue("currentPage") <= 0 ? 1 : req.getIntValue("currentPage");
            int size = req.getIntValue("pageSize") <= 0 ? 100 : req.getIntValue("pageSize");
            List<JSONObject> all = of(req);
            answer.put("data", new JSONArray(new ArrayList<>(all.subList(Math.min(all.size(), (page - 1) * size),
                    Math.min(all.size(), page * size)))));
        } else if (path.endsWith("/download")) {
            byte[] content = files.get(req.getString("fileName"));
            reply(ex, content == null ? 404 : 200, content == null ? new byte[0] : content, "application/octet-stream");
            return;
        } else if (path.endsWith("/status")) {
            pushed.add(req);
        } else {
            reply(ex, 404, new byte[0], "text/plain");
            return;
        }
        json(ex, answer);
    }

    /** The records of the requested period (all where none is asked). */
    private List<JSONObject> of(JSONObject req) {
        String period = req.getString("period");
        return records.stream().filter(r -> period == null || r.getString("period") == null || period.equals(r.getString("period")))
                .collect(Collectors.toList());
    }

    /** Once a token was issued, data calls must bring it (body "accessToken", or the URL's access_token/token). */
    private boolean authorized(JSONObject req, String query) {
        if (token == null) {
            return true;
        }
        return token.equals(req.getString("accessToken"))
                || (query != null && (query.contains("token=" + token)));
    }

    /** A SOAP call: the answer's Body holds the JSON text of what the list interface would answer. */
    private void soap(HttpExchange ex, String body) throws IOException {
        JSONObject req = new JSONObject();
        Matcher m = Pattern.compile("<(\\w+)>([^<]*)</\\1>").matcher(body);
        while (m.find()) {
            req.put(m.group(1), m.group(2));
        }
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", "0000");
        answer.put("data", new JSONArray(new ArrayList<>(of(req))));
        String ns = body.contains("http://schemas.xmlsoap.org/soap/envelope/") ? "http://schemas.xmlsoap.org/soap/envelope/"
                : "http://www.w3.org/2003/05/soap-envelope";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ns + "\"><soap:Header/><soap:Body>"
                + answer.toJSONString().replace("&", "&amp;").replace("<", "&lt;") + "</soap:Body></soap:Envelope>";
        reply(ex, 200, xml.getBytes(StandardCharsets.UTF_8), "text/xml");
    }

    private static void json(HttpExchange ex, JSONObject answer) throws IOException {
        reply(ex, 200, answer.toJSONString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
