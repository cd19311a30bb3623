/*
 * Cancels the given selection key when processed; the selector argument is not used, and the key
 * is named at construction.
 */
package com.fenvevan.client.protocol.nio.syncreq;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class CancelSelectionKey extends SynchronousRequest {
  private SelectionKey key;
  
  public CancelSelectionKey(SelectionKey key){
    this.key = key;
  }
  
  @Override
  public void process(Selector selector) throws IOException {
    key.cancel();
  }  
}
