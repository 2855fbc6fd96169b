/*
 * Lists objects in the inherited bucketName page by page, optionally under a prefix, and passes
 * each summary through the FileFilter singleton. Every object that passes gets an update to the
 * one ACL given by -a on the shared executor. Paging uses the last key of each page as the marker.
 * A listing failure is retried after a one-second pause, up to MAX_RETRY_TIMES consecutive
 * attempts. After the queued updates finish, the command throws if retries ran out, so the caller
 * sees that only part of the bucket was processed.
 */
package com.velberia.ks3util.command;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.command.base.Ks3InputBaseCommand;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
@Command(name = "setAcl", description = "Batch set ks3 objects acl")
public class SetAclTestCommand extends Ks3InputBaseCommand {

	/**
	 * Consecutive failed listing attempts allowed for a page before giving up.
	 */
	private static final int MAX_RETRY_TIMES = 3;
	private Logger logger = LoggerFactory.getLogger(SetAclTestCommand.class);

	@Option(title = "acl_str", name = "-a", description = "acl: Private|PublicRead")
	private String aclStr;

	private CannedAccessControlList acl;
	private String destBucketName = "";
	/**
	 * totalNum counts every listed object, filtered or not; filterFetchNum counts only those the
	 * filter rejected.
	 */
	private long totalNum = 0;
	private long filterFetchNum = 0;
	private AtomicLong failNum = new AtomicLong(0);
	/**
	 * Read again after the loop: reaching MAX_RETRY_TIMES there is what signals an aborted
	 * listing.
	 */
	private int retryTimes = 0;
	
	@Override
	protected void verifyParams() throws Exception {
		super.verifyParams();
	}

	@Override
	protected void execute() throws Exception {
		System.out.println("【批量设置ACL】");
		super.execute();
		Date beginTime = new Date();
		String last_key = "";
		long num = 0;
		ListObjectsRequest request = new ListObjectsRequest(bucketName);
		if (StringUtils.isNotEmpty(prefix)) {
			request.setPrefix(prefix);
		}
		try{
			// Parsed in execute rather than verifyParams, so a bad -a fails after super.execute
			// but before any listing request or task submission.
			acl= CannedAccessControlList.valueOf(aclStr);
		}catch(IllegalArgumentException e){
			throw new IllegalArgumentException("Error aclstr,Usage:Private|PublicRead");
		}
		// retryTimes is reset after every page that is listed, so each page gets three attempts.
		while (retryTimes < MAX_RETRY_TIMES) {
			try {
				ObjectListing objects = ks3Client.listObjects(request);
				List<Ks3ObjectSummary> list_objects = objects
						.getObjectSummaries();
				if (list_objects != null) {
					for (int i = 0; i < list_objects.size(); i++) {
						Ks3ObjectSummary tmpobj = list_objects.get(i);
						String tempKey = tmpobj.getKey();
						// A true result queues the update; a false result only increments
						// filterFetchNum and logs the key.
						boolean canDel=FileFilter.getInstance().filter(tmpobj);
						if (!canDel)						
				        {
				        	filterFetchNum+=1;
				        	logger.info("update failed ,file"+tempKey+" doesn't match filter");
					        
				        }
				        else{
				        	asyncTask.getExecutor().execute(new SetNewAclTask(tempKey));
				        }
						// Incremented on both branches, so the progress line reflects objects
						// listed rather than objects updated.
						++totalNum;
						if (totalNum % 1000 == 0) {
							Date currentTime = new Date();
							long delta = currentTime.getTime()
									- beginTime.getTime();
							Printf.out("updated %d object,,filter fetch %d  cost %d ms", totalNum,filterFetchNum,
									delta);
							logger.info("updated {} object,,filter fetch {}  cost {} ms", totalNum,filterFetchNum,
									delta);
						}
						// After the page, this is the last key seen. It becomes the marker, so the
						// next request starts after it; e.g. a page ending at "x/099" makes the
						// next listing begin after "x/099".
						last_key = tmpobj.getKey();
					}
					num += list_objects.size();
				}
				// A non-truncated listing ends the loop with retryTimes below the limit, which is
				// the normal finish.
				if (objects.isTruncated()) {
					request.setMarker(last_key);
					retryTimes = 0;
				} else {
					break;
				}
			} catch (Exception e) {
				logger.error("set error,can't list the keys,prefix={}", prefix,
						e);
				Printf.out("set objects error, check log for more information");
				// A retry resends the same request with the same marker, so the failed page is
				// fetched again rather than skipped. On the third failure the loop breaks without
				// sleeping.
				retryTimes++;
				if(retryTimes==MAX_RETRY_TIMES){
					break;
				}
				Printf.out("retry after 1s");
				Thread.sleep(1000);
			}
		}
		// Updates already queued still run to completion before the failure exception below is
		// raised.
		asyncTask.getExecutor().shutdown();
		while (!asyncTask.getExecutor().awaitTermination(
				DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS))
			;
		Printf.out(
				"finish setAcl command,totalNum=%d,filterFetchNum=%d,failNum=%d,Check log for more information",
				totalNum,filterFetchNum, failNum.longValue());
		if (retryTimes == MAX_RETRY_TIMES) {
			throw new Exception("failed to list objects, the rest of the objects keep their ACL");
		}
	}
	

	/**
	 * Same per-key update as in SetAclCommand, but it targets the listed bucketName instead of a
	 * separate destination bucket.
	 */
	class SetNewAclTask implements Runnable {

		private String key;

		SetNewAclTask(String key) {
			this.key = key;
		}

		@Override
		public void run() {
			try {
				ks3Client.putObjectACL(bucketName,key, acl);
			} catch (Exception e) {
				failNum.incrementAndGet();
				Printf.out("fail,%s", key);
				logger.error("set acl error,key={}", key, e);
			}
		}

	}

}
