/*
 * Runs the older single-key and list-driven commands get, put, multi-get and multi-del end to end
 * against one shared local server. setUp gives each test a fresh directory and a config whose
 * threshold of 100000 bytes sends a 250000-byte file as a multipart upload. The helpers file and
 * write prepare local inputs. Each test checks exit codes, printed counters and the stored or
 * deleted objects.
 */
package com.velberia.ks3util.command;

import static com.velberia.ks3util.Ks3Harness.bytes;
import static com.velberia.ks3util.Ks3Harness.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velberia.ks3util.Ks3Harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * get, put, multi-get and multi-del, with a small multipart threshold.
 */
public class OldJobsIT {
    @ClassRule
    public static Ks3Harness ks3 = new Ks3Harness();

    private File dir;
    private String conf;

    @Before
    public void setUp() throws Exception {
        dir = ks3.newDir();
        conf = ks3.conf(dir, "bigFile.threshold=100000", "multipart.partsize=30000").getPath();
        ks3.clear();
    }

    /**
     * Writes the given bytes to a file in the working directory and returns that file.
     */
    private File file(String name, byte[] content) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), content);
        return f;
    }

    /**
     * Writes a key list, one key per line, as UTF-8.
     */
    private void write(String name, String... lines) throws Exception {
        Files.write(new File(dir, name).toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    @Test
    public void putStoresSmallAndMultipartFilesWithTheirAcl() throws Exception {
        file("a.txt", bytes(5000, 1));
        file("big.bin", bytes(250000, 2));
        // 5000 bytes is under the 100000 threshold, so this file goes in one request with the
        // PublicRead ACL.
        Ks3Harness.Result small = run(dir, "", "put", "-c", conf, "-b", "demo", "a.txt", "docs/a.txt", "-a", "PublicRead");
        assertTrue(small.out, small.out.contains("docs/a.txt upload success"));
        // 250000 bytes is over the threshold, so a multipart upload is started.
        Ks3Harness.Result big = run(dir, "", "put", "-c", conf, "-b", "demo", "big.bin", "docs/big.bin");
        assertTrue(big.out, big.out.contains("Init multipart upload") && big.out.contains("docs/big.bin upload success"));
        assertArrayEquals(bytes(5000, 1), ks3.get("demo", "docs/a.txt"));
        assertArrayEquals(bytes(250000, 2), ks3.get("demo", "docs/big.bin"));
        String base = "http://demo.localhost:" + ks3.port + "/docs/";
        assertEquals(200, Ks3Harness.anonymousGet(base + "a.txt"));
        // big.bin was stored without -a, so it cannot be fetched anonymously.
        assertEquals(403, Ks3Harness.anonymousGet(base + "big.bin"));
    }

    @Test
    public void getShowsItsHelpOnDashHAndStillRefusesMissingArguments() throws Exception {
        Ks3Harness.Result help = run(dir, "", "get", "-h");
        assertEquals(help.toString(), 0, help.exit);
        assertTrue(help.out, help.out.contains("SYNOPSIS") && help.out.contains("ks3_key"));
        // Without the key and target arguments the command exits with 1.
        Ks3Harness.Result missing = run(dir, "", "get", "-b", "demo");
        assertEquals(1, missing.exit);
        assertTrue(missing.out, missing.out.contains("Required arguments are missing"));
    }

    @Test
    public void getWritesTheObjectToAFileOrUnderADirectory() throws Exception {
        ks3.put("demo", "docs/a.txt", bytes(7000, 3));
        assertEquals(0, run(dir, "", "get", "-c", conf, "-b", "demo", "docs/a.txt", "./a.txt").exit);
        assertArrayEquals(bytes(7000, 3), Files.readAllBytes(new File(dir, "a.txt").toPath()));
        // A target ending in a slash is a directory, and the full key is kept under it:
        // out/docs/a.txt.
        assertEquals(0, run(dir, "", "get", "-c", conf, "-b", "demo", "docs/a.txt", "out/").exit);
        assertArrayEquals(bytes(7000, 3), Files.readAllBytes(new File(dir, "out/docs/a.txt").toPath()));
        // A missing key gives a nonzero exit and the server's NoSuchKey error.
        Ks3Harness.Result missing = run(dir, "", "get", "-c", conf, "-b", "demo", "docs/none", "none.txt");
        assertNotEquals(0, missing.exit);
        assertTrue(missing.out, missing.out.contains("NoSuchKey"));
    }

    @Test
    public void multiGetSpreadsKeysOverDirectoriesSkipsLinesAndRecordsFailures() throws Exception {
        for (int i = 0; i < 6; i++) {
            ks3.put("demo", "k/" + i, bytes(1000 + i, i));
        }
        write("keys.txt", "k/0", "k/1", "k/2", "k/3", "k/4", "k/5", "k/missing");
        // -p 2 skips the first two lines, so k/0 and k/1 are never fetched; of the five keys left,
        // four succeed and k/missing fails.
        Ks3Harness.Result r = run(dir, "", "multi-get", "-c", conf, "-b", "demo", "-k", "keys.txt", "-s", "d1,d2", "-f",
                "fail.txt", "-p", "2");
        assertTrue(r.out, r.out.contains("successKeys=4,failKeys=1"));
        assertEquals(Arrays.asList("k/missing"), Files.readAllLines(new File(dir, "fail.txt").toPath()));
        for (int i = 0; i < 6; i++) {
            File d1 = new File(dir, "d1/k/" + i);
            File d2 = new File(dir, "d2/k/" + i);
            // Each fetched key lands in d1 or d2, and only keys from k/2 on exist.
            assertEquals("k/" + i, i >= 2, d1.exists() || d2.exists());
            if (i >= 2) {
                assertArrayEquals(bytes(1000 + i, i), Files.readAllBytes((d1.exists() ? d1 : d2).toPath()));
            }
        }
    }

    @Test
    public void multiDelDeletesTheListedKeysThatPassTheFilter() throws Exception {
        for (String key : new String[] {"a.jpg", "b.png", "c.jpg", "keep.txt"}) {
            ks3.put("demo", key, key);
        }
        write("keys.txt", "a.jpg", "b.png", "c.jpg");
        // -exclude drops b.png from the three listed keys, leaving two to delete.
        Ks3Harness.Result r = run(dir, "", "multi-del", "-c", conf, "-b", "demo", "-k", "keys.txt", "-f", "fail.txt",
                "-exclude", "*.png");
        assertTrue(r.out, r.out.contains("totalKeys=2"));
        // keep.txt was not listed, and b.png was excluded.
        assertEquals(Arrays.asList("b.png", "keep.txt"), ks3.keys("demo"));
        assertNull(ks3.get("demo", "a.jpg"));
        // Neither deleted jpg key is recorded as a failure.
        assertFalse(new String(Files.readAllBytes(new File(dir, "fail.txt").toPath())).contains("jpg"));
    }
}
