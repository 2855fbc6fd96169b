/*
 * Runs the tool's mv command end to end and checks that each source is removed only once its
 * target holds it. The command covers local to bucket, bucket to local, and bucket to bucket on
 * one server or across to a second server in another region. setUp gives each test a fresh
 * directory and a config with a 100000-byte multipart threshold and 30000-byte parts, and clears
 * both servers. Each test checks printed counters, target contents and what remains at the source.
 */
package com.velberia.ks3util.command;

import static com.velberia.ks3util.Ks3Harness.bytes;
import static com.velberia.ks3util.Ks3Harness.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velberia.ks3util.Ks3Harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * mv: cp that removes the source once the target holds it.
 */
public class MoveJobsIT {
    @ClassRule
    public static Ks3Harness ks3 = new Ks3Harness();
    /**
     * Second server with its own key and region, used as the cross-region destination.
     */
    @ClassRule
    public static Ks3Harness other = new Ks3Harness("AK2", "SHANGHAI");

    private File dir;
    private String conf;

    @Before
    public void setUp() throws Exception {
        dir = ks3.newDir();
        conf = ks3.conf(dir, "bigFile.threshold=100000", "multipart.partsize=30000").getPath();
        ks3.clear();
        other.clear();
    }

    /**
     * Stores three objects under p/ in src; tests call it again after a move has emptied the
     * bucket.
     */
    private void sources() throws Exception {
        ks3.put("src", "p/a.jpg", bytes(3000, 1));
        ks3.put("src", "p/sub/big.bin", bytes(250000, 2));
        ks3.put("src", "p/sub/c.txt", bytes(10, 3));
    }

    @Test
    public void localToBucketDeletesWhatWasStoredAndKeepsWhatFailed() throws Exception {
        new File(dir, "pics/sub").mkdirs();
        Files.write(new File(dir, "pics/a.jpg").toPath(), bytes(3000, 1));
        Files.write(new File(dir, "pics/sub/big.bin").toPath(), bytes(250000, 2));
        // The stand-in keeps an object in a file named after the key, so it cannot store this one.
        String longName = String.join("", Collections.nCopies(250, "x"));
        Files.write(new File(dir, "pics/" + longName).toPath(), bytes(10, 3));

        Ks3Harness.Result r = run(dir, "", "mv", "-c", conf, "-f", "fail.txt", "./pics", "ks3://demo/in/");
        // Of the three files only the long-named one fails, so one failure.
        assertTrue(r.out, r.out.contains("failedNum=1"));
        assertArrayEquals(bytes(3000, 1), ks3.get("demo", "in/pics/a.jpg"));
        assertArrayEquals(bytes(250000, 2), ks3.get("demo", "in/pics/sub/big.bin"));
        // Stored files are deleted locally, but the file that failed stays on disk.
        assertFalse(new File(dir, "pics/a.jpg").exists() || new File(dir, "pics/sub/big.bin").exists());
        assertTrue(new File(dir, "pics/" + longName).exists());
        // For an upload the failure file records the target key.
        assertEquals(Arrays.asList("in/pics/" + longName), Files.readAllLines(new File(dir, "fail.txt").toPath()));

        Files.write(new File(dir, "pics/sub/d.txt").toPath(), bytes(20, 4));
        // A separate failure file keeps this run's record apart from fail.txt.
        Ks3Harness.Result relative = run(dir, "", "mv", "-c", conf, "-f", "rel.txt", "-r", "yes", "pics/sub", "ks3://demo/rel/");
        // pics/sub now holds only d.txt, so the two successes are d.txt and the sub/ marker; -r
        // yes keeps just the last directory name, giving rel/sub/.
        assertTrue(relative.out, relative.out.contains("SuccessTotalNum=2") && relative.out.contains("failedNum=0"));
        assertArrayEquals(bytes(20, 4), ks3.get("demo", "rel/sub/d.txt"));
    }

    @Test
    public void bucketToLocalWritesAndDeletesEveryObject() throws Exception {
        sources();
        Ks3Harness.Result r = run(dir, "", "mv", "-c", conf, "-f", "fail.txt", "ks3://src/p/", "./out");
        assertTrue(r.out, r.out.contains("SuccessTotalNum=3") && r.out.contains("failKeys=0"));
        assertArrayEquals(bytes(250000, 2), Files.readAllBytes(new File(dir, "out/p/sub/big.bin").toPath()));
        assertArrayEquals(bytes(10, 3), Files.readAllBytes(new File(dir, "out/p/sub/c.txt").toPath()));
        // Every downloaded object is also deleted from src.
        assertEquals(Collections.emptyList(), ks3.keys("src"));

        sources();
        // Adds a directory marker so the folder is made under d1, the first save directory.
        ks3.put("src", "p/sub/", "");
        // Only a.jpg matches a*, so only it is moved.
        run(dir, "", "mv", "-c", conf, "-f", "fail.txt", "ks3://src/p/a*", "./star");
        assertEquals(Arrays.asList("a.jpg"), Arrays.asList(new File(dir, "star").list()));
        // The files all go to d2; the folder marker is made under d1, the first save dir.
        run(dir, "", "mv", "-c", conf, "-f", "fail.txt", "ks3://src/p/", "./d1,./d2");
        assertTrue(new File(dir, "d1/p/sub").isDirectory() && new File(dir, "d2/p/sub/c.txt").isFile());
        // The marker is deleted as well, so src ends empty.
        assertEquals(Collections.emptyList(), ks3.keys("src"));

        ks3.put("src", "one.txt", "one");
        // A single key moved to a file path is written to that file and removed from src.
        run(dir, "", "mv", "-c", conf, "-f", "fail.txt", "ks3://src/one.txt", "./one.txt");
        assertEquals("one", new String(Files.readAllBytes(new File(dir, "one.txt").toPath()), StandardCharsets.UTF_8));
        assertEquals(Collections.emptyList(), ks3.keys("src"));
    }

    @Test
    public void bucketToBucketInOneRegionAndToAnother() throws Exception {
        sources();
        conf = ks3.conf(dir, "ks3.movedest.ak=AK", "ks3.movedest.sk=SK", "ks3.movedest.endpoint=localhost:" + ks3.port).getPath();
        // Destination credentials match the source server, so the move stays on one server.
        Ks3Harness.Result same = run(dir, "", "mv", "-c", conf, "-f", "fail.txt", "ks3://src/p/", "ks3://dst/p/");
        assertTrue(same.out, same.out.contains("SuccessTotalNum=3"));
        assertEquals(Arrays.asList("p/a.jpg", "p/sub/big.bin", "p/sub/c.txt"), ks3.keys("dst"));
        assertEquals(Collections.emptyList(), ks3.keys("src"));

        // The stand-in keeps an object in a file named after the key, so it cannot store this move.
        String longPrefix = String.join("", Collections.nCopies(250, "q"));
        Ks3Harness.Result failed = run(dir, "", "mv", "-c", conf, "-f", "fail.txt", "ks3://dst/p/sub/c.txt",
                "ks3://dst/" + longPrefix + "/");
        // The failure file records the source key p/sub/c.txt, and that object is left in dst.
        assertTrue(failed.out, failed.out.contains("failedNum=1"));
        assertEquals(Arrays.asList("p/sub/c.txt"), Files.readAllLines(new File(dir, "fail.txt").toPath()));

        conf = ks3.conf(dir, "bigFile.threshold=100000", "multipart.partsize=30000", "ks3.movedest.ak=AK2",
                "ks3.movedest.sk=SK", "ks3.movedest.endpoint=localhost:" + other.port).getPath();
        // c.txt was kept by the failed move, so three objects move across, the 250000-byte one in
        // 30000-byte parts.
        Ks3Harness.Result far = run(dir, "", "mv", "-c", conf, "-f", "fail.txt", "ks3://dst/p/", "ks3://dst/q/");
        assertTrue(far.out, far.out.contains("SuccessTotalNum=3") && far.out.contains("part:1 0-29999"));
        assertArrayEquals(bytes(250000, 2), other.get("dst", "q/sub/big.bin"));
        assertArrayEquals(bytes(3000, 1), other.get("dst", "q/a.jpg"));
        // Every moved object is gone from the source server's dst bucket.
        assertEquals(Collections.emptyList(), ks3.keys("dst"));
    }

    @Test
    public void resumesAMultipartMoveRecordedAsFailed() throws Exception {
        sources();
        conf = ks3.conf(dir, "bigFile.threshold=100000", "ks3.movedest.ak=AK2", "ks3.movedest.sk=SK",
                "ks3.movedest.endpoint=localhost:" + other.port).getPath();
        // Begins a multipart upload on the destination and sends the first 50000 bytes as part 1,
        // leaving an unfinished move.
        Matcher id = Pattern.compile("<UploadId>(\\w+)</UploadId>")
                .matcher(other.send("POST", "dst", "q/big.bin", "uploads", null));
        assertTrue(id.find());
        other.send("PUT", "dst", "q/big.bin", "partNumber=1&uploadId=" + id.group(1),
                Arrays.copyOfRange(bytes(250000, 2), 0, 50000));
        // Parts file line: range already sent, upload id, target key.
        Files.write(new File(dir, "fail.txt_parts").toPath(), ("0-49999 " + id.group(1) + " q/big.bin\n").getBytes());

        Ks3Harness.Result r = run(dir, "", "mv", "-c", conf, "-f", "fail.txt", "-p", "fail.txt_parts",
                "ks3://src/p/sub/big.bin", "ks3://dst/q/");
        // The move resumes at byte 50000 with the recorded upload id and does not send part 1
        // again.
        assertTrue(r.out, r.out.contains("part:2 50000-99999, uploadId:" + id.group(1)));
        assertFalse(r.out, r.out.contains("part:1 "));
        assertArrayEquals(bytes(250000, 2), other.get("dst", "q/big.bin"));
        // Only the moved object is deleted; the other two sources remain.
        assertEquals(Arrays.asList("p/a.jpg", "p/sub/c.txt"), ks3.keys("src"));
    }
}
