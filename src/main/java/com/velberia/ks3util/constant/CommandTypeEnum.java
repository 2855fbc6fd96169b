package com.velberia.ks3util.constant;

/**
 * Holder for command type enums.
 */
public class CommandTypeEnum {
    /**
     * bucket copy命令枚举
     */
    public static enum CopyCommandType {
        /**
         * Source-to-destination direction of a copy.
         */
        B2B, // bucket to bucket copy命令
        L2B, // local to bucket copy命令
        B2L  // bucket to local copy命令
    }
}
