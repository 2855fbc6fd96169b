/*
 * Changes the user metadata of every object under an optional prefix in a KS3 bucket by copying
 * each object onto itself with new metadata. verifyParams must run first: it parses the options
 * into metaMap, method, storageClass and acl, which every task then reads. execute pages through
 * the listing, passes each object through FileFilter, and submits one ChangeMetaTask per accepted
 * key to the shared executor. It then waits for all of them and prints the counts. Worker threads
 * share only failNum, metaMap and the failure file, and recordFailKey serializes all writes to
 * that file.
 */
package com.velberia.ks3util.command;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.github.rvesse.airline.annotations.restrictions.Required;
import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.command.base.Ks3InputBaseCommand;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.CopyResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.exception.client.ClientIllegalArgumentExceptionGenerator;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.service.request.CopyObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * multiChangeMeta Command
 * </p>
 * <p>
 * Batch change user meta command class of program
 * </p>
 * .
 */
@Command(name = "multiChangeMeta", description = "Batch change user meta")
public class MultiChangeMetaTestCommand extends Ks3InputBaseCommand {

    private static final long THRESHOLD_BIG_FILE = 20 * 1024 * 1024;
    private static final long MAX_BIG_UPLOAD_FILE_SIZE = 5 * 1024 * 1024 * 1024L;
    private Logger log = LoggerFactory.getLogger(MultiChangeMetaTestCommand.class);
    /**
     * Each failed key is appended on its own line, and the file is not cleared beforehand, so keys
     * from earlier runs stay in it.
     */
    @Option(title = "fail_keys", name = "-f", description = "Failure keys list")
    @Required
    private File failKeys;
    /**
     * Not marked required, yet constructMap rejects a null or blank value, so in practice this
     * option must be given.
     */
    @Option(title = "meta_info", name = "-i", description = "Meta information. Format is 'key=value#key=value'. key and value in urlencode utf-8.")
    private String metaInfo;
    @Option(title = "method", name = "-m", description = "Method:add|rewrite")
    @Required
    private String methodStr;
    @Option(name = { "-a", "--acl" }, description = "Object ACL:Private|PublicRead, default is Private", title = "acl")
    private String aclStr;
    @Option(title = "storageType", name = "-s", description = "storageClassType")
    private String storage;
    /**
     * Atomic because pool threads increment it, while totalNum and filterFetchNum are only changed
     * by the listing loop in execute.
     */
    private AtomicLong failNum = new AtomicLong(0);
    private long totalNum = 0;
    private long filterFetchNum = 0;

    /**
     * These four are set by verifyParams. A null acl or storageClass leaves the copy request at
     * its Private ACL and with no storage class set.
     */
    private CannedAccessControlList acl;
    private StorageClass storageClass;
    private DefineConstant.ChangeMetaMethod method;
    private Map<String, String> metaMap;

    /**
     * <p>
     * recordFailKey,generate failed file, record failed keys
     * </p>
     * <p>
     * make failure file,write fail key in the failure documents
     * </p>
     * . param key the key whose meta change failed
     */
    private synchronized void recordFailKey(String key) {
        // The counter is incremented before the write, so a key whose append fails is still
        // counted as failed.
        try {
            failNum.incrementAndGet();
            FileUtils.writeStringToFile(failKeys, key + AppContext.lineSeparator, "utf-8", true);
        } catch (IOException e) {
            log.error("write fail key error,key={}", key, e);
        }
    }

    /**
     * <p>
     * constructMap
     * </p>
     * <p>
     * put meta information to meta_map
     * </p>
     * .
     */
    private void constructMap(String metaInfo) throws UnsupportedEncodingException {
        // Null or blank input, or input with no key/value separator at all, is rejected here.
        if (!StringUtils.isBlank(metaInfo) && metaInfo.contains(DefineConstant.CONSTANT_EQUAL_SIGN)) {
            String[] metaInfoList = metaInfo.split(DefineConstant.CONSTANT_SPLIT_SIGN);
            String[] keyValue = null;
            Map<String, String> map = new HashMap<String, String>(16);
            String headerKey = null;
            for (String info : metaInfoList) {
                if (StringUtils.isBlank(info)) {
                    continue;
                }
                // With a limit of 2, only the first separator splits, so any further separators
                // stay inside the value.
                keyValue = info.split(DefineConstant.CONSTANT_EQUAL_SIGN, 2);
                if (keyValue.length != 2) {
                    throw new IllegalArgumentException("Error meta_info, Usage:key=value;key=value");
                }
                // The key is URL-decoded before it is checked. For example, my%5Fkey becomes
                // my_key and passes, while my%2Ekey becomes my.key and fails the pattern.
                headerKey = URLDecoder.decode(keyValue[0], "UTF-8");
                if (!Pattern.matches("^[\\-0-9A-Z_a-z]+$", headerKey)) {
                    throw new IllegalArgumentException("Error meta_info, key format error",
                            ClientIllegalArgumentExceptionGenerator.notCorrect("header", headerKey,
                                    "^[\\-0-9A-Z_a-z]+$"));
                }
                // If a key appears twice, the later pair replaces the earlier one.
                map.put(headerKey, URLDecoder.decode(keyValue[1], "UTF-8"));
            }
            // The map is made unmodifiable because every worker thread reads it at the same time
            // in putUserMeta.
            metaMap = Collections.unmodifiableMap(map);
        } else {
            throw new IllegalArgumentException("Error meta_info, Usage:key=value;key=value");
        }
    }

    @Override
    protected void verifyParams() throws Exception {
        super.verifyParams();
        // Creates the parent directories now so that later appends from recordFailKey do not fail
        // on a missing directory.
        FileUtils.forceMkdirParent(failKeys);
        constructMap(metaInfo);
        try {
            if (storage != null) {
                storageClass = StorageClass.fromValue(storage);
            }
            // The option is upper-cased before the enum lookup, so rewrite, Rewrite and REWRITE
            // all select REWRITE.
            method = DefineConstant.ChangeMetaMethod.valueOf(methodStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            // The two IllegalArgumentException messages are told apart by prefix: one from
            // StorageClass.fromValue and Enum.valueOf's standard "No enum constant" one.
            if (e.getMessage().startsWith("Cannot create enum from")) {
                throw new Exception("storageClass must be STANDARD_IA|STANDARD|ARCHIVE");
            } else if (e.getMessage().startsWith("No enum constant")) {
                throw new IllegalArgumentException("Error method,Usage:add|rewrite");
            }
        }
        if (aclStr != null) {
            // Unlike methodStr, the ACL name is looked up exactly as typed, with no case change.
            acl = CannedAccessControlList.valueOf(aclStr);
        }
    }

    @Override
    protected void execute() throws Exception {
        super.execute();
        // A completion service is used so that the wait loop further down can take exactly one
        // result per submitted task.
        ExecutorCompletionService<Void> service = new ExecutorCompletionService<Void>(asyncTask.getExecutor());
        Date beginTime = new Date();
        // Holds the last key seen and becomes the marker for the next page when the listing is
        // truncated.
        String lastKey = "";
        ListObjectsRequest request = new ListObjectsRequest(bucketName);
        if (StringUtils.isNotEmpty(prefix)) {
            request.setPrefix(prefix);
        }
        int taskNum = 0;
        try {
            while (true) {
                ObjectListing objects = ks3Client.listObjects(request);
                List<Ks3ObjectSummary> listObjects = objects.getObjectSummaries();
                if (null != listObjects) {
                    for (int i = 0; i < listObjects.size(); i++) {
                        Ks3ObjectSummary tmpobj = listObjects.get(i);
                        String tempKey = tmpobj.getKey();
                        // A rejected object is counted and logged but gets no task, so it is
                        // neither changed nor written to the failure file.
                        boolean canDel = FileFilter.getInstance().filter(
                                tmpobj);
                        if (!canDel) {
                            filterFetchNum++;
                            logger.info("file:" + tempKey + "change Meta failed because it doesn't match filter");
                        } else {
                            ChangeMetaTask task = new ChangeMetaTask(tempKey);
                            // submit(Runnable, null) runs the task's run method on a pool thread;
                            // the Thread object itself is never started.
                            service.submit(task, null);
                            taskNum++;
                            // totalNum is checked before it is incremented and only for accepted
                            // objects. For example, the line prints when the 1001st listed object
                            // (totalNum 1000) passes the filter, but is skipped if that object is
                            // filtered.
                            if (totalNum != 0 && totalNum
                                    % 1000 == 0) {
                                Date currentTime = new Date();
                                long delta = currentTime.getTime() -
                                        beginTime.getTime();
                                Printf.out("find %d objects,"
                                                + "filter intercepts %d objects, cost %d ms",
                                        totalNum, filterFetchNum, delta);
                                logger.info("find {} object,filter fetch {} , cost {} ms", totalNum, filterFetchNum, delta);
                            }
                        }
                        // Counts every listed object, filtered ones included.
                        totalNum++;
                        lastKey = tmpobj.getKey();
                    }

                }
                if (objects.isTruncated()) {
                    // The next request starts after the last key of this page.
                    request.setMarker(lastKey);
                } else {
                    break;
                }
            }

        } catch (Exception e) {
            logger.error("change meta error,can't list the keys,prefix={}",
                    prefix, e);
            System.out.println("failed to change objects meta, check log for more information");
        }
        // take blocks until one more task finishes, so after taskNum calls every submitted task
        // has run.
        for (int i = 0; i < taskNum; ++i) {
            service.take();
        }

        // Shuts down the shared executor and polls in DefineConstant.CONSTANT_TEN-second waits
        // until it terminates.
        asyncTask.getExecutor().shutdown();
        while (!asyncTask.getExecutor().awaitTermination(DefineConstant.CONSTANT_TEN,
                TimeUnit.SECONDS)) {
        }
        Printf.out("All files change meta success,totalKeys=%d,filterFetchKeys=%d,failKeys=%d", totalNum, filterFetchNum, failNum.longValue());
    }

    /**
     * <p>
     * ChangeMetaTask ,batch change meta thread class
     * </p>
     * .
     */
    class ChangeMetaTask extends Thread {
        /**
         * The object key this task changes; it serves as both the copy source and the destination.
         */
        private String key;

        ChangeMetaTask(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            boolean success = false;
            try {
                // single catches its own exceptions, so this catch only handles anything thrown
                // outside that loop.
                success = single();
            } catch (Exception e) {
                log.error("key={},change meta error", key, e);
            }
            if (success) {
                log.warn("key={},change meta success", key);
            } else {
                // Any result other than success, including a non-200 copy response, is appended to
                // the failure file.
                recordFailKey(key);
                log.warn("key={},change meta fail", key);
            }
        }

        private boolean single() {
            boolean success = false;
            // retry up to 3 times when a request throws
            for (int i = 0; i < DefineConstant.CONSTANT_THREE; i++) {
                InputStream is = null;
                try {
                    // The current metadata is read first because the self-copy replaces it
                    // entirely; starting from it keeps system headers and, for ADD, the existing
                    // user meta.
                    HeadObjectRequest headObjectRequest = new HeadObjectRequest(bucketName, key);
                    HeadObjectResult headObject = BaseCommand.ks3Client.headObject(headObjectRequest);
                    ObjectMetadata metaData = headObject.getObjectMetadata();
                    // The REPLACE directive makes the copy take the new metadata instead of
                    // keeping the source object's.
                    metaData.setHeader(DefineConstant.METADATA_DIRECTIVE, "REPLACE");
                    // Source and destination are the same key. The ACL defaults to Private unless
                    // acl replaces it below.
                    CopyObjectRequest request = new CopyObjectRequest(bucketName, key, bucketName, key, CannedAccessControlList.Private);

                    // REWRITE drops all existing user meta so that only the entries from metaMap
                    // remain; for any other method the new entries are added alongside the old
                    // ones.
                    if (DefineConstant.ChangeMetaMethod.REWRITE.equals(method)) {
                        metaData.getAllUserMeta().clear();
                    }
                    putUserMeta(metaData);
                    request.setNewObjectMetadata(metaData);
                    if (storageClass != null) {
                        request.setStorageClass(storageClass);
                    }
                    if (acl != null) {
                        request.setCannedAcl(acl);
                    }
                    CopyResult result = BaseCommand.ks3Client.copyObject(request);
                    // Only HTTP 200 counts as success.
                    if (result.getOriginResponse().getStatusLine().getStatusCode() == 200) {
                        success = true;
                        System.out.println("success key = " + key);
                    }
                } catch (Exception e) {
                    log.error("key={}, times={} ,change meta error", key, i + 1, e);
                    continue;
                } finally {
                    IOUtils.closeQuietly(is);
                }
                // Returns after the first attempt that does not throw, so a non-200 response is
                // not retried.
                return success;
            }
            // Reached only when all CONSTANT_THREE attempts threw.
            return success;
        }

        private void putUserMeta(ObjectMetadata metaData) {
            // Copies each parsed pair from metaMap into the metadata.
            for (Map.Entry<String, String> entry : metaMap.entrySet()) {
                metaData.setUserMeta(entry.getKey(), entry.getValue());
            }
        }
    }
}
