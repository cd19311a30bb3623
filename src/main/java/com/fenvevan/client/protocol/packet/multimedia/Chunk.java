/*
 * Defines the common frame for multimedia chunks: a type byte, a 4-byte size, then a type-specific
 * body. Encoders write the type byte and a zero size placeholder, which putHeader does in one
 * step. They then write the body and call patchSize to fill in the real length. Decoding goes
 * through parseChunk, which peeks at the type byte and picks a request or response subclass from
 * it. It then hands the whole chunk, type byte included, to that subclass's setChunkBytes.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.HexFormatter;
import com.fenvevan.client.protocol.util.MXitCharSet;
import com.fenvevan.client.protocol.util.UTF8;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.apache.log4j.Logger;

public abstract class Chunk
{
	/**
	 * Subclasses log through this package-visible field.
	 */
	static final Logger log = Logger.getLogger( Chunk.class );
	
	/**
	 * Wire values of the type byte; parseChunk maps each one to a class, and the same value picks
	 * a different class for a request than for a response.
	 */
	public final static byte CHUNK_TYPE_CUSTOMRESOURCE				= 1;
	public final static byte CHUNK_TYPE_SPLASHIMAGE					= 2;
	public final static byte CHUNK_TYPE_SPLASHCLICKTHROUGH			= 3;
	public final static byte CHUNK_TYPE_GET_FILE_OPERATION			= 4;
	public final static byte CHUNK_TYPE_GET_AND_TRANSFORM_FILE		= 5;
	public final static byte CHUNK_TYPE_OFFERFILE					= 6;
	public final static byte CHUNK_TYPE_REJECTFILE					= 7;
	public final static byte CHUNK_TYPE_GETFILE						= 8;
	public final static byte CHUNK_TYPE_RECEIVEDFILE				= 9;
	public final static byte CHUNK_TYPE_SENDFILEDIRECT				= 10;
	public final static byte CHUNK_TYPE_FORWARDFILEDIRECT			= 11;
	public final static byte CHUNK_TYPE_SKIN						= 12;
	public final static byte CHUNK_TYPE_SET_AVATAR					= 13;
	public final static byte CHUNK_TYPE_GET_AVATARS					= 14;
	public final static byte CHUNK_TYPE_GET_STORE_IDS				= 15;
	
	public final static byte CHUNK_TYPE_SEND_FRAGMENT				= 16;
	public final static byte CHUNK_TYPE_START_RECEIVE_FRAGMENT		= 17;
	public final static byte CHUNK_TYPE_RECEIVE_FRAGMENT			= 18;
	
	public final static byte CHUNK_TYPE_START_UPLOAD_FILE			= 19;
	public final static byte CHUNK_TYPE_UPLOAD_FILE					= 20;
	public final static byte CHUNK_TYPE_START_DOWNLOAD_FILE			= 21;
	public final static byte CHUNK_TYPE_DOWNLOAD_FILE				= 22;
	public final static byte CHUNK_TYPE_SEND_FILE_TO_USER			= 23;
	public final static byte CHUNK_TYPE_REQUEST_BANNER_ADVERTISEMENT= 24;
	
	/**
	 * Width in bytes of the size field after the type byte; patchSize subtracts it so that the
	 * stored size counts only the body.
	 */
	protected static final int SIZE_LEN = 4;
	
	/**
	 * Upper bound on how many nested chunks CustomResource will parse from one resource before it
	 * aborts with an exception.
	 */
	public static final int PARSELIMIT	= 250;
	
	public abstract byte getChunkType();

	/**
	 * Writes the chunk at the buffer's position and returns the same buffer; isUtf8Expected
	 * matters to subclasses that write text with putString.
	 */
	public abstract ByteBuffer getChunkBytes( ByteBuffer buffer, boolean isUtf8Expected, int version );
	
	protected Chunk()
	{
	}

	// Starts the buffer with a standard header for a chunk.
	protected int putHeader( ByteBuffer buffer )
	{
		buffer.put( getChunkType() );
		// The returned offset points at the zero placeholder, so patchSize can overwrite it once
		// the body length is known.
		int sizePos = buffer.position();
		buffer.putInt( 0 ); // Size
	
		return sizePos;
	}
	
	/**
	 * Overwrites the slot at sizePos with the number of bytes written after it, then restores the
	 * position. It measures up to the current position, so it must run after the whole body is
	 * written. Example: type byte at 0, sizePos 1, slot at 1 to 4, and a 12-byte body ending at 17
	 * give 17 - 4 - 1 = 12.
	 */
	protected void patchSize( ByteBuffer buffer, int sizePos )
	{
		int pos = buffer.position();
		
		( ( Buffer ) buffer ).position( sizePos );
		// When pos is at most SIZE_LEN, 0 is stored.
		buffer.putInt( pos > SIZE_LEN ? pos - SIZE_LEN - sizePos : 0 );
	
		( ( Buffer ) buffer ).position( pos );
	}

	/**
	 * Returns null when the buffer has no bytes left, for SKIN or OFFERFILE in a request, or when
	 * setChunkBytes reports failure. A type with no case in the chosen direction throws
	 * ProtocolDecoderException. The response flag selects which of the two tables is used.
	 */
	public static Chunk parseChunk( ByteBuffer buf, boolean response, int version ) throws ProtocolDecoderException
	{
		Chunk ret = null;
		
		if ( buf.position() >= buf.limit() )
			return ret;
		
		// The type byte is only peeked: stepping back one leaves it in place, because each
		// setChunkBytes reads and checks the type byte itself.
		byte type = buf.get();
		( ( Buffer ) buf ).position( buf.position() - 1 ); // Reset buffer.
		
		if( log.isDebugEnabled() ) log.debug( "parseChunk: " + HexFormatter.formatHex( buf ) );
		if ( !response )
		{
			// Request
			switch ( type )
			{
			case CHUNK_TYPE_CUSTOMRESOURCE	: ret = new CustomResource(); break;
			case CHUNK_TYPE_SPLASHIMAGE		: ret = new SplashImage(); break;
			case CHUNK_TYPE_SPLASHCLICKTHROUGH : ret = new SplashClickThrough(); break;
			case CHUNK_TYPE_GET_FILE_OPERATION : ret = new GetFileOperationRequest(); break;
			case CHUNK_TYPE_GET_AND_TRANSFORM_FILE : ret = new GetAndTransformFileRequest(); break;
			case CHUNK_TYPE_REJECTFILE		   : ret = new RejectFileRequest(); break;
			case CHUNK_TYPE_GETFILE			   : ret = new GetFileRequest(); break;
			case CHUNK_TYPE_RECEIVEDFILE	   : ret = new ReceivedFileRequest(); break;
			case CHUNK_TYPE_SENDFILEDIRECT	   : ret = new SendFileDirectRequest(); break;
			case CHUNK_TYPE_FORWARDFILEDIRECT  : ret = new ForwardFileDirectRequest(); break;
			case CHUNK_TYPE_SET_AVATAR		   : ret = new SetAvatarRequest(); break;
			case CHUNK_TYPE_GET_AVATARS		   : ret = new GetAvatarsRequest(); break;
			case CHUNK_TYPE_SEND_FRAGMENT	   : ret = new SendFragmentRequest(); break;
			case CHUNK_TYPE_RECEIVE_FRAGMENT   : ret = new ReceiveFragmentRequest(); break;
			case CHUNK_TYPE_START_RECEIVE_FRAGMENT : ret = new StartReceiveFragmentRequest(); break;
			case CHUNK_TYPE_GET_STORE_IDS		 : ret = new GetStoreIdsRequest(); break;
			case CHUNK_TYPE_START_UPLOAD_FILE    : ret = new StartUploadFileRequest(); break;
			case CHUNK_TYPE_UPLOAD_FILE          : ret = new UploadFileRequest(); break;
			case CHUNK_TYPE_START_DOWNLOAD_FILE	 : ret = new StartDownloadFileRequest(); break;
			case CHUNK_TYPE_DOWNLOAD_FILE		 : ret = new DownloadFileRequest(); break;
			case CHUNK_TYPE_REQUEST_BANNER_ADVERTISEMENT: ret = new RequestBannerAdvertisementRequest(); break;
			
			// Known types that have no request class: nothing is read past the peeked byte and
			// null is returned.
			case CHUNK_TYPE_SKIN:
			case CHUNK_TYPE_OFFERFILE:
				log.error( "setChunk: type " + type + " is not valid for a request" );
				break;
			// Unknown types throw with the buffer still positioned at the type byte.
			default:
				log.error( "setChunk: unknown request type: " + type );
				throw new ProtocolDecoderException();
			}
		}
		else
		{
			// Response
			switch ( type )
			{
			case CHUNK_TYPE_CUSTOMRESOURCE	: ret = new CustomResource(); break;
			case CHUNK_TYPE_SPLASHIMAGE		: ret = new SplashImage(); break;
			case CHUNK_TYPE_SPLASHCLICKTHROUGH : ret = new SplashClickThrough(); break;
			case CHUNK_TYPE_GET_FILE_OPERATION : ret = new GetFileOperationResponse(); break;
			case CHUNK_TYPE_GET_AND_TRANSFORM_FILE : ret = new GetAndTransformFileResponse(); break;
			case CHUNK_TYPE_OFFERFILE		   : ret = new OfferFileResponse(); break;
			case CHUNK_TYPE_REJECTFILE		   : ret = new RejectFileResponse(); break;
			case CHUNK_TYPE_GETFILE			   : ret = new GetFileResponse(); break;
			case CHUNK_TYPE_RECEIVEDFILE	   : ret = new ReceivedFileResponse(); break;
			case CHUNK_TYPE_SENDFILEDIRECT	   : ret = new SendFileDirectResponse(); break;
			case CHUNK_TYPE_FORWARDFILEDIRECT  : ret = new ForwardFileDirectResponse(); break;
			case CHUNK_TYPE_SKIN			   : ret = new Skin(); break;
			case CHUNK_TYPE_SET_AVATAR		   : ret = new SetAvatarResponse(); break;
			case CHUNK_TYPE_GET_AVATARS		   : ret = new GetAvatarsResponse(); break;
			case CHUNK_TYPE_SEND_FRAGMENT	   : ret = new SendFragmentResponse(); break;
			case CHUNK_TYPE_RECEIVE_FRAGMENT   : ret = new ReceiveFragmentResponse(); break;
			case CHUNK_TYPE_START_RECEIVE_FRAGMENT : ret = new StartReceiveFragmentResponse(); break;
			case CHUNK_TYPE_GET_STORE_IDS		 : ret = new GetStoreIdsResponse(); break;
			case CHUNK_TYPE_START_UPLOAD_FILE    : ret = new StartUploadFileResponse(); break;
			case CHUNK_TYPE_UPLOAD_FILE          : ret = new UploadFileResponse(); break;
			case CHUNK_TYPE_START_DOWNLOAD_FILE	 : ret = new StartDownloadFileResponse(); break;
			case CHUNK_TYPE_DOWNLOAD_FILE		 : ret = new DownloadFileResponse(); break;
			case CHUNK_TYPE_REQUEST_BANNER_ADVERTISEMENT: ret = new RequestBannerAdvertisementResponse(); break;
			default:
				log.error( "setChunk: unknown response type: " + type );
				throw new ProtocolDecoderException();
			}
		}
		
		// The subclass consumes the chunk from buf; on false the partly built object is dropped.
		if ( ret != null && !ret.setChunkBytes( buf, version ) )
			ret = null;
		
		if ( log.isDebugEnabled() ) log.debug( "parseChunk: " + ret );
		
		return ret;
	}
	
	/**
	 * Reads one whole chunk starting at its type byte and tells whether it decoded.
	 */
	protected abstract boolean setChunkBytes( ByteBuffer buf, int version ) throws ProtocolDecoderException;

	/**
	 * A null value is written as the empty string. With isUtf8Expected, the bytes from
	 * UTF8.getBytes are written as they are, with no length added here. Otherwise a 2-byte length,
	 * cast to short, precedes the Latin-1 bytes.
	 */
	protected void putString( ByteBuffer buffer, String value, boolean isUtf8Expected )
	{
		if ( value == null )
			value = "";
		
		if ( isUtf8Expected )
		{
			buffer.put( UTF8.getBytes( value ) );
		}
		else
		{
			byte[] bytes = MXitCharSet.getLatin1Bytes( value );
			buffer.putShort( ( short )bytes.length );
			buffer.put( bytes );
		}
	}
}
