package com.velberia.ks3util.util;

import static org.junit.Assert.assertEquals;

import com.velberia.ks3util.command.base.Ks3InputBaseCommand;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File localDirectory() throws Exception {
        File pics = temp.newFolder("pics");
        new File(pics, "sub").mkdir();
        new File(pics, "sub/a.jpg").createNewFile();
        Ks3InputBaseCommand.localDirectory = pics.getPath() + "/";
        Ks3InputBaseCommand.isSingleFile = false;
        return pics;
    }

    @Test
    public void localDirectoryKeepsOrDropsItsLastNameWithZ() throws Exception {
        File pics = localDirectory();
        File file = new File(pics, "sub/a.jpg");
        assertEquals("backup/pics/sub/a.jpg", StringUtils.makeDstPath(file, "backup/", "yes"));
        assertEquals("backup/sub/a.jpg", StringUtils.makeDstPath(file, "backup/", "no"));
        assertEquals("backup/pics/sub/", StringUtils.makeDstPath(new File(pics, "sub"), "backup", "yes"));
        assertEquals("sub/a.jpg", StringUtils.makeDstPath(file, "", "no"));
    }

    @Test
    public void singleLocalFileGoesUnderThePrefixOrToTheNamedKey() throws Exception {
        File file = temp.newFile("a.txt");
        Ks3InputBaseCommand.localDirectory = file.getPath();
        Ks3InputBaseCommand.isSingleFile = true;
        assertEquals("dir/a.txt", StringUtils.makeDstPath(file, "dir/", "yes"));
        assertEquals("a.txt", StringUtils.makeDstPath(file, "", "yes"));
        assertEquals("dir/b.txt", StringUtils.makeDstPath(file, "dir/b.txt", "no"));
    }

    @Test
    public void sourceKeyMapsIntoTheDestinationPrefix() {
        assertEquals("q/x/a.txt", StringUtils.makeDstPath("p/x/a.txt", "q/", "p/", false, false));
        assertEquals("p/x/a.txt", StringUtils.makeDstPath("p/x/a.txt", "p/", "p/", false, false));
        assertEquals("x/a.txt", StringUtils.makeDstPath("p/x/a.txt", "", "p/", false, false));
        assertEquals("q/a.txt", StringUtils.makeDstPath("p/a.txt", "q/", "p/a.txt", true, false));
        assertEquals("q/b.txt", StringUtils.makeDstPath("p/a.txt", "q/b.txt", "p/a.txt", true, false));
        assertEquals("q/a.txt", StringUtils.makeDstPath("dir/a.txt", "q", "dir/", false, true));
    }

    @Test
    public void sizesAndSlashes() {
        assertEquals("100 B", StringUtils.getSize(100));
        assertEquals("1.50 KB", StringUtils.getSize(1536));
        assertEquals("2.00 GB", StringUtils.getSize(2L * 1024 * 1024 * 1024));
        assertEquals("a/b/", StringUtils.addSlashAtEnd("a/b"));
        assertEquals("a/b", StringUtils.deleteSlashFromEnd("a/b/"));
        assertEquals(3, StringUtils.containsStringCount("a/b/c/", "/"));
    }
}
