/*
 * Downloads either one object or every object under a key prefix from a KS3 bucket to local disk,
 * using the bucket, prefix, client, parsed arguments and counters held by the CPCommand base.
 * executeDownload picks the mode with a head request on the prefix. It then hands off to
 * executeSingleDownload, which copies one object on the calling thread, or to
 * executeMultiDownload, which pages through the listing and submits a GetTask per key to the
 * shared executor. getSaveFile maps each key to a local path across comma-separated base
 * directories. GetTask threads report through the base class's success and failure counters, which
 * the final summary prints once the executor drains.
 */
package com.velberia.ks3util.command;

import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.OsUtils;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.StringUtils;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.exception.serviceside.NoSuchBucketException;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;

public class DownloadCommand extends CPCommand {


    public static DownloadCommand getInstance() {
        return DownloadInstance.INSTANCE;
    }
    //lazy-initialized singleton holder
    private static class DownloadInstance {
        private static final DownloadCommand INSTANCE = new DownloadCommand();
    }

    /**
     * Mode rule: a head request on the prefix that succeeds, where the prefix does not end in a
     * slash, means a single object, and the second raw argument is the local target. A failed
     * head, a null result or a trailing slash sends the run to the listing path, with the second
     * argument read as a comma-separated list of save directories. A head failure is only logged,
     * so a key that cannot be found is treated as a prefix to list.
     */
    void executeDownload() throws Exception {
        System.out.println("下载");

        try {
            HeadObjectResult headResp = ks3Client.headObject(bucketName, prefix);
            if (headResp != null) {
                if (!prefix.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)) {
                    isSingleFile = true;
                }
            }
        } catch (Exception ce) {
            log.error("can't find the key named " + prefix);
        }


        if (isSingleFile) {
            localKey = unParsedInput.get(1);
            executeSingleDownload();
        } else {
            saveDirs = unParsedInput.get(1);
            executeMultiDownload();
        }


    }


    /**
     * An empty key or an empty array of base dirs is rejected with IllegalArgumentException.
     */
    private String chooseBaseDir(String key, String[] baseDirs) {
        if (StringUtils.isEmpty(key) || baseDirs.length == 0) {
            throw new IllegalArgumentException("params error");
        }
        // Spreads keys over the base dirs by hash: with saveDirs "a,b" and key "x" (hashCode 120),
        // 120 % 2 is 0, so the file goes under "a". The same key always maps to the same dir, and
        // any index out of range falls back to the first dir.
        int index = Math.abs(Math.abs(key.hashCode()) % baseDirs.length);
        if (index < 0 || index >= baseDirs.length) {
            index = 0;
        }
        return baseDirs[index];
    }


    /**
     * Downloads one object to a prepared local file on an executor thread; FileOutputStream
     * truncates the file first, and the outcome is reported only through the enclosing command's
     * counters and log.
     */
    class GetTask extends Thread {
        private Ks3Client ks3Client;
        private String bucketName;
        private String key;
        private File saveFile;

        GetTask(String key, File saveFile, Ks3Client ks3Client, String bucketName) {
            this.key = key;
            this.saveFile = saveFile;
            this.bucketName = bucketName;
            this.ks3Client = ks3Client;
        }

        @Override
        public void run() {
            FileOutputStream os = null;
            InputStream is = null;
            try {
                GetObjectResult result = ks3Client.getObject(bucketName, key);
                is = result.getObject().getObjectContent();
                os = new FileOutputStream(saveFile);
                byte[] buffer = new byte[8192];
                int rlen = -1;
                // Copies in 8 KB chunks until read reports end of stream, flushing each chunk
                // before the next read.
                while ((rlen = is.read(buffer)) > 0) {
                    os.write(buffer, 0, rlen);
                    os.flush();
                }
                //check file length
                Header h = result.getOriginResponse().getFirstHeader("Content-Length");
                // The size check decides the outcome: a length mismatch removes the written file
                // and records the key as failed, while a response without a Content-Length header
                // leaves the key counted as neither success nor failure.
                if (h != null) {
                    long cl = Long.parseLong(h.getValue());
                    long fs = FileUtils.sizeOf(saveFile);
                    if (cl != fs) {
                        //need retry
                        FileUtils.deleteQuietly(saveFile);//delete error file
                        recordFailKey(key);
                    } else {
                        addTotalSuccessNum();
                        System.out.println("【Download】OK   " + saveFile.getPath() + "【success:" + getTotalSuccessNum() + "/total:" + getLineNum() + "】");
                    }
                }

            } catch (Exception e) {
                // Any failure, whether in the request or while writing, records the key as failed;
                // the finally block then closes both streams, either of which may still be null.
                recordFailKey(key);
                log.error("key={},download error", key, e);
            } finally {
                IOUtils.closeQuietly(is, os);
            }
        }
    }


    private void executeSingleDownload() throws Exception {

        String fileName = localKey;
        File file;

        // A target ending in / or \ is a directory, and the file takes the last path segment of
        // the key, so prefix "a/b/c.txt" with target "out/" gives out/c.txt. Any other target is
        // used as the exact file path.
        if (localKey.endsWith(DefineConstant.CONSTANT_BACKSLASH_SIGN) || localKey.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)) { // save to the specific dir
            // suppose that the save dir exists
            String fName = prefix.contains(DefineConstant.CONSTANT_SLASH_SIGN) ? prefix.substring(prefix.lastIndexOf(DefineConstant.CONSTANT_SLASH_SIGN) + 1) : prefix;
            // On Windows, characters of the key's name that are invalid in file names, and
            // whitespace, become underscores; the target path itself stays as given.
            if (OsUtils.isWin()) {
                //适配windows文件命名规范,将特殊字符如 \ / : 等替换成下划线
                String regEx = "[\\s\\\\/:\\*\\?\\\"<>\\|\\/]";
                Pattern pattern = Pattern.compile(regEx);
                Matcher matcher = pattern.matcher(fName);
                fName = matcher.replaceAll("_");
            }
            file = new File(fileName, fName);
        } else {
            file = new File(fileName);
        }


        FileUtils.forceMkdirParent(file);
        GetObjectRequest req = new GetObjectRequest(bucketName, prefix);
        GetObjectResult ret = ks3Client.getObject(req);
        // A result without an object is reported as a missing file rather than raised.
        if (ret.getObject() != null) {
            try {
                FileUtils.copyInputStreamToFile(ret.getObject().getObjectContent(), file);
            } catch (IOException ie) {
                // The copy fails with IOException when the target is an existing directory; any
                // other failure is reported with its own message.
                throw new Exception(file.isDirectory() ? "【Error】save file can't be a dir when download a single file " : "【Error】" + ie.getMessage(), ie);
            }
            Printf.out("【Download】File write to %s", file.getCanonicalPath());
        } else {
            Printf.out("【Download】File not exists");
        }

    }


    /**
     * Lists keys page by page and queues one GetTask per key. The last key of each page becomes
     * the marker for the next request, so after a truncated page ending in "logs/9.txt" the
     * listing resumes after that key. Only NoSuchBucketException is retried, with a 1 s pause
     * between tries, and retryTimes is one count for the whole run, capped at MAX_RETRY_TIMES; any
     * other exception leaves the method at once.
     */
    private void executeMultiDownload() throws Exception {

        Date beginTime = new Date();
        String lastKey = "";
        ListObjectsRequest request = new ListObjectsRequest(bucketName);
        if (StringUtils.isNotEmpty(prefix)) {
            request.setPrefix(prefix);
        }
        while (retryTimes < MAX_RETRY_TIMES) {
            try {
                ObjectListing objects = ks3Client.listObjects(request);
                List<Ks3ObjectSummary> listObjects = objects.getObjectSummaries();
                if (listObjects == null || listObjects.size() == 0) {
                } else {
                    for (int i = 0; i < listObjects.size(); i++) {
                        // lineNum counts every listed key, filtered or not, and is the total shown
                        // in GetTask progress lines.
                        lineNum++;
                        Ks3ObjectSummary temObj = listObjects.get(i);
                        String tempKey = temObj.getKey();
                        boolean canGet = FileFilter.getInstance().filter(temObj);
                        // Keys ending in / are directory placeholders and are counted as filtered,
                        // along with keys that FileFilter rejects.
                        if (!canGet || tempKey.endsWith("/")) {
                            filterFetchNum++;
                            log.info("【Download】 FILTERED: " + tempKey);
                        } else {
                            //只能在这里判断，如果放入另外的task保持不了计数，也无法通知进度
                            File saveFile = getSaveFile(tempKey);
                            if (saveFile == null) {
                                recordFailKey(tempKey);
                                log.error("【Download】key resolves outside the save dir: " + tempKey);
                            } else {
                                GetTask task = new GetTask(tempKey, saveFile, ks3Client, bucketName);
                                asyncTask.getExecutor().execute(task);
                            }
                        }
                        // Progress is printed every 1000 listed keys; the figure labelled SUCCESS
                        // is the listed count, not the number of finished downloads.
                        if (lineNum % 1000 == 0) {
                            Date currentTime = new Date();
                            long delta = currentTime.getTime() - beginTime.getTime();
                            System.out.println("【Download】 SUCCESS " + lineNum + " ,FILTERED " + filterFetchNum + "  cost " + delta + " ms");
                            log.info("【Download】 SUCCESS {} object,FILTERED {}  cost {} ms", lineNum, filterFetchNum, delta);
                        }
                        // Set for filtered keys too, because the marker must be the last key of
                        // the page whatever happened to it.
                        lastKey = tempKey;
                    }
                }
                if (objects.isTruncated()) {
                    request.setMarker(lastKey);
                } else {
                    break;
                }
            } catch (NoSuchBucketException nse) {
                log.error("【Download】Can't list the keys,prefix=" + prefix, nse);
                System.out.println("【Download】Can't list the keys, NoSuchBucketException");
                retryTimes++;
                if (retryTimes != MAX_RETRY_TIMES) {
                    Printf.out("【Download】retry after 1s");
                    Thread.sleep(1000);
                }
            }
        }
        // shutdown stops new submissions but lets queued tasks finish; the loop below waits in
        // steps of DefineConstant.CONSTANT_TEN seconds until every GetTask has ended, so the
        // counts are final when the summary prints.
        asyncTask.getExecutor().shutdown();
        //wait for all sub thread complete
        while (!asyncTask.getExecutor().awaitTermination(DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS)) {
        }
        Printf.out("【Download】 DONE,totalKeys=%d" + ",filterFetchNum=%d" + ",SuccessTotalNum=%d" + ",findRepeatNum=%d" + ",failKeys=%d",
                lineNum,//totalKeys
                filterFetchNum,//filterFetchNum
                totalSuccessNum,//totalSuccessNum
                repeatNum,
                failNum.longValue());
    }


    /**
     * Maps a key to its local file and creates the directories it needs. Where the key's path
     * meets an existing file or directory of the wrong kind, one of them is moved aside under a
     * .temp suffix. Returns null when the resolved path leaves the chosen base dir.
     */
    private File getSaveFile(String key) {
        File saveFile = null;
        //文件操作
        String[] saveBaseDirs = saveDirs.split(",");
        // On Windows every slash in the key also becomes an underscore, so key "a/b.txt" is saved
        // flat as a_b.txt and the loop below runs only once.
        if (OsUtils.isWin()) {
            //适配windows文件命名规范,将特殊字符如 \ / : 等替换成下划线
            String regEx = "[\\s\\\\/:\\*\\?\\\"<>\\|\\/]";
            Pattern pattern = Pattern.compile(regEx);
            Matcher matcher = pattern.matcher(key);
            key = matcher.replaceAll("_");
        }
        // The base dir is chosen after any Windows replacement, so the hash is taken over the
        // flattened name.
        String baseDir = chooseBaseDir(key, saveBaseDirs);
        saveFile = new File(baseDir, key);
        // Refuses keys such as "../x" whose canonical path leaves the base dir.
        if (!isInsideDir(baseDir, saveFile)) {
            return null;
        }


        // One pass per key segment, with parentTempFile moving up one level each pass: for
        // "a/b/c.txt" that is three passes, starting at the directory for a/b.
        int dirCount = key.split("/").length;
        File parentTempFile = saveFile.getParentFile();
        try {

            for (int i = 0; i < dirCount; i++) {

                if (saveFile.exists()) {//文件存在
                    if (saveFile.isDirectory()) {//current file is a dir
                        //save under a .temp name instead
                        saveFile = new File(parentTempFile + "/" + saveFile.getName() + ".temp");

                    } else if (saveFile.isFile()) {//current file is a file
                        parentTempFile.mkdirs();
                    }

                } else {
                    // The parent path plus / is compared with baseDir, ignoring case, so the
                    // parent counts as the base dir only when the saveDirs entry ends in /.
                    if (parentTempFile.exists() && !(parentTempFile.getPath() + "/").equalsIgnoreCase(baseDir)) {//父文件存在
                        if (parentTempFile.isDirectory()) {
                            if (saveFile.exists() && !key.contains(".temp")) {

                                saveFile = new File(parentTempFile + "/" + saveFile.getName() + ".temp");
                            } else {
                                saveFile = new File(saveFile.getParent() + "/" + saveFile.getName());
                            }
                        } else if (parentTempFile.isFile()) {//parent file is a file
                            if (!key.contains(".temp")) {
                                //rename the parent file to .temp so that a dir can take its place
                                StringUtils.renameFile(parentTempFile.getParent(), parentTempFile.getName(), parentTempFile.getName() + ".temp");
                                parentTempFile.mkdirs();
                            }
                        }
                        parentTempFile.mkdirs();
                    } else {
                        if (!parentTempFile.exists()) {
                            parentTempFile.mkdirs();
                        }
                        // When the parent is missing or is the base dir, the directories are
                        // created along with an empty file, which GetTask later overwrites.
                        saveFile.createNewFile();
                    }
                }


                parentTempFile = parentTempFile.getParentFile();

            }
        } catch (Exception ioException) {

            // Recovery depends on the I/O error text: "Not a directory" means a file sits where a
            // parent directory is needed, and "Is a directory" means a directory already holds the
            // target name.
            if (ioException.getMessage().contains("Not a directory")) {
                //rename the parent file to .temp and create the dir in its place
                StringUtils.renameFile(parentTempFile.getParent(), parentTempFile.getName(), parentTempFile.getName() + ".temp");
                parentTempFile.mkdirs();
            } else if (ioException.getMessage().contains("Is a directory")) {//当前文件是文件夹
                //改名为.temp
                saveFile = new File(parentTempFile + "/" + saveFile.getName() + ".temp");
            }

        }

        return saveFile;

    }


    /**
     * Compares canonical paths, so links and .. segments are resolved first. The base dir itself
     * does not count as inside, and any failure to canonicalize counts as outside.
     */
    private static boolean isInsideDir(String baseDir, File file) {
        try {
            Path base = new File(baseDir, ".").getCanonicalFile().toPath();
            Path target = file.getCanonicalFile().toPath();
            return !target.equals(base) && target.startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Decides by update mode whether an existing local copy is kept instead of downloaded: 2
     * always downloads, 0 keeps the file when the object is not newer, 1 also needs equal sizes, 3
     * keeps any existing file, and any other value downloads.
     */
    private boolean objectExists(String tempKey, Ks3Client ks3Client, File saveFile) {
        //true - already exists, skip; false - download
        if (update == 2)
            return false;

        boolean isExist = false;
        try {
            // A missing local file always means download, and no request is made in that case.
            if (!saveFile.exists())
                return false;

            HeadObjectResult headResp = ks3Client.headObject(bucketName, tempKey);

            long srcLastModified = headResp.getObjectMetadata().getLastModified().getTime();
            long srcFileSize = headResp.getObjectMetadata().getContentLength();

            long dstLastModified = saveFile.lastModified();
            long dstFileSize = saveFile.length();
            // Example for update 1: an object modified at 1000 ms with a local file modified at
            // 2000 ms is kept only if both are 5 bytes; a 6-byte object is downloaded again.
            if (update == 0) {//if src object lastmodified <= dst file lastmodified then skip
                isExist = (srcLastModified <= dstLastModified);

            } else if (update == 1) {//if src object lastmodified <= dst file lastmodified then skip,else update
                //compare file size
                isExist = (srcLastModified <= dstLastModified && srcFileSize == dstFileSize);

            } else {
                isExist = (update == 3);
            }
            if (isExist)
                log.info(saveFile.getName() + " is existed, will not upload again");
            return isExist;
        } catch (Exception kce) {
            // A failed head request or missing metadata also means download.
            log.error(saveFile.getName() + "doesn't exist");
            return false;
        }

    }




}
