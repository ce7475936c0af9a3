/*
 * Checks that ByteReader reads big-endian by default, reads little-endian once bigEndian is
 * cleared, and throws when reading past the end.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteReaderTest
{

	@Test
	public void readsBothByteOrdersAndThrowsPastTheEnd()
	{
		ByteReader reader = new ByteReader(new byte[] {(byte) 0xFE, (byte) 0xFF, 0x7F, 1, 2, 3, 4, 1, 2});
		assertEquals(0xFE, reader.readUnsignedByte());
		// The bytes 0xFF 0x7F read big-endian give 0xFF7F, which as a signed short is -129.
		assertEquals(-129, reader.readShort());
		assertEquals(0x01020304, reader.readInt());
		reader.bigEndian = false;
		assertEquals(0x0201, reader.readShort());
		try
		{
			reader.readUnsignedByte();
			throw new AssertionError("read past the end");
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
		}
	}
}
