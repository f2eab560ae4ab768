/*
 * Round-trips messages through OutgoingMessage and the static InputBuffer. The chunk helper wraps
 * a slice of encoded bytes in a 2-byte big-endian length, as a transport read would deliver it,
 * and InputBuffer.append takes each chunk in. The buffer is static state shared by all tests, so
 * clear runs after each one to keep bytes from leaking into the next.
 */
package garmelix.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The framing every message rests on: OutgoingMessage writes header and body, InputBuffer takes them
 * back in chunks (2-byte length, then the data) and reads the fields.
 */
public class FramingTest {
    private static byte[] chunk(byte[] data, int from, int length) {
        byte[] c = new byte[length + 2];
        // Big-endian length: for 300 bytes, c[0] is 1 and c[1] is 44.
        c[0] = (byte) (length >> 8);
        c[1] = (byte) length;
        System.arraycopy(data, from, c, 2, length);
        return c;
    }

    @After
    public void clear() {
        InputBuffer.clear();
    }

    @Test
    public void aMessageSplitAcrossReadsIsReadBackWhole() {
        OutgoingMessage m = new OutgoingMessage((short) 201, (short) 0, (short) 7);
        m.putInt(-123456);
        m.putShort((short) 300);
        m.putByte((byte) -2);
        m.putString("Zoë");
        byte[] bytes = m.toBytes();
        // Bytes 2 and 3 of the header hold the body length. Here that is 13: an int (4), a short
        // (2), a byte (1), and "Zoë" as a 2-byte length plus 4 bytes, since ë takes two.
        assertEquals(4 + 2 + 1 + 2 + 4, (bytes[2] & 255) << 8 | bytes[3] & 255);

        InputBuffer.append(chunk(bytes, 0, 6));
        // The split at 6 and 11 cuts across the header and the fields, so the message stays
        // incomplete until the third chunk arrives.
        InputBuffer.append(chunk(bytes, 6, 5));
        assertFalse(InputBuffer.isEnd());
        InputBuffer.append(chunk(bytes, 11, bytes.length - 11));
        assertTrue(InputBuffer.isEnd());
        assertEquals(201, InputBuffer.getCommand());
        assertEquals(7, InputBuffer.getSubCommand());
        // The command and subcommand are read first, then rewind returns to the first body field
        // before the fields are read in the order they were written.
        InputBuffer.rewind();
        assertEquals(-123456, InputBuffer.readInt());
        assertEquals(300, InputBuffer.readShort());
        assertEquals(-2, InputBuffer.readByte());
        assertEquals("Zoë", InputBuffer.readString());
        assertTrue(InputBuffer.isEnd());
        // reads past the end give zero values
        assertEquals(0, InputBuffer.readInt());
    }

    @Test
    public void aChunkClaimingMoreThanItCarriesOrTheBufferHoldsIsRefused() {
        byte[] bytes = new OutgoingMessage((short) 5).toBytes();
        byte[] lying = chunk(bytes, 0, 6);
        // The length byte now claims 7 while only 6 bytes follow, so append must take nothing and
        // position stays at 0.
        lying[1] = 7;
        InputBuffer.append(lying);
        assertEquals(0, InputBuffer.position);

        // 10 << 10 is 10240 bytes, which is accepted whole. The next 6 bytes are then refused, so
        // the test expects no room past 10240.
        InputBuffer.append(chunk(new byte[10 << 10], 0, 10 << 10));
        assertEquals(10 << 10, InputBuffer.position);
        InputBuffer.append(chunk(bytes, 0, 6));
        assertEquals(10 << 10, InputBuffer.position);
    }

    @Test
    public void aNegativeStringLengthIsAStringId() {
        OutgoingMessage m = new OutgoingMessage((short) 204, (short) 0, (short) 0);
        // 0x8000 | 42 is negative as a short. readString treats it as id 42 in the Strings table
        // rather than as a length.
        m.putShort((short) (0x8000 | 42));
        byte[] bytes = m.toBytes();
        InputBuffer.append(chunk(bytes, 0, bytes.length));
        InputBuffer.rewind();
        String text = InputBuffer.readString();
        assertEquals(garmelix.text.Strings.get(42), text);
        assertFalse(text.length() == 0);
    }
}
