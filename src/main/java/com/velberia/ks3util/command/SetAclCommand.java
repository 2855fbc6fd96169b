/*
 * Sets the canned ACL of every object key listed, one per line, in a local file, writing to the
 * destination bucket either the single ACL given by -a or the ACL copied from the same key in a
 * source bucket. verifyParams checks the key file and the yes/no flag and parses the fixed ACL.
 * execute then queues one Runnable per line on the shared executor, shuts it down, waits, and
 * prints totals. Worker threads share the atomic failNum counter. In follow-source mode a second
 * client is built from source-specific endpoint and keys before any task is queued.
 */
package com.velberia.ks3util.command;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.github.rvesse.airline.annotations.restrictions.Required;
import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "set-acl", description = "Batch set ks3 objects acl")
public class SetAclCommand extends BaseCommand {

	private Logger log = LoggerFactory.getLogger(SetAclCommand.class);

	@Option(title = "dest_bucket_name", name = "-b", description = "dest Bucket name")
	@Required
	private String destBucketName;
	@Option(title = "src_bucket_name", name = "-B", description = "src Bucket name")
	private String srcBucketName;
	@Option(title = "ks3_keys", name = "-k", description = "Ks3 keys file")
	@Required
	private File ks3Keys;
	@Option(title = "flag", name = "-f", description = "whether use source acl flag:yes|no")
	@Required
    private String isFollowSrc;
	@Option(title = "acl_str", name = "-a", description = "acl: Private|PublicRead")
	private String aclStr;

	/**
	 * Set only in "no" mode by verifyParams; in "yes" mode it stays null because each task reads
	 * the ACL from the source object instead.
	 */
	private CannedAccessControlList acl;
	/**
	 * Counts keys submitted, not keys finished. Only the reading thread touches it, so a plain
	 * long is enough, while failNum is bumped from worker threads and so is atomic.
	 */
	private long totalNum = 0;
	private AtomicLong failNum = new AtomicLong(0);
	/**
	 * Created in execute only in "yes" mode and before the read loop, so it exists before any
	 * SetAclFollowSrcTask can run.
	 */
	private Ks3Client srcKs3Client;

	@Override
	protected void verifyParams() throws Exception {
		if(!ks3Keys.exists()){
			throw new IllegalArgumentException("Ks3 keys file not found");
		}
		// The flag is compared case-insensitively, so "YES" or "No" pass, and any other value is
		// rejected here before any client is built.
		if(!(DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isFollowSrc) ||
				DefineConstant.CONSTANT_NO_FLAG
				.equalsIgnoreCase(isFollowSrc))){
			throw new IllegalArgumentException("Error flag,Usage:yes|no");
		}
		if(DefineConstant.CONSTANT_NO_FLAG.equalsIgnoreCase(isFollowSrc)){
			try{
				// Enum valueOf matches the constant name exactly and case-sensitively, so
				// "Private" parses but "private" is reported as an error.
				acl= CannedAccessControlList.valueOf(aclStr);
			}catch(IllegalArgumentException e){
				throw new IllegalArgumentException("Error aclstr,Usage:Private|PublicRead");
			}
		}
	}

	@Override
	protected void execute() throws Exception {
		BufferedReader br = null;
		Date beginTime = new Date();
		try {
			// Each line is used verbatim as an object key, including any surrounding whitespace.
			br = new BufferedReader(new FileReader(ks3Keys));
			String line = null;
			if(DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isFollowSrc)){
				srcKs3Client = initSrcKs3Cli(context);
			}
			while ((line = br.readLine()) != null) {
				if(DefineConstant.CONSTANT_YES_FLAG.equalsIgnoreCase(isFollowSrc)){
					asyncTask.getExecutor().execute(new SetAclFollowSrcTask(line));
				}else{
					asyncTask.getExecutor().execute(new SetNewAclTask(line));
				}
				++totalNum;
				// Progress is printed at every 1000th submitted key, e.g. at 1000 and 2000, with
				// delta in milliseconds since beginTime; tasks may still be pending at that
				// moment.
				if (totalNum % 1000 == 0) {
					Date currentTime = new Date();
					long delta = currentTime.getTime() - beginTime.getTime();
					Printf.out("updated %d object, cost %d ms", totalNum, delta);
				}
			}
			// shutdown accepts no new tasks but lets queued ones finish. The loop polls every
			// DefineConstant.CONSTANT_TEN seconds until all have ended, so the final failNum
			// covers every key.
			asyncTask.getExecutor().shutdown();
			while (!asyncTask.getExecutor().awaitTermination(
					DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS))
				;
			Printf.out("finish set-acl command,totalNum=%d,failNum=%d",
					totalNum, failNum.longValue());
		} finally {
			// Closes the reader on every exit path, including when a task submission throws; a
			// null reader (FileReader failed) is ignored.
			IOUtils.closeQuietly(br);
		}
	}

	/**
	 * Uses the same HTTP and protocol settings as BaseCommand.initKs3Cli, but takes the endpoint
	 * and keys from the source-specific context entries and throws IllegalArgumentException when
	 * any of them is null or empty.
	 */
	private Ks3Client initSrcKs3Cli(AppContext context) {
		HttpClientConfig httpConfig = new HttpClientConfig();
		httpConfig.setConnectionTimeOut(context.getHttpConnTimeout());
		httpConfig.setSocketTimeOut(context.getHttpSoTimeout());
		httpConfig.setMaxConnections(context.getHttpMaxConnects());
		Ks3ClientConfig config = new Ks3ClientConfig();
		config.setProtocol(Ks3ClientConfig.PROTOCOL.valueOf(context
				.getProtocol()));
		String srcEndpoint = context.getKs3SrcEndpoint();
		if(srcEndpoint == null || srcEndpoint.isEmpty()){
			throw new IllegalArgumentException("ks3.setaclsrc.endpoint is blank");
		}
		config.setEndpoint(srcEndpoint);
		config.setDomainMode(context.isDomainMode());
		config.setHttpClientConfig(httpConfig);
		
		String ks3SrcAk = context.getKs3SrcAk();
		String ks3SrcSk = context.getKs3SrcSk();
		if(ks3SrcAk == null || ks3SrcAk.isEmpty()){
			throw new IllegalArgumentException("ks3.setaclsrc.ak is blank");
		}
		if(ks3SrcSk == null || ks3SrcSk.isEmpty()){
			throw new IllegalArgumentException("ks3.setaclsrc.sk is blank");
		}
		return new Ks3Client(ks3SrcAk, ks3SrcSk, config);
	}

	/**
	 * Applies the ACL parsed in verifyParams to one key in the destination bucket through the
	 * shared ks3Client. Exceptions are counted, printed and logged rather than rethrown, so one
	 * bad key does not stop the executor.
	 */
	class SetNewAclTask implements Runnable {

		private String key;

		SetNewAclTask(String key) {
			this.key = key;
		}

		@Override
		public void run() {
			try {
				ks3Client.putObjectACL(destBucketName,key, acl);
			} catch (Exception e) {
				failNum.incrementAndGet();
				Printf.out("fail,%s", key);
				log.error("set acl error,key={}", key, e);
			}
		}

	}
	/**
	 * Reads the object's canned ACL from srcBucketName with the source client, then writes it to
	 * the same key in destBucketName. A failure in either call counts as one failure.
	 */
	class SetAclFollowSrcTask implements Runnable{
		private String key;
		SetAclFollowSrcTask(String key){
			this.key = key;
		}
		@Override
		public void run() {
			try {
				CannedAccessControlList srcCannedAcl = srcKs3Client.getObjectCannedACL(srcBucketName, key);
				ks3Client.putObjectACL(destBucketName,key, srcCannedAcl);
			} catch (Exception e) {
				failNum.incrementAndGet();
				Printf.out("fail,%s", key);
				log.error("set acl error,key={}", key, e);
			}
			
		}
	}
}
