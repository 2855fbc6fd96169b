/*
 * Uploads one local file to a KS3 bucket under a given key, using a single put or, when the file
 * is larger than the context's big-file threshold, a multipart upload. verifyParams must run
 * before execute, because it fills ks3Key, localFile and acl from the raw options. The multipart
 * path opens an upload and submits one UploadTask per byte range to the shared asyncTask executor.
 * It then waits on a latch that every task counts down, and finally completes the upload with the
 * collected ETags or aborts it. The tasks share the upload id, a concurrent ETag list and the
 * latch, and the executor is shut down once a multipart run ends.
 */
package com.velberia.ks3util.command.old;

import com.github.rvesse.airline.annotations.Arguments;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.github.rvesse.airline.annotations.restrictions.Required;
import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.service.request.AbortMultipartUploadRequest;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "put", description = "Upload a file to ks3")
public class PutCommand extends BaseCommand {
    private Logger log=LoggerFactory.getLogger(PutCommand.class);
    @Option(name = {"-b", "--bucket"}, description = "Bucket name", title = "bucket_name")
    @Required
    private String bucketName;

    /**
     * Turned into an enum with CannedAccessControlList.valueOf, so the text must match a constant
     * name exactly, including case.
     */
    @Option(name = {"-a", "--acl"}, description = "Object ACL:Private|PublicRead", title = "acl")
    private String aclStr = "Private";

    /**
     * Filled in verifyParams and applied both to the single put and to the multipart initiate
     * request.
     */
    private CannedAccessControlList acl;

    /**
     * Exactly two positional values are expected: the local path first, then the destination key.
     */
    @Arguments(title = {"local_file", "ks3_key"})
    @Required
    private List<String> args;

    private String ks3Key;

    private File localFile;

    @Override
    protected void verifyParams() throws IOException {
        // Rejects a missing list and any count other than DefineConstant.CONSTANT_TWO before
        // either value is read.
        if (args == null || args.size() != DefineConstant.CONSTANT_TWO)
            throw new IllegalArgumentException("Args is missing，See --help");
        ks3Key = args.get(1);
        localFile = new File(args.get(0));
        if (!localFile.exists())
            throw new IllegalArgumentException("File not found:" + args.get(0));
        try {
            // An unknown name makes valueOf throw; it is rethrown with a usage message and the
            // original exception is dropped.
            acl = CannedAccessControlList.valueOf(aclStr);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Error aclstr,Usage:Private|PublicRead");
        }
    }

    @Override
    protected void execute() throws IOException {
        long size = localFile.length();
        // The comparison is strict, so a file exactly at the threshold still goes through single.
        if (size > context.getBigFileThreshold()) {
            multi();
        } else {
            single();
        }
    }

    /**
     * Reuses one request for up to DefineConstant.CONSTANT_THREE attempts, logging each failure;
     * the outcome is only printed, so execute returns normally even when every attempt fails.
     */
    private void single() {
        PutObjectRequest req = new PutObjectRequest(bucketName, ks3Key, localFile);
        req.setCannedAcl(acl);
        boolean success = false;
        for (int i = 0; i < DefineConstant.CONSTANT_THREE; i++) {
            try {
                ks3Client.putObject(req);
                success = true;
                break;
            } catch (Exception e) {
                log.error("Put obj error", e);
            }
        }
        if (success)
            Printf.out("%s upload success", ks3Key);
        else
            Printf.out("%s upload fail", ks3Key);
    }

    private void multi() {
        // Starts empty so the catch block can tell whether initiate returned an id before it tries
        // an abort.
        String id = "";
        try {
            long partSize = context.getMultiPartSize();
            InitiateMultipartUploadRequest initReq = new InitiateMultipartUploadRequest(bucketName, ks3Key);
            initReq.setCannedAcl(acl);
            InitiateMultipartUploadResult initRet = ks3Client.initiateMultipartUpload(initReq);
            id = initRet.getUploadId();
            if (StringUtils.isEmpty(id))
                throw new IllegalArgumentException("Uploadid is null");
            Printf.out("Init multipart upload,UploadId=%s", id);
            long totalSize = localFile.length();
            // Ceiling division: totalSize 10 MB with partSize 4 MB leaves remainder 2, so num is
            // 3, with offsets 0, 4 and 8 MB and a last part of 10 − 8 = 2 MB.
            long num = totalSize % partSize == 0 ? totalSize / partSize : totalSize / partSize + 1;
            // One count per part; the long part count is narrowed to int here.
            CountDownLatch latch = new CountDownLatch((int) num);
            // Pool threads add ETags concurrently, which is why a copy-on-write list is used.
            List<PartETag> partRet = new CopyOnWriteArrayList<PartETag>();
            for (int i = 0; i < num; i++) {
                long offset = i * partSize;
                long length = i == num - 1 ? totalSize - offset : partSize;
                asyncTask.execute(new UploadTask(id, i, offset, length, partRet, latch));
            }
            // Returns only after every task has counted down, whether its part succeeded or not.
            latch.await();
            // A part that gave up adds no ETag, so a short list means at least one part failed;
            // the throw routes control to the abort below.
            if (num != partRet.size()) {
                Printf.out("Upload part fail,Please retry");
                throw new IllegalStateException("File has " + num + " blocks,Uploaded " + partRet.size() + " blocks,Please retry it");
            }
            // Parts finish in any order; completion needs them in ascending part number.
            partRet.sort((o1, o2) -> o1.getPartNumber() - o2.getPartNumber());
            boolean commitStatus = false;
            // Commit is attempted up to DefineConstant.CONSTANT_THREE times with a one-second
            // pause after each failure; an interrupt during that pause escapes to the outer catch
            // and aborts.
            for (int i = 0; i < DefineConstant.CONSTANT_THREE; i++) {
                try {
                    CompleteMultipartUploadRequest cmp = new CompleteMultipartUploadRequest(bucketName, ks3Key);
                    cmp.setUploadId(id);
                    cmp.setPartETags(partRet);
                    ks3Client.completeMultipartUpload(cmp);
                    commitStatus = true;
                    break;
                } catch (Exception e) {
                    Thread.sleep(1000);
                    log.error("UploadId:{},commit error", id, e);
                }
            }
            if (!commitStatus) {
                throw new IllegalStateException("retry commit 3 time error");
            }
            Printf.out("%s upload success", ks3Key);
        } catch (Exception e) {
            log.error("Multipart upload error", e);
            Printf.out("%s upload fail", ks3Key);
            // An abort is sent only when initiate produced an id; an exception from the abort call
            // itself leaves the method after the finally block runs.
            if (StringUtils.isNotEmpty(id)) {
                AbortMultipartUploadRequest aur = new AbortMultipartUploadRequest(bucketName, ks3Key, id);
                ks3Client.abortMultipartUpload(aur);
            }
        } finally {
            // 关闭线程池
            asyncTask.getExecutor().shutdown();
            // 等待线程池任务执行完毕
            try {
                // Polls in DefineConstant.CONSTANT_TEN-second waits until all submitted tasks
                // finish; after shutdown the executor accepts no new tasks.
                while (!asyncTask.getExecutor().awaitTermination(DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS)) {
                }
            } catch (InterruptedException e) {
                log.error("shutdown async", e);
            }
        }
    }

    /**
     * 分片上传任务
     */
    class UploadTask extends Thread {
        /**
         * Shared with multi; each task counts it down exactly once.
         */
        private CountDownLatch latch = null;
        private int partIndex = 0;
        private long offset;
        private long length;
        private String uploadId;
        /**
         * The shared concurrent ETag list; each task adds at most one entry.
         */
        private List<PartETag> partList;

        UploadTask(String uploadId, int partIndex, long offset, long length, List<PartETag> partList,
                   CountDownLatch latch) {
            this.partIndex = partIndex;
            this.latch = latch;
            this.offset = offset;
            this.length = length;
            this.uploadId = uploadId;
            this.partList = partList;
        }

        /**
         * Makes up to DefineConstant.CONSTANT_TEN attempts, each with a fresh request that reads
         * length bytes of the file from offset, pausing one second after a failure; a null ETag
         * counts as a failure.
         */
        @Override
        public void run() {
            try {
                boolean upStatus = false;
                for (int i = 0; i < DefineConstant.CONSTANT_TEN; ++i) {
                    // If the upload fails, retry up to 10 times until it is successful
                    try {
                        UploadPartRequest req = new UploadPartRequest(bucketName, ks3Key);
                        req.setUploadId(uploadId);
                        req.setFile(localFile);
                        req.setFileoffset(offset);
                        req.setPartSize(length);
                        // Part numbers are 1-based, so index 0 is uploaded as part 1.
                        req.setPartNumber(partIndex + 1);
                        PartETag partETag = ks3Client.uploadPart(req);
                        if (partETag == null)
                            throw new IllegalStateException("partETag is null");
                        partList.add(partETag);
                        upStatus = true;
                        break;
                    } catch (Exception e) {
                        log.error("uploadId:{},partNum:{},upload error", uploadId, partIndex + 1, e);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e1) {
                            log.error("sleep interrupted", e1);
                        }
                    }
                }
                if (upStatus) {
                    Printf.out("PartNum:%d,upload success", partIndex + 1);
                } else {
                    Printf.out("PartNum:%d,upload fail", partIndex + 1);
                }
            } catch (Exception e) {
                log.error("retry 10 count already fail", e);
                Printf.out("PartNum:%d,upload fail", partIndex + 1);
            } finally {
                // Counting down in finally means await in multi is released even if a task throws
                // unexpectedly.
                latch.countDown();
            }
        }
    }
}
