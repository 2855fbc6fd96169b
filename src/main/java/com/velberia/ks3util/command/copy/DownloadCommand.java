/*
 * Downloads objects from a KS3 bucket to the local disk. executeDownload heads the given prefix to
 * choose between one object (executeSingleDownload) and a listing (executeMultiDownload). The
 * listing path pages through the keys, creates local folders for keys ending in a slash and hands
 * every other key to a GetTask on the shared async executor, then waits for that executor to
 * finish. Objects larger than the big-file threshold go through multiDownload, which preallocates
 * the local file and fetches byte ranges in parallel MultiDownloadTask workers joined by a
 * CountDownLatch. The success, failure and line counters inherited from CPCommand are updated from
 * these worker threads.
 */
package com.velberia.ks3util.command.copy;

import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.constant.DefineConstant;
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
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;

/**
 * A singleton command; callers get the one instance through getInstance.
 */
public class DownloadCommand extends CPCommand {

    /**
     * Lazy holder idiom: DownloadInstance is initialised on the first call, and JVM class
     * initialisation makes that happen once even under concurrent calls.
     */
    public static DownloadCommand getInstance() {
        return DownloadInstance.INSTANCE;
    }

    private static class DownloadInstance {
        private static final DownloadCommand INSTANCE = new DownloadCommand();
    }

    /**
     * The result of headObject decides the mode: if it succeeds and the key has no trailing slash,
     * the prefix names one object; otherwise the prefix is listed as a folder.
     */
    void executeDownload() throws Exception {
        System.out.println("下载");
        // 首先要判断prefix是具体的文件名还是文件夹
        try {
            HeadObjectResult headResp = ks3Client.headObject(bucketName, prefix);
            // A key ending in a slash is a folder placeholder, so it is listed even when it exists
            // as an object.
            if (headResp != null && !prefix.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)) {
                isSingleFile = true;
            }
        } catch (Exception e) {
            // A failed head is not fatal; it only means the prefix is not a single object, so
            // control falls through to the listing path.
            log.error("can't find the key named " + prefix);
        }

        if (isSingleFile) {
            // The second command argument is the local destination; here it may be a file path or
            // a folder ending in a separator.
            localKey = unParsedInput.get(1);
            executeSingleDownload();
        } else {
            // In folder mode the argument may hold several comma-separated save dirs, which
            // getSaveFile spreads keys over.
            saveDirs = unParsedInput.get(1);
            // 在saveDirs的后面，如果没有分隔符，添加分隔符
            saveDirs = StringUtils.addSlashAtEnd(saveDirs);
            executeMultiDownload();
        }
    }
    /**
     * Picks one save dir per key deterministically from its hash. Example: a hashCode of 7 with 3
     * dirs gives index 1. Math.abs(Integer.MIN_VALUE) stays negative, so the remainder can be
     * negative; the outer abs makes it non-negative, and the range check is a backstop that falls
     * back to the first dir.
     */
    private String chooseBaseDir(String key, String[] baseDirs) {
        if (StringUtils.isEmpty(key) || baseDirs.length == 0) {
            throw new IllegalArgumentException("params error");
        }
        int index = Math.abs(Math.abs(key.hashCode()) % baseDirs.length);
        if (index < 0 || index >= baseDirs.length) {
            index = 0;
        }
        return baseDirs[index];
    }

    /**
     * One task per listed non-folder key. It is passed to an executor, so run executes on a pool
     * thread rather than as its own started thread.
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

        public void run() {
            FileOutputStream os = null;
            InputStream is = null;

            try {
                HeadObjectRequest headObjectRequest = new HeadObjectRequest(bucketName,
                        key);
                // The size is read again here; above the threshold the key is handed to
                // multiDownload, which blocks this worker until all its parts end and does its own
                // success or failure counting.
                HeadObjectResult headResult = ks3Client
                        .headObject(headObjectRequest);
                if (headResult.getObjectMetadata().getContentLength() > BaseCommand.context
                        .getBigFileThreshold()) {
                    multiDownload(key, saveFile.getAbsolutePath());
                } else {
                    GetObjectResult result = ks3Client.getObject(bucketName,
                            key);
                    is = result.getObject().getObjectContent();
                    os = new FileOutputStream(saveFile);
                    // Copies in 8 KB chunks, flushing after each chunk.
                    byte[] buffer = new byte[8192];
                    int rlen = -1;
                    while ((rlen = is.read(buffer)) > 0) {
                        os.write(buffer, 0, rlen);
                        os.flush();
                    }
                    // Success is confirmed by comparing the response's Content-Length with the
                    // bytes on disk; on a mismatch the partial file is deleted and the key is
                    // recorded as failed. When the header is absent, the file is kept and neither
                    // counter changes.
                    Header h = result.getOriginResponse().getFirstHeader("Content-Length");
                    if (h != null) {
                        long cl = Long.parseLong(h.getValue());
                        long fs = FileUtils.sizeOf(saveFile);
                        if (cl != fs) {
                            FileUtils.deleteQuietly(saveFile);
                            recordFailKey(key);
                        } else {
                            addTotalSuccessNum();
                            System.out.println("【Download】OK   " + saveFile.getPath() + "【success:" + CPCommand.getTotalSuccessNum() + "/total:" + CPCommand.getLineNum() + "】");
                        }
                    }
                }
            } catch (Exception e) { // 一切错误按失败计算,并将失败记录
                // Any exception, including a failed head or a file that cannot be opened, counts
                // the key as failed.
                recordFailKey(key);
                log.error("key={},download error", key, e);
            } finally {
                // closeQuietly ignores the null streams left when an earlier step threw.
                IOUtils.closeQuietly(is, os);
            }
        }
    }

    /**
     * 单个文件下载
     *
     * @throws Exception
     */
    private void executeSingleDownload() throws Exception {
        // The local target is a file path unless it ends in a slash or backslash. In that case the
        // object's last key segment becomes the file name inside it, e.g. prefix "a/b/c.txt" with
        // target "out/" gives out/c.txt.
        File file;
        String fileName = localKey;

        if (localKey.endsWith(DefineConstant.CONSTANT_BACKSLASH_SIGN)||localKey.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)){
            String fName = prefix.contains(DefineConstant.CONSTANT_SLASH_SIGN) ? prefix.substring(prefix.lastIndexOf(DefineConstant.CONSTANT_SLASH_SIGN)+1 ) : prefix;
            file = new File(fileName,fName);
        }else{
            file = new File(fileName);
        }

        // Parent folders must exist before either the stream copy or the RandomAccessFile in
        // multiDownload opens the path.
        FileUtils.forceMkdirParent(file);

        HeadObjectRequest headObjectRequest = new HeadObjectRequest(
                bucketName, prefix);
        HeadObjectResult headResult = ks3Client
                .headObject(headObjectRequest);
        // The comparison is strict, so an object exactly at the threshold is fetched with one GET.
        if (headResult.getObjectMetadata().getContentLength() > context
                .getBigFileThreshold()) {
            // 大文件分块传输
            multiDownload(prefix, file.getAbsolutePath());
        } else {
            GetObjectRequest req = new GetObjectRequest(bucketName, prefix);
            GetObjectResult ret = ks3Client.getObject(req);
            if (ret.getObject() != null) {
                try {
                    FileUtils.copyInputStreamToFile(ret.getObject().getObjectContent(), file);
                } catch (IOException e) {
                    // An existing directory at the target gets its own message; any other
                    // IOException keeps the original text.
                    throw new Exception(file.isDirectory() ? "【Error】save file can't be a dir when download a single file " : "【Error】" + e.getMessage(), e);
                }
                Printf.out("【Download】File write to %s", file.getCanonicalPath());
            } else {
                Printf.out("【Download】File not exists");
            }
        }
    }

    /**
     * 多线程 分块下载
     * @param objectKey
     *            存储空间下的路径
     * @param filename
     *            文件本地路径
     */
    private void multiDownload(String objectKey, String filename) {
        String id = "";
        // A fresh pool per object, with core and maximum size equal and an unbounded queue, so
        // every part is queued at once and up to that many run together.
        ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(DefineConstant.CONSTANT_TEN, DefineConstant.CONSTANT_TEN, 1,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
        try {
            // Opening in "rw" mode creates the file if it is missing, so the length can be set
            // before any part is written.
            RandomAccessFile accessFile = new RandomAccessFile(filename, "rw");
            File fileWriter = new File(filename);
            // 每块的大小
            long partSize = context.getMultiPartSize();
            HeadObjectRequest headObjectRequest = new HeadObjectRequest(
                    bucketName, objectKey);
            HeadObjectResult headResult = ks3Client
                    .headObject(headObjectRequest);
            long totalSize = headResult.getObjectMetadata().getContentLength();
            // 分块的个数
            long partNums = totalSize % partSize == 0 ? totalSize / partSize
                    : totalSize / partSize + 1;

            // Preallocating the full length lets every part seek to its own offset and write
            // concurrently; this handle is closed because each task opens its own.
            accessFile.setLength(totalSize);
            accessFile.close();

            Printf.out("【Download】Init multipart  [" + filename + "]  ,objectKey="
                    + objectKey + " partNums = " + partNums
                    + " FileTotalSize = " + StringUtils.getSize(totalSize));
            log.info("Download】Init multipart [" + objectKey
                    + "] ");
            // One count per part. Each task counts down in its finally block, so await returns
            // even when parts fail.
            CountDownLatch latch = new CountDownLatch((int) partNums);
            AtomicInteger okNum = new AtomicInteger(0);

            for (int partIndex = 0; partIndex < partNums; partIndex++) {
                // partIndex is promoted to long before the multiply, so offsets past 2 GB do not
                // overflow.
                long offset = partIndex * partSize;
                long length = partIndex == partNums - 1 ? totalSize - offset
                        : partSize;
                MultiDownloadTask task = new MultiDownloadTask(partIndex,
                        offset, length, latch, okNum, objectKey, filename);
                poolExecutor.execute(task);
            }
            latch.await();
            // All tasks have already counted down by now, so this only releases the pool's
            // threads.
            poolExecutor.shutdownNow();
            // A single failed part fails the whole object; the exception is caught below, which
            // logs it and records the key as failed.
            if (partNums != okNum.get()) {
                Printf.out("【Download】 FAILED-Parts" + objectKey);
                throw new IllegalStateException("File has " + partNums
                        + " blocks,Uploaded " + okNum.get() + " blocks,Please retry it");
            } else {

                addTotalSuccessNum();
                log.info("【Download】 SUCCESS " + objectKey + "【success:"
                        + totalSuccessNum + "/total:" + lineNum + "】");
                Printf.out("【Download】 SUCCESS " + objectKey + "【success:"
                        + totalSuccessNum + "/total:" + lineNum + "】");
            }
        } catch (Exception e) {
            log.error("Multipart download error", e);
            Printf.out("【Download】 FAILED " + objectKey + " Multipart download error");
            recordFailKey(objectKey);
        }
    }

    /**
     * 批量下载
     *
     * @throws Exception
     */
    private void executeMultiDownload() throws Exception {

        Date beginTime = new Date();
        // Holds the raw key of the last listed object, used as the paging marker.
        String lastKey = "";
        ListObjectsRequest request = new ListObjectsRequest(bucketName);
        if (StringUtils.isNotEmpty(prefix)) {
            request.setPrefix(prefix);
        }
        // The prefix's last segment becomes the top local folder. Example: prefix "photos/2020/"
        // splits to ["photos","2020"] (trailing empties dropped), so key "photos/2020/a.jpg" is
        // saved as "2020/a.jpg", or as "a.jpg" when isOnlyFiles is set.
        String[] lastName = prefix.split("/");
        // The loop ends by break on the last page, or after MAX_RETRY_TIMES NoSuchBucketException
        // failures. Other exceptions leave the method.
        while (retryTimes < MAX_RETRY_TIMES) {
            try {
                ObjectListing objects = ks3Client.listObjects(request);
                List<Ks3ObjectSummary> listObjects = objects.getObjectSummaries();
                if (listObjects != null && listObjects.size() != 0) {
                    for (int i = 0; i < listObjects.size(); i++) {
                        // lineNum counts every listed key, including filtered keys and folders,
                        // and is the "total" shown in the progress lines.
                        lineNum++;
                        Ks3ObjectSummary temObj = listObjects.get(i);
                        String tempKey = temObj.getKey();

                        // Keys the filter rejects are only counted and logged; nothing is written
                        // for them.
                        boolean canGet = FileFilter.getInstance().filter(temObj);
                        if (!canGet) {
                            filterFetchNum++;
                            log.info("【Download】 FILTERED: " + tempKey);
                        } else {
                            // 判断列出来的是文件，还是文件夹
                            if (tempKey.endsWith("/")) {// 是文件夹
                                if (isOnlyFiles) {
                                    // Strips the prefix up to its last slash, so local paths are
                                    // relative to the prefix's folder; every listed key starts
                                    // with the prefix, which the list request enforces.
                                    tempKey = tempKey.substring(prefix.lastIndexOf("/") + 1);
                                } else {
                                    // Same mapping as for files: the prefix's last segment
                                    // followed by the rest of the key after the full prefix.
                                    tempKey = lastName[lastName.length - 1] + "/" + tempKey.substring(prefix.length());
                                }

                                // Folders always go under the first save dir, while files are
                                // spread over all dirs by chooseBaseDir.
                                String baseDir = saveDirs.split(",")[0];
                                File dir = new File(baseDir, tempKey);

                                // Keys whose path resolves outside the base dir, e.g. through
                                // "..", are recorded as failures instead of being created.
                                if (!isWithinDir(baseDir, dir)) {
                                    recordFailKey(temObj.getKey());
                                    log.error("【Download】 key resolves outside the save dir: " + temObj.getKey());
                                } else if (!dir.exists()) {
                                    // 文件夹不存在，创建文件夹
                                    if (!prefix.equals(tempKey)) {
                                        dir.mkdirs();
                                        addTotalSuccessNum();
                                        System.out.println("【Download】OK   " + dir.getPath() + "【success:" + CPCommand.getTotalSuccessNum() + "/total:" + CPCommand.getLineNum() + "】");
                                    } else {
                                        // A mapped path equal to the prefix is counted as a
                                        // repeat, not as a success.
                                        repeatNum++;
                                        System.out.println("【Download】OK   " + dir.getPath() + "【success:" + CPCommand.getTotalSuccessNum() + "/total:" + CPCommand.getLineNum() + "】");
                                    }
                                } else {
                                    // A folder that already exists counts as a repeat.
                                    repeatNum++;
                                    System.out.println("【Download】OK   " + dir.getPath() + "【success:" + CPCommand.getTotalSuccessNum() + "/total:" + CPCommand.getLineNum() + "】");
                                }
                            } else {// 是正常的文件
                                File saveFile=null;
                                if (isOnlyFiles) {
                                     saveFile = getSaveFile(tempKey.substring(prefix.lastIndexOf("/") + 1));
                                } else {
                                     saveFile = getSaveFile(lastName[lastName.length - 1] + "/" + tempKey.substring(prefix.length()));
                                }
                                // getSaveFile returns null only when the path escapes the chosen
                                // base dir.
                                if (saveFile == null) {
                                    recordFailKey(tempKey);
                                    log.error("【Download】 key resolves outside the save dir: " + tempKey);
                                } else {
                                    GetTask task = new GetTask(tempKey, saveFile, ks3Client, bucketName);
                                    // Downloads run asynchronously, so listing continues while
                                    // files are still being fetched.
                                    asyncTask.getExecutor().execute(task);
                                }
                            }
                        }

                        // Progress every 1000 listed keys; the number shown is keys listed, not
                        // downloads finished.
                        if (lineNum % 1000 == 0) {
                            Date currentTime = new Date();
                            long delta = currentTime.getTime() - beginTime.getTime();
                            System.out.println("【Download】 SUCCESS " + lineNum + " ,FILTERED " + filterFetchNum + "  cost " + delta + " ms");
                            log.info("【Download】 SUCCESS {} object,FILTERED {}  cost {} ms", lineNum, filterFetchNum, delta);
                        }

                        // 分页标记必须使用原始key
                        lastKey = temObj.getKey();
                    }
                }
                // The marker continues listing after the last raw key. The key rewrites above only
                // change the local path, not lastKey.
                if (objects.isTruncated()) {
                    request.setMarker(lastKey);
                } else {
                    break;
                }
            } catch (NoSuchBucketException e) {
                log.error("【Download】Can't list the keys,prefix=" + prefix, e);
                System.out.println("【Download】Can't list the keys, NoSuchBucketException");
                // Only a missing bucket is retried, with a one-second pause between attempts and
                // none after the last.
                retryTimes++;
                if (retryTimes != MAX_RETRY_TIMES) {
                    Printf.out("【Download】retry after 1s");
                    Thread.sleep(1000);
                }
            }
        }

        // Waiting for termination in 10-second steps makes sure every queued GetTask, including
        // those in multiDownload, has finished before the summary counts are printed.
        asyncTask.getExecutor().shutdown();
        while (!asyncTask.getExecutor().awaitTermination(DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS)) {
        }

        Printf.out("【Download】 DONE,totalKeys=%d,filterFetchNum=%d,SuccessTotalNum=%d,findRepeatNum=%d,failKeys=%d",
                lineNum, filterFetchNum, totalSuccessNum, repeatNum, failNum.longValue());
    }

    /**
     * Canonical paths resolve ".." and symlinks before comparing. The separator-suffixed prefix
     * stops base "/data/out" from matching "/data/out2". An IOException counts as outside.
     */
    private boolean isWithinDir(String baseDir, File target) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String path = target.getCanonicalPath();
            String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(basePrefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps a key to its local file under a hash-chosen base dir, then walks from the file up
     * toward the base. On the way it resolves clashes between files and folders by adding a
     * ".temp" suffix, and it creates parent folders and an empty target file as needed.
     */
    private File getSaveFile(String key) {
        /**
         * 本地地址
         */
        String[] saveBaseDirs = saveDirs.split(",");
        String baseDir=chooseBaseDir(key,saveBaseDirs);
        /**
         * 文件保存地址
         */
        File saveFile = new File(baseDir, key);
        if (!isWithinDir(baseDir, saveFile)) {
            return null;
        }
        /**
         * 路径层级数，即按‘/’切分后的段数
         */
        int dirCount = key.split("/").length;
        File parentTempFile = saveFile.getParentFile();
        try {
            for (int i = 0; i < dirCount; i++) {
                if (saveFile.exists()) {
                    // An existing directory with the file's name cannot be overwritten, so the
                    // object is written to name.temp beside it.
                    if (saveFile.isDirectory()){
                        //原文件是目录，而现文件是 文件，将文件存为xxx.temp
                        saveFile = new File(parentTempFile + "/" + saveFile.getName() + ".temp");
                    }else if (saveFile.isFile()){
                        // After the first pass creates the target file, later passes take this
                        // branch and only ensure the ancestor folders exist.
                        parentTempFile.mkdirs();
                    }
                } else {
                    //父目录已经存在，而父目录又不是根目录
                    if (parentTempFile.exists() && !(parentTempFile.getPath()+"/").equalsIgnoreCase(baseDir)) {
                        if (parentTempFile.isDirectory()) {
                            if (saveFile.exists() && !key.contains(".temp")) {
                                saveFile = new File(parentTempFile + "/" + saveFile.getName() + ".temp");
                            } else {
                                saveFile = new File(saveFile.getParent() + "/" + saveFile.getName());
                            }
                        } else if (parentTempFile.isFile() && !key.contains(".temp")) {
                            //原路径是文件，而现在需要作为文件夹，将原文件改名为xxx.temp
                            StringUtils.renameFile(parentTempFile.getParent(),parentTempFile.getName(),parentTempFile.getName() + ".temp");
                            parentTempFile.mkdirs();
                        }
                        parentTempFile.mkdirs();
                    } else {
                        // When the parent is missing or is the base folder, the folders are
                        // created and an empty target file is made, which the next pass sees as
                        // existing.
                        if (!parentTempFile.exists()) {
                            parentTempFile.mkdirs();
                        }
                        saveFile.createNewFile();
                    }
                }

                // Moves one level up; saveFile stays at the leaf unless it was redirected to a
                // .temp name.
                parentTempFile = parentTempFile.getParentFile();

            }
        }catch(Exception ioException){
            // The clash is identified from the exception's message text: a file in the middle of
            // the path is renamed to .temp and replaced by a folder, and a directory at the target
            // redirects the save to .temp. Any other exception is swallowed and the path found so
            // far is returned.
            if (ioException.getMessage().contains("Not a directory")){
                //如果保存的中途某个文件夹是文件，将其改为以.temp结尾
                StringUtils.renameFile(parentTempFile.getParent(),parentTempFile.getName(),parentTempFile.getName() + ".temp");
                parentTempFile.mkdirs();
            }else if (ioException.getMessage().contains("Is a directory")){
                //如果直接保存是个文件夹，将其改为以.temp结尾
                saveFile = new File(parentTempFile + "/" + saveFile.getName() + ".temp");
            }
        }

        return saveFile;
    }

    /**
     * 检查文件是否存在或者符合更新规则
     *
     * @param tempKey
     *            到服务器空间后的key
     * @param ks3Client
     * @param saveFile
     *            保存到本地的地址
     * @return 存在或者符合规则返回true，否则false
     */
    private boolean objectExists(String tempKey, Ks3Client ks3Client, File saveFile) {

        // The update mode decides whether a local copy stands in for the remote object. Mode 2
        // always downloads; 0 skips when the remote is not newer than the local file; 1 also
        // requires equal sizes; 3 skips whenever the file exists; any other value downloads.
        if (update == 2) {
            return false;
        }
        boolean isExist = false;
        try {
            if (!saveFile.exists()) {
                return false;
            }
            HeadObjectResult headResp = ks3Client.headObject(bucketName, tempKey);
            long srcLastModified = headResp.getObjectMetadata().getLastModified().getTime();
            long srcFileSize = headResp.getObjectMetadata().getContentLength();
            long dstLastModified = saveFile.lastModified();
            long dstFileSize = saveFile.length();
            if (update == 0) {
                // Example for mode 0: remote modified at 1000 ms and local at 2000 ms gives true,
                // so the key is skipped.
                isExist = srcLastModified <= dstLastModified;
            } else if (update == 1) {
                // 如果size不等 或 更新 都重新下载
                isExist = srcLastModified <= dstLastModified
                        && srcFileSize == dstFileSize;
            } else {
                isExist = (update == 3);
            }

            if (isExist) {
                log.info(saveFile.getName()
                        + " is existed, will not upload again");
            }
        } catch (Exception e) {
            // A failed head or a missing timestamp is treated as not existing, so the object is
            // fetched.
            isExist = false;
            log.error(saveFile.getName() + "doesn't exist");
        }

        return isExist;
    }

    /**
     * Fetches one byte range of the object into the preallocated file through its own
     * RandomAccessFile handle, trying up to DefineConstant.CONSTANT_TEN times.
     */
    class MultiDownloadTask extends Thread {
        private CountDownLatch latch = null;
        private int partIndex = 0;
        private long offset;
        private long length;
        private AtomicInteger okNum;
        private String objectKey;
        private String filePath;
        MultiDownloadTask(int partIndex, long offset, long length,
                          CountDownLatch latch, AtomicInteger okNum, String objectKey,
                          String filename) throws FileNotFoundException {
            this.partIndex = partIndex;
            this.latch = latch;
            this.offset = offset;
            this.length = length;
            this.objectKey = objectKey;
            this.okNum = okNum;
            this.filePath = filename;
        }

        public void run() {

            try {
                // size carries over between attempts, so a retry requests only the bytes still
                // missing.
                long size = 0l;
                boolean upStatus = false;
                for (int i = 0; i < DefineConstant.CONSTANT_TEN; i++) {
                    RandomAccessFile accessFile = null;
                    InputStream is = null;
                    try {
                        accessFile = new RandomAccessFile(filePath, "rw");
                        GetObjectRequest req = new GetObjectRequest(bucketName,
                                objectKey);

                        // The range end is inclusive. Example: offset 20 MB, length 5 MB, and 2 MB
                        // received before a failure: the retry asks for bytes from 22 MB up to 25
                        // MB minus one and seeks to 22 MB.
                        req.setRange(offset + size, offset + length - 1);

                        GetObjectResult result = ks3Client.getObject(req);
                        if (result.getObject() == null) {
                            throw new IllegalStateException("result is null");
                        }
                        accessFile.seek(offset + size);
                        is = result.getObject().getObjectContent();
                        byte[] buffer = new byte[8192];
                        int rlen = -1;
                        while ((rlen = is.read(buffer)) > 0) {
                            accessFile.write(buffer, 0, rlen);
                            size += rlen;
                        }
                        // A short or long read throws, which triggers the one-second pause and the
                        // next attempt.
                        if (size != length) {
                            throw new IllegalStateException("size is wrong");
                        }
                        // The break after this line means each part adds one to okNum at most, and
                        // multiDownload compares okNum with the part count.
                        okNum.incrementAndGet();
                        upStatus = true;
                        break;
                    } catch (Exception e2) {
                        log.error("objectKey:{},partNum:{},download error", objectKey, partIndex + 1, e2);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            log.error("sleep interrupted", e);
                        }
                    } finally {
                        // accessFile is null when opening the file throws, so it is closed quietly
                        // and the part goes on with its next retry.
                        IOUtils.closeQuietly(accessFile);
                        // Closing the stream on every attempt releases the connection before the
                        // retry opens a new one.
                        IOUtils.closeQuietly(is);
                    }
                }
                if (!upStatus) {
                    Printf.out("【Download】 FAILED PartNum:" + (partIndex + 1));
                    log.error("【Download】 FAILED PartNum:" + (partIndex + 1));
                } else {
                    Printf.out("【Download】 Success PartNum:" + (partIndex + 1) + "：length = "
                            + StringUtils.getSize(length) + "【success:" + totalSuccessNum
                            + "/totalSize:" + lineNum+ "】");
                }
            } catch (Exception e) {
                log.error("retry 10 count already fail", e);
                Printf.out("【Download】 FAILED PartNum:" + (partIndex + 1));
                log.error("【Download】 FAILED PartNum:" + (partIndex + 1));
            } finally {
                // Counting down in finally means a part that fails, or throws outside the retry
                // loop, still releases multiDownload's await.
                latch.countDown();
            }
        }
    }
}
