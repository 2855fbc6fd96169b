/*
 * Implements the du command, which totals the count and byte size of objects in a bucket,
 * optionally limited to a prefix and started after a marker. execute pages through listObjects and
 * passes each summary to the FileFilter singleton, summing only the objects it accepts, then moves
 * the marker to the last key of each page. The totals are printed in a finally block, so they
 * appear even when listing fails.
 */
package com.velberia.ks3util.command;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.StringUtils;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "du", description = "Calculate sum of object size")
public class DiskUtilCommand extends Ks3InputBaseCommand {
    private final static int MAX_RETRY_TIMES = 3;
    private Logger log = LoggerFactory.getLogger(DiskUtilCommand.class);

    private long totalSize = 0;
    private long totalNum = 0;

    /**
     * Starting marker for the first list request only; later pages overwrite the marker on the
     * request, not in this field.
     */
    @Option(title = "marker", name = "-m", description = "Marker")
    private String marker;

    private int retryTimes = 0;

    @Override
    protected void verifyParams() throws Exception {
        // Drops the trailing slash when a slash appears after index 0. Example: "a/b/" becomes
        // "a/b", while "a/b" stays as it is.
        super.verifyParams();
        //为了同步文件夹
        if (StringUtils.isNotEmpty(prefix) && prefix != null) {

            if (prefix.lastIndexOf("/") > 0 && prefix.endsWith("/")) {
                prefix = prefix.substring(0, prefix.length() - 1);

            }
        }
    }

    @Override
    protected void execute() throws Exception {
        super.execute();
        long num = 0;
        Date beginTime = new Date();
        try {
            ListObjectsRequest request = new ListObjectsRequest(bucketName);
            if (StringUtils.isNotEmpty(marker)) {
                request.setMarker(marker);
            }
            if (StringUtils.isNotEmpty(prefix)) {
                request.setPrefix(prefix);
            }
            String lastKey = "";
            // Each page gets up to three attempts. A successful page resets the counter, so three
            // consecutive failures end the loop, totals up to that point are printed and the
            // command fails.
            while (retryTimes < MAX_RETRY_TIMES) {
                try {
                    ObjectListing objects = ks3Client.listObjects(request);
                    List<Ks3ObjectSummary> listObjects = objects.getObjectSummaries();

                    if (listObjects != null) {
                        for (int i = 0; i < listObjects.size(); i++) {
                            Ks3ObjectSummary tmpobj = listObjects.get(i);

                            // Objects the filter rejects still set lastKey, so paging moves past
                            // them without counting them.
                            boolean canDel = FileFilter.getInstance().filter(tmpobj);
                            if (canDel) {
                                totalSize = totalSize + tmpobj.getSize();
                                num = num + 1;
                                totalNum = totalNum + 1;
                            }
                            lastKey = tmpobj.getKey();
                        }
                    }

                    Date currentTime = new Date();
                    long delta = currentTime.getTime() - beginTime.getTime();
                    // num accumulates across pages and delta is measured from the start, so pages
                    // with 1000 and then 500 accepted objects print 1000 and then 1500, each with
                    // a larger time.
                    Printf.out("list %d object, cost %d ms", num, delta);
                    if (!objects.isTruncated()) {
                        break;
                    }
                    // The next request resumes after the last key of this page, whether or not
                    // that object was counted.
                    request.setMarker(lastKey);

                    retryTimes = 0;
                } catch (Exception e) {
                    log.error("list error,prefix={},marker={}", prefix, request.getMarker(), e);
                    Printf.out("failed to list objects, check log for more information");
                    retryTimes += 1;
                    // No sleep follows the third failed attempt, because the loop ends right after
                    // it.
                    if (retryTimes != MAX_RETRY_TIMES) {
                        Printf.out("retry after 1s");
                        Thread.sleep(1000);
                    }
                }
            }
            // retryTimes reaches the limit only when the loop ends through failures; a normal last
            // page leaves through break with a smaller value.
            if (retryTimes == MAX_RETRY_TIMES) {
                throw new Exception("failed to list objects, the totals are incomplete");
            }
        } finally {
            // Runs even when listing throws, so the partial totals are printed before the
            // exception propagates.
            System.out.println("total num " + totalNum + " 个");
            System.out.println("total size " + totalSize + " Bytes, " + StringUtils.getSize(totalSize));
        }

        Printf.out("------------finish------------");
    }
}
