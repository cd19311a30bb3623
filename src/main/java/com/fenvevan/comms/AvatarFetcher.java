/*
 * Batches avatar requests into bulk multimedia requests. Callers queue RequestFutures with
 * getAvatar; a single thread started by start takes one future, sleeps BUNDLE_DELAY ms so more can
 * arrive, drains at most BUNDLE_COUNT in total into one GetAvatarsRequest and sends it through the
 * transport. When the bulk reply arrives, each returned image is matched back to its pending
 * future by height and avatar ID, and futures left without an image fail. A failed bulk request
 * holding more than one avatar is retried one avatar at a time. stop is final, and a stopped
 * fetcher cannot be started again.
 */
package com.fenvevan.comms;

import com.fenvevan.client.protocol.common.ClientFuture;
import com.fenvevan.client.protocol.common.ClientFutureListener;
import com.fenvevan.client.protocol.packet.MXitGetMMRequest;
import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.multimedia.GetAvatarsRequest;
import com.fenvevan.client.protocol.packet.multimedia.GetAvatarsResponse;
import com.fenvevan.comms.future.RequestFuture;
import com.fenvevan.util.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public class AvatarFetcher {
	public static final int BUNDLE_COUNT = 5;
    /**
     * Milliseconds to wait after the first request so others can join its bundle.
     */
    public static final int BUNDLE_DELAY = 100;
    
    private AtomicBoolean started;
	private AtomicBoolean stopped;
	private Thread fetcherThread;
	private LinkedBlockingQueue<RequestFuture> getAvatarsQ = new LinkedBlockingQueue<RequestFuture>();
	private ClientTransport transport;
	
	public AvatarFetcher(ClientTransport transport) {
		stopped = new AtomicBoolean(false);
		started = new AtomicBoolean(false);
		this.transport = transport;
	}
	

	/**
	 * compareAndSet lets only one of several concurrent callers run doStart; a call after stop
	 * throws.
	 */
	public void start() {
		if (stopped.get()) {
			throw new RuntimeException("Cannot start again - create a new Avatar Fetcher");
		}
		if (started.compareAndSet(false, true)) {
			doStart();
		}
	}
	
	/**
	 * The interrupt wakes a blocking take or sleep with InterruptedException, whose handler sees
	 * stopped and leaves the loop.
	 */
	public void stop() {
		stopped.set(true);
		if (started.get()) {
			started.set(false);
			fetcherThread.interrupt();
		}
	}
	
	public void getAvatar(RequestFuture getAvatarFuture) {
		getAvatarsQ.offer(getAvatarFuture);
	}
	
	private void doStart() {
		fetcherThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				while (true) {
					try {
						RequestFuture getAvatarFuture = getAvatarsQ.take();
						// Checked after take, so a future taken after stop is not sent.
						if (stopped.get()) {
							break;
						}
						
						GetAvatarsRequest getAvatars = new GetAvatarsRequest();								
			   			ArrayList<RequestFuture> pending = new ArrayList<RequestFuture>();
			   			addPendingFuture(getAvatarFuture, getAvatars, pending);
			   			
			   			Thread.sleep(BUNDLE_DELAY);
			   			int counter = 0;
			   			// Drains only what is already queued, without waiting. For example, with 7
			   			// futures queued, the first take plus four drained makes a bundle of 5,
			   			// and the remaining 2 form the next one.
			   			while (counter < BUNDLE_COUNT - 1 && getAvatarsQ.peek() != null) {
			   				addPendingFuture(getAvatarsQ.take(), getAvatars, pending);
			   				counter++;
				   		}
						
			   			completeBulkFetch(pending, getAvatars);
					} catch (Exception e) {
						LogUtils.e(e);
						if (stopped.get()) {
							break;
						}
					}
				}
			}
		});
		fetcherThread.start();
	}

	/**
	 * Remove Pending Future for the specified avatar
	 * @param pending
	 * @param size
	 * @param avatarId 
	 * @return pending future for the specified avatar
	 */
	protected RequestFuture removePendingFuture(ArrayList<RequestFuture> pending, int size, String avatarId) {
		RequestFuture matchingFuture = null;
		Iterator<RequestFuture> iter = pending.iterator();
		while (iter.hasNext()) {
			RequestFuture pendingFuture = iter.next();
			GetAvatarsRequest.Avatar pendingAvatar = extractAvatar(pendingFuture);
			if (size == pendingAvatar.getSizes()[0] && avatarId != null && avatarId.equalsIgnoreCase(pendingAvatar.getAvatarId())) {
				matchingFuture = pendingFuture;
				iter.remove();
				break;
			}	
		}
		return matchingFuture;
	}

	protected void addPendingFuture(RequestFuture getAvatarFuture, GetAvatarsRequest getAvatars, ArrayList<RequestFuture> pending) {
		GetAvatarsRequest.Avatar newAvatar = extractAvatar(getAvatarFuture);
		getAvatars.addAvatar(newAvatar);
		pending.add(getAvatarFuture);
	}
		
	private void completeBulkFetch(final ArrayList<RequestFuture> pending, GetAvatarsRequest getAvatars) {
		final RequestFuture bulkGetAvatarsFuture = transport.sendMmRequest(getAvatars);
		bulkGetAvatarsFuture.addListener(new ClientFutureListener (){

			@Override
			public void operationComplete(ClientFuture future) {
				if (bulkGetAvatarsFuture.isSucceeded()) {
					completePendingFuture(bulkGetAvatarsFuture);
					// Iterates over a copy because failPendingFuture removes from pending. Futures
					// still pending here had no image in the reply and are failed with the bulk
					// response.
					for (RequestFuture missingFuture : new ArrayList<RequestFuture>(pending)) {
						failPendingFuture(extractAvatar(missingFuture), bulkGetAvatarsFuture);
					}
				}
				else {
					fail(bulkGetAvatarsFuture);
				}
			}

			@Override
			public void exceptionCaught(ClientFuture future, Throwable arg1) {
				LogUtils.e(arg1);
			}
			
			private void fail(final RequestFuture bulkGetAvatarsFuture) {
				//If only one Pending Future just fail that single future
				if (pending.size() == 1) {
					RequestFuture singleFuture = pending.get(0);
					GetAvatarsRequest.Avatar avatar = extractAvatar(singleFuture);
					failPendingFuture(avatar, bulkGetAvatarsFuture);
				}
				//If multiple pending futures retry individually
				else {
					for (RequestFuture singleFuture : pending) {
						final GetAvatarsRequest.Avatar avatar = extractAvatar(singleFuture);
						// Each avatar gets its own request, and that outcome completes or fails
						// only its own pending future.
						final RequestFuture avatarFuture = transport.getAvatar(avatar);
						avatarFuture.addListener(new ClientFutureListener () {
							@Override
							public void operationComplete(ClientFuture future) {
								if (avatarFuture.isSucceeded()) {
									completePendingFuture(avatarFuture);
								}
								else {
									failPendingFuture(avatar, avatarFuture);
								}
							}

							@Override
							public void exceptionCaught(ClientFuture future, Throwable arg1) {
								failPendingFuture(avatar, avatarFuture);
							}
						});
					}
				}
			}

			private void failPendingFuture(final GetAvatarsRequest.Avatar avatar, final RequestFuture bulkGetAvatarsFuture) {
				if (avatar != null) {
					RequestFuture pendingFuture = removePendingFuture(pending, avatar.getSizes()[0], avatar.getAvatarId());
					if (pendingFuture != null) {
						pendingFuture.fail(bulkGetAvatarsFuture.getResponse());
					}
				}
			}

			private void completePendingFuture(RequestFuture bulkGetAvatarsFuture) {
				MXitGetMMResponse response = (MXitGetMMResponse) bulkGetAvatarsFuture.getResponse();
				GetAvatarsResponse getAvatarsResponse = (GetAvatarsResponse) response.getChunk();
				for (GetAvatarsResponse.AvatarImage avatarImage : getAvatarsResponse.getAvatarImages()) {
					// The image height is compared with the requested size, so an image of a
					// different height leaves its future pending until the leftover pass fails it.
					RequestFuture pendingFuture = removePendingFuture(pending, avatarImage.getHeight(), avatarImage.getAvatarId());
					if (pendingFuture != null) {
						if (bulkGetAvatarsFuture.isSucceeded()) {
							// Each waiting future receives a response holding only its own image.
							GetAvatarsResponse singleResponse = new GetAvatarsResponse();
							singleResponse.addAvatarImage(avatarImage);
							MXitGetMMResponse getAvatarResponse = new MXitGetMMResponse(74, 0, singleResponse);
							pendingFuture.success(getAvatarResponse);
						}
						else {
							pendingFuture.fail(bulkGetAvatarsFuture.getResponse());
						}
					}
				}
			}
    	});
	}
	
	/**
	 * Only the first avatar of the future's GetAvatarsRequest chunk is used; each queued request
	 * is expected to carry one.
	 */
	private GetAvatarsRequest.Avatar extractAvatar(RequestFuture getAvatarFuture) {
		MXitGetMMRequest request = (MXitGetMMRequest) getAvatarFuture.getRequest();
		GetAvatarsRequest getAvatarChunk = (GetAvatarsRequest) request.getChunk();
		return (GetAvatarsRequest.Avatar) getAvatarChunk.getAvatars().get(0);
	}
}
