/*
 * Builds a binary message by writing values to an in-memory DataOutputStream. toBytes then
 * prefixes the buffered payload with the message type as two bytes, low byte first. IOExceptions
 * from the writes are swallowed.
 */
package com.obvora.chess;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter {

	private ByteArrayOutputStream buffer;
	private DataOutputStream output;
	private int messageType;
	
	public PacketWriter(int messageType)
	{
		this.messageType = messageType;
		buffer = new ByteArrayOutputStream();
        output = new DataOutputStream(buffer);
	}
	
	public final void writeByte(byte b)
	{
        try
        {
        	// Masking turns a negative byte into 0..255, and writeByte keeps only the low 8 bits
        	// either way.
        	this.output.writeByte(b & 0xff);           
        }
        catch (IOException e){}
	}
	
    public final void writeInt(int i)
    {
        try
        {
            output.writeInt(i);
        }
        catch (IOException e){}
    }

    public final void writeString(String s)
    {
        try
        {
            // writeUTF emits a two-byte big-endian length followed by modified UTF-8 bytes.
            output.writeUTF(s);
        }
        catch (IOException e){}
    }
    
    public final void writeBoolean(boolean b)
    {
        try
        {
            output.writeBoolean(b);
        }
        catch (IOException e){}
    }
    
    public final byte[] toBytes()
    {
    	byte[] array = buffer.toByteArray();
    	int size = array.length;
    	byte[] bytes = new byte[size+2];
    	// The header is little-endian while writeInt payloads are big-endian; e.g. type 0x0102
    	// gives header bytes 0x02, 0x01, and bits above 16 are dropped.
    	bytes[0] = (byte)(messageType&0xff);
    	bytes[1] = (byte)((messageType>>8)&0xff);
		System.arraycopy(array, 0, bytes, 2, size);
        return bytes;
    }
}
