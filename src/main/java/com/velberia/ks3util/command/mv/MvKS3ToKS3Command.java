/*
 * Moves objects from a source KS3 bucket to a destination bucket, deleting each source object once
 * its copy has been written. executeCopy prepares the destination client and worker pool, lists
 * the source prefix page by page, filters keys and submits one MoveTask per key. Each task skips
 * objects the update rule treats as already present. It uses a server-side copy when both buckets
 * share a region, and otherwise streams the object, in ranged multipart uploads for large files.
 * Failed keys and failed part ranges are written to files, and a later run reads the parts file
 * back into failPartMap so an interrupted upload resumes under its old upload ID.
 */
package com.velberia.ks3util.command.mv;

import com.velberia.ks3util.asyn.AsyncTask;
import com.velberia.ks3util.command.base.Ks3InputBaseCommand;
import com.velberia.ks3util.constant.AppContext;
import com.velberia.ks3util.constant.ContextConfigParse;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.StringUtils;
import com.velberia.ks3util.util.ToUploadPart;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.CannedAccessControlList;
import com.ksyun.ks3.dto.CopyResult;
import com.ksyun.ks3.dto.CreateBucketConfiguration;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ListPartsResult;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.dto.ObjectMetadata;
import com.ksyun.ks3.dto.Part;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.dto.PutObjectResult;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.exception.serviceside.NoSuchBucketException;
import com.ksyun.ks3.http.HttpClientConfig;
import com.ksyun.ks3.http.WebServiceRequestConfig;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.Ks3ClientConfig;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.CopyObjectRequest;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.Ks3WebServiceRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;
import com.ksyun.ks3.service.request.ListPartsRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Singleton command; its clients, counters, failPartMap and isSingleFile are shared by every
 * MoveTask and MultiPartTask it starts.
 */
public class MvKS3ToKS3Command extends MVCommand {
	/**
	 * Returns the single instance from the holder class, which the JVM initializes lazily and only
	 * once, on first access.
	 */
	public static MvKS3ToKS3Command getInstance() {
		return CopyInstance.INSTANCE;
	}

	private static class CopyInstance {
		private static final MvKS3ToKS3Command INSTANCE = new MvKS3ToKS3Command();
	}

	/**
	 * Set in executeCopy before any task is submitted and only read by MoveTask afterwards; true
	 * selects the server-side copy path.
	 */
	private boolean isSameRegion = true;

	/**
	 * 跨桶复制文件
	 * 
	 * @throws Exception
	 */
	void executeCopy() throws Exception {

		System.out.println("剪切");

		// The same config file is parsed again in initDstKs3Client to read destination and
		// thread-pool settings.
		File resFile = new File(Ks3InputBaseCommand.configPath);

		// 校验迁移目的传入参数
		verifyDstParam();

		// 初始化目的KS3_CLIENT
		destKs3Client = initDstKs3Client(resFile);

		// 检查目标bucket是否存在
		if (!bucketExists(destKs3Client, destBucketName)) {
			logger.error("【Move】 destBucket " + destBucketName + " doesn't exist");
			System.out.println("【Move】 destBucket " + destBucketName + "  doesn't exist");
			throw new NoSuchBucketException();
		}
		// 判断前缀是文件还是目录
		checkIsSingleFile();

		// 判断是否同一地域
		isSameRegion = isSameRegion(ks3Client, destKs3Client, bucketName, destBucketName);

		// Used only for the elapsed time in the progress line printed every 1000 keys.
		Date beginTime = new Date();

		// Must run before any MoveTask is submitted, because mutliUpload reads failPartMap to
		// decide whether to resume an upload.
		buildFailPartMap();

		BufferedReader bufferedReader = null;

		// Holds the last key seen on the current page; it becomes the marker for the next listing
		// request.
		String lastKey = "";
		ListObjectsRequest request = new ListObjectsRequest(bucketName);
		if (StringUtils.isNotEmpty(prefix)) {
			request.setPrefix(prefix);
		}

		ObjectListing objects = null;
		Ks3ObjectSummary temObj = null;

		try {
			while (true) {

				objects = ks3Client.listObjects(request);
				List<Ks3ObjectSummary> listObjects = objects.getObjectSummaries();

				if (listObjects != null && listObjects.size() != 0) {
					for (int i = 0; i < listObjects.size(); i++) {
						// lineNum counts every listed key, filtered or not, so it is the "total"
						// in all progress lines.
						lineNum++;
						temObj = listObjects.get(i);
						String tempKey = temObj.getKey();

						boolean canGet = FileFilter.getInstance().filter(temObj);
						if (!canGet) {
							filterFetchNum++;
							log.info("【Move】 FILTERED :" + tempKey);
							System.out.println("【Copy】 FILTERED :" + tempKey + "【filtered:" + filterFetchNum + "/total:" + lineNum + "】");
						} else {
							// Tasks run on the pool built in initDstKs3Client; the listing thread
							// does not wait for them.
							asyncTask.getExecutor().submit(new MoveTask(tempKey));
						}

						// For example, after the 3000th listed key a line with the counts so far
						// and the elapsed milliseconds is printed.
						if (lineNum % 1000 == 0) {
							Date currentTime = new Date();
							long delta = currentTime.getTime() - beginTime.getTime();
							System.out.println("【Copy】 TOTAL " + lineNum + " ,FILTERED " + filterFetchNum + "SUCCESS" + totalSuccessNum + "  cost " + delta + " ms");
							log.info("【Move】 TOTAL {} object,FILTERED {}  cost {} ms", lineNum, filterFetchNum, delta);
						}
						lastKey = tempKey;
						// A single-file prefix names exactly one object, so the rest of the page
						// is not processed.
						if (isSingleFile) {
							break;
						}

					}
				}
				// A truncated listing means more keys remain; setting the marker to the page's
				// last key makes the next request start right after it.
				if (objects.isTruncated()) {
					request.setMarker(lastKey);
				} else {
					break;
				}
			}
		} catch (Exception e) {

			throw e;
		} finally {
			IOUtils.closeQuietly(bufferedReader);
			// shutdown lets already queued MoveTasks run while accepting no new ones; the wait is
			// capped at one minute before the totals are printed.
			asyncTask.getExecutor().shutdown();
			asyncTask.getExecutor().awaitTermination(1, TimeUnit.MINUTES);
			Printf.out("【Move】 DONE,totalKeys=%d,SuccessTotalNum=%d,filterFetchNum=%d,repeatNum=%d,failedNum=%d", lineNum, totalSuccessNum, filterFetchNum, repeatNum, failNum.longValue());

		}

	}

	/**
	 * Parses the config file into a fresh AppContext, builds HTTP and client settings for the
	 * destination endpoint and keys, and creates asyncTask; it must run before the listing loop
	 * because MoveTasks are submitted to that pool.
	 */
	private Ks3Client initDstKs3Client(File resFile) throws InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {
		ContextConfigParse<AppContext> configParse = new ContextConfigParse<AppContext>();
		AppContext appContext = configParse.parse(AppContext.class, resFile);
		postContext(appContext);
		HttpClientConfig httpConfig = new HttpClientConfig();
		httpConfig.setConnectionTimeOut(context.getHttpConnTimeout());
		httpConfig.setSocketTimeOut(context.getHttpSoTimeout());
		httpConfig.setMaxConnections(context.getHttpMaxConnects());
		Ks3ClientConfig config = new Ks3ClientConfig();
		// valueOf throws IllegalArgumentException if the configured protocol does not match an
		// enum constant name.
		config.setProtocol(Ks3ClientConfig.PROTOCOL.valueOf(context.getProtocol()));
		config.setEndpoint(context.getKs3DestEndpoint());
		config.setDomainMode(context.isDomainMode());
		config.setHttpClientConfig(httpConfig);
		asyncTask = new AsyncTask(appContext.getAsyncQueueSize(), appContext.getAsyncCoreThreads(), appContext.getAsyncMaxThreads());
		return new Ks3Client(context.getKs3DestAk(), context.getKs3DestSk(), config);
	}

	/**
	 * 根据fail_parts文件构建 失败的分片map等
	 * 
	 * @throws Exception
	 */
	private void buildFailPartMap() throws Exception {
		BufferedReader br = null;
		// With no parts file configured, no upload is resumed and failPartMap is left as it was.
		if (ks3Parts == null) {
			return;
		}
		try {
			br = new BufferedReader(new InputStreamReader(new FileInputStream(ks3Parts)));
			String line = null;
			while ((line = br.readLine()) != null) {
				// Each line has the form recordFailParts writes, "range uploadId key"; the limit
				// of 3 keeps spaces inside the key, e.g. "0-5242879 id1 dir/a b.txt" maps "dir/a
				// b.txt" to "0-5242879 id1". A later line for the same key replaces an earlier
				// one; a line with fewer than three fields throws and aborts the run through the
				// catch below.
				String[] ss = line.split(" ", 3);
				failPartMap.put(ss[2], ss[0] + " " + ss[1]);
			}
		} catch (Exception e) {
			log.error("read fail parts file", e);
			throw e;
		} finally {
			IOUtils.closeQuietly(br);
		}
	}

	/**
	 * <pre>
	 *
	 * 校验目的ks3控制台输入参数，不进行拷贝
	 * @throws Exception
	 */
	private void verifyDstParam() throws Exception {

		// Reads the missing destination settings from standard input, one line per prompt, in the
		// order AK, SK, endpoint.
		Scanner scan = new Scanner(System.in);

		if (context.getKs3DestAk() == null || context.getKs3DestAk().isEmpty()) {
			Printf.out("请输入目标账户AK");
			String ak = scan.nextLine().trim();
			appendProperties("ak", ak, true);
		}
		if (context.getKs3DestSk() == null || context.getKs3DestSk().isEmpty()) {
			Printf.out("请输入目标账号SK");
			String sk = scan.nextLine().trim();
			appendProperties("sk", sk, true);
		}
		if (context.getKs3DestEndpoint() == null || context.getKs3DestEndpoint().isEmpty()) {
			Printf.out("请输入目标账号ENDPOINT");
			String endPoint = scan.nextLine().trim();
			appendProperties("endpoint", endPoint, true);
		}

		// Failed part ranges go to a file beside the failed-keys file with "_parts" appended; its
		// parent directory is created up front so recordFailParts can append to it.
		failParts = new File(failKeys.getPath() + "_parts");
		FileUtils.forceMkdirParent(failParts);
	}

	/**
	 * 分片上传
	 * 
	 * @param key
	 * @param dstKey
	 * @param acl
	 * @param totalLen
	 * @param multiCompletionService
	 */
	private void mutliUpload(String key, String dstKey, CannedAccessControlList acl, long totalLen, ExecutorCompletionService<PartETag> multiCompletionService) {

		// Either resumes a recorded upload or starts a new one, submits every missing part to the
		// task's completion service, waits for all of them, then completes the upload and deletes
		// the source; any failure records the source key instead.
		String uploadId = null;
		// Default part size for new uploads; a resumed upload uses the size recorded with it, so
		// part boundaries match the parts already uploaded.
		long curPartSize = context.getMultiPartSize();
		List<PartETag> parts = new ArrayList<>();
		try {
			if (failPartMap.containsKey(dstKey)) {
				// 重试分片
				String[] tmp = failPartMap.get(dstKey).split(" ", 2);
				uploadId = tmp[1];
				String[] partInfo = tmp[0].split("-", 2);
				// The part size is the length of the recorded range, e.g. "0-5242879" gives
				// 5242879 - 0 + 1 = 5242880 bytes.
				curPartSize = Long.parseLong(partInfo[1]) - Long.parseLong(partInfo[0]) + 1;
				// Parts already on the destination are kept, and only the remaining ones are
				// uploaded.
				parts = getUploadedParts(uploadId, dstKey);
			} else {
				InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(destBucketName, dstKey);
				request.setCannedAcl(acl);
				InitiateMultipartUploadResult initMultiResult = destKs3Client.initiateMultipartUpload(request);
				uploadId = initMultiResult.getUploadId();
			}
		} catch (Exception e) {
			// A failure to start or resume records the key and returns before any part is
			// submitted.
			recordFailKey(key);
			log.error("init multi upload key:{}", key, e);
			return;
		}
		List<ToUploadPart> restParts = getRestParts(parts, totalLen, curPartSize);
		for (ToUploadPart p : restParts) {
			multiCompletionService.submit(new MultiPartTask(p, key, dstKey, uploadId));
		}
		boolean fail = false;
		// take() is called exactly as many times as parts were submitted, so each part's future is
		// consumed once; with no remaining parts the loop is skipped and the upload is completed
		// at once.
		for (int i = 0; i < restParts.size(); i++) {
			Future<PartETag> eTagFuture = null;
			try {
				eTagFuture = multiCompletionService.take();
				PartETag res = eTagFuture.get();
				parts.add(res);
			} catch (Exception e) {
				// One failed part fails the whole key; the part task has already recorded the
				// range and upload ID, so a later run can resume.
				fail = true;

			}

		}
		if (fail) {
			recordFailKey(key);
		} else {
			try {
				// Results arrive in finish order after any resumed parts, so they are put in
				// ascending part-number order before completing.
				Collections.sort(parts, new Comparator<PartETag>() {
					@Override
					public int compare(PartETag o1, PartETag o2) {
						return o1.getPartNumber() - o2.getPartNumber();
					}
				});

				log.warn("uploadId:{},key:{},parts:{}", uploadId, dstKey, toStr(parts));
				CompleteMultipartUploadRequest completeRequest = new CompleteMultipartUploadRequest(destBucketName, dstKey, uploadId, parts);
				destKs3Client.completeMultipartUpload(completeRequest);
				// The source is deleted only after the destination upload has been completed.
				ks3Client.deleteObject(bucketName, key);
				addTotalSuccessNum();
				Printf.out("【Move】 SUCCESS " + dstKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");
			} catch (Exception e) {
				// Records the first part's range and the upload ID, so a later run resumes with
				// the same part size.
				recordFailParts(dstKey, uploadId, "0-" + (curPartSize - 1));
				recordFailKey(key);
				log.error("complete uploadId:{}, key:{}", uploadId, dstKey, e);
			}
		}

	}

	/**
	 * 片上传
	 * 
	 */
	class MultiPartTask implements Callable<PartETag> {
		/**
		 * Copies one byte range of the source object as one part of the destination multipart
		 * upload; all fields are fixed at construction.
		 */
		ToUploadPart part;
		String key;
		String uploadId;
		String dstKey;

		MultiPartTask(ToUploadPart part, String k, String dstKey, String u) {
			this.part = part;
			this.key = k;
			this.uploadId = u;
			this.dstKey = dstKey;
		}

		@Override
		public PartETag call() throws Exception {
			InputStream is = null;
			PartETag res = null;

			long start = part.getStart();
			long end = part.getEnd();
			int curPart = part.getPartNum();
			try {
				GetObjectRequest multiGetRequest = new GetObjectRequest(bucketName, key);
				setEncodingHeader(multiGetRequest);
				// The range is inclusive at both ends, so the part length passed below is end -
				// start + 1.
				multiGetRequest.setRange(start, end);
				GetObjectResult result = ks3Client.getObject(multiGetRequest);
				is = result.getObject().getObjectContent();

				UploadPartRequest partRequest = new UploadPartRequest(destBucketName, dstKey, uploadId, curPart, is, end - start + 1);
				res = destKs3Client.uploadPart(partRequest);
				// The part number is set on the result so mutliUpload can sort the collected
				// ETags.
				res.setPartNumber(curPart);
				Printf.out("【Move】part:%s %s, uploadId:%s, key:%s", curPart, start + "-" + end, uploadId, dstKey);
				log.info("uploadId:{}, partSize:{}, partNum:{}", uploadId, partRequest.getPartSize(), part);
				IOUtils.closeQuietly(is);
				return res;
			} catch (Exception e) {
				// The first part's range is recorded, so its length gives a resumed run the part
				// size.
				recordFailParts(dstKey, uploadId, "0-" + (curPart > 1 ? start / (curPart - 1) - 1 : end - start));
				log.error("part:{}-{}, uploadId:{}, key:{}", start, end, uploadId, dstKey, e);
				// Rethrowing fails the future, which mutliUpload counts as a failed part.
				throw e;

			} finally {
				IOUtils.closeQuietly(is);
			}

		}

	}

	/**
	 * 获取需要上传的分片
	 * 
	 * @param uploadedParts
	 * @param totalLen
	 * @param curPartSize
	 * @return
	 */
	private List<ToUploadPart> getRestParts(List<PartETag> uploadedParts, long totalLen, long curPartSize) {
		// Builds inclusive ranges of curPartSize bytes from offset 0, numbering parts from 1, and
		// returns only those whose number is not already uploaded. For totalLen 12582912 and size
		// 5242880 the parts are 0-5242879, 5242880-10485759 and 10485760-12582911; with part 1
		// done, only parts 2 and 3 are returned. totalLen 0 gives an empty list; curPartSize must
		// be positive or start never advances.
		Set<Integer> donePartNums = new HashSet<>();
		for (PartETag p : uploadedParts) {
			donePartNums.add(p.getPartNumber());
		}
		List<ToUploadPart> res = new ArrayList<>();
		long start = 0;
		long end = 0;
		int partNum = 1;
		while (start < totalLen) {
			// The last part is cut at totalLen - 1 and may be shorter than curPartSize.
			end = Math.min(start + curPartSize - 1, totalLen - 1);
			if (!donePartNums.contains(partNum)) {
				res.add(new ToUploadPart(start, end, partNum));
			}
			start = end + 1;
			partNum++;
		}
		return res;
	}

	/**
	 * 获取已经上传成功的分片
	 * 
	 * @param uploadId
	 * @param key
	 * @return
	 * @throws Exception
	 */
	private List<PartETag> getUploadedParts(String uploadId, String key) throws Exception {
		// Collects every part the destination already holds for this upload, following the next
		// part-number marker while the listing is truncated.
		List<PartETag> listRes = new ArrayList<>();
		try {
			ListPartsRequest listPartsRequest = new ListPartsRequest(destBucketName, key, uploadId);
			ListPartsResult tmp = destKs3Client.listParts(listPartsRequest);
			addAllParts(listRes, tmp);
			while (tmp.isTruncated()) {
				listPartsRequest = new ListPartsRequest(destBucketName, key, uploadId);
				listPartsRequest.setPartNumberMarker(Integer.parseInt(tmp.getNextPartNumberMarker()));
				tmp = destKs3Client.listParts(listPartsRequest);
				addAllParts(listRes, tmp);
			}
			return listRes;
		} catch (Exception e) {
			log.error("get uploaded parts, uploadId:{}, key:{}", uploadId, key, e);
			throw e;
		}

	}

	private void addAllParts(List<PartETag> list, ListPartsResult result) {
		for (Part p : result.getParts()) {
			list.add(new PartETag(p.getPartNumber(), p.getETag()));
		}
	}

	/**
	 * Synchronized because part tasks and move tasks on several threads append to the same file;
	 * each line is "range uploadId key", the format buildFailPartMap reads back.
	 */
	private synchronized void recordFailParts(String key, String uploadId, String part) {
		try {
			FileUtils.writeStringToFile(failParts, part + " " + uploadId + " " + key + AppContext.lineSeparator, "utf-8", true);
		} catch (IOException e) {
			log.error("write fail parts error,key={}, part={}", key, part, e);
		}
	}

	/**
	 * 移动文件
	 */
	class MoveTask implements Callable<String> {
		/**
		 * dstKey is computed once in the constructor from the source key, both prefixes and the
		 * single-file and only-files flags.
		 */
		private String key;
		private String dstKey;
		/**
		 * Created only for large cross-region objects and shut down in the finally block of call.
		 */
		private ExecutorService multiExecutor;
		private ExecutorCompletionService<PartETag> multiCompletionService;
		InputStream is = null;
		int requestCount = 1;

		MoveTask(String key) {
			this.key = key;
			this.dstKey = StringUtils.makeDstPath(key, destPrefix, prefix, isSingleFile, isOnlyFiles);
		}

		public String call() {

			try {

				HeadObjectRequest headReq = new HeadObjectRequest(bucketName, key);

				// The source metadata is reused for the existence check and, across regions, for
				// the length and MD5.
				HeadObjectResult result = ks3Client.headObject(headReq);

				// 判断目标文件是否存在
				boolean isExist = objectExists(dstKey, result);
				// An existing destination that the update rule accepts counts as a repeat, and the
				// source is left in place.
				if (isExist) {
					repeatNum++;
					Printf.out("【Move】 Existed " + dstKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "/repeatNum: " + repeatNum + "】");
					return key;
				}

				if (!isSameRegion) {// 跨地域复制
					diffRegionCopy(result);
				} else {// 同地域复制

					// 不同bucket或前缀,先删除后复制
					if (!dstKey.equals(key) || !destBucketName.equals(bucketName)) {
						// The destination is deleted first, and a service error from that delete,
						// such as a missing object, is ignored; the copy in finally runs either
						// way.
						try {
							ks3Client.deleteObject(destBucketName, dstKey);
						} catch (Ks3ServiceException e) {

						} finally {
							sameRegionCopy();
						}

					} else {
						// Copying an object onto its own bucket and key and then deleting the
						// source would remove it, so this case is only counted as a repeat.
						repeatNum++;
						Printf.out("【Copy】 Existed " + dstKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "/repeatNum: " + repeatNum + "】");
						return key;
					}

				}

			} catch (Ks3ServiceException e) {
				// The service can report an existing target with this message; it is counted as a
				// skip, not a failure.
				if ("target object already exists".equalsIgnoreCase(e.getErrorMessage())) {
					repeatNum++;
					Printf.out("【Move】 Existed " + dstKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "/repeatNum: " + repeatNum + "】");
					return key;
				}
				// Any other service error, a missing bucket among them, fails the key.
				recordFailKey(key);
				log.error("key={}, move error", key, e);
			} catch (Exception e) {
				recordFailKey(key);
				log.error("key={}, move error", key, e);

			} finally {
				// is is set only by the small-object path; closing it here also covers exceptions
				// thrown while streaming.
				IOUtils.closeQuietly(is);
				requestCount--;
				try {
					// Shutting down the per-task part pool releases its threads; the wait is
					// capped at one minute.
					if (null != multiExecutor) {
						multiExecutor.shutdown();
						multiExecutor.awaitTermination(1, TimeUnit.MINUTES);
					}
				} catch (InterruptedException e) {
					log.error("error", e);
				}
			}
			return key;
		}

		/**
		 * 同可用区复制源object到目标object，并删除源object
		 * 
		 * @throws Exception
		 */
		private void sameRegionCopy() throws Exception {
			// The copy carries the source's canned ACL over to the destination.
			CannedAccessControlList acl = ks3Client.getObjectCannedACL(bucketName, key);
			CopyObjectRequest copyObjectRequest = new CopyObjectRequest(destBucketName, dstKey, bucketName, key, acl);
			CopyResult copyResult = ks3Client.copyObject(copyObjectRequest);
			// A non-empty ETag is taken to mean the copy landed, and only then is the source
			// deleted; otherwise the throw makes call record the key as failed.
			if (StringUtils.isNotEmpty(copyResult.getETag())) {
				addTotalSuccessNum();
				ks3Client.deleteObject(bucketName, key);
				log.info("【Move】 SUCCESS " + dstKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");
				Printf.out("【Move】 SUCCESS " + dstKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");
			} else {
				throw new Exception("【Move】 FAIL ");
			}

		}

		/**
		 * 跨可用区复制源object到目标object，并删除源object
		 * 
		 * @param result
		 */
		private void diffRegionCopy(HeadObjectResult result) {

			// Objects below bigFileThreshold are streamed in one PUT; at or above it they go
			// through ranged multipart upload.
			String srcMd5 = result.getObjectMetadata().getContentMD5();
			long len = result.getObjectMetadata().getContentLength();

			if (len < context.getBigFileThreshold()) {
				// 小文件
				GetObjectRequest getReq = new GetObjectRequest(bucketName, key);
				setEncodingHeader(getReq);
				GetObjectResult getRet = ks3Client.getObject(getReq);
				is = getRet.getObject().getObjectContent();
				// The destination gets fresh, empty metadata and the command's acl.
				PutObjectRequest putObjectRequest = new PutObjectRequest(destBucketName, dstKey, is, new ObjectMetadata());
				putObjectRequest.setCannedAcl(acl);
				PutObjectResult dest = destKs3Client.putObject(putObjectRequest);
				String destMd5 = dest.geteTag();
				// An ETag that differs from the source MD5 is only logged; the move still goes on.
				if (StringUtils.isNotBlank(srcMd5) && !destMd5.equals(srcMd5)) {
					log.warn("put md5 error,{} {} {}", key, srcMd5, dest.geteTag());
				}
				if (StringUtils.isNotEmpty(destMd5)) {
					ks3Client.deleteObject(bucketName, key);
					addTotalSuccessNum();
					log.info("【Move】 SUCCESS " + dstKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");
					Printf.out("【Move】 SUCCESS " + dstKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");
				}

			} else {
				// 大文件
				multiExecutor = Executors.newFixedThreadPool(context.getMultiPartThreads());
				multiCompletionService = new ExecutorCompletionService<>(multiExecutor);

				mutliUpload(key, dstKey, acl, len, multiCompletionService);
			}

		}

	}

	/**
	 * Replaces any extended headers on the request with Accept-Encoding: none, asking the server
	 * to send the stored bytes without content encoding so the stream matches the requested
	 * length.
	 */
	private static void setEncodingHeader(Ks3WebServiceRequest request) {
		WebServiceRequestConfig config = request.getRequestConfig();
		if (config == null) {
			config = new WebServiceRequestConfig();
		}
		Map<String, String> heads = new HashMap<String, String>(16);
		heads.put("Accept-Encoding", "none");
		config.setExtendHeaders(heads);
		request.setRequestConfig(config);
	}

	/**
	 * Joins part numbers for logging, e.g. parts 1, 2, 3 give "1,2,3," with a trailing comma.
	 */
	private String toStr(List<PartETag> list) {
		StringBuffer sb = new StringBuffer();
		for (PartETag p : list) {
			sb.append(p.getPartNumber());
			sb.append(",");
		}
		return new String(sb);
	}

	/**
	 * 单文件复制：读取源文件并写入目标桶，源文件不存在时提示
	 * 
	 * @throws Exception
	 */
	private void executeSingleCopy() throws Exception {

		// Treats prefix as one object key and writes it to destKs3Key with the source's canned
		// ACL; the source is not deleted here.
		GetObjectRequest req = new GetObjectRequest(bucketName, prefix);
		try {

			GetObjectResult ret = ks3Client.getObject(req);
			if (ret.getObject() != null) {

				ObjectMetadata meta = new ObjectMetadata();
				PutObjectRequest request = new PutObjectRequest(destBucketName, destKs3Key, ret.getObject().getObjectContent(), meta);

				CannedAccessControlList acl = ks3Client.getObjectCannedACL(bucketName, prefix);

				request.setCannedAcl(acl);

				destKs3Client.putObject(request);
				Printf.out("【Move】Single copy success " + destKs3Key);
			} else {
				Printf.out("【Move】Single copy failed ，File not exists");
			}
		} catch (Ks3ServiceException e) {
			// Any service error, for example when the prefix names a directory rather than an
			// object, becomes a generic exception carrying the prefix.
			throw new Exception("【Error】can't get this object,maybe it's a direction file " + prefix);
		}

	}

	/**
	 * 判断copy 参数-u 设置为 覆盖，源文件和目的文件修改时间大于目的文件，则copy <br/>
	 * 判断copy 参数-u 设置为 更新，源文件和目的文件修改时间大于目的文件且文件长度不相等，则copy,<br/>
	 * 默认不覆盖
	 * 
	 * @param dstKey
	 * @param srcResult
	 * @return true 存在 false不存在
	 */
	private boolean objectExists(String dstKey, HeadObjectResult srcResult) {
		// update 2 never skips; 0 skips when the source is not newer than the destination; 1 skips
		// when the source is not newer or the sizes are equal; any other value skips only when it
		// is 3.
		if (update == 2) {
			return false;
		}
		boolean isExist = false;
		try {
			HeadObjectRequest dstRequest = new HeadObjectRequest(destBucketName, dstKey);
			HeadObjectResult dstResult = destKs3Client.headObject(dstRequest);
			if (dstResult == null) {
				return false;
			} else {
				long srcLastModified = srcResult.getObjectMetadata().getLastModified().getTime();
				long srcFileSize = srcResult.getObjectMetadata().getContentLength();
				long dstLastModified = dstResult.getObjectMetadata().getLastModified().getTime();
				long dstFileSize = dstResult.getObjectMetadata().getContentLength();
				if (update == 0) {// 覆盖
					isExist = srcLastModified <= dstLastModified;
				} else if (update == 1) {// 更新
					// e.g. a source modified after the destination, with both objects at 100
					// bytes, counts as existing because of the size match alone, so it is skipped.
					isExist = srcLastModified <= dstLastModified || srcFileSize == dstFileSize;
				} else {
					isExist = update == 3;
				}
				if (isExist) {
					log.info(dstKey + " is existed, will not upload again");
				}
				return isExist;
			}
		} catch (Exception e) {
			// Any exception, including a missing destination object, means "not present", and the
			// key is copied.
			log.error(dstKey + "doesn't exist");
			return false;
		}

	}

	/**
	 * 判断两个桶是否在同一个区域
	 * 
	 * @param srcKs3Client
	 * @param destKs3Client
	 * @param srcBucket
	 * @param dstBucket
	 * @return true one region ,otherwise false
	 */
	private boolean isSameRegion(Ks3Client srcKs3Client, Ks3Client destKs3Client, String srcBucket, String dstBucket) {
		// Equal regions let MoveTask use a server-side copy; otherwise objects are streamed
		// between the two clients.
		CreateBucketConfiguration.REGION srcRegion = srcKs3Client.getBucketLoaction(srcBucket);
		CreateBucketConfiguration.REGION dstRegion = destKs3Client.getBucketLoaction(dstBucket);
		return srcRegion.equals(dstRegion);
	}

	private void checkIsSingleFile() {
		try {
			// A prefix is a single file only if an object with exactly that key exists and the
			// prefix does not end with a slash; any error, such as a missing object, leaves it
			// false.
			HeadObjectResult headResp = ks3Client.headObject(bucketName, prefix);
			if (headResp != null && !prefix.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)) {
				isSingleFile = true;
			}

		} catch (Exception e) {
			isSingleFile = false;
		}
	}

}
