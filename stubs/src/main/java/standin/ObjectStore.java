// Stand-in of an S3-compatible object store (outside server), on loopback: path-style requests of the S3 client
// (bucket ACL as the bucket check, object GET) answered from a folder, one sub-folder per bucket.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.codec.digest.DigestUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ObjectStore implements AutoCloseable {
    private final HttpServer server;
    private final Path root;

    private ObjectStore(Path root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Serves the folder: its sub-folders are the buckets, their files the objects. */
    public static ObjectStore start(Path root) {
        try {
            return new ObjectStore(root);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /**
     * No request signature or credentials are checked here, so unsigned calls succeed, whereas S3
     * answers them with 403 AccessDenied.
     */
    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceFirst("^/+", "");
        int slash = path.indexOf('/');
        String bucket = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        Path dir = root.resolve(bucket).normalize();
        if (bucket.isEmpty() || !dir.startsWith(root) || !Files.isDirectory(dir)) {
            error(ex, 404, "NoSuchBucket");
        } else if (key.isEmpty()) {
            byte[] acl = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AccessControlPolicy xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">"
                    + "<Owner><ID>standin</ID><DisplayName>standin</DisplayName></Owner><AccessControlList></AccessControlList>"
                    + "</AccessControlPolicy>").getBytes(StandardCharsets.UTF_8);
            send(ex, 200, acl, "application/xml");
        } else {
            Path file = dir.resolve(key).normalize();
            if (!file.startsWith(dir) || !Files.isRegularFile(file)) {
                error(ex, 404, "NoSuchKey");
                return;
            }
            byte[] content = Files.readAllBytes(file);
            ex.getResponseHeaders().set("ETag", "\"" + DigestUtils.md5Hex(content) + "\"");
            send(ex, 200, content, "application/octet-stream");
        }
    }

    private static void error(HttpExchange ex, int status, String code) throws IOException {
        send(ex, status, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + code
                + "</Message></Error>").getBytes(StandardCharsets.UTF_8), "application/xml");
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }
}
