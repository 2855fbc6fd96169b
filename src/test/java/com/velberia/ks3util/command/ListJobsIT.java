/*
 * Runs first-time setup, help, ls, du, toUrl and rm through run against one shared local server
 * and checks their printed output and written files. setUp builds a fresh working directory and
 * config and clears the buckets. It then stores five small objects in demo: photos/a.jpg (4
 * bytes), photos/b.png (6), photos/2019/c.jpg (2), logs/2020-01.txt (3) and logs/2021-01.txt (5).
 * Most assertions rest on counts and sizes derived from these five objects.
 */
package com.velberia.ks3util.command;

import static com.velberia.ks3util.Ks3Harness.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.velberia.ks3util.Ks3Harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * First run, help, ls, du, toUrl and rm, each run as the user runs it against the stand-in.
 */
public class ListJobsIT {
    @ClassRule
    public static Ks3Harness ks3 = new Ks3Harness();

    private File dir;
    private String conf;

    @Before
    public void setUp() throws Exception {
        dir = ks3.newDir();
        conf = ks3.conf(dir).getPath();
        ks3.clear();
        ks3.put("demo", "photos/a.jpg", "aaaa");
        ks3.put("demo", "photos/b.png", "bbbbbb");
        ks3.put("demo", "photos/2019/c.jpg", "cc");
        ks3.put("demo", "logs/2020-01.txt", "123");
        ks3.put("demo", "logs/2021-01.txt", "12345");
    }

    /**
     * Reads a file the tool wrote into the working directory, one entry per line.
     */
    private List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
    }

    @Test
    public void firstRunAsksAgainAfterAWrongKeyThenUsesSampleConf() throws Exception {
        String endpoint = "localhost:" + ks3.port;
        // No -c is given, so the tool asks for credentials; the first answer set has key WRONG,
        // and the second set of AK, SK and endpoint is then accepted.
        Ks3Harness.Result first = run(dir, "WRONG\nSK\n" + endpoint + "\nAK\nSK\n" + endpoint + "\n", "ls", "ks3://demo/logs/");
        assertEquals(first.toString(), 0, first.exit);
        assertTrue(first.out, first.out.contains("AK|SK|ENDPOINT|BUCKET_NAME ERROR"));
        assertTrue(first.out, first.out.contains("total num 2"));
        // The accepted answers are saved in sample.conf in the working directory.
        assertTrue(new String(Files.readAllBytes(new File(dir, "sample.conf").toPath())).contains("ks3.ak=AK"));

        // A second run without -c reads sample.conf and asks nothing.
        Ks3Harness.Result second = run(dir, "", "ls", "ks3://demo/photos/");
        assertFalse(second.out, second.out.contains("请输入AK"));
        assertTrue(second.out, second.out.contains("total num 3"));
    }

    @Test
    public void helpPrintsUsageAndRunsNothing() throws Exception {
        // With no arguments the tool prints the usage listing its commands.
        Ks3Harness.Result usage = run(dir, "", new String[0]);
        assertTrue(usage.out, usage.out.contains("multiChangeMeta") && usage.out.contains("multi-move"));
        Ks3Harness.Result help = run(dir, "", "help", "ls");
        Ks3Harness.Result dash = run(dir, "", "ls", "-h", "ks3://demo/");
        // help ls and ls -h both print the ls usage and list nothing.
        for (Ks3Harness.Result r : Arrays.asList(help, dash)) {
            assertTrue(r.out, r.out.contains("ks3util ls") && r.out.contains("-include"));
            assertFalse(r.out, r.out.contains("total num"));
        }
        // Help never reaches first-run setup, so no sample.conf is written.
        assertFalse(new File(dir, "sample.conf").exists());
    }

    @Test
    public void lsBucketsPrintsTheTableDespiteTheFailedProjectLookup() throws Exception {
        // The failed project lookup is printed, yet the bucket table still appears and the exit
        // code stays 0.
        Ks3Harness.Result r = run(dir, "", "ls", "-c", conf, "-b");
        assertEquals(r.toString(), 0, r.exit);
        assertTrue(r.out, r.out.contains("getProjectList  fail"));
        assertTrue(r.out, r.out.matches("(?s).*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d +BEIJING +NORMAL +demo.*"));
        assertTrue(r.out, r.out.contains("Bucket Number is:3"));
    }

    @Test
    public void lsPrefixCountsAndWritesKeysUrlsAndDirectories() throws Exception {
        Ks3Harness.Result r = run(dir, "", "ls", "-c", conf, "ks3://demo/photos/", "-k", "keys.txt", "-o", "-u",
                "urls.txt", "-d");
        // The three photos objects add up to 4 + 6 + 2 = 12 bytes.
        assertTrue(r.out, r.out.contains("total num 3 ") && r.out.contains("total size 12 Bytes"));
        List<String> keys = lines("keys.txt");
        assertEquals(3, keys.size());
        // Keys come sorted, so photos/2019/c.jpg is first; its fields are split by '|', one of
        // them the size 2.
        assertTrue(keys.get(0), keys.get(0).startsWith("photos/2019/c.jpg|") && keys.get(0).contains("|2|"));
        List<String> urls = lines("urls.txt");
        assertEquals(3, urls.size());
        // The second written URL can be fetched without credentials.
        assertEquals(200, Ks3Harness.anonymousGet(urls.get(1)));
        // With -d the subdirectory 2019 is summed as one object of 2 bytes.
        assertTrue(r.out, r.out.matches("(?s).*2019 +1 +2 B.*") && r.out.contains("Direction Number is:2"));

        // An exact key is listed as one object rather than reported as a failed listing.
        Ks3Harness.Result exact = run(dir, "", "ls", "-c", conf, "ks3://demo/logs/2020-01.txt", "-d");
        assertTrue(exact.out, exact.out.contains("total num 1 ") && !exact.out.contains("failed to list"));
        // The prefix photos/20 ends inside a name, so the directory part left after it shows as
        // 19.
        Ks3Harness.Result part = run(dir, "", "ls", "-c", conf, "ks3://demo/photos/20", "-d");
        assertTrue(part.out, part.out.matches("(?s).*\\n19 +1 +2 B.*"));
        // A key with a doubled slash still yields a named directory entry of one 2-byte object.
        ks3.put("demo", "x//y.txt", "yy");
        Ks3Harness.Result others = run(dir, "", "ls", "-c", conf, "ks3://demo/x/", "-d");
        assertTrue(others.out, others.out.matches("(?s).*\\S+ +1 +2 B.*"));
    }

    @Test
    public void lsMarkerAndFiltersSelectObjects() throws Exception {
        // The marker starts listing after photos/2019/c.jpg, leaving photos/a.jpg and
        // photos/b.png: two.
        assertTrue(run(dir, "", "ls", "-c", conf, "ks3://demo/", "-m", "photos/2019/c.jpg").out.contains("total num 2 "));
        // Only a.jpg and c.jpg match *.jpg.
        assertTrue(run(dir, "", "ls", "-c", conf, "ks3://demo/", "-include", "*.jpg").out.contains("total num 2 "));
        // The two patterns drop logs/2020-01.txt and photos/b.png, leaving three of five.
        assertTrue(run(dir, "", "ls", "-c", conf, "ks3://demo/", "-exclude", "2020*,*.png").out.contains("total num 3 "));
        // -T takes start#end; an open end from 2000 keeps all five, and an end at 2000 keeps none.
        assertTrue(run(dir, "", "ls", "-c", conf, "ks3://demo/", "-T", "2000-01-01 00:00:00#").out.contains("total num 5 "));
        assertTrue(run(dir, "", "ls", "-c", conf, "ks3://demo/", "-T", "#2000-01-01 00:00:00").out.contains("total num 0 "));
        // A pattern with a star in the middle is refused with a nonzero exit.
        Ks3Harness.Result bad = run(dir, "", "ls", "-c", conf, "ks3://demo/", "-include", "a*b");
        assertNotEquals(0, bad.exit);
        assertTrue(bad.out, bad.out.contains("Incorrect filter setting"));
        // A time not in yyyy-MM-dd HH:mm:ss form stops the command before any listing.
        Ks3Harness.Result badTime = run(dir, "", "ls", "-c", conf, "ks3://demo/", "-T", "2000/01/01#");
        assertNotEquals(0, badTime.exit);
        assertTrue(badTime.out, badTime.out.contains("Error timeRange -T") && !badTime.out.contains("total num"));
    }

    @Test
    public void duSumsExactlyThePrefix() throws Exception {
        Ks3Harness.Result photos = run(dir, "", "du", "-c", conf, "ks3://demo/photos/");
        assertTrue(photos.out, photos.out.contains("total num 3 ") && photos.out.contains("total size 12 Bytes"));
        // A prefix that is not a directory still sums only the keys it matches: logs/2020-01.txt,
        // 3 bytes.
        Ks3Harness.Result logs = run(dir, "", "du", "-c", conf, "ks3://demo/logs/2020");
        assertTrue(logs.out, logs.out.contains("total num 1 ") && logs.out.contains("total size 3 Bytes"));
    }

    @Test
    public void toUrlWritesReadableUrlsOfNonEmptyObjects() throws Exception {
        // Adds an empty object and a public-read one, so demo now holds seven objects.
        ks3.put("demo", "photos/empty", "");
        ks3.put("demo", "pub.txt", "public".getBytes(StandardCharsets.UTF_8), "x-kss-acl", "public-read");
        Ks3Harness.Result r = run(dir, "", "toUrl", "-c", conf, "ks3://demo/", "-u", "urls.txt", "-T",
                "2000-01-01 00:00:00#");
        // Six of the seven objects are translated; the empty photos/empty is left out.
        assertTrue(r.out, r.out.contains("translate 6 object"));
        List<String> urls = lines("urls.txt");
        assertEquals(6, urls.size());
        // The public-read object is written as a plain URL without signature parameters.
        assertTrue(urls.toString(), urls.contains("http://demo.localhost:" + ks3.port + "/pub.txt"));
        assertEquals(200, Ks3Harness.anonymousGet("http://demo.localhost:" + ks3.port + "/pub.txt"));
        // The first URL is for a private object and is refused without credentials.
        assertEquals(403, Ks3Harness.anonymousGet(urls.get(0)));
    }

    @Test
    public void rmDeletesAKeyAPrefixAndOnlyAnEmptyBucket() throws Exception {
        // A single key is deleted and the other four keys remain.
        run(dir, "", "rm", "-c", conf, "ks3://demo/logs/2020-01.txt", "-f", "fail.txt");
        assertEquals(Arrays.asList("logs/2021-01.txt", "photos/2019/c.jpg", "photos/a.jpg", "photos/b.png"), ks3.keys("demo"));
        // The prefix photos/ removes all three photos objects.
        run(dir, "", "rm", "-c", conf, "ks3://demo/photos/", "-f", "fail.txt", "-r", "10");
        assertEquals(Arrays.asList("logs/2021-01.txt"), ks3.keys("demo"));

        // Deleting a bucket that still holds an object fails and leaves its data directory in
        // place.
        Ks3Harness.Result refused = run(dir, "", "rm", "-c", conf, "ks3://demo", "-b", "-f", "fail.txt");
        assertTrue(refused.out, refused.out.contains("BucketNotEmpty") && new File(ks3.data, "demo").isDirectory());
        run(dir, "", "rm", "-c", conf, "ks3://demo/logs/", "-f", "fail.txt");
        Ks3Harness.Result removed = run(dir, "", "rm", "-c", conf, "ks3://demo", "-b", "-f", "fail.txt");
        assertTrue(removed.out, removed.out.contains("deleteBucket  finish"));
        assertFalse(new File(ks3.data, "demo").exists());
        // Recreates the demo data directory that this test removed, since the harness is shared by
        // every test in the class.
        new File(ks3.data, "demo").mkdir();
    }
}
