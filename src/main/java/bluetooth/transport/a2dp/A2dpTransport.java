/*
 * Plays silence.mp3 from assets over A2DP and holds queued command Bundles until the device starts
 * playing. StateReceiver passes playing-state broadcasts to onBroadcast. That method drains queued
 * cmd 2 bundles for channels 1 and 2 through takeBundles and hands the latest one per channel to
 * consume. CompletionListener restarts the silence while the queue is not empty, and
 * ProfileListener keeps the a2dp proxy current. Subclasses supply the Channel write and command
 * methods; release tears down the player, receiver, proxy and stores.
 */
package bluetooth.transport.a2dp;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.SparseArray;

import app.callback.PollCallback;
import app.util.Logger;
import bluetooth.transport.Channel;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Транспорт поверх A2DP: проигрывает тишину из assets и отправляет накопленные eq-команды,
 * когда начинается воспроизведение.
 */
public abstract class A2dpTransport implements Channel {
    /**
     * Integer.MIN_VALUE until a subclass sets it; send writes it into each non-null args as
     * "btVendor".
     */
    protected int vendorId = Integer.MIN_VALUE;

    protected String tag = "Transport-Lorvevel";

    private PollCallback listener;
    private Context context;
    private BroadcastReceiver receiver;
    private BluetoothAdapter adapter;

    public A2dpTransport(Context ctx) {
        context = ctx.getApplicationContext();
        player = new MediaPlayer();
        // The completion listener restarts the track, so one prepared player loops the silence
        // while commands wait.
        player.setOnCompletionListener(new CompletionListener(A2dpTransport.this));

        AssetFileDescriptor afd = null;

        // An IOException here is only printed; the transport is still built, with a player that
        // may lack a data source.
        try {
            afd = context.getAssets().openFd("silence.mp3");
            FileDescriptor fd = afd.getFileDescriptor();
            player.reset();
            player.setDataSource(fd, afd.getStartOffset(), afd.getLength());
            player.prepare();
            afd.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (afd != null) {
                try {
                    afd.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        receiver = new StateReceiver(A2dpTransport.this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED);
        context.registerReceiver(receiver, filter);

        adapter = BluetoothAdapter.getDefaultAdapter();
        // a2dp stays null until ProfileListener receives the proxy; isA2dpPlaying returns false
        // until then.
        adapter.getProfileProxy(context, new ProfileListener(A2dpTransport.this), BluetoothProfile.A2DP);
    }

    BluetoothA2dp a2dp;

    /**
     * Забирает из очереди eq-команды (cmd == 2) для канала и возвращает последнюю из них.
     *
     * @param channel Канал, для которого вытаскиваются команды.
     */
    protected Bundle takeBundles(int channel) {
        // isIdle also covers a null queue after release, so the loop below never runs on a null
        // queue.
        if (isIdle())
            return null;

        Bundle args = null;
        List<Bundle> taken = new ArrayList<>();
        // Later matches overwrite args, so the last matching bundle in queue order wins, and all
        // matches are removed. For a queue holding cmd 2 bundles for channels 0, 1 and 2,
        // takeBundles(1) returns the channel 1 bundle and removes both 0 and 1, leaving channel 2.
        for (Bundle bundle : queue) {
            if (bundle == null)
                continue;

            int cmd = bundle.getInt("cmd", Integer.MIN_VALUE);
            if (cmd != 2)
                continue;

            int bundleChannel = bundle.getInt("channel", 0);
            // Channel 2 matches only a request for 2, while any two non-2 channels match each
            // other. For example, channel 1 also takes channel 0 bundles, and a missing "channel"
            // counts as 0.
            if (channel == bundleChannel || channel != 2 && bundleChannel != 2)
                args = bundle;
            else {
                continue;
            }

            taken.add(bundle);
        }

        if (taken.isEmpty() == false)
            queue.removeAll(taken);
        
        return args;
    }

    public Void readData(byte[] data, int offset, int cnt) {
        return null;
    }

    /**
     * Ignored after release; a later bundle for the same code replaces the earlier one.
     */
    protected void storeBundle(int code, Bundle bankBundle) {
        if (closed)
            return;

        if (banks != null) {
            banks.put(code, bankBundle);
        }
    }

    @Override
    public void setListener(int id, PollCallback l) {
        listener = l;
    }

    private boolean closed;
    /**
     * Keyed by code. Case 28 of handleCommand reads from it using the "data" value.
     */
    private SparseArray<Bundle> banks = new SparseArray<>();

    /** Очередь команд */
    private BlockingQueue<Bundle> queue = new LinkedBlockingQueue<>();

    protected void onBroadcast(Intent intent) {
        if (closed)
            return;

        if (intent == null)
            return;
        
        String action = intent.getAction();

        // Когда A2DP начинает играть, отправляем накопленные eq-команды
        if (BluetoothA2dp.ACTION_PLAYING_STATE_CHANGED.equals(action)) {
            int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothA2dp.STATE_NOT_PLAYING);
            if (state == BluetoothA2dp.STATE_PLAYING) {
                log("onBroadcast: consume eq-queue BEGIN");
                // Channel 1 also picks up every non-2 channel, so the two calls together take
                // every queued cmd 2 bundle.
                int[] channels = new int[] {1, 2};
                // Repeats while cmd 2 bundles remain, including ones enqueued by other threads
                // during a pass; the receiver's thread stays here until none are left or release
                // runs.
                while (closed == false && isIdle() == false) {
                    for (int i : channels) {
                        Bundle queuedBundle = takeBundles(i);
                        if (queuedBundle != null) {
                            consume(queuedBundle);
                        }
                    }
                }
                log("onBroadcast: consume eq-queue END");
            }
        }
    }

    /**
     * The base version only logs the bundle.
     */
    protected void consume(Bundle queuedBundle) {
        log("consume: args=" + queuedBundle);
    }

    public void log(String mes) {
        Logger.log(tag, mes);
    }

    /**
     * Проверка, что идет звук на последнем подключенном A2DP-устройстве
     */
    protected boolean isA2dpPlaying() {
        if (a2dp != null) {
            List<BluetoothDevice> connected = a2dp.getConnectedDevices();
            BluetoothDevice device = null;
            for (BluetoothDevice i : connected) {
                device = i;
            }

            if (device != null) {
                return a2dp.isA2dpPlaying(device);
            }
        }
        return false;
    }

    /**
     * Записываем в поток часть массива
     *
     * @param target
     * @param val
     * @param offset
     * @param cnt
     *
     * @return Запись прошла успешно
     */
    protected boolean writeTo(OutputStream target, byte[] val, int offset, int cnt) {
        if (target == null)
            return false;
        
        if (val == null)
            return false;

        if (offset < 0)
            return false;

        // Offset 2 with cnt 5 on a 6-byte array is refused, since 2 + 5 = 7 exceeds 6; IO errors
        // are printed and give false.
        if ((offset + cnt) > val.length)
            return false;
        
        boolean written = false;
        try {
            target.write(val, offset, cnt);
            target.flush();
            written = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return written;
    }

    @Override
    public boolean write(byte[] val) {
        if (val == null)
            return false;

        return write(val, val.length);
    }

    public Bundle handleCommand(int cmd, Bundle args) {
        // Only command 28 is answered; every other code returns null.
        switch (cmd) {
            case 28: {

                if (banks == null)
                    return null;

                if (args == null)
                    return null;

                // A Bundle without an int "data" key yields Integer.MIN_VALUE and null, and an
                // unknown key also gives null from SparseArray.get.
                int key = args.getInt("data", Integer.MIN_VALUE);
                return key == Integer.MIN_VALUE
                        ? null
                        : banks.get(key);
            }

        }
        return null;
    }

    protected void enqueue(Bundle args) {
        if (closed)
            return;

        if (args == null)
            return;
        
        // Any Bundle is accepted, but takeBundles only ever takes cmd 2 bundles back out.
        queue.add(args);
    }

    /** В очереди нет eq-команд (cmd == 2) */
    protected boolean isIdle() {
        // Idle means no cmd 2 bundle is queued, even when the queue still holds other bundles.
        if (queue == null || queue.isEmpty())
            return true;

        for (Bundle bundle : queue) {
            int cmd = bundle != null ? bundle.getInt("cmd", Integer.MIN_VALUE) : Integer.MIN_VALUE;
            if (cmd == 2) {
                return false;
            }
        }
        return true;
    }

    private MediaPlayer player;

    /**
     * Перезапускает тишину с начала, пока в очереди есть команды
     */
    protected void restartSilence() {
        if (closed)
            return;
        
        if (player == null)
            return;
        
        // Checks for any bundle, not only cmd 2 ones, so the silence keeps looping while anything
        // is queued.
        if (queue == null || queue.isEmpty())
            return;

        // Pausing before seekTo(0) and start replays from the beginning whether or not the track
        // is still running.
        if (player.isPlaying()) {
            player.pause();
        }
        player.seekTo(0);
        player.start();
    }

    protected byte[] buildPayload(int cmd, Bundle args) {
        return null;
    }

    @Override
    public Bundle query(int cmd) {
        return handleCommand(cmd, null);
    }

    protected void send(int what, Bundle args) {
        if (closed)
            return;

        if (args != null) {
            // args is modified in place; a null args is still delivered to the listener, without
            // the vendor key.
            args.putInt("btVendor", vendorId);
        }

        if (listener != null) {
            listener.onPoll(this, what, args, null);
        }
    }

    @Override
    public boolean execute(int cmd) {
        // Goes through command with a null argument, unlike query, which goes to handleCommand.
        return command(cmd, null);
    }

    @Override
    public void release() {
        if (closed)
            return;

        // Set first, so enqueue, storeBundle, send and the drain loop in onBroadcast stop before
        // the queue and maps are dropped.
        closed = true;

        if (banks != null) {
            banks.clear();
        }
        if (queue != null) {
            queue.clear();
        } 
        if (player != null) {
            player.release();
        }
        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }
        if (adapter != null) {
            adapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
        }
        // With queue and banks nulled, isIdle and handleCommand fall back on their null checks
        // afterwards.
        receiver = null;
        context = null;
        a2dp = null;
        adapter = null;
        player = null;
        queue = null;
        listener = null;
        banks = null;
        tag = null;
    }
}
