package com.velberia.ks3util.command;

import com.github.rvesse.airline.annotations.Arguments;
import com.github.rvesse.airline.annotations.Option;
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

    static Logger logger = LoggerFactory.getLogger(Ks3InputBaseCommand.class);
    /**
     * Marker that verifyParams looks for in the first positional argument; the text after it is
     * split into bucket name and prefix.
     */
    static String remoteDirName = "ks3://";
    /**
     * A relative path, so the config file is read and written in the process's working directory.
     */
    static String configPath = "sample.conf";
    /**
     * Codes used by bucketExists: 200 and 301 mean the bucket is present, while 404 or any other
     * code means it is not.
     */
    private static int HTTP_CODE_SUCCESS = 200;
    private static int HTTP_CODE_MOVED = 301;
    private static int HTTP_CODE_NOT_FOUND = 404;
    private static String PARAM_BUCKET = "-b";
    protected File commonFile = null;
    /**
     * Static, so the values set by verifyParams are shared by every command instance; prefix keeps
     * its earlier value (null at start) when the argument names only a bucket.
     */
    protected static String bucketName;
    protected static String prefix;
    @Option(title = "match include", name = "-include", description = "Contains object matching patterns")
    protected String include;
    @Option(title = "match not included", name = "-exclude", description = "Object matching patterns are not included")
    protected String exclude;

    /**
     * Overwrites the config file (the FileWriter is not in append mode) with the three given
     * values, then adds timeout and connection settings with defaults and commented-out optional
     * keys; the async thread hint includes this machine's processor count.
     */
    private static void creatProperties(String ak,String sk, String endpoint) throws IOException {
        FileWriter fw = new FileWriter(configPath);
        fw.write(String.format("%s%s%s", "ks3.ak" + "=", ak, AppContext.lineSeparator));
        fw.write(String.format("%s%s%s", "ks3.sk" + "=", sk, AppContext.lineSeparator));
        fw.write(String.format("%s%s%s", "ks3.endpoint" + "=", endpoint, AppContext.lineSeparator));
        fw.write(String.format("#{http连接超时，一般不需要更改} #可选%s%s=%s%s", AppContext.lineSeparator, "http.conn.timeout", "10000", AppContext.lineSeparator));
        fw.write(String.format("#{http通讯超时，一般不需要更改} #可选%s%s=%s%s", AppContext.lineSeparator, "http.so.timeout", "10000", AppContext.lineSeparator));
        fw.write(String.format("#{http连接数，默认值:100} #可选%s%s=%s%s%s", AppContext.lineSeparator, "http.max.connections", "100", AppContext.lineSeparator,AppContext.lineSeparator));
        fw.write(String.format("#async.queuesize={批量处理时的队列长度，默认:200，该值越大内存使用率越大} #可选%s", AppContext.lineSeparator));
        fw.write(String.format("#sync.max.threads={批量处理时最大并发数，默认:100} #可选%s", AppContext.lineSeparator));
        fw.write(String.format("#async.core.threads={批量处理时最小并发数，默认:CPU核数:%s} #可选%s%s", Runtime.getRuntime().availableProcessors(), AppContext.lineSeparator,AppContext.lineSeparator));
        fw.write(String.format("#ks3.movedest.ak={multi-move操作时的目标账号AK} #可选%s", AppContext.lineSeparator));
        fw.write(String.format("#ks3.movedest.sk={multi-move操作时的目标账号SK} #可选%s", AppContext.lineSeparator));
        fw.write(String.format("#ks3.movedest.endpoint={multi-move操作时的目标Bucket所在的endpoint} #可选%s%s", AppContext.lineSeparator,AppContext.lineSeparator));
        fw.write(String.format("#ks3.setaclsrc.ak=set-acl跟随源操作时的源账号AK} #可选%s", AppContext.lineSeparator));
        fw.write(String.format("#ks3.setaclsrc.sk={set-acl跟随源操作时的源账号SK} #可选%s", AppContext.lineSeparator));
        fw.write(String.format("#ks3.setaclsrc.endpoint={set-acl跟随源操作时的源Bucket所在的endpoint} #可选%s%s", AppContext.lineSeparator, AppContext.lineSeparator));
        fw.write(String.format("#ks3.getfilefilter.enable={文件过滤开关true|false}#可选%s", AppContext.lineSeparator));
        fw.write(String.format("#ks3.getfilefilter.exclude={文件过滤黑名单用，多个参数“,”分割}#可选%s", AppContext.lineSeparator));
        fw.write(String.format("#ks3.getfilefilter.include={文件过滤白名单用，多个参数“,”分割}#可选%s", AppContext.lineSeparator));
        fw.flush();
        IOUtils.closeQuietly(fw);
    }

    /**
     * Writes a "ks3.movedest." entry to the config file.
     */
    static void appendProperties(String key, String value, Boolean isAppend) throws Exception {
        FileWriter fw = new FileWriter(configPath, isAppend);
        String configKey = String.format("%s%s%s", "ks3.movedest" + ".", key, "=");
        if (value == null || value.trim().isEmpty()) {
            IOUtils.closeQuietly(fw);
            throw new Exception("The supplementary configuration parameter cannot be null");
        }
        fw.write(String.format("%s%s%s", configKey, value, AppContext.lineSeparator));
        fw.flush();
        IOUtils.closeQuietly(fw);
    }

    /**
     * 校验参数
     *
     * @throws Exception
     */
    @Override
    protected void verifyParams() throws Exception {
        String firstParam = unParsedInput == null || unParsedInput.isEmpty() ? null : unParsedInput.get(0);
        if (StringUtils.isNotEmpty(firstParam) && firstParam.contains(remoteDirName)) {
            String inputBucketName = StringUtils.substringAfter(
                    firstParam, remoteDirName);
            if (inputBucketName.contains("/")) {
                bucketName = inputBucketName.substring(0, inputBucketName.indexOf("/"));
                prefix = StringUtils.substringAfter(inputBucketName, "/");
            } else {
                bucketName = inputBucketName;
            }
        } else {
            throw new Exception("please check command  " + remoteDirName);
        }
    }

    @Override
    protected void execute() throws Exception {
        // Sets up the filter singleton from the -include, -exclude and -T options; subclasses call
        // this first because their per-object checks read FileFilter.getInstance().
        FileFilter.initInstance(include, exclude, timeRange);
    }

    /**
     * 读取配置文件
     *
     */
    @Override
    protected void loadks3ResFile() {

        // Pass counter: on pass 1 an existing config file is used, but any later pass prompts
        // again even though the file exists.
        int initClientCount = 1;
        File resFile = null;
        // One Scanner for all passes, so the lines it has read ahead are not lost.
        Scanner scan = new Scanner(System.in);
        do {
            try {
                resFile = new File(configPath);
                // Prompts when there is no config file yet, or when an earlier pass failed; the
                // header line is printed only on the first pass.
                if (!resFile.exists() || initClientCount > 1) {
                    if (initClientCount == 1)
                        Printf.out("----------Initialization parameters----------");
                    Printf.out("请输入AK");
                    String ak = scan.nextLine();
                    Printf.out("请输入SK");
                    String sk = scan.nextLine();
                    Printf.out("请输入ENDPOINT");
                    String endPoint = scan.nextLine();
                    // The answers overwrite the config file before the client is built from it, so
                    // a wrong answer stays in the file until a later pass replaces it.
                    creatProperties(ak, sk, endPoint);
                    resFile = new File(configPath);
                }
                // ks3Client is shared with subclasses; it is set before the bucket check, so a
                // copy command gets a client even when no bucket is verified.
                this.ks3Client = this.initKs3Client(resFile);
                if (this instanceof CPCommand) {    // cp命令单独处理
                    return;
                }
                // The bucket listing (-b) needs no bucket; every other command needs a non-empty
                // bucket name that bucketExists confirms, or the pass fails and the loop prompts
                // again.
                if (ListCommand.listBucket != true) {
                    if (StringUtils.isNotEmpty(bucketName) && bucketExists(ks3Client, bucketName)) {
                    } else {
                        throw new Exception("AK|SK|ENDPOINT|BUCKETNAME ERROR");
                    }
                }
                break;
            } catch (NoSuchElementException e) {
                // Standard input is closed, so no answer can come: give up instead of asking again.
                throw e;
            } catch (Exception e) {
                Printf.out("----------failed to initialize----------");
                Printf.out("AK|SK|ENDPOINT|BUCKET" + "_NAME ERROR");
                // Along with the finally step, this pushes the counter above 1, so the next pass
                // goes back to the prompts.
                initClientCount++;
            } finally {
                initClientCount++;
            }
        } while (true);
    }

    boolean bucketExists(Ks3Client ks3, String bucketName) throws Ks3ClientException {
        // Client-side errors from the head request are reported as "absent" rather than passed on,
        // so loadks3ResFile handles them like a missing bucket.
        try {
            HeadBucketResult bucket = ks3.headBucket(bucketName);
            if (bucket.getStatueCode() == HTTP_CODE_NOT_FOUND) {
                return false;
            } else if (bucket.getStatueCode() == HTTP_CODE_SUCCESS
                    || bucket.getStatueCode() == HTTP_CODE_MOVED) {
                return true;
            } else {
                return false;
            }
        } catch (Ks3ClientException e) {
            return false;
        }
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

    @Option(title = "Time Range", name = "-T", description = "Contains object in Which Time range")
    private String timeRange;

    public File getKs3Keys() {
        return ks3Keys;
    }

    public void setKs3Keys(File ks3Keys) {
        this.ks3Keys = ks3Keys;
    }

    /**
     * Positional command-line arguments; verifyParams reads only the first one.
     */
    @Arguments(description = "unParsedInput")
    static List<String> unParsedInput;
    static boolean isOnlyFiles = false;

    /**
     * Output file for listed keys; ListCommand opens it in append mode when it is given.
     */
    @Option(title = "ks3_keys", name = "-k", description = "Ks3 keys file")
    File ks3Keys;
}
