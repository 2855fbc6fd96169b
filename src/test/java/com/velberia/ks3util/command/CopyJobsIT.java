/*
 * Runs the tool's cp command end to end against local KS3 servers from Ks3Harness, then checks
 * what lands in buckets or on disk. Two class-wide servers act as the main account and as a second
 * account in another region. setUp gives each test a fresh working directory and a config whose
 * small multipart settings send a 250000-byte object in parts. Each test passes arguments, and
 * sometimes input answers, to run. It then checks the printed counters and reads objects back
 * through the harness.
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

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * cp: upload, download and bucket to bucket, in one region and to a second account in another.
 */
public class CopyJobsIT {
    /**
     * Shared by every test in the class; setUp clears its buckets so no test sees objects left by
     * another.
     */
    @ClassRule
    public static Ks3Harness ks3 = new Ks3Harness();
    /**
     * Second server with its own key and region, used as the destination account for cross-region
     * copies.
     */
    @ClassRule
    public static Ks3Harness other = new Ks3Harness("AK2", "SHANGHAI");

    private File dir;
    private String conf;

    @Before
    public void setUp() throws Exception {
        dir = ks3.newDir();
        // With threshold 100000 and part size 30000, the 250000-byte file goes in parts 0-29999,
        // 30000-59999 and so on, nine in all, while the 3000- and 10-byte files each go in one
        // request.
        conf = ks3.conf(dir, "bigFile.threshold=100000", "multipart.partsize=30000").getPath();
        ks3.clear();
        other.clear();
    }

    /**
     * Builds three files in two directories, so an upload of pics also yields the directory
     * markers pics/ and pics/sub/.
     */
    private void pics() throws Exception {
        new File(dir, "pics/sub").mkdirs();
        Files.write(new File(dir, "pics/a.jpg").toPath(), bytes(3000, 1));
        Files.write(new File(dir, "pics/sub/big.bin").toPath(), bytes(250000, 2));
        Files.write(new File(dir, "pics/sub/c.txt").toPath(), bytes(10, 3));
    }

    /**
     * Stores the same three contents as pics as objects under p/ in bucket src, so downloads and
     * copies can be compared byte for byte.
     */
    private void sources() throws Exception {
        ks3.put("src", "p/a.jpg", bytes(3000, 1));
        ks3.put("src", "p/sub/big.bin", bytes(250000, 2));
        ks3.put("src", "p/sub/c.txt", bytes(10, 3));
    }

    @Test
    public void uploadKeepsTheDirectoryNameOrDropsItWithZ() throws Exception {
        pics();
        // Five successes are the two directory markers plus the three files; keys come back in
        // sorted order.
        Ks3Harness.Result r = run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "./pics", "ks3://demo/backup/");
        assertTrue(r.out, r.out.contains("SuccessTotalNum=5") && r.out.contains("failedNum=0"));
        assertEquals(Arrays.asList("backup/pics/", "backup/pics/a.jpg", "backup/pics/sub/", "backup/pics/sub/big.bin",
                "backup/pics/sub/c.txt"), ks3.keys("demo"));
        assertArrayEquals(bytes(250000, 2), ks3.get("demo", "backup/pics/sub/big.bin"));
        assertArrayEquals(bytes(3000, 1), ks3.get("demo", "backup/pics/a.jpg"));

        // With -z no the local directory name is left out of each key, so neither pics/ nor its
        // marker appear: four keys instead of five.
        run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "./pics", "ks3://dst", "-z", "no");
        assertEquals(Arrays.asList("a.jpg", "sub/", "sub/big.bin", "sub/c.txt"), ks3.keys("dst"));
        assertArrayEquals(bytes(10, 3), ks3.get("dst", "sub/c.txt"));

        // A relative source path with -r yes still keeps pics in the key, now under rel/.
        Ks3Harness.Result relative = run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "-r", "yes", "pics", "ks3://demo/rel/");
        assertTrue(relative.out, relative.out.contains("SuccessTotalNum=5"));
        assertArrayEquals(bytes(3000, 1), ks3.get("demo", "rel/pics/a.jpg"));
    }

    @Test
    public void uploadOneFileWithAclAndStorageClassThenSkipsItWithU3() throws Exception {
        Files.write(new File(dir, "a.txt").toPath(), bytes(500, 4));
        run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "a.txt", "ks3://demo/dir/", "-a", "PublicRead", "-s", "STANDARD_IA");
        assertArrayEquals(bytes(500, 4), ks3.get("demo", "dir/a.txt"));
        assertEquals("STANDARD_IA", ks3.head("demo", "dir/a.txt").get("x-kss-storage-class"));
        // PublicRead lets the object be fetched without credentials, hence status 200.
        assertEquals(200, Ks3Harness.anonymousGet("http://demo.localhost:" + ks3.port + "/dir/a.txt"));

        // With -u 3 an existing target is reported as EXISTED and not uploaded again, so the
        // success count is zero.
        Ks3Harness.Result again = run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "a.txt", "ks3://demo/dir/", "-u", "3");
        assertTrue(again.out, again.out.contains("EXISTED") && again.out.contains("SuccessTotalNum=0"));
    }

    @Test
    public void downloadWritesEveryObjectAndOneObjectToAFile() throws Exception {
        sources();
        // A prefix download keeps each full key under the save directory, giving out/p/... paths.
        Ks3Harness.Result r = run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "ks3://src/p/", "./out");
        assertTrue(r.out, r.out.contains("SuccessTotalNum=3") && r.out.contains("failKeys=0"));
        assertArrayEquals(bytes(250000, 2), Files.readAllBytes(new File(dir, "out/p/sub/big.bin").toPath()));
        assertArrayEquals(bytes(3000, 1), Files.readAllBytes(new File(dir, "out/p/a.jpg").toPath()));

        // A single key with a file target is written straight to that file.
        run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "ks3://src/p/sub/big.bin", "./one.bin");
        assertArrayEquals(bytes(250000, 2), Files.readAllBytes(new File(dir, "one.bin").toPath()));

        // The wildcard a* under p/ matches only a.jpg, so the target directory holds nothing else.
        run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "ks3://src/p/a*", "./star");
        assertEquals(Arrays.asList("a.jpg"), Arrays.asList(new File(dir, "star").list()));
        // The files all go to d2; the folder marker is made under d1, the first save dir.
        ks3.put("src", "p/sub/", "");
        run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "ks3://src/p/", "./d1,./d2");
        assertTrue(new File(dir, "d1/p/sub").isDirectory() && new File(dir, "d2/p/sub/c.txt").isFile());
    }

    @Test
    public void copyInOneRegionCopiesOnTheServerAlsoUnderTheSameKeys() throws Exception {
        sources();
        // Destination key, secret and endpoint equal the source server's, so the copy stays on one
        // server.
        conf = ks3.conf(dir, "ks3.movedest.ak=AK", "ks3.movedest.sk=SK", "ks3.movedest.endpoint=localhost:" + ks3.port).getPath();
        Ks3Harness.Result r = run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "ks3://src/p/", "ks3://dst/q/");
        assertTrue(r.out, r.out.contains("SuccessTotalNum=3"));
        // Copying the same source again to p/ shows that keys are taken relative to the given
        // source prefix.
        run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "ks3://src/p/", "ks3://dst/p/");
        assertEquals(Arrays.asList("p/a.jpg", "p/sub/big.bin", "p/sub/c.txt", "q/a.jpg", "q/sub/big.bin", "q/sub/c.txt"),
                ks3.keys("dst"));
        assertArrayEquals(bytes(250000, 2), ks3.get("dst", "p/sub/big.bin"));
        // No part lines are printed, so even the 250000-byte object was not streamed in parts.
        assertFalse(r.out, r.out.contains("part:"));

        // The stand-in keeps an object in a file named after the key, so it cannot store this copy.
        String longPrefix = String.join("", Collections.nCopies(250, "q"));
        Ks3Harness.Result failed = run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "ks3://src/p/sub/c.txt",
                "ks3://dst/" + longPrefix + "/");
        assertTrue(failed.out, failed.out.contains("failedNum=1"));
        // For a bucket to bucket copy the failure file records the source key, not the target key.
        assertEquals(Arrays.asList("p/sub/c.txt"), Files.readAllLines(new File(dir, "fail.txt").toPath()));
    }

    @Test
    public void copyToAnotherRegionStreamsObjectsAndAsksForTheMissingDestination() throws Exception {
        sources();
        // Input answers supply, one per line, the destination AK, SK and endpoint that the config
        // lacks.
        String answers = "AK2\nSK\nlocalhost:" + other.port + "\n";
        Ks3Harness.Result r = run(dir, answers, "cp", "-c", conf, "-f", "fail.txt", "ks3://src/p/", "ks3://dst/q/");
        assertTrue(r.out, r.out.contains("请输入目标账户AK") && r.out.contains("SuccessTotalNum=3"));
        // The first streamed part covers bytes 0-29999, one part size of 30000.
        assertTrue(r.out, r.out.contains("part:1 0-29999"));
        assertEquals(Arrays.asList("q/a.jpg", "q/sub/big.bin", "q/sub/c.txt"), other.keys("dst"));
        assertArrayEquals(bytes(250000, 2), other.get("dst", "q/sub/big.bin"));
        assertArrayEquals(bytes(3000, 1), other.get("dst", "q/a.jpg"));
        // The answers are written back into the config file, so a later run need not ask again.
        assertTrue(FileUtils.readFileToString(new File(conf), StandardCharsets.UTF_8).contains("ks3.movedest.ak=AK2"));
    }

    @Test
    public void resumesAMultipartCopyRecordedAsFailed() throws Exception {
        sources();
        conf = ks3.conf(dir, "bigFile.threshold=100000", "multipart.partsize=99999", "ks3.movedest.ak=AK2",
                "ks3.movedest.sk=SK", "ks3.movedest.endpoint=localhost:" + other.port).getPath();
        // Starts a multipart upload directly on the destination and sends 40000 bytes as part 1,
        // leaving an unfinished copy.
        Matcher id = Pattern.compile("<UploadId>(\\w+)</UploadId>")
                .matcher(other.send("POST", "dst", "q/sub/big.bin", "uploads", null));
        assertTrue(id.find());
        other.send("PUT", "dst", "q/sub/big.bin", "partNumber=1&uploadId=" + id.group(1),
                Arrays.copyOfRange(bytes(250000, 2), 0, 40000));
        // Each line of the parts file holds the range already sent, the upload id and the target
        // key.
        Files.write(new File(dir, "fail.txt_parts").toPath(), ("0-39999 " + id.group(1) + " q/sub/big.bin\n").getBytes());

        Ks3Harness.Result r = run(dir, "", "cp", "-c", conf, "-f", "fail.txt", "-p", "fail.txt_parts", "ks3://src/p/sub/",
                "ks3://dst/q/sub/");
        // The copy resumes the recorded upload: part 2 starts at byte 40000 and part 1 is not sent
        // again.
        assertTrue(r.out, r.out.contains("part:2 40000-79999, uploadId:" + id.group(1)));
        assertFalse(r.out, r.out.contains("part:1 "));
        assertArrayEquals(bytes(250000, 2), other.get("dst", "q/sub/big.bin"));
    }
}
