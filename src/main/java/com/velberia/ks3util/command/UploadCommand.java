/*
 * Uploads a local file, or every file and directory under a local directory, to a KS3 bucket and
 * prints running and final counts. executeUpload collects the paths, and uploadService handles
 * each one: it counts it, skips it if objectExists judges the remote copy current, applies
 * FileFilter, then sends it through singleUpload or multiUpload depending on its size. multiUpload
 * splits a large file into parts and hands each part to asyncTask as a MultiUploadTask. Those
 * tasks share a CountDownLatch and a list of part ETags, and multiUpload waits on the latch before
 * it completes or aborts the upload. All methods update the counters and settings held in
 * CPCommand, and executeUpload ends by shutting down the executor behind asyncTask.
 */
package com.velberia.ks3util.command;

import com.velberia.ks3util.Ks3Util;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.StringUtils;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.service.request.AbortMultipartUploadRequest;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class UploadCommand extends CPCommand {
    // 单例模式
    public static UploadCommand getInstance() {
        return UploadInstance.INSTANCE;
    }

    private static class UploadInstance {
        private static final UploadCommand INSTANCE = new UploadCommand();
    }

    void executeUpload(String isUploadHiddenFile) throws Exception {
        Printf.out("上传");
        Date startTime = new Date();
        // Accumulator that listFiles fills recursively; it receives directory paths (with a
        // trailing slash) as well as file paths.
        ArrayList<String> fileNames = new ArrayList<String>();
        if (isSingleFile) {
            // In single-file mode localDirectory is the file itself, so no directory walk happens.
            uploadService(localDirectory);
        } else {
            File localFile = new File(localDirectory);
            ArrayList<String> fileList = listFiles(localFile, fileNames, isUploadHiddenFile);
            for (String file : fileList) {
                uploadService(file);
            }
        }
        Date currentTime = new Date();
        // Elapsed wall-clock time in milliseconds, reported as cost in the summary line.
        long delta = currentTime.getTime() - startTime.getTime();
        Printf.out("【Upload】 DONE,totalKeys=%d,filterFetchNum=%d,SuccessTotalNum=%d,SuccessFileSize=%d,repeatNum=%d,failedNum=%d cost=%d", lineNum, filterFetchNum,
                totalSuccessNum, totalSuccessFileSize, repeatNum, failNum.longValue(), delta);
        // The executor is shut down only after all uploads have been dispatched, and every
        // multiUpload has already waited for its own parts. The loop below then waits in
        // CONSTANT_TEN-second steps, logging an error each time a step passes without termination.
        asyncTask.getExecutor().shutdown();
        try {
            while (!asyncTask.getExecutor().awaitTermination(DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS)) {
                log.error("shutdown async error");
            }
        } catch (InterruptedException e) {
            log.error("shutdown async", e);
        }
    }

    /**
     * Standalone demo of key derivation: the base path gets a trailing slash and is stripped from
     * the front of the full path, so a full path ending in local/vvv under that base yields the
     * key local/vvv.
     */
    public static void main(String[] args) {
        String basePath = "/Users/devuser/data/ks3-test/ks3util-1.2/d/";
        String fullPath = "/Users/devuser/data/ks3-test/ks3util-1.2/d/local/vvv";
        basePath = StringUtils.addSlashAtEnd(basePath);
        String key = fullPath.substring(basePath.length());
        System.out.println("结果：" + key);
    }


    private void uploadService(String file) {
        File uploadFile = new File(file);
        // The key is built before any checks so that the existence test, filter log and upload all
        // use the same name.
        String objectKey = StringUtils.makeDstPath(uploadFile, prefix, isSingleFile);
        long size = uploadFile.length();
        // lineNum counts every entry, directories and skipped items included, and is the total
        // shown in progress messages.
        lineNum++;
        // The remote existence check runs before the filter, so an entry that already exists
        // counts as a repeat even if the filter would have excluded it.
        if (!objectExists(uploadFile, ks3Client, bucketName, objectKey)) {
            boolean canGet = FileFilter.getInstance().filter(file);
            if (!canGet) {
                filterFetchNum++;
                log.info("【Upload】 FILTERED: " + objectKey);
            } else {
                // The comparison is strict: a file exactly at the threshold goes through
                // singleUpload.
                if (size > context.getBigFileThreshold()) {
                    multiUpload(objectKey, uploadFile);
                } else {
                    singleUpload(objectKey, uploadFile);
                }
            }
        } else {
            repeatNum++;
            log.info("【Upload】 EXISTED :" + objectKey);
            Printf.out("【Upload】 EXISTED:" + objectKey + "【repeat:" + repeatNum + "/total:" + lineNum + "】");
        }
    }

    /**
     * Recursively collects absolute paths under dir. Each directory, including the starting one,
     * is added with a trailing slash before its contents. The hidden-file test applies only to
     * regular files, so hidden directories are still walked.
     */
    private static ArrayList<String> listFiles(File dir, ArrayList<String> fileNames, String isUploadHiddenFile) {
        File[] files = dir.listFiles();
        String dirPath = StringUtils.addSlashAtEnd(dir.getAbsolutePath());
        fileNames.add(dirPath);
        // listFiles returns null when dir does not exist or is not a readable directory. The
        // directory path has already been added by this point, and the exception stops the whole
        // walk.
        if (files == null) {
            log.info("Local Directory/File  " + dir.getAbsolutePath() + " doesn't exist");
            throw new NullPointerException("Local Directory/File  " + dir.getAbsolutePath() + "  doesn't exist");
        }
        for (File file : files) {
            if (file.isFile()) {
                // 在指定过滤隐藏文件上传的情况下
                if (DefineConstant.CONSTANT_NO_FLAG.equalsIgnoreCase(isUploadHiddenFile)) {
                    // 判读是否是隐藏文件，如果是则不上传
                    if (!file.isHidden()) {
                        fileNames.add(file.getAbsolutePath());
                    }
                }
                // 在不指定过滤隐藏文件上传的情况下添加所有文件
                else {
                    fileNames.add(file.getAbsolutePath());
                }
            } else {
                // Anything that is not a regular file is treated as a directory and walked with
                // the same accumulator.
                listFiles(file, fileNames, isUploadHiddenFile);
            }
        }
        return fileNames;
    }



    /**
     * Check whether the object already exists in the bucket, comparing last-modified time
     * and, depending on the update mode, file size.
     */
    private boolean objectExists(File uploadFile, Ks3Client ks3Client, String bucketName, String objectKey) {
        // Mode 2 forces an upload without contacting the bucket.
        if (CPCommand.update == 2) {
            return false;
        }
        boolean isExist = false;
        try {
            // Any exception here, such as the HEAD request failing because the key is absent,
            // lands in the catch below and means the file is uploaded.
            HeadObjectResult headResp = ks3Client.headObject(bucketName, objectKey);
            if (headResp != null) {
                long srcLastModified = uploadFile.lastModified();
                long srcFileSize = uploadFile.length();
                long dstLastModified = headResp.getObjectMetadata().getLastModified().getTime();
                long dstFileSize = headResp.getObjectMetadata().getContentLength();
                // Mode 0 skips the upload when the local file is not newer; for example, local
                // time 1000 and remote time 2000 gives true. Mode 1 also requires equal sizes.
                // Mode 3 skips whenever the object is found, and any other mode uploads.
                if (CPCommand.update == 0) {
                    isExist = srcLastModified <= dstLastModified;
                } else if (CPCommand.update == 1) {
                    isExist = srcLastModified <= dstLastModified && (srcFileSize == dstFileSize);
                } else {
                    isExist = CPCommand.update == 3;
                }
            }
            if (isExist) {
                log.info(objectKey + " is existed in bucket " + bucketName + " will not upload again");
            }
            return isExist;
        } catch (Exception e) {
            log.error(objectKey + "doesn't exist " + e.getMessage());
            return false;
        }
    }

    /**
     * Retries up to CONSTANT_THREE times with a one-second pause after each failure. When the
     * final attempt fails, it throws to the outer catch, which records the key as failed.
     */
    private void singleUpload(String objectKey, File uploadFile) {

        try {
            for (int i = 0; i < DefineConstant.CONSTANT_THREE; i++) {
                InputStream inputStream = null;
                try {
                    // Directory entries from listFiles are not regular files, so they become
                    // makeDir calls instead of object uploads.
                    if (uploadFile.isFile()) {
                        // Earlier attempts let the SDK read the File directly. The last attempt
                        // instead opens a stream with no metadata; the finally block closes that
                        // stream after each attempt.
                        if (i == DefineConstant.CONSTANT_THREE - 1) {
                            inputStream = Ks3Util.file2InputStream(uploadFile);
                            putObjectRequest = new PutObjectRequest(bucketName, objectKey, inputStream, null);
                            putObjectRequest.setCannedAcl(acl);
                            putObjectRequest.setStorageClass(StorageClass.fromValue("STANDARD"));
                            ks3Client.putObject(putObjectRequest);
                        } else {
                            putObjectRequest = new PutObjectRequest(bucketName, objectKey, uploadFile);
                            putObjectRequest.setCannedAcl(acl);
                            putObjectRequest.setStorageClass(StorageClass.fromValue("STANDARD"));
                            ks3Client.putObject(putObjectRequest);
                        }
                    } else {
                        ks3Client.makeDir(bucketName, objectKey);
                    }
                    // Counters are updated only on success, and break ends the retry loop so the
                    // object is not uploaded twice.
                    totalSuccessNum++;
                    totalSuccessFileSize += uploadFile.length();
                    log.info("【Upload】 SUCCESS objectKey:" + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum);
                    Printf.out("【Upload】 SUCCESS objectKey:" + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");
                    break;
                } catch (Exception e) {
                    // The pause also runs after the last failure, before the loop gives up; if the
                    // sleep is interrupted, the outer catch records the failure.
                    Thread.sleep(1000L);
                    log.error("key:{}, objectKey:{},retry :{} error", objectKey, i, e.getMessage());
                    if (i == DefineConstant.CONSTANT_THREE - 1) {
                        throw new Exception("retry end");
                    }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }
        } catch (Exception e) {
            recordFailKey(objectKey);
            Printf.out("【Upload】 FAILED objectKey:" + objectKey);
            log.error("【Upload】 FAILED objectKey:" + uploadFile.getAbsolutePath(), e);
        }
    }

    private void multiUpload(String objectKey, File uploadFile) {
        // The empty default lets the catch block tell whether an upload was initiated, so abort is
        // attempted only when an upload id exists.
        String id = "";
        try {
            long partSize = context.getMultiPartSize();
            InitiateMultipartUploadRequest initReq = new InitiateMultipartUploadRequest(bucketName, objectKey);
            initReq.setCannedAcl(acl);
            InitiateMultipartUploadResult initRet = ks3Client.initiateMultipartUpload(initReq);
            id = initRet.getUploadId();
            if (StringUtils.isEmpty(id)) {
                throw new IllegalArgumentException("uploadId is null");
            }
            long totalSize = uploadFile.length();
            // Ceiling division; for example, a 25 MB file with 10 MB parts gives 3 parts at
            // offsets 0, 10 and 20 MB, with the last one 5 MB long.
            long partNums = totalSize % partSize == 0 ? (totalSize / partSize) : (totalSize / partSize) + 1;
            Printf.out("【Upload】Init multipart  [" + objectKey + "]  ,uploadId=" + id + " partNums = " + partNums + " FileTotalSize = " + StringUtils.getSize(totalSize));
            log.info("【Upload】Init multipart [" + objectKey + "]  ,uploadId=" + id);
            //执行分块
            CountDownLatch latch = new CountDownLatch((int) partNums);
            // A thread-safe list because part tasks add ETags concurrently; entries arrive in
            // completion order, not part order.
            List<PartETag> partRet = new CopyOnWriteArrayList<PartETag>();
            for (int partIndex = 0; partIndex < partNums; partIndex++) {
                // partIndex is widened to long before the multiply, so offsets beyond the int
                // range do not overflow.
                long offset = partIndex * partSize;
                // 最后一块的大小按剩余长度计算，否则上传的文件会比原文件大
                long length = partIndex == (partNums - 1) ? (totalSize - offset) : partSize;
                asyncTask.execute(new MultiUploadTask(id, partIndex, offset, length, partRet, latch, objectKey, uploadFile));
            }
            //等待上传结束
            latch.await();
            // A part whose retries all failed still counts down without adding an ETag, so a short
            // list shows that at least one part failed.
            if (partNums != partRet.size()) {
                Printf.out("【Upload】 FAILED-Parts" + objectKey);
                throw new IllegalStateException("File has " + partNums + " blocks,Uploaded " + partRet.size() + " blocks,Please retry it");
            } else {
                boolean commitStatus = false;
                // Completing the upload is retried up to CONSTANT_THREE times with a one-second
                // pause; commitStatus records whether any attempt returned normally.
                for (int i = 0; i < DefineConstant.CONSTANT_THREE; i++) {
                    try {
                        CompleteMultipartUploadRequest cmp = new CompleteMultipartUploadRequest(bucketName, objectKey);
                        cmp.setUploadId(id);
                        cmp.setPartETags(partRet);
                        ks3Client.completeMultipartUpload(cmp);
                        commitStatus = true;
                        break;
                    } catch (Exception e) {
                        Thread.sleep(1000L);
                        log.error("uploadId:{},commit error", id, e);
                    }
                }
                if (!commitStatus) {
                    throw new IllegalStateException("retry commit 3 time error");
                }

                totalSuccessNum++;
                totalSuccessFileSize += uploadFile.length();
                log.info("【Upload】 SUCCESS " + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");
                Printf.out("【Upload】 SUCCESS " + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");
            }
        } catch (Exception e) {
            // Any failure, from initiation through completion, aborts the upload when an id exists
            // so the server-side parts are discarded. An error during the abort is only logged,
            // and the key is still recorded as failed.
            log.error("Multipart upload error", e);
            Printf.out("【Upload】 FAILED " + objectKey + " Multipart upload error");
            if (StringUtils.isNotEmpty(id)) {
                AbortMultipartUploadRequest aur = new AbortMultipartUploadRequest(bucketName, objectKey, id);
                try {
                    ks3Client.abortMultipartUpload(aur);
                } catch (Exception ae) {
                    log.error("uploadId:{},abort error", id, ae);
                }
            }
            recordFailKey(objectKey);
        }

    }

    /**
     * Uploads one part of a multipart upload on asyncTask. As an inner class it uses the outer
     * command's client, bucket and counters.
     */
    class MultiUploadTask extends Thread {

        /**
         * Shared with multiUpload and all sibling tasks; it must be counted down exactly once per
         * task, which the finally block in run ensures.
         */
        private CountDownLatch latch = null;

        private int partIndex = 0;

        private long offset;

        private long length;

        private String uploadId;

        /**
         * The shared ETag list that multiUpload checks and passes to the complete request; only
         * successful parts are added.
         */
        private List<PartETag> partList;

        private String objectKey;

        private File uploadFile;

        MultiUploadTask(String uploadId, int partIndex, long offset, long length, List<PartETag> partList, CountDownLatch latch,
                        String objectKey, File uploadFile) {
            this.partIndex = partIndex;
            this.latch = latch;
            this.offset = offset;
            this.length = length;
            this.uploadId = uploadId;
            this.partList = partList;
            this.objectKey = objectKey;
            this.uploadFile = uploadFile;
        }

        /**
         * Upload one part, retrying on failure
         */
        @Override
        public void run() {
            // Makes up to CONSTANT_TEN attempts with a one-second pause after each failure. A null
            // ETag counts as a failure, and the KS3 part number is partIndex + 1 because part
            // numbers start at 1.
            try {
                boolean upStatus = false;
                for (int i = 0; i < DefineConstant.CONSTANT_TEN; i++) {
                    try {
                        UploadPartRequest req = new UploadPartRequest(bucketName, objectKey);
                        req.setUploadId(this.uploadId);
                        req.setFile(uploadFile);
                        req.setFileoffset(offset);
                        req.setPartSize(this.length);
                        req.setPartNumber(partIndex + 1);
                        PartETag partETag = ks3Client.uploadPart(req);
                        if (partETag == null) {
                            throw new IllegalStateException("partETag is null");
                        } else {
                            partList.add(partETag);
                            upStatus = true;
                            break;
                        }
                    } catch (Exception e) {
                        log.error("uploadId:{},partNum:{},upload error", this.uploadId, partIndex + 1, e);
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e1) {
                            log.error("sleep interrupted", e1);
                        }
                    }
                }
                if (upStatus) {
                    // The success and total figures printed here are the file-level counters, not
                    // counts of parts.
                    Printf.out("【Upload】 Success PartNum:" + (partIndex + 1) + "：length = " + StringUtils.getSize(this.length)
                            + "【success:" + totalSuccessNum + "/totalSize:" + lineNum + "】");
                } else {
                    Printf.out("【Upload】 FAILED PartNum:" + (partIndex + 1));
                    log.error("【Upload】 FAILED PartNum:" + (partIndex + 1));
                }

            } catch (Exception e) {
                log.error("retry 10 count already fail", e);
                Printf.out("【Upload】 FAILED PartNum:" + (partIndex + 1));
                log.error("【Upload】 FAILED PartNum:" + (partIndex + 1));
            } finally {
                latch.countDown();
            }
        }
    }

}
