/*
 * Part of the replacement server (see ReplacementServer): the S3 bucket UploadCenter writes to
 * (path-style https://host/<bucket>/<key>). The calls the S3 client of
 * TransferUtility makes: PUT of an object (its aws-chunked body decoded, the MD5 ETag it checks),
 * multipart upload (initiate, parts, complete, abort) and GET/HEAD. Writes need the access key the
 * publish options hand out (reverse(map_key) + hash); reads are public.
 */
package server;

import java.io.ByteArrayOutputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static server.ReplacementServer.Raw;

final class Files {
    private static final String ACCESS_KEY = new StringBuilder(Catalogue.MAP_KEY).reverse() + Catalogue.HASH;
    private final Map<String, byte[]> objects = new HashMap<>();
    private final Map<String, TreeMap<Integer, byte[]>> uploads = new HashMap<>();

    Files(ReplacementServer s) { }

    /** The bucket and key of a request for the bucket, or null when it is an API call. */
    private static String[] target(Req r) {
        if (r.path.startsWith(Catalogue.BUCKET + "/")) return new String[]{Catalogue.BUCKET, ReplacementServer.decode(r.path.substring(Catalogue.BUCKET.length() + 1))};
        return null;
    }

    boolean owns(Req r) { return target(r) != null; }

    synchronized boolean exists(String bucketKey) { return objects.containsKey(bucketKey); }

    synchronized Raw handle(Req r) throws Exception {
        String key = target(r)[1], name = Catalogue.BUCKET + "/" + key;
        boolean write = !r.method.equals("GET") && !r.method.equals("HEAD");
        if (write && !authorized(r)) return error(403, "AccessDenied", "Access Denied");
        String uploadId = r.p("uploadId");
        switch (r.method) {
            case "GET": case "HEAD": {
                byte[] b = objects.get(name);
                if (b == null) return error(404, "NoSuchKey", "The specified key does not exist.");
                String type = URLConnection.guessContentTypeFromName(key);
                return new Raw(200, type != null ? type : "application/octet-stream", b).header("ETag", etag(b));
            }
            case "PUT": {
                byte[] b = payload(r);
                if (uploadId != null) {
                    if (!uploads.containsKey(uploadId)) return error(404, "NoSuchUpload", "The upload does not exist.");
                    uploads.get(uploadId).put(r.i("partNumber", 1), b);
                } else objects.put(name, b);
                return new Raw(200, null, new byte[0]).header("ETag", etag(b));
            }
            case "POST": {
                if (r.has("uploads")) {
                    String id = ReplacementServer.random();
                    uploads.put(id, new TreeMap<>());
                    return xml("InitiateMultipartUploadResult", "<Bucket>" + Catalogue.BUCKET + "</Bucket><Key>" + ReplacementServer.esc(key)
                            + "</Key><UploadId>" + id + "</UploadId>");
                }
                // Joins every part stored for the upload in part-number order and ignores the part
                // list in the request body, unlike S3, which assembles only the listed parts and
                // checks their ETags; the ETag returned is the plain MD5 of the whole object,
                // where S3 gives an MD5 over the part digests with a "-<part count>" suffix.
                TreeMap<Integer, byte[]> parts = uploads.remove(uploadId);
                if (parts == null) return error(404, "NoSuchUpload", "The upload does not exist.");
                ByteArrayOutputStream all = new ByteArrayOutputStream();
                for (byte[] p : parts.values()) all.write(p);
                objects.put(name, all.toByteArray());
                return xml("CompleteMultipartUploadResult", "<Location>" + ReplacementServer.esc(r.base() + name) + "</Location><Bucket>"
                        + Catalogue.BUCKET + "</Bucket><Key>" + ReplacementServer.esc(key) + "</Key><ETag>" + etag(all.toByteArray()) + "</ETag>");
            }
            case "DELETE":
                // An unknown upload ID still gives 204 here, where S3 answers 404 NoSuchUpload.
                if (uploadId != null) uploads.remove(uploadId); else objects.remove(name);
                return new Raw(204, null, new byte[0]);
            default:
                return error(405, "MethodNotAllowed", "The specified method is not allowed.");
        }
    }

    /** Signature V4 ("Credential=<key>/...") or V2 ("AWS <key>:...") with the issued access key. */
    private static boolean authorized(Req r) {
        String auth = String.valueOf(r.header("Authorization"));
        Matcher m = Pattern.compile("Credential=([^/]+)/|^AWS ([^:]+):").matcher(auth);
        // Only the access key named in the header is compared and the signature itself is never
        // checked, unlike S3, which rejects a request whose signature does not match.
        return m.find() && ACCESS_KEY.equals(m.group(1) != null ? m.group(1) : m.group(2));
    }

    /** The object bytes; the SDK signs PUTs as aws-chunked: "<hex size>;chunk-signature=...\r\n<data>\r\n"... */
    private static byte[] payload(Req r) {
        String sha = String.valueOf(r.header("x-amz-content-sha256"));
        if (!sha.startsWith("STREAMING-") && !String.valueOf(r.header("Content-Encoding")).contains("aws-chunked")) return r.body;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < r.body.length) {
            int eol = i;
            while (eol + 1 < r.body.length && !(r.body[eol] == '\r' && r.body[eol + 1] == '\n')) eol++;
            String head = new String(r.body, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(r.body, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String etag(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder("\"");
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
        return sb.append('"').toString();
    }

    private static Raw xml(String root, String inner) {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + " xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\">" + inner + "</" + root + ">";
        return new Raw(200, "application/xml", body.getBytes(StandardCharsets.UTF_8));
    }

    private static Raw error(int status, String code, String message) {
        String body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + code + "</Code><Message>" + message
                + "</Message><RequestId>0</RequestId></Error>";
        return new Raw(status, "application/xml", body.getBytes(StandardCharsets.UTF_8));
    }
}
