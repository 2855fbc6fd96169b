/*
 * Implements the "ls" command, which either lists the buckets visible to the configured
 * credentials or pages through one bucket's objects. For each object that passes the shared
 * FileFilter, it adds to count and size totals and can also write a key line, a presigned URL and
 * a per-directory summary. verifyParams opens the output writers in append mode before execute
 * runs. execute pages with a marker and a retry counter and calls checkFile for each object, and
 * checkFile calls duDir in directory mode. The finally block closes the writers and prints totals
 * even when listing fails.
 */
package com.velberia.ks3util.command.ls;

import com.github.rvesse.airline.annotations.Command;
import com.github.rvesse.airline.annotations.Option;
import com.velberia.ks3util.command.base.Ks3InputBaseCommand;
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
	 * Used as the marker of the first listing request only; each later page replaces it with the
	 * last key seen.
	 */
	@Option(title = "marker", name = { "-m" }, description = "Marker")
	private String marker;

	/**
	 * With -o each key line also carries ETag, size and last-modified time, joined by
	 * AppContext.metaSeparator.
	 */
	@Option(title = "other", name = { "-o" }, description = "Other meta")
	private boolean other;

	/**
	 * Receives one presigned URL per matching object, valid for 86400 seconds (24 hours).
	 */
	@Option(title = "urlSuffix", name = { "-u" }, description = "url suffix")
	private File urlSuffix;

	/**
	 * When set, verifyParams skips the base checks and does not open either writer.
	 */
	@Option(title = "list bucket", name = { "-b" }, description = "List All the bucket with this AK|SK")
	public static boolean listBucket;

	@Option(title = "list bucket", name = { "-dir", "-d" }, description = "List All the bucket with this AK|SK")
	private boolean isDir;

	/**
	 * Opened in append mode by verifyParams, so earlier file content is kept; stays null when its
	 * option is absent.
	 */
	private FileWriter writerUrl = null;

	private FileWriter writer = null;

	/**
	 * Filled only by disposeNote, keyed by directory keys ending in "/".
	 */
	private HashMap<String, Ks3ObjectSummary> objectsDirMap = new HashMap<String, Ks3ObjectSummary>();
	/**
	 * Insertion order keeps the printed directory summaries in first-seen order.
	 */
	private LinkedHashMap<String, Prefix> prefixHashMap = new LinkedHashMap<String, Prefix>(16);
	/**
	 * Totals include only objects that pass the filter.
	 */
	private long totalSize = 0;
	private long totalNum = 0;

	/**
	 * Static, so the count and size of objects with no derivable directory are shared by every
	 * instance in the JVM.
	 */
	private static long otherObjectFileSize = 0;
	private static int otherObjectFileNum = 0;

	/**
	 * Objects rejected by the filter; listObjectsNum minus this gives the written count.
	 */
	private long fifterNum = 0;

	/**
	 * Every listed object, filtered or not; drives the progress line.
	 */
	private long listObjectsNum = 0;

	private Date beginTime = new Date();
	private int retryTimes = 0;
	private static final int MAX_RETRY_TIMES = 3;
	private static Logger log = LoggerFactory.getLogger(ListCommand.class);

	@Override
	protected void verifyParams() throws Exception {

		// 不是列出bucket的操作，必须指定bucketName
		if (!listBucket) {
			super.verifyParams();
			if (urlSuffix != null) {
				FileUtils.forceMkdirParent(urlSuffix);
				writerUrl = new FileWriter(urlSuffix, true);
			}
			if (ks3Keys != null) {
				FileUtils.forceMkdirParent(ks3Keys);
				writer = new FileWriter(ks3Keys, true);
			}
		} else
			log.info("【List】execute the list all bucket operation");

	}

	@Override
	protected void execute() throws Exception {
		super.execute();
		// Bucket listing needs both -b and no bucket name; with -b and a bucket name, the object
		// branch below runs instead.
		if (StringUtils.isBlank(bucketName) && listBucket) {
			List<Bucket> buckets;
			try {
				// The subclass adds the projectIds query parameter to this request.
				buckets = ks3Client.listBuckets(new ListBucketsIamRequest());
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
				request.setEncodingType("utf-8");
				if (StringUtils.isNotEmpty(marker)) {
					request.setMarker(marker);
				}
				if (StringUtils.isNotEmpty(prefix)) {
					request.setPrefix(prefix);
				}
				// Carries the last key seen across pages and becomes the next marker when a page
				// is truncated.
				String last_key = "";
				// The retry counter only resets after a truncated page succeeds, so three
				// consecutive failures on the same marker end the loop, and the command fails
				// after the partial results are printed.
				while (retryTimes < MAX_RETRY_TIMES) {
					try {
						ObjectListing objects = ks3Client.listObjects(request);
						List<Ks3ObjectSummary> list_objects = objects.getObjectSummaries();
						if (null != list_objects) {
							for (int i = 0; i < list_objects.size(); i++) {
								Ks3ObjectSummary tmpobj = list_objects.get(i);
								checkFile(tmpobj);
								last_key = tmpobj.getKey();
							}
							listObjectsNum += list_objects.size();
							// Prints only when the running total lands exactly on a multiple of
							// 1000: pages of 1000 print at 1000 and 2000, but pages of 500 then
							// 1000 reach 1500 and print nothing.
							if (listObjectsNum != 0 && listObjectsNum % 1000 == 0) {
								Date currentTime = new Date();
								long delta = currentTime.getTime() - beginTime.getTime();
								System.out.println("【List】 TOTAL " + listObjectsNum + " cost " + delta + " ms");
								log.info("【List】 TOTAL {} object, cost {} ms", listObjectsNum, delta);
							}
						}
						if (objects.isTruncated()) {
							// If a truncated page had no summaries, last_key still holds the
							// previous page's last key.
							request.setMarker(last_key);
							retryTimes = 0;
						} else {
							break;
						}
					} catch (Exception e) {
						log.error("list error,prefix={},marker={}", prefix, request.getMarker(), e);
						Printf.out("failed to list objects, check log for more information");
						retryTimes++;
						// No sleep follows the final failure, because the loop ends right after
						// it.
						if (retryTimes != MAX_RETRY_TIMES) {
							Printf.out("retry after 1s");
							Thread.sleep(1000);
						}
					}
				}
				// Equality can come only from the third failure; a normal break leaves the counter
				// below the limit.
				if (retryTimes == MAX_RETRY_TIMES) {
					throw new Exception("failed to list objects, the totals are incomplete");
				}
			} finally {
				IOUtils.closeQuietly(writer);
				IOUtils.closeQuietly(writerUrl);

				ConsoleCommonPrint.printCurrentObject(prefixHashMap, otherObjectFileNum,
						StringUtils.getSize(otherObjectFileSize));
				System.out.println("total num " + totalNum + " 个");
				System.out.println("total size " + totalSize + " Bytes, " + StringUtils.getSize(totalSize));
			}

			// Reached only when listing finished without the exception above.
			if (ks3Keys != null) {
				Printf.out("keys file write to %s", ks3Keys.getCanonicalPath());
			}
		}
		Printf.out("finish ls command");
	}

	/**
	 * Asks the FileFilter singleton about each object; a rejected object only increments
	 * fifterNum, while an accepted one updates the totals and then goes to each enabled output in
	 * turn.
	 */
	private void checkFile(Ks3ObjectSummary tmpobj) throws IOException {
		boolean canDel = FileFilter.getInstance().filter(tmpobj);
		if (!canDel) {
			log.info("file:" + tmpobj + "list failed , it doesn't match filter,ingore write :" + tmpobj);
			fifterNum++;
		} else {// 正常逻辑
			totalSize += tmpobj.getSize();
			totalNum += 1;
			if (ks3Keys != null) {
				if (other) {
					writer.write(String.format("%s%s%s%s%s%s%s%s", tmpobj.getKey(), AppContext.metaSeparator,
							tmpobj.getETag(), AppContext.metaSeparator, tmpobj.getSize(), AppContext.metaSeparator,
							tmpobj.getLastModified(), AppContext.lineSeparator));
				} else {
					// Plain mode writes the key with a leading "/" and one key per line.
					writer.write(String.format("/%s%s", tmpobj.getKey(), AppContext.lineSeparator));
				}
			}
			if (urlSuffix != null) {
				String temUrl = ks3Client.generatePresignedUrl(bucketName, tmpobj.getKey(), 60 * 60 * 24);
				writerUrl.write(String.format("%s%s", temUrl, AppContext.lineSeparator));
				// Flushed after each URL, so the lines written so far survive a later failure.
				writerUrl.flush();
			}
			if (isDir) {
				duDir(tmpobj);
			}
		}
	}

	/**
	 * 按父目录汇总对象的大小和最后修改时间
	 *
	 * @param tmpobj
	 */
	private void disposeNote(Ks3ObjectSummary tmpobj) {
		String tmpobjKey = tmpobj.getKey();
		String parentObjectKey = "";

		if (prefix != null) {
			int beginIndex = tmpobjKey.indexOf("/") + 1;
			int endIndex = tmpobjKey.length() - 1;
			parentObjectKey = tmpobj.getKey().substring(beginIndex, endIndex);
		}
		// 如果这个对象的大小为0，当做目录处理
		if (tmpobj.getSize() == 0) {
			parentObjectKey = parentObjectKey + "/";
		}
		// Only keys with exactly one slash can create an entry; the others only add to an entry
		// that already exists.
		int lineSepCount = StringUtils.containsStringCount(parentObjectKey, "/");
		if (lineSepCount == 1) {
			parentObjectKey = parentObjectKey.substring(0, parentObjectKey.indexOf("/")) + "/";
			if (!objectsDirMap.containsKey(parentObjectKey) && !parentObjectKey.isEmpty()) {
				Ks3ObjectSummary parentObject = new Ks3ObjectSummary();
				parentObject.setKey(parentObjectKey);
				parentObject.setSize(0);
				parentObject.setStorageClass(tmpobj.getStorageClass());
				parentObject.setLastModified(tmpobj.getLastModified());
				objectsDirMap.put(parentObjectKey, parentObject);
			}
		}
		// Adds the object's size to the entry and keeps the later of the two modification times;
		// an object with no matching entry is ignored.
		Ks3ObjectSummary parentObject = objectsDirMap.get(parentObjectKey);
		if (parentObject != null) {
			parentObject.setSize(parentObject.getSize() + tmpobj.getSize());
			// 这里当文件的修改时间大于该目录当修改时间时才更改
			if (parentObject.getLastModified().before(tmpobj.getLastModified())) {
				parentObject.setLastModified(tmpobj.getLastModified());
			}
		}
	}

	private long getKs3DirSize(Ks3ObjectSummary tmpobj) {

		return 0;
	}

	/**
	 * 打印列举的统计结果
	 */
	private void printListObject() {
		Date currentTime = new Date();
		long delta = currentTime.getTime() - beginTime.getTime();
		// 不带过滤条件的逻辑

		if (StringUtils.isBlank(include) && StringUtils.isBlank(exclude)) {
			Printf.out("In total %d objects, success write %d obj, cost %d ms", listObjectsNum,
					listObjectsNum - fifterNum, delta);
		}

		// include 和exclude
		else if (!StringUtils.isBlank(include) && !StringUtils.isBlank(exclude)) {
			Printf.out(
					"In total %d objects, success write %d obj,  cost %d ms ,include filter \"%s\" matches %d objects ,exclude filter \"%s\" matches %d objects",
					listObjectsNum, listObjectsNum - fifterNum, delta, include, listObjectsNum - fifterNum,
					exclude, fifterNum);
		}

		// 只有include 没有exclude
		else if (!StringUtils.isBlank(include) && StringUtils.isBlank(exclude)) {
			Printf.out("In total %d objects, success write %d obj, cost %d ms ,include filter \"%s\" matches %d objects ",
					listObjectsNum, listObjectsNum - fifterNum, delta, include,
					listObjectsNum - fifterNum);
		}

		// 只有exclude 没有inlcude
		else if (!StringUtils.isBlank(exclude) && StringUtils.isBlank(include)) {
			Printf.out(
					"In total %d objects, success write %d obj, cost %d ms ,exclude filter \"%s\" matches %d objects",
					listObjectsNum, (listObjectsNum - fifterNum), delta, exclude, fifterNum);
		}
	}

	/**
	 * Example with prefix "logs/": the field is trimmed to "logs", key "logs/app/x.log" gives
	 * "app", and "logs/x.log" or "logs/" gives OTHERS_PREFIX because no slash remains.
	 */
	private void duDir(Ks3ObjectSummary tempObject) {
		String objectKeyDir = null;
		if (StringUtils.isNotEmpty(prefix) && null != prefix) {
			// This assigns the trimmed value back to the field, so later calls and the check at
			// the end compare against "logs", not "logs/".
			prefix = StringUtils.deleteSlashFromEnd(prefix);

			// The rest of the key after the prefix, without its leading slash; a key equal to the
			// prefix leaves an empty rest.
			String suffix = StringUtils.removeStart(tempObject.getKey().substring(tempObject.getKey().indexOf(prefix) + prefix.length()), "/");
			int index = suffix.indexOf("/");
			if (index >= 0) {
				objectKeyDir = suffix.substring(0, index);
			} else {
				objectKeyDir = DefineConstant.OTHERS_PREFIX;
			}
		} else {
			int index = tempObject.getKey().indexOf("/");
			if (index >= 0) {
				objectKeyDir = tempObject.getKey().substring(0, index);
			} else {
				objectKeyDir = DefineConstant.OTHERS_PREFIX;
			}
		}
		// An empty name arises when the remaining key starts with "/", such as key "/a" with no
		// prefix; that object counts toward the no-directory totals.
		if (objectKeyDir != null && !objectKeyDir.isEmpty()) {
			Prefix prefix = prefixHashMap.get(objectKeyDir);
			if (prefix == null) {
				// A new entry starts with count 1 and this object's size; an existing entry is the
				// same instance and is updated in place below.
				prefix = new Prefix(objectKeyDir, 1, tempObject.getSize());
			}
			if (prefixHashMap.containsKey(objectKeyDir)) {
				prefix.setContainsNum(prefixHashMap.get(objectKeyDir).getContainsNum() + 1);
				prefix.setTotalSize(prefixHashMap.get(objectKeyDir).getTotalSize() + tempObject.getSize());
			}
			// The local variable shadows the field, so this.prefix is needed; an object whose key
			// equals the prefix plus "/" is not stored.
			if (!tempObject.getKey().equals(this.prefix + "/")) {
				prefixHashMap.put(objectKeyDir, prefix);
			}
		} else {
			otherObjectFileSize += tempObject.getSize();
			otherObjectFileNum++;
		}

	}

	/**
	 * Bucket-list request whose validateParams performs no checks. buildRequest adds the project
	 * ids returned by AWSV4AuthAPI.getProjectList as the projectIds query parameter when they are
	 * not blank. A failure is only logged, and the finally block sets GET in every case.
	 */
	static class ListBucketsIamRequest extends ListBucketsRequest {

		@Override
		public void validateParams() throws IllegalArgumentException {

		}

		/**
		 * 在列举bucket的请求中附加项目列表参数
		 * @param request
		 */
		@Override
		public void buildRequest(Request request) {
			try {
				String projectIds = AWSV4AuthAPI.getProjectList();
				if (StringUtils.isNotBlank(projectIds)) {
					request.addQueryParam("projectIds", projectIds);
				} else {
					log.info("getProjectList  projectIds:"+projectIds);
				}
			} catch (Exception e) {
				Printf.out("getProjectList  fail",e.getMessage());
				log.error("getProjectList  fail"+e.getMessage());
			} finally {
				request.setMethod(HttpMethod.GET);
			}
		}
	}
}
