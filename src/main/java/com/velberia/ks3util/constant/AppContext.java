/*
 * Holds the tool's settings: static process-wide values read from JVM system properties, plus
 * instance fields that ContextConfigParse fills from a properties file. Each annotated field names
 * its key, and the parser calls the matching public setter, so a field keeps its initializer
 * default when its key is absent or blank. The ks3.ak, ks3.sk and ks3.endpoint keys are required,
 * and a missing one makes parsing throw. Three credential sets exist: the main one, a movedest one
 * and a setaclsrc one.
 */
package com.velberia.ks3util.constant;

public class AppContext {
    //用户Home目录
    private static String userHomeDir = System.getProperty("user.home");
    //程序执行时的工作目录
    private static String userWorkDir = System.getProperty("user.dir");

    /**
     * Separators come from the running platform's system properties; these fields are public and
     * not final, so any code can replace them for the whole process.
     */
    public static String lineSeparator = System.getProperty("line.separator");
    public static String fileSeparator = System.getProperty("file.separator");
    public static String metaSeparator = "|";

    /**
     * Required: the parser throws IllegalArgumentException when this key is absent or only
     * whitespace, and the same holds for the two fields below.
     */
    @ContextConfig(name = "ks3.ak", required = true)
    private String ks3Ak;
    @ContextConfig(name = "ks3.sk", required = true)
    private String ks3Sk;
    @ContextConfig(name = "ks3.endpoint", required = true)
    private String ks3Endpoint;

    /**
     * Optional: stays http unless the key has non-blank text, which is trimmed and stored as is.
     */
    @ContextConfig(name = "ks3.protocol")
    private String protocol = "http";
    /**
     * Parsed with Boolean.parseBoolean, so only true in any letter case turns this on; yes or 1
     * gives false.
     */
    @ContextConfig(name = "ks3.domainmode")
    private boolean domainMode = false;

    /**
     * Second credential set, all optional; with these keys absent the getters return null.
     */
    @ContextConfig(name = "ks3.movedest.ak")
    private String ks3DestAk;
    @ContextConfig(name = "ks3.movedest.sk")
    private String ks3DestSk;
    @ContextConfig(name = "ks3.movedest.endpoint")
    private String ks3DestEndpoint;

    /**
     * Another optional credential set, null unless configured.
     */
    @ContextConfig(name = "ks3.setaclsrc.ak")
    private String ks3SrcAk;
    @ContextConfig(name = "ks3.setaclsrc.sk")
    private String ks3SrcSk;
    @ContextConfig(name = "ks3.setaclsrc.endpoint")
    private String ks3SrcEndpoint;

    /**
     * Numeric keys go through Integer.parseInt after trimming, so a value such as 10s throws
     * NumberFormatException and aborts the whole parse.
     */
    @ContextConfig(name = "http.conn.timeout")
    private int httpConnTimeout = 10000;
    @ContextConfig(name = "http.so.timeout")
    private int httpSoTimeout = 10000;
    @ContextConfig(name = "http.max.connections")
    private int httpMaxConnects = 100;

    @ContextConfig(name = "async.queuesize")
    private int asyncQueueSize = 200;
    @ContextConfig(name = "async.max.threads")
    private int asyncMaxThreads = 100;
    /**
     * Defaults to the processor count seen when the instance is created, e.g. 8 on an eight-core
     * machine.
     */
    @ContextConfig(name = "async.core.threads")
    private int asyncCoreThreads = Runtime.getRuntime().availableProcessors();

    @ContextConfig(name = "multipart.threads")
    private int multiPartThreads = 10;
    /**
     * 20 * 1024 * 1024L is evaluated in long arithmetic to 20971520; the parser matches this Long
     * field through a case-insensitive Long check and Long.parseLong.
     */
    @ContextConfig(name = "multipart.partsize")
    private Long multiPartSize = 20 * 1024 * 1024L;

    /**
     * Same 20971520 default as the part size, but set independently through bigFile.threshold.
     */
    @ContextConfig(name = "bigFile.threshold")
    private Long bigFileThreshold = 20 * 1024 * 1024L;

    public static String getUserHomeDir() {
        return userHomeDir;
    }

    /**
     * The static setters change the directory for every AppContext user in the process; they are
     * not tied to any instance or to the parser.
     */
    public static void setUserHomeDir(String userHomeDir) {
        AppContext.userHomeDir = userHomeDir;
    }

    public static String getUserWorkDir() {
        return userWorkDir;
    }

    public static void setUserWorkDir(String userWorkDir) {
        AppContext.userWorkDir = userWorkDir;
    }

    public String getKs3Ak() {
        return ks3Ak;
    }

    public void setKs3Ak(String ks3Ak) {
        this.ks3Ak = ks3Ak;
    }

    public String getKs3Sk() {
        return ks3Sk;
    }

    public void setKs3Sk(String ks3Sk) {
        this.ks3Sk = ks3Sk;
    }

    public String getKs3Endpoint() {
        return ks3Endpoint;
    }

    public void setKs3Endpoint(String ks3Endpoint) {
        this.ks3Endpoint = ks3Endpoint;
    }

    public String getKs3DestAk() {
        return ks3DestAk;
    }

    public void setKs3DestAk(String ks3DestAk) {
        this.ks3DestAk = ks3DestAk;
    }

    public String getKs3DestSk() {
        return ks3DestSk;
    }

    public void setKs3DestSk(String ks3DestSk) {
        this.ks3DestSk = ks3DestSk;
    }

    public String getKs3DestEndpoint() {
        return ks3DestEndpoint;
    }

    public void setKs3DestEndpoint(String ks3DestEndpoint) {
        this.ks3DestEndpoint = ks3DestEndpoint;
    }

    public Long getMultiPartSize() {
        return multiPartSize;
    }

    public void setMultiPartSize(Long multiPartSize) {
        this.multiPartSize = multiPartSize;
    }

    public int getMultiPartThreads() {
        return multiPartThreads;
    }

    public void setMultiPartThreads(int multiPartThreads) {
        this.multiPartThreads = multiPartThreads;
    }

    public boolean isDomainMode() {
        return domainMode;
    }

    public void setDomainMode(boolean domainMode) {
        this.domainMode = domainMode;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public int getHttpConnTimeout() {
        return httpConnTimeout;
    }

    public void setHttpConnTimeout(int httpConnTimeout) {
        this.httpConnTimeout = httpConnTimeout;
    }

    public int getHttpSoTimeout() {
        return httpSoTimeout;
    }

    public void setHttpSoTimeout(int httpSoTimeout) {
        this.httpSoTimeout = httpSoTimeout;
    }

    public int getHttpMaxConnects() {
        return httpMaxConnects;
    }

    public void setHttpMaxConnects(int httpMaxConnects) {
        this.httpMaxConnects = httpMaxConnects;
    }

    public int getAsyncQueueSize() {
        return asyncQueueSize;
    }

    public void setAsyncQueueSize(int asyncQueueSize) {
        this.asyncQueueSize = asyncQueueSize;
    }

    public int getAsyncMaxThreads() {
        return asyncMaxThreads;
    }

    public void setAsyncMaxThreads(int asyncMaxThreads) {
        this.asyncMaxThreads = asyncMaxThreads;
    }

    public int getAsyncCoreThreads() {
        return asyncCoreThreads;
    }

    public void setAsyncCoreThreads(int asyncCoreThreads) {
        this.asyncCoreThreads = asyncCoreThreads;
    }

    public String getKs3SrcAk() {
        return ks3SrcAk;
    }

    public void setKs3SrcAk(String ks3SrcAk) {
        this.ks3SrcAk = ks3SrcAk;
    }

    public String getKs3SrcSk() {
        return ks3SrcSk;
    }

    public void setKs3SrcSk(String ks3SrcSk) {
        this.ks3SrcSk = ks3SrcSk;
    }

    public String getKs3SrcEndpoint() {
        return ks3SrcEndpoint;
    }

    public void setKs3SrcEndpoint(String ks3SrcEndpoint) {
        this.ks3SrcEndpoint = ks3SrcEndpoint;
    }

    public Long getBigFileThreshold() {
        return bigFileThreshold;
    }

    public void setBigFileThreshold(Long bigFileThreshold) {
        this.bigFileThreshold = bigFileThreshold;
    }
}
