package com.fenvevan.client.protocol.client.http;

import com.fenvevan.client.protocol.nio.IoSession;
import com.fenvevan.client.protocol.nio.exception.ProtocolCodecException;
import com.fenvevan.client.protocol.packet.ClientPacket;
import com.fenvevan.client.protocol.util.BoyerMoore;
import com.fenvevan.client.protocol.util.HexFormatter;
import com.fenvevan.client.protocol.util.MXitCharSet;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ClientResponseDecoder
{
   private static final Logger log        = Logger.getLogger(ClientResponseDecoder.class);

   static final BoyerMoore     cnLen      = new BoyerMoore("Content-Length:");
   static final BoyerMoore     start      = new BoyerMoore("\r\n\r\n");
   static final int            dataStart  = "\r\n\r\n".length();
   static final int            ContentLength = "Content-Length: ".length();

   protected ArrayList<ClientPacket> doDecode(IoSession session, ByteBuffer in) throws Exception
   {

      // copy the input buffer
      byte[] buf = new byte[in.remaining()];
      in.get(buf, 0, in.remaining());
      log.debug(HexFormatter.formatHex(buf));

      /* Search for Content-Length in the packet */
      int poz = cnLen.search(in, 0, in.capacity());
      if (poz < 0) throw new ProtocolCodecException("Content-Length not found");
      /* Get the Content-Length */
      poz += ContentLength;

      byte t[] = new byte[7];
      // Up to 7 digits are read after the header name; reading stops at CR (13), and poz then
      // skips the CR LF pair.
      for (int j = 0; j < t.length && poz < buf.length; j++)
      {
         if (buf[poz] == 13)
         {
            poz+=2;
            break;
         } else
         {
            t[j] = buf[poz];
            log.info(buf[poz]);
            poz++;
         }
      }

      int len = byteArrToInt(t);

      log.info("value " + len);

      int poz1 = start.search(in, 0, in.capacity());
      if (poz1 < 0) throw new ProtocolCodecException("End of headers not found");
      // This sets poz to the start of the blank line that ends the headers. The next step moves it
      // past those 4 bytes to the first body byte.
      poz += (poz1 - poz);
      poz += dataStart;

      // The body must lie completely inside the received bytes; a negative or oversized length is
      // rejected before any copy.
      if (len < 0 || poz > buf.length || len > buf.length - poz)
      {
         throw new ProtocolCodecException("Invalid Content-Length: " + len);
      }

      byte[] lnField = MXitCharSet.getUtf8Bytes("ln=" + len + '\0');
      /* allocate a new byte buffer with at least 9 extra bytes, enough for the ln field */
      ByteBuffer newInput = ByteBuffer.allocate(len + Math.max(9, lnField.length));
      /* set the ln field of the packet */
      newInput.put(lnField);

      log.debug("Start position of data :" + poz);
      /* copy the data into the newly created buffer */
      for (int i = 0; i < len; i++)
      {
         newInput.put(buf[i + poz]);
      }
      com.fenvevan.client.protocol.client.socket.ClientResponseDecoder crd = new com.fenvevan.client.protocol.client.socket.ClientResponseDecoder();
      // reset the cursor for decoding
      newInput.rewind();
      // decode the packets
      return crd.decodePackets(session, newInput);
   }

   /**
    * Helper function to convert a byte array to an integer 
    * @param b the byte array
    * @return the integer which corresponds to converting the byte array into an int
    */
   public final static int byteArrToInt(byte[] b)
   {
      int value= 0;
      for (int i=0;i<b.length && b[i]!=0 ;i++)
      {
          value = value*10;
          value = value+b[i]-'0';
      }
      return value;
   }
}
