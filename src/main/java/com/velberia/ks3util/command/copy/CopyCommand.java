/*
 * Copies objects from a source KS3 bucket to a destination bucket, which may sit under another
 * account and endpoint. executeCopy builds the destination client and a new task pool and checks
 * that the destination bucket exists. It then pages through the source listing and submits one
 * MoveTask for each key that passes the filter. Each MoveTask skips keys judged already present
 * and uses a server-side copy when both buckets share a region. Otherwise it streams the object
 * across, switching above the big-file threshold to a multipart upload with parallel
 * MultiPartTasks. Failed keys and failed parts are appended to files, and a later run given the
 * parts file resumes those uploads under their recorded upload ids.
 */
package com.velberia.ks3util.command.copy;

import com.velberia.ks3util.asyn.AsyncTask;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.constant.ContextConfigParse;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.StringUtils;
import com.velberia.ks3util.util.ToUploadPart;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.CopyResult;
import com.ksyun.ks3.dto.CreateBucketConfiguration;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ListPartsResult;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.dto.Part;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.dto.PutObjectResult;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.exception.serviceside.NoSuchBucketException;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.http.WebServiceRequestConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.CopyObjectRequest;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.Ks3WebServiceRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;
import com.ksyun.ks3.service.request.ListPartsRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Fields not declared here, such as the clients, bucket names, counters and context, are
 * inherited, and every task reads and updates them from pool threads.
 */
public class CopyCommand extends CPCommand {

    /**
     * Returns the one shared instance; the holder class loads only on the first call, so creation
     * is lazy, and the JVM makes that class initialisation thread-safe.
     */
    public static CopyCommand getInstance() {
        return CopyInstance.INSTANCE;
    }

    private static class CopyInstance {
        private static final CopyCommand INSTANCE = new CopyCommand();
    }

    /**
     * Set once in executeCopy before any task is submitted, then read by every MoveTask to choose
     * between a server-side copy and streaming the object across.
     */
    private boolean isSameRegion = true;

    /**
     * Order matters here: the destination client and the new task pool must exist before the
     * listing starts, and isSingleFile, isSameRegion and failPartMap are fixed before any task
     * reads them.
     */
    public void executeCopy() throws Exception {
        System.out.println("复制");
        File resFile = new File(configPath);
        verifyDstParam();
        destKs3Client = initDstKs3Client(resFile);
        //如果目标空间中bucket不存在
        if (!super.bucketExists(destKs3Client,destBucketName)) {
            logger.error("【Copy】 destBucket " + destBucketName + " doesn't exist");
            System.out.println("【Copy】 destBucket " + destBucketName + "  doesn't exist");
            throw new NoSuchBucketException();
        }
        checkIsSingleFile();
        isSameRegion = isSameRegion(ks3Client,destKs3Client,bucketName,destBucketName);
        // Start time for the elapsed cost printed in the progress lines.
        Date beginTime = new Date();
        // Must run before any task starts, since mutliUpload looks up failPartMap to decide
        // whether to resume an upload.
        buildFailPartMap();

        BufferedReader bufferedReader = null;
        String lastKey = "";
        // The listing is read page by page, and the last key of each page becomes the marker for
        // the next request.
        ListObjectsRequest request = new ListObjectsRequest(bucketName);
        if (StringUtils.isNotEmpty(prefix)) {
            request.setPrefix(prefix);
        }
        ObjectListing objects;
        Ks3ObjectSummary temObj = null;
        try {
            while (true) {
                objects = ks3Client.listObjects(request);

                List<Ks3ObjectSummary> listObjects = objects.getObjectSummaries();
                if (listObjects == null || listObjects.size() == 0) {
                    //本页没有对象
                } else {
                    for (int i = 0; i < listObjects.size(); i++) {
                        // lineNum counts every listed object, whether it is filtered out or
                        // submitted.
                        lineNum++;
                        temObj= listObjects.get(i);
                        String tempKey = temObj.getKey();
                        boolean canGet = FileFilter.getInstance().filter(temObj);
                        if (!canGet) {
                            filterFetchNum++;
                            log.info("【Copy】 FILTERED :" + tempKey);
                            System.out.println("【Copy】 FILTERED :" + tempKey + "【filtered:" + filterFetchNum + "/" + "total:" + lineNum + "】");

                        } else {
                            //提交复制任务
                            asyncTask.getExecutor().submit(new MoveTask(tempKey));
                        }
                        // Every 1000 listed objects, prints the running totals and the ms since
                        // beginTime.
                        if (lineNum % 1000 == 0) {
                            Date currentTime = new Date();
                            long delta = currentTime.getTime() - beginTime.getTime();
                            System.out.println("【Copy】 TOTAL " + lineNum + " ,FILTERED " + filterFetchNum + "SUCCESS" + totalSuccessNum + "  cost " + delta + " ms");
                            log.info("【Copy】 TOTAL {} object,FILTERED {}  cost {} ms", lineNum, filterFetchNum, delta);
                        }
                        lastKey = tempKey;
                        //特殊情况，单文件的话直接一次就可以了
                        if(isSingleFile){
                            break;
                        }
                    }
                }

                if (!objects.isTruncated()) {
                    break;
                }
                // Without the marker the same first page would be requested again on every pass.
                request.setMarker(lastKey);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            IOUtils.closeQuietly(bufferedReader);
            // Shutdown stops new submissions but lets queued tasks run; the wait is capped at one
            // minute, so the totals printed below can be taken while tasks are still running.
            asyncTask.getExecutor().shutdown();
            asyncTask.getExecutor().awaitTermination(1L, TimeUnit.MINUTES);
            Printf.out("【Copy】 DONE,totalKeys=%d,SuccessTotalNum=%d,filterFetchNum=%d,repeatNum=%d,failedNum=%d", lineNum, totalSuccessNum, filterFetchNum, repeatNum, failNum.longValue());
        }
    }

    /**
     * Builds the client for the destination account.
     */
    private Ks3Client initDstKs3Client(File resFile) throws InvocationTargetException ,NoSuchMethodException,InstantiationException,IllegalAccessException  {
        // Parses the config file again and passes the result to postContext; the client settings
        // below are then read from context, while the task pool is sized from the parsed values.
        ContextConfigParse<AppContext> configParse = new ContextConfigParse<>();
        AppContext appContext = configParse.parse(AppContext.class, resFile);
        postContext(appContext);

        HttpClientConfig httpConfig = new HttpClientConfig();
        httpConfig.setConnectionTimeOut(context.getHttpConnTimeout());
        httpConfig.setSocketTimeOut(context.getHttpSoTimeout());
        httpConfig.setMaxConnections(context.getHttpMaxConnects());
        Ks3ClientConfig config = new Ks3ClientConfig();

        config.setProtocol(Ks3ClientConfig.PROTOCOL.valueOf(context.getProtocol()));
        config.setEndpoint(context.getKs3DestEndpoint());
        config.setDomainMode(context.isDomainMode());
        config.setHttpClientConfig(httpConfig);


        // Replaces asyncTask, so executeCopy submits to a pool sized by this config.
        asyncTask = new AsyncTask(appContext.getAsyncQueueSize(), appContext.getAsyncCoreThreads(), appContext.getAsyncMaxThreads());

        return new Ks3Client(context.getKs3DestAk(), context.getKs3DestSk(), config);
    }



    /**
     * Reads the parts file that recordFailParts writes, where each line is "range uploadId key".
     * Splitting at only the first two spaces keeps keys that contain spaces whole. The map goes
     * from key to "range uploadId", and a later line for the same key overwrites an earlier one.
     * Nothing is read when no parts file is set, and a line with fewer than three fields throws
     * and stops the run.
     */
    private void buildFailPartMap() throws Exception {
        BufferedReader br = null;
        if (ks3Parts == null) {
            return;
        }
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(ks3Parts)));
            String line = null;
            while ((line = br.readLine()) != null) {
                String[] ss = line.split(" ", 3);
                failPartMap.put(ss[2], ss[0] + " " + ss[1]);
            }
        } catch (Exception e) {
            log.error("read fail parts file", e);
            throw e;
        } finally {
            IOUtils.closeQuietly(br);
        }
    }

    /**
     * Prompts on standard input for each missing destination setting and hands it to
     * appendProperties. It then places the failed-parts log next to the failed-keys file, so
     * failKeys at out/fail gives out/fail_parts, and creates the parent directory.
     */
    private void verifyDstParam() throws Exception {
        Scanner scan = new Scanner(System.in);
        if (context.getKs3DestAk() == null || context.getKs3DestAk().isEmpty()) {
            Printf.out("请输入目标账户AK");
            String ak = scan.nextLine().trim();
            appendProperties("ak", ak,true);
        }

        if (context.getKs3DestSk() == null || context.getKs3DestSk().isEmpty()) {
            Printf.out("请输入目标账号SK");
            String sk = scan.nextLine().trim();
            appendProperties("sk", sk,true);
        }

        if (context.getKs3DestEndpoint() == null || context.getKs3DestEndpoint().isEmpty()) {
            Printf.out("请输入目标账号ENDPOINT");
            String endPoint = scan.nextLine().trim();
            appendProperties("endpoint", endPoint,true);
        }

        failParts = new File(failKeys.getPath() + "_parts");
        FileUtils.forceMkdirParent(failParts);
    }


    /**
     * Runs a multipart upload of the source object to dstKey, either resuming a recorded upload or
     * starting a new one with the given ACL. Parts are submitted to multiCompletionService and
     * collected in completion order. If any part fails, the key is recorded as failed and the
     * upload is not completed.
     */
    private void mutliUpload(String key,
                             String dstKey,
                             CannedAccessControlList acl,
                             long totalLen,
                             ExecutorCompletionService<PartETag> multiCompletionService) {
        String uploadId = null;
        long curPartSize = context.getMultiPartSize();
        List<PartETag> parts = new ArrayList<>();
        try {
            // A copy recorded as failed (-p) goes on with its upload id and part size, keeping the
            // parts already uploaded.
            if (failPartMap.containsKey(dstKey)) {
                String[] tmp = failPartMap.get(dstKey).split(" ", 2);
                uploadId = tmp[1];
                String[] partInfo = tmp[0].split("-", 2);
                // A recorded range of "0-10485759" gives a part size of 10485760, so the part
                // boundaries match those of the earlier run.
                curPartSize = Long.parseLong(partInfo[1]) - Long.parseLong(partInfo[0]) + 1;
                // The parts already on the destination are listed so that getRestParts leaves out
                // their numbers.
                parts = getUploadedParts(uploadId, dstKey);
            } else {
                InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(destBucketName, dstKey);
                request.setCannedAcl(acl);
                InitiateMultipartUploadResult initMultiResult = destKs3Client.initiateMultipartUpload(request);
                uploadId = initMultiResult.getUploadId();
            }
        } catch (Exception e) {
            // If starting the upload or listing its parts fails, the key is marked failed and no
            // part is sent.
            recordFailKey(key);
            log.error("init multi upload key:{}", key, e);
            return;
        }

        // Without -p the parts list is still empty here, so every range of the object becomes a
        // part. For example, a 25 MB object with a 10 MB part size gives parts 1, 2 and 3 covering
        // 0-10485759, 10485760-20971519 and 20971520-26214399.
        List<ToUploadPart> restParts = getRestParts(parts, totalLen, curPartSize);
        for (ToUploadPart p : restParts) {
            multiCompletionService.submit(new MultiPartTask(p, key, dstKey, uploadId));
        }

        boolean fail = false;

        // Takes exactly one future per submitted part, so the loop ends only after every part has
        // finished or failed; one failure does not stop the other parts.
        for (int i = 0; i < restParts.size(); i++) {
            Future<PartETag> eTagFuture = null;
            try {
                eTagFuture = multiCompletionService.take();
                PartETag res = eTagFuture.get();
                parts.add(res);
            } catch (Exception e) {
                fail = true;
            }
        }

        if (fail) {
            recordFailKey(key);
        } else {
            try {
                // Parts arrive in completion order but are completed in ascending part order, so
                // parts finishing as 3, 1, 2 are sent as 1, 2, 3.
                Collections.sort(parts, new Comparator<PartETag>() {
                    @Override
                    public int compare(PartETag o1, PartETag o2) {
                        return o1.getPartNumber() - o2.getPartNumber();
                    }
                });
                log.warn("uploadId:{},key:{},parts:{}", new Object[]{uploadId, dstKey, toStr(parts)});
                CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest(destBucketName, dstKey, uploadId, parts);
                destKs3Client.completeMultipartUpload(completeRequest);
                addTotalSuccessNum();
                Printf.out("【Copy】 SUCCESS " + dstKey + "【success:" + totalSuccessNum + "/" + "total:" + lineNum + "】");
            } catch (Exception e) {
                // A failed completion records the part size as the range 0 to size minus one, so a
                // later run reuses this upload id and the same part sizes.
                recordFailParts(dstKey, uploadId, "0-" + (curPartSize - 1));
                recordFailKey(key);
                log.error("complete uploadId:{}, key:{}", new Object[]{uploadId, dstKey, e});
            }
        }
    }

    /**
     * Moves one byte range: a ranged GET on the source bucket is streamed straight into uploadPart
     * on the destination under the shared upload id.
     */
    class MultiPartTask implements Callable {
        ToUploadPart part;
        String key;
        String uploadId;
        String dstKey;

        MultiPartTask(ToUploadPart part, String k, String dstKey, String u) {
            this.part = part;
            this.key = k;
            this.uploadId = u;
            this.dstKey = dstKey;
        }

        @Override
        public PartETag call() throws Exception {
            InputStream is = null;
            PartETag res = null;
            long start = part.getStart();
            long end = part.getEnd();
            int curPart = part.getPartNum();
            try {
                GetObjectRequest multiGetRequest = new GetObjectRequest(bucketName, key);
                setEncodingHeader(multiGetRequest);
                multiGetRequest.setRange(start, end);
                GetObjectResult result = ks3Client.getObject(multiGetRequest);
                is = result.getObject().getObjectContent();
                UploadPartRequest partRequest = new UploadPartRequest(destBucketName, dstKey, uploadId, curPart, is, end - start + 1);
                res = destKs3Client.uploadPart(partRequest);
                // The part number is set on the returned tag so that sorting and completion can
                // use it.
                res.setPartNumber(curPart);
                Printf.out("【Copy】part:%s %s, uploadId:%s, key:%s", curPart, start + "-" + end, uploadId, dstKey);
                log.info("uploadId:{}, partSize:{}, partNum:{}", new Object[]{uploadId, partRequest.getPartSize(), part});

                IOUtils.closeQuietly(is);
            } catch (Exception e) {
                // The first part's range is recorded, so its length gives a resumed run the part
                // size.
                recordFailParts(dstKey, uploadId, "0-" + (curPart > 1 ? start / (curPart - 1) - 1 : end - start));
                log.error("part:{}-{}, uploadId:{}, key:{}", new Object[]{start, end, uploadId, dstKey, e});
                // Rethrowing makes the future fail, which mutliUpload counts as a failed key.
                throw e;
            } finally {
                IOUtils.closeQuietly(is);
            }
            return res;
        }

    }


    /**
     * Walks the object in curPartSize steps from offset 0, numbering parts from 1, and keeps only
     * numbers not yet uploaded; the last part is clipped to totalLen - 1. For example, 25 MB in 10
     * MB parts with parts 1 and 3 done leaves only part 2, covering 10485760-20971519.
     */
    private List<ToUploadPart> getRestParts(List<PartETag> uploadedParts, long totalLen, long curPartSize) {

        Set<Integer> donePartNums = new HashSet<>();

        for (PartETag p : uploadedParts) {
            donePartNums.add(p.getPartNumber());
        }

        List<ToUploadPart> res = new ArrayList<>();

        long start = 0, end = 0;
        int partNum = 1;
        while (start < totalLen) {
            end = Math.min(start + curPartSize - 1, totalLen - 1);
            if (!donePartNums.contains(partNum)) {
                res.add(new ToUploadPart(start, end, partNum));
            }
            start = end + 1;
            partNum++;
        }
        return res;

    }

    /**
     * Pages through the destination's part list for this upload, passing each page's next part
     * number marker until a page is no longer truncated.
     */
    private List<PartETag> getUploadedParts(String uploadId, String key) throws Exception {
        List<PartETag> listRes = new ArrayList<>();
        try {
            ListPartsRequest listPartsRequest = new ListPartsRequest(destBucketName, key, uploadId);
            ListPartsResult tmp = destKs3Client.listParts(listPartsRequest);
            addAllParts(listRes, tmp);
            while (tmp.isTruncated()) {
                listPartsRequest = new ListPartsRequest(destBucketName, key, uploadId);
                listPartsRequest.setPartNumberMarker(Integer.parseInt(tmp.getNextPartNumberMarker()));
                tmp = destKs3Client.listParts(listPartsRequest);
                addAllParts(listRes, tmp);
            }
            return listRes;

        } catch (Exception e) {
            log.error("get uploaded parts, uploadId:{}, key:{}", new Object[]{uploadId, key, e});
            throw e;
        }
    }

    private void addAllParts(List<PartETag> list, ListPartsResult result) {
        for (Part p : result.getParts()) {
            list.add(new PartETag(p.getPartNumber(), p.getETag()));
        }
    }

    /**
     * Appends one UTF-8 line "range uploadId key", the format that buildFailPartMap reads back. It
     * is synchronized so concurrent part tasks do not interleave their lines, and a write error is
     * only logged.
     */
    private synchronized void recordFailParts(String key, String uploadId, String part)  {
        try {
            FileUtils.writeStringToFile(failParts,part + " " + uploadId + " " + key + AppContext.lineSeparator,"utf-8",true);
        } catch (IOException e) {
            log.error("write fail parts error,key={}, part={}",new Object[]{key,part,e});
        }
    }

    /**
     * Copies one source key to its destination key, which is worked out once at construction from
     * the prefixes and modes. is and multiExecutor are set by diffRegionCopy and released in the
     * finally block of call.
     */
    class MoveTask implements Callable {

        private String key;
        private String dstKey;
        private ExecutorService multiExecutor;
        private ExecutorCompletionService<PartETag> multiCompletionService;
        InputStream is = null;

        MoveTask(String key) {
            this.key = key;
            dstKey = StringUtils.makeDstPath(key, destPrefix, prefix, isSingleFile, isOnlyFiles);
        }

        @Override
        public String call()  {
            try {
                HeadObjectRequest headReq = new HeadObjectRequest(bucketName, key);
                // The source head supplies the size and modified time compared with the
                // destination, and the length and MD5 used on the cross-region path.
                HeadObjectResult result = ks3Client.headObject(headReq);
                boolean isExist = objectExists(dstKey, result);
                if (isExist) {
                    repeatNum++;
                    Printf.out("【Copy】 Existed " + dstKey + "【success:" + totalSuccessNum + "/" + "total:" + lineNum + "/" + "repeatNum: " + repeatNum +  "】");
                    return key;
                }
                if(!isSameRegion){
                    diffRegionCopy(result);
                }else{
                    //目标对象与源对象不同(bucket或对象名不同)时，先删除目标对象再复制
                    if(!dstKey.equals(key) || !destBucketName.equals(bucketName)){
                        // The copy sits in finally so it runs whether or not the delete succeeds;
                        // a service error from the delete is expected when no destination object
                        // exists yet.
                        try{
                            ks3Client.deleteObject(destBucketName, dstKey);
                        }catch (Ks3ServiceException exception){
                            //目标对象可能不存在，忽略
                        }finally{
                            sameRegionCopy();
                        }
                    }else{
                        // Source and destination name the same object, so nothing is copied and
                        // the key counts as a repeat.
                        repeatNum++;
                        Printf.out("【Copy】 Existed " + dstKey + "【success:" + totalSuccessNum + "/" + "total:" + lineNum + "/" + "repeatNum: " + repeatNum+  "】");
                        return key;
                    }

                }

            }  catch (Ks3ServiceException serviceException){
                // "Already exists" counts as a repeat. Any other service error, a missing bucket
                // among them, fails the key.
                if ("target object already exists".equalsIgnoreCase(serviceException.getErrorMessage())) {
                    //已存在
                    repeatNum++;
                    Printf.out("【Copy】 Existed " + dstKey + "【success:" + totalSuccessNum + "/" + "total:" + lineNum + "/" + "repeatNum: " + repeatNum + "】");
                } else {
                    recordFailKey(key);
                    log.error("key={}, move error",key,serviceException);
                }
            } catch (Exception e) {
                recordFailKey(key);
                log.error("key={}, move error",key,e);
            } finally {
                IOUtils.closeQuietly(is);
                try {
                    // Shuts down this object's part pool if one was made, waiting at most one
                    // minute for it.
                    if (null != multiExecutor) {
                        multiExecutor.shutdown();
                        multiExecutor.awaitTermination(1L, TimeUnit.MINUTES);
                    }
                } catch (InterruptedException e) {
                    log.error("error",e);
                }
            }
            return key;
        }

        /**
         * Server-side copy that keeps the source object's canned ACL; an empty ETag counts as
         * failure, and call records the key as failed.
         */
        private void sameRegionCopy() throws Exception {
            CannedAccessControlList acl = ks3Client.getObjectCannedACL(bucketName, key);
            CopyObjectRequest copyObjectRequest = new CopyObjectRequest(destBucketName, dstKey, bucketName, key, acl);
            CopyResult copyResult = ks3Client.copyObject(copyObjectRequest);
            if (StringUtils.isNotEmpty(copyResult.getETag())) {
                addTotalSuccessNum();
                log.info("【Copy】 SUCCESS " + dstKey + "【success:" + totalSuccessNum + "/" + "total:" + lineNum + "】");
                Printf.out("【Copy】 SUCCESS " + dstKey + "【success:" + totalSuccessNum + "/" + "total:" + lineNum + "】");
            } else {
                throw new Exception("【Copy】 FAIL ");
            }
        }

        /**
         * Below bigFileThreshold, the object goes across in one GET and one PUT with empty
         * metadata and the acl setting. The returned ETag is compared with the source Content-MD5
         * only to log a mismatch, and a non-empty ETag counts as success. At or above the
         * threshold, a pool of multiPartThreads threads is made for this object and mutliUpload
         * does the copy.
         */
        private void diffRegionCopy(HeadObjectResult result) {
            String srcMd5 = result.getObjectMetadata().getContentMD5();
            long len = result.getObjectMetadata().getContentLength();
            if (len < context.getBigFileThreshold()) {
                //用GetObjectRequest处理
                GetObjectRequest getReq = new GetObjectRequest(bucketName, key);
                setEncodingHeader(getReq);
                GetObjectResult getRet = ks3Client.getObject(getReq);
                is = getRet.getObject().getObjectContent();

                PutObjectRequest putObjectRequest = new PutObjectRequest(destBucketName, dstKey, is, new ObjectMetadata());
                putObjectRequest.setCannedAcl(acl);
                PutObjectResult dest = destKs3Client.putObject(putObjectRequest);
                String destMd5 = dest.geteTag();
                if (StringUtils.isNotBlank(srcMd5) && !destMd5.equals(srcMd5)) {
                    log.warn("put md5 error,{} {} {}", new Object[]{key, srcMd5, dest.geteTag()});
                }
                if (StringUtils.isNotEmpty(destMd5)) {
                    addTotalSuccessNum();
                    log.info("【Copy】 SUCCESS " + dstKey + "【success:" + totalSuccessNum + "/" + "total:" + lineNum + "】");
                    Printf.out("【Copy】 SUCCESS " + dstKey + "【success:" + totalSuccessNum + "/" + "total:" + lineNum + "】");
                }
            } else {
                // The pool belongs to this task alone and is shut down in the finally block of
                // call.
                multiExecutor = Executors.newFixedThreadPool(context.getMultiPartThreads());
                multiCompletionService = new ExecutorCompletionService<>(multiExecutor);
                mutliUpload(key, dstKey, acl, len, multiCompletionService);
            }
        }
    }

    /**
     * Reuses the request's config or creates one, then replaces its extra headers with the single
     * header Accept-Encoding: none, which asks for the body without a content encoding. Any extra
     * headers already set on the config are replaced, not merged.
     */
    private static void setEncodingHeader(Ks3WebServiceRequest request) {
        WebServiceRequestConfig config = request.getRequestConfig();
        if (config == null) {
            config = new WebServiceRequestConfig();
        }
        Map<String, String> heads = new HashMap<>(16);
        heads.put("Accept-Encoding", "none");
        config.setExtendHeaders(heads);
        request.setRequestConfig(config);
    }

    /**
     * Joins the part numbers for the log line, so parts 1, 2, 3 give "1,2,3," with a trailing
     * comma.
     */
    private String toStr(List<PartETag> list) {
        StringBuffer sb = new StringBuffer();
        for (PartETag p : list) {
            sb.append(p.getPartNumber());
            sb.append(",");
        }
        return new String(sb);
    }

    //获取对象后直接上传到目标空间
    private void executeSingleCopy() throws Exception {
        // Copies the object named by prefix to destKs3Key with the source ACL, using one GET and
        // one PUT; a service error from any of these calls is rethrown as a generic exception that
        // names the prefix.
        GetObjectRequest req = new GetObjectRequest(bucketName,prefix);
        try{
            GetObjectResult ret = ks3Client.getObject(req);
            if (ret.getObject() != null) {
                ObjectMetadata meta = new ObjectMetadata();
                PutObjectRequest request = new PutObjectRequest(destBucketName,destKs3Key,ret.getObject().getObjectContent(),meta);
                CannedAccessControlList acl = ks3Client.getObjectCannedACL(bucketName,prefix);
                request.setCannedAcl(acl);
                destKs3Client.putObject(request);
                Printf.out("【Copy】Single copy success " + destKs3Key);
            } else {
                Printf.out("【Copy】Single copy failed ，File not exists");
            }
        }catch (Ks3ServiceException e){
            throw new Exception("【Error】can't get this object,maybe it's a direction file " + prefix);
        }

    }

    /**
     * Decides whether a key is skipped as already present, based on the update mode. Mode 2 never
     * skips. Mode 0 skips when the source is not newer than the destination, and mode 1 also needs
     * equal sizes. For example, in mode 1 a source modified earlier but sized 100 bytes against
     * 120 gives false, so the object is copied. A failed destination head, as for a missing
     * object, counts as absent.
     */
    private boolean objectExists(String dstKey, HeadObjectResult srcResult) {
        if(update == 2){
            return false;
        }
        boolean isExist = false;
        try {
            HeadObjectRequest dstRequest = new HeadObjectRequest(destBucketName, dstKey);
            HeadObjectResult dstResult = destKs3Client.headObject(dstRequest);
            if(dstResult == null){
                return false;
            }
            //get src
            long srcLastModified = srcResult.getObjectMetadata().getLastModified().getTime();
            long srcFileSize = srcResult.getObjectMetadata().getContentLength();

            //get dst
            long dstLastModified = dstResult.getObjectMetadata().getLastModified().getTime();
            long dstFileSize = dstResult.getObjectMetadata().getContentLength();

            if (update == 0) {
                isExist = srcLastModified <= dstLastModified;
            } else if (update == 1) {
                isExist = (srcLastModified <= dstLastModified  && srcFileSize == dstFileSize );
            } else {
                // 为3时跳过所有同名对象，其余情况覆盖
                isExist = (update == 3);
            }
            if (isExist) {
                log.info(dstKey +" is existed, will not upload again");
            }
            return isExist;

        } catch (Exception e) {
            log.error( dstKey + "doesn't exist");
            return false;
        }
    }

    /**
     * Compares the regions each client reports for its own bucket; an exception from either lookup
     * is not caught here and ends executeCopy.
     */
    private boolean isSameRegion(Ks3Client srcKs3Client, Ks3Client destKs3Client, String srcBucket, String dstBucket){
        CreateBucketConfiguration.REGION srcRegion = srcKs3Client.getBucketLoaction(srcBucket);
        CreateBucketConfiguration.REGION dstRegion = destKs3Client.getBucketLoaction(dstBucket);
        return srcRegion.equals(dstRegion);
    }

    /**
     * Turns on single-file mode when prefix names an existing object and does not end with the
     * slash constant. A failed head, such as a missing object, turns the flag off. A prefix ending
     * in the slash leaves the flag unchanged.
     */
    private void checkIsSingleFile(){
        try{
            HeadObjectResult headResp = ks3Client.headObject(bucketName, prefix);
            if (headResp != null ) {
                if(!prefix.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)){
                    isSingleFile = true;
                }
            }
        }catch (Exception ex){
            isSingleFile = false;
        }
    }
}
