/*
 * Moves objects from a KS3 bucket to local disk, deleting each remote object once its local copy
 * is judged complete. executeDownload heads the key to pick a single-file path
 * (executeSingleDownload) or a listing path (executeMultiDownload) that pages through keys,
 * creates directory markers inline and hands file keys to GetTask on the shared async executor.
 * Objects larger than the big-file threshold go through multiDownload, which preallocates the
 * target file and fetches byte ranges in parallel MultiDownloadTask workers joined by a
 * CountDownLatch. Counters such as lineNum, totalSuccessNum and repeatNum, and settings such as
 * prefix, bucketName and saveDirs, are inherited fields shared by all these threads.
 */
package com.velberia.ks3util.command.mv;

import com.velberia.ks3util.command.base.BaseCommand;
import com.velberia.ks3util.constant.DefineConstant;
import com.velberia.ks3util.util.Printf;
import com.velberia.ks3util.util.StringUtils;
import com.velberia.ks3util.util.filter.FileFilter;
import com.ksyun.ks3.dto.GetObjectResult;
import com.ksyun.ks3.dto.HeadObjectResult;
import com.ksyun.ks3.dto.Ks3ObjectSummary;
import com.ksyun.ks3.dto.ObjectListing;
import com.ksyun.ks3.exception.serviceside.NoSuchBucketException;
import com.ksyun.ks3.service.Ks3Client;
import com.ksyun.ks3.service.request.GetObjectRequest;
import com.ksyun.ks3.service.request.HeadObjectRequest;
import com.ksyun.ks3.service.request.ListObjectsRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.Header;

public class MvKS3ToLocalCommand extends MVCommand {
	/**
	 * Holder-class singleton: the JVM builds INSTANCE on the first call, and class initialization
	 * makes that thread-safe without locking.
	 */
	public static MvKS3ToLocalCommand getInstance() {
		return DownloadInstance.INSTANCE;
	}
	private static class DownloadInstance {
		private static final MvKS3ToLocalCommand INSTANCE = new MvKS3ToLocalCommand();
	}

	void executeDownload() throws Exception{
		System.out.println("下载");
		
		try{
			// A key counts as a single file only when head succeeds and the prefix has no trailing
			// slash; if head throws, the error is only logged and control falls through to the
			// listing path.
			HeadObjectResult headResp=ks3Client.headObject(bucketName,prefix);
			if (headResp!=null) {
				if(!prefix.endsWith(DefineConstant.CONSTANT_SLASH_SIGN))
					isSingleFile=true;
			} 
		}catch (Exception e) {
			log.error("can't find the key named " + prefix);
		}
		if (isSingleFile) {
			localKey = unParsedInput.get(1);
			executeSingleDownload();
		} else {
			// In listing mode the second argument may hold several comma-separated save
			// directories, which chooseBaseDir later spreads keys across.
			saveDirs = unParsedInput.get(1);
			saveDirs = StringUtils.addSlashAtEnd(saveDirs);
			executeMultiDownload();
		}
	}


	
	/**
	 * Canonical paths resolve ".." segments, so a key such as "a/../../x" is caught; the added
	 * separator stops "/data2/x" from passing as inside "/data". An IOException returns false,
	 * which callers record as a failed key.
	 */
	private boolean isInsideDir(String baseDir, File file) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = file.getCanonicalPath();
			String basePrefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(basePrefix);
		} catch (IOException e) {
			return false;
		}
	}

	private String chooseBaseDir(String key, String baseDirs[]) {
		if(StringUtils.isEmpty(key) || baseDirs.length == 0)
			throw new IllegalArgumentException("params error");
		
		// Math.abs(Integer.MIN_VALUE) stays negative, so the remainder can be negative; e.g.
		// MIN_VALUE % 3 is -2, and the outer abs turns it into 2. The same key always maps to the
		// same directory, which keeps getSaveFile and the inside-dir check in agreement.
		int index = Math.abs(Math.abs(key.hashCode()) % baseDirs.length);
		if(index < 0 || index >= baseDirs.length) {
			index = 0;
		}
		return baseDirs[index];
	}

	
	/**
	 * Downloads one listed file key; instances run on the shared async executor, so their counter
	 * updates run concurrently with the listing loop.
	 */
	class GetTask extends Thread 
	{
		private com.ksyun.ks3.service.Ks3Client ks3Client;
		private String bucketName;
		private String key;
		private File saveFile;
		GetTask(String key, File saveFile,Ks3Client ks3Client, String bucketName) {
			this.key = key;
			this.saveFile = saveFile;
			this.bucketName = bucketName;
			this.ks3Client=ks3Client;
		}

		public void run() {

			FileOutputStream os = null;
			InputStream is = null;

			try {
				
				//大文件走分片下载
				HeadObjectRequest headObjectRequest=new HeadObjectRequest(bucketName, key);
				HeadObjectResult headResult=ks3Client.headObject(headObjectRequest);
				// Large objects are handed to multiDownload, which does its own deletion, success
				// counting and failure recording.
				if (headResult.getObjectMetadata().getContentLength()>BaseCommand.context.getBigFileThreshold()) {
					multiDownload(key, saveFile.getAbsolutePath());
				}else {
					GetObjectResult result = ks3Client.getObject(bucketName, key);
					is = result.getObject().getObjectContent();
					os = new FileOutputStream(saveFile);

					byte buffer[] = new byte[8192];
					int rlen = -1;
					while ((rlen = is.read(buffer)) > 0) {
						os.write(buffer, 0, rlen);
						os.flush();
					}
					// The byte count on disk is checked against the response Content-Length; a
					// mismatch removes the partial file and records the key. When the header is
					// absent, the object is neither deleted nor counted.
					Header h = result.getOriginResponse().getFirstHeader("Content-Length");
					if(h != null) {
						long cl = Long.parseLong(h.getValue());
						long fs = FileUtils.sizeOf(saveFile);
						if(cl != fs) {
							FileUtils.deleteQuietly(saveFile);
							recordFailKey(key);
						} else {
							// Deleting the source only after the sizes match is what turns the
							// copy into a move.
							ks3Client.deleteObject(bucketName,key);
							MVCommand.addTotalSuccessNum();
							System.out.println("【Download】OK   " + saveFile.getPath()+"【success:"+
						    MVCommand.getTotalSuccessNum()+"/total:"+MVCommand.getLineNum()+"】");
						}
					}
				}
				
			} catch (Exception e) {
				
				recordFailKey(key);
				log.error("key={},download error", key, e);
			} finally {
				// Both streams are closed in one call, which tolerates whichever of them is still
				// null.
				IOUtils.closeQuietly(is, os);
			}
		}
	}
	

	private void executeSingleDownload() throws Exception{
		
		String fileName = localKey;
		File file;
		// A destination ending in a slash or backslash is a directory, so the file name comes from
		// the last key segment: key "logs/day/a.txt" with "out/" gives "out/a.txt".
		if(localKey.endsWith(DefineConstant.CONSTANT_BACKSLASH_SIGN) ||
				localKey.endsWith(DefineConstant.CONSTANT_SLASH_SIGN)) {
			String fName = prefix.contains(DefineConstant.CONSTANT_SLASH_SIGN) ? 
					prefix.substring(prefix.lastIndexOf(DefineConstant.CONSTANT_SLASH_SIGN) + 1) : prefix;
			file = new File(fileName, fName);
		} else
			file = new File(fileName);

		// Parent directories must exist before either the streamed copy or RandomAccessFile can
		// create the file.
		FileUtils.forceMkdirParent(file);
		HeadObjectRequest headObjectRequest=new HeadObjectRequest(bucketName, prefix);
		HeadObjectResult headResult=ks3Client.headObject(headObjectRequest);
		if (headResult.getObjectMetadata().getContentLength()>context.getBigFileThreshold()) {
			multiDownload(prefix, file.getAbsolutePath());
		}else {
			
			GetObjectRequest req = new GetObjectRequest(bucketName, prefix);
			GetObjectResult ret = ks3Client.getObject(req);
			if(ret.getObject() != null) {
				try {
					
					// The remote object is deleted only after the copy finishes; an IOException,
					// such as when the target is an existing directory, is rethrown with a
					// readable message and the object is left in place.
					FileUtils.copyInputStreamToFile(ret.getObject().getObjectContent(),  file);
					ks3Client.deleteObject(bucketName, prefix);

				} catch (IOException e) {
					throw new Exception("【Error】save file can't be a dir when download a single file ");
				}
				Printf.out("【Download】File write to %s",  file.getCanonicalPath());			
			} else {
				Printf.out("【Download】File not exists");
			}
			
		}	
	}
	
	private void multiDownload(String objectKey,String filename)  {
		String id = "";
		// Ten fixed threads with an unbounded queue, so every part is accepted at once and waits
		// its turn.
		ThreadPoolExecutor poolExecutor = new ThreadPoolExecutor(DefineConstant.CONSTANT_TEN, DefineConstant.CONSTANT_TEN,
				1, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

		try {
			RandomAccessFile accessFile = new RandomAccessFile(filename, "rw");
			long partSize = context.getMultiPartSize();
			HeadObjectRequest headObjectRequest=new HeadObjectRequest(bucketName, objectKey);
			HeadObjectResult headResult=ks3Client.headObject(headObjectRequest);
			long totalSize=headResult.getObjectMetadata().getContentLength();
			// Ceiling division: a 25 MB object with 10 MB parts gives 3 parts, and the last one
			// gets the remaining 5 MB.
			long partNums = totalSize%partSize == 0 ? totalSize / partSize : totalSize/ partSize + 1;
			// Preallocating the full length lets each part seek to its own offset and write in any
			// order.
			accessFile.setLength(totalSize);
			accessFile.close();
			Printf.out("【Download】Init multipart  ["+filename+"]"+"  ,objectKey="+objectKey+ " partNums = " + partNums + " FileTotalSize = " + StringUtils.getSize(totalSize));
			log.info("Download】Init multipart "+"["+objectKey+"] ");
			CountDownLatch latch = new CountDownLatch((int)partNums);
			AtomicInteger okNum = new AtomicInteger(0);
			for (int partIndex = 0; partIndex < partNums; partIndex++) {
				// partSize is a long, so the product is computed in long and stays correct past 2
				// GB.
				long offset = partIndex * partSize;
				long length = partIndex == partNums - 1 ? (totalSize - offset) : partSize;
				poolExecutor.execute(new MultiDownloadTask(partIndex, offset, length, latch, okNum, objectKey, filename));
			}

			// Every task counts down in its finally block, so this wait ends whether parts succeed
			// or fail.
			latch.await();
			poolExecutor.shutdownNow();

			// okNum only grows for parts whose byte count matched; any shortfall throws, and the
			// catch below records the key and keeps the remote object.
			if(partNums != okNum.get()) {
				Printf.out("【Download】 FAILED-Parts"+objectKey);
				throw new IllegalStateException("File has "+partNums+" blocks,Uploaded "+  okNum.get()+" blocks,Please retry it");
			}
			
			totalSuccessNum++;
			ks3Client.deleteObject(bucketName, objectKey);
			log.info("【Download】 SUCCESS " + objectKey+"【success:"+totalSuccessNum+"/total:"+lineNum+"】");
			Printf.out("【Download】 SUCCESS " + objectKey+"【success:"+totalSuccessNum+"/total:"+lineNum+"】");
		} catch (Exception e) {
			log.error("Multipart download error", e);
			Printf.out("【Download】 FAILED " + objectKey + " " + "Multipart download error");
			recordFailKey(objectKey);
		} 
	}

	private void executeMultiDownload() throws Exception{
		Date beginTime = new Date();

		String lastKey = "";
		ListObjectsRequest request=new ListObjectsRequest(bucketName);
		if(StringUtils.isNotEmpty(prefix)){
			request.setPrefix(prefix);
		}
		// The last prefix segment roots the local tree when isOnlyFiles is false: prefix
		// "photos/raw/" and key "photos/raw/a.jpg" give "raw/a.jpg", while isOnlyFiles gives
		// "a.jpg".
		String[] lastName = prefix.split("/");
		// Only NoSuchBucketException is retried here; any other exception leaves the method.
		while (retryTimes < MAX_RETRY_TIMES) {
			try {
				ObjectListing objects = ks3Client.listObjects(request);
				List<Ks3ObjectSummary> listObjects= objects.getObjectSummaries();
				if (listObjects == null || listObjects.size() == 0) {
					//jump tp isTruncated to judge
				}
				else {
					for (int i = 0; i < listObjects.size(); i++) {
						// lineNum counts every listed key, filtered keys included, and is the
						// total in the progress lines.
						lineNum++;
						Ks3ObjectSummary temObj = listObjects.get(i);
						String tempKey = temObj.getKey();
						boolean canGet = FileFilter.getInstance().filter(temObj);
						//文件过滤
						if (!canGet) {
							filterFetchNum++;
							log.info("【Download】 FILTERED: " + tempKey);
						} else {
							//文件夹
							if(tempKey.endsWith("/")){
								if(isOnlyFiles){
									tempKey = tempKey.substring(prefix.lastIndexOf("/") + 1);
								} else {
									tempKey = lastName[lastName.length -1] + "/" + tempKey.substring(prefix.length());
								}
								// Directories always go under the first save directory, while
								// files are spread by chooseBaseDir.
								String baseDir = saveDirs.split(",")[0];
								File dir = new File(baseDir, tempKey);
								if(!isInsideDir(baseDir, dir)){
									log.error("【Download】 key outside save dir: " + temObj.getKey());
									recordFailKey(temObj.getKey());
								} else {
								//判断文件夹是否重复
								if(!dir.exists()){
									//创建文件夹并删除
									if(!prefix.equals(tempKey)){
										dir.mkdirs();
										addTotalSuccessNum();
										System.out.println("【Download】OK   " + dir.getPath()+"【success:"+
												MVCommand.getTotalSuccessNum()+"/total:"+MVCommand.getLineNum()+"】");
									}else {
										repeatNum++;
										System.out.println("【Download】OK   " + dir.getPath()+"【success:"+
												MVCommand.getTotalSuccessNum()+"/total:"+MVCommand.getLineNum()+"】");
									}
								}else{
									//本地目录已存在
									repeatNum++;
									System.out.println("【Download】OK   " + dir.getPath()+"【success:"+
											MVCommand.getTotalSuccessNum()+"/total:"+MVCommand.getLineNum()+"】");
								}

								// The marker is deleted once it passes the inside-dir check,
								// whether the directory was new or already present.
								ks3Client.deleteObject(bucketName, temObj.getKey());
								}
							} else {
								//文件
								String saveKey;
								if (isOnlyFiles) {
									saveKey = tempKey.substring(prefix.lastIndexOf("/") + 1);
								} else {
									saveKey = lastName[lastName.length -1] + "/" + tempKey.substring(prefix.length());
								}
								// The same hash picks the directory that getSaveFile will use, so
								// the check applies to the real target.
								String saveBaseDir = chooseBaseDir(saveKey, saveDirs.split(","));
								if (!isInsideDir(saveBaseDir, new File(saveBaseDir, saveKey))) {
									log.error("【Download】 key outside save dir: " + tempKey);
									recordFailKey(tempKey);
								} else {
									File saveFile = getSaveFile(saveKey);
									GetTask task = new GetTask(tempKey, saveFile,ks3Client,bucketName);
									// Submission does not block; listing goes on while downloads
									// run, and results are only known after the executor drains
									// below.
									asyncTask.getExecutor().execute(task);
								}
							}
						}
						if (lineNum % 1000 == 0) {
							Date currentTime = new Date();
							long delta = currentTime.getTime() - beginTime.getTime();
							System.out.println("【Download】 SUCCESS " + lineNum + " ,FILTERED " + filterFetchNum+ "  cost " + delta + " ms");
							log.info("【Download】 SUCCESS {} object,FILTERED {}  cost {} ms", lineNum, filterFetchNum, delta);
						}
						// The last key seen becomes the marker, so the next page starts after it.
						lastKey = temObj.getKey();
					}
				}
				if (objects.isTruncated()) {
					request.setMarker(lastKey);
				} else {
					break;
				}

			}catch (NoSuchBucketException e) {
				log.error("【Download】Can't list the keys,prefix="+prefix,e);
				System.out.println("【Download】Can't list the keys, NoSuchBucketException");
				retryTimes++;
				if(retryTimes!=MAX_RETRY_TIMES){
					Printf.out("【Download】retry after 1s");
					Thread.sleep(1000);
				}
			} 


		}
		//线程池关闭请求
		asyncTask.getExecutor().shutdown();
		while(!asyncTask.getExecutor().awaitTermination(DefineConstant.CONSTANT_TEN, TimeUnit.SECONDS));
		// These totals are printed after the executor has terminated, so they include the
		// asynchronous GetTask results.
		Printf.out("【Download】 DONE,totalKeys=%d,filterFetchNum=%d,SuccessTotalNum=%d,findRepeatNum=%d,failKeys=%d",
				lineNum,filterFetchNum,totalSuccessNum,repeatNum,failNum.longValue());
	}

	/**
	 * Resolves name clashes before download by walking up one level per key segment: a directory
	 * in the file's place gets the ".temp" suffix, and a file in a parent's place is renamed with
	 * ".temp" so the directory can be made. When the parent is missing or is the save root, an
	 * empty file is created ahead of time.
	 */
	private File getSaveFile(String key){

		String [] saveBaseDirs = saveDirs.split(",");
		String baseDir = chooseBaseDir(key, saveBaseDirs);
		File saveFile = new File(baseDir, key);
		// "raw/a.jpg" splits into 2 parts, so two levels are examined: the file's own parent and
		// the one above it.
		int dirCount = key.split("/").length;
		File parentTempFile = saveFile.getParentFile();
		try{
			for (int i = 0; i < dirCount; i++) {
				//目标文件存在
				if(saveFile.exists()){
					if(saveFile.isDirectory()){
						saveFile = new File(parentTempFile + "/" + saveFile.getName() + ".temp");
					}else if(saveFile.isFile()){
						parentTempFile.mkdirs();
					}
				}else{

					//父文件夹存在　且　不是根目录
					if(parentTempFile.exists() && !(parentTempFile.getPath() + "/").equalsIgnoreCase(baseDir)){
						if(parentTempFile.isDirectory()) {
							if(saveFile.exists()&& !(key.contains(".temp"))){
								saveFile = new File(parentTempFile + "/" + saveFile.getName() + ".temp");
							}else{
								saveFile = new File(saveFile.getParent() + "/" + saveFile.getName());
							}

						} else if(parentTempFile.isFile() && !(key.contains(".temp"))){
							StringUtils.renameFile(parentTempFile.getParent(), parentTempFile.getName(), parentTempFile.getName() + ".temp");
							parentTempFile.mkdirs();

						}
						parentTempFile.mkdirs();

					}else {

						if (!parentTempFile.exists()) {
							parentTempFile.mkdirs();
						}
						saveFile.createNewFile();

					}
				}

				parentTempFile = parentTempFile.getParentFile();

			}

		}catch(Exception ioException){
			//父文件是文件
			if(ioException.getMessage().contains("Not a directory")){
				StringUtils.renameFile(parentTempFile.getParent(), parentTempFile.getName(), parentTempFile.getName() + ".temp");
				parentTempFile.mkdirs();
				//目标文件夹存在同名文件
			}else if(ioException.getMessage().contains("Is a directory")){
				saveFile = new File(parentTempFile + "/" + saveFile.getName() + ".temp");
			}
		}
		return saveFile;
	}

	private boolean objectExists(String tempKey,com.ksyun.ks3.service.Ks3Client ks3Client,File saveFile){
		// Mode 2 never skips; mode 0 skips when the local copy is at least as new; mode 1 also
		// needs equal sizes; mode 3 skips whenever a local file exists. E.g. in mode 1, an older
		// remote object of equal size returns true.
		if (update == 2) {
			return false;
		}
		boolean isExist;
		try {
			if(!saveFile.exists()){
				return false;
			}
			HeadObjectResult headResp=ks3Client.headObject(bucketName, tempKey);

			long srcLastModified = headResp.getObjectMetadata().getLastModified().getTime();
			long srcFileSize = headResp.getObjectMetadata().getContentLength();
			long dstLastModified = saveFile.lastModified();
			long dstFileSize = saveFile.length();
			if (update == 0) {
				isExist = srcLastModified <= dstLastModified;
			} else if (update == 1) {
				isExist = srcLastModified <= dstLastModified && srcFileSize == dstFileSize;
			} else {

				isExist = update == 3;
			}
			if (isExist) {
				log.info(saveFile.getName()+" is existed, will not upload again");
			}
			return isExist;
		}catch (Exception e) {
			log.error(saveFile.getName()+"doesn't exist");
			return false;
		}
	}
	
	/**
	 * Fetches one byte range of a large object into its slot in the shared preallocated file, with
	 * up to ten attempts.
	 */
	class MultiDownloadTask extends Thread {
		private CountDownLatch latch = null;
		private int partIndex = 0;
		private long offset;
		private long length;
		private AtomicInteger okNum;
		private String objectKey;
		private String filePath;



		MultiDownloadTask(int partIndex, long offset, long length, CountDownLatch latch, AtomicInteger okNum, String objectKey, String filename) throws FileNotFoundException {
			this.partIndex = partIndex;
			this.latch = latch;
			this.offset = offset;
			this.length = length;
			this.objectKey = objectKey;
			this.okNum = okNum;
			this.filePath = filename;



		}

		@Override
		public void run() {
			try {
				long size=0;
				boolean upStatus=false;
				for (int i = 0; i < DefineConstant.CONSTANT_TEN; i++) {
					RandomAccessFile accessFile=null;
					InputStream is = null;
					try {
						// Each attempt opens its own handle, so parallel parts never share a file
						// pointer.
						accessFile = new RandomAccessFile(filePath, "rw");
						
						GetObjectRequest req = new GetObjectRequest(bucketName, objectKey);
						
						// size is kept across attempts, so a retry resumes after the bytes already
						// written; the range end is inclusive, so offset 0 with length 10 MB asks
						// for bytes 0 through 10485759.
						req.setRange(offset+size,offset+length-1);
						GetObjectResult result = ks3Client.getObject(req);
						if (result.getObject()==null) {
							throw new IllegalStateException("result is null");
						}
						accessFile.seek(offset+size);
						is = result.getObject().getObjectContent();

						byte buffer[] = new byte[8192];
						int rlen = -1;
						while ((rlen = is.read(buffer)) > 0) {
							accessFile.write(buffer, 0, rlen);
							size+=rlen;
						}
						// A short read throws into the retry path instead of counting the part.
						if (size!=length) {
							throw new IllegalStateException("size is wrong");
						}
						okNum.incrementAndGet();
						upStatus = true;
						break;
					}catch (Exception e) {
						log.error("objectKey:{},partNum:{},download error",objectKey, partIndex + 1, e);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e1) {
							log.error("sleep interrupted",e1);
						}
					} finally {
						if (accessFile != null) {
							accessFile.close();
						}
						IOUtils.closeQuietly(is);
					}
				}
				if(upStatus){
					Printf.out("【Download】 Success PartNum:" + (partIndex + 1) + "：length = " + StringUtils.getSize(length)+"【success:"+
							totalSuccessNum+"/totalSize:"+lineNum+"】");
				}else{
					Printf.out("【Download】 FAILED PartNum:" + (partIndex + 1));
					log.error("【Download】 FAILED PartNum:" + (partIndex + 1));
				}
			
			} catch (Exception e) {
				log.error("retry 10 count already fail", e);
				Printf.out("【Download】 FAILED PartNum:" + (partIndex + 1));
				log.error("【Download】 FAILED PartNum:" + (partIndex + 1));
			} finally {
				
				// Counting down in finally guarantees multiDownload's await always returns, even
				// when all ten attempts fail.
				latch.countDown();
			}
		}
	}

}
