/*
 * Hands WakeTransport a 9-byte packet through receive directly, without the pipes, and checks the
 * -36 results its listener gets. One holds the raw bytes as an upper-case hex string. A -15 result
 * holds the last eight bytes as "license", and it comes only when the last byte is 2.
 */
package bluetooth.transport;

import static bluetooth.transport.PipedDevice.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WakeTransportTest {

    @Test
    public void licencePacketIsDeliveredAfterTheRawData() throws Exception {
        PipedDevice device = new PipedDevice();
        WakeTransport wake = new WakeTransport(device.hostIn, device.hostOut);
        device.listen(wake);
        byte[] packet = bytes(0x0A, 0, 0, 0, 0, 0, 0, 0, 2);
        wake.receive(packet, 0, packet.length);
        // results.get(0) relies on the raw-data result coming before the -15 one; the 9 bytes give
        // 18 hex digits.
        assertEquals("0A0000000000000002", device.results.get(0).getString("data"));
        assertEquals("0000000000000002", device.result(-15).getString("license"));
    }

    @Test
    public void licenceWithoutItsFlagBitGivesOnlyRawData() throws Exception {
        PipedDevice device = new PipedDevice();
        WakeTransport wake = new WakeTransport(device.hostIn, device.hostOut);
        device.listen(wake);
        // This is the same packet with last byte 1 instead of 2, so only the raw result may come.
        byte[] packet = bytes(0x0A, 0, 0, 0, 0, 0, 0, 0, 1);
        wake.receive(packet, 0, packet.length);
        assertEquals(1, device.results.size());
        assertNull(device.result(-15));
    }
}
