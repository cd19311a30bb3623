/*
 * Abstract task whose subclasses do their work in process, given a selector.
 */
package com.fenvevan.client.protocol.nio.syncreq;

import java.io.IOException;
import java.nio.channels.Selector;

public abstract class SynchronousRequest {
  public abstract void process(Selector selector) throws IOException;
}
