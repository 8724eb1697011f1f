package progress.message.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.UTFDataFormatException;

import org.junit.jupiter.api.Test;

/**
 * StreamUtil's wire forms are java.io.DataOutput's, so either end may read them with a DataInput.
 */
class StreamUtilTest
{
    @Test
    void numbersAndStringsHaveTheDataOutputForm() throws Exception
    {
        String s = "a\u0000\u00e9\u20ac\ud83d\ude00/"; // NUL, 2-byte, 3-byte, a surrogate pair
        ByteArrayOutputStream ours = new ByteArrayOutputStream();
        StreamUtil.writeInt(-2, ours);
        StreamUtil.writeLong(0x0102030405060708L, ours);
        StreamUtil.writeBoolean(true, ours);
        StreamUtil.writeUTF(s, ours);
        ByteArrayOutputStream theirs = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(theirs);
        dos.writeInt(-2);
        dos.writeLong(0x0102030405060708L);
        dos.writeBoolean(true);
        dos.writeUTF(s);
        assertArrayEquals(theirs.toByteArray(), ours.toByteArray());
        assertEquals(dos.size() - 13, StringUtil.lengthUTF(s));

        ByteArrayInputStream in = new ByteArrayInputStream(ours.toByteArray());
        assertEquals(-2, StreamUtil.readInt(in));
        assertEquals(0x0102030405060708L, StreamUtil.readLong(in));
        assertEquals(true, StreamUtil.readBoolean(in));
        byte[] utf = StreamUtil.readUTFString(in);
        assertEquals(s, new DataInputStream(new ByteArrayInputStream(utf)).readUTF());
        assertEquals(s, StreamUtil.readUTF(new ByteArrayInputStream(utf)));
    }

    @Test
    void shortOrBadInputFails()
    {
        assertThrows(EOFException.class, () -> StreamUtil.readInt(new ByteArrayInputStream(new byte[3])));
        assertThrows(EOFException.class, () -> StreamUtil.readUTF(new ByteArrayInputStream(new byte[] { 0, 5, 'a' })));
        assertThrows(UTFDataFormatException.class,
            () -> StreamUtil.readUTF(new ByteArrayInputStream(new byte[] { 0, 2, (byte) 0xC3, 'a' })));
        StringBuilder big = new StringBuilder();
        for (int i = 0; i < 22000; i++)
            big.append('\u20ac');
        assertThrows(UTFDataFormatException.class, () -> StreamUtil.writeUTF(big.toString(), new ByteArrayOutputStream()));
    }
}
