/*
 * Gives one thread pool to the session attached to every key in the selector's key set. That set
 * can still hold keys that are cancelled but not yet deregistered.
 */
package com.fenvevan.client.protocol.nio.syncreq;

import com.fenvevan.client.protocol.nio.IoSession;

import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.concurrent.ThreadPoolExecutor;

public class SetThreadPool extends SynchronousRequest {  
  private ThreadPoolExecutor pool;
  
  public SetThreadPool(ThreadPoolExecutor pool){    
    this.pool = pool;
  }
  
  @Override
  public void process(Selector selector) throws IOException {
    for(SelectionKey key : selector.keys()){
      // Each attachment must be an IoSession: a key carrying another object fails the cast, and
      // one with no attachment fails on the call.
      IoSession session = (IoSession) key.attachment();      
      session.setThreadPool(pool);
    }    
  }  
}
