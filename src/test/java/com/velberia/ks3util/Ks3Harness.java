/*
 * JUnit rule that starts the stub object-storage server from stubs/Ks3StubServer.java in a child
 * JVM, on a free local port, with one data folder per bucket. It waits until the server accepts
 * connections, and afterwards stops it and removes its files. Tests write a config file pointing
 * at that port with conf and run the packaged jar in another child JVM with run. They check the
 * exit code and output, or talk to the server directly with put, get, head, keys and send. port
 * and data are set in before, so all of these need the rule to have started.
 */
package com.velberia.ks3util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the stand-in server of stubs/ and the program as users do: target/ks3util.jar in a child
 * JVM with the hosts file, a config file, arguments and standard input.
 */
public class Ks3Harness extends ExternalResource {
    public static final String[] BUCKETS = {"demo", "src", "dst"};
    /**
     * Passed to every program run so name lookups use stubs/hosts in place of the system resolver.
     */
    private static final String HOSTS = "-Djdk.net.hosts.file=" + new File("stubs/hosts").getAbsolutePath();

    /**
     * Public so tests can put files under the same root that after deletes.
     */
    public final TemporaryFolder temp = new TemporaryFolder();
    private final String ak;
    private final String region;
    private Process process;
    /**
     * Filled in by before; port is zero and data null until then.
     */
    public int port;
    public File data;

    public Ks3Harness() {
        this("AK", "BEIJING");
    }

    /**
     * The server always gets --sk SK, which confText writes too, so only the ak and region differ
     * between rules.
     */
    public Ks3Harness(String ak, String region) {
        this.ak = ak;
        this.region = region;
    }

    @Override
    protected void before() throws Throwable {
        temp.create();
        data = temp.newFolder("data");
        for (String bucket : BUCKETS) {
            new File(data, bucket).mkdir();
        }
        // Port 0 lets the system pick a free port; the socket is closed at once so the server can
        // bind that port.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The java launcher runs the single source file. Its output and errors go to stub.log,
        // which becomes the message if startup fails.
        process = new ProcessBuilder(java(), "stubs/Ks3StubServer.java", "--port", String.valueOf(port), "--data",
                data.getPath(), "--ak", ak, "--sk", "SK", "--region", region)
                .redirectErrorStream(true).redirectOutput(new File(temp.getRoot(), "stub.log")).start();
        // Polls every 200 ms for up to 60 s. A successful connect means the server listens, and a
        // process that has died ends the wait early with its log.
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline || !process.isAlive()) {
                    throw new IllegalStateException("stand-in did not start: "
                            + new String(Files.readAllBytes(new File(temp.getRoot(), "stub.log").toPath())));
                }
                Thread.sleep(200);
            }
        }
    }

    @Override
    protected void after() {
        // destroy asks the server to end without waiting for it; temp.delete then removes the
        // data, config files and working folders.
        process.destroy();
        temp.delete();
    }

    /**
     * Uses the same Java runtime as the tests, found from java.home.
     */
    private static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    /** Lines of a config file for this stand-in, with extra "key=value" lines. */
    public String confText(String... extra) {
        StringBuilder sb = new StringBuilder();
        // The endpoint is localhost with this rule's port over http; any extra lines follow the
        // four fixed ones.
        sb.append("ks3.ak=").append(ak).append('\n').append("ks3.sk=SK\n").append("ks3.endpoint=localhost:")
                .append(port).append('\n').append("ks3.protocol=http\n");
        for (String line : extra) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }

    /** Writes a config file pointing at this stand-in. */
    public File conf(File dir, String... extra) throws IOException {
        File conf = new File(dir, "test.conf");
        FileUtils.writeStringToFile(conf, confText(extra), StandardCharsets.UTF_8);
        return conf;
    }

    /** Empties every bucket of this stand-in. */
    public void clear() throws IOException {
        for (String bucket : BUCKETS) {
            // Removes only what lies inside each bucket folder; the folders made in before stay.
            FileUtils.cleanDirectory(new File(data, bucket));
        }
    }

    /** A fresh working directory, which is also the user's home. */
    public File newDir() throws IOException {
        // Each call returns a new folder under temp, so tests do not see each other's files.
        return temp.newFolder();
    }

    public static class Result {
        public int exit;
        public String out;

        @Override
        public String toString() {
            return "exit " + exit + ":\n" + out;
        }
    }

    /** Runs target/ks3util.jar in dir (also user.home) with the given standard input. */
    public static Result run(File dir, String stdin, String... args) throws Exception {
        // user.home is set to dir, so anything the program reads or writes in the home folder
        // stays inside this test's folder.
        List<String> command = new ArrayList<>(Arrays.asList(java(), HOSTS, "-Duser.home=" + dir.getPath(), "-jar",
                new File("target/ks3util.jar").getAbsolutePath()));
        command.addAll(Arrays.asList(args));
        // Errors are merged into the output, so Result.out holds both.
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // Standard input is closed right after writing, even when stdin is null, so a command that
        // reads it sees end of input and does not wait.
        try (OutputStream in = p.getOutputStream()) {
            if (stdin != null) {
                in.write(stdin.getBytes(StandardCharsets.UTF_8));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Output is drained on its own thread during the wait, so a full pipe cannot block the
        // child.
        Thread reader = new Thread(() -> copy(p.getInputStream(), out));
        reader.start();
        // A run over 120 s is killed forcibly, and the reader then gets at most 5 s more to
        // collect what was printed.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        reader.join(5000);
        Result result = new Result();
        result.exit = p.exitValue();
        result.out = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return result;
    }

    private static void copy(InputStream in, OutputStream out) {
        try {
            byte[] buf = new byte[8192];
            int n;
            // Stops at end of stream (-1); read returns 0 only for an empty buffer, and this one
            // is never empty.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException ignored) {
            // the process ended
        }
    }

    // ------------------------------------------------ direct requests to the stand-in, as the owner

    private HttpURLConnection open(String method, String bucket, String key, String query) throws IOException {
        // The key is percent-encoded with spaces as %20 and slashes kept, so folders stay path
        // segments, e.g. "docs/a b.txt" gives /docs/a%20b.txt.
        String path = "/" + URLEncoder.encode(key, "UTF-8").replace("+", "%20").replace("%2F", "/");
        // The bucket is the first label of the host name, not part of the path.
        URL url = new URL("http://" + bucket + ".localhost:" + port + path + (query == null ? "" : "?" + query));
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod(method);
        // Every direct request names this rule's ak in the Authorization header, followed by a
        // fixed signature text.
        c.setRequestProperty("Authorization", "KSS " + ak + ":signature");
        return c;
    }

    /** Sends a request with a body (or none) and returns the reply's body. */
    public String send(String method, String bucket, String key, String query, byte[] body) throws IOException {
        HttpURLConnection c = open(method, bucket, key, query);
        // With a null body no output stream is opened. For an error status getInputStream throws
        // IOException, so send fails and does not return a body.
        if (body != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(body);
        }
        return new String(read(c.getInputStream()), StandardCharsets.UTF_8);
    }

    /** Stores an object, with headers given as name, value pairs. */
    public void put(String bucket, String key, byte[] body, String... headers) throws IOException {
        HttpURLConnection c = open("PUT", bucket, key, null);
        // Headers come in pairs, and a trailing odd name is ignored, e.g. three strings set only
        // the first pair.
        for (int i = 0; i + 1 < headers.length; i += 2) {
            c.setRequestProperty(headers[i], headers[i + 1]);
        }
        c.setDoOutput(true);
        c.getOutputStream().write(body);
        if (c.getResponseCode() != 200) {
            throw new IOException("put " + key + ": " + c.getResponseCode());
        }
    }

    public void put(String bucket, String key, String body) throws IOException {
        put(bucket, key, body.getBytes(StandardCharsets.UTF_8));
    }

    /** The object's bytes, or null when it does not exist. */
    public byte[] get(String bucket, String key) throws IOException {
        HttpURLConnection c = open("GET", bucket, key, null);
        // Any status other than 200 counts as missing, not just 404.
        return c.getResponseCode() == 200 ? read(c.getInputStream()) : null;
    }

    public String getText(String bucket, String key) throws IOException {
        byte[] body = get(bucket, key);
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /** The object's response headers, names in lower case, or null when it does not exist. */
    public Map<String, String> head(String bucket, String key) throws IOException {
        HttpURLConnection c = open("HEAD", bucket, key, null);
        if (c.getResponseCode() != 200) {
            return null;
        }
        Map<String, String> headers = new TreeMap<>();
        // The status line comes with a null name and is skipped. Names are lower-cased so lookups
        // such as content-type work whatever case the server used, and only the first value of
        // each is kept.
        for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet()) {
            if (h.getKey() != null) {
                headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
            }
        }
        return headers;
    }

    /** The keys of a bucket in order. */
    public List<String> keys(String bucket) throws IOException {
        // A GET on the bucket root lists it, and keys are cut out of the <Key> elements by a
        // regex, not parsed as XML.
        HttpURLConnection c = open("GET", bucket, "", null);
        String body = new String(read(c.getInputStream()), StandardCharsets.UTF_8);
        List<String> keys = new ArrayList<>();
        Matcher m = Pattern.compile("<Key>([^<]*)</Key>").matcher(body);
        while (m.find()) {
            // &amp; is decoded last, so an escaped "&amp;lt;" becomes "&lt;" and not "<".
            keys.add(m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&"));
        }
        return keys;
    }

    /** Status code of an anonymous GET of a URL. */
    public static int anonymousGet(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        return c.getResponseCode();
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        in.close();
        return out.toByteArray();
    }

    /**
     * The same size and seed always give the same bytes, so tests rebuild the expected content
     * instead of keeping it.
     */
    public static byte[] bytes(int size, int seed) {
        byte[] b = new byte[size];
        new java.util.Random(seed).nextBytes(b);
        return b;
    }
}
