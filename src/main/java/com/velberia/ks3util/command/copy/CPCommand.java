/*
 * Implements the cp command: it validates the options and the two positional paths, decides
 * whether the transfer is bucket-to-bucket, bucket-to-local or local-to-bucket, and passes the
 * work to the CopyCommand, DownloadCommand or UploadCommand singleton. verifyParams has to run
 * before execute, because it sets commandType, the source and destination bucket and prefix, the
 * local directory and the parsed ACL that execute depends on. Settings and counters are static, so
 * every thread shares them. Successes are counted through a synchronized method and failures
 * through an AtomicLong.
 */
package com.velberia.ks3util.command.copy;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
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

@Command(name = "cp",description = "Batch upload/download/copy")
public class CPCommand extends Ks3InputBaseCommand{
    /**
     * The text is turned into acl in verifyParams with CannedAccessControlList.valueOf, which is
     * case-sensitive, so it must match a constant name exactly.
     */
    @Option(name = {"-a","--acl"} ,description = "Object ACL:Private|PublicRead",title = "acl")
	private static String aclStr = "Private";

    @Option(title = "ks3Parts",name = "-p",description = "last time failed multi parts")
    static File ks3Parts;

    /**
     * Accepted as yes or no in any case; any other value makes verifyParams throw.
     */
    @Option(title = "Use relative path",name = "-r",description = "File with Relative path value:yes|no")
    private String isRelative = "no";
    private static String relativePath = "";

    /**
     * Passed unchanged as a string to UploadCommand.executeUpload.
     */
    @Option(title = "Upload hidden files",name = "-i",description = "File with Relative path value:yes|no")
    private String isUploadHiddenFile = "no";
    /**
     * recordFailKey appends one key per line to this file, and verifyParams creates its parent
     * directories first.
     */
    @Option(title = "fail_keys",name = "-f",description = "Failure keys list")
    public static File failKeys;

   @Option(title = "Use last lastDirName",name = "-z",description = "Key add lastDirName value:yes|no default:yes")
    static String isAddPrefix = "yes";
   /**
    * When this option is left blank, execute fills it in from the bucket type.
    */
   @Option(title = "StorageClass",name = {"-s","--storageclass"},description = "StorageClass value:STANDARD|STANDARD_IA|ARCHIVE")
   static String storageClass;
    /**
     * Takes exactly one value, and verifyParams accepts only 0, 1, 2 or 3.
     */
    @Option(title = "update_exist_files",name = {"--update","-u"},description = "Update Exist Files",arity = 1)
    protected static int update = 0;

    protected static final Logger log = LoggerFactory.getLogger(CPCommand.class);
    /**
     * Replaced by the parsed -a value whenever verifyParams gets past its argument count check.
     */
    protected static CannedAccessControlList acl = CannedAccessControlList.PublicRead;

    /**
     * Set by checkCommandType and read by execute to choose a worker.
     */
    private CommandTypeEnum.CopyCommandType commandType;

    protected static long lineNum = 0L;
    /**
     * Atomic so that workers can count failures without holding a lock.
     */
    protected static AtomicLong failNum = new AtomicLong(0);
    static long totalSuccessNum = 0L;
    static Long totalSuccessFileSize = 0L;

    protected static long filterFetchNum = 0L;
    protected static long repeatNum=0;
    static String saveDirs;

    /**
     * These fields are package-private statics, so any class in this package can reach them.
     */
    PutObjectRequest putObjectRequest = null;
    static final int MAX_RETRY_TIMES =3;
    static int retryTimes = 0;
    static File failParts;
    static Map<String,String> failPartMap = new HashMap<>();
    static Ks3Client destKs3Client;
    /**
     * destBucketName and destPrefix are set only for bucket-to-bucket copies, from the second
     * argument.
     */
    static String destBucketName;
    static String destPrefix;
    static String destKs3Key;
    static String localKey;
    protected static String fileName;
    /**
     * Holds the x-kss-bucket-type header value read in execute.
     */
    private static String bukcetType;

    @Override
    protected void verifyParams() throws Exception {
        if (!(DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isRelative)||DefineConstant.CONSTANT_NO_FLAG.equalsIgnoreCase(isRelative))){
            throw new IllegalArgumentException("Error isRelative -r "+",Usage:yes|no");
        }
        if (!(DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isUploadHiddenFile)||DefineConstant.CONSTANT_NO_FLAG.equalsIgnoreCase(isUploadHiddenFile))){
            throw new IllegalArgumentException("Error isUploadHiddenFile -i "+",Usage:yes|no");
        }
        // With -r yes the working directory and a separator are put in front of the local path.
        relativePath = DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isRelative)? System.getProperty("user.dir") + File.separator:"";
        // Two positional arguments are needed, a source and a target, so fewer than two is
        // rejected.
        if (unParsedInput.size() >= DefineConstant.CONSTANT_TWO){
            commandType = checkCommandType(unParsedInput);
                // The parent directories are made now so that later appends from recordFailKey
                // have a directory to write into.
                FileUtils.forceMkdirParent(failKeys);

            try {
                acl = CannedAccessControlList.valueOf(aclStr);
            }catch (IllegalArgumentException e ){
                throw new IllegalArgumentException("Error aclStr, \""+aclStr+" \" Usage:Private|PublicRead");
            }
            // Any value outside 0 to 3 is rejected with a checked Exception rather than an
            // IllegalArgumentException.
            if (update != 0&&update != 1&&update != 2&&update!=3){
                throw new Exception("updateType only can choose as [0~3]");
            }
        }else {
        throw  new Exception("please check CP commands ,The number of parameters should not be less than 2");
        }

    }

    @Override
    protected void execute() throws Exception {
        super.execute();
        if (!super.bucketExists(ks3Client,bucketName)){
            throw new Exception("Bucket doesn't existed");
        }
        // Only an empty -s is derived here: an ARCHIVE bucket gives ARCHIVE and a NORMAL bucket
        // gives STANDARD, while any other type leaves storageClass as it was.
        if (StringUtils.isBlank(storageClass)){
            bukcetType = ks3Client.headBucket(bucketName).getHeaders().get("x-kss-bucket-type");
            if (bukcetType.equals("ARCHIVE")){
                storageClass = bukcetType;
            }else if (bukcetType.equals("NORMAL")){
                storageClass = "STANDARD";
            }

        }
        log.info("task start");
        // Each type of transfer goes to its own singleton worker, which reads the static fields
        // prepared by verifyParams.
        if (commandType.equals(CommandTypeEnum.CopyCommandType.B2B)){
            CopyCommand.getInstance().executeCopy();
        }else if (commandType.equals(CommandTypeEnum.CopyCommandType.B2L)){
            DownloadCommand.getInstance().executeDownload();
        }else if (commandType.equals(CommandTypeEnum.CopyCommandType.L2B)){
            UploadCommand.getInstance().executeUpload(isUploadHiddenFile);
        }else {
            throw  new Exception("CP command is unKnow");
        }
    }
    private CommandTypeEnum.CopyCommandType checkCommandType(List<String> unParsedInput) throws Exception {
        String inputBucketName1 ;
        String inputBucketName2;
        String inputBucketName;
        // An argument that contains remoteDirName counts as remote, so the roles follow from which
        // of the first two arguments contain it.
        if(StringUtils.isNotEmpty(unParsedInput.get(0)) && unParsedInput.get(0).contains(remoteDirName)){
            if (StringUtils.isNotEmpty(unParsedInput.get(1))&&unParsedInput.get(1).contains(remoteDirName)){
                inputBucketName1 = StringUtils.substringAfter(unParsedInput.get(0),remoteDirName);
                inputBucketName2 = StringUtils.substringAfter(unParsedInput.get(1),remoteDirName);
                recognizeBucketAndPrefix(inputBucketName1,false);
                recognizeBucketAndPrefix(inputBucketName2,true);
                return CommandTypeEnum.CopyCommandType.B2B;
            }else {
                inputBucketName = StringUtils.substringAfter(unParsedInput.get(0),remoteDirName);
                recognizeBucketAndPrefix(inputBucketName,false);
                return CommandTypeEnum.CopyCommandType.B2L;
            }
        }else  if (StringUtils.isNotEmpty(unParsedInput.get(1)) && unParsedInput.get(1).contains(remoteDirName)){
            inputBucketName = StringUtils.substringAfter(unParsedInput.get(1),remoteDirName);
            recognizeBucketAndPrefix(inputBucketName,false);
            localDirectory = unParsedInput.get(0);
            // relativePath is empty unless -r yes was given, in which case the working directory
            // is put in front of the given path.
            localDirectory =  relativePath + localDirectory;
            File file = new File(localDirectory);
            // A plain file is uploaded as a single file; a directory gets a trailing slash so that
            // file paths under it can be joined straight on.
            if (file.isFile()){
                isSingleFile =true;
            }else if (file.isDirectory()){
                isSingleFile =false;
                if (!localDirectory.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)){
                    localDirectory = StringUtils.addSlashAtEnd(localDirectory);
                }
            }else {
                throw  new Exception("File doesn't exist,Please check your file path :"+localDirectory);
            }
            recognizeBucketAndPrefix(inputBucketName,false);
            return CommandTypeEnum.CopyCommandType.L2B;
        }else {
            log.error("[CheckParam]The Parameters are wrong "+unParsedInput);
            throw new Exception("Make sure all parameters are correct");
        }

    }
    /**
     * Synchronized on the instance, so appends made through the same object do not interleave. The
     * fail count is raised before the write, so it still goes up when the write fails and only a
     * log line is left.
     */
    public   synchronized void recordFailKey(String key){
        try {
            failNum.incrementAndGet();
            FileUtils.writeStringToFile(failKeys, key + AppContext.lineSeparator, "utf-8", true);
        }catch (IOException e){
            log.error("write fail key error,key={}",key,e);
        }
    }
    /**
     * Splits text of the form bucket/prefix at its first slash. isDest chooses whether the
     * destination fields or the inherited source fields are filled.
     */
    private void recognizeBucketAndPrefix(String needRecognized,boolean isDest){
        if (isDest){
            destBucketName = needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN)?needRecognized.substring(0,needRecognized.indexOf(DefineConstant.CONSTANT_SLASH_SIGN)):needRecognized;
            destPrefix = needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN) ?StringUtils.substringAfter(needRecognized,DefineConstant.CONSTANT_SLASH_SIGN):"";
        }else {
            bucketName = needRecognized.substring(0,needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN)?needRecognized.indexOf(DefineConstant.CONSTANT_SLASH_SIGN):needRecognized.length());
           prefix = needRecognized.contains(DefineConstant.CONSTANT_SLASH_SIGN) ?StringUtils.substringAfter(needRecognized,DefineConstant.CONSTANT_SLASH_SIGN):"";
           // a trailing "*" means only the files directly under the prefix
           if (StringUtils.isNotBlank(prefix)){
               String str = prefix.substring(prefix.length()-1);
               if (str.equalsIgnoreCase("*")){
                   isOnlyFiles = true;
                   prefix =prefix.substring(0,prefix.length()-1);
               }
           }
        }

    }
    /**
     * Synchronized, since the worker threads count their successes here; failNum is atomic.
     */
    public static synchronized void addTotalSuccessNum(){totalSuccessNum+=1;}
    /**
     * This raises the same counter as recordFailKey but writes nothing to the fail key file.
     */
    public static void addFailNum(){failNum.incrementAndGet();}

    /**
     * This class only reads lineNum and never changes it.
     */
    public static long getLineNum() {
        return lineNum;
    }

    /**
     * Both getters are static, so totals can be read without a CPCommand instance.
     */
    public static long getTotalSuccessNum() {
        return totalSuccessNum;
    }

}
