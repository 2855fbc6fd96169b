/*
 * Downloads one object from a bucket to a local file on its own thread, streaming the body to disk
 * and then checking the written size against the response's Content-Length. A matching size adds
 * to CPCommand's shared success count and prints progress; a mismatch or any exception deletes the
 * file and goes through recordFailKey, which bumps the fail count and appends the key to the
 * shared fail-key file.
 */
package com.velberia.ks3util.util.commandUtils;

import com.velberia.ks3util.command.copy.CPCommand;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.util.Printf;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.service.Ks3Client;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetTask extends Thread {
    private static Logger log = LoggerFactory.getLogger(GetTask.class);
    private Ks3Client ks3Client;
    private String key;
    private File saveFile;
    private String bucketName;

    public GetTask(String key,File saveFile,Ks3Client ks3Client,String bucketName){
        this.key = key;
        this.saveFile = saveFile;
        this.bucketName = bucketName;
        this.ks3Client = ks3Client;
    }

    @Override
    public void run() {

        FileOutputStream os = null;
        InputStream is = null;
        try {

            //判断目录存在
            if (!saveFile.getParentFile().exists()) {
                // forceMkdirParent creates every missing directory above saveFile, so keys with
                // nested paths such as "a/b/c.png" can be saved.
                FileUtils.forceMkdirParent(saveFile);
            }
            //通过ks3sdk从服务端下载文件到本地
            GetObjectResult  result = ks3Client.getObject(bucketName, key);
            is = result.getObject().getObjectContent();
            os = new FileOutputStream(saveFile);
            byte[] buffer = new byte[8192];
            int rlen = -1;
            //通过也流方式将数据下载到指定文件夹中
            while ((rlen = is.read(buffer)) > 0) {
                os.write(buffer, 0, rlen);
                os.flush();
            }
            // Closed before the size check, so a wrong-sized file can be deleted on every platform.
            os.close();
            Header h = result.getOriginResponse().getFirstHeader("Content-Length");
            // Without a Content-Length header the download is counted neither as a success nor as
            // a failure.
            if (h != null) {
                //文件大小对比校验
                long cl = Long.parseLong(h.getValue());
                long fs = FileUtils.sizeOf(saveFile);
                if (cl != fs) {
                    FileUtils.deleteQuietly(saveFile);
                    recordFailKey(key);
                }else {
                    CPCommand.addTotalSuccessNum();
                    Printf.out("【Download】OK   "+saveFile.getPath()+"【success:"+CPCommand.getTotalSuccessNum() +"/total:"+ CPCommand.getLineNum()+"】");
                }
            }
        } catch (Exception e) {
            // The output stream is closed before the delete, and any partly written file is
            // removed so no half-written file is left behind.
            IOUtils.closeQuietly(os);
            if (saveFile.exists()) {
                FileUtils.deleteQuietly(saveFile);
            }
            recordFailKey(key);
            log.error("key={},download error", key, e);
        } finally {
            IOUtils.closeQuietly(is,os);
        }
    }
    /**
     * Synchronized on the class, so writes from different GetTask threads to the shared failKeys
     * file don't interleave.
     */
    private static synchronized void recordFailKey(String key) {
        try {
            CPCommand.addFailNum();
            // The final true argument appends, so keys already written by earlier failures stay in
            // the file.
            FileUtils.writeStringToFile(CPCommand.failKeys, key + AppContext.lineSeparator, "utf-8", true);
        } catch (IOException e) {
            log.error("write fail key error,key={}", key, e);
        }
    }

}
