/*
 * Holds a directory prefix together with a contained-item count and a total size, with plain
 * getters and setters.
 */
package com.velberia.ks3util.util.commandUtils;

public class Prefix  {

    public Prefix(String prefixDir,int containsNum,long totalSize){
        this.prefixDir = prefixDir;
        this.containsNum = containsNum;
        this.totalSize = totalSize;
    }

    /**
     * Both counters start at zero, so only the prefix is needed to create one.
     */
    public Prefix(String prefixDir){
        this.prefixDir = prefixDir;
        this.containsNum = 0;
        this.totalSize = 0;
    }

    /**
     * Field initializers run before the constructor body, so the constructors' values always
     * replace these defaults.
     */
    String  prefixDir = "";
    int containsNum =  0;
    long totalSize = 0;

    public String getPrefixDir() {
        return prefixDir;
    }

    public void setPrefixDir(String prefixDir) {
        this.prefixDir = prefixDir;
    }

    public int getContainsNum() {
        return containsNum;
    }

    public void setContainsNum(int containsNum) {
        this.containsNum = containsNum;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
