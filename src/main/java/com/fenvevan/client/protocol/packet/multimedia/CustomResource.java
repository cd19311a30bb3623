/*
 * Models a resource that bundles other chunks: an id, a handle, an operation byte and a list of
 * nested chunks. Encoding writes the three fields, a byte count, then each nested chunk through
 * its own getChunkBytes. Decoding reads the body with DataInputStream and feeds the nested bytes
 * back through Chunk.parseChunk as responses. A resource can therefore hold any response chunk
 * type, including further CustomResource chunks.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.nio.exception.ProtocolCodecException;
import com.fenvevan.client.protocol.nio.exception.ProtocolDecoderException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

public class CustomResource extends Chunk
{
	/**
	 * Resource operation is update
	 */
	public static final int OPER_UPDATE	= 0;

	/**
	 * Resource operation is remove
	 */
	public static final int OPER_REMOVE	= 1;
	
	//----------------------------------------------------------------------------
	
	private		String				id;
	private		String				handle;
	private		byte				operation;
	
	/**
	 * Nested chunks in wire order; getResources hands out this live list, so changes made through
	 * it are encoded.
	 */
	private final List<Chunk>		resources		= new LinkedList<Chunk>();
	
	public CustomResource()
	{
	}

	/**
	 * The given list's contents are copied into the internal list; operation is cut to a byte.
	 */
	public CustomResource( String id, String handle, int operation, List<Chunk> resources )
	{
		this.id				= id;
		this.handle			= handle;
		this.operation		= ( byte ) operation;
		this.resources.addAll( resources );
	}
	
	public CustomResource( String id, String handle, int operation, Chunk[] resources )
	{
		this.id				= id;
		this.handle			= handle;
		this.operation		= ( byte ) operation;
		for ( Chunk chunk : resources ) {
			this.resources.add( chunk );
		}
	}
	
	@Override
	public byte getChunkType()
	{
		return CHUNK_TYPE_CUSTOMRESOURCE;
	}
	
	@Override
	public ByteBuffer getChunkBytes( ByteBuffer buffer, boolean isUtf8Expected, int version )
	{
		buffer.put( CHUNK_TYPE_CUSTOMRESOURCE );
		int chunksLen;
		int pos;
		int sizePos = buffer.position();
		buffer.putInt( 0 ); // Size
		putString( buffer, id, isUtf8Expected );
		putString( buffer, handle, isUtf8Expected );
		buffer.put( operation );
		// Remembers where the nested-chunk byte count goes; a zero placeholder stands there until
		// the nested chunks are written.
		chunksLen = buffer.position();
		buffer.putInt( 0 ); // ChunkSize
		for ( int i = 0; i < resources.size();++i ) {
			resources.get( i ).getChunkBytes( buffer, isUtf8Expected, version );
		}
		// Seeks back to the placeholder and stores pos - chunksLen - 4, the bytes of the nested
		// chunks alone; a count slot at 20 with the end at 74 gives 50.
		pos = buffer.position();
		( ( Buffer ) buffer ).position( chunksLen );
		if ( ( pos - chunksLen + 4 ) >= 0 ) {
			buffer.putInt( pos - chunksLen - 4 );
		}
		patchSize( buffer, sizePos );
		
		return buffer;
	}
	
	@Override
	public boolean setChunkBytes( ByteBuffer buf, int version ) throws ProtocolDecoderException
	{		
		byte		type = buf.get();
		int			size;

		// A wrong type byte throws outside the try, so it is not turned into a false return.
		if ( type != CHUNK_TYPE_CUSTOMRESOURCE )
			throw new RuntimeException( "Not a CHUNK_TYPE_CUSTOMRESOURCE: (" + type + ")" );
		
		try
		{
			size		= buf.getInt();
			
			// Underflow is raised by hand so that the catch below consumes the buffer and returns
			// false.
			if ( size > buf.remaining() )
				throw new BufferUnderflowException();
			
			byte[] utf8Data = new byte[ size ];
			buf.get( utf8Data );
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( utf8Data ) );
			
			// readUTF expects a 2-byte length followed by modified UTF-8, as DataInputStream
			// defines it.
			id			= dis.readUTF();
			handle		= dis.readUTF();
			operation	= dis.readByte();
			int tot		= dis.readInt();
			// The declared nested length is capped at what is left in the body, so a larger tot
			// reads only the bytes available.
			byte[] chunks = new byte[ Math.min( tot, dis.available() ) ];
			int numChunkBytes = dis.read( chunks );
			if ( numChunkBytes > 0 ) {
				//we got some chunks back
				ByteBuffer chunksBuf = ByteBuffer.allocate( size );
				chunksBuf.put( chunks, 0, numChunkBytes );
				( ( Buffer ) chunksBuf ).flip();
				int				count = 0;
				while ( chunksBuf.remaining() > 0 ) {
					// Nested chunks are always parsed as responses; one that fails to parse
					// abandons the rest and makes this resource fail as well.
					Chunk newChunk = Chunk.parseChunk( chunksBuf, true, version );
					if ( newChunk == null ) {
						return false;
					}
					addResource( newChunk );
					// The check runs after adding, so the 251st nested chunk triggers the
					// exception.
					if ( ++count > PARSELIMIT ) {
						log.error( "Parsing Limit Reached" );
						throw new ProtocolCodecException( "Parsing Limit Reached" );
					}
				}
				
			}
		}
		catch ( Exception ioe )
		{
			// On any caught failure, buf is moved to its limit, so later chunks in the same buffer
			// are skipped too, and false is returned.
			log.error( ioe, ioe );
			( ( Buffer ) buf ).position( buf.limit() ); // Consume remaining data
			return false;
		}
		
		if ( log.isDebugEnabled() ) log.debug( "setChunkBytes: size=" + size + ", remaining=" + buf.remaining() );
	
		return true;
	}

	/**
	 * Counts nested chunks, not bytes.
	 */
	public int getChunksLen()
	{
		return resources.size();
	}
	
	public String getHandle()
	{
		return handle;
	}

	public void setHandle( String handle )
	{
		this.handle = handle;
	}

	public String getId()
	{
		return id;
	}

	public void setId( String id )
	{
		this.id = id;
	}

	public byte getOperation()
	{
		return operation;
	}

	public void setOperation( byte operation )
	{
		this.operation = operation;
	}

	public List<Chunk> getResources()
	{
		return resources;
	}

	public void addResource( Chunk resource )
	{
		resources.add( resource );
	}
	
	/**
	 * An index past the end yields null; a negative index still reaches LinkedList.get and throws.
	 */
	public Chunk getResource( int index )
	{
		return ( index > resources.size() - 1 ) ? null : resources.get( index );
	}

	@Override
	public String toString()
	{
		StringBuilder tb	= new StringBuilder( "CustomResource {id='" ).append( id )
													.append( "', handle='" ).append( handle )
													.append( "', operation=" ).append( operation )
													.append( ", resources={ " );
		int cnt				= 0;
		
		for ( Chunk res : resources )
		{
			if ( cnt > 0 )
				tb.append( ", " );
			cnt++;
			tb.append( res.toString() );
		}
		tb.append( " }}" );

		return tb.toString();
	}

}
