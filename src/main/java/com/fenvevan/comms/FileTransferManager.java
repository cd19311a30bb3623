/*
 * Runs chunked file downloads and uploads over a ClientTransport and allows at most one tracked
 * transfer per content id. downloadFile and uploadFile first register their future through
 * trackTransfer, then send a start request. When that request succeeds, the returned response or
 * request id is stored on the future and a chunk loop begins. Each loop step sends one request,
 * and its completion listener stores or counts the chunk and calls the loop again, so a transfer
 * advances one request at a time. Any failed request or exception fails the transfer future, and
 * the listener added in trackTransfer removes the entry when the future reports completion.
 */
package com.fenvevan.comms;

import android.content.Context;
import android.net.Uri;

import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.multimedia.DownloadFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.StartDownloadFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.StartUploadFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.UploadFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.transform.ManipulateImage;
import com.fenvevan.comms.future.DownloadFileFuture;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.comms.future.TransferFileFuture;
import com.fenvevan.util.FileUtils;
import com.fenvevan.util.LogUtils;

import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class FileTransferManager 
{
	/**
	 * Upper bound on bytes per download or upload request; each chunk asks for the smaller of this
	 * and bytesToTransfer().
	 */
	private static final int CHUNK_SIZE = 50000;
	private Context mContext;
	private ClientTransport mTransport;
	/**
	 * Active transfers keyed by content id; the map is concurrent, so putIfAbsent in trackTransfer
	 * checks and inserts in one atomic step and only one caller wins for a given key.
	 */
	private ConcurrentHashMap<String, TransferFileFuture> mTransfers = new ConcurrentHashMap<String, TransferFileFuture>();
	
	public FileTransferManager(ClientTransport transport, Context context){
		mTransport = transport;
		mContext = context;
	}
	
	// prevent duplicate transfers; returns the transfer already tracked under the key, if any
	private TransferFileFuture trackTransfer(final String key, TransferFileFuture future){
		
		// A null key is never tracked, so a transfer without a content id runs with no duplicate
		// check and cannot be found by cancelTransfer.
		if (key == null) return null;
		
		// store new if the key does not already exist
		TransferFileFuture old = mTransfers.putIfAbsent(key, future);
		
		// Only the caller that inserted the entry attaches the cleanup listener, so a rejected
		// duplicate never removes the running transfer's entry.
		if (old == null){
			future.addListener(new TransferFileFuture.Listener(){
				@Override
				public void exceptionCaught(ClientFuture future, Throwable t) {}
				@Override
				public void onProgress(ClientFuture future, int bytesTransferred, int totalBytesToTransfer) {}
				@Override
				public void operationComplete(ClientFuture future) {
					mTransfers.remove(key);
				}
			});
		}
		
		return old;
	}
	
	/**
	 * Removes the entry and fails the future if it has not finished yet; returns the future that
	 * was tracked, or null when nothing is tracked under the key.
	 */
	public TransferFileFuture cancelTransfer(String key){
		TransferFileFuture f = mTransfers.get(key);
		if (f != null){
			mTransfers.remove(key);
			if (!f.isReady()) f.fail();
		}
		return f;
	}
	
	public DownloadFileFuture downloadFile(int contentGroup, String contentId, ManipulateImage transform) {
		final DownloadFileFuture future = new DownloadFileFuture();
				
		// don't start the process if it is already in progress
		TransferFileFuture old = trackTransfer(contentId, future);
		// The new future is failed with ALREADY_IN_PROGRESS and returned to the caller, while the
		// existing download keeps running untouched.
		if (old != null){
			LogUtils.w("Download already in progress: " + old);
			future.fail(TransferFileFuture.FailureReason.ALREADY_IN_PROGRESS);
			return future;
		}
		
		final RequestFuture startFuture = mTransport.startDownloadFile(contentGroup, contentId, transform);
		startFuture.addListener(new ClientFutureListener() {
			@Override public void exceptionCaught(ClientFuture f, Throwable t) {
				future.fail(t);
			}
			@Override
			public void operationComplete(ClientFuture f) {
				// ensure that future succeeded
				if (!startFuture.isSucceeded()) { future.fail(); return; }
				
				// Get the StartDownloadFileResponse inside the MXitGetMMResponse
				MXitGetMMResponse response = (MXitGetMMResponse)startFuture.getResponse();
				// The start response is handed to the future before the chunk loop, because
				// downloadFileInChunks reads the request id and byte counts from the future.
				future.setResponse((StartDownloadFileResponse)response.getChunk());
				
				downloadFileInChunks(future);
			}
		});

		return future;
	}
	
	// recursive download in chunks
	private void downloadFileInChunks(final DownloadFileFuture future){
		// Stops on entry once the future is ready; this method never marks success itself, so a
		// finished download ends only through the future's own state after store. Each request
		// starts at getTransferred() and asks for at most CHUNK_SIZE bytes, so with
		// bytesToTransfer() at 120000 the request is for 50000.
		if (future.isReady()) return;
		
		final RequestFuture requestFuture = mTransport.downloadFile(future.getRequestId(), future.getTransferred(), Math.min(CHUNK_SIZE, future.bytesToTransfer()));
		
		requestFuture.addListener(new ClientFutureListener(){
			@Override public void exceptionCaught(ClientFuture f, Throwable t) {
				future.fail(t);
			}
			@Override public void operationComplete(ClientFuture f) {
				// Get the DownloadFileResponse inside the MXitGetMMResponse
				MXitGetMMResponse mmResponse = (MXitGetMMResponse)requestFuture.getResponse();
				DownloadFileResponse dlfRsp = (DownloadFileResponse)mmResponse.getChunk();
				
				if (!requestFuture.isSucceeded()){
					LogUtils.e("DownloadFile failed: " + mmResponse);
					future.fail();
				}
				else {
					// The chunk is stored at the offset the server reports, and the loop is then
					// re-entered from this callback.
					future.store(dlfRsp.getOffset(), dlfRsp.getChunkLen(), dlfRsp.getData());
					// if that went well, do the next chunk!
					downloadFileInChunks(future);
				}
			}
		});
	}
	
	public void uploadFile(UploadFileFuture future, int contentGroup, String contentId, String filename, String mimeType, String description, Uri uri) 
	{
		// The caller supplies the future; any exception while tracking, opening the stream or
		// sending the start request fails it.
		try {
			// don't start the process if it is already in progress
			TransferFileFuture old = trackTransfer(contentId, future);
			if (old != null){
				LogUtils.w("New upload failed: already in progress: " + old);
				future.fail();
				return;
			}
			
			final SizedInputStream sizedStream = getSafeUploadStream(mContext, uri, mimeType);
			// The size is narrowed from long to int here, and both the start request and the
			// completion check in uploadFileInChunks rely on this value.
			int size = (int)sizedStream.size;
			
			// ensure that the file size is known
			if (size <= 0){
				// A size of zero or less means the length is unknown, so the opened stream is
				// closed before the future fails and is not left open.
				LogUtils.w("New upload failed: cannot get size from uri: " + uri);
				closeQuietly(sizedStream.is);
				future.fail();
				return;
			}
			
			// Stream and size go onto the future before the start request so that load and
			// bytesToTransfer in the chunk loop can use them.
			future.setInput(sizedStream.is);
			future.setSize(size);
					
			final RequestFuture startFuture = mTransport.startUploadFile(contentGroup, size, filename, mimeType, description);
			startFuture.addListener(new ClientFutureListener() {
				@Override
				public void exceptionCaught(ClientFuture f, Throwable t) {
					future.fail(t);
				}

				@Override
				public void operationComplete(ClientFuture f) {
					// ensure that future succeeded
					if (!startFuture.isSucceeded()) {
						future.fail();
						// The stream was already handed to the future, so it is closed here when
						// the start request does not succeed.
						closeQuietly(sizedStream.is);
						return;
					}
					
					// store the request id for later use
					MXitGetMMResponse mmResponse = (MXitGetMMResponse)startFuture.getResponse();
					StartUploadFileResponse suploadResp = (StartUploadFileResponse)mmResponse.getChunk();
					
					// If successful, store the returned request ID
					future.setRequestId(suploadResp.getRequestId());
									
					// start the chunk uploads
					uploadFileInChunks(future);
				}
			});
		}
		catch(Exception e) { future.fail(); }
	}
	
	// recursive upload in chunks
	private void uploadFileInChunks(final UploadFileFuture future){
		// Loads the next chunk and sends it at offset getTransferred(); the length sent and later
		// counted is bytes.length, the amount actually loaded, not the requested maximum. Success
		// is reported only when getTransferred() equals getFileSize() exactly. For example, after
		// 50000 bytes of a 120000-byte file the totals differ, so another chunk is sent.
		if (future.isReady()) return;
		
		try {
			// get data
			final byte[] bytes = future.load(Math.min(CHUNK_SIZE, future.bytesToTransfer()));
			final RequestFuture uploadFuture = mTransport.uploadFile(future.getRequestId(), future.getTransferred(), bytes.length, bytes);
						
			uploadFuture.addListener(new ClientFutureListener(){
				@Override public void exceptionCaught(ClientFuture f, Throwable t) {
					future.fail(t);
				}
				@Override public void operationComplete(ClientFuture f) {
					MXitGetMMResponse mmResponse = (MXitGetMMResponse)uploadFuture.getResponse();
					UploadFileResponse upldFileRsp = (UploadFileResponse)mmResponse.getChunk();
					
					if (!uploadFuture.isSucceeded()){
						LogUtils.e("UploadFile failed: " + mmResponse);
						future.fail();
					}
					else {
						// mark the bytes transferred and recurse to transfer next chunk
						future.transferred(bytes.length);
						if (future.getTransferred() == future.getFileSize()){
							// The file id from the last chunk's response is set before success()
							// so that it is already present when the future completes.
							future.setFileId(upldFileRsp.getFileId());
							future.success();
						}
						else {
							uploadFileInChunks(future);
						}
					}
				}
			});
		}
		catch(Exception e){
			// Exceptions from load or the upload call fail the future with the cause attached.
			future.fail(e);
		}
	}
	
	// translate file Uri to a sized stream; images and audio are first made safe and written to a temp file
	public static SizedInputStream getSafeUploadStream(Context context, Uri fileUri, String mimeType) {
		
		SizedInputStream sizedStream = null;
		
		try
		{
			sizedStream = new SizedInputStream();
			
			if (mimeType.startsWith("image/"))
			{
				byte[] imgBytes = FileUtils.getSafeImageBytes(context, fileUri);
				sizedStream.size = imgBytes.length;
				sizedStream.is = FileUtils.writeToTempFile(context, imgBytes);
			}
			else if (mimeType.startsWith("audio/")) {
				byte[] audBytes = FileUtils.getSafeBytesFromUri(context, fileUri);
				sizedStream.size = audBytes.length;
				sizedStream.is = FileUtils.writeToTempFile(context, audBytes);
			}
			else
			{
				sizedStream.size = FileUtils.getSizeFromUri(context, fileUri);
				sizedStream.is = context.getContentResolver ().openInputStream (fileUri);
			}
		}
		catch (Exception e)
		{
			LogUtils.e("Unable to get safe stream from uri=" + fileUri + " with mimeType=" + mimeType);
			sizedStream = null;
		}
		
		return sizedStream;
	}
	
	/**
	 * Ignores a null stream and swallows close errors, so cleanup never throws in place of the
	 * failure being reported.
	 */
	private static void closeQuietly(InputStream is) {
		if (is == null) return;
		try { is.close(); } catch (Exception e) {}
	}
	
	/**
	 * Plain holder that pairs a stream with its length; the fields are package-visible and
	 * uploadFile narrows size to int.
	 */
	public static class SizedInputStream {
		InputStream is;
		long size;
	}
}
