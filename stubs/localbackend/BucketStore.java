// Local stand-in for the app's backend (bucket store): the path-style subset of the S3 API that the
// AWS Android S3 SDK sends for putObject, getObject, getObjectMetadata, deleteObject and listObjects,
// served under /s3/<bucket>/<key>. Objects live in memory; request signatures are not checked.
package localbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

final class BucketStore implements HttpHandler {
    static final String PREFIX = "/s3";

    /** One stored object. */
    static final class StoredObject {
        final byte[] data;
        final String contentType;
        final String etag;
        final long lastModified;
        final Map<String, String> userMetadata;

        StoredObject(byte[] data, String contentType, Map<String, String> userMetadata) {
            this.data = data;
            this.contentType = contentType == null ? "binary/octet-stream" : contentType;
            this.etag = DigestUtils.md5Hex(data);
            this.lastModified = System.currentTimeMillis();
            this.userMetadata = userMetadata;
        }
    }

    /** "bucket/key" to object, sorted as S3 lists keys. Guarded by this. */
    private final TreeMap<String, StoredObject> objects = new TreeMap<>();

    synchronized StoredObject get(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    synchronized void put(String bucket, String key, StoredObject object) {
        objects.put(bucket + "/" + key, object);
    }

    synchronized void clear() {
        objects.clear();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
            while (path.startsWith("/")) {
                path = path.substring(1);
            }
            int slash = path.indexOf('/');
            String bucket = slash < 0 ? path : path.substring(0, slash);
            String key = slash < 0 ? "" : path.substring(slash + 1);
            Map<String, String> query = RestApi.query(exchange.getRequestURI().getRawQuery());
            String method = exchange.getRequestMethod();
            if (bucket.isEmpty()) {
                error(exchange, 400, "InvalidBucketName", "No bucket in " + exchange.getRequestURI(), key);
            } else if (key.isEmpty()) {
                if ("GET".equals(method) && query.containsKey("location")) {
                    // The reply is always an empty LocationConstraint, which S3 gives only for
                    // buckets in us-east-1; for buckets in other regions S3 names the region.
                    RestApi.send(exchange, 200, "application/xml", xmlHeader()
                            + "<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"/>");
                } else if ("GET".equals(method)) {
                    list(exchange, bucket, query);
                } else if ("PUT".equals(method) || "HEAD".equals(method)) {
                    IOUtils.toByteArray(exchange.getRequestBody()); // read and discarded
                    // Buckets exist as soon as they are named.
                    RestApi.send(exchange, 200, null, "");
                } else {
                    error(exchange, 405, "MethodNotAllowed", method + " on a bucket", key);
                }
            } else {
                switch (method) {
                    case "PUT":
                        putObject(exchange, bucket, key);
                        break;
                    case "GET":
                    case "HEAD":
                        getObject(exchange, bucket, key, "HEAD".equals(method));
                        break;
                    case "DELETE":
                        synchronized (this) {
                            objects.remove(bucket + "/" + key);
                        }
                        RestApi.send(exchange, 204, null, "");
                        break;
                    default:
                        error(exchange, 405, "MethodNotAllowed", method + " on an object", key);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void putObject(HttpExchange exchange, String bucket, String key) throws IOException {
        if (exchange.getRequestHeaders().getFirst("x-amz-copy-source") != null) {
            // A copy request gets 501 here, while S3 copies the named source object into this key.
            error(exchange, 501, "NotImplemented", "copyObject is not served here", key);
            return;
        }
        byte[] body = IOUtils.toByteArray(exchange.getRequestBody());
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = exchange.getRequestHeaders().getFirst("Content-Encoding");
        if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
            body = decodeAwsChunked(body);
        }
        Map<String, String> metadata = new TreeMap<>();
        for (Map.Entry<String, java.util.List<String>> header : exchange.getRequestHeaders().entrySet()) {
            String name = header.getKey().toLowerCase(Locale.US);
            if (name.startsWith("x-amz-meta-") && !header.getValue().isEmpty()) {
                metadata.put(name.substring("x-amz-meta-".length()), header.getValue().get(0));
            }
        }
        StoredObject object = new StoredObject(body, exchange.getRequestHeaders().getFirst("Content-Type"), metadata);
        put(bucket, key, object);
        exchange.getResponseHeaders().set("ETag", "\"" + object.etag + "\"");
        RestApi.send(exchange, 200, null, "");
    }

    private void getObject(HttpExchange exchange, String bucket, String key, boolean headOnly) throws IOException {
        StoredObject object = get(bucket, key);
        if (object == null) {
            if (headOnly) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                error(exchange, 404, "NoSuchKey", "The specified key does not exist.", key);
            }
            return;
        }
        exchange.getResponseHeaders().set("ETag", "\"" + object.etag + "\"");
        exchange.getResponseHeaders().set("Last-Modified", httpDate(object.lastModified));
        exchange.getResponseHeaders().set("Content-Type", object.contentType);
        // Accept-Ranges is announced, but a Range header is ignored and the whole object is sent
        // with 200. S3 answers a range request with 206 and only the bytes asked for.
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        for (Map.Entry<String, String> meta : object.userMetadata.entrySet()) {
            exchange.getResponseHeaders().set("x-amz-meta-" + meta.getKey(), meta.getValue());
        }
        if (headOnly) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(object.data.length));
            exchange.sendResponseHeaders(200, -1);
        } else {
            RestApi.sendBytes(exchange, 200, object.data);
        }
    }

    /** ListObjects (version 1, and version 2 when list-type=2 is asked for). */
    private void list(HttpExchange exchange, String bucket, Map<String, String> query) throws IOException {
        boolean v2 = "2".equals(query.get("list-type"));
        // A delimiter parameter is ignored, so no CommonPrefixes are returned and keys under
        // deeper "folders" are listed flat, unlike S3, which groups them.
        String prefix = query.getOrDefault("prefix", "");
        // The continuation token handed out below is simply the last key listed, and it is read
        // back here as a start-after key. S3's tokens are opaque and are not keys.
        String after = v2 ? query.getOrDefault("continuation-token", query.getOrDefault("start-after", "")) : query.getOrDefault("marker", "");
        int maxKeys = 1000;
        try {
            if (query.containsKey("max-keys")) {
                maxKeys = Math.max(0, Integer.parseInt(query.get("max-keys")));
            }
        } catch (NumberFormatException ignored) {
        }
        boolean urlEncoded = "url".equals(query.get("encoding-type"));
        StringBuilder contents = new StringBuilder();
        int count = 0;
        boolean truncated = false;
        String last = null;
        synchronized (this) {
            String start = bucket + "/";
            for (Map.Entry<String, StoredObject> entry : objects.tailMap(start, true).entrySet()) {
                if (!entry.getKey().startsWith(start)) {
                    break;
                }
                String key = entry.getKey().substring(start.length());
                if (!key.startsWith(prefix) || (!after.isEmpty() && key.compareTo(after) <= 0)) {
                    continue;
                }
                if (count == maxKeys) {
                    truncated = true;
                    break;
                }
                StoredObject object = entry.getValue();
                contents.append("<Contents><Key>").append(xml(urlEncoded ? urlEncode(key) : key)).append("</Key>")
                        .append("<LastModified>").append(isoDate(object.lastModified)).append("</LastModified>")
                        .append("<ETag>&quot;").append(object.etag).append("&quot;</ETag>")
                        .append("<Size>").append(object.data.length).append("</Size>")
                        .append("<StorageClass>STANDARD</StorageClass></Contents>");
                last = key;
                count++;
            }
        }
        StringBuilder body = new StringBuilder(xmlHeader())
                .append("<ListBucketResult xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">")
                .append("<Name>").append(xml(bucket)).append("</Name>")
                .append("<Prefix>").append(xml(urlEncoded ? urlEncode(prefix) : prefix)).append("</Prefix>");
        if (v2) {
            body.append("<KeyCount>").append(count).append("</KeyCount>");
            if (truncated) {
                body.append("<NextContinuationToken>").append(xml(last)).append("</NextContinuationToken>");
            }
        } else {
            body.append("<Marker>").append(xml(after)).append("</Marker>");
            if (truncated) {
                // NextMarker is sent on every truncated version 1 list here, while S3 sends it
                // only when the request gave a delimiter.
                body.append("<NextMarker>").append(xml(urlEncoded ? urlEncode(last) : last)).append("</NextMarker>");
            }
        }
        if (urlEncoded) {
            body.append("<EncodingType>url</EncodingType>");
        }
        body.append("<MaxKeys>").append(maxKeys).append("</MaxKeys>")
                .append("<IsTruncated>").append(truncated).append("</IsTruncated>")
                .append(contents)
                .append("</ListBucketResult>");
        RestApi.send(exchange, 200, "application/xml", body.toString());
    }

    private static void error(HttpExchange exchange, int status, String code, String message, String key) throws IOException {
        RestApi.send(exchange, status, "application/xml", xmlHeader() + "<Error><Code>" + code + "</Code><Message>"
                + xml(message) + "</Message><Key>" + xml(key) + "</Key><RequestId>" + UUID.randomUUID()
                + "</RequestId></Error>");
    }

    /**
     * The body of a SigV4 streaming upload: chunks of "hex-size;chunk-signature=...\r\n",
     * the data and "\r\n", ending with a chunk of size 0.
     */
    static byte[] decodeAwsChunked(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length);
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = indexOfCrlf(body, pos);
            if (lineEnd < 0) {
                throw new IllegalArgumentException("bad aws-chunked body");
            }
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int semicolon = header.indexOf(';');
            int size = Integer.parseInt((semicolon < 0 ? header : header.substring(0, semicolon)).trim(), 16);
            pos = lineEnd + 2;
            if (size == 0) {
                break;
            }
            out.write(body, pos, size);
            pos += size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrlf(byte[] data, int from) {
        for (int i = from; i + 1 < data.length; i++) {
            if (data[i] == '\r' && data[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static String httpDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(new Date(millis));
    }

    private static String isoDate(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String xmlHeader() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    }

    private static String xml(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("%2F", "/");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
