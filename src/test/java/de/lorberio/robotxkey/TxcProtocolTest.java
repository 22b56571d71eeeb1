/*
 * Unit tests of TxcProtocol on in-memory streams, without Robolectric. A frame is 0xBE 0xEF, a
 * length byte, the payload and a one-byte checksum; write must produce it and read must take it
 * back, even byte by byte, and reject bad frames. Further tests check that correcting fails
 * without a SUCCESS reply and that Connection.submit fails when the echo differs from what was
 * sent.
 */
package de.lorberio.robotxkey;

import de.lorberio.robotxkey.connection.Connection;
import de.lorberio.robotxkey.txc.TxcProtocol;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TxcProtocolTest {
    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int index = 0; index < values.length; index++) {
            // The cast keeps the low eight bits, so values from 128 to 255, such as 200, become
            // negative bytes with the same bit pattern.
            bytes[index] = (byte) values[index];
        }
        return bytes;
    }

    private static boolean reads(int... frame) {
        TxcProtocol protocol = new TxcProtocol();
        protocol.read(new ByteArrayInputStream(bytes(frame)), 1000);
        return protocol.boolValid;
    }

    @Test
    public void writeFramesPayloadWithChecksumAndReadTakesItBack() {
        TxcProtocol protocol = new TxcProtocol();
        protocol.intData = new int[] { 0x41, 200 };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        protocol.write(out);
        assertTrue(protocol.boolValid);
        // The checksum is the low byte of the sum of all earlier bytes: 190 + 239 + 2 + 65 + 200 =
        // 696 = 0x2B8, whose low byte is 0xB8.
        assertArrayEquals(bytes(0xBE, 0xEF, 2, 0x41, 200, 0xB8), out.toByteArray());
        protocol.read(new ByteArrayInputStream(out.toByteArray()), 1000);
        assertTrue(protocol.boolValid);
        assertArrayEquals(new int[] { 0x41, 200 }, protocol.intData);
        // As on a Bluetooth stream, the bytes may arrive one at a time.
        protocol.read(new ByteArrayInputStream(out.toByteArray()) {
            @Override
            public synchronized int read(byte[] buffer, int offset, int length) {
                // At most one byte is handed out per call, so read must gather the frame over many
                // calls.
                return super.read(buffer, offset, Math.min(length, 1));
            }
        }, 1000);
        assertTrue(protocol.boolValid);
        assertArrayEquals(new int[] { 0x41, 200 }, protocol.intData);
    }

    @Test
    public void readRejectsWrongMagicWrongChecksumAndCutShortFrame() {
        // The magic's second byte is wrong, though the checksum would be.
        assertFalse(reads(0xBE, 0xEE, 1, 0x41, 0xEE));
        // The right checksum here is 190 + 239 + 1 + 65 = 495, whose low byte is 0xEF, so 0xEE is
        // rejected.
        assertFalse(reads(0xBE, 0xEF, 1, 0x41, 0xEE));
        // The length says two payload bytes but only one follows and the checksum is absent.
        assertFalse(reads(0xBE, 0xEF, 2, 0x41));
    }

    @Test
    public void correctFailsWhenReplyLacksSuccess() {
        TxcProtocol protocol = new TxcProtocol();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reply echoes the command but has no SUCCESS line, so boolValid must be false; out
        // shows that getCorrect sends exactly the command ending in CR LF.
        protocol.getCorrect(new ByteArrayInputStream("set_ebd this\r\nROBO TX-599\r\n> ".getBytes()), out);
        assertEquals("set_ebd this\r\n", out.toString());
        assertFalse(protocol.boolValid);
    }

    @Test
    public void submitFailsWhenEchoDiffers() {
        Connection connection = new Connection();
        // Connection's streams are replaced with in-memory ones, so submit runs without Bluetooth.
        connection.txcconnectionHandle.outputstreamHandle = new ByteArrayOutputStream();
        // A valid frame of nine zeros (190 + 239 + 9 = 438, low byte 0xB6), so only the payload
        // differing from the one sent can make submit fail.
        connection.txcconnectionHandle.inputstreamHandle = new ByteArrayInputStream(bytes(0xBE, 0xEF, 9, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xB6));
        connection.submit(new int[] { 1, 0, 0, 0, 0, 0, 0, 0, 0 });
        assertFalse(connection.boolValid);
    }
}
