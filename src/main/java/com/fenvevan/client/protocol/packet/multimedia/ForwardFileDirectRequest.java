/*
 * Builds and reads a request holding an id, a list of recipient jids, a name and a description.
 * The body is an 8-byte id and a 2-byte jid count. Then come each jid, the name and the
 * description as bytes from UTF8.getBytes. Decoding reads the fixed fields straight from the
 * buffer and the strings through DataInputStream.readUTF, from a copy of the rest of the body.
 */
package com.fenvevan.client.protocol.packet.multimedia;

import com.fenvevan.client.protocol.util.UTF8;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.List;

/**
 * Request for the server to forward file direct packets to another user
 */
public class ForwardFileDirectRequest extends Chunk
{
	private long				id;
	/**
	 * Kept in wire order; getJids returns this live list.
	 */
	private final List<String>	jids		= new LinkedList<String>();
	private String				name;
	private String				description;

	@Override
	public byte getChunkType()
	{
		return CHUNK_TYPE_FORWARDFILEDIRECT;
	}

	public ForwardFileDirectRequest()
	{
	}
	
	public ForwardFileDirectRequest( long id, List<String> jids, String name, String description )
	{
		this.id					= id;
		setJids(jids);
		this.name				= name;
		this.description		= description;
	}

	public ForwardFileDirectRequest( long id, String jids[], String name, String description )
	{
		this.id					= id;
		setJids(jids);
		this.name				= name;
		this.description		= description;
	}
	
	@Override
	public ByteBuffer getChunkBytes( ByteBuffer buffer, boolean isUtf8Expected, int version )
	{
		buffer.put( CHUNK_TYPE_FORWARDFILEDIRECT );
		int sizePos = buffer.position();
		buffer.putInt( 0 ); // Size
		buffer.putLong( id );
		// The count is cast to short.
		buffer.putShort( ( short ) jids.size() );
		for ( int i = 0; i < jids.size(); i++) 
		{
			buffer.put( UTF8.getBytes( jids.get( i ) ) );
		}
		buffer.put( UTF8.getBytes( name ) );
		buffer.put( UTF8.getBytes( description ) );
		patchSize( buffer, sizePos );

		return buffer;
	}

	@Override
	public boolean setChunkBytes( ByteBuffer buf, int version )
	{
		byte type = buf.get();
		int size;

		if ( type != CHUNK_TYPE_FORWARDFILEDIRECT )
			throw new RuntimeException( "Not a CHUNK_TYPE_FORWARDFILEDIRECT: (" + type + ")" );

		try
		{
			size = buf.getInt();
			id = buf.getLong();
			short numjids = buf.getShort();
			// size counts the whole body, so subtracting 10 leaves the string bytes after the
			// 8-byte id and 2-byte count; a size of 40 leaves 30 bytes to copy.
			if ( size - 10 > buf.remaining() )
				throw new BufferUnderflowException();
			byte[] utf8Data = new byte[ size - 10 ];
			buf.get( utf8Data );
			DataInputStream dis = new DataInputStream( new ByteArrayInputStream( utf8Data ) );
			// Cleared first so that decoding into a reused object does not append to old jids.
			jids.clear();
			for (int i = 0; i < numjids; i++) {
				jids.add(dis.readUTF());
			}
			// name and description are read only if bytes remain; otherwise they keep their
			// previous values, which are null on a fresh object.
			if ( dis.available() > 0 )
				name = dis.readUTF();
			if ( dis.available() > 0 )
				description = dis.readUTF();
		}
		catch ( Exception ioe )
		{
			// Any failure, such as a negative size - 10 or a truncated string, moves buf to its
			// limit and returns false, so parseChunk returns null.
			log.error( ioe, ioe );
			( ( Buffer ) buf ).position( buf.limit() ); // Consume remaining data
			return false;
		}

		if ( log.isDebugEnabled() )
			log.debug( "setChunkBytes: size=" + size + ", remaining=" + buf.remaining() );

		return true;
	}

	public long getId()
	{
		return id;
	}

	public void setId( long id )
	{
		this.id = id;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription( String description )
	{
		this.description = description;
	}

	public List<String> getJids()
	{
		return jids;
	}

	public void setJids( List<String> jids )
	{
		// Replaces the contents rather than the list object, which is final.
		this.jids.clear();
		this.jids.addAll( jids );
	}

	public void setJids( String jids[] )
	{
		this.jids.clear();
		for ( String jid : jids ) {
			this.jids.add( jid );
		}
	}

	public void addJid( String jid )
	{
		this.jids.add( jid );
	}

	public String getName()
	{
		return name;
	}

	public void setName( String name )
	{
		this.name = name;
	}

	@Override
	public String toString()
	{
		StringBuilder tb	= new StringBuilder( "ForwardFileDirectRequest {" ).append( "id=" ).append( id )
				.append( ", name='" ).append( name )
				.append( ", desc='" ).append( description ) 
				.append( ", jids={" );
		int cnt=0;
		for ( String jid : jids) 
		{
			if ( cnt++ > 0 )
				tb.append( ", " );
			tb.append( jid );
		}
		tb.append( "}}" );
		
		return tb.toString();
	}
}
