/*
 * Stand-in (stubs/): the multimedia chunks (command 27) of the local messaging server stand-in:
 * avatars, direct file sends with their offers, chunked upload and download; an avatar set or a
 * cover uploaded (store type 3) goes into the user's profile. Files are kept in memory only; see
 * SocketStandIn.
 */
package standin.socket;

import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.packet.MXitGetExtProfileRequest;
import com.fenvevan.client.protocol.packet.MXitGetExtProfileResponse;
import com.fenvevan.client.protocol.packet.MXitGetMMRequest;
import com.fenvevan.client.protocol.packet.MXitGetMMResponse;
import com.fenvevan.client.protocol.packet.multimedia.Chunk;
import com.fenvevan.client.protocol.packet.multimedia.DownloadFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.DownloadFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.GetAvatarsRequest;
import com.fenvevan.client.protocol.packet.multimedia.GetAvatarsResponse;
import com.fenvevan.client.protocol.packet.multimedia.GetFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.GetFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.OfferFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.ReceivedFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.RejectFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.SendFileDirectRequest;
import com.fenvevan.client.protocol.packet.multimedia.SendFileDirectResponse;
import com.fenvevan.client.protocol.packet.multimedia.SetAvatarRequest;
import com.fenvevan.client.protocol.packet.multimedia.SetAvatarResponse;
import com.fenvevan.client.protocol.packet.multimedia.StartDownloadFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.StartDownloadFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.StartUploadFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.StartUploadFileResponse;
import com.fenvevan.client.protocol.packet.multimedia.UploadFileRequest;
import com.fenvevan.client.protocol.packet.multimedia.UploadFileResponse;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;

final class Media {
    private final SocketStandIn server;
    /** Stored files by file id (the store id of direct sends, or the id an upload ends with). */
    private final Map<String, StoredFile> files = new HashMap<String, StoredFile>();
    /** Avatars by avatar id. */
    private final Map<String, byte[]> avatars = new HashMap<String, byte[]>();
    /** Uploads and downloads in progress, by request id. */
    private final Map<Integer, StoredFile> uploads = new HashMap<Integer, StoredFile>();
    private final Map<Integer, StoredFile> downloads = new HashMap<Integer, StoredFile>();
    private long nextId = 1000;

    Media(SocketStandIn server) {
        this.server = server;
    }

    static final class StoredFile {
        String id;
        String from;
        String name;
        String mimeType;
        String description;
        int size;
        int storeType;
        long time = System.currentTimeMillis();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    void handle(IoSession session, User me, MXitGetMMRequest req) {
        Chunk chunk = req.getChunk();
        Chunk answer = null;
        int error = 0;
        switch (chunk == null ? -1 : chunk.getChunkType()) {
            case Chunk.CHUNK_TYPE_GET_AVATARS: {
                GetAvatarsResponse r = new GetAvatarsResponse();
                for (GetAvatarsRequest.Avatar a : ((GetAvatarsRequest) chunk).getAvatars()) {
                    User u = server.byId(a.getUserId());
                    String avatarId = a.getAvatarId() != null && !a.getAvatarId().isEmpty() ? a.getAvatarId() : u == null ? null : u.avatarId;
                    // A group's avatar is a file uploaded before the group update named it.
                    byte[] image = avatarId == null ? null : avatars.containsKey(avatarId) ? avatars.get(avatarId)
                            : files.containsKey(avatarId) ? files.get(avatarId).data.toByteArray() : null;
                    if (image != null) {
                        for (int size : a.getSizes()) {
                            GetAvatarsResponse.AvatarImage img = r.new AvatarImage(a.getUserId(), avatarId, a.getFormat(), a.getBitDepth(),
                                    size, image);
                            img.setCrc(crc(image));
                            r.addAvatarImage(img);
                        }
                    }
                }
                answer = r;
                break;
            }
            case Chunk.CHUNK_TYPE_SET_AVATAR: {
                byte[] image = ((SetAvatarRequest) chunk).getData();
                me.avatarId = "av" + (nextId++);
                avatars.put(me.avatarId, image);
                me.profile.put("avatarid", me.avatarId);
                answer = new SetAvatarResponse(0);
                break;
            }
            case Chunk.CHUNK_TYPE_SENDFILEDIRECT: {
                SendFileDirectRequest send = (SendFileDirectRequest) chunk;
                StoredFile f = store(me, send.getName(), send.getMimeType(), send.getDescription(), send.getData());
                SendFileDirectResponse r = new SendFileDirectResponse();
                r.setStoreId(Long.parseLong(f.id));
                for (String jid : send.getJids()) {
                    User to = server.byId(jid);
                    r.addContact(jid, to == null ? 1 : 0, to == null ? "Unknown user" : "");
                    if (to != null) {
                        offer(to, f);
                    }
                }
                answer = r;
                break;
            }
            case Chunk.CHUNK_TYPE_START_UPLOAD_FILE: {
                StartUploadFileRequest start = (StartUploadFileRequest) chunk;
                StoredFile f = new StoredFile();
                f.from = me.address;
                f.name = start.getName();
                f.mimeType = start.getMimeType();
                f.description = start.getDescription();
                f.size = start.getSize();
                f.storeType = start.getStoreType();
                int requestId = (int) nextId++;
                uploads.put(requestId, f);
                answer = new StartUploadFileResponse(requestId);
                break;
            }
            case Chunk.CHUNK_TYPE_UPLOAD_FILE: {
                UploadFileRequest up = (UploadFileRequest) chunk;
                StoredFile f = uploads.get(up.getRequestId());
                if (f == null || up.getOffset() != f.data.size()) {
                    error = 1;
                    answer = new UploadFileResponse(up.getRequestId());
                    break;
                }
                f.data.write(up.getData(), 0, up.getData().length);
                boolean complete = f.data.size() >= f.size;
                if (complete) {
                    uploads.remove(up.getRequestId());
                    f.id = String.valueOf(nextId++);
                    files.put(f.id, f);
                }
                answer = new UploadFileResponse(up.getRequestId(), complete, complete ? f.id : "");
                break;
            }
            case Chunk.CHUNK_TYPE_START_DOWNLOAD_FILE: {
                StartDownloadFileRequest start = (StartDownloadFileRequest) chunk;
                StoredFile f = files.get(start.getFileId());
                if (f == null) {
                    error = 1;
                    answer = new StartDownloadFileResponse();
                    break;
                }
                int requestId = (int) nextId++;
                downloads.put(requestId, f);
                StartDownloadFileResponse r = new StartDownloadFileResponse(requestId, f.data.size(), f.name, f.mimeType);
                r.setDescription(f.description);
                answer = r;
                break;
            }
            case Chunk.CHUNK_TYPE_DOWNLOAD_FILE: {
                DownloadFileRequest down = (DownloadFileRequest) chunk;
                StoredFile f = downloads.get(down.getRequestId());
                if (f == null || down.getOffset() < 0 || down.getOffset() > f.data.size()) {
                    error = 1;
                    answer = new DownloadFileResponse();
                    break;
                }
                byte[] part = slice(f, down.getOffset(), down.getChunkLen());
                if (down.getOffset() + part.length >= f.data.size()) {
                    downloads.remove(down.getRequestId());
                }
                answer = new DownloadFileResponse(down.getRequestId(), down.getOffset(), part.length, part);
                break;
            }
            case Chunk.CHUNK_TYPE_GETFILE: {
                GetFileRequest get = (GetFileRequest) chunk;
                StoredFile f = files.get(String.valueOf(get.getId()));
                if (f == null) {
                    error = 1;
                    answer = new GetFileResponse(true);
                    break;
                }
                byte[] part = slice(f, get.getOffset(), get.getLength());
                answer = new GetFileResponse(get.getId(), get.getOffset(), crc(part), part);
                break;
            }
            case Chunk.CHUNK_TYPE_RECEIVEDFILE:
                answer = new ReceivedFileResponse();
                break;
            case Chunk.CHUNK_TYPE_REJECTFILE:
                answer = new RejectFileResponse();
                break;
            default:
                SocketStandIn.log("multimedia chunk " + chunk + " is not served");
                server.write(session, new com.fenvevan.client.protocol.packet.MXitErrorResponse(SocketStandIn.V, req.getSequence(), 27, 1,
                        "Not supported by the stand-in"));
                return;
        }
        server.write(session, error == 0 ? new MXitGetMMResponse(SocketStandIn.V, req.getSequence(), answer)
                : new MXitGetMMResponse(SocketStandIn.V, req.getSequence(), error, "No such file or request", answer));
        if (answer instanceof SetAvatarResponse) {
            server.presenceChanged(me);
            ownProfileChanged(session, me, "avatarid", me.avatarId);
        } else if (answer instanceof UploadFileResponse && ((UploadFileResponse) answer).isRequestComplete()
                && files.get(((UploadFileResponse) answer).getFileId()).storeType == 3) {
            // Store type 3 is the profile's cover image (ProfileEditFragment).
            ownProfileChanged(session, me, "coverimageid", ((UploadFileResponse) answer).getFileId());
        }
    }

    /**
     * Ties an uploaded image to the user's profile and tells the user's own session, as a profile
     * reply (57) for the user's own, empty, id; friends learn the avatar id from the presence.
     */
    private void ownProfileChanged(IoSession session, User me, String attribute, String value) {
        me.profile.put(attribute, value);
        me.profileModified = System.currentTimeMillis();
        MXitGetExtProfileResponse r = new MXitGetExtProfileResponse(SocketStandIn.V, 0);
        r.addUser("").addAttribute(attribute, value, MXitGetExtProfileRequest.STATUS_SUCCESS);
        server.write(session, r);
    }

    private StoredFile store(User from, String name, String mimeType, String description, byte[] data) {
        StoredFile f = new StoredFile();
        f.id = String.valueOf(nextId++);
        f.from = from.address;
        f.name = name;
        f.mimeType = mimeType;
        f.description = description;
        f.size = data.length;
        f.data.write(data, 0, data.length);
        files.put(f.id, f);
        return f;
    }

    /** Offers a stored file to a user (chunk 6 pushed on command 27); the client then downloads it. */
    private void offer(User to, StoredFile f) {
        OfferFileResponse offer = new OfferFileResponse(Long.parseLong(f.id), f.from, f.size, f.name, f.mimeType, f.description,
                f.time, 0L);
        server.push(to, new MXitGetMMResponse(SocketStandIn.V, 0, offer));
    }

    private static byte[] slice(StoredFile f, int offset, int length) {
        byte[] all = f.data.toByteArray();
        int end = length <= 0 ? all.length : Math.min(all.length, offset + length);
        return Arrays.copyOfRange(all, offset, Math.max(offset, end));
    }

    private static int crc(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        return (int) crc.getValue();
    }
}
