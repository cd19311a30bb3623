/*
 * Encodes an MXitRequest as an HTTP request into the given buffer: the packet's header text as
 * UTF-8 bytes, then the body the packet writes itself. Any other message type is rejected, and any
 * failure while encoding is logged and rethrown as ProtocolCodecException.
 */
package com.fenvevan.client.protocol.client.http;

import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.nio.exception.ProtocolCodecException;
import com.fenvevan.client.protocol.packet.MXitRequest;
import com.fenvevan.client.protocol.util.HexFormatter;
import com.fenvevan.client.protocol.util.MXitCharSet;

import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public class ClientRequestEncoder
{
   private static final Logger log = Logger.getLogger(ClientRequestEncoder.class);

   public void encode(IoSession session, Object message, ByteBuffer out) throws Exception
   {
      if (!(message instanceof MXitRequest)) { throw new Exception("Not a MXitResponsePacket: " + message); }

      try
      {
         MXitRequest packet = (MXitRequest) message;

         String response = packet.getHttpPacket(out);
         out.put(MXitCharSet.getUtf8Bytes(response));
         packet.getHttpBody(out);
         // Flipping sets the limit to the bytes written and the position to zero, so the hex log
         // and the sender see only the encoded request.
         out.flip();

         log.debug(HexFormatter.formatHex(out));
      } catch (Throwable e)
      {
         log.error(e, e);
         throw new ProtocolCodecException(e);
      }
   }
}
