/*
 * Reads the JVM's os.name, os.arch and os.version system properties; isWin and isLinux compare a
 * lowercased os.name against a fixed prefix and throw IllegalArgumentException when the name is
 * blank, while main only logs the three values.
 */
package com.velberia.ks3util.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OsUtils {
    private static Logger logger = LoggerFactory.getLogger(OsUtils.class);
    private static final String OS_NAME_WIN="windows";
    private static final String OS_NAME_LINUX="linux";



    // 获取操作系统名称
    private  static String getOsName() {
        return System.getProperty("os.name");
    }

    // 获取操作系统架构
    private static String getOsArch() {
        return System.getProperty("os.arch");
    }

    // 获取系统版本
    private  static String getOsVersion() {
        return System.getProperty("os.version");
    }


    /**
     * 判断是否windows系统
     *
     * @return boolean
     */
    public static  boolean isWin() {
        String osName = getOsName();
        if (com.ksyun.ks3.utils.StringUtils.isBlank(osName)) {
            throw new IllegalArgumentException("os name unknown!");
        }
        // Case-insensitive prefix match: for example "Windows 10" lowercases to "windows 10" and
        // returns true, while "Mac OS X" returns false.
        if (osName.toLowerCase().startsWith(OS_NAME_WIN)) {
            return true;
        }
        return false;
    }

    /**
     * 判断是否linux系统
     *
     * @return boolean
     */
    public static boolean isLinux() {
        String osName = getOsName();
        if (com.ksyun.ks3.utils.StringUtils.isBlank(osName)) {
            throw new IllegalArgumentException("os name unknown!");
        }
        // Same prefix test as isWin, so "Linux" passes but a name that only contains "linux"
        // further in does not.
        if (osName.toLowerCase().startsWith(OS_NAME_LINUX)) {
            return true;
        }
        return  false;
    }


    public static void main(String[] args) {
        logger.info("osname=" + getOsName() + ", osarch=" + getOsArch() + ", osversion=" + getOsVersion());
    }
}
