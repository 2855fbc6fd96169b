/*
 * End-to-end check of the packaged jar against one stub server shared by the class. It lists the
 * buckets, uploads two local files with put, lists the bucket into a key file, and downloads one
 * object with get to compare its bytes.
 */
package com.velberia.ks3util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.ClassRule;
import org.junit.Test;

/**
 * The program against the stand-in, the way the README shows it: bucket list, put, ls, get.
 */
public class StubServerIT {
    @ClassRule
    public static Ks3Harness ks3 = new Ks3Harness();

    @Test
    public void putListAndGetThroughTheStandIn() throws Exception {
        File dir = ks3.newDir();
        String conf = ks3.conf(dir).getPath();
        Ks3Harness.Result buckets = Ks3Harness.run(dir, null, "ls", "-c", conf, "-b");
        // Three because the harness creates the buckets demo, src and dst.
        assertTrue(buckets.toString(), buckets.out.contains("Bucket Number is:3"));

        Files.write(new File(dir, "a.txt").toPath(), Ks3Harness.bytes(3000, 1));
        Files.write(new File(dir, "b.txt").toPath(), Ks3Harness.bytes(2000, 2));
        // The local file name comes before the object key; docs/a.txt and docs/b.txt appear in the
        // listing below.
        assertEquals(0, Ks3Harness.run(dir, null, "put", "-c", conf, "-b", "demo", "a.txt", "docs/a.txt").exit);
        assertEquals(0, Ks3Harness.run(dir, null, "put", "-c", conf, "-b", "demo", "b.txt", "docs/b.txt").exit);

        Ks3Harness.Result ls = Ks3Harness.run(dir, null, "ls", "-c", conf, "ks3://demo/", "-k", "keys.txt");
        assertTrue(ls.toString(), ls.out.contains("total num 2"));
        // The -k file holds each key with a leading slash, in key order, one per line.
        assertEquals("/docs/a.txt\n/docs/b.txt\n", new String(Files.readAllBytes(new File(dir, "keys.txt").toPath())));

        Ks3Harness.Result get = Ks3Harness.run(dir, null, "get", "-c", conf, "-b", "demo", "docs/b.txt", "back.txt");
        assertEquals(get.toString(), 0, get.exit);
        // The same seed rebuilds the uploaded bytes, so equal arrays prove the upload and download
        // kept every byte.
        assertArrayEquals(Ks3Harness.bytes(2000, 2), Files.readAllBytes(new File(dir, "back.txt").toPath()));
    }
}
