/*
 * Registers a socket channel with the selector for the given operations, with the session as
 * attachment. It then stores the returned key in the session before calling sessionOpened.
 */
package com.fenvevan.client.protocol.nio.syncreq;

import com.fenvevan.client.protocol.nio.IoSession;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class RegisterChannel extends SynchronousRequest {
  private IoSession session;
  private int ops;
  private SocketChannel sc;
  
  public RegisterChannel(IoSession session, int ops, SocketChannel sc){
    this.session = session;
    this.ops = ops;
    this.sc = sc;
  }
  
  @Override
  public void process(Selector selector) throws IOException {    
    session.setSelectionKey(sc.register(selector, ops, session));
    // Runs after setSelectionKey, so the session already holds its key when it is told it is open.
    session.sessionOpened();
  }  
}
