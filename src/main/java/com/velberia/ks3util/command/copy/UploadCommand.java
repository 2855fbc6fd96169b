/*
 * Uploads a local file or directory tree to a KS3 bucket and prints a summary of counts and
 * elapsed time. executeUpload either handles the single configured path or walks the tree with
 * listFiles, then passes each path to uploadService. uploadService derives the object key, asks
 * objectExists whether to skip the path, applies FileFilter, and picks singleUpload or multiUpload
 * by size; directories become placeholder objects through makeDir. multiUpload hands parts to the
 * shared async executor as MultiUploadTask runs and blocks on a latch until every part has
 * reported. The counters lineNum, repeatNum, filterFetchNum, totalSuccessNum and
 * totalSuccessFileSize are shared state that these steps update and that the summary prints.
 */
package com.velberia.ks3util.command.copy;

import com.velberia.ks3util.Ks3Util;
import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.StringUtils;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.dto.PutObjectResult;
import com.ksyun.ks3.exception.Ks3ServiceException;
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

    /**
     * Lazily creates the single instance: the holder class is initialised only on the first call,
     * and JVM class initialisation makes that creation happen once even with concurrent callers.
     */
    public static UploadCommand getInstance() {
        return UploadInstance.INSTANCE;
    }

    private static class UploadInstance {
        private static final UploadCommand INSTANCE = new UploadCommand();
    }


    /**
     * isUploadHiddenFile is consulted only when walking a directory, so a single-file upload
     * ignores it.
     */
    public void executeUpload(String isUploadHiddenFile) throws Exception {
        Printf.out("上传");
        Date startTime = new Date();

        // Accumulator that listFiles fills during recursion and then returns as the list of paths.
        ArrayList<String> fileNames = new ArrayList<>();
        if (isSingleFile) {
            uploadService(localDirectory);
        } else {
            File localFile = new File(localDirectory);
            ArrayList<String> fileList = listFiles(localFile, fileNames, isUploadHiddenFile);

            // listFiles returns null when the root cannot be listed, for example when it does not
            // exist or is a plain file, and then nothing is uploaded.
            if (fileList != null) {
                for (String file : fileList) {
                    uploadService(file);
                }
            }
        }

        Date currentTime = new Date();
        long delta = currentTime.getTime() - startTime.getTime();

        Printf.out("【Upload DONE】totalKeys=%d,filterFetchNum=%d,SuccessTotalNum=%d,SuccessFileSize=%s,repeatNum=%d,failedNum=%d cost=%d", lineNum, filterFetchNum, totalSuccessNum,
                totalSuccessFileSize, repeatNum, failNum.longValue(), delta);
        // Shutdown only stops new submissions, so this must be the last use of the executor; the
        // loop keeps waiting in slices of CONSTANT_TEN seconds, logging each slice that ends with
        // tasks still running, until termination.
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
     * 上传的核心逻辑，如果是大文件，则多线程分片上传，否则，用普通上传方式
     *
     * @param file 需要上传的文件
     */
    private void uploadService(String file) {
        File uploadFile = new File(file);
        //文件上传到ks3存储时候的名字
        String objectKey = StringUtils.makeDstPath(uploadFile, prefix, isAddPrefix);

        if (uploadFile.isFile()) {
            long size = uploadFile.length();
            // A file is counted in lineNum before the existence check, so skipped, filtered and
            // failed files all count toward the total.
            ++lineNum;
            //检查目的地是否已经存在了这个文件
            if (!objectExists(uploadFile, ks3Client, bucketName, objectKey)) {
                boolean canGet = FileFilter.getInstance().filter(file);

                if (!canGet) {
                    filterFetchNum += 1;
                    log.info("【Upload】 FILTERED: " + objectKey);
                } else {

                    // The comparison is strict, so a file whose size equals the threshold goes
                    // through the single PUT.
                    if (size > context.getBigFileThreshold()) {
                        //大于阈值，采用分片方式
                        multiUpload(objectKey, uploadFile);
                    } else {
                        //小文件直接上传方式
                        singleUpload(objectKey, uploadFile);
                    }
                }
            } else {
                ++repeatNum;
                log.info("【Upload】 EXISTED :" + objectKey);

                Printf.out("【Upload】 EXISTED:" + objectKey + "【repeat:" + repeatNum + "/total:" + lineNum + "】");

            }

        } else {
            //文件夹模拟创建
            try {
                // For a directory, lineNum is bumped only after makeDir returns or the object is
                // found; if makeDir throws a Ks3ServiceException, every counter stays unchanged
                // and nothing is printed.
                if (!objectExists(uploadFile, ks3Client, bucketName, objectKey)) {
                    ks3Client.makeDir(bucketName, objectKey);
                    ++lineNum;
                    ++totalSuccessNum;

                    log.info("【Upload】 SUCCESS " + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");

                    Printf.out("【Upload】 SUCCESS " + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");

                } else {
                    ++repeatNum;
                    ++lineNum;
                    log.info("【Upload】 EXISTED :" + objectKey);
                    Printf.out("【Upload】 EXISTED:" + objectKey + "【repeat:" + repeatNum + "/total:" + lineNum + "】");

                }
            } catch (Ks3ServiceException e) {
                //ignore
            }
        }
    }


    /**
     * 递归列出目录下所有文件
     *
     * @param dir             文件目录
     * @param fileNames       存储返回的文件名
     * @param isUploadHiddenFile   是否上传隐藏文件
     * @return 返回所有文件名的集合
     */
    private static ArrayList<String> listFiles(File dir, ArrayList<String> fileNames, String isUploadHiddenFile) {
        // Returns null for a path that is not a readable directory.
        File[] files = dir.listFiles();

        String dirPath = StringUtils.addSlashAtEnd(dir.getAbsolutePath());

        // The root directory itself is listed only when the prefix option is "yes"; each
        // subdirectory is added before its own contents, so its placeholder is created ahead of
        // the files under it.
        if (!dirPath.equals(StringUtils.addSlashAtEnd(new File(localDirectory).getAbsolutePath()))
                || isAddPrefix.equalsIgnoreCase("yes")) {
            fileNames.add(dir.getAbsolutePath());
        }

        // The path is already added above, so an unreadable subdirectory still gets a placeholder
        // entry even though its contents are lost.
        if (files == null) {
            log.info("Local Directory/File  " + dir.getAbsolutePath() + " doesn't exist");
            return null;
        }

        for (File file : files) {
            if (file.isFile()) {
                // Only hidden files are skipped; hidden directories are still added and walked.
                if (DefineConstant.CONSTANT_NO_FLAG.equalsIgnoreCase(isUploadHiddenFile) && file.isHidden()) {
                    continue;
                }
                fileNames.add(file.getAbsolutePath());
            } else {
                // The return value is ignored because results land in the shared fileNames list,
                // and a null from an unreadable subdirectory does not stop the walk.
                listFiles(file, fileNames, isUploadHiddenFile);
            }
        }

        return fileNames;
    }

    /**
     * 判断服务器上文件是否存在
     *
     * @param uploadFile 本地需要上传到服务器的文件
     * @param ks3Client  ks3客户端
     * @param bucketName 存储空间
     * @param objectKey  上传文件在ks3上的object key
     */
    private boolean objectExists(File uploadFile, Ks3Client ks3Client, String bucketName, String objectKey) {
        // update selects the skip rule: 2 never skips and sends no request; 0 skips when the
        // remote copy is not older; 1 also needs equal sizes; 3 skips whenever headObject answers;
        // any other value never skips but still sends the HEAD request.
        boolean isExist = false;
        if (update == 2) {
            return isExist;
        }
        try {
            //update为0时服务器上的最后修改时间不早于本地即不用上传，为1时还要求文件大小相同，为3时存在即不上传
            HeadObjectResult headResp = ks3Client.headObject(bucketName, objectKey);
            if (headResp != null) {
                long srcLastModified = uploadFile.lastModified();
                long srcFileSize = uploadFile.length();

                long dstLastModified = headResp.getObjectMetadata().getLastModified().getTime();
                long dstFileSize = headResp.getObjectMetadata().getContentLength();

                if (update == 0) {
                    // Example: local modified at 1000 ms and remote at 1500 ms gives 1000 <= 1500,
                    // so mode 0 skips the file; under mode 1, a local size of 10 bytes against a
                    // remote 12 still uploads it.
                    isExist = srcLastModified <= dstLastModified;
                } else if (update == 1) {
                    isExist = (srcLastModified <= dstLastModified) && (srcFileSize == dstFileSize);
                } else {
                    isExist = (update == 3);
                }
            }

            if (isExist) {
                log.info(objectKey + " is existed in bucket " + bucketName + " will not upload again");
            }

            return isExist;
        } catch (Exception e) {
            //如果文件不存在，则会抛出异常，设置返回值为false
            log.info(objectKey + "doesn't exist " + e.getMessage());
            // Any exception, network errors included, is treated as absence, so the upload goes
            // ahead.
            return false;
        }
    }

    /**
     * 小文件上传
     *
     * @param objectKey  ks3 object key
     * @param uploadFile 本地上传文件
     */
    private void singleUpload(String objectKey, File uploadFile) {
        try {
            // Up to CONSTANT_THREE attempts; the last one switches to a stream from
            // Ks3Util.file2InputStream, which the finally block closes after that attempt.
            for (int i = 0; i < DefineConstant.CONSTANT_THREE; i++) {
                InputStream inputStream = null;
                try {
                    PutObjectResult result = null;

                    if (i == DefineConstant.CONSTANT_THREE - 1) {
                        //最后一次重试改用输入流上传
                        inputStream = Ks3Util.file2InputStream(uploadFile);
                        putObjectRequest = new PutObjectRequest(bucketName, objectKey, inputStream, null);
                        putObjectRequest.setCannedAcl(acl);
                        putObjectRequest.setStorageClass(StorageClass.fromValue(storageClass));
                        result = ks3Client.putObject(putObjectRequest);

                    } else {
                        //普通上传
                        putObjectRequest = new PutObjectRequest(bucketName, objectKey, uploadFile);
                        putObjectRequest.setCannedAcl(acl);
                        putObjectRequest.setStorageClass(StorageClass.fromValue(storageClass));
                        result = ks3Client.putObject(putObjectRequest);

                    }

                    // Success is judged by a non-blank ETag; a blank one neither counts nor
                    // throws, so the loop moves on to the next attempt.
                    if (StringUtils.isNotBlank(result.geteTag())) {
                        ++totalSuccessNum;

                        totalSuccessFileSize += uploadFile.length();
                        log.info("【Upload】 SUCCESS objectKey:" + objectKey + "  storageClass:" + storageClass + " [success:" + totalSuccessNum + "/total:" + lineNum);
                        Printf.out("【Upload】 SUCCESS objectKey:" + objectKey + "  storageClass:" + storageClass + " [success:" + totalSuccessNum + "/total:" + lineNum + "】");
                        break;
                    }
                } catch (Exception e) {
                    // Every failure waits one second, the last included; the final attempt then
                    // rethrows as "retry end" so the outer catch records the key.
                    Thread.sleep(1000);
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
            // Any failure that escapes the retry loop ends here: the key goes to recordFailKey and
            // the local path is logged with the cause.
            recordFailKey(objectKey);
            Printf.out("【Upload】 FAILED objectKey:" + objectKey);
            log.error("【Upload】 FAILED objectKey:" + uploadFile.getAbsolutePath(), e);
        }

    }


    /**
     * 多线程分片上传
     *
     * @param objectKey  ks3 上的名字
     * @param uploadFile 本地文件
     */
    private void multiUpload(String objectKey, File uploadFile) {
        // Declared outside the try so the catch can abort the multipart upload once initiation has
        // produced an id.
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
            //计算需要上传的段数
            long partNums = (totalSize % partSize == 0) ? (totalSize / partSize) : (totalSize / partSize + 1);
            Printf.out("【Upload】Init multipart  [" + objectKey + "]" + "  ,uploadId=" + id + " partNums = " + partNums + " FileTotalSize = " + StringUtils.getSize(totalSize));
            log.info("【Upload】Init multipart [" + objectKey + "]  ,uploadId=" + id);
            // One latch count per part, so await returns once every task has counted down, whether
            // its part succeeded or not.
            CountDownLatch latch = new CountDownLatch((int) partNums);
            // A concurrent list because pool threads append ETags at the same time; the arrival
            // order is arbitrary.
            List<PartETag> partRet = new CopyOnWriteArrayList<>();
            for (int partIndex = 0; partIndex < partNums; partIndex++) {
                // The int partIndex is widened to long before multiplying, so offsets past 2 GB do
                // not overflow.
                long offset = partIndex * partSize;
                // The last part takes the remainder, 25 - 20 = 5 MB in the example above.
                long length = (partIndex == partNums - 1) ? (totalSize - offset) : partSize;

                asyncTask.execute(new MultiUploadTask(id, partIndex, offset, length, partRet, latch, objectKey, uploadFile));
            }
            latch.await();
            // A task that used up its retries adds no ETag, so a short list means a part is
            // missing; throwing sends control to the abort path.
            if (partNums != partRet.size()) {
                Printf.out("【Upload】 FAILED-Parts" + objectKey);
                throw new IllegalStateException("File has " + partNums + " blocks,Uploaded " + partRet.size() + " blocks,Please retry it");
            }

            // Completion needs the parts in ascending part number.
            partRet.sort((o1, o2) -> o1.getPartNumber() - o2.getPartNumber());
            // Completion is tried up to CONSTANT_THREE times with one-second pauses, reusing the
            // same sorted ETag list each time.
            boolean commitStatus = false;
            //合并请求最多尝试3次
            for (int i = 0; i < DefineConstant.CONSTANT_THREE; i++) {
                try {
                    CompleteMultipartUploadRequest cmp = new CompleteMultipartUploadRequest(bucketName, objectKey);
                    cmp.setUploadId(id);
                    cmp.setPartETags(partRet);
                    ks3Client.completeMultipartUpload(cmp);
                    commitStatus = true;
                    break;
                } catch (Exception e) {
                    Thread.sleep(1000);
                    log.error("uploadId:{},commit error", id, e);
                }
            }

            if (!commitStatus) {
                throw new IllegalStateException("retry commit 3 time error");
            }

            // Counters change only after completion succeeds, so an aborted upload never counts
            // toward the success totals.
            ++totalSuccessNum;
            totalSuccessFileSize += uploadFile.length();

            log.info("【Upload】 SUCCESS " + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");

            Printf.out("【Upload】 SUCCESS " + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");

        } catch (Exception e) {
            log.error("Multipart upload error", e);
            Printf.out("【Upload】 FAILED " + objectKey + " Multipart upload error");
            // Abort runs only when initiation returned an id; abort errors are logged and not
            // rethrown, so the key is still recorded as failed.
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
     * Uploads one part; it is passed to the async executor, whose pool thread calls run, and it
     * shares the parent's ETag list and latch.
     */
    class MultiUploadTask extends Thread {
        private CountDownLatch latch = null;
        private int partIndex = 0;
        private long offset;
        private long length;
        private String uploadId;
        private List<PartETag> partList;
        private String objectKey;
        private File uploadFile;

        MultiUploadTask(String uploadId, int partIndex, long offset, long length, List<PartETag> partList, CountDownLatch latch, String objectKey, File uploadFile) {
            this.partIndex = partIndex;
            this.latch = latch;
            this.offset = offset;
            this.length = length;
            this.uploadId = uploadId;
            this.partList = partList;
            this.objectKey = objectKey;
            this.uploadFile = uploadFile;
        }

        @Override
        public void run() {
            try {
                boolean upStatus = false;
                // Up to CONSTANT_TEN attempts per part, with a one-second pause after each
                // failure.
                for (int i = 0; i < DefineConstant.CONSTANT_TEN; i++) {
                    try {
                        UploadPartRequest req = new UploadPartRequest(bucketName, objectKey);
                        req.setUploadId(uploadId);
                        req.setFile(uploadFile);
                        // Offset and length select this part's slice of the file, so no part is
                        // buffered separately.
                        req.setFileoffset(offset);
                        req.setPartSize(length);
                        // Part numbers start at 1, so index 0 uploads as part 1; completion sorts
                        // on this number.
                        req.setPartNumber(partIndex + 1);
                        PartETag partETag = BaseCommand.ks3Client.uploadPart(req);
                        if (partETag == null) {
                            throw new IllegalStateException("partETag is null");
                        }
                        // Reached at most once per task because of the break, so each successful
                        // part contributes exactly one ETag.
                        partList.add(partETag);
                        upStatus = true;
                        break;
                    } catch (Exception e) {
                        log.error("uploadId:{},partNum:{},upload error", uploadId, (partIndex + 1), e);
                        // An interrupted pause is only logged, and the retry loop continues.
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            log.error("sleep interrupted", e1);
                        }
                    }
                }

                if (upStatus) {
                    // The figures shown are running totals for whole files, not for parts.
                    Printf.out("【Upload】 Success PartNum:" + (partIndex + 1) + "：length = " + StringUtils.getSize(length) + "【success:" + totalSuccessNum + "/totalSize:" + lineNum + "】");
                } else {
                    Printf.out("【Upload】 FAILED PartNum:" + (partIndex + 1));
                    log.error("【Upload】 FAILED PartNum:" + (partIndex + 1));
                }

            } catch (Exception e) {
                log.error("retry 10 count already fail", e);
                Printf.out("【Upload】 FAILED PartNum:" + (partIndex + 1));
                log.error("【Upload】 FAILED PartNum:" + (partIndex + 1));
            } finally {
                // Counting down in finally releases the waiting multiUpload even when this task
                // throws, and the missing ETag then exposes the failed part.
                latch.countDown();
            }
        }
    }

}
