package com.velberia.ks3util.command.base;

import com.github.rvesse.airline.annotations.Arguments;
import com.github.rvesse.airline.annotations.Option;
import com.velberia.ks3util.command.copy.CPCommand;
import com.velberia.ks3util.command.ls.ListCommand;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.HeadBucketResult;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.service.Ks3Client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ks3InputBaseCommand extends BaseCommand {
    public static Logger logger = LoggerFactory.getLogger(Ks3InputBaseCommand.class);
    /**
     * Marker searched for in the first argument; the text after it is the bucket, optionally
     * followed by "/" and a key prefix.
     */
    protected static String remoteDirName = "ks3://";

    /**
     * Relative to the working directory until loadResFile replaces it with the path of the file
     * actually loaded; creatProperties and appendProperties both write here.
     */
    protected static String configPath = "sample.conf";

    private static int HTTP_CODE_SUCCESS = 200;

    private static int HTTP_CODE_MOVED = 301;

    private static int HTTP_CODE_NOT_FOUND = 404;

    protected static String PARAM_BUCKET = "-b";

    protected File commonFile = null;

    /**
     * Static: set by verifyParams and read by loadks3ResFile's bucket check and by other commands.
     */
    protected static String bucketName;

    /**
     * Left unchanged (null, or a value from an earlier parse) when the target has no "/" after the
     * bucket.
     */
    protected static String prefix;

    @Option(title = "match include", name = "-include", description = "Contains object matching patterns")
    protected String include;

    @Option(title = "match not included", name = "-exclude", description = "Object matching patterns are not included")
    protected String exclude;

    /**
     * Only the first element is examined by verifyParams.
     */
    @Arguments(description="unParsedInput")
    protected static List<String> unParsedInput;

    @Option(title = "match not included", name = "--onlyFiles", description = "Upload files only")
    public static boolean isOnlyFiles=false;

    @Option(title = "ks3_keys", name = "-k", description = "Ks3 keys file")
    protected File ks3Keys;

    @Option(title = "Time Range", name = "-T", description = "Contains object in Which Time range")
    private String timeRange;


    public static boolean isSingleFile;

    public static String localDirectory;

    /**
     * create config
     */
    private static void creatProperties(String ak, String sk, String endpoint) throws IOException {
        // Opened without append, so any existing file is replaced. Values are written exactly as
        // typed, with no trimming or checking, so an empty input line gives an empty value. The
        // optional settings that follow are written as commented-out lines; the core-thread hint
        // embeds this machine's processor count.
        FileWriter writer = new FileWriter(configPath);
        writer.write(String.format("%s%s%s", "ks3.ak=", ak, AppContext.lineSeparator));
        writer.write(String.format("%s%s%s", "ks3.sk=", sk, AppContext.lineSeparator));
        writer.write(String.format("%s%s%s", "ks3.endpoint=", endpoint, AppContext.lineSeparator));
        writer.write(String.format("#{http连接超时，一般不需要更改} #可选%s%s=%s%s", AppContext.lineSeparator,"http.conn.timeout",
                "10000", AppContext.lineSeparator));
        writer.write(String.format("#{http通讯超时，一般不需要更改} #可选%s%s=%s%s", AppContext.lineSeparator,"http.so.timeout",
                "10000", AppContext.lineSeparator));
        writer.write(String.format("#{http连接数，默认值:100} #可选%s%s=%s%s%s", AppContext.lineSeparator,"http.max.connections",
                "100", AppContext.lineSeparator,AppContext.lineSeparator));
        writer.write(String.format("#async.queuesize={批量处理时的队列长度，默认:200，该值越大内存使用率越大} #可选%s",AppContext.lineSeparator));
        writer.write(String.format("#sync.max.threads={批量处理时最大并发数，默认:100} #可选%s",AppContext.lineSeparator));
        writer.write(String.format("#async.core.threads={批量处理时最小并发数，默认:CPU核数:%s} #可选%s%s",Runtime.getRuntime().availableProcessors(),AppContext.lineSeparator,AppContext.lineSeparator));
        writer.write(String.format("#ks3.movedest.ak={multi-move操作时的目标账号AK} #可选%s",AppContext.lineSeparator));
        writer.write(String.format("#ks3.movedest.sk={multi-move操作时的目标账号SK} #可选%s",AppContext.lineSeparator));
        writer.write(String.format("#ks3.movedest.endpoint={multi-move操作时的目标Bucket所在的endpoint} #可选%s%s",AppContext.lineSeparator,AppContext.lineSeparator));
        writer.write(String.format("#ks3.getfilefilter.enable={文件过滤开关true|false}#可选%s",AppContext.lineSeparator));
        writer.write(String.format("#ks3.getfilefilter.exclude={文件过滤黑名单用，多个参数“,”分割}#可选%s",AppContext.lineSeparator));
        writer.write(String.format("#ks3.getfilefilter.include={文件过滤白名单用，多个参数“,”分割}#可选%s",AppContext.lineSeparator));

        writer.flush();
        IOUtils.closeQuietly(writer);
    }

    /**
     * 在sample.conf文件中注入转移目的地的参数
     * @param paramKey 添加的参数key
     * @param paramValue 添加的参数Value  key=paramValue
     * @param isAppend 是否追加模式 true追加，false新添加
     * @throws Exception
     */
    protected static void appendProperties(String paramKey,String paramValue,Boolean isAppend) throws Exception {
        // The key is built as ks3.movedest.<paramKey>=, e.g. paramKey "ak" with value "X" writes
        // the line "ks3.movedest.ak=X".
        FileWriter writer = new FileWriter(configPath,isAppend);
        String configKey="ks3.movedest."+paramKey+"=";
        // A null or blank value throws before anything is written. The writer is closed first; in
        // overwrite mode the file has already been truncated.
        if (paramValue!=null&&!paramValue.trim().isEmpty()){
            writer.write(String.format("%s%s%s", configKey,paramValue, AppContext.lineSeparator));
        }else{
            IOUtils.closeQuietly(writer);
            throw new Exception("The supplementary configuration parameter cannot be null");
        }
        writer.flush();
        IOUtils.closeQuietly(writer);
    }

    @Override
    protected void verifyParams() throws Exception {
        // A null or empty argument list yields null here, which falls through to the exception
        // below.
        String firstParam = unParsedInput == null || unParsedInput.isEmpty() ? null : unParsedInput.get(0);
        // Uses contains rather than a prefix test, and substringAfter takes the text after the
        // first occurrence.
        if (StringUtils.isNotEmpty(firstParam) && firstParam.contains(remoteDirName)) {
            String inputBucketName = StringUtils.substringAfter(firstParam, remoteDirName);
            if (inputBucketName.contains("/")) {
                bucketName = inputBucketName.substring(0,inputBucketName.indexOf("/"));
                prefix = StringUtils.substringAfter(inputBucketName, "/");
            } else {
                bucketName = inputBucketName;
            }
            return;
        }
        throw new Exception("please check command  ks3://");
    }

    @Override
    protected void execute() throws Exception {
        // Options the user did not give are passed as null.
        FileFilter.initInstance(this.include,this.exclude,this.timeRange);
    }

    /**
     * The commands that read configPath again (the copy and move destination, the prompts that
     * append to it) use the file this run loaded.
     */
    @Override
    protected File loadResFile() {
        File resFile = super.loadResFile();
        if (resFile != null) {
            configPath = resFile.getPath();
        }
        return resFile;
    }

    @Override
    protected void loadks3ResFile() {
        File resFile = null;
        // Pass counter: the first pass reuses an existing config file, and every later pass
        // prompts again and overwrites it.
        int initCient = 1;
        // One Scanner for all passes: a Scanner buffers ahead, so a new one per pass would lose
        // the lines that the previous one had read.
        Scanner scan = new Scanner(System.in);
        // Loops until the credentials and bucket check pass. There is no retry limit, so input is
        // requested again after every failure, until stdin is closed.
        while (true) {
            try {
                resFile = new File(configPath);
                // On a retry the old file is ignored even though it exists, so the user retypes
                // all three values.
                if (!resFile.exists()||initCient>1) {
                    if(initCient==1){
                        Printf.out("----------Initialization parameters----------");
                    }
                    Printf.out("请输入AK");
                    String ak = scan.nextLine();
                    Printf.out("请输入SK");
                    String sk = scan.nextLine();
                    Printf.out("请输入ENDPOINT");
                    String endPoint = scan.nextLine();
                    creatProperties(ak, sk, endPoint);
                    resFile = new File(configPath);
                }
                ks3Client = initKs3Client(resFile);
                // Copy commands return as soon as the client is built and skip the bucket check.
                if (this instanceof CPCommand) return;
                // With the bucket-listing flag set, no bucket is required; otherwise the name must
                // be non-empty and the HEAD request must succeed.
                if (ListCommand.listBucket || (StringUtils.isNotEmpty(bucketName) && bucketExists(ks3Client, bucketName))) {
                    break;
                }else{
                    throw new Exception("AK|SK|ENDPOINT|BUCKETNAME ERROR");
                }
            } catch (NoSuchElementException e) {
                throw e;
            } catch (Exception e) {
                Printf.out("----------failed to initialize----------");
                Printf.out("AK|SK|ENDPOINT|BUCKET_NAME ERROR");
            }finally {
                // Runs on break and return as well, but the counter is only read inside the loop.
                initCient++;
            }
        }

    }

    /**
     * Maps the HEAD status: 404 gives false, 200 or 301 gives true, and any other code gives
     * false. A Ks3ClientException from the request is caught and also gives false, so a bad key or
     * endpoint looks the same as a missing bucket.
     */
    protected boolean bucketExists(Ks3Client ks3Client, String bucketName) throws Ks3ClientException {
        try {
            HeadBucketResult result = ks3Client.headBucket(bucketName);
            if (result.getStatueCode() == HTTP_CODE_NOT_FOUND) {
                return false;
            } else if (result.getStatueCode() == HTTP_CODE_SUCCESS || result.getStatueCode() == HTTP_CODE_MOVED) {
                return true;
            } else {
                return false;
            }
        } catch (Ks3ClientException be) {
        }
        return false;
    }

    HeadBucketResult headBucket(Ks3Client ks3Client, String bucketName) {
        return ks3Client.headBucket(bucketName);
    }

    public String getInclude() {
        return include;
    }

    public void setInclude(String include) {
        this.include = include;
    }

    public String getExclude() {
        return exclude;
    }

    public void setExclude(String exclude) {
        this.exclude = exclude;
    }

    public String getTimeRange() {
        return timeRange;
    }

    public void setTimeRange(String timeRange) {
        this.timeRange = timeRange;
    }

    public File getKs3Keys() {
        return ks3Keys;
    }

    public void setKs3Keys(File ks3Keys) {
        this.ks3Keys = ks3Keys;
    }
}
