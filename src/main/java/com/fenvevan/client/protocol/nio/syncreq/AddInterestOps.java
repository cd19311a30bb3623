/*
 * Adds interest operations to a key by ORing them into its current set, so existing interests
 * stay; the selector argument is unused.
 */
package com.fenvevan.client.protocol.nio.syncreq;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;

public class AddInterestOps extends SynchronousRequest {
  private SelectionKey key;
  private int ops;
  
  public AddInterestOps(SelectionKey key, int ops){
    this.key = key;
    this.ops = ops;
  }
  
  @Override
  public void process(Selector selector) throws IOException {
    // Skips cancelled keys, because interestOps on them would throw CancelledKeyException.
    if (key.isValid()) {
      key.interestOps(key.interestOps() | ops);
    }
  }  
}
