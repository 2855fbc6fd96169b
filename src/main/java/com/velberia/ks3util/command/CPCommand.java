/*
 * Implements the cp command, which picks one of three transfer modes from its two positional
 * arguments and hands the work to a singleton for that mode. verifyParams checks the yes/no and
 * update flags, resolves the mode and the remote paths through checkCommandType and
 * recognizeBucketAndPrefix, creates the failure-log directory and parses the ACL; execute then
 * checks that the bucket exists and dispatches. Parsed paths, options and counters live in static
 * fields, so other code can read them without a reference to this instance and they persist for
 * the life of the process. recordFailKey counts each failed key and appends it to the -f file.
 */
package com.velberia.ks3util.command;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.github.rvesse.airline.annotations.restrictions.Required;
import com.velberia.ks3util.command.copy.CopyCommand;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.constant.CommandTypeEnum;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.StringUtils;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.request.PutObjectRequest;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CPCommand
 */
@Command(name = "cp", description = "Batch upload/download/copy")
public class CPCommand extends Ks3InputBaseCommand {

    /**
     * verifyParams converts this to acl with enum valueOf, so the text must match a constant name
     * exactly; until then acl holds its PublicRead initializer.
     */
    @Option(name = {"-a", "--acl"}, description = "Object ACL:Private|PublicRead", title = "acl")
    private static String aclStr = "Private";             //acl类型

    @Option(title = "ks3Parts", name = "-p", description = "last time failed multi parts")
    File ks3Parts;

    @Option(title = "Use relative path", name = "-r", description = "File with Relative path value:yes|no")
    private String isRelative = "no";

    /**
     * Either the working directory followed by a file separator, when -r is yes, or empty; it is
     * prepended to the local path in upload mode.
     */
    private static String relativePath = "";

    @Option(title = "Upload hidden files", name = "-i", description = "File with Relative path value:yes|no")
    private String isUploadHiddenFile = "no";//默认不同步隐藏文件


    /**
     * Required; each failed key is appended to this file as one line, and verifyParams creates its
     * parent directories first.
     */
    @Option(title = "fail_keys", name = "-f", description = "Failure keys list")
    @Required
    public static File failKeys;   //失败 日志



    /**
     * Set by checkCommandType in upload mode: true when the local path is a regular file, false
     * when it is a directory.
     */
    static boolean isSingleFile = false; //是否是单个文件

    static String singleDstKey = "";    //单独文件的 key

    /**
     * Takes exactly one value, which verifyParams limits to 0, 1, 2 or 3.
     */
    @Option(title = "update_exist_files", name = {"--update", "-u"}, description = "Update Exist Files", arity = 1)
    static int update = 0;

    protected final static Logger log = LoggerFactory.getLogger(CPCommand.class);

    protected static CannedAccessControlList acl = CannedAccessControlList.PublicRead;

    private CommandTypeEnum.CopyCommandType commandType;

    static long lineNum = 0;

    /**
     * Atomic so increments from recordFailKey and addFailNum need no common lock.
     */
    protected static AtomicLong failNum = new AtomicLong(0);   // 失败的记录

    static long totalSuccessNum = 0; //成功的记录

    static long totalSuccessFileSize = 0L;

    protected static long filterFetchNum = 0; //过滤的记录

    static long repeatNum = 0; //重复的记录

    static String saveDirs; //保留目录

    PutObjectRequest putObjectRequest = null;

    // 失败重试  3次
    static final int MAX_RETRY_TIMES = 3;
    static int retryTimes = 0;


    static File failParts;

    static Map<String, String> failPartMap = new HashMap<String, String>(); //用于记录失败的分段

    /** 拷贝功能相关参数**/
    static  Ks3Client destKs3Client;
    static  String destBucketName;
    static  String  destPrefix;
    static  String destKs3Key;

    /** 上传功能相关参数**/
    public static String localDirectory; //需要上传的本地文件或文件夹
    static  String localKey;
    static String fileName;



    @Override
    protected void verifyParams() throws Exception {
        // Both flags accept yes or no in any letter case; anything else is rejected before any
        // path is examined.
        if (!DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isRelative) && !DefineConstant.CONSTANT_NO_FLAG.equalsIgnoreCase(isRelative)) {
            throw new IllegalArgumentException("Error isRelative -r ,Usage:yes|no");
        }
        if (!DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isUploadHiddenFile) && !DefineConstant.CONSTANT_NO_FLAG.equalsIgnoreCase(isUploadHiddenFile)) {
            throw new IllegalArgumentException("Error isUploadHiddenFile -i ,Usage:yes|no");
        }
        relativePath = DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isRelative) ? System.getProperty("user.dir") + File.separator : "";
        // Fewer than two positional arguments go to the else branch and throw, so checkCommandType
        // can read indexes 0 and 1 without a bounds check.
        if (unParsedInput.size() >= DefineConstant.CONSTANT_TWO) {
            commandType = checkCommandType(unParsedInput);

            // Creates the directories above the fail-key file so that later appends from
            // recordFailKey have somewhere to write.
            FileUtils.forceMkdirParent(failKeys);
            try {
                acl = CannedAccessControlList.valueOf(aclStr);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Error aclStr, \"" + aclStr + " \" Usage:Private|PublicRead");
            }
            if (update != 0 && update != 1
                    && update != 2 && update != 3) {
                throw new Exception("updateType only can choose as [0~3]");
            }
        } else {
            throw new Exception("please check CP commands ,The number of parameters should not be less than 2");
        }
    }


    @Override
    protected void execute() throws Exception {
        super.execute();
        // bucketName always comes from the first remote argument: the source bucket for copy and
        // download, and the target bucket for upload.
        if (!super.bucketExists(ks3Client, bucketName)) {
            throw new Exception("Bucket doesn't existed");
        }
        log.error("task start");

        if (commandType.equals(CommandTypeEnum.CopyCommandType.B2B)) {
            CopyCommand.getInstance().executeCopy();
        } else if (commandType.equals(CommandTypeEnum.CopyCommandType.B2L)) {
            DownloadCommand.getInstance().executeDownload();
        } else if (commandType.equals(CommandTypeEnum.CopyCommandType.L2B)) {
            UploadCommand.getInstance().executeUpload(isUploadHiddenFile);
        } else {
            throw new Exception("CP command is unKnow");
        }
    }

    /**
     * The argument order decides the mode: remote then remote is bucket-to-bucket, remote then
     * anything else is bucket-to-local, and local then remote is local-to-bucket; two local
     * arguments throw. An argument counts as remote when it contains remoteDirName, and the text
     * after that marker is split into bucket and prefix.
     */
    private CommandTypeEnum.CopyCommandType checkCommandType(List<String> unParsedInput) throws Exception {
        //如果两个参数都是远端路径,那就是bucket2bucket
        if (StringUtils.isNotEmpty(unParsedInput.get(0)) && unParsedInput.get(0).contains(remoteDirName)) {

            if (StringUtils.isNotEmpty(unParsedInput.get(1)) && unParsedInput.get(1).contains(remoteDirName)) {
                String inputBucketName1 = StringUtils.substringAfter(unParsedInput.get(0), remoteDirName);
                String inputBucketName2 = StringUtils.substringAfter(unParsedInput.get(1), remoteDirName);
                recognizeBucketAndPrefix(inputBucketName1, false);
                recognizeBucketAndPrefix(inputBucketName2, true);
                return CommandTypeEnum.CopyCommandType.B2B;
            } else {
                String inputBucketName = StringUtils.substringAfter(unParsedInput.get(0), remoteDirName);
                recognizeBucketAndPrefix(inputBucketName, false);
                return CommandTypeEnum.CopyCommandType.B2L;
            }
        }


        //同样需要校验下 unParsedInput.get(1) 是否存在
        if (StringUtils.isNotEmpty(unParsedInput.get(1)) && unParsedInput.get(1).contains(remoteDirName)) {
            String inputBucketName = StringUtils.substringAfter(unParsedInput.get(1), remoteDirName);
            recognizeBucketAndPrefix(inputBucketName, false);
            // The local path is the first argument, prefixed with relativePath so that -r yes
            // resolves it against the working directory.
            localDirectory = unParsedInput.get(0);
            localDirectory = relativePath + localDirectory;

            File file = new File(localDirectory);

            if (file.isFile()) {
                isSingleFile = true;
            } else if (file.isDirectory()) {
                isSingleFile = false;
                // Afterwards a directory path always ends in a slash; a path that is neither a
                // file nor a directory, such as a missing one, throws.
                if (!localDirectory.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)) {  //单独上传文件夹,强制 /
                    localDirectory = StringUtils.addSlashAtEnd(localDirectory);
                }
            } else {
                throw new Exception("File doesn't exist,Please check your file path :" + localDirectory);
            }

            recognizeBucketAndPrefix(inputBucketName, false);
            return CommandTypeEnum.CopyCommandType.L2B;
        } else {
            //  逻辑错误
            log.error("[CheckParam]The Parameters are wrong " + unParsedInput);
            throw new Exception("Make sure all parameters are correct");
        }
    }

    /**
     * Synchronized so concurrent callers on one instance append whole lines; the counter is
     * incremented even when the write fails, and only a log entry records that error.
     */
    public synchronized void recordFailKey(String key) {
        try {
            failNum.incrementAndGet();
            FileUtils.writeStringToFile(failKeys, key + AppContext.lineSeparator, "utf-8", true);
        } catch (IOException e) {
            log.error("write fail key error,key={}", key, e);
        }
    }

    /**
     * 成功数加一
     */
    public static void addTotalSuccessNum() {
        totalSuccessNum++;
    }

    public static void addFailNum() {
        failNum.incrementAndGet();
    }

    public static long getLineNum() {
        return lineNum;
    }

    public static long getTotalSuccessNum() {
        return totalSuccessNum;
    }

    /**
     * Splits bucket[/prefix] at the first slash. For a source argument mybucket/dir/sub*,
     * bucketName becomes mybucket, and because the prefix dir/sub* ends in *, isOnlyFiles is set
     * and the * is dropped, leaving dir/sub; plain mybucket gives an empty prefix. The * check
     * applies only to the source side, never to destPrefix.
     */
    private void recognizeBucketAndPrefix(String needRecognized, boolean isDest) {
        if (isDest) {
            destBucketName = needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN) ? needRecognized.substring(0, needRecognized.indexOf(DefineConstant.CONSTANT_SLASH_SIGN)) : needRecognized;
            destPrefix = needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN) ? StringUtils.substringAfter(needRecognized, DefineConstant.CONSTANT_SLASH_SIGN) : "";
        } else {
            bucketName = needRecognized.substring(0, needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN) ? needRecognized.indexOf(DefineConstant.CONSTANT_SLASH_SIGN) : needRecognized.length());
            prefix = needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN) ? StringUtils.substringAfter(needRecognized, DefineConstant.CONSTANT_SLASH_SIGN) : "";
            if (StringUtils.isNotBlank(prefix)) {
                String str = prefix.substring(prefix.length() - 1);
                if (str.equalsIgnoreCase("*")) {
                    isOnlyFiles = true;
                    prefix=prefix.substring(0,prefix.length()-1);
                }
            }
        }
    }

}
