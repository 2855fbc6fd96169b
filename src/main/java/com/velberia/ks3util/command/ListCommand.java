/*
 * Implements the "ls" command. With -b and no bucket it lists buckets through a request that adds
 * project IDs. Otherwise it pages through the objects under the bucket and prefix, using the last
 * key of each page as the next marker. Each object passes through the shared filter. Each one that
 * passes is added to the totals and can be written to the keys file and the presigned-URL file.
 * With -d it is also counted per first-level directory. Failed pages are retried up to a limit.
 * The per-directory table and the totals are printed even when listing fails.
 */
package com.velberia.ks3util.command;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.velberia.ks3util.command.console.ConsoleCommonPrint;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.StringUtils;
import com.velberia.ks3util.util.aws.AWSV4AuthAPI;
import com.velberia.ks3util.util.commandUtils.Prefix;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.Bucket;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.exception.Ks3ClientException;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.http.HttpMethod;
import com.ksyun.ks3.http.Request;
import com.ksyun.ks3.service.request.ListBucketsRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Command(name = "ls", description = "List ks3 object keys")
public class ListCommand extends Ks3InputBaseCommand {

	/**
	 * Limit on consecutive failed page requests before execute gives up.
	 */
	private static final int MAX_RETRY_TIMES = 3;
	private static Logger log = LoggerFactory.getLogger(ListCommand.class);

	@Option(title = "marker", name = "-m", description = "Marker")
	private String marker;

	@Option(title = "other", name = "-o", description = "Other meta")
	private boolean other;

	@Option(title = "urlSuffix", name = "-u", description = "url suffix")
	private File urlSuffix;

	@Option(title = "list bucket", name = "-b", description = "List All the bucket with this AK|SK")
	protected static boolean listBucket;

	@Option(title = "list bucket", name = {"-dir","-d"}, description = "List All the bucket with this AK|SK")
	private boolean isDir;

	private FileWriter writerUrl = null;
	private FileWriter writer = null;
	/**
	 * Directory summaries built by disposeNote, keyed by the directory name ending in "/".
	 */
	private HashMap<String, Ks3ObjectSummary> objectsDirMap = new HashMap<String, Ks3ObjectSummary>();
	/**
	 * Per-directory counts and sizes for -d, printed by printCurrentObject; the LinkedHashMap
	 * keeps directories in the order they first appear.
	 */
	private LinkedHashMap<String, Prefix> prefixHashMap = new LinkedHashMap<String, Prefix>(16);
	private long totalSize = 0;
	private long totalNum = 0;
	/**
	 * Static count and size of objects that duDir cannot place in a named directory.
	 */
	private static long otherObjectFileSize = 0;
	private static int otherObjectFileNum = 0;
	/**
	 * Objects rejected by the filter; printListObject subtracts this from listObjectsNum to report
	 * how many were written.
	 */
	private long fifterNum = 0;
	private long listObjectsNum = 0;

	private Date beginTime = new Date();
	private int retryTimes = 0;


	@Override
	protected void verifyParams() throws Exception {
		if (!listBucket){
			super.verifyParams();
			if (urlSuffix != null) {
				// Creates missing parent directories; both writers append, so repeated runs add to
				// existing files.
				FileUtils.forceMkdirParent(urlSuffix);
				writerUrl = new FileWriter(urlSuffix,true);
			}

			if (ks3Keys != null) {
				FileUtils.forceMkdirParent(ks3Keys);
				writer = new FileWriter(ks3Keys,true);
			}
		} else {
			log.info("【List】execute the list all bucket operation");
		}
	}


	@Override
	protected void execute() throws Exception {
		super.execute();
		// Lists buckets only when -b is given and no bucket was parsed; service and client errors
		// are printed, not thrown, so the command still reaches its finish message.
		if (StringUtils.isBlank(bucketName) && listBucket){
			try {
				List<Bucket> buckets = ks3Client.listBuckets(new ListBucketsIamRequest());
				ConsoleCommonPrint.print(buckets);
			} catch (Ks3ServiceException e) {
				Printf.out("【List】Fail to head the bucket,Please check your AK|SK");
				log.error("【List】Fail to head the bucket,Please check your AK|SK");
			} catch (Ks3ClientException e) {
				Printf.out("【List】Fail to head the bucket,Please check your AK|SK");
				log.error("【List】Fail to head the bucket,Please check your AK|SK");
			}
		} else {
			try {
				ListObjectsRequest request = new ListObjectsRequest(bucketName);
				// Asks for encoded keys in the response; the marker and prefix options narrow
				// where listing starts and which keys are returned.
				request.setEncodingType("utf-8");
				if (StringUtils.isNotEmpty(marker)) {
					request.setMarker(marker);
				}
				if (StringUtils.isNotEmpty(prefix)) {
					request.setPrefix(prefix);
				}

				ObjectListing objects;
				String lastKey = "";
				// retryTimes is reset after every successful truncated page, so MAX_RETRY_TIMES
				// limits only consecutive failures. After three failures in a row the command
				// fails, and the partial totals are still printed.
				while (retryTimes < MAX_RETRY_TIMES) {
					try {
						objects = ks3Client.listObjects(request);
						List<Ks3ObjectSummary> listObjects = objects.getObjectSummaries();
						if (listObjects != null) {
							for (int i = 0; i < listObjects.size(); i++) {
								Ks3ObjectSummary tmpobj = listObjects.get(i);

								checkFile(tmpobj);
								lastKey = tmpobj.getKey();

							}
							listObjectsNum = listObjectsNum + listObjects.size();
							// The progress line depends on the running total, not on page count:
							// with 1000-object pages it prints after every page, but with
							// 300-object pages it first prints at 3000.
							if (listObjectsNum != 0 && listObjectsNum % 1000 == 0) {
								Date currentTime = new Date();
								long delta = currentTime.getTime() - beginTime.getTime();
								System.out.println("【List】 TOTAL " + listObjectsNum +" cost "+delta+" ms");
								log.info("【List】 TOTAL {} object, cost {} ms",listObjectsNum,delta);
							}
						}
						if (objects.isTruncated()) {
							// The next page starts after the last key seen; a failed request keeps
							// the same marker, so the retry fetches the same page again.
							request.setMarker(lastKey);
							retryTimes = 0;
						} else {
							break;
						}
					} catch (Exception e) {
						log.error("list error,prefix={},marker={}", prefix, request.getMarker(), e);
						Printf.out("failed to list objects, check log for more information");
						retryTimes++;
						// No sleep after the final failure, because the loop is about to end.
						if (retryTimes != MAX_RETRY_TIMES) {
							Printf.out("retry after 1s");
							Thread.sleep(1000);
						}
					}

				}
				if (retryTimes == MAX_RETRY_TIMES) {
					throw new Exception("failed to list objects, the totals are incomplete");
				}
			} finally {
				// Runs on both success and failure, so the keys file is closed and the partial
				// per-directory and total figures are still printed before any exception leaves
				// the method.
				IOUtils.closeQuietly(writer);
				IOUtils.closeQuietly(writerUrl);

				ConsoleCommonPrint.printCurrentObject(prefixHashMap, otherObjectFileNum, StringUtils.getSize(otherObjectFileSize));

				System.out.println("total num " + totalNum + " 个");
				System.out.println("total size " + totalSize
						+ " Bytes, " + StringUtils.getSize(totalSize));

			}
			if (ks3Keys != null) {
				Printf.out("keys file write to %s",ks3Keys.getCanonicalPath());
			}
		}

		Printf.out("finish ls command");
	}

	private void checkFile(Ks3ObjectSummary tmpobj) throws IOException {
		// A false result counts the object in fifterNum and skips all output and totals for it.
		boolean canDel = FileFilter.getInstance().filter(tmpobj);
		if (!canDel) {
			log.info("file:" + tmpobj
					+ "list failed , it doesn't match filter,ingore write :" + tmpobj);
			fifterNum++;
		}else {


			totalSize += tmpobj.getSize();
			totalNum ++;
			if (ks3Keys != null) {

				// With -o each line holds key, ETag, size and last-modified time, separated by
				// AppContext.metaSeparator; otherwise it holds only the key.
				if (other){
					writer.write(String.format("%s%s%s%s%s%s%s%s", tmpobj.getKey(),
							AppContext.metaSeparator, tmpobj.getETag(),
							AppContext.metaSeparator, tmpobj.getSize(),
							AppContext.metaSeparator, tmpobj.getLastModified(), AppContext.lineSeparator));
				}else {
					writer.write(String.format("%s%s",
							tmpobj.getKey(), AppContext.lineSeparator));
				}

			}
			if (urlSuffix != null) {
				// Gives a presigned URL for each object that passed the filter, with an expiry
				// argument of 86400; the URL writer is flushed after each line.
				String temUrl = ks3Client.generatePresignedUrl(bucketName, tmpobj.getKey(), 86400);
				writerUrl.write(String.format("%s%s", temUrl, AppContext.lineSeparator));
				writerUrl.flush();
			}
			if(isDir){
				duDir(tmpobj);
			}

		}
	}

	/**
	 * Adds the object's size to a summary entry in objectsDirMap that stands for its directory,
	 * and moves that entry's last-modified time forward to the newest child. A new entry is
	 * created only when the computed key contains exactly one "/".
	 */
	private void disposeNote(Ks3ObjectSummary tmpobj) {
		String tmpobjKey = tmpobj.getKey();
		String parentObjectKey="";
		if(prefix != null){
			int beginIndex = tmpobjKey.indexOf("/") + 1;
			int endIndex = tmpobjKey.length() - 1;
			parentObjectKey = tmpobj.getKey().substring(beginIndex, endIndex);
		}
		if (tmpobj.getSize()==0){
			parentObjectKey = parentObjectKey +"/";
		}
		int lineSepCount = StringUtils.containsStringCount(parentObjectKey, "/");
		if (lineSepCount == 1) {
			parentObjectKey = parentObjectKey.substring(0,parentObjectKey.indexOf("/")) + "/";
			if (!objectsDirMap.containsKey(parentObjectKey) && ! parentObjectKey.isEmpty()) {
				Ks3ObjectSummary parentObject = new Ks3ObjectSummary();
				parentObject.setKey(parentObjectKey);
				parentObject.setSize(0);
				parentObject.setStorageClass(tmpobj.getStorageClass());
				parentObject.setLastModified(tmpobj.getLastModified());
				objectsDirMap.put(parentObjectKey, parentObject);
			}
		}
		Ks3ObjectSummary parentObject = objectsDirMap.get(parentObjectKey);

		if (parentObject != null) {

			parentObject.setSize(parentObject.getSize() + tmpobj.getSize());
			if (parentObject.getLastModified().before(tmpobj.getLastModified())) {
				parentObject.setLastModified(tmpobj.getLastModified());
			}
		}

	}


	private long getKs3DirSize(Ks3ObjectSummary tmpobj) {
        return 0;
    }


	/**
	 * The message is picked by which of the include and exclude patterns are set; all four
	 * variants report listObjectsNum minus fifterNum as the count written.
	 */
	private void printListObject() {
		Date currentTime = new Date();
		long delta = currentTime.getTime() - beginTime.getTime();

		if(StringUtils.isBlank(include)&& StringUtils.isBlank(exclude)){


			Printf.out("In total %d objects, success write %d obj, cost %d ms", listObjectsNum,
					listObjectsNum - fifterNum,delta);

		}else if(!StringUtils.isBlank(include) && !StringUtils.isBlank(exclude)){

			Printf.out("In total %d objects, success write %d obj,  cost %d ms ,include filter \"%s\" matches %d objects ,exclude filter \"%s\" matches %d objects", listObjectsNum,
					listObjectsNum - fifterNum,delta,include,listObjectsNum-fifterNum,exclude,fifterNum);
		}else if(!StringUtils.isBlank(include) && StringUtils.isBlank(exclude)){


			Printf.out("In total %d objects, success write %d obj, cost %d ms ,include filter \"%s\" matches %d objects ", listObjectsNum,
					listObjectsNum - fifterNum,delta,include,listObjectsNum-fifterNum);

		}else if(!StringUtils.isBlank(exclude) && StringUtils.isBlank(include)){
			Printf.out("In total %d objects, success write %d obj, cost %d ms ,exclude filter \"%s\" matches %d objects", listObjectsNum,
					listObjectsNum - fifterNum,delta,exclude,fifterNum);
		}
	}

	/**
	 * 统计以prefix为单位的目录信息
	 */
	private void duDir(Ks3ObjectSummary tempObject) {

		String objectKeyDir = null;
		if (StringUtils.isNotEmpty(prefix) && prefix != null) {
			// Reassigns the shared static prefix; the list request built in execute already holds
			// the earlier value. The "/" that follows the prefix, if any, is skipped.
			prefix=StringUtils.deleteSlashFromEnd(prefix);
			// Example: prefix "photos" and key "photos/2020/a.jpg" give suffix "2020/a.jpg" and
			// directory "2020"; key "photos/a.jpg" has no further "/" and goes under
			// OTHERS_PREFIX.
			String suffix = StringUtils.removeStart(tempObject.getKey().substring(tempObject.getKey().indexOf(prefix) + prefix.length()), "/");
			int index = suffix.indexOf("/");
			if (index >= 0){
				objectKeyDir = suffix.substring(0, index);
			} else {
				objectKeyDir = DefineConstant.OTHERS_PREFIX;
			}
		} else {
			// Without a prefix, the first path segment is the directory; a key starting with "/"
			// yields an empty name and is counted in the static other totals.
			int index = tempObject.getKey().indexOf("/");
			if (index >= 0) {
				objectKeyDir = tempObject.getKey().substring(0, index);
			} else {
				objectKeyDir = DefineConstant.OTHERS_PREFIX;
			}
		}

		if (objectKeyDir == null || objectKeyDir.isEmpty()){
			otherObjectFileSize += tempObject.getSize();
			otherObjectFileNum ++;
		}else{
			Prefix prefix1 = prefixHashMap.get(objectKeyDir);
			if (prefix1 == null) {
				prefix1 = new Prefix(objectKeyDir,1,tempObject.getSize());
			}
			// When the directory is already in the map, prefix1 is the stored object, so its count
			// and size each grow by this object's share.
			if (prefixHashMap.containsKey(objectKeyDir)) {
				prefix1.setContainsNum(prefixHashMap.get(objectKeyDir).getContainsNum() + 1);
				prefix1.setTotalSize(prefixHashMap.get(objectKeyDir).getTotalSize() + tempObject.getSize());
			}

			// The object whose key is the prefix plus "/" is counted, but it does not store or
			// update a map entry.
			if (!tempObject.getKey().equals(prefix + "/")) {
				prefixHashMap.put(objectKeyDir, prefix1);
			}
		}
	}

	static class ListBucketsIamRequest extends ListBucketsRequest{

		@Override
		public void validateParams() throws IllegalArgumentException {

		}

		@Override
		public void buildRequest(Request req) {
			try {
				// Adds a projectIds query parameter when the lookup returns a non-blank value; a
				// failed lookup is printed and logged, and the finally step still makes the
				// request a GET.
				String projectIds = AWSV4AuthAPI.getProjectList();
				if (StringUtils.isNotBlank(projectIds)) {
					req.addQueryParam("projectIds",projectIds);
				}else {
					log.info("getProjectList  projectIds:"+projectIds);
				}
			} catch (Exception e) {
				Printf.out("获取Bucket失败", e.getMessage());
				log.error("getProjectList  fail"+e.getMessage());
			}finally {
				req.setMethod(HttpMethod.GET);
			}
		}
	}
}
