/*
 * Deletes from a bucket every key listed, one per line, in a local file, handing each delete to
 * the shared asynchronous executor. The reading thread checks each line against the FileFilter
 * built from -include and -exclude. Rejected lines are not deleted but are appended to the failure
 * file, as are keys whose delete throws in a worker. After the last line the executor is shut down
 * and awaited, and the command prints how many deletes were submitted and how many keys were
 * recorded as failed.
 */
package com.velberia.ks3util.command.old;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.github.rvesse.airline.annotations.restrictions.Required;
import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.filter.FileFilter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "multi-del", description = "Multi delete ks3 keys")
public class MultiDelCommand extends BaseCommand
{
    
    /**
     * Guards appends to the failure file; recordFailKey is also synchronized on the instance, so
     * writes from worker threads and the reading thread never interleave.
     */
    private final Object lock = new Object();
    private Logger log = LoggerFactory.getLogger(MultiDelCommand.class);
    
    @Option(title = "bucket_name", name = "-b", description = "Bucket name")
    @Required
    private String bucketName;
    
    @Option(title = "ks3_keys", name = "-k", description = "Ks3 keys file")
    @Required
    private File ks3Keys;
    
    @Option(title = "fail_keys", name = "-f", description = "Failure keys list")
    @Required
    private File failKeys;
    
    @Option(title = "match include", name = "-include", description = "Contains object matching patterns")
    private String include;
    
    @Option(title = "match not included", name = "-exclude", description = "Object matching patterns are not included")
    private String exclude;

    
    /**
     * Atomic because worker threads and the reading thread both increment it through
     * recordFailKey.
     */
    private AtomicLong failNum = new AtomicLong(0);
    
    /**
     * Number of delete tasks submitted, touched only by the reading thread; it excludes lines the
     * filter rejected.
     */
    private long totalNum = 0;
    
    
    public String getBucketName()
    {
        return bucketName;
    }
    
    public void setBucketName(String bucketName)
    {
        this.bucketName = bucketName;
    }
    
    public File getKs3Keys()
    {
        return ks3Keys;
    }
    
    public void setKs3Keys(File ks3Keys)
    {
        this.ks3Keys = ks3Keys;
    }
    
    public File getFailKeys()
    {
        return failKeys;
    }
    
    public void setFailKeys(File failKeys)
    {
        this.failKeys = failKeys;
    }
    
    private synchronized void recordFailKey(String key)
    {
        try
        {
            failNum.incrementAndGet();
            synchronized (lock)
            {
                // Appends one key per line in UTF-8; the file is never truncated, so keys from
                // earlier runs stay in it.
                FileUtils.writeStringToFile(failKeys, key+AppContext.lineSeparator, "utf-8", true);
            }
        }
        catch (IOException e)
        {
            log.error("write fail key error,key={}", key, e);
        }
    }

    @Override
    protected void verifyParams() throws Exception
    {
        if (!ks3Keys.exists())
        {
            throw new IllegalArgumentException("Ks3 keys file not found");
        }
        
        // Creates the failure file's parent directories so later appends do not fail for a missing
        // directory.
        FileUtils.forceMkdirParent(failKeys);
    }

    @Override
    protected void execute() throws Exception
    {
        // Must run before the loop, since every line is checked through FileFilter.getInstance().
        FileFilter.initInstance(include,exclude);

        Date beginTime = new Date();

        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new FileReader(ks3Keys));
            String line = null;

            while ((line = br.readLine()) != null)
            {
                boolean canDel = FileFilter.getInstance().filter(line);
                if (!canDel)
                {
                    log.info("file:" + line + "Delete failed because it doesn't match filter,ingore delete =" + line);
                    Printf.out("file Delete failed because it doesn't match filter,ingore delete="+line);
                    recordFailKey(line);
                    continue;
                }
                asyncTask.execute(new DelObjTask(line));
                totalNum++;
                // Progress counts submitted tasks, not finished deletes: it prints at 1000, 2000
                // and so on submissions.
                if (totalNum % 1000 == 0)
                {
                    Date currentTime = new Date();
                    long delta = currentTime.getTime() - beginTime.getTime();
                    Printf.out("deleted %d object, cost %d ms", totalNum, delta);
                }
            }

            // shutdown lets queued deletes finish but accepts no more. The empty loop polls every
            // ten seconds until all have run, so the final counts include every worker failure.
            asyncTask.getExecutor().shutdown();
            while (!asyncTask.getExecutor().awaitTermination(DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS))
            {
            }
            Printf.out("finish multi-del commond,totalKeys=%d,failKeys=%d", totalNum, failNum.longValue());
        }
        catch (Exception e)
        {
            // Rethrown, so the start prints the message and the run ends with a failure status.
            throw e;
        }
        finally
        {
            IOUtils.closeQuietly(br);
        }
    }
    
    class DelObjTask implements Runnable
    {
        
        private String key;
        
        DelObjTask(String key)
        {
            this.key = key;
        }
        
        @Override
        public void run()
        {
            try
            {
                // Any exception from the delete is caught here, so one bad key only adds a line to
                // the failure file and does not stop other tasks.
                ks3Client.deleteObject(bucketName, key);
            }
            catch (Exception e)
            {
                log.error("delete error,key={}", key, e);
                recordFailKey(key);
            }
        }
        
    }
    
}
