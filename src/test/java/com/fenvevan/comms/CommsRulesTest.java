package com.fenvevan.comms;

import static com.fenvevan.comms.Comms.await;
import static com.fenvevan.comms.Comms.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.multimedia.OfferFileResponse;
import com.fenvevan.datamodel.Query;
import com.fenvevan.datamodel.UserContract;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Rules of the comms layer that the messaging jobs rest on, through the bound service against the
 * messaging stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class CommsRulesTest {

    private final Comms comms = new Comms();

    @Before
    public void setUp() throws Exception {
        comms.serve();
        comms.login("alice");
        comms.friend("bob");
    }

    @After
    public void tearDown() {
        comms.stop();
    }

    /** A file offer the server delivers again is stored once and announced once. */
    @Test
    public void repeatedFileOfferIsDropped() throws Exception {
        OfferFileResponse offer = new OfferFileResponse(4242L, "bob", 5, "note.txt", "text/plain", "",
                System.currentTimeMillis(), 0L);
        comms.transport().packetReceived(null, new MXitGetMMResponse(74, 0, offer));
        comms.transport().packetReceived(null, new MXitGetMMResponse(74, 0, offer));

        int announced = 0;
        for (Intent intent : shadowOf(Comms.app()).getBroadcastIntents()) {
            if ("com.fenvevan.notification".equals(intent.getAction()) && "bob".equals(intent.getStringExtra("address"))) {
                announced++;
            }
        }
        assertEquals(1, announced);
    }

    /**
     * The service reloads the account on each change of its row; a row read before the login reply's
     * address reached the profile (it has none) keeps the address the login set, which VoIP then uses.
     */
    @Test
    public void accountReloadWithoutTheAddressKeepsTheLoginsAddress() {
        Account account = new Account();
        account.setUserId("alice");
        MatrixCursor row = new MatrixCursor(Query.CurrentAccount.getProjection());
        row.addRow(new Object[Query.CurrentAccount.getProjection().length]);
        row.moveToFirst();
        assertTrue(account.update(row));
        assertEquals("alice", account.getUserId());
    }

    /** A file message whose file can't be read is marked failed (8), so it is not sent again at every login. */
    @Test
    public void unreadableFileMessageIsMarkedFailed() throws Exception {
        Uri missing = Uri.fromFile(new File(Comms.app().getCacheDir(), "gone/photo.jpg"));
        comms.transport().sendFileMessage("bob", "", missing);
        Uri chat = UserContract.Messages.buildMessagesForContactUri("bob", comms.accountId);
        await("failed file message", () -> "8".equals(value(chat, "state", "subsystem=10001")));
    }

    /** An avatar set through the transport reports its outcome: the future succeeds once the server took it. */
    @Test
    public void avatarSetReportsItsOutcome() throws Exception {
        File picture = new File(Comms.app().getCacheDir(), "avatar.png");
        FileOutputStream out = new FileOutputStream(picture);
        Bitmap.createBitmap(60, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        UploadFileFuture set = comms.transport().setAvatar(Uri.fromFile(picture));
        assertTrue(set.join(5000) && set.isSucceeded());
    }
}
