/*
 * Tests the ACL, metadata and move commands against two stub servers. ks3, with AK and BEIJING, is
 * the main account. other, with AK2 and SHANGHAI, is where moves go and whose ACLs set-acl
 * follows. Each test gets a new folder, a new config and empty buckets. Results are checked
 * through each command's summary line and through anonymous GETs, HEAD headers and object bytes
 * read straight from the servers.
 */
package com.velberia.ks3util.command;

import static com.velberia.ks3util.Ks3Harness.bytes;
import static com.velberia.ks3util.Ks3Harness.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.velberia.ks3util.Ks3Harness;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * setAcl, set-acl, multiChangeMeta and multi-move.
 */
public class AclMetaJobsIT {
    @ClassRule
    public static Ks3Harness ks3 = new Ks3Harness();
    @ClassRule
    public static Ks3Harness other = new Ks3Harness("AK2", "SHANGHAI");

    private File dir;
    private String conf;

    @Before
    public void setUp() throws Exception {
        dir = ks3.newDir();
        // The movedest and setaclsrc entries point at the other server; the threshold and part
        // size are small enough for test-sized objects.
        conf = ks3.conf(dir, "bigFile.threshold=100000", "multipart.partsize=30000", "ks3.movedest.ak=AK2",
                "ks3.movedest.sk=SK", "ks3.movedest.endpoint=localhost:" + other.port, "ks3.setaclsrc.ak=AK2",
                "ks3.setaclsrc.sk=SK", "ks3.setaclsrc.endpoint=localhost:" + other.port).getPath();
        // Both rules are class-wide and keep objects between tests, so every bucket is emptied
        // first.
        ks3.clear();
        other.clear();
    }

    private int anonymous(String key) throws Exception {
        // Sends no Authorization header: 200 means the object can be read publicly, 403 that it
        // cannot.
        return Ks3Harness.anonymousGet("http://demo.localhost:" + ks3.port + "/" + key);
    }

    private void keys(String... lines) throws Exception {
        Files.write(new File(dir, "keys.txt").toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
    }

    @Test
    public void setAclSetsEveryObjectUnderThePrefixThatPassesTheFilter() throws Exception {
        for (String key : new String[] {"pub/a.txt", "pub/sub/b.txt", "pub/c.jpg", "other.txt"}) {
            ks3.put("demo", key, key);
        }
        // Three objects lie under pub/, and -exclude *.jpg filters pub/c.jpg, the one counted as
        // filtered. other.txt is outside the prefix and is not counted.
        Ks3Harness.Result r = run(dir, "", "setAcl", "-c", conf, "ks3://demo/pub/", "-a", "PublicRead", "-exclude", "*.jpg");
        assertTrue(r.out, r.out.contains("totalNum=3,filterFetchNum=1,failNum=0"));
        assertEquals(200, anonymous("pub/a.txt"));
        assertEquals(200, anonymous("pub/sub/b.txt"));
        assertEquals(403, anonymous("pub/c.jpg"));
        assertEquals(403, anonymous("other.txt"));

        // Setting Private afterwards removes the public read again.
        run(dir, "", "setAcl", "-c", conf, "ks3://demo/pub/", "-a", "Private");
        assertEquals(403, anonymous("pub/a.txt"));
    }

    @Test
    public void setAclFromAKeysFileOrFollowingTheSourceAccount() throws Exception {
        for (String key : new String[] {"a.txt", "b.txt", "c.txt"}) {
            ks3.put("demo", key, key);
        }
        keys("a.txt", "b.txt");
        // With -f no, the ACL given by -a goes to each listed key; c.txt is not listed and stays
        // private.
        run(dir, "", "set-acl", "-c", conf, "-b", "demo", "-k", "keys.txt", "-f", "no", "-a", "PublicRead");
        assertEquals(200, anonymous("a.txt"));
        assertEquals(200, anonymous("b.txt"));
        assertEquals(403, anonymous("c.txt"));

        // These ACLs on the other account's src bucket are what the next run follows.
        other.put("src", "a.txt", "a".getBytes(), "x-kss-acl", "private");
        other.put("src", "c.txt", "c".getBytes(), "x-kss-acl", "public-read");
        keys("a.txt", "c.txt", "missing.txt");
        // With -f yes, each listed key takes the ACL of the same key in bucket -B on the other
        // account: a.txt turns private and c.txt public. missing.txt does not exist there and is
        // the one failure. b.txt is not listed and keeps its public read.
        Ks3Harness.Result r = run(dir, "", "set-acl", "-c", conf, "-b", "demo", "-k", "keys.txt", "-f", "yes", "-B", "src");
        assertTrue(r.out, r.out.contains("totalNum=3,failNum=1") && r.out.contains("fail,missing.txt"));
        assertEquals(403, anonymous("a.txt"));
        assertEquals(200, anonymous("b.txt"));
        assertEquals(200, anonymous("c.txt"));
    }

    @Test
    public void multiChangeMetaAddsOrRewritesUserMetadataAndKeepsTheBytes() throws Exception {
        ks3.put("demo", "p/a.txt", bytes(100, 1), "x-kss-meta-k0", "v0");
        ks3.put("demo", "p/b.txt", bytes(200, 2));
        ks3.put("demo", "q.txt", bytes(10, 3));
        // add merges the pairs k1 and k2 into each object under p/, so the k0 set earlier survives
        // on p/a.txt.
        Ks3Harness.Result r = run(dir, "", "multiChangeMeta", "-c", conf, "ks3://demo/p/", "-f", "fail.txt", "-m", "add",
                "-i", "k1=v1#k2=v2");
        assertTrue(r.out, r.out.contains("totalKeys=2,filterFetchKeys=0,failKeys=0"));
        Map<String, String> a = ks3.head("demo", "p/a.txt");
        assertEquals(Arrays.asList("v0", "v1", "v2"),
                Arrays.asList(a.get("x-kss-meta-k0"), a.get("x-kss-meta-k1"), a.get("x-kss-meta-k2")));
        assertEquals("v1", ks3.head("demo", "p/b.txt").get("x-kss-meta-k1"));
        // q.txt lies outside the prefix and gets no metadata.
        assertNull(ks3.head("demo", "q.txt").get("x-kss-meta-k1"));

        // rewrite replaces all user metadata with k3 and also sets the storage class and ACL; the
        // object's bytes must not change.
        run(dir, "", "multiChangeMeta", "-c", conf, "ks3://demo/p/", "-f", "fail.txt", "-m", "rewrite", "-i", "k3=v3",
                "-s", "STANDARD_IA", "-a", "PublicRead");
        a = ks3.head("demo", "p/a.txt");
        assertEquals("v3", a.get("x-kss-meta-k3"));
        assertFalse(a.toString(), a.containsKey("x-kss-meta-k0") || a.containsKey("x-kss-meta-k1"));
        assertEquals("STANDARD_IA", a.get("x-kss-storage-class"));
        assertEquals(200, anonymous("p/a.txt"));
        assertArrayEquals(bytes(100, 1), ks3.get("demo", "p/a.txt"));
    }

    @Test
    public void multiMoveCopiesListedKeysToTheOtherAccountAndResumes() throws Exception {
        // Metadata and content type set on the source must arrive with the copy.
        ks3.put("src", "small.txt", bytes(500, 1), "x-kss-meta-color", "red", "Content-Type", "text/plain");
        ks3.put("src", "big.bin", bytes(250000, 2));
        ks3.put("src", "resume.bin", bytes(120000, 3));
        keys("small.txt", "big.bin");
        // Copies each listed key from src on ks3 to dst on the other account. resume.bin is not
        // listed and is left for the resume step.
        Ks3Harness.Result r = run(dir, "", "multi-move", "-c", conf, "-b", "src", "-B", "dst", "-k", "keys.txt", "-f",
                "fail.txt");
        assertTrue(r.out, r.out.contains("totalKeys=2,failKeys=0"));
        assertArrayEquals(bytes(500, 1), other.get("dst", "small.txt"));
        assertArrayEquals(bytes(250000, 2), other.get("dst", "big.bin"));
        assertEquals("red", other.head("dst", "small.txt").get("x-kss-meta-color"));
        assertEquals("text/plain", other.head("dst", "small.txt").get("content-type"));

        // Starts a multipart upload of resume.bin on the destination by hand and stores bytes
        // 0-49999 as part 1, the state a stopped run would leave.
        Matcher id = Pattern.compile("<UploadId>(\\w+)</UploadId>").matcher(other.send("POST", "dst", "resume.bin", "uploads", null));
        assertTrue(id.find());
        other.send("PUT", "dst", "resume.bin", "partNumber=1&uploadId=" + id.group(1), Arrays.copyOfRange(bytes(120000, 3), 0, 50000));
        // A parts-file line holds the byte range already done, the upload id and the key; -p below
        // makes the command continue that upload.
        Files.write(new File(dir, "fail.txt_parts").toPath(), ("0-49999 " + id.group(1) + " resume.bin\n").getBytes());
        keys("resume.bin");
        Ks3Harness.Result resumed = run(dir, "", "multi-move", "-c", conf, "-b", "src", "-B", "dst", "-k", "keys.txt", "-f",
                "fail.txt", "-p", "fail.txt_parts");
        // The resumed run reports part 2 from byte 50000 under the same upload id and never part
        // 1, and the finished object equals all 120000 bytes.
        assertTrue(resumed.out, resumed.out.contains("part:2 50000-99999, uploadid:" + id.group(1)));
        assertFalse(resumed.out, resumed.out.contains("part:1 "));
        assertArrayEquals(bytes(120000, 3), other.get("dst", "resume.bin"));
    }
}
