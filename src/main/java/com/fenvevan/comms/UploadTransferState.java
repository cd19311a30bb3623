/*
 * Extends TransferState with the start-upload request and a file input stream for an upload.
 */
package com.fenvevan.comms;

import com.fenvevan.client.protocol.packet.multimedia.StartUploadFileRequest;

import java.io.FileInputStream;

class UploadTransferState extends TransferState {
	StartUploadFileRequest req;
	FileInputStream fis;
}
