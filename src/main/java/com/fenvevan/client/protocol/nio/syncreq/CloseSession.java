/*
 * Closes the given session at once through closeNow when processed, ignoring the selector argument
 * passed to process.
 */
package com.fenvevan.client.protocol.nio.syncreq;

import com.fenvevan.client.protocol.nio.IoSession;

import java.io.IOException;
import java.nio.channels.Selector;

public class CloseSession extends SynchronousRequest {
  private IoSession session;
  
  public CloseSession(IoSession session){
    this.session = session;
  }
  
  @Override
  public void process(Selector selector) throws IOException {
    session.closeNow();
  }  
}
