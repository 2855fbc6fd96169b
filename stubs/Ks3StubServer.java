/*
 * Stand-in for the KS3 object storage service, for tests and tries on a machine that cannot reach
 * the real service. It is not part of the program: it answers the requests that the KS3 Java SDK
 * sends for the commands of ks3util, and keeps real data under --data DIR.
 *
 *   java stubs/Ks3StubServer.java --port P --data DIR --ak AK --sk SK --region BEIJING
 *
 * Each subdirectory of DIR present at start is a bucket (folders whose name starts with "." are its
 * own bookkeeping). Buckets are addressed virtual-host style, Host "<bucket>.localhost:P". The
 * access key is checked (header "Authorization: KSS AK:signature", or for a presigned URL the query
 * parameter AccessKeyId or KSSAccessKeyId); the signature itself is not checked. A request without
 * either is anonymous and may only read an object whose ACL is public-read. --sk is accepted for
 * symmetry and not used. It speaks HTTP/1.1 over plain sockets (JDK only) so that reply header names
 * keep their case, as the SDK reads some of them case-sensitively (x-kss-bucket-type).
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Ks3StubServer {
    private static final String ALL_USERS = "http://acs.ksyun.com/groups/global/AllUsers";
    private static final Object LOCK = new Object();

    private final File data;
    private final String ak;
    private final String region;

    private Ks3StubServer(File data, String ak, String region) {
        this.data = data;
        this.ak = ak;
        this.region = region;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            opts.put(args[i], args[i + 1]);
        }
        int port = Integer.parseInt(opts.getOrDefault("--port", "8080"));
        Ks3StubServer stub = new Ks3StubServer(new File(opts.getOrDefault("--data", "stub-data")),
                opts.getOrDefault("--ak", "AK"), opts.getOrDefault("--region", "BEIJING"));
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("Ks3StubServer listening on " + port);
        ExecutorService pool = Executors.newCachedThreadPool();
        while (true) {
            Socket socket = server.accept();
            pool.execute(() -> stub.serve(socket));
        }
    }

    /** Answers the requests of one connection until the client or a reply closes it. */
    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            HttpExchange exchange;
            while ((exchange = HttpExchange.read(in, out)) != null) {
                try {
                    handle(exchange);
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!exchange.sent) {
                        error(exchange, 500, "InternalError", String.valueOf(e));
                    }
                }
                if (!exchange.finish()) {
                    return;
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static class Req {
        String method;
        String bucket;
        String key;
        Map<String, String> query = new TreeMap<>();
        HttpExchange ex;

        String header(String name) {
            return ex.requestHeaders.getFirst(name);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.ex = ex;
        r.method = ex.method;
        String host = ex.requestHeaders.getFirst("Host");
        host = host == null ? "" : host.replaceAll(":\\d+$", "");
        r.bucket = host.endsWith(".localhost") ? host.substring(0, host.length() - ".localhost".length()) : null;
        String path = ex.uri.getPath();
        r.key = path.startsWith("/") ? path.substring(1) : path;
        String rawQuery = ex.uri.getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                r.query.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        String auth = r.header("Authorization");
        String keyId = auth != null ? auth.replaceFirst("^\\S+\\s+", "").replaceFirst(":.*$", "")
                : r.query.getOrDefault("KSSAccessKeyId", r.query.get("AccessKeyId"));
        if (keyId != null && !keyId.equals(ak)) {
            error(ex, 403, "InvalidAccessKeyId", "The access key Id you provided does not exist in our records.");
            return;
        }
        if (r.bucket == null) {
            if (keyId == null) {
                error(ex, 403, "AccessDenied", "Access Denied");
            } else {
                listBuckets(r);
            }
            return;
        }
        File bucketDir = new File(data, r.bucket);
        if (r.bucket.startsWith(".") || !bucketDir.isDirectory()) {
            error(ex, 404, "NoSuchBucket", "The specified bucket does not exist.");
            return;
        }
        if (keyId == null) {
            Properties meta = readMeta(r.bucket, r.key);
            boolean readable = meta != null && meta.getProperty("acl", "").startsWith("public-read")
                    && ("GET".equals(r.method) || "HEAD".equals(r.method)) && r.query.isEmpty();
            if (!readable) {
                error(ex, 403, "AccessDenied", "Access Denied");
                return;
            }
        }
        if (r.key.isEmpty()) {
            bucketRequest(r, bucketDir);
        } else {
            objectRequest(r);
        }
    }

    private void bucketRequest(Req r, File bucketDir) throws IOException {
        if ("HEAD".equals(r.method)) {
            r.ex.responseHeaders.set("x-kss-bucket-type", "NORMAL");
            r.ex.sendResponseHeaders(200, -1);
        } else if ("GET".equals(r.method) && r.query.containsKey("location")) {
            xml(r.ex, 200, "<LocationConstraint>" + region + "</LocationConstraint>");
        } else if ("GET".equals(r.method)) {
            listObjects(r);
        } else if ("DELETE".equals(r.method)) {
            synchronized (LOCK) {
                if (!keys(r.bucket).isEmpty()) {
                    error(r.ex, 409, "BucketNotEmpty", "The bucket you tried to delete is not empty.");
                    return;
                }
                deleteTree(bucketDir);
                deleteTree(metaDir(r.bucket));
            }
            r.ex.sendResponseHeaders(204, -1);
        } else {
            error(r.ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    private void objectRequest(Req r) throws IOException {
        String uploadId = r.query.get("uploadId");
        if ("POST".equals(r.method) && r.query.containsKey("uploads")) {
            initiateMultipart(r);
        } else if ("PUT".equals(r.method) && uploadId != null) {
            uploadPart(r, uploadId);
        } else if ("GET".equals(r.method) && uploadId != null) {
            listParts(r, uploadId);
        } else if ("POST".equals(r.method) && uploadId != null) {
            completeMultipart(r, uploadId);
        } else if ("DELETE".equals(r.method) && uploadId != null) {
            deleteTree(uploadDir(uploadId));
            r.ex.sendResponseHeaders(204, -1);
        } else if (r.query.containsKey("acl")) {
            objectAcl(r);
        } else if ("PUT".equals(r.method) && r.header("x-kss-copy-source") != null) {
            copyObject(r);
        } else if ("PUT".equals(r.method)) {
            putObject(r);
        } else if ("GET".equals(r.method) || "HEAD".equals(r.method)) {
            getObject(r);
        } else if ("DELETE".equals(r.method)) {
            synchronized (LOCK) {
                objectFile(r.bucket, r.key).delete();
                metaFile(r.bucket, r.key).delete();
            }
            r.ex.sendResponseHeaders(204, -1);
        } else {
            error(r.ex, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.");
        }
    }

    // ---------------------------------------------------------------- buckets and listings

    private void listBuckets(Req r) throws IOException {
        StringBuilder sb = new StringBuilder("<ListAllMyBucketsResult>").append(owner()).append("<Buckets>");
        File[] dirs = data.listFiles();
        TreeSet<String> names = new TreeSet<>();
        for (File dir : dirs == null ? new File[0] : dirs) {
            if (dir.isDirectory() && !dir.getName().startsWith(".")) {
                names.add(dir.getName());
            }
        }
        for (String name : names) {
            sb.append("<Bucket><CreationDate>").append(iso(new File(data, name).lastModified()))
                    .append("</CreationDate><Name>").append(esc(name)).append("</Name><Region>").append(region)
                    .append("</Region><Type>Normal</Type></Bucket>");
        }
        xml(r.ex, 200, sb.append("</Buckets></ListAllMyBucketsResult>").toString());
    }

    private void listObjects(Req r) throws IOException {
        String prefix = r.query.getOrDefault("prefix", "");
        String marker = r.query.getOrDefault("marker", "");
        String delimiter = r.query.getOrDefault("delimiter", "");
        int maxKeys = Integer.parseInt(r.query.getOrDefault("max-keys", "1000"));
        StringBuilder contents = new StringBuilder();
        TreeSet<String> commonPrefixes = new TreeSet<>();
        int count = 0;
        boolean truncated = false;
        String last = null;
        for (String key : keys(r.bucket)) {
            if (!key.startsWith(prefix) || key.compareTo(marker) <= 0) {
                continue;
            }
            int d = delimiter.isEmpty() ? -1 : key.indexOf(delimiter, prefix.length());
            String common = d < 0 ? null : key.substring(0, d + delimiter.length());
            if (common != null && commonPrefixes.contains(common)) {
                continue;
            }
            if (count == maxKeys) {
                truncated = true;
                break;
            }
            count++;
            last = key;
            if (common != null) {
                commonPrefixes.add(common);
                last = common;
                continue;
            }
            Properties meta = readMeta(r.bucket, key);
            contents.append("<Contents><Key>").append(esc(key)).append("</Key><LastModified>")
                    .append(iso(Long.parseLong(meta.getProperty("last-modified")))).append("</LastModified><ETag>\"")
                    .append(meta.getProperty("etag")).append("\"</ETag><Size>").append(objectFile(r.bucket, key).length())
                    .append("</Size>").append(owner()).append("<StorageClass>")
                    .append(meta.getProperty("storage-class", "STANDARD")).append("</StorageClass></Contents>");
        }
        StringBuilder sb = new StringBuilder("<ListBucketResult><Name>").append(esc(r.bucket)).append("</Name><Prefix>")
                .append(esc(prefix)).append("</Prefix><Marker>").append(esc(marker)).append("</Marker><MaxKeys>")
                .append(maxKeys).append("</MaxKeys><Delimiter>").append(esc(delimiter)).append("</Delimiter><IsTruncated>")
                .append(truncated).append("</IsTruncated>");
        if (truncated) {
            sb.append("<NextMarker>").append(esc(last)).append("</NextMarker>");
        }
        sb.append(contents);
        for (String common : commonPrefixes) {
            sb.append("<CommonPrefixes><Prefix>").append(esc(common)).append("</Prefix></CommonPrefixes>");
        }
        xml(r.ex, 200, sb.append("</ListBucketResult>").toString());
    }

    // ---------------------------------------------------------------- objects

    private void putObject(Req r) throws IOException {
        File tmp = receive(r.ex.getRequestBody());
        Properties meta = new Properties();
        applyHeaders(r, meta);
        if (meta.getProperty("acl") == null) {
            meta.setProperty("acl", "private");
        }
        String etag = store(r.bucket, r.key, tmp, meta);
        r.ex.responseHeaders.set("ETag", "\"" + etag + "\"");
        r.ex.sendResponseHeaders(200, -1);
    }

    private void copyObject(Req r) throws IOException {
        String source = decode(r.header("x-kss-copy-source"));
        Matcher m = Pattern.compile("^/?([^/]+)/(.+)$").matcher(source);
        if (!m.matches() || readMeta(m.group(1), m.group(2)) == null) {
            error(r.ex, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        String srcBucket = m.group(1);
        String srcKey = m.group(2);
        boolean self = srcBucket.equals(r.bucket) && srcKey.equals(r.key);
        boolean replace = "REPLACE".equalsIgnoreCase(r.header("x-kss-metadata-directive"));
        if (!self && readMeta(r.bucket, r.key) != null) {
            error(r.ex, 400, "InvalidArgument", "target object already exists");
            return;
        }
        Properties srcMeta = readMeta(srcBucket, srcKey);
        Properties meta = new Properties();
        if (replace) {
            meta.setProperty("acl", srcMeta.getProperty("acl", "private"));
            meta.setProperty("storage-class", srcMeta.getProperty("storage-class", "STANDARD"));
        } else {
            meta.putAll(srcMeta);
        }
        applyHeaders(r, meta);
        File tmp = File.createTempFile("copy", ".part", data);
        Files.copy(objectFile(srcBucket, srcKey).toPath(), tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String etag = store(r.bucket, r.key, tmp, meta);
        xml(r.ex, 200, "<CopyObjectResult><LastModified>" + iso(System.currentTimeMillis()) + "</LastModified><ETag>\""
                + etag + "\"</ETag></CopyObjectResult>");
    }

    private void getObject(Req r) throws IOException {
        Properties meta = readMeta(r.bucket, r.key);
        if (meta == null) {
            if ("HEAD".equals(r.method)) {
                r.ex.sendResponseHeaders(404, -1);
            } else {
                error(r.ex, 404, "NoSuchKey", "The specified key does not exist.");
            }
            return;
        }
        File file = objectFile(r.bucket, r.key);
        long total = file.length();
        long start = 0;
        long end = total - 1;
        int status = 200;
        Matcher range = Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(String.valueOf(r.header("Range")));
        if (range.matches() && total > 0) {
            start = range.group(1).isEmpty() ? total - Long.parseLong(range.group(2)) : Long.parseLong(range.group(1));
            end = range.group(1).isEmpty() || range.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(range.group(2)), total - 1);
            if (start > end) {
                error(r.ex, 416, "InvalidRange", "The requested range cannot be satisfied.");
                return;
            }
            status = 206;
            r.ex.responseHeaders.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        for (String name : meta.stringPropertyNames()) {
            if (name.startsWith("x-kss-meta-")) {
                r.ex.responseHeaders.set(name, meta.getProperty(name));
            }
        }
        r.ex.responseHeaders.set("Content-Type", meta.getProperty("content-type", "application/octet-stream"));
        r.ex.responseHeaders.set("ETag", "\"" + meta.getProperty("etag") + "\"");
        r.ex.responseHeaders.set("Last-Modified", http(Long.parseLong(meta.getProperty("last-modified"))));
        r.ex.responseHeaders.set("x-kss-storage-class", meta.getProperty("storage-class", "STANDARD"));
        r.ex.responseHeaders.set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        if ("HEAD".equals(r.method)) {
            r.ex.responseHeaders.set("Content-Length", String.valueOf(length));
            r.ex.sendResponseHeaders(status, -1);
            return;
        }
        r.ex.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = r.ex.getResponseBody()) {
            in.seek(start);
            byte[] buf = new byte[65536];
            while (length > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) {
                    break;
                }
                out.write(buf, 0, n);
                length -= n;
            }
        }
    }

    private void objectAcl(Req r) throws IOException {
        Properties meta = readMeta(r.bucket, r.key);
        if (meta == null) {
            error(r.ex, 404, "NoSuchKey", "The specified key does not exist.");
            return;
        }
        if ("PUT".equals(r.method)) {
            synchronized (LOCK) {
                meta.setProperty("acl", String.valueOf(r.header("x-kss-acl")));
                writeMeta(r.bucket, r.key, meta);
            }
            r.ex.sendResponseHeaders(200, -1);
            return;
        }
        String acl = meta.getProperty("acl", "private");
        StringBuilder sb = new StringBuilder("<AccessControlPolicy>").append(owner()).append("<AccessControlList>")
                .append("<Grant><Grantee><ID>").append(ak).append("</ID><DisplayName>").append(ak)
                .append("</DisplayName></Grantee><Permission>FULL_CONTROL</Permission></Grant>");
        if (acl.startsWith("public-read")) {
            sb.append("<Grant><Grantee><URI>").append(ALL_USERS).append("</URI></Grantee><Permission>READ</Permission></Grant>");
        }
        if (acl.equals("public-read-write")) {
            sb.append("<Grant><Grantee><URI>").append(ALL_USERS).append("</URI></Grantee><Permission>WRITE</Permission></Grant>");
        }
        xml(r.ex, 200, sb.append("</AccessControlList></AccessControlPolicy>").toString());
    }

    // ---------------------------------------------------------------- multipart

    private void initiateMultipart(Req r) throws IOException {
        String uploadId = UUID.randomUUID().toString().replace("-", "");
        File dir = uploadDir(uploadId);
        dir.mkdirs();
        Properties meta = new Properties();
        applyHeaders(r, meta);
        if (meta.getProperty("acl") == null) {
            meta.setProperty("acl", "private");
        }
        meta.setProperty("upload.bucket", r.bucket);
        meta.setProperty("upload.key", r.key);
        try (OutputStream out = new FileOutputStream(new File(dir, "upload.properties"))) {
            meta.store(out, null);
        }
        xml(r.ex, 200, "<InitiateMultipartUploadResult><Bucket>" + esc(r.bucket) + "</Bucket><Key>" + esc(r.key)
                + "</Key><UploadId>" + uploadId + "</UploadId></InitiateMultipartUploadResult>");
    }

    private Properties upload(Req r, String uploadId) throws IOException {
        File props = new File(uploadDir(uploadId), "upload.properties");
        if (!props.isFile()) {
            error(r.ex, 404, "NoSuchUpload", "The specified upload does not exist.");
            return null;
        }
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(props)) {
            meta.load(in);
        }
        if (!r.bucket.equals(meta.getProperty("upload.bucket")) || !r.key.equals(meta.getProperty("upload.key"))) {
            error(r.ex, 404, "NoSuchUpload", "The specified upload does not exist.");
            return null;
        }
        return meta;
    }

    private void uploadPart(Req r, String uploadId) throws IOException {
        if (upload(r, uploadId) == null) {
            return;
        }
        File tmp = receive(r.ex.getRequestBody());
        String partNumber = r.query.get("partNumber");
        File part = new File(uploadDir(uploadId), "part-" + Integer.parseInt(partNumber));
        Files.move(tmp.toPath(), part.toPath(), StandardCopyOption.REPLACE_EXISTING);
        r.ex.responseHeaders.set("ETag", "\"" + md5(part) + "\"");
        r.ex.sendResponseHeaders(200, -1);
    }

    private TreeMap<Integer, File> parts(String uploadId) {
        TreeMap<Integer, File> parts = new TreeMap<>();
        File[] files = uploadDir(uploadId).listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.getName().startsWith("part-")) {
                parts.put(Integer.parseInt(f.getName().substring(5)), f);
            }
        }
        return parts;
    }

    private void listParts(Req r, String uploadId) throws IOException {
        if (upload(r, uploadId) == null) {
            return;
        }
        int marker = Integer.parseInt(r.query.getOrDefault("part-number-marker", "0"));
        int maxParts = Integer.parseInt(r.query.getOrDefault("max-parts", "1000"));
        StringBuilder sb = new StringBuilder();
        int count = 0;
        int next = marker;
        boolean truncated = false;
        for (Map.Entry<Integer, File> e : parts(uploadId).tailMap(marker, false).entrySet()) {
            if (count == maxParts) {
                truncated = true;
                break;
            }
            count++;
            next = e.getKey();
            sb.append("<Part><PartNumber>").append(e.getKey()).append("</PartNumber><LastModified>")
                    .append(iso(e.getValue().lastModified())).append("</LastModified><ETag>\"").append(md5(e.getValue()))
                    .append("\"</ETag><Size>").append(e.getValue().length()).append("</Size></Part>");
        }
        xml(r.ex, 200, "<ListPartsResult><Bucket>" + esc(r.bucket) + "</Bucket><Key>" + esc(r.key) + "</Key><UploadId>"
                + uploadId + "</UploadId>" + owner().replace("Owner", "Initiator") + owner()
                + "<StorageClass>STANDARD</StorageClass><PartNumberMarker>" + marker + "</PartNumberMarker>"
                + "<NextPartNumberMarker>" + next + "</NextPartNumberMarker><MaxParts>" + maxParts + "</MaxParts>"
                + "<IsTruncated>" + truncated + "</IsTruncated>" + sb + "</ListPartsResult>");
    }

    private void completeMultipart(Req r, String uploadId) throws IOException {
        Properties meta = upload(r, uploadId);
        if (meta == null) {
            return;
        }
        String body = new String(readAll(r.ex.getRequestBody()), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("<PartNumber>\\s*(\\d+)\\s*</PartNumber>\\s*<ETag>\\s*\"?([^<\"]*)\"?\\s*</ETag>").matcher(body);
        TreeMap<Integer, File> parts = parts(uploadId);
        List<File> chosen = new ArrayList<>();
        int previous = 0;
        while (m.find()) {
            int number = Integer.parseInt(m.group(1));
            if (number <= previous) {
                error(r.ex, 400, "InvalidPartOrder", "The list of parts was not in ascending order.");
                return;
            }
            previous = number;
            File part = parts.get(number);
            if (part == null || !md5(part).equalsIgnoreCase(m.group(2).trim())) {
                error(r.ex, 400, "InvalidPart", "One or more of the specified parts could not be found.");
                return;
            }
            chosen.add(part);
        }
        if (chosen.isEmpty()) {
            error(r.ex, 400, "MalformedXML", "The XML you provided was not well-formed.");
            return;
        }
        File tmp = File.createTempFile("complete", ".part", data);
        try (OutputStream out = new FileOutputStream(tmp)) {
            for (File part : chosen) {
                Files.copy(part.toPath(), out);
            }
        }
        meta.remove("upload.bucket");
        meta.remove("upload.key");
        String etag = store(r.bucket, r.key, tmp, meta);
        deleteTree(uploadDir(uploadId));
        xml(r.ex, 200, "<CompleteMultipartUploadResult><Location>http://" + esc(r.bucket) + ".localhost/" + esc(r.key)
                + "</Location><Bucket>" + esc(r.bucket) + "</Bucket><Key>" + esc(r.key) + "</Key><ETag>\"" + etag
                + "\"</ETag></CompleteMultipartUploadResult>");
    }

    // ---------------------------------------------------------------- storage

    /**
     * Takes the object metadata of a PUT, copy or multipart start from the request headers.
     */
    private void applyHeaders(Req r, Properties meta) {
        for (Map.Entry<String, List<String>> h : r.ex.requestHeaders.entrySet()) {
            String name = h.getKey().toLowerCase(Locale.ROOT);
            if (name.startsWith("x-kss-meta-")) {
                meta.setProperty(name, h.getValue().get(0));
            }
        }
        if (r.header("Content-Type") != null) {
            meta.setProperty("content-type", r.header("Content-Type"));
        }
        if (r.header("x-kss-acl") != null) {
            meta.setProperty("acl", r.header("x-kss-acl"));
        }
        if (r.header("x-kss-storage-class") != null) {
            meta.setProperty("storage-class", r.header("x-kss-storage-class"));
        }
    }

    private String store(String bucket, String key, File tmp, Properties meta) throws IOException {
        String etag = md5(tmp);
        meta.setProperty("etag", etag);
        meta.setProperty("last-modified", String.valueOf(System.currentTimeMillis() / 1000 * 1000));
        synchronized (LOCK) {
            Files.move(tmp.toPath(), objectFile(bucket, key).toPath(), StandardCopyOption.REPLACE_EXISTING);
            writeMeta(bucket, key, meta);
        }
        return etag;
    }

    private File receive(InputStream in) throws IOException {
        File tmp = File.createTempFile("put", ".part", data);
        try (OutputStream out = new FileOutputStream(tmp)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        }
        return tmp;
    }

    private List<String> keys(String bucket) {
        List<String> keys = new ArrayList<>();
        File[] files = new File(data, bucket).listFiles();
        for (File f : files == null ? new File[0] : files) {
            if (f.isFile()) {
                keys.add(decode(f.getName()));
            }
        }
        keys.sort(null);
        return keys;
    }

    private File objectFile(String bucket, String key) {
        return new File(new File(data, bucket), encode(key));
    }

    private File metaDir(String bucket) {
        return new File(new File(data, ".meta"), bucket);
    }

    private File metaFile(String bucket, String key) {
        return new File(metaDir(bucket), encode(key));
    }

    private File uploadDir(String uploadId) {
        return new File(new File(data, ".uploads"), uploadId.replaceAll("[^0-9a-zA-Z]", ""));
    }

    private Properties readMeta(String bucket, String key) throws IOException {
        File f = metaFile(bucket, key);
        if (key.isEmpty() || !f.isFile() || !objectFile(bucket, key).isFile()) {
            return null;
        }
        Properties meta = new Properties();
        try (InputStream in = new FileInputStream(f)) {
            meta.load(in);
        }
        return meta;
    }

    private void writeMeta(String bucket, String key, Properties meta) throws IOException {
        metaDir(bucket).mkdirs();
        try (OutputStream out = new FileOutputStream(metaFile(bucket, key))) {
            meta.store(out, null);
        }
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        for (File c : children == null ? new File[0] : children) {
            deleteTree(c);
        }
        f.delete();
    }

    // ---------------------------------------------------------------- replies and helpers

    private String owner() {
        return "<Owner><ID>" + esc(ak) + "</ID><DisplayName>" + esc(ak) + "</DisplayName></Owner>";
    }

    private void error(HttpExchange ex, int status, String code, String message) {
        try {
            xml(ex, status, "<Error><Code>" + code + "</Code><Message>" + esc(message) + "</Message><Resource>"
                    + esc(ex.uri.getPath()) + "</Resource><RequestId>" + UUID.randomUUID() + "</RequestId></Error>");
        } catch (IOException ignored) {
            // the client went away
        }
    }

    private static void xml(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8);
        ex.responseHeaders.set("Content-Type", "application/xml");
        ex.responseHeaders.set("x-kss-request-id", UUID.randomUUID().toString());
        if ("HEAD".equals(ex.method)) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(File f) throws IOException {
        try (InputStream in = new FileInputStream(f)) {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                md.update(buf, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest()) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static String iso(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static String http(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(millis));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** File name of a key: every character but letters, digits, "-" and "_" is percent-encoded. */
    private static String encode(String key) {
        try {
            return URLEncoder.encode(key, "UTF-8").replace(".", "%2E").replace("*", "%2A").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- HTTP/1.1

    /** Header names in any case; a name keeps the case it was first set with. */
    static class Headers extends TreeMap<String, List<String>> {
        Headers() {
            super(String.CASE_INSENSITIVE_ORDER);
        }

        String getFirst(String name) {
            List<String> values = get(name);
            return values == null ? null : values.get(0);
        }

        void set(String name, String value) {
            put(name, new ArrayList<>(Collections.singletonList(value)));
        }
    }

    /** One request read from a connection and its reply. */
    static class HttpExchange {
        String method;
        URI uri;
        final Headers requestHeaders = new Headers();
        final Headers responseHeaders = new Headers();
        private InputStream in;
        private OutputStream out;
        private InputStream body;
        private boolean expectContinue;
        private boolean bodyRead;
        boolean sent;
        private long responseLength;

        /** The next request of the connection, or null at its end. */
        static HttpExchange read(InputStream in, OutputStream out) throws IOException {
            String line = readLine(in);
            while (line != null && line.isEmpty()) {
                line = readLine(in);
            }
            if (line == null) {
                return null;
            }
            String[] parts = line.split(" ");
            HttpExchange ex = new HttpExchange();
            ex.in = in;
            ex.out = out;
            ex.method = parts[0];
            ex.uri = URI.create(parts[1]);
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                ex.requestHeaders.computeIfAbsent(header.substring(0, colon).trim(), k -> new ArrayList<>())
                        .add(header.substring(colon + 1).trim());
            }
            ex.expectContinue = "100-continue".equalsIgnoreCase(ex.requestHeaders.getFirst("Expect"));
            return ex;
        }

        private static String readLine(InputStream in) throws IOException {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = in.read()) != -1 && c != '\n') {
                if (c != '\r') {
                    sb.append((char) c);
                }
            }
            return c == -1 && sb.length() == 0 ? null : sb.toString();
        }

        InputStream getRequestBody() throws IOException {
            if (body == null) {
                if (expectContinue) {
                    out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                }
                bodyRead = true;
                String length = requestHeaders.getFirst("Content-Length");
                if ("chunked".equalsIgnoreCase(requestHeaders.getFirst("Transfer-Encoding"))) {
                    body = new ByteArrayInputStreamOfChunks(in).read();
                } else {
                    body = new LimitedInputStream(in, length == null ? 0 : Long.parseLong(length));
                }
            }
            return body;
        }

        /** Sends status and headers; length -1 means no body. */
        void sendResponseHeaders(int status, long length) throws IOException {
            sent = true;
            responseLength = "HEAD".equals(method) ? 0 : Math.max(length, 0);
            if (!"HEAD".equals(method) || responseHeaders.getFirst("Content-Length") == null) {
                responseHeaders.set("Content-Length", String.valueOf(responseLength));
            }
            responseHeaders.set("Date", http(System.currentTimeMillis()));
            if (!bodyRead && hasBody()) {
                responseHeaders.set("Connection", "close");
            }
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append(' ').append(reason(status)).append("\r\n");
            for (Map.Entry<String, List<String>> h : responseHeaders.entrySet()) {
                for (String value : h.getValue()) {
                    sb.append(h.getKey()).append(": ").append(value).append("\r\n");
                }
            }
            out.write(sb.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        }

        OutputStream getResponseBody() {
            return new java.io.FilterOutputStream(out) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                }

                @Override
                public void close() throws IOException {
                    out.flush();
                }
            };
        }

        private boolean hasBody() {
            return requestHeaders.getFirst("Content-Length") != null && !"0".equals(requestHeaders.getFirst("Content-Length"))
                    || requestHeaders.getFirst("Transfer-Encoding") != null;
        }

        /** Ends the exchange; false when the connection cannot carry another request. */
        boolean finish() throws IOException {
            out.flush();
            if (!sent || !bodyRead && hasBody()) {
                return false;
            }
            if (body != null) {
                readAll(body);
            }
            return !"close".equalsIgnoreCase(requestHeaders.getFirst("Connection"));
        }

        private static String reason(int status) {
            switch (status) {
                case 200: return "OK";
                case 204: return "No Content";
                case 206: return "Partial Content";
                case 400: return "Bad Request";
                case 403: return "Forbidden";
                case 404: return "Not Found";
                case 409: return "Conflict";
                default: return "Status";
            }
        }
    }

    /** At most length bytes of the connection. */
    static class LimitedInputStream extends InputStream {
        private final InputStream in;
        private long remaining;

        LimitedInputStream(InputStream in, long length) {
            this.in = in;
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            byte[] b = new byte[1];
            return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) {
                return -1;
            }
            int n = in.read(b, off, (int) Math.min(len, remaining));
            if (n > 0) {
                remaining -= n;
            }
            return n;
        }
    }

    /** A chunked request body, read whole. */
    static class ByteArrayInputStreamOfChunks {
        private final InputStream in;

        ByteArrayInputStreamOfChunks(InputStream in) {
            this.in = in;
        }

        InputStream read() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (true) {
                String size = HttpExchange.readLine(in).replaceFirst(";.*$", "").trim();
                int length = Integer.parseInt(size, 16);
                if (length == 0) {
                    String trailer;
                    while ((trailer = HttpExchange.readLine(in)) != null && !trailer.isEmpty()) {
                        // trailers are not used
                    }
                    return new java.io.ByteArrayInputStream(out.toByteArray());
                }
                byte[] chunk = new byte[length];
                int done = 0;
                while (done < length) {
                    int n = in.read(chunk, done, length - done);
                    if (n < 0) {
                        throw new IOException("chunked body ends early");
                    }
                    done += n;
                }
                out.write(chunk);
                HttpExchange.readLine(in);
            }
        }
    }
}
