/*
 * Moves local files into a KS3 bucket, deleting each local file once its upload succeeds.
 * executeUpload takes either one path or every path that listFiles gathers from a directory tree,
 * and passes each to uploadService. uploadService skips keys that objectExists reports as already
 * present, applies FileFilter, and sends files above the big-file threshold to multiUpload and the
 * rest to singleUpload. Counters from the parent command are updated along the way and printed as
 * a summary. Multipart parts run on asyncTask's executor and report back through a shared list and
 * a latch; executeUpload shuts that executor down at its end.
 */
package com.velberia.ks3util.command.mv;

import com.velberia.ks3util.Ks3Util;
import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.StringUtils;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.InitiateMultipartUploadResult;
import com.ksyun.ks3.dto.PartETag;
import com.ksyun.ks3.dto.PutObjectResult;
import com.ksyun.ks3.exception.Ks3ServiceException;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.common.StorageClass;
import com.ksyun.ks3.service.request.AbortMultipartUploadRequest;
import com.ksyun.ks3.service.request.CompleteMultipartUploadRequest;
import com.ksyun.ks3.service.request.InitiateMultipartUploadRequest;
import com.ksyun.ks3.service.request.PutObjectRequest;
import com.ksyun.ks3.service.request.UploadPartRequest;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MvLocalToKS3Command extends MVCommand {

	/**
	 * Holder-class singleton: the JVM creates INSTANCE the first time UploadInstance is touched,
	 * which happens on the first call here.
	 */
	public static MvLocalToKS3Command getInstance() {
		return UploadInstance.INSTANCE;
	}

	private static class UploadInstance {
		private static final MvLocalToKS3Command INSTANCE = new MvLocalToKS3Command();
	}

	/**
	 * isUploadHiddenFile is only consulted when walking a directory; the elapsed time printed in
	 * the summary is in milliseconds.
	 */
	void executeUpload(String isUploadHiddenFile) throws Exception {
		Printf.out("上传");
		Date startTime = new Date();
		ArrayList<String> fileNames = new ArrayList<String>();
		if (isSingleFile) {
			uploadService(localDirectory);
		} else {
			File localFile = new File(localDirectory);
			ArrayList<String> fileList = listFiles(localFile, fileNames, isUploadHiddenFile);
			// A null list means the top path could not be listed, so nothing is uploaded but the
			// summary is still printed.
			if (fileList != null) {
				for (String file : fileList) {
					uploadService(file);
				}
			}
		}
		Date currentTime = new Date();
		long delta = currentTime.getTime() - startTime.getTime();
		Printf.out(
				"【Upload DONE】totalKeys=%d,filterFetchNum=%d,SuccessTotalNum=%d,SuccessFileSize=%d,repeatNum=%d,failedNum=%d cost=%d",
				lineNum, filterFetchNum, totalSuccessNum, totalSuccessFileSize, repeatNum, failNum.longValue(), delta);
		// The loop keeps waiting until every queued part task has finished; each timed-out wait
		// only logs and waits again.
		asyncTask.getExecutor().shutdown();
		try {
			// 每10s检查一次线程池是否已全部结束
			while (!asyncTask.getExecutor().awaitTermination(DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS)) {
				log.error("shutdown async error");
			}
		} catch (InterruptedException e) {
			log.error("shutdown async", e);
		}
	}

	private void uploadService(String file) {
		File uploadFile = new File(file);
		// The key is derived before the file/directory check, so directories get keys from the
		// same rule.
		String objectKey = StringUtils.makeDstPath(uploadFile, prefix, isAddPrefix);
		if (uploadFile.isFile()) {
			long size = uploadFile.length();
			// Counted before the existence check, so repeated and filtered files are included in
			// the total.
			lineNum++;
			if (!objectExists(uploadFile, ks3Client, bucketName, objectKey)) {
				// The filter runs only for keys that are not already present; filtered files are
				// left on disk.
				boolean canGet = FileFilter.getInstance().filter(file);
				if (!canGet) {
					++filterFetchNum;
					log.info("【Upload】 FILTERED: " + objectKey);
				} else if (size > context.getBigFileThreshold()) {
					// 大文件分块上传
					multiUpload(objectKey, uploadFile);
				} else {
					// Files whose size equals the threshold still take this single-request path.
					singleUpload(objectKey, uploadFile);

				}
			} else {
				repeatNum++;
				log.info("【Upload】 EXISTED :" + objectKey);
				Printf.out("【Upload】 EXISTED:" + objectKey + "【repeat:" + repeatNum + "/total:" + lineNum + "】");
			}
		} else {
			// Directories become keys through makeDir. Only Ks3ServiceException is caught, and in
			// that case lineNum is not incremented.
			try {
				if (!objectExists(uploadFile, ks3Client, bucketName, objectKey)) {
					ks3Client.makeDir(bucketName, objectKey);
					lineNum++;
					totalSuccessNum++;
					log.info("【Upload】 SUCCESS " + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum
							+ "】");
					Printf.out(
							"【Upload】 SUCCESS " + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");
				} else {
					repeatNum++;
					lineNum++;
					log.info("【Upload】 EXISTED :" + objectKey);
					Printf.out("【Upload】 EXISTED:" + objectKey + "【repeat:" + repeatNum + "/total:" + lineNum + "】");
				}
			} catch (Ks3ServiceException e) {
				recordFailKey(objectKey);
				log.error("【Upload】 make dir error,key={}", objectKey, e);
			}
		}

	}

	// 递归收集目录下所有文件的绝对路径
	private static ArrayList<String> listFiles(File dir, ArrayList<String> fileNames, String isUploadHiddenFile)
	{
		// Directories enter the list, with a trailing slash, only when isAddPrefix is "yes", so
		// uploadService later creates their keys. All recursive calls append to the same list, so
		// the return value of nested calls can be ignored.
		File[] files = dir.listFiles();
		String dirPath = StringUtils.addSlashAtEnd(dir.getAbsolutePath());
		if(isAddPrefix.equalsIgnoreCase("yes")){
			fileNames.add(dirPath);
		}
		if (files == null) {// 目录不存在或不是目录
			log.info("Local Directory/File  " + dir.getAbsolutePath() + " doesn't exist");
			return null;
		}

		for (File file : files) {
			if (file.isFile()) {
				// 判断是不是上传隐藏文件
				if (!DefineConstant.CONSTANT_NO_FLAG.equalsIgnoreCase(isUploadHiddenFile) || !file.isHidden()) {
					fileNames.add(file.getAbsolutePath());
				}
			} else {
				// A subdirectory that cannot be listed returns null here and adds no files.
				listFiles(file, fileNames, isUploadHiddenFile);
			}
		}
		return fileNames;
	}

	/**
	 * The update mode decides what counts as present. Mode 2 never calls headObject. Mode 0 needs
	 * the local mtime to be less than or equal to the remote one. Mode 1 also needs equal sizes.
	 * Mode 3 accepts any found object, and other modes never do. Example: local mtime 1000 and
	 * size 10 against remote 2000 and size 12 gives true for mode 0 and false for mode 1.
	 */
	private boolean objectExists(File uploadFile, Ks3Client ks3Client, String bucketName, String objectKey) {
		if (update == 2) {
			return false;
		} else {
			boolean isExist = false;
			try {
				HeadObjectResult headResp = ks3Client.headObject(bucketName, objectKey);
				if (headResp != null) {
					long srcLastModified = uploadFile.lastModified();
					long srcFileSize = uploadFile.length();
					long dstLastModified = headResp.getObjectMetadata().getLastModified().getTime();
					long dstFileSize = headResp.getObjectMetadata().getContentLength();
					if (update == 0) {
						isExist = (srcLastModified <= dstLastModified);
					} else if (update == 1) {
						isExist = (srcLastModified <= dstLastModified && srcFileSize == dstFileSize);
					} else {
						isExist = (update == 3);
					}
				}
				if (isExist) {
					log.info(objectKey + " is existed in bucket " + bucketName + " will not upload again");
				}
				return isExist;
			} catch (Exception e) {
				log.info(objectKey + "doesn't exist " + e.getMessage());
				return false;
			}
		}
	}


	/**
	 * Makes up to CONSTANT_THREE attempts, and the labelled block lets a finished put break out of
	 * the loop. Earlier attempts hand the File to the request; the last one sends a stream from
	 * Ks3Util.file2InputStream, which the finally block closes. A failure sleeps one second, and
	 * on the last attempt it rethrows so the outer catch records the key as failed.
	 */
	private void singleUpload(String objectKey, File uploadFile) {
		try {
			list:{
				for (int i=0;i<DefineConstant.CONSTANT_THREE;i++) {
					InputStream inputStream = null;
					try{
						PutObjectResult result = null;
						if (uploadFile.isFile()) {
							if (i==(DefineConstant.CONSTANT_THREE-1)) {
								inputStream = Ks3Util.file2InputStream(uploadFile);
								putObjectRequest =new PutObjectRequest(bucketName, objectKey, inputStream, null);
								putObjectRequest.setCannedAcl(acl);
								putObjectRequest.setStorageClass(StorageClass.fromValue(storageClass));
								result = ks3Client.putObject(putObjectRequest);
							} else {
								putObjectRequest = new PutObjectRequest(bucketName, objectKey, uploadFile);
								putObjectRequest.setCannedAcl(acl);
								putObjectRequest.setStorageClass(StorageClass.fromValue(storageClass));
								result = ks3Client.putObject(putObjectRequest);
							}
							if (StringUtils.isNotBlank(result.geteTag())) {
								// A successful put deletes the source, after its size is counted.
								// If the delete fails, the path is kept in filePathMap.
								totalSuccessFileSize += uploadFile.length();
								Boolean okf = uploadFile.delete();
								if(!okf){
									filePathMap.put(uploadFile.getAbsolutePath(), uploadFile);
								}
								totalSuccessNum++;
								log.info("【Upload】 SUCCESS objectKey:"+objectKey+"  storageClass:"+storageClass+" [success:" + totalSuccessNum + "/total:" + lineNum );
								Printf.out("【Upload】 SUCCESS objectKey:"+objectKey+"  storageClass:"+storageClass+" [success:" + totalSuccessNum + "/total:" + lineNum + "】");
							}
							break list;
						} else {
							ks3Client.makeDir(bucketName, objectKey);
							uploadFile.delete();
						}
					}catch(Exception e){
						Thread.sleep(1000);
						log.error("objectKey:{},retry :{} error", objectKey, i, e);
						if (i==(DefineConstant.CONSTANT_THREE-1)) {
							throw new Exception("retry end");
						}
					}finally {
						if (inputStream!=null) {
							inputStream.close();
						}
					}
				}
			}
		}catch (Exception e) {
			recordFailKey(objectKey);
			Printf.out("【Upload】 FAILED objectKey:"+objectKey);
			log.error("【Upload】 FAILED objectKey:"+uploadFile.getAbsolutePath(),e);
		} 
	}


	/**
	 * partNums is the ceiling of size over partSize. Example: 25 MB with 10 MB parts gives 3 parts
	 * at offsets 0, 10 and 20, and the last part is 5 MB. 20 MB gives exactly 2 parts of 10 MB.
	 */
	private void multiUpload(String objectKey, File uploadFile) {
		String id = "";
		try {
			long partSize = context.getMultiPartSize();
			InitiateMultipartUploadRequest initReq = new InitiateMultipartUploadRequest(bucketName, objectKey);
			initReq.setCannedAcl(acl);
			InitiateMultipartUploadResult initRet = ks3Client.initiateMultipartUpload(initReq);
			id = initRet.getUploadId();
			if (StringUtils.isEmpty(id)) {
				throw new IllegalArgumentException("uploadId is null");
			}
			long totalSize = uploadFile.length();
			long partNums = ((totalSize % partSize) == 0) ? (totalSize / partSize) : (totalSize / partSize + 1);
			Printf.out("【Upload】Init multipart  [" + objectKey + "]  ,uploadId=" + id + " partNums = " + partNums
					+ " FileTotalSize = " + StringUtils.getSize(totalSize));
			log.info("【Upload】Init multipart [" + objectKey + "]  ,uploadId=" + id);

			// Each task counts down whether or not its part succeeded, so await returns once all
			// tasks end. Failed parts show up only as a shorter partRet. CopyOnWriteArrayList lets
			// the pool threads add to it concurrently.
			CountDownLatch latch = new CountDownLatch((int) partNums);
			List<PartETag> partRet = new CopyOnWriteArrayList<PartETag>();
			for (int partIndex = 0; partIndex < partNums; partIndex++) {
				long offset = partIndex * partSize;
				long length = (partIndex == partNums - 1) ? (totalSize - offset) : partSize;
				asyncTask.execute(new MultiUploadTask(id, partIndex, offset, length, partRet, latch, objectKey, uploadFile));
			}

			latch.await();
			if (partNums != partRet.size()) {
				Printf.out("【Upload】 FAILED-Parts" + objectKey);
				throw new IllegalStateException("File has " + partNums + " blocks,Uploaded " + partRet.size() + " blocks,Please retry it");
			}

			// Completion needs the parts in ascending part number.
			partRet.sort((o1, o2) -> o1.getPartNumber() - o2.getPartNumber());
			boolean commitStatus = false;
			// The commit gets up to CONSTANT_THREE attempts, with a one-second pause after each
			// failure.
			for (int i = 0; i < DefineConstant.CONSTANT_THREE; i++) {
				try {
					CompleteMultipartUploadRequest cmp = new CompleteMultipartUploadRequest(bucketName, objectKey);
					cmp.setUploadId(id);
					cmp.setPartETags(partRet);
					ks3Client.completeMultipartUpload(cmp);
					commitStatus = true;
					break;
				} catch (Exception e) {
					Thread.sleep(1000);
					log.error("uploadId:{},commit error", id, e);
				}
			}
			if (!commitStatus) {
				throw new IllegalStateException("retry commit 3 time error");
			}

			// The result of delete is not checked here, so a file that fails to delete is not
			// added to filePathMap as it is in singleUpload.
			totalSuccessNum++;
			totalSuccessFileSize += uploadFile.length();
			uploadFile.delete();
			log.info("【Upload】 SUCCESS " + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");
			Printf.out("【Upload】 SUCCESS " + objectKey + "【success:" + totalSuccessNum + "/total:" + lineNum + "】");

		} catch (Exception e) {
			log.error("Multipart upload error", e);
			Printf.out("【Upload】 FAILED " + objectKey + " Multipart upload error");
			// An abort is sent only after an upload id was obtained, so the server can discard the
			// parts already stored. An abort failure is only logged, and the key is recorded as
			// failed either way.
			if (StringUtils.isNotEmpty(id)) {
				AbortMultipartUploadRequest aur = new AbortMultipartUploadRequest(bucketName, objectKey, id);
				try {
					ks3Client.abortMultipartUpload(aur);
				} catch (Exception ae) {
					log.error("uploadId:{},abort error", id, ae);
				}
			}
			recordFailKey(objectKey);
		}
	}

	/**
	 * Uploads one byte range of the file as a single part. Although it extends Thread, it is
	 * handed to asyncTask.execute rather than started. It makes up to CONSTANT_TEN attempts with
	 * one-second pauses, and the part number is partIndex + 1.
	 */
	class MultiUploadTask extends Thread {
		private CountDownLatch latch = null;
		private int partIndex = 0;
		private long offset;
		private long length;
		private String uploadId;
		private List<PartETag> partList;
		private String objectKey;
		private File uploadFile;

		MultiUploadTask(String uploadId, int partIndex, long offset, long length, List<PartETag> partList, CountDownLatch latch, String objectKey, File uploadFile) {
			this.partIndex = partIndex;
			this.latch = latch;
			this.offset = offset;
			this.length = length;
			this.uploadId = uploadId;
			this.partList = partList;
			this.objectKey = objectKey;
			this.uploadFile = uploadFile;
		}

		@Override
		public void run() {
			try {

				boolean upStatus = false;
				for (int i = 0; i < DefineConstant.CONSTANT_TEN; i++) {
					try {
						UploadPartRequest req = new UploadPartRequest(bucketName, objectKey);
						req.setUploadId(uploadId);
						req.setFile(uploadFile);
						req.setFileoffset(offset);
						req.setPartSize(length);
						req.setPartNumber(partIndex + 1); // partNumber starts
						// from 1
						PartETag partETag = BaseCommand.ks3Client.uploadPart(req);
						if (partETag == null) {
							throw new IllegalStateException("partETag is null");
						}
						partList.add(partETag);
						upStatus = true;
						break;
					} catch (Exception e) {
						log.error("uploadId:{},partNum:{},upload error", uploadId, partIndex + 1, e);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							log.error("sleep interrupted", e1);
						}
					}
				}
				// A part that never succeeds is not added to partList, so multiUpload's count
				// check sees the shortfall and aborts.
				if (upStatus) {
					Printf.out("【Upload】 Success PartNum:" + (partIndex + 1) + "：length = " + StringUtils.getSize(length) + "【success:" + totalSuccessNum
							+ "/totalSize:" + lineNum + "】");
				} else {
					Printf.out("【Upload】 FAILED PartNum:" + (partIndex + 1));
					log.error("【Upload】 FAILED PartNum:" + (partIndex + 1));
				}

			} catch (Exception e) {
				log.error("retry 10 count already fail", e);
				Printf.out("【Upload】 FAILED PartNum:" + (partIndex + 1));
				log.error("【Upload】 FAILED PartNum:" + (partIndex + 1));
			} finally {
				// Counting down in finally ensures that multiUpload's latch.await returns even
				// when this task throws.
				latch.countDown();
			}
		}
	}
}
