/*
 * Package-private holder of three int fields for a transfer: total size, amount transferred and
 * request id.
 */
package com.fenvevan.comms;

public class TransferState
{
    int totalSize;
    int transferred;
    int requestId;

}
