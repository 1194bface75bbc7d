/*
 * Opens a link from LinkFactory on a piped device and checks requests, indications, licence
 * packets and the EQ upload. Requests start 1, 0, 0xFC, then a length four less than the frame;
 * indications start 4, 0xFF and a length three less. An EQ command writes nothing until an A2DP
 * playing broadcast, then sends the filters and their stored copies in one run. The eq helper
 * gives every band gain 6 and quality 2 and names the target channel.
 */
package app.peq.packet;

import static bluetooth.transport.PipedDevice.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import app.audio.AudioParams;
import app.audio.AudioParamsSpec;
import bluetooth.transport.Channel;
import bluetooth.transport.PipedDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RawChannelTest {

    static Bundle eq(int channel, int... freqs) {
        ArrayList<AudioParamsSpec> points = new ArrayList<>();
        for (int f : freqs) {
            AudioParams p = AudioParams.create();
            p.setFrequency(f);
            p.setGain(6);
            p.setQuality(2);
            points.add(p);
        }
        Bundle b = new Bundle();
        b.putInt("channel", channel);
        b.putParcelableArrayList("data", points);
        return b;
    }

    private Channel open(PipedDevice device) {
        PipedDevice.allowA2dp();
        Channel channel = new LinkFactory().createLink(RuntimeEnvironment.getApplication(), device.hostIn, device.hostOut);
        device.listen(channel);
        return channel;
    }

    @Test
    public void versionRequestAndIndicationRoundTrip() throws Exception {
        PipedDevice device = new PipedDevice();
        Channel channel = open(device);
        channel.execute(-8);
        // The length byte 2 is four less than the six-byte frame.
        assertArrayEquals(bytes(1, 0, 0xFC, 2, 0xF0, 0x48), device.received(6));

        // The indication's length byte 8 is three less than its eleven bytes.
        byte[] ind = bytes(4, 0xFF, 8, 0xF0, 0x4B, 1, 2, 0, 3, 0, 4);
        channel.receive(ind, 0, ind.length);
        Bundle version = device.result(-8);
        assertEquals("1.2.3.4", version.getString("data"));
        assertEquals(0, version.getInt("channel"));
        // Results from this link carry btVendor 3, and channel 0 unless a channel is asked for.
        assertEquals(3, version.getInt("btVendor"));
    }

    @Test
    public void readingChannelTwoEqAsksChannelTwo() throws Exception {
        PipedDevice device = new PipedDevice();
        Channel channel = open(device);
        Bundle args = new Bundle();
        args.putInt("data", 2);
        channel.command(-2, args);
        // The whole six-byte frame is compared, so the channel choice must show in it.
        assertArrayEquals(bytes(1, 0, 0xFC, 2, 0x6C, 0x44), device.received(6));
    }

    @Test
    public void licencePacketIsDeliveredUnderLicense() throws Exception {
        PipedDevice device = new PipedDevice();
        Channel channel = open(device);
        // A frame starting 0x0A carries eight licence bytes, rendered as sixteen hex digits.
        byte[] lic = bytes(0x0A, 1, 2, 3, 4, 5, 6, 7, 8);
        channel.receive(lic, 0, lic.length);
        assertEquals("0102030405060708", device.result(-15).getString("license"));
    }

    @Test
    public void queuedEqIsComputedByTheNativeFiltersAndSentWhenA2dpPlays() throws Exception {
        PipedDevice device = new PipedDevice();
        Channel channel = open(device);
        channel.command(2, eq(2, 50, 250, 1000, 4000, 8000));
        // Nothing is written while A2DP is not playing.
        assertEquals(0, device.received(1).length);

        Intent playing = new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        playing.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING);
        RuntimeEnvironment.getApplication().sendBroadcast(playing);
        // The broadcast only reaches the channel once the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        // 44.1 kHz PEQ (37 floats) and, for the 50 Hz band, 5.5125 kHz LPF (15 floats).
        int eqLength = 7 + 37 * 4 + 15 * 4;
        // Then the stored copies: PEQ at 3 rates, LPF at 3 rates, the 0x6D "ui" record.
        int total = eqLength + (7 + 3 * 37 * 4) + (7 + 3 * 15 * 4) + (6 + 3 * 5 * 4);
        byte[] sent = device.received(total);
        assertEquals(total, sent.length);
        // The length byte 211 is eqLength minus 4 and still fits one unsigned byte.
        assertArrayEquals(bytes(1, 0, 0xFC, eqLength - 4, 0xBB, 0x44, 0x19), Arrays.copyOf(sent, 7));
        // The last 66 bytes are the 0x6D record, whose length byte 62 is again four less.
        byte[] ui = Arrays.copyOfRange(sent, total - 66, total);
        assertArrayEquals(bytes(1, 0, 0xFC, 62, 0x6D, 0x44), Arrays.copyOf(ui, 6));
        // Parsing just the first six bytes of the upload must still return a list rather than
        // null.
        assertNotNull(PacketCodec.parseBundles(sent, 0, 6));
    }

    @Test
    public void framesInsideAWindowAreReadAndTrailingBytesLeft() {
        byte[] buf = new byte[24];
        // The eleven-byte indication sits at offset 12, followed by one lone 4 that starts no
        // complete frame.
        System.arraycopy(bytes(4, 0xFF, 8, 0xF0, 0x4B, 1, 2, 0, 3, 0, 4, 4), 0, buf, 12, 12);
        assertEquals("1.2.3.4", PacketCodec.parseBundles(buf, 12, 12).get(0).getString("data"));
    }
}
