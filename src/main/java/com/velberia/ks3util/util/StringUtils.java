package com.velberia.ks3util.util;

import com.velberia.ks3util.command.base.Ks3InputBaseCommand;
import com.velberia.ks3util.constant.DefineConstant;

import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The commons-lang string helpers plus the path and size helpers of the commands.
 */
public class StringUtils extends org.apache.commons.lang.StringUtils {
    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    public static String addSlashAtEnd(String path) {
        return path.endsWith(DefineConstant.CONSTANT_SLASH_SIGN) ? path : path + DefineConstant.CONSTANT_SLASH_SIGN;
    }

    /**
     * Removes every trailing slash: "a//" gives "a", and "/" gives "".
     */
    public static String deleteSlashFromEnd(String path) {
        while (path.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Null or empty input gives 0, as in commons-lang countMatches.
     */
    public static int containsStringCount(String str, String sub) {
        return countMatches(str, sub);
    }

    public static String dateToStrLong(Date date) {
        // A new SimpleDateFormat on each call, since that class is not thread-safe. The local time
        // zone is used.
        return date == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    /**
     * Size with a unit, e.g. 1536 gives "1.50 KB" and 100 gives "100 B".
     */
    public static String getSize(long size) {
        int unit = 0;
        double value = size;
        // Stops at PB, so 1024 PB prints as "1024.00 PB". Negative sizes stay in bytes.
        while (value >= 1024 && unit < SIZE_UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // %.2f uses the default locale, so the decimal mark may be a comma.
        return unit == 0 ? size + " B" : String.format("%.2f %s", value, SIZE_UNITS[unit]);
    }

    /**
     * renameTo reports failure by returning false, not by throwing.
     */
    public static boolean renameFile(String dir, String oldName, String newName) {
        return new File(dir, oldName).renameTo(new File(dir, newName));
    }

    /**
     * Key of a local file uploaded under prefix. With -z yes the local directory's last name is
     * kept ("pics/" + path under it), with -z no only the path under the directory is used.
     */
    public static String makeDstPath(File file, String prefix, String isAddPrefix) {
        if (Ks3InputBaseCommand.isSingleFile) {
            return makeDstPath(file, prefix, true);
        }
        String dstPrefix = isEmpty(prefix) ? "" : addSlashAtEnd(prefix);
        // normalize drops a trailing "." or "/", so "data/" and "data/." both give "data". A
        // filesystem root has no file name, so no directory name is added.
        Path lastDir = Paths.get(Ks3InputBaseCommand.localDirectory).toAbsolutePath().normalize().getFileName();
        if (DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isAddPrefix) && lastDir != null) {
            dstPrefix = dstPrefix + lastDir + DefineConstant.CONSTANT_SLASH_SIGN;
        }
        return makeDstPath(file, dstPrefix, false);
    }

    /**
     * Key of a local file: a single file goes to prefix + its name (or to prefix itself when that
     * names an object), a file of the local directory to prefix + its path under that directory,
     * and a directory to a key ending in "/".
     */
    public static String makeDstPath(File file, String prefix, boolean isSingleFile) {
        String dstPrefix = prefix == null ? "" : prefix;
        if (isSingleFile) {
            // With prefix "" the key is "a.txt", with "dir/" it is "dir/a.txt", and with
            // "dir/b.txt" the key is exactly "dir/b.txt".
            return dstPrefix.isEmpty() || dstPrefix.endsWith(DefineConstant.CONSTANT_SLASH_SIGN) ? dstPrefix + file.getName() : dstPrefix;
        }
        URI root = new File(Ks3InputBaseCommand.localDirectory).getAbsoluteFile().toURI().normalize();
        // URI paths always use "/", whatever the platform separator. A file outside localDirectory
        // is not relativized and yields its absolute path.
        String relative = root.relativize(file.getAbsoluteFile().toURI().normalize()).getPath();
        // The root directory itself gives an empty relative path, so its key is just dstPrefix.
        if (file.isDirectory() && !relative.isEmpty()) {
            relative = addSlashAtEnd(relative);
        }
        return dstPrefix + relative;
    }

    /**
     * Key in the destination bucket of a source key: a single object goes to destPrefix + its
     * name (or to destPrefix itself when that names an object), with only-files (ks3://b/dir/*)
     * each object goes to destPrefix + its name, otherwise to destPrefix + its path under prefix.
     */
    public static String makeDstPath(String key, String destPrefix, String prefix, boolean isSingleFile,
            boolean isOnlyFiles) {
        String dstPrefix = destPrefix == null ? "" : destPrefix;
        // With destPrefix "x/y.txt" a single object is stored under exactly "x/y.txt".
        if (isSingleFile && !dstPrefix.isEmpty() && !dstPrefix.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)) {
            return dstPrefix;
        }
        if (!dstPrefix.isEmpty()) {
            dstPrefix = addSlashAtEnd(dstPrefix);
        }
        if (isSingleFile || isOnlyFiles) {
            // Key "a/b/c.txt" with destPrefix "x" gives "x/c.txt".
            return dstPrefix + key.substring(key.lastIndexOf(DefineConstant.CONSTANT_SLASH_SIGN) + 1);
        }
        // Key "src/a/b.txt" with prefix "src/" and destPrefix "x/" gives "x/a/b.txt". A key
        // outside prefix is kept whole.
        return dstPrefix + (isNotEmpty(prefix) && key.startsWith(prefix) ? key.substring(prefix.length()) : key);
    }
}
