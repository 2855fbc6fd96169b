/*
 * Shared constant values: small integers, separator characters, yes/no flags, a metadata directive
 * header name, and the ADD/REWRITE choice for changing metadata.
 */
package com.velberia.ks3util.constant;

public class DefineConstant {
    /**
     * These fields are public static and not final, so any code can reassign them process-wide.
     */
    public static int CONSTANT_ONE = 1;
    public static int CONSTANT_TWO = 2;
    public static int CONSTANT_THREE = 3;
    public static int CONSTANT_TEN = 10;
    public static String CONSTANT_EQUAL_SIGN = "=";
    public static String CONSTANT_SLASH_SIGN = "/";
    public static String CONSTANT_SPLIT_SIGN = "#";
    public static String CONSTANT_BACKSLASH_SIGN = "\\";
    public static String CONSTANT_YES_FLAG = "yes";
    public static String CONSTANT_NO_FLAG = "no";

    public static String OTHERS_PREFIX = "目录文件集合";

    public static String METADATA_DIRECTIVE = "x-kss-metadata-directive";

    /**
     * 元数据修改方式
     */
    public static enum ChangeMetaMethod {
        // 全新添加
        ADD,
        // 全新覆盖
        REWRITE
    }
}
