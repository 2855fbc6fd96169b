/*
 * Copies every object named in a keys file from a source bucket to a destination bucket, using a
 * second client built from the destination endpoint and credentials. execute reads the keys one
 * per line and submits a MoveTask for each to the shared executor, waiting on the futures in
 * batches. Each MoveTask reads the source object's length and canned ACL, then either streams it
 * in one put or hands it to mutliUpload, which runs ranged get/upload-part pairs in a per-object
 * pool and completes the upload. Failed keys are appended to the fail-keys file, and multipart
 * failures also add a "range uploadid key" line to a sibling "_parts" file, which a later run can
 * pass with -p to resume those uploads. failParts is set only in verifyParams, so recordFailParts
 * needs that method to have run first.
 */
package com.velberia.ks3util.command;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.github.rvesse.airline.annotations.restrictions.Required;
import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.util.Printf;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.ListPartsResult;
import com.ksyun.ks3.dto.Part;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.dto.PutObjectResult;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.http.WebServiceRequestConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.Ks3WebServiceRequest;
import com.ksyun.ks3.service.request.ListPartsRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "multi-move", description = "Batch move from one bucket to another")
public class MultiMoveCommand extends BaseCommand {
    private Logger log = LoggerFactory.getLogger(MultiMoveCommand.class);

    @Option(title = "src_bucket_name", name = {"-b"}, description = "src Bucket name")
    @Required
    private String srcBucketName;

    @Option(title = "dst_bucket_name", name = {"-B"}, description = "dest Bucket name")
    @Required
    private String destBucketName;

    @Option(title = "ks3_keys", name = {"-k"}, description = "Ks3 keys file")
    @Required
    private File ks3Keys;

    @Option(title = "ks3Parts", name = {"-p"}, description = "last time failed multi parts")
    private File ks3Parts;

    @Option(title = "fail_keys", name = {"-f"}, description = "Failure keys file")
    @Required
    private File failKeys;

    /**
     * Derived from the fail-keys path, never set by an option: "out/fail.txt" gives
     * "out/fail.txt_parts".
     */
    private File failParts;
    /**
     * Incremented once per recordFailKey call and reported as failKeys in the final summary.
     */
    private AtomicLong failNum = new AtomicLong(0);
    private Ks3Client destKs3Client;
    /**
     * Maps an object key to "<start>-<end> <uploadid>", filled once before any task is submitted
     * and afterwards only read by worker threads.
     */
    private Map<String, String> failPartMap = new HashMap<String, String>();
    /**
     * Largest number of pending futures before execute blocks on them; initDestKs3Cli replaces the
     * default with the smaller of max connections and async queue size, e.g. 200 and 1000 give
     * 200.
     */
    private int threshold = 50000;

    @Override
    protected void verifyParams() throws Exception {
        if (!ks3Keys.exists()) {
            throw new IllegalArgumentException("Ks3 keys file not found");
        }
        // Creates the parent directories so the later appends to both failure files can open them.
        FileUtils.forceMkdirParent(failKeys);
        failParts = new File(failKeys.getPath() + "_parts");
        FileUtils.forceMkdirParent(failParts);
    }

    /**
     * Synchronized, like recordFailParts, on this command instance, so concurrent tasks append
     * whole lines and the two files are never written at the same moment.
     */
    private synchronized void recordFailKey(String key) {
        try {
            failNum.incrementAndGet();
            FileUtils.writeStringToFile(failKeys, key + AppContext.lineSeparator, "utf-8", true);
        } catch (IOException e) {
            log.error("write fail key error,key={}", key, e);
        }
    }

    private synchronized void recordFailParts(String key, String uploadid, String part) {
        try {

            // The field order (range, upload id, key) is the one buildFailPartMap splits on, with
            // the key last so it may contain spaces.
            FileUtils.writeStringToFile(failParts, part + " " + uploadid + " " + key + AppContext.lineSeparator, "utf-8", true);
        } catch (IOException e) {
            log.error("write fail parts error,key={}, part={}", key, part, e);
        }
    }

    /**
     * Besides returning the destination client, this sets threshold, so it must run before execute
     * starts submitting tasks.
     */
    private Ks3Client initDestKs3Cli(AppContext context) {

        HttpClientConfig httpConfig = new HttpClientConfig();
        httpConfig.setConnectionTimeOut(context.getHttpConnTimeout());
        httpConfig.setSocketTimeOut(context.getHttpSoTimeout());
        httpConfig.setMaxConnections(context.getHttpMaxConnects());

        Ks3ClientConfig config = new Ks3ClientConfig();
        // Enum valueOf throws IllegalArgumentException when the configured protocol string is not
        // exactly a constant name.
        config.setProtocol(Ks3ClientConfig.PROTOCOL.valueOf(context.getProtocol()));
        config.setEndpoint(context.getKs3DestEndpoint());
        config.setDomainMode(context.isDomainMode());
        config.setHttpClientConfig(httpConfig);
        threshold = Math.min(context.getHttpMaxConnects(), context.getAsyncQueueSize());
        return new Ks3Client(context.getKs3DestAk(), context.getKs3DestSk(), config);
    }

    private void buildFailPartMap() throws Exception {
        BufferedReader br = null;
        // Without -p the map stays empty and every large object starts a fresh multipart upload.
        if (ks3Parts == null) {
            return;
        }
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(ks3Parts)));
            String line = null;
            // each line: "<start>-<end> <uploadid> <key>"
            while ((line = br.readLine()) != null) {
                // The limit of 3 keeps spaces inside the key; a line with fewer than three fields
                // throws, is logged and rethrown, and stops execute before any key is moved. A key
                // repeated in the file keeps its last line.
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
     * Waits on the futures in submission order, so one slow object delays the printing of later
     * ones; an exception here is logged without the key.
     */
    private void checkDone(List<Future<String>> futures) {
        int n = futures.size();
        for (int i = 0; i < n; i++) {
            try {
                String res = futures.get(i).get();
                Printf.out("objkey moved: %s", res);
            } catch (Exception e) {
                log.error("future get exception");
            }
        }
    }

    @Override
    protected void execute() throws Exception {
        destKs3Client = initDestKs3Cli(context);
        buildFailPartMap();
        BufferedReader br = null;
        int lineNum = 0;
        int done = 0;
        List<Future<String>> futures = new ArrayList<Future<String>>();
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(ks3Keys)));
            String line = null;
            while ((line = br.readLine()) != null) {
                lineNum++;
                // Each line is used verbatim as an object key, with no trimming or skipping of
                // blank lines.
                futures.add(asyncTask.getExecutor().submit(new MoveTask(line)));
                // Draining in batches bounds both the futures list and the number of tasks queued
                // at once.
                if (futures.size() >= threshold) {
                    checkDone(futures);
                    futures.clear();
                }
            }
            // Waits for the last batch, which is smaller than threshold or empty.
            checkDone(futures);
            Printf.out("Move done,totalKeys=%d,failKeys=%d", lineNum, failNum.longValue());

        } catch (Exception e) {
            throw e;
        } finally {
            IOUtils.closeQuietly(br);
            // Shutdown lets already submitted tasks finish; if reading failed part way, waiting is
            // capped at one minute.
            asyncTask.getExecutor().shutdown();
            asyncTask.getExecutor().awaitTermination(1, TimeUnit.MINUTES);
        }

    }

    private void addAllParts(List<PartETag> list, ListPartsResult result) {
        for (Part p : result.getParts()) {
            list.add(new PartETag(p.getPartNumber(), p.getETag()));
        }
    }

    /**
     * Collects every part already stored for the upload id, following the next part number marker
     * while the listing reports itself truncated.
     */
    private List<PartETag> getUploadedParts(String uploadid, String key) throws Exception {
        List<PartETag> listRes = new ArrayList<PartETag>();
        try {
            ListPartsRequest listPartsRequest = new ListPartsRequest(destBucketName, key, uploadid);
            ListPartsResult tmp = destKs3Client.listParts(listPartsRequest);
            addAllParts(listRes, tmp);

            while (tmp.isTruncated()) {
                listPartsRequest = new ListPartsRequest(destBucketName, key, uploadid);
                listPartsRequest.setPartNumberMarker(Integer.parseInt(tmp.getNextPartNumberMarker()));
                tmp = destKs3Client.listParts(listPartsRequest);
                addAllParts(listRes, tmp);
            }
            return listRes;
        } catch (Exception e) {
            log.error("get uploaded parts, uploadid:{}, key:{}", uploadid, key, e);
            throw e;
        }
    }

    /**
     * Splits the object into fixed-size parts numbered from 1 and keeps those not yet uploaded.
     * Example: totalLen 25, part size 10, part 2 done gives part 1 at 0-9 and part 3 at 20-24. A
     * zero length gives an empty list.
     */
    private List<ToUploadPart> getRestParts(List<PartETag> uploadedParts, long totalLen, long curPartSize) {
        Set<Integer> donePartNums = new HashSet<Integer>();
        for (PartETag p : uploadedParts) {
            donePartNums.add(p.getPartNumber());
        }

        List<ToUploadPart> res = new ArrayList<ToUploadPart>();
        long start = 0;
        long end = 0;
        int partNum = 1;
        while (start < totalLen) {
            // Ranges are inclusive and the last part is cut short at the object's final byte.
            end = Math.min(start + curPartSize - 1, totalLen - 1);
            if (donePartNums.contains(partNum)) {
                start = end + 1;
                partNum++;
                continue;
            }
            res.add(new ToUploadPart(start, end, partNum));
            start = end + 1;
            partNum++;
        }

        return res;
    }

    /**
     * Produces "1,2,3," with a trailing comma, used only in the log line before completion.
     */
    private String toStr(List<PartETag> list) {
        StringBuffer sb = new StringBuffer();
        for (PartETag p : list) {
            sb.append(p.getPartNumber());
            sb.append(",");
        }
        return new String(sb);
    }

    /**
     * To resume a key found in failPartMap, it reuses the recorded upload id and takes the part
     * size from the recorded range length, e.g. "0-5242879" gives 5242880. Part numbers then map
     * to the same byte ranges as before, so the parts already listed can be skipped. Other keys
     * start a new upload carrying the source ACL.
     */
    private void mutliUpload(String key, CannedAccessControlList acl, long totalLen, ExecutorCompletionService<PartETag> multiCompletionService) {
        String uploadid = null;
        long curPartSize = context.getMultiPartSize();
        List<PartETag> parts = new ArrayList<PartETag>();

        try {
            if (failPartMap.containsKey(key)) {
                String[] tmp = failPartMap.get(key).split(" ", 2);
                uploadid = tmp[1];
                String[] partInfo = tmp[0].split("-", 2);
                curPartSize = Long.parseLong(partInfo[1]) - Long.parseLong(partInfo[0]) + 1;
                parts = getUploadedParts(uploadid, key);

            } else {
                InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(destBucketName, key);
                request.setCannedAcl(acl);
                InitiateMultipartUploadResult initMultiResult = destKs3Client.initiateMultipartUpload(request);
                uploadid = initMultiResult.getUploadId();
            }

        } catch (Exception e) {
            // Any failure while starting or resuming records only the key, with no parts line, so
            // a rerun starts a new upload for it.
            recordFailKey(key);
            log.error("init multi upload key:{}", key, e);
            return;
        }

        List<ToUploadPart> restParts = getRestParts(parts, totalLen, curPartSize);

        for (ToUploadPart p : restParts) {
            multiCompletionService.submit(new MultiPartTask(p, key, uploadid));
        }
        boolean fail = false;
        // take returns tasks in completion order, and the loop runs exactly once per submitted
        // part, so every task is drained even after one has failed.
        for (int i = 0; i < restParts.size(); i++) {
            Future<PartETag> f = null;
            try {
                f = multiCompletionService.take();
                PartETag res = f.get();
                parts.add(res);
            } catch (Exception e) {
                fail = true;
            }
        }
        // The upload stays open; the failing part task has already written a parts line with its
        // upload id.
        if (fail) {
            recordFailKey(key);
        } else {
            try {
                // Completion needs ascending part numbers, but resumed parts from the listing and
                // new parts arrive in mixed order.
                Collections.sort(parts, new Comparator<PartETag>() {
                    @Override
                    public int compare(PartETag o1, PartETag o2) {
                        return o1.getPartNumber() - o2.getPartNumber();
                    }
                });
                log.warn("uploadid:{},key:{},parts:{}", uploadid, key, toStr(parts));
                CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest(destBucketName, key, uploadid, parts);
                destKs3Client.completeMultipartUpload(completeRequest);
            } catch (Exception e) {
                // Stores the range 0 to part size minus 1 so that a rerun with -p recovers the
                // same part size.
                recordFailParts(key, uploadid, "0-" + (curPartSize - 1));
                recordFailKey(key);
                log.error("complete uploadid:{}, key:{}", uploadid, key, e);
            }
        }
    }

    /**
     * Every get is sent with Accept-Encoding set to none through a new header map that holds only
     * this header; a config already on the request is reused rather than replaced.
     */
    private void setEncodingHeader(Ks3WebServiceRequest request) {
        WebServiceRequestConfig config = request.getRequestConfig();
        if (config == null) {
            config = new WebServiceRequestConfig();
        }
        Map<String, String> heads = new HashMap<String, String>(16);
        heads.put("Accept-Encoding", "none");
        config.setExtendHeaders(heads);
        request.setRequestConfig(config);
    }

    /**
     * One inclusive byte range of the source object and its 1-based part number.
     */
    class ToUploadPart {
        long start;
        long end;
        int partNum;

        ToUploadPart(long s, long e, int p) {
            start = s;
            end = e;
            partNum = p;
        }

        @Override
        public String toString() {
            return String.format("%s %s-%s", partNum, start, end);
        }
    }


    /**
     * Streams one ranged get from the source bucket straight into uploadPart, declaring the length
     * end - start + 1.
     */
    class MultiPartTask implements Callable {
        ToUploadPart part;
        String key;
        String uploadid;

        MultiPartTask(ToUploadPart p, String k, String u) {
            part = p;
            key = k;
            uploadid = u;
        }

        @Override
        public PartETag call() throws Exception {
            InputStream is = null;
            PartETag res = null;
            long start = part.start;
            long end = part.end;
            int curPart = part.partNum;
            try {
                GetObjectRequest multiGetRequest = new GetObjectRequest(srcBucketName, key);
                setEncodingHeader(multiGetRequest);
                multiGetRequest.setRange(start, end);
                GetObjectResult result = ks3Client.getObject(multiGetRequest);
                is = result.getObject().getObjectContent();
                UploadPartRequest partRequest = new UploadPartRequest(destBucketName, key, uploadid, curPart, is, end - start + 1);
                res = destKs3Client.uploadPart(partRequest);
                // Sets the number on the returned tag so the list sorted and sent in mutliUpload
                // carries it.
                res.setPartNumber(curPart);
                Printf.out("part:%s %s, uploadid:%s, key:%s", curPart, start + "-" + end, uploadid, key);
                log.info("uploadid:{}, partsize:{}, partNum:{}", uploadid, partRequest.getPartSize(), part);
                IOUtils.closeQuietly(is);
                return res;
            } catch (Exception e) {
                // Recorded before rethrowing so the upload id and the first part's range, whose
                // length is the part size, survive even though the key is also logged as failed.
                recordFailParts(key, uploadid, "0-" + (curPart > 1 ? start / (curPart - 1) - 1 : end - start));
                log.error("part:{}-{}, uploadid:{}, key:{}", start, end, uploadid, key, e);
                throw e;
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
    }

    /**
     * Moves one key, catching every exception so that failures are recorded here rather than
     * surfacing through the future.
     */
    class MoveTask implements Callable {
        private String key;
        private ExecutorService multiExecutor;
        private ExecutorCompletionService<PartETag> multiCompletionService;

        MoveTask(String key) {
            this.key = key;
        }

        @Override
        public String call() {
            InputStream is = null;
            try {
                HeadObjectRequest headReq = new HeadObjectRequest(srcBucketName, key);
                HeadObjectResult result = ks3Client.headObject(headReq);
                // The source MD5 is read before the copy so the destination ETag can be compared
                // with it afterwards.
                String srcMd5 = result.getObjectMetadata().getContentMD5();
                long len = result.getObjectMetadata().getContentLength();

                CannedAccessControlList acl = ks3Client.getObjectCannedACL(srcBucketName, key);

                // The big-file threshold decides the path: smaller objects go in a single put, the
                // rest are uploaded in parts.
                if (len < context.getBigFileThreshold()) {
                    GetObjectRequest getReq = new GetObjectRequest(srcBucketName, key);
                    setEncodingHeader(getReq);
                    GetObjectResult getRet = ks3Client.getObject(getReq);
                    is = getRet.getObject().getObjectContent();
                    // The source object's metadata is passed along, so the destination copy keeps
                    // it.
                    PutObjectRequest putObjectRequest = new PutObjectRequest(destBucketName, key, is, getRet.getObject().getObjectMetadata());
                    putObjectRequest.setCannedAcl(acl);
                    PutObjectResult dest = destKs3Client.putObject(putObjectRequest);
                    String destMd5 = dest.geteTag();
                    // A mismatch is only logged; the key is not recorded as failed.
                    if (StringUtils.isNotBlank(srcMd5) && !destMd5.equals(srcMd5)) {
                        log.warn("put md5 error,{} {} {}", key, srcMd5, dest.geteTag());
                    }

                } else {
                    // Each large object gets its own pool of multiPartThreads threads, shut down
                    // in the finally block once its upload has ended.
                    multiExecutor = Executors.newFixedThreadPool(context.getMultiPartThreads());
                    multiCompletionService = new ExecutorCompletionService<PartETag>(multiExecutor);
                    mutliUpload(key, acl, len, multiCompletionService);
                }
            } catch (Exception e) {
                recordFailKey(key);
                log.error("key={}, move error", key, e);
            } finally {
                IOUtils.closeQuietly(is);
                try {
                    if (null != multiExecutor) {
                        multiExecutor.shutdown();
                        multiExecutor.awaitTermination(1, TimeUnit.MINUTES);
                    }

                } catch (InterruptedException e) {
                    log.error("error", e);
                }

            }
            // The key is returned whether or not the move succeeded; failures show up only in the
            // fail-keys file and the count.
            return key;
        }
    }
}
