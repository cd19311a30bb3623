package com.fenvevan.util;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.fenvevan.client.protocol.common.DefaultClientFuture;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class SmsUtils {

	private static final boolean DEBUG_SHORT_CIRCUIT_SEND = false;
	
	/**
	 * Sends a text message without waiting for the sent result.
	 * @return false if sending could not be started
	 */
	public static boolean sendTextMessage(Context context, String number, String message, boolean showSmsNotifications) {
		boolean result = true;
		try {
			SmsManager smsManager = SmsManager.getDefault();
			// No sent intent is passed, so true only means the send was handed to SmsManager.
			smsManager.sendTextMessage(number, null, message, null, null);
			if (showSmsNotifications) {
				Toast.makeText(context, "Sending SMS", Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			result = false;
			Toast.makeText(context, "Could not send SMS", Toast.LENGTH_LONG).show();
		}
		return result;
	}
	
	/**
	 * Sends a text message to a single recipient
	 * @param context
	 * 			The {@link android.content.Context context} that calls this method
	 * @param number
	 * 			The phone number to send the message to
	 * @param message
	 * 			The message body as a String
	 * @return	A {@link com.fenvevan.util.SmsUtils.SendTextFuture SendTextFuture} object for this message
	 */
	public static SendTextFuture sendTextMessage(Context context, String number, String message)
	{
		return sendTextMessages(context, new String[] { number }, message);
	}
	
	/**
	 * Send a text message to multiple recipients
	 * @param context
	 * 			The {@link android.content.Context context} that calls this method
	 * @param numbers
	 * 			The phone numbers to send the message to
	 * @param message
	 * 			The message body as a String
	 * @return A {@link com.fenvevan.util.SmsUtils.SendTextFuture SendTextFuture} object for these messages
	 */
	public static SendTextFuture sendTextMessages(Context context, String[] numbers, String message)
	{
		final SendTextFuture future = new SendTextFuture();

		if (numbers == null) {
			future.fail(new IllegalArgumentException("destinations may not be null"));
			return future;
		}
		if (numbers.length == 0) {
			future.fail(new IllegalArgumentException("destinations may not be empty"));
			return future;
		}
		
		// Set to the number of recipients. Each receiver decrements it once, and success fires at
		// zero. An empty array is rejected above, since it would register nothing.
		final AtomicInteger countDown = new AtomicInteger(numbers.length);
		
		try {
			SmsManager smsManager = SmsManager.getDefault();

			final String SENT = "SMS_SENT";
			for (final String destination : numbers) {

				// Each recipient has its own action, so its receiver hears only its own result and
				// then unregisters.
				PendingIntent sentPI = PendingIntent.getBroadcast(context, 0, new Intent(SENT + destination), 0);
				BroadcastReceiver receiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {

						future.setResultCode(destination, getResultCode());
						
						context.unregisterReceiver(this);
						
						LogUtils.i("to " + destination + " result=" + getResultCode());
						
						if (countDown.decrementAndGet() == 0) {
							future.success();
						}
					}
				};
				context.registerReceiver(receiver, new IntentFilter(SENT + destination));
				try {
					smsManager.sendTextMessage(destination, null, message, sentPI, null);
				} catch (RuntimeException e) {
					context.unregisterReceiver(receiver);
					throw e;
				}
			}
		} catch (Exception e) {
			future.fail();
		}
		
		return future;
	}
	
	public static class SendTextFuture extends DefaultClientFuture {

		private final static int RESULT_FAILED = 0;
		private Hashtable<String, Integer> resultCodes = new Hashtable<String, Integer>();
		
		public int getResultCode() {
			Iterator<Integer> iterator = resultCodes.values().iterator();
			// Returns one recorded code in unspecified order, or 0 when none arrived.
			return iterator.hasNext() ? iterator.next() : RESULT_FAILED;
		}
		
		public void setResultCode(String mobileNumber, int resultCode) {
			resultCodes.put(mobileNumber, resultCode);
		}
		
		public int getResultCode(String mobileNumber) {
			Integer resultCode = resultCodes.get(mobileNumber);
			return (resultCode != null) ? resultCode : RESULT_FAILED;
		}
		
		@Override
		public boolean isFailed() {
			// Also true while results are still pending.
			return !isSucceeded();
		}
		
		@Override
		public synchronized boolean isSucceeded() {
			
			boolean ok = true;
			// No recorded results never counts as success.
			if (resultCodes.size() == 0) {
				ok = false;
			}
			for (Integer resultCode : resultCodes.values()) {
				// -1 is Activity.RESULT_OK
				if (resultCode != -1) {
					ok = false;
					break;
				}
			}
			return (super.isSucceeded() && ok);
		}
		
		public synchronized boolean isSucceeded(String mobileNumber) {
			return (super.isSucceeded() && getResultCode(mobileNumber) == -1);
		}
	}

}
