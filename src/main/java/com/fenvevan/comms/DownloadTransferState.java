/*
 * Download-side transfer state that holds the start request and its output stream.
 */
package com.fenvevan.comms;

import com.fenvevan.client.protocol.packet.multimedia.StartDownloadFileRequest;

import java.io.FileOutputStream;

class DownloadTransferState extends TransferState {
	
	StartDownloadFileRequest req;
	FileOutputStream fos;
	
}
