/*
 * Deletes KS3 objects under a prefix in a bucket, or deletes the bucket itself when -b is set. If
 * the prefix names an existing object, only that object is deleted. Otherwise the bucket is listed
 * page by page using markers, each summary is passed through FileFilter, and a DelObjTask is
 * submitted to asyncTask for each accepted key. Tasks retry their delete, raise a static success
 * counter and append keys that still fail to the -f file through recordFailKey. After listing, the
 * executor is shut down and awaited, then totals are printed.
 */
package com.velberia.ks3util.command.rm;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.github.rvesse.airline.annotations.restrictions.Required;
import com.velberia.ks3util.command.base.Ks3InputBaseCommand;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.exception.serviceside.NotFoundException;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "rm", description = "Rm Command to Multi delete ks3 keys")
public class RmMultiDelCommand extends Ks3InputBaseCommand {

    /**
     * Listing limit used when -r is left at zero or set negative.
     */
    private final static int DEFAULT_RETRY_TIMES = 10;
    /**
     * Serialises appends to the failure file.
     */
    private final Object lock = new Object();
    private Logger logger = LoggerFactory.getLogger(RmMultiDelCommand.class);
    @Option(title = "fail_keys", name = "-f", description = "Failure keys list")
    @Required
    private File failKeys;
    @Option(title = "retry-times", name = "-r", description = "--retry-times=")
    private int retryTimes;
    /**
     * Static, and its presence switches execute from object deletion to bucket deletion.
     */
    @Option(title = "delete_bucket", name = "-b", description = "Delete the empty bucket ")
    private static boolean rmBucket;
    /**
     * Atomic because delete tasks raise it from pool threads.
     */
    private AtomicLong failNum = new AtomicLong(0);
    /**
     * Counts every listed key, filtered ones included, and is only updated on the listing thread.
     */
    private long totalNum = 0;
    /**
     * Static and raised under the class lock by delete tasks.
     */
    private static long totalSuccessNum = 0;
    private long filterFetchNum = 0;
    /**
     * Once true, the listing loop is skipped entirely.
     */
    private boolean singleFile = false;

    public File getFailKeys() {
        return failKeys;
    }

    public void setFailKeys(File failKeys) {
        this.failKeys = failKeys;
    }

    /**
     * 将失败的key记录在文件中
     */
    private synchronized void recordFailKey(String key) {
        // The count is raised before the write, so a key whose append fails is still reported in
        // failKeys but missing from the file; the key is written in UTF-8 in append mode with the
        // platform line separator.
        try {
            failNum.incrementAndGet();
            synchronized (lock) {
                FileUtils.writeStringToFile(failKeys, key + AppContext.lineSeparator, "utf-8", true);
            }
        } catch (IOException e) {
            logger.error("write fail key error,key={}", key, e);
        }

    }

    @Override
    protected void verifyParams() throws Exception {
        super.verifyParams();
    }

    @Override
    protected void execute() throws Exception {

        super.execute();

        if (!rmBucket) {
            Date beginTime = new Date();

            String last_key = "";
            ListObjectsRequest request = new ListObjectsRequest(bucketName);
            if (StringUtils.isNotEmpty(prefix)) {

                request.setPrefix(prefix);
            }

            /**
             * check single file exists ,if yes delete it and skip the listing .
             */
            try {
                // A HEAD on the prefix as a full key decides the mode: NotFoundException falls
                // back to prefix listing, while other exceptions from headObject leave execute.
                if (prefix != null && !prefix.isEmpty()) {
                    HeadObjectRequest headReq = new HeadObjectRequest(bucketName, prefix);
                    HeadObjectResult result = ks3Client.headObject(headReq);
                    if (result != null) {
                        singleFile = true;
                        asyncTask.execute(new DelObjTask(prefix));
                        totalNum = 1;
                    }
                }
            } catch (NotFoundException e) {
                singleFile = false;
                logger.info("can't find this object " + prefix + " will make it as prefix ");
            }

            /**
             * else search  the prefix .
             */
            // -r sets after how many failed listing attempts the listing stops (10 when unset);
            // retryTimes then counts the failures.
            int maxRetryTimes = retryTimes > 0 ? retryTimes : DEFAULT_RETRY_TIMES;
            retryTimes = 0;
            // Ends on a page that is not truncated, after maxRetryTimes listing failures, or at
            // once in single-file mode.
            while (retryTimes < maxRetryTimes && !singleFile) {
                try {
                    ObjectListing objects = ks3Client.listObjects(request);
                    List<Ks3ObjectSummary> list_objects = objects.getObjectSummaries();
                    if (list_objects != null) {
                        for (int i = 0; i < list_objects.size(); i++) {
                            Ks3ObjectSummary tmpobj = list_objects.get(i);
                            String tempKey = tmpobj.getKey();
                            // Rejected keys are counted in filterFetchNum and never deleted.
                            boolean canDel = FileFilter.getInstance().filter(tmpobj);
                            if (!canDel) {
                                filterFetchNum += 1;
                                logger.info("file:" + tempKey + "Delete failed because it doesn't match filter");
                            } else {
                                //单独线程进行删除
                                asyncTask.execute(new DelObjTask(tempKey));
                                //每1000条打印一次日志
                                if (totalNum != 0 && (totalNum % 1000) == 0) {
                                    Date currentTime = new Date();
                                    long delta = currentTime.getTime() - beginTime.getTime();
                                    Printf.out("find %d objects,filter intercepts %d objects, cost %d ms", totalNum, filterFetchNum, delta);
                                    logger.info("find {} object,filter fetch {} , cost {} ms", totalNum, filterFetchNum, delta);
                                }
                            }
                            totalNum = totalNum + 1;
                            // Filtered keys also move the marker, so the next page starts after
                            // the last key on this page.
                            last_key = tmpobj.getKey();
                        }
                    }
                    if (objects.isTruncated()) {
                        //分页状态，继续请求分页列举
                        request.setMarker(last_key);
                    } else {
                        break;
                    }
                } catch (Exception e) {
                    logger.error("delete error,can't list the keys,prefix={}", prefix, e);
                    Printf.out("failed to delete objects, check log for more information");
                    // Failures are not reset by a later successful page, so the limit applies to
                    // the whole listing.
                    retryTimes++;
                    // No pause follows the final failure, since the loop is about to end.
                    if (retryTimes != maxRetryTimes) {
                        Printf.out("retry after 1s");
                        Thread.sleep(1000);
                    }
                }
            }

            // 关闭线程池,等待线程池任务执行完毕
            asyncTask.getExecutor().shutdown();
            // Polls in DefineConstant.CONSTANT_TEN-second waits until every delete task has
            // finished, so the totals below are complete.
            while (!asyncTask.getExecutor().awaitTermination(DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS)) {
            }
            Date now = new Date();
            long cost = now.getTime() - beginTime.getTime();
            Printf.out("【RM】Done：totalKeys=%d, deleted =%d,filter Intercepts=%d, failKeys=%d ,cost=%d ms，Check log for more information", totalNum, totalSuccessNum, filterFetchNum, failNum.longValue(), cost);
        } else {
            try {
                // A failure is printed with its message and not rethrown.
                ks3Client.deleteBucket(bucketName);
                Printf.out("deleteBucket  finish");
            } catch (Exception e) {
                Printf.out("deleteBucket  faild %s", e.getMessage());
            }
        }


    }


    /**
     * Makes up to DefineConstant.CONSTANT_THREE delete attempts with no pause; success raises
     * totalSuccessNum, and a key that fails every attempt is recorded through recordFailKey.
     */
    class DelObjTask implements Runnable {
        private String key;

        DelObjTask(String key) {
            this.key = key;
        }

        @Override
        public void run() {
            boolean isSuccess = false;
            for (int i = 0; i < DefineConstant.CONSTANT_THREE; i++) {
                try {
                    ks3Client.deleteObject(bucketName, key);
                    Printf.out("【RM】delete Success :" + key);
                    isSuccess = true;
                    // The class lock is used because totalSuccessNum is static and shared by all
                    // instances.
                    synchronized (RmMultiDelCommand.class) {
                        totalSuccessNum++;
                    }
                    break;
                } catch (Exception e) {
                    logger.info("【RM】delete error,key={} will retry to delete", key, e);
                }
            }
            if (!isSuccess) {
                logger.error("【RM】delete failed,key={} ", key);
                recordFailKey(key);
            }

        }
    }
}
