/*
 * Totals the count and byte size of the objects in one bucket, optionally under a prefix and
 * starting after a marker, by paging through listObjects. Objects on each page that pass the
 * shared FileFilter add to totalSize and totalNum. While the listing stays truncated, the last key
 * seen becomes the marker for the next request. Listing failures in a row are retried up to
 * MAX_RETRY_TIMES with a one-second pause, and the totals are printed in a finally block, so they
 * appear even when listing gives up.
 */
package com.velberia.ks3util.command.old;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.velberia.ks3util.command.base.Ks3InputBaseCommand;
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

/**
 * Sums the number and size of the objects in a bucket
 */
@Command(name = "du", description = "Calculate sum of object size")
public class DiskUtilCommand extends Ks3InputBaseCommand
{

    /**
     * Number of listObjects failures in a row allowed before the command gives up; each successful
     * truncated page resets the count.
     */
    private final static int MAX_RETRY_TIMES = 3;

    private Logger log = LoggerFactory.getLogger(DiskUtilCommand.class);

    /**
     * Sum of getSize() over the objects the filter accepted, in bytes.
     */
    private long totalSize = 0;

    private long totalNum = 0;

    @Option(title = "marker", name = { "-m" }, description = "Marker")
    private String marker;

    /**
     * Count of failures in a row for the current page; the loop ends when it reaches
     * MAX_RETRY_TIMES.
     */
    private int retryTimes = 0;

    @Override
    protected void verifyParams() throws Exception
    {

        super.verifyParams();
        // Drops the trailing slash of the prefix when it ends in one after position 0, e.g. "a/b/"
        // becomes "a/b". A prefix whose only slash is at position 0 is left as is.
        if (StringUtils.isNotEmpty(prefix))
        {
            if (prefix != null && prefix.lastIndexOf("/") > 0 && prefix.endsWith("/"))
            {
                prefix = prefix.substring(0, prefix.length() - 1);
            }
        }
    }

    @Override
    protected void execute() throws Exception
    {
        super.execute();
        long num = 0;
        Date beginTime = new Date();

        try
        {
            ListObjectsRequest request = new ListObjectsRequest(bucketName);
            if (StringUtils.isNotEmpty(marker))
            {
                request.setMarker(marker);
            }
            if (StringUtils.isNotEmpty(prefix))
            {
                request.setPrefix(prefix);
            }
            // Key of the last object seen on the current page, whether or not the filter accepted
            // it, so the next marker moves past the whole page.
            String lastKey = "";
            while (retryTimes < MAX_RETRY_TIMES)
            {
                try
                {
                    ObjectListing objects = ks3Client.listObjects(request);
                    List<Ks3ObjectSummary> listObjects;
                    listObjects = objects.getObjectSummaries();
                    if (listObjects != null)
                    {
                        for (int i = 0; i < listObjects.size(); i++)
                        {
                            Ks3ObjectSummary tmpobj = listObjects.get(i);
                            // Only objects accepted by the filter are counted; rejected ones still
                            // advance lastKey below.
                            boolean canDel = FileFilter.getInstance().filter(tmpobj);
                            if (canDel)
                            {
                                totalSize += tmpobj.getSize();
                                num++;
                                totalNum++;
                            }
                            lastKey = tmpobj.getKey();
                        }
                    }

                    Date currentTime = new Date();
                    long delta = currentTime.getTime() - beginTime.getTime();
                    // num and delta are cumulative since the start, not per page: after two pages
                    // of 1000 accepted objects this prints 2000.
                    Printf.out("list %d object, cost %d ms", num, delta);
                    // A truncated listing means more keys follow. The next request starts after
                    // lastKey and the failure count resets, so only back-to-back failures on one
                    // page can end the loop.
                    if (objects.isTruncated())
                    {
                        request.setMarker(lastKey);
                        retryTimes = 0;
                    }
                    else
                    {
                        break;
                    }
                }
                catch (Exception e)
                {
                    log.error("list error,prefix={},marker={}", prefix, request.getMarker(), e);
                    Printf.out("failed to list objects, check log for more information");
                    retryTimes++;
                    // No pause after the final failure, since the loop is about to exit.
                    if (retryTimes != MAX_RETRY_TIMES)
                    {
                        Printf.out("retry after 1s");
                        Thread.sleep(1000);
                    }
                }
            }
            // Reaching the limit means the last page failed three times in a row; the exception
            // still lets the finally block print the partial totals.
            if (retryTimes == MAX_RETRY_TIMES)
            {
                throw new Exception("failed to list objects, the totals are incomplete");
            }
        }
        finally
        {

            System.out.println("total num " + totalNum + " 个");
            System.out.println("total size " + totalSize + " Bytes, " + StringUtils.getSize(totalSize));
        }

        Printf.out("------------finish------------");
    }

}
