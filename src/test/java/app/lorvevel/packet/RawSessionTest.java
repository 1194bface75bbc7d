/*
 * Opens a channel from ChannelFactory on a piped device and checks how its replies are parsed and
 * when a queued equaliser is sent. Frames start with 5 and a type byte, then a length field four
 * less than the frame. An EQ command stays queued until an A2DP playing broadcast arrives, then
 * goes out as filter coefficients.
 */
package app.lorvevel.packet;

import static bluetooth.transport.PipedDevice.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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
public class RawSessionTest {

    /**
     * The length byte 23 is four less than the 27 bytes of the frame.
     */
    private static final byte[] INFO = bytes(5, 0x5B, 23, 0, 0x07, 0x15, 0,
            3, 0, 0x01, 0x12, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    private Channel open(PipedDevice device) {
        // Permission for A2DP must be granted before the channel is built.
        PipedDevice.allowA2dp();
        Channel channel = new ChannelFactory().createChannel(RuntimeEnvironment.getApplication(), device.hostIn, device.hostOut);
        device.listen(channel);
        return channel;
    }

    @Test
    public void infoReplyFieldsAreLittleEndian() throws Exception {
        PipedDevice device = new PipedDevice();
        Channel channel = open(device);
        channel.receive(INFO, 0, INFO.length);
        Bundle info = device.result(-18);
        assertEquals(3, info.getInt("apiVer"));
        // Read low byte first, 0x01 then 0x12 give 0x1201.
        assertEquals(0x1201, info.getInt("prodNum"));
        assertEquals(2, info.getInt("fwMinor"));
    }

    @Test
    public void queuedEqIsComputedByTheNativeFilterAndSentWhenA2dpPlays() throws Exception {
        PipedDevice device = new PipedDevice();
        Channel channel = open(device);
        ArrayList<AudioParamsSpec> points = new ArrayList<>();
        for (int f : new int[]{250, 1000, 4000}) {
            AudioParams p = AudioParams.create();
            p.setFrequency(f);
            p.setGain(f == 1000 ? 9 : -3);
            points.add(p);
        }
        Bundle args = new Bundle();
        args.putParcelableArrayList("data", points);
        channel.command(2, args);

        Intent playing = new Intent(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        playing.putExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_PLAYING);
        RuntimeEnvironment.getApplication().sendBroadcast(playing);
        // The broadcast is only delivered once the main looper runs, and only then is the queued
        // EQ written.
        shadowOf(Looper.getMainLooper()).idle();

        // header, 00, one rate, 0000, rate code, 15 coefficients (3 sections of 5).
        int length = 6 + 5 + 4 + 15 * 2;
        byte[] sent = device.received(length);
        assertEquals(length, sent.length);
        assertArrayEquals(bytes(5, 0x5A, length - 4, 0, 0x03, 0x0E, 0, 1, 0, 0, 0), Arrays.copyOf(sent, 11));
        // Byte 13 holds the coefficient count, 15.
        assertEquals(15, sent[13]);
        // The boosted 1 kHz section differs from the cut ones.
        assertNotEquals(sent[15], sent[25]);
    }

    @Test
    public void everyReplyInAWindowPastTheStartIsParsed() {
        byte[] buf = new byte[26];
        for (int i = 0; i < 2; i++) {
            // Two eight-byte replies at offsets 10 and 18, each with length 4 and a data byte of
            // 50 or 51.
            System.arraycopy(bytes(5, 0x5B, 4, 0, 0x02, 0x0C, 0, 50 + i), 0, buf, 10 + 8 * i, 8);
        }
        // The window starting at 10 spans both replies, so the second one yields 51.
        assertEquals(51, PacketCodec.parseResponses(buf, 10, 16).get(1).getInt("data"));
    }
}
