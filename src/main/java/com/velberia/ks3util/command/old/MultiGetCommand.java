/*
 * Downloads the objects whose keys are listed, one per line, in a local file, spreading them over
 * one or more local directories. The reading thread skips the first -p lines and blank lines,
 * applies the FileFilter, and picks a directory by the key's hash. It then checks that the
 * resulting path stays inside that directory and submits a GetTask to the shared executor. Each
 * GetTask streams the object to disk and checks its size against Content-Length, deleting the file
 * on mismatch or error. Rejected and failed keys are appended to the failure file, and the run
 * ends by awaiting the executor and printing the counters.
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
import com.ksyun.ks3.dto.GetObjectResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "multi-get", description = "Batch download")
public class MultiGetCommand extends BaseCommand
{
    
    private Logger log = LoggerFactory.getLogger(MultiGetCommand.class);
    
    @Option(title = "bucket_name", name = "-b", description = "Bucket name")
    @Required
    private String bucketName;
    
    @Option(title = "ks3_keys", name = "-k", description = "Ks3 keys file")
    @Required
    private File ks3Keys;
    
    @Option(title = "save_dirs", name = "-s", description = "Save to local directorys, multiple directories separated by \",\" ")
    @Required
    private String saveDirs;
    
    @Option(title = "fail_keys", name = "-f", description = "Failure keys list")
    @Required
    private File failKeys;
    
    @Option(title = "skip_line_num", name = "-p", description = "Skip n line from ks3_keys")
    private long skipLineNum = 0;
    
    @Option(title = "match include", name = "-include", description = "Contains object matching patterns")
    private String include;
    
    @Option(title = "match not included", name = "-exclude", description = "Object matching patterns are not included")
    private String exclude;

    
    /**
     * 1-based number of the last line read, counting skipped and blank lines; it is printed as
     * totalKeys at the end.
     */
    private long lineNum = 0;
    
    /**
     * Atomic because download tasks update both counters concurrently.
     */
    private AtomicLong failNum = new AtomicLong(0);
    
    private AtomicLong successNum = new AtomicLong(0);
    
    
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
    
    public String getSaveDirs()
    {
        return saveDirs;
    }
    
    public void setSaveDirs(String saveDirs)
    {
        this.saveDirs = saveDirs;
    }
    
    public File getFailKeys()
    {
        return failKeys;
    }
    
    public void setFailKeys(File failKeys)
    {
        this.failKeys = failKeys;
    }
    
    /**
     * Maps a key to one save directory by its hash, so the same key always lands in the same
     * directory; for a hash of 7 and three directories the index is 7 % 3 = 1.
     */
    private String chooseBaseDir(String key, String[] baseDirs)
    {
        if (StringUtils.isEmpty(key) || baseDirs.length == 0)
        {
            throw new IllegalArgumentException("params error");
        }
        
        // The outer Math.abs is needed because Math.abs(Integer.MIN_VALUE) stays negative, which
        // would make the remainder negative too.
        int index = Math.abs((Math.abs(key.hashCode())) % baseDirs.length);
        
        if (index < 0 || index >= baseDirs.length)
        {
            index = 0;
        }
        
        return baseDirs[index];
    }
    
    /**
     * Compares canonical paths, so keys containing ".." that resolve outside the base are caught.
     * The separator is appended first so that a base of /data/out does not accept /data/out2/x.
     */
    private boolean isInsideBaseDir(File baseDir, File file) throws IOException
    {
        String base = baseDir.getCanonicalPath();
        if (!base.endsWith(File.separator))
        {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
    
    /**
     * Synchronized because both the reading thread and download tasks append to the same file;
     * each key becomes one UTF-8 line after any existing content.
     */
    private synchronized void recordFailKey(String key)
    {
        try
        {
            failNum.incrementAndGet();
            FileUtils.writeStringToFile(failKeys, key+AppContext.lineSeparator, "utf-8", true);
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
        
        FileUtils.forceMkdirParent(failKeys);
    }

    @Override
    protected void execute() throws Exception
    {
        FileFilter.initInstance(include,exclude);

        // Each comma-separated entry is one base directory; entries are not trimmed, so spaces
        // around commas become part of the path.
        String[] saveBaseDirs = saveDirs.split(",");
        
        BufferedReader br = null;
        try
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(ks3Keys)));
            String line = null;
            
            while ((line = br.readLine()) != null)
            {
                lineNum++;
                // Lines are numbered from 1, and the first skipLineNum lines are skipped. With -p 5,
                // lines 1 to 5 are skipped and line 6 is processed. Empty lines are always
                // skipped.
                if (skipLineNum < lineNum && StringUtils.isEmpty(line) ==false)
                {
                    boolean canSend = FileFilter.getInstance().filter(line);
                    if (!canSend)
                    {
                        log.info("file:" + line + "download failed because it doesn't match filter,ingore get =" + line);
                        recordFailKey(line);
                        continue;
                    }
                    String baseDir = chooseBaseDir(line,saveBaseDirs);
                    
                    // The key is used as a relative path under the chosen directory, so "a/b.jpg"
                    // becomes baseDir/a/b.jpg.
                    File saveFile = new File(baseDir,line);
                    // Keys that would write outside the chosen directory are recorded as failures
                    // and never downloaded.
                    if (!isInsideBaseDir(new File(baseDir, ""), saveFile))
                    {
                        log.info("file:" + line + " download failed because its path is outside the save directory,ingore get =" + line);
                        recordFailKey(line);
                        continue;
                    }
                    GetTask task = new GetTask(line,saveFile);
                    // Runs on the executor's pool; GetTask is only used as a Runnable here.
                    asyncTask.getExecutor().execute(task);
                    Printf.out("%d,%s",lineNum,line);
                }
                else
                {
                    Printf.out("%d,skip,%s",lineNum,line);
                }
                
            }
            
            // shutdown stops new submissions. The loop polls every ten seconds until all queued
            // downloads have finished, so the counters printed next are final.
            asyncTask.getExecutor().shutdown();
            while (!asyncTask.getExecutor().awaitTermination(DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS))
            {
            }
            // skipKeys prints the -p value, not the count of lines actually skipped, which also
            // includes blank lines.
            Printf.out("All files download success,totalKeys=%d,skipKeys=%d,successKeys=%d,failKeys=%d",lineNum,skipLineNum,successNum.longValue(),failNum.longValue());
        }
        catch (Exception e)
        {
            throw e;
        }
        finally
        {
            IOUtils.closeQuietly(br);
        }
    }
    
    class GetTask extends Thread
    {
        
        private String key;
        
        private File saveFile;
        
        GetTask(String key, File saveFile)
        {
            this.key = key;
            this.saveFile = saveFile;
        }
        
        @Override
        public void run()
        {
        	FileOutputStream os = null;
        	InputStream is = null;
            try
            {
                // Parent directories for the key's path are created in the task, since the reading
                // thread only chooses paths.
                if (!saveFile.getParentFile().exists())
                {
                    FileUtils.forceMkdirParent(saveFile);
                }
                GetObjectResult result = ks3Client.getObject(bucketName, key);
                is = result.getObject().getObjectContent();
                os = new FileOutputStream(saveFile);
                // Copies in 8 KB chunks, flushing after each write.
                byte[] buffer = new byte[8 * 1024];
                int rlen = -1;
                while ((rlen = is.read(buffer)) > 0)
                {
                    os.write(buffer, 0, rlen);
                    os.flush();
                }

				// A size mismatch means the download is incomplete
				Header h = result.getOriginResponse().getFirstHeader("Content-Length");
				// If the header is absent the size is not checked and the download counts as a
				// success. With a Content-Length of 1048576 and a 1000000-byte file, the file is
				// deleted and the key recorded as failed.
				if (null != h) {
					long cl = Long.parseLong(h.getValue());
					long fs = FileUtils.sizeOf(saveFile);
					if (cl != fs) {
						FileUtils.deleteQuietly(saveFile);
						recordFailKey(key);
						return;
					}
				}
                successNum.incrementAndGet();
            }
            catch (Exception e)
            {
                // The partial file is removed so a failed key leaves nothing behind that looks
                // like a complete download.
                if (saveFile.exists())
                {
                    FileUtils.deleteQuietly(saveFile);
                }
                recordFailKey(key);
                log.error("key={},download error", key, e);
            }
            finally
            {
                // Closes both streams whether the copy succeeded or not.
                IOUtils.closeQuietly(is,os);
            }
        }
        
    }
    
}
