/*
 * Registers a socket channel with the selector for the given operations, attaching a connect
 * future instead of a session. The returned key is not kept anywhere here.
 */
package com.fenvevan.client.protocol.nio.syncreq;

import com.fenvevan.client.protocol.nio.ConnectFuture;

import java.io.IOException;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public class RegisterChannelFuture extends SynchronousRequest {
  private ConnectFuture future;
  private int ops;
  private SocketChannel sc;
  
  public RegisterChannelFuture(ConnectFuture future, int ops, SocketChannel sc){
    this.future = future;
    this.ops = ops;
    this.sc = sc;
  }
  
  @Override
  public void process(Selector selector) throws IOException {
    sc.register(selector, ops, future);
  }  
}
