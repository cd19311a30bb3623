package com.fenvevan.util;

import com.fenvevan.markup.parser.MarkupParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

/**
 * Fetches remote images in the background and keeps their bytes in shared static collections, so
 * every caller in the process sees the same cache.
 */
public class ImageFetcher {
	
	private static final HttpUtils httpUtils = null;
	
	public static ArrayList<String> requestsInProgress = new ArrayList<String>();
	public static HashMap<String, byte[]> downloadCache = new HashMap<String, byte[]>();
	
	/**
	 * Empties both collections, so any URL asked for afterwards is downloaded again.
	 */
	public static void clearDownloadHistory(){
		synchronized (requestsInProgress) {
			requestsInProgress.clear();
		}
		synchronized (downloadCache) {
			downloadCache.clear();
		}
	}
	
	/**
	 * Caches only a 200 answer's body: all of it when its length is unknown, else when the length
	 * is above zero, fits an int and exactly that many bytes were read. In every other case
	 * nothing is cached. All errors are printed and swallowed, never thrown to the pool.
	 */
	static void downloadImage(final String url) {
		
		HttpClient httpclient = null;
		try {
			httpclient = HttpUtils.getHttpClient();
			String requestedImageUrl = HttpUtils.EncodeCompleteUrl(url);
			
	        HttpGet httpget = new HttpGet(requestedImageUrl);
	        HttpResponse response = httpclient.execute(httpget);
			
			HttpEntity entity = response.getEntity();
			
            // An error answer's body, such as an error page, is not the image.
            if (entity != null && response.getStatusLine().getStatusCode() == 200) {
				long contentLength = entity.getContentLength();
				if(contentLength != 0 && contentLength <= Integer.MAX_VALUE){

					//Attempt to retrieve image in memory format; an unknown length (-1) is read to
					// the end of the stream
					int size = contentLength < 0 ? Integer.MAX_VALUE : (int)contentLength;
					
					// Grow the buffer as data arrives rather than trusting the declared length up front
					ByteArrayOutputStream imageStream = new ByteArrayOutputStream(Math.min(size, 8192));
					byte[] buffer = new byte[8192];
					InputStream instream = entity.getContent();
					int totalRead = 0;
					try {
						// Reads at most size bytes, so a longer body is cut off. With a known length,
						// an early end of stream leaves totalRead short, and the check below then
						// skips caching.
						while (totalRead < size) {
							int read = instream.read(buffer, 0,
									Math.min(buffer.length, size - totalRead));
							// sanity check
							if (read == -1) {
								break;
							}
							imageStream.write(buffer, 0, read);
							totalRead += read;
						}
					} finally {
						instream.close();
					}
					byte[] imageData = imageStream.toByteArray();

					/* Verify that we got the entire image before caching it */
					if (totalRead == size || contentLength < 0){
                        
                        synchronized (downloadCache) {
                            downloadCache.put(url, imageData);
                        }
                        
					}

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} catch (Throwable e){
		    e.printStackTrace();
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
			// Same lock as in fetchImageContents, which checks and adds to this list. A failed
			// download is asked for again by the next call.
			synchronized (requestsInProgress) {
				requestsInProgress.remove(url);
			}
		}
		
	}
	
	
	/**
	 * Returns cached bytes or null. Only the first call for a URL schedules a download; later
	 * calls get null until that download ends, and a call after a failed one schedules another.
	 */
	public static byte[] fetchImageContents(String urlData) {
		
		//This is an ASYNCHRONOUS call
		//Calls to this method for the same image return null until the image has been downloaded
		String remoteImageUrl = MarkupParser.removeEscapingFromReplyMsg(urlData);
		
		byte[] imageData = null;
		
		synchronized(downloadCache){
			imageData = downloadCache.get(remoteImageUrl);
		}
		if(imageData == null){
			boolean fetchImage = false;
			// Check and add happen under one lock, so two threads asking for the same URL schedule
			// only one download.
			synchronized(requestsInProgress){
				if (!requestsInProgress.contains(remoteImageUrl)){
					requestsInProgress.add(remoteImageUrl);
					fetchImage = true;
				}
			}
			
			if (fetchImage) {
				
				final String url = remoteImageUrl;
				ThreadPool.getInstance().postDelayed(new Runnable(){
					@Override
					public void run() {
						downloadImage(url);
					}}, 0);
				
			}
		}		
		return imageData;
	}
	
}
