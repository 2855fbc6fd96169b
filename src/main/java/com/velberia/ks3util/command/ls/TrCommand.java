/*
 * Implements the "toUrl" command, which pages through a bucket's listing under an optional prefix.
 * For each non-empty object that passes the shared FileFilter, it writes an unsigned URL built
 * from the bucket, the endpoint and the URL-encoded key into the -u file. verifyParams must run
 * first to open that file in append mode. execute loops over pages with a marker and a retry
 * counter, closes the writer, and then fails if the retries ran out.
 */
package com.velberia.ks3util.command.ls;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.github.rvesse.airline.annotations.restrictions.Required;
import com.velberia.ks3util.command.base.Ks3InputBaseCommand;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.service.request.ListObjectsRequest;
import com.ksyun.ks3.utils.HttpUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "toUrl", description = "get urls")
public class TrCommand extends Ks3InputBaseCommand {

	private Logger logger = LoggerFactory.getLogger(TrCommand.class);

	@Option(title = "urlSuffix", name = { "-u" }, description = "url suffix")
	@Required
	private File urlSuffix;

	@Option(title = "match include", name = { "-include" }, description = "Contains object matching patterns")
	private String include;

	@Option(title = "match not included", name = { "-exclude" }, description = "Object matching patterns are not included")
	private String exclude;

	@Option(title = "Time Range", name = { "-T" }, description = "Contains object in Which Time range")
	private String timeRange;

	@Option(title = "expiration", name = { "-e" }, description = "expiration")
	private int expiration;

	/**
	 * totalNum counts every listed object; filterFetchNum counts objects rejected by the filter or
	 * of zero size.
	 */
	private long totalNum = 0;
	private long filterFetchNum = 0;

	private FileWriter writer = null;
	private int retryTimes = 0;
	private static final int MAX_RETRY_TIMES = 3;

	/**
	 * Any IOException from creating the parent directory or opening the file becomes a message
	 * that points to -u.
	 */
	@Override
	protected void verifyParams() throws Exception {
		super.verifyParams();
		try {
			FileUtils.forceMkdirParent(urlSuffix);
			writer = new FileWriter(urlSuffix, true);
		} catch (IOException e) {
			throw new Exception("please check -u");
		}
	}

	@Override
	protected void execute() throws Exception {
		super.execute();
		Date beginTime = new Date();
		String last_key = "";
		ListObjectsRequest request = new ListObjectsRequest(bucketName);
		if (StringUtils.isNotEmpty(prefix)) {
			request.setPrefix(prefix);
		}
		// retryTimes is reset after every successful page, so only three failures in a row end the
		// listing, and then the command fails.
		while (retryTimes < MAX_RETRY_TIMES) {
			try {
				ObjectListing objects = ks3Client.listObjects(request);
				List<Ks3ObjectSummary> list_objects = objects.getObjectSummaries();
				if (null != list_objects) {
					for (int i = 0; i < list_objects.size(); i++) {
						totalNum += 1;
						Ks3ObjectSummary tmpobj = list_objects.get(i);
						String tempKey = tmpobj.getKey();
						boolean canDel = FileFilter.getInstance().filter(tmpobj);
						// Zero-byte objects count as filtered even when the filter accepts them.
						if (!canDel || tmpobj.getSize() == 0) {
							filterFetchNum += 1;
							logger.info("file:" + tempKey + "translate failed because it doesn't match filter");
						} else {// 正常逻辑
							if (expiration == 0) {
								expiration = 60 * 60 * 24;
							}
							// 生成 Url
							String temUrl = "http://"+bucketName+"."+ks3Client.getKs3config().getEndpoint()+"/"+ HttpUtils.urlEncode(tempKey, true);
							// 写入 Url
							writer.write(String.format("%s%s", temUrl, AppContext.lineSeparator));
							writer.flush();
							// The check sits in the accepted branch, so nothing prints when the
							// thousandth listed object is filtered.
							if (totalNum % 1000 == 0) {
								Date currentTime = new Date();
								long delta = currentTime.getTime() - beginTime.getTime();
								Printf.out("find %d object, ,filter fetch %d, cost %d ms", totalNum, filterFetchNum, delta);
								logger.info("find {} object,filter fetch {}, cost {} ms", totalNum, filterFetchNum,
										delta);
							}
						}
						// Updated for filtered objects too, so the next marker moves past them.
						last_key = tmpobj.getKey();
					}
				}
				if (objects.isTruncated()) {// 还有未列举的对象，从最后一个key继续
					request.setMarker(last_key);
					retryTimes = 0;
				} else {
					break;
				}
			} catch (Exception e) {
				logger.error("translate error,can't list the keys,prefix={}", prefix, e);
				Printf.out("failed to translate objects, check log for more information");
				retryTimes++;
				if (retryTimes != MAX_RETRY_TIMES) {
					Printf.out("retry after 1s");
					Thread.sleep(1000);
				}
			}
		}
		// Closed before the possible throw, so the URL lines already written stay in the file.
		IOUtils.closeQuietly(writer);
		if (retryTimes == MAX_RETRY_TIMES) {
			throw new Exception("failed to translate objects, the url file is incomplete");
		}

		Date now = new Date();
		long cost = now.getTime() - beginTime.getTime();
		// Example: 2500 listed with 300 filtered gives 2200 translated.
		long success = totalNum - filterFetchNum;
		Printf.out("finish tr commond,find " + totalNum + " object, translate " + success + " object,cost " + cost
				+ " ms");
	}

}
