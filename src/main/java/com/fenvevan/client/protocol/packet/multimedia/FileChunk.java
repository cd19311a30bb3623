/*
 * Shared framing for fixed-layout file chunks: getChunkBytes writes the header, lets the subclass
 * encode its body through onEncode, then patches the size. setChunkBytes checks the type and
 * bounds the size. It calls onDecode only for a positive size, so a zero-size body leaves the
 * fields at their defaults.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;
import com.fenvevan.client.protocol.util.Utils;

import java.nio.ByteBuffer;

public abstract class FileChunk extends Chunk
{
	@Override
	public ByteBuffer getChunkBytes( ByteBuffer buffer, boolean isUtf8Expected, int version )
	{
		int sizePos = putHeader( buffer );
		
		onEncode( buffer, version );
	
		patchSize( buffer, sizePos ); 
		
		return buffer;
	}

	@Override
	protected boolean setChunkBytes( ByteBuffer buf, int version ) throws ProtocolDecoderException
	{
		byte type = buf.get();
		int size;

		if( type != getChunkType() )
			throw new RuntimeException( "Not a " + Utils.getClassName( this ) + ": (" + type + ")" );

		try
		{
			size = buf.getInt();
			
			// Sizes above 1,000,000 are refused; this error is rethrown as it is, while any other
			// failure becomes a generic ProtocolDecoderException.
			if(size > 1000000){
				 
				throw new ProtocolDecoderException( 
						Utils.getClassName( this ) + ": Max packet size exceeded, size: " + size );
			}
		
			if( size > 0 )
			{
				onDecode( buf, version );
			}
		}
		catch( ProtocolDecoderException pde )
		{
			throw pde;
		}
		catch( Exception e )
		{
			throw new ProtocolDecoderException( Utils.getClassName( this ) + ".setChunkBytes: cannot parse request" );
		}

		if( log.isDebugEnabled() ) log.debug( Utils.getClassName( this ) + ": size=" + size + ", remaining=" + buf.remaining() );
	
		// Either returns true or throws; failure is never reported through false.
		return true;
	}
	
	protected abstract void onDecode( ByteBuffer buf, int version ) throws ProtocolDecoderException;
	
	protected abstract void onEncode( ByteBuffer buf, int version );
}
