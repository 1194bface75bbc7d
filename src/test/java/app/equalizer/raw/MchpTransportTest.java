/*
 * Checks MchpTransport framing through a piped device: outgoing frames start with 0xAA and a
 * length byte, settings travel as two-byte values, and incoming frames become Bundles with
 * btVendor 2. Further cases cover a lone byte, a frame found at an offset inside a buffer, a reply
 * cut short, and BitPacker's pack and unpack.
 */
package app.equalizer.raw;

import static bluetooth.transport.PipedDevice.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import bluetooth.transport.PipedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MchpTransportTest {

    @Test
    public void modeSettingsGoOutAsAction6InTheReadersKeyOrder() throws Exception {
        PipedDevice device = new PipedDevice();
        MchpTransport mchp = new MchpTransport(device.hostIn, device.hostOut);
        Bundle args = new Bundle();
        args.putBoolean("afc", true);
        args.putBoolean("mfaRight", true);
        args.putBoolean("lowCutRight", true);
        args.putInt("nrVadLevel", 5);
        args.putBoolean("inr", true);
        assertTrue(mchp.command(43, args));

        // The length byte 19 is four less than the 23-byte frame.
        byte[] sent = device.received(23);
        assertArrayEquals(bytes(0xAA, 0, 19, 0x36, 0, 16, 0, 6), Arrays.copyOf(sent, 8));
        // Seven two-byte values in the order afc, mfaLeft, mfaRight, lowCutLeft, lowCutRight,
        // nrVadLevel, inr; keys missing from args, such as mfaLeft and lowCutLeft here, go out as
        // 0.
        assertArrayEquals(bytes(0, 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 5, 0, 1), Arrays.copyOfRange(sent, 8, 22));
    }

    @Test
    public void modeStatusReplyIsDeliveredUnderTheReadersKeys() throws Exception {
        PipedDevice device = new PipedDevice();
        MchpTransport mchp = new MchpTransport(device.hostIn, device.hostOut);
        device.listen(mchp);
        // After the eight header bytes the same seven two-byte values follow, here 1, 0, 1, 1, 0,
        // 2, 1, then one closing byte.
        byte[] frame = bytes(0xAA, 0, 19, 0x3B, 0x01, 16, 0, 5,
                0, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 2, 0, 1, 0);
        mchp.receive(frame, 0, frame.length);

        Bundle status = device.result(-30);
        assertEquals(2, status.getInt("btVendor"));
        assertTrue(status.getBoolean("afc"));
        assertFalse(status.getBoolean("mfaLeft"));
        assertTrue(status.getBoolean("mfaRight"));
        assertTrue(status.getBoolean("lowCutLeft"));
        assertFalse(status.getBoolean("lowCutRight"));
        assertEquals(2, status.getInt("nrVadLevel"));
        assertTrue(status.getBoolean("inr"));
    }

    @Test
    public void loneWakeByteReachesTheListenerNotTheDevice() throws Exception {
        PipedDevice device = new PipedDevice();
        MchpTransport mchp = new MchpTransport(device.hostIn, device.hostOut);
        device.listen(mchp);
        mchp.receive(bytes(0x0A), 0, 1);
        // The single 0x0A byte surfaces as result -15 instead of being treated as a frame start.
        assertEquals(2, device.result(-15).getInt("btVendor"));
        assertEquals(0, device.received(1).length);
    }

    @Test
    public void licenceAfterTheMmiAckAtAnOffsetIsReadOnce() throws Exception {
        PipedDevice device = new PipedDevice();
        MchpTransport mchp = new MchpTransport(device.hostIn, device.hostOut);
        device.listen(mchp);
        mchp.execute(-7);
        // Three bytes before the window, the MMI ack, then the licence.
        byte[] buf = bytes(9, 9, 9, 0xAA, 0, 3, 0, 2, 0, 0xFB, 0x12, 0, 0, 0x10, 0, 0, 0, 0x34);
        // The window skips the three 9s: seven bytes of MMI ack, then eight licence bytes rendered
        // as sixteen hex digits.
        mchp.receive(buf, 3, 15);
        assertEquals("1200001000000034", device.result(-7).getString("data"));
        // The licence bytes are not read as an event and acknowledged.
        assertEquals(7, device.received(13).length);
    }

    @Test
    public void eqReplyCutShortIsAnsweredWithoutData() throws Exception {
        PipedDevice device = new PipedDevice();
        MchpTransport mchp = new MchpTransport(device.hostIn, device.hostOut);
        device.listen(mchp);
        mchp.command(-2, null);
        // The header claims 86 bytes, but the buffer ends at 60 and is zero after the fifth byte.
        byte[] part = Arrays.copyOf(bytes(0xAA, 0, 86, 0x2E, 0x03), 60);
        mchp.receive(part, 0, part.length);
        // Result -2 is still delivered, only without the gain field, so a caller waiting on it is
        // answered.
        assertFalse(device.result(-2).containsKey("gain"));
    }

    @Test
    public void bitFieldsPastAStartOffsetRoundTrip() {
        BitPacker packer = new BitPacker(0, 3, 5, 3);
        short[] values = {1, 2, 7};
        // Packing then unpacking must return the same three values.
        assertArrayEquals(values, packer.unpack(packer.pack(values)));
    }
}
