/*
 * Downloads one object from a bucket to a local file. verifyParams turns the two positional
 * arguments into the object key and a target File and creates its parent directories, and execute
 * then streams the object's content into that file.
 */
package com.velberia.ks3util.command.old;

import com.github.rvesse.airline.annotations.Arguments;
import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.github.rvesse.airline.annotations.restrictions.Required;
import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.service.request.GetObjectRequest;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "get", description = "Download a file from ks3")
public class GetCommand extends BaseCommand
{

    private Logger log = LoggerFactory.getLogger(GetCommand.class);
    
    @Option(name = { "-b", "--bucket" }, description = "Bucket name", title = "bucket_name")
    @Required
    private String bucketName;

    @Arguments(title = { "ks3_key", "local_key" })
    @Required
    private List<String> args;

    
    private String ks3Key;

    private File dstKey;

    @Override
    protected void verifyParams() throws IOException
    {
        // The first argument is the ks3 key and the second the local target; any other count is
        // rejected before anything is read.
        if (args == null || args.size() != DefineConstant.CONSTANT_TWO)
        {
            throw new IllegalArgumentException("Args is missing");
        }

        ks3Key = args.get(0);
        String tmpKey = args.get(1);

        // A target ending in a slash or backslash is treated as a directory, and the full key is
        // appended as a relative path: with "out/" and key "a/b.txt" the file is out/a/b.txt.
        if (tmpKey.endsWith(DefineConstant.CONSTANT_BACKSLASH_SIGN)
                || tmpKey.endsWith(DefineConstant.CONSTANT_SLASH_SIGN))
        {
            dstKey = new File(tmpKey, ks3Key);
        }
        else
        {
            dstKey = new File(tmpKey);
        }
        // Parent directories are created here so execute can write the file directly.
        FileUtils.forceMkdirParent(dstKey);
    }

    @Override
    protected void execute() throws IOException
    {
        GetObjectRequest req = new GetObjectRequest(bucketName, ks3Key);
        GetObjectResult ret = ks3Client.getObject(req);
        // A result without an object is reported as a missing file rather than raised as an error.
        if (ret.getObject() != null)
        {
        	FileUtils.copyInputStreamToFile(ret.getObject().getObjectContent(), dstKey);
            Printf.out("File write to %s", dstKey.getCanonicalPath());
        }
        else
        {
            Printf.out("File not exists");
        }
    }

}
