/*
 * Serves object-storage requests over a local HTTP server, stores uploaded bodies as files under a
 * root folder and issues tokens that later uploads must carry.
 */
package oss;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the cloud object storage and its token service, which can't be reached here: a
 * plain JDK HTTP server on 127.0.0.1 port 80 (the OSS SDK lists buckets on port 80 whatever the
 * endpoint says). GET /portal/oss/stsToken issues a fresh token; PUT /bucket/key, signed with an
 * issued token, stores the body under root/bucket/key; GET / lists the buckets held under root.
 */
public class OssServer {
    public static final String LOCATION = "oss-local";
    private final File root;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final HttpServer server;

    public OssServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The stored object, or a file that does not exist. */
    public File object(String bucket, String key) {
        return new File(new File(root, bucket), key);
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8.name());
        String method = ex.getRequestMethod();
        if (method.equals("GET") && path.endsWith("/stsToken")) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            reply(ex, 200, "{\"StatusCode\":200,\"AccessKeyId\":\"STS." + UUID.randomUUID()
                    + "\",\"AccessKeySecret\":\"" + UUID.randomUUID() + "\",\"SecurityToken\":\"" + token
                    + "\",\"Expiration\":\"" + Instant.now().plusSeconds(3600).truncatedTo(ChronoUnit.SECONDS) + "\"}");
        } else if (method.equals("PUT") && path.indexOf('/', 1) > 0) {
            // Checks only that the security token was issued here, unlike the real OSS service,
            // which also verifies the request signature and access key.
            if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("x-oss-security-token")))) {
                reply(ex, 403, "");
                return;
            }
            File file = object(path.substring(1, path.indexOf('/', 1)), path.substring(path.indexOf('/', 1) + 1));
            file.getParentFile().mkdirs();
            Files.copy(ex.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ex.getResponseHeaders().add("ETag", "\"" + file.length() + "\"");
            reply(ex, 200, "");
        } else if (method.equals("GET") && path.equals("/")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><ListAllMyBucketsResult><Buckets>");
            File[] buckets = root.listFiles(File::isDirectory);
            for (File bucket : buckets == null ? new File[0] : buckets) {
                xml.append("<Bucket><Name>").append(bucket.getName()).append("</Name><Location>")
                        .append(LOCATION).append("</Location></Bucket>");
            }
            reply(ex, 200, xml.append("</Buckets></ListAllMyBucketsResult>").toString());
        } else {
            reply(ex, 404, "");
        }
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
