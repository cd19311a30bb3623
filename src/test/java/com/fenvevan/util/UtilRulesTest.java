/*
 * Exercises app helpers against local or shadowed services. Covered are: an image fetch from a
 * local HTTP server that fails once and then succeeds; cancelling a delayed post on the thread
 * pool; a temp file removed while its stream stays readable; MIME detection of a short audio file;
 * and an SMS send to two numbers whose results arrive separately.
 */
package com.fenvevan.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.SmsManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Rules of the app's helpers that the chat, file transfers and invites rest on. */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test(timeout = 20000)
    public void aMarkupImageWithQueryParametersIsFetchedAgainAfterAFailureAndThenServed() throws Exception {
        final byte[] image = {1, 2, 3, 4, 5};
        final AtomicInteger asked = new AtomicInteger();
        // Port 0 on loopback lets the system pick a free port, which is read back below to build
        // the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Only a request that carries both parameters, the space form-encoded, gets the image,
                // sent without a length; the first one is answered with an error page, as a busy
                // server does.
                boolean whole = "x=1&y=a+b".equals(exchange.getRequestURI().getRawQuery()) && asked.incrementAndGet() > 1;
                byte[] body = whole ? image : "busy".getBytes();
                // A length of 0 makes the server send the body chunked, with no Content-Length
                // header. The 503 page states its length.
                exchange.sendResponseHeaders(whole ? 200 : 503, whole ? 0 : body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            // As an img command's src arrives in the markup: ':' escaped.
            String src = "http%3a//127.0.0.1:" + server.getAddress().getPort() + "/img?x=1&y=a b";
            // The first request is answered with the 503 page, so this call must yield no bytes.
            assertNull(ImageFetcher.fetchImageContents(src));
            byte[] fetched = null;
            // Polls every 20 ms, up to 250 times (about 5 s), until a later fetch returns the
            // image.
            for (int i = 0; i < 250 && fetched == null; i++) {
                Thread.sleep(20);
                fetched = ImageFetcher.fetchImageContents(src);
            }
            assertArrayEquals(image, fetched);
        } finally {
            server.stop(0);
            // Clearing the fetcher's download history leaves no record of this URL for other
            // tests.
            ImageFetcher.clearDownloadHistory();
        }
    }

    /** A delayed post that is removed before its time does not run. */
    @Test
    public void aRemovedDelayedPostDoesNotRun() throws Exception {
        final CountDownLatch ran = new CountDownLatch(1);
        Runnable post = new Runnable() {
            @Override
            public void run() {
                ran.countDown();
            }
        };
        // The post is due after 200 ms. Waiting 500 ms below gives it time to run if the removal
        // had not stopped it.
        ThreadPool.getInstance().postDelayed(post, 200);
        ThreadPool.getInstance().removeCallbacks(post);
        assertFalse(ran.await(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void aTempFileForAnUploadIsGoneOnceItsStreamIsOpen() throws Exception {
        // The stream is read after the file has gone from the cache folder, so the bytes must
        // survive the deletion.
        FileInputStream in = FileUtils.writeToTempFile(context, new byte[]{7, 8, 9});
        byte[] read = new byte[3];
        assertEquals(3, in.read(read));
        in.close();
        assertArrayEquals(new byte[]{7, 8, 9}, read);
        String[] left = context.getCacheDir().list();
        // list() gives null when the folder does not exist, so either result counts as nothing
        // left.
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void anAacVoiceNoteIsRecognisedAsAudio() throws Exception {
        File note = new File(context.getCacheDir(), "note.aac");
        FileOutputStream out = new FileOutputStream(note);
        // Only seven header bytes are written, and detection must still classify this short file
        // as AAC audio.
        out.write(new byte[]{(byte) 0xff, (byte) 0xf1, 0x50, (byte) 0x80, 0x02, 0x1f, (byte) 0xfc});
        out.close();
        assertEquals(FileUtils.MIME_AUDIO_AAC, FileUtils.detectMimeType(note.getAbsolutePath()));
    }

    @Test
    public void anSmsInviteToSeveralNumbersWaitsForEachResult() throws Exception {
        SmsUtils.SendTextFuture future = SmsUtils.sendTextMessages(context, new String[]{"0820000001", "0820000002"}, "join me");
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // The last message sent is the second number's, so its sent intent is the one answered
        // below.
        assertEquals("0820000002", sms.getLastSentTextMessageParams().getDestinationAddress());
        sms.getLastSentTextMessageParams().getSentIntent().send(Activity.RESULT_OK);
        // Idling the main looper delivers the pending sent broadcast before the results are read.
        shadowOf(Looper.getMainLooper()).idle();
        // The second number's result is in; the first's is still awaited.
        assertEquals(Activity.RESULT_OK, future.getResultCode("0820000002"));
        // No result has been delivered for the first number yet, and its code reads 0.
        assertEquals(0, future.getResultCode("0820000001"));
        assertFalse(future.isReady());
    }
}
