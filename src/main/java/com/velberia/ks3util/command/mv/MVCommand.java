/*
 * Parses and checks the mv command line, then works out from its two positional arguments whether
 * objects move from bucket to bucket, from bucket to local disk, or from local disk to bucket.
 * verifyParams sets commandType, the source bucket and prefix, the destination fields, the local
 * path and acl, so execute relies on it having run first. execute checks that the source bucket
 * exists and fills in storageClass from the bucket type when none was given. It then hands the run
 * to one of three singleton worker commands. Static counters and the fail-keys file hold run-wide
 * state, updated through recordFailKey, addTotalSuccessNum and addFailNum.
 */
package com.velberia.ks3util.command.mv;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.github.rvesse.airline.annotations.restrictions.Required;
import com.velberia.ks3util.command.base.Ks3InputBaseCommand;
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
 * Most fields are static, so option values, destination info and counters are shared by every
 * instance for the whole run.
 */
@Command(name = "mv", description = "Batch upload/download/mv")
public class MVCommand extends Ks3InputBaseCommand {

    /**
     * The value must match a CannedAccessControlList constant name exactly, because Enum.valueOf
     * in verifyParams is case-sensitive, so "private" is rejected.
     */
    @Option(name = { "-a", "--acl" }, description = "Object ACL:Private|PublicRead", title = "acl")
    private static String aclStr = "Private";
    @Option(title = "ks3Parts", name = "-p", description = "last time failed multi parts")
    static File ks3Parts;
    /**
     * Only yes or no, in any case, passes verifyParams; yes makes relativePath the working
     * directory.
     */
    @Option(title = "Use relative path", name = "-r", description = "File with Relative path value:yes|no")
    private String isRelative = "no"; // 是否使用相对路径。
    /**
     * Set in verifyParams to either an empty string or the user.dir property plus a separator, for
     * example "/home/user/".
     */
    private static String relativePath = ""; // 是否相对路径值
    @Option(title = "Upload hidden files", name = "-i", description = "File with Relative path value:yes|no")
    private String isUploadHiddenFile = "no"; // 是否上传隐藏文件。
    /**
     * Its parent directories are created in verifyParams, and recordFailKey appends each failing
     * key to it as one line.
     */
    @Option(title = "fail_keys", name = "-f", description = "Failure keys list")
    @Required
    public static File failKeys;
    @Option(title = "Use last lastDirName", name = "-z", description = "Key add lastDirName value:yes|no")
    static String isAddPrefix = "yes";
    /**
     * When blank, execute derives it from the bucket's type header; otherwise the user's value is
     * kept.
     */
    @Option(title = "StorageClass", name = { "-s", "--storageclass" }, description = "StorageClass value:STANDARD|STANDARD_IA|ARCHIVE")
    static String storageClass;

    /**
     * cp 子命令，目标路径
     */
    protected static String singleDstKey = ""; // 单个文件的最终目的地
    /**
     * 遇到重复key时的处理方法
     */
    @Option(title = "update_exist_files", name = { "--update", "-u" }, description = "Update Exist Files", arity = 1)
    static int update = 0;

    protected static final Logger log = LoggerFactory.getLogger(MVCommand.class);

    /**
     * Object ACL:private(default)|public-read
     */
    protected static CannedAccessControlList acl = CannedAccessControlList.PublicRead;

    /**
     * Set only by checkCommandType during verifyParams; execute dispatches on it.
     */
    private CommandTypeEnum.CopyCommandType commandType;

    static long lineNum = 0; // 有效行号
    /**
     * An AtomicLong, so recordFailKey and addFailNum can both increment it without a shared lock.
     */
    protected static AtomicLong failNum = new AtomicLong(0); // 失败条数(同repeatNum不同之处)
    /**
     * In this class it is increased only inside the synchronized addTotalSuccessNum.
     */
    static long totalSuccessNum = 0;// 总提交成功数
    static long totalSuccessFileSize = 0;
    protected static long filterFetchNum = 0; // 过滤的条数
    static long repeatNum = 0; // 重复条数(不会重试)

    static String saveDirs;

    PutObjectRequest putObjectRequest = null;

    static final int MAX_RETRY_TIMES = 3; // 最大的重试次数
    // key的重试次数
    static int retryTimes = 0;

    static File failParts;

    static Map<String, String> failPartMap = new HashMap<>();

    static Ks3Client destKs3Client; // 目标ks3Client

    /**
     * Filled only when recognizeBucketAndPrefix runs with isDest true, which happens on the
     * bucket-to-bucket path.
     */
    static String destBucketName;// 目标BucketName

    static String destPrefix; // 目标前缀

    static String destKs3Key;// 目标Key

    static String localKey; // 本地文件上传时文件的key

    private static String bukcetType;

    static HashMap<String, File> filePathMap = new HashMap<>();

    /**
     * 验证参数
     */
    @Override
    protected void verifyParams() throws Exception {
        // The flag checks come first, so a bad value fails before any directory is created or
        // argument is parsed.
        if (!DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isRelative)
                && !DefineConstant.CONSTANT_NO_FLAG.equalsIgnoreCase(isRelative))
            throw new IllegalArgumentException("Error isRelative -r ,Usage:yes|no");

        if (!DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isUploadHiddenFile)
                && !DefineConstant.CONSTANT_NO_FLAG.equalsIgnoreCase(isUploadHiddenFile))
            throw new IllegalArgumentException("Error isUploadHiddenFile -r ,Usage:yes|no");

        // 设置是否使用相对路径。
        relativePath = DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isRelative) ? System.getProperty("user.dir") + File.separator
                : "";

        // checkCommandType reads arguments 0 and 1 by index, so the count is checked before
        // calling it.
        if (unParsedInput.size() >= DefineConstant.CONSTANT_TWO) {
            commandType = checkCommandType(unParsedInput);
            // Creates missing parent directories so that later appends in recordFailKey do not
            // fail on a missing path.
            FileUtils.forceMkdirParent(failKeys);
            try {
                acl = CannedAccessControlList.valueOf(aclStr);
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Error aclStr, \"" + aclStr + " \" Usage:Private|PublicRead");
            }

            // Any update value outside 0 to 3 aborts the command before execute runs.
            if (update != 0 && update != 1 && update != 2 && update != 3) {
                throw new Exception("updateType only can choose as [0~3]");
            }
        } else
            throw new Exception("please check CP commands ,The number of parameters should not be less than 2");
    }

    @Override
    protected void execute() throws Exception {
        super.execute();
        // Stops before any transfer if the source bucket parsed in verifyParams is missing.
        if (!super.bucketExists(ks3Client, bucketName)) {
            throw new Exception("Bucket doesn't existed");
        }
        if (StringUtils.isBlank(storageClass)) {
            // An ARCHIVE bucket yields ARCHIVE and a NORMAL bucket yields STANDARD; any other
            // header value leaves storageClass blank.
            bukcetType = ks3Client.headBucket(bucketName).getHeaders().get("x-kss-bucket-type");
            if (bukcetType.equals("ARCHIVE")) {
                storageClass = bukcetType;
            } else if (bukcetType.equals("NORMAL")){
                storageClass = "STANDARD";
            }
        }
        log.info("task start");
        // Each branch hands the whole run to one worker; the hidden-file flag is passed as the raw
        // yes or no text.
        if (commandType.equals(CommandTypeEnum.CopyCommandType.B2B)) {
            MvKS3ToKS3Command.getInstance().executeCopy();

        } else if (commandType.equals(CommandTypeEnum.CopyCommandType.B2L)) {
            MvKS3ToLocalCommand.getInstance().executeDownload();
        } else if (commandType.equals(CommandTypeEnum.CopyCommandType.L2B)) {
            MvLocalToKS3Command.getInstance().executeUpload(isUploadHiddenFile);
        } else {
            throw new Exception("CP command is unKnow");
        }
    }

    /**
     * 检测命令类型
     */
    private CommandTypeEnum.CopyCommandType checkCommandType(List<String> unParsedInput) throws Exception {
        // Arguments that contain remoteDirName are remote. Marker in both gives B2B, only in the
        // first gives B2L, only in the second gives L2B, and in neither gives an error.
        // substringAfter keeps the text after the first marker, for example mybucket/photos/.
        if (StringUtils.isNotEmpty(unParsedInput.get(0)) && unParsedInput.get(0).contains(remoteDirName)) {
            if (StringUtils.isNotEmpty(unParsedInput.get(1)) && unParsedInput.get(1).contains(remoteDirName)) {
                String inputBucketName1 = StringUtils.substringAfter(unParsedInput.get(0), remoteDirName);
                String inputBucketName2 = StringUtils.substringAfter(unParsedInput.get(1), remoteDirName);
                recognizeBucketAndPrefix(inputBucketName1, false); // 获取源bucketName，prefix
                recognizeBucketAndPrefix(inputBucketName2, true); // 获取目标bucketName，prefix

                return CommandTypeEnum.CopyCommandType.B2B;
            } else {
                String inputBucketName = StringUtils.substringAfter(unParsedInput.get(0), remoteDirName);
                recognizeBucketAndPrefix(inputBucketName, false); // 获取源bucketName，prefix
                return CommandTypeEnum.CopyCommandType.B2L;
            }
        } else {
            if (StringUtils.isNotEmpty(unParsedInput.get(1)) && unParsedInput.get(1).contains(remoteDirName)) {
                String inputBucketName = StringUtils.substringAfter(unParsedInput.get(1), remoteDirName);
                recognizeBucketAndPrefix(inputBucketName, false); // 获取目标bucketName，prefix
                // The first argument is the local source; it is resolved against relativePath
                // before the file system is checked.
                localDirectory = unParsedInput.get(0);
                // With "-r yes", relativePath is the working directory with a separator, so "data"
                // turns into "/home/user/data".
                localDirectory = relativePath + localDirectory;

                File file = new File(localDirectory);
                // A regular file sets isSingleFile. A directory is normalized to end with a slash,
                // and a path that is neither, including a missing one, aborts.
                if (file.isFile()) {
                    isSingleFile = true;
                } else if (file.isDirectory()) {
                    isSingleFile = false;
                    if (!localDirectory.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)) {
                        // 在目录/自动添加分隔符
                        localDirectory = StringUtils.addSlashAtEnd(localDirectory);
                    }
                } else {
                    throw new Exception("File doesn't exist,Please check your file path :" + localDirectory);
                }
                recognizeBucketAndPrefix(inputBucketName, false); // 获取目标bucketName，prefix
                return CommandTypeEnum.CopyCommandType.L2B;
            } else {
                log.error("[CheckParam]The Parameters are wrong " + unParsedInput);
                throw new Exception("Make sure all parameters are correct");
            }
        }
    }

    /**
     * 记录失败的key到文件、失败总数加1
     */
    public synchronized void recordFailKey(String key) {
        // The method is synchronized so appended lines from concurrent callers do not mix. The
        // counter is raised before the write, so failNum still counts a key whose write failed;
        // the IOException is only logged.
        try {
            failNum.incrementAndGet();
            FileUtils.writeStringToFile(failKeys, key + AppContext.lineSeparator, "utf-8", true);
        } catch (IOException e) {
            log.error("write fail key error,key={}", key, e);
        }
    }

    /**
     * 用于识别bucket和前缀
     */
    private void recognizeBucketAndPrefix(String needRecognized, boolean isDest) {
        if (isDest) {
            // Splits at the first slash, so "mybucket/a/b/" gives bucket "mybucket" and prefix
            // "a/b/", while "mybucket" alone gives an empty prefix.
            destBucketName = needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN)
                    ? needRecognized.substring(0, needRecognized.indexOf(DefineConstant.CONSTANT_SLASH_SIGN))
                    : needRecognized;
            destPrefix = needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN)
                    ? StringUtils.substringAfter(needRecognized, DefineConstant.CONSTANT_SLASH_SIGN) : "";
        } else {
            bucketName = needRecognized.substring(0,
                    needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN)
                            ? needRecognized.indexOf(DefineConstant.CONSTANT_SLASH_SIGN) : needRecognized.length());
            prefix = needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN)
                    ? StringUtils.substringAfter(needRecognized, DefineConstant.CONSTANT_SLASH_SIGN) : "";
            if (StringUtils.isNotBlank(prefix)) {
                String str = prefix.substring(prefix.length() - 1);
                if (str.equalsIgnoreCase("*")) {
                    isOnlyFiles = true;
                    prefix = prefix.substring(0, prefix.length() - 1);
                }
            }
        }
    }

    public static synchronized void addTotalSuccessNum() {
        // Synchronized, since the worker threads count their successes here; failNum is an
        // AtomicLong.
        totalSuccessNum += 1;
    }

    /**
     * Raises the failure count without writing anything to failKeys, unlike recordFailKey.
     */
    public static void addFailNum() {
        failNum.incrementAndGet();
    }

    public static long getLineNum() {
        return lineNum;
    }

    public static long getTotalSuccessNum() {
        return totalSuccessNum;
    }

}
