/*
 * Stand-in S3 server for local runs and tests, not part of the project: an in-memory, versioned
 * object store speaking the S3 REST protocol with path-style URLs (http://host:port/bucket/key).
 * Every bucket is versioned and is created on first use. It serves only what the project's S3
 * store calls: PutObject, GetObject (latest version), DeleteObjects (POST ?delete: with a
 * VersionId that version is removed for good, without one a delete marker is added),
 * ListObjectsV2 and ListObjectVersions (?versions), by prefix. Signatures are not checked.
 *
 * Run with: java stubs/S3Server.java [port]   (default port 9000)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class S3Server {
    /** One version of an object; a delete marker has no data. */
    static final class Version {
        final String versionId = UUID.randomUUID().toString().replace("-", "");
        final byte[] data;
        final Instant lastModified = Instant.now();

        Version(byte[] data) {
            this.data = data;
        }

        boolean isDeleteMarker() {
            return data == null;
        }

        String etag() throws Exception {
            StringBuilder hex = new StringBuilder("\"");
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", b));
            return hex.append('"').toString();
        }
    }

    /** bucket -> key -> versions, oldest first. */
    private final Map<String, TreeMap<String, List<Version>>> buckets = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        S3Server s3 = new S3Server();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                s3.handle(exchange);
            } catch (Exception e) {
                reply(exchange, 500, error("InternalError", String.valueOf(e)));
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("S3 stand-in listening on 127.0.0.1:" + port);
    }

    private synchronized void handle(HttpExchange exchange) throws Exception {
        String path = decode(exchange.getRequestURI().getRawPath()).substring(1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        int slash = path.indexOf('/');
        String bucketName = slash < 0 ? path : path.substring(0, slash);
        String key = slash < 0 ? "" : path.substring(slash + 1);
        TreeMap<String, List<Version>> bucket = buckets.computeIfAbsent(bucketName, b -> new TreeMap<>());
        String method = exchange.getRequestMethod();

        if (method.equals("PUT") && !key.isEmpty()) {
            Version version = new Version(body(exchange));
            bucket.computeIfAbsent(key, k -> new ArrayList<>()).add(version);
            exchange.getResponseHeaders().add("ETag", version.etag());
            exchange.getResponseHeaders().add("x-amz-version-id", version.versionId);
            reply(exchange, 200, null);
        } else if (method.equals("GET") && !key.isEmpty()) {
            List<Version> versions = bucket.get(key);
            Version found = versions == null ? null : versions.get(versions.size() - 1);
            // S3 also sets an x-amz-delete-marker header when the latest version is a marker; this
            // stub sends only the 404 error body.
            if (found == null || found.isDeleteMarker()) {
                reply(exchange, 404, error("NoSuchKey", "The specified key does not exist: " + key));
                return;
            }
            exchange.getResponseHeaders().add("ETag", found.etag());
            exchange.getResponseHeaders().add("x-amz-version-id", found.versionId);
            exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
            reply(exchange, 200, found.data);
        } else if (method.equals("POST") && query.containsKey("delete")) {
            reply(exchange, 200, deleteObjects(bucket, body(exchange)));
        } else if (method.equals("GET") && query.containsKey("versions")) {
            // Only prefix is read. Key and version markers and max-keys are ignored, and every
            // version comes back in one page, whereas S3 pages at 1000.
            reply(exchange, 200, listVersions(bucketName, bucket, query.getOrDefault("prefix", "")));
        } else if (method.equals("GET")) {
            // delimiter, max-keys, start-after and continuation-token are ignored here, unlike S3,
            // which honours each of them.
            reply(exchange, 200, listObjects(bucketName, bucket, query.getOrDefault("prefix", "")));
        } else {
            reply(exchange, 501, error("NotImplemented", method + " " + exchange.getRequestURI()));
        }
    }

    private byte[] deleteObjects(TreeMap<String, List<Version>> bucket, byte[] body) throws Exception {
        NodeList objects = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(body)).getElementsByTagName("Object");
        StringBuilder xml = new StringBuilder("<DeleteResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">");
        for (int i = 0; i < objects.getLength(); i++) {
            Element object = (Element) objects.item(i);
            String key = text(object, "Key");
            String versionId = text(object, "VersionId");
            // Every object is reported under Deleted even when the request sets Quiet, which S3
            // answers with errors only.
            xml.append("<Deleted>").append(element("Key", key));
            if (versionId != null) {
                List<Version> versions = bucket.get(key);
                if (versions != null) {
                    versions.removeIf(v -> v.versionId.equals(versionId));
                    if (versions.isEmpty()) bucket.remove(key);
                }
                xml.append(element("VersionId", versionId));
            } else {
                Version marker = new Version(null);
                bucket.computeIfAbsent(key, k -> new ArrayList<>()).add(marker);
                xml.append(element("DeleteMarker", "true")).append(element("DeleteMarkerVersionId", marker.versionId));
            }
            xml.append("</Deleted>");
        }
        return xml.append("</DeleteResult>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] listObjects(String bucketName, TreeMap<String, List<Version>> bucket, String prefix) throws Exception {
        StringBuilder contents = new StringBuilder();
        int count = 0;
        for (Map.Entry<String, List<Version>> entry : bucket.tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) break;
            Version latest = entry.getValue().get(entry.getValue().size() - 1);
            if (latest.isDeleteMarker()) continue;
            count++;
            contents.append("<Contents>").append(element("Key", entry.getKey()))
                .append(element("LastModified", latest.lastModified.toString()))
                .append(element("ETag", latest.etag())).append(element("Size", String.valueOf(latest.data.length)))
                .append(element("StorageClass", "STANDARD")).append("</Contents>");
        }
        // All matching keys are returned with IsTruncated false, while S3 stops at MaxKeys and
        // returns a continuation token.
        return ("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" + element("Name", bucketName)
            + element("Prefix", prefix) + element("KeyCount", String.valueOf(count)) + element("MaxKeys", "1000")
            + element("IsTruncated", "false") + contents + "</ListBucketResult>").getBytes(StandardCharsets.UTF_8);
    }

    private byte[] listVersions(String bucketName, TreeMap<String, List<Version>> bucket, String prefix) throws Exception {
        StringBuilder entries = new StringBuilder();
        for (Map.Entry<String, List<Version>> entry : bucket.tailMap(prefix).entrySet()) {
            if (!entry.getKey().startsWith(prefix)) break;
            List<Version> versions = entry.getValue();
            // newest first, as S3 lists them
            for (int i = versions.size() - 1; i >= 0; i--) {
                Version v = versions.get(i);
                String tag = v.isDeleteMarker() ? "DeleteMarker" : "Version";
                entries.append('<').append(tag).append('>').append(element("Key", entry.getKey()))
                    .append(element("VersionId", v.versionId))
                    .append(element("IsLatest", String.valueOf(i == versions.size() - 1)))
                    .append(element("LastModified", v.lastModified.toString()));
                if (!v.isDeleteMarker()) {
                    entries.append(element("ETag", v.etag())).append(element("Size", String.valueOf(v.data.length)))
                        .append(element("StorageClass", "STANDARD"));
                }
                entries.append("</").append(tag).append('>');
            }
        }
        return ("<ListVersionsResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" + element("Name", bucketName)
            + element("Prefix", prefix) + element("MaxKeys", "1000") + element("IsTruncated", "false")
            + entries + "</ListVersionsResult>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The request body, with an aws-chunked encoding ("size;ext\r\ndata\r\n" chunks, then a zero
     * chunk and trailing headers such as a checksum) removed.
     */
    private static byte[] body(HttpExchange exchange) throws IOException {
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String encoding = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Encoding"));
        String sha = String.valueOf(exchange.getRequestHeaders().getFirst("x-amz-content-sha256"));
        if (!encoding.contains("aws-chunked") && !sha.startsWith("STREAMING")) {
            return raw;
        }
        java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int lineEnd = indexOfCrlf(raw, pos);
            String header = new String(raw, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            pos = lineEnd + 2;
            if (size == 0) return data.toByteArray();
            data.write(raw, pos, size);
            pos += size + 2;
        }
    }

    private static int indexOfCrlf(byte[] raw, int from) {
        for (int i = from; i < raw.length - 1; i++) {
            if (raw[i] == '\r' && raw[i + 1] == '\n') return i;
        }
        throw new IllegalArgumentException("Malformed aws-chunked body");
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body != null && exchange.getResponseHeaders().getFirst("Content-Type") == null) {
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] error(String code, String message) {
        return ("<Error>" + element("Code", code) + element("Message", message) + "</Error>").getBytes(StandardCharsets.UTF_8);
    }

    private static String element(String name, String value) {
        String escaped = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + name + ">" + escaped + "</" + name + ">";
    }

    private static String text(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String decode(String raw) {
        return URLDecoder.decode(raw.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery == null) return query;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return query;
    }
}
