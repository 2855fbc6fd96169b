package com.velberia.ks3util.util;

/**
 * One part of a multipart upload: the inclusive byte range start-end and its part number.
 */
public class ToUploadPart {
    private long start;
    private long end;
    private int partNum;

    /**
     * Both ends are included, so the part is end - start + 1 bytes long: start 0 and end 99 is 100
     * bytes.
     */
    public ToUploadPart(long start, long end, int partNum) {
        this.start = start;
        this.end = end;
        this.partNum = partNum;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public int getPartNum() {
        return partNum;
    }

    @Override
    public String toString() {
        // Prints as "partNum start-end", for example "3 0-99".
        return String.format("%s %s-%s", partNum, start, end);
    }
}
