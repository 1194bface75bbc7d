/*
 * Checks CsrTransport's framing in both directions: execute writes a request frame to the piped
 * device, and receive parses reply frames into Bundles delivered to the listener under negative
 * result codes. The header's fourth byte is the payload length, which the second case pushes past
 * 127.
 */
package app.bluetooth.csr;

import static bluetooth.transport.PipedDevice.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import bluetooth.transport.PipedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CsrTransportTest {

    @Test
    public void batteryCommandIsFramedAndRepliesDelivered() throws Exception {
        PipedDevice device = new PipedDevice();
        CsrTransport csr = new CsrTransport(device.hostIn, device.hostOut);
        device.listen(csr);
        csr.execute(-8);
        // The eight-byte header carries a zero length byte, so this request has no payload.
        assertArrayEquals(bytes(0xFF, 1, 0, 0, 0, 0x0A, 0x03, 0x00), device.received(8));

        // The length byte 3 covers the payload: a status byte 0, then 0x0F and 0xA0, which read
        // high byte first give 4000.
        byte[] reply = bytes(0xFF, 1, 0, 3, 0, 0x0A, 0x83, 0x02, 0, 0x0F, 0xA0);
        csr.receive(reply, 0, reply.length);
        Bundle battery = device.result(-10);
        assertEquals(4000, battery.getInt("data"));
        assertEquals(1, battery.getInt("btVendor"));

        // The state reply (0x2C0) carries the status byte, then the state.
        byte[] state = bytes(0xFF, 1, 0, 2, 0, 0x0A, 0x82, 0xC0, 0, 1);
        csr.receive(state, 0, state.length);
        assertTrue(device.result(-16).getBoolean("data"));
    }

    @Test
    public void longSelectorListKeepsItsLengthAndLowByteFirstValues() {
        // 40 records make a 162-byte payload: its length byte reads negative when signed.
        byte[] payload = new byte[2 + 40 * 4];
        // The second payload byte holds the record count; each record is the byte 3, its index,
        // then a two-byte value low byte first.
        payload[1] = 40;
        for (int i = 0; i < 40; i++) {
            int value = 300 + i;
            payload[2 + i * 4] = 3;
            payload[3 + i * 4] = (byte) i;
            payload[4 + i * 4] = (byte) value;
            payload[5 + i * 4] = (byte) (value >> 8);
        }
        byte[] frame = new byte[8 + payload.length];
        System.arraycopy(bytes(0xFF, 1, 0, payload.length, 0, 0x0A, 0x82, 0xB3), 0, frame, 0, 8);
        System.arraycopy(payload, 0, frame, 8, payload.length);

        // Null streams are enough here because only the receive path runs.
        CsrTransport csr = new CsrTransport(null, null);
        ArrayList<Bundle> results = new ArrayList<>();
        csr.setListener(-1, (src, what, b, o) -> results.add(b));
        csr.receive(frame, 0, frame.length);

        assertEquals(1, results.size());
        ArrayList<Bundle> list = results.get(0).getParcelableArrayList("data");
        assertEquals(40, list.size());
        // The last record is index 39, so its value is 300 + 39 = 339.
        assertEquals(339, list.get(39).getInt("value"));
        assertEquals(Arrays.asList(-19, 39), Arrays.asList(results.get(0).getInt("cmd"), list.get(39).getInt("index")));
    }
}
