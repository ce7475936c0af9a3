/**
 * Reads single bytes and 2- or 4-byte integers in sequence from an array, with position advancing
 * one per byte. The public constructor fixes big-endian order, so the first byte read lands in the
 * highest bits.
 */
public final class ByteReader
{

    public byte[] data;
    public int position;
    public boolean bigEndian;

    public ByteReader(byte bytes[])
    {
    	this(bytes, true);
    }

    private ByteReader(byte bytes[], boolean bigEndian)
    {
        data = bytes;
        position = 0;
        this.bigEndian = bigEndian;
    }

    public final int readUnsignedByte()
    {
        return data[position++] & 0xff;
    }

    public final int readInt()
    {
        return readValue(4);
    }

    public final short readShort()
    {
        return (short)readValue(2);
    }

    private int readValue(int byteCount)
    {
        int i = byteCount;
        int j = 0;
        do
        {
            if(i-- <= 0)
            {
                break;
            }
            
            // For a big-endian short of bytes 01 02, i is 1 then 0, so the shifts are 8 then 0,
            // giving 0x0102.
            j |= readUnsignedByte() << (bigEndian ? i << 3 : byteCount - 1 - i << 3);
        } while(true);
        return j;
    }

    public final void release()
    {
        data = null;
    }
}
