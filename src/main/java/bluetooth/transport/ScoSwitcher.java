/*
 * Routes audio to a connected Bluetooth headset over SCO and back through AudioManager's start and
 * stop calls. The headset proxy arrives asynchronously from the profile listener. A receiver for
 * headset audio-state broadcasts keeps scoFlag equal to the last reported connected or
 * disconnected state. tune sends the request and, given a positive limit, waits for scoFlag to
 * match it; recycle stops SCO and undoes the registrations. Until the proxy connects, every switch
 * request returns false.
 */
package bluetooth.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;

import app.codec.Recyclable;
import app.util.Logger;
import app.util.TimeUtils;

/**
 * Переключает звук на блютуз-гарнитуру (SCO) и обратно.
 * Receiver регистрируется в Application context: в главном потоке ("sync") или в собственном потоке.
 */
public class ScoSwitcher implements Recyclable {
    /** Application context, в котором регистрируется receiver */
    private Context context;

    private BluetoothAdapter adapter;

    /** Прокси профиля гарнитуры, приходит асинхронно */
    BluetoothHeadset headset = null;

    /**
     * args may be null; its "sync" boolean picks where the receiver runs, and it defaults to the
     * main thread.
     */
    public ScoSwitcher(Context c, Bundle args) {
        context = c.getApplicationContext();
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        adapter = BluetoothAdapter.getDefaultAdapter();
        // headset stays null until onServiceConnected runs, so isHeadsetConnected and every tune
        // call fail before then.
        adapter.getProfileProxy(context, new  BluetoothProfile.ServiceListener() {
            @Override
            public void onServiceDisconnected(int profile) {
                if (profile == BluetoothProfile.HEADSET) {
                    headset = null;
                }
            }

            @Override
            public void onServiceConnected(int profile, BluetoothProfile proxy) {
                if (profile == BluetoothProfile.HEADSET) {
                    headset = (BluetoothHeadset) proxy;
                }
            }
        }, BluetoothProfile.HEADSET);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
                    // A missing extra defaults to the connecting state, which matches neither
                    // branch and leaves scoFlag unchanged, as does a real connecting state.
                    int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_AUDIO_CONNECTING);
                    log("LoopReceiver.onReceive: action=" + action + ", how=" + state);
                    if (state == BluetoothHeadset.STATE_AUDIO_CONNECTED) {
                        scoFlag = true;
                    }
                    else
                    if (state == BluetoothHeadset.STATE_AUDIO_DISCONNECTED) {
                        scoFlag = false;
                    }
                }
            }
        };
        
        boolean sync = args != null ? args.getBoolean("sync", true) : true;
        if (sync) {
            context.registerReceiver(receiver, filter);
        }
        else {
            // With sync false, broadcasts are handled on this HandlerThread, so scoFlag is written
            // from a thread other than the caller of tune; volatile makes those writes visible to
            // the waiting loop.
            thread = new HandlerThread("ScoSwitcher-Thread");
            thread.start();
            Looper looper = thread.getLooper();
            handler = new Handler(looper);
            context.registerReceiver(receiver, filter, null, handler);
        }
    }

    private void log(String mes) {
        Logger.log("ScoSwitcher", mes);
    }

    private AudioManager audioManager;
    private BroadcastReceiver receiver;
    /**
     * Set first in recycle; a tune loop running on another thread reads it on every pass and gives
     * up.
     */
    private volatile boolean released;

    /** Текущее состояние SCO по последнему бродкасту */
    volatile boolean scoFlag;

    /**
     * Без ожидания результата
     *
     * @return Запрос на переключение отправлен
     */
    private boolean changeSco(boolean on) {
        // No request is sent without a connected headset, so tune returns false at once.
        if (!isHeadsetConnected())
            return false;

        log("changeSco: rec=" + on);
        if (on) {
            audioManager.startBluetoothSco();
        }
        else {
            audioManager.stopBluetoothSco();
        }
        log("changeSco: " + (on ? "call _am.startBluetoothSco()" : "call _am.stopBluetoothSco()"));
        return true;
    }

    /**
     * Включает или выключает SCO на гарнитуре
     *
     * @param what Включить или выключить
     * @param time Таймаут ожидания результата; если меньше единицы, то не ждем
     *
     * @return Переключение выполнено; false при таймауте (SCO выключается), освобождении или отсутствии гарнитуры
     */
    public boolean tune(boolean what, int time) {
        log("tune: what=" + what + ", limit=" + time);
        boolean sent = changeSco(what);
        log("tune: changeSco=" + sent);
        if (!sent)
            return false;

        // A limit below 1 returns true as soon as the request is sent, before any broadcast
        // confirms it.
        if (time < 1)
            return true;

        log("tune: wait BEGIN");
        long bornAt = SystemClock.elapsedRealtime();
        boolean switched = true;
        // Loops with no pause until one of three exits: release, a matching scoFlag, or
        // TimeUtils.isElapsed reporting the limit passed since bornAt.
        while (true) {
            if (released) {
                switched = false;
                break;
            }

            // Exits as soon as the broadcast state equals the requested one; tune(false, 2000)
            // when scoFlag is already false returns true on the first pass.
            if (what == scoFlag) {
                log("tune: _scoFlag="  + scoFlag);
                log("tune: _am.isBluetoothScoOn()=" + audioManager.isBluetoothScoOn());
                break;
            }

            // On timeout SCO is stopped whichever direction was requested.
            if (TimeUtils.isElapsed(bornAt, time)) {
                log("tune: timeout");
                changeSco(false);
                switched = false;
                break;
            }
        }
        log("tune: wait END");

        return switched;
    }

    private HandlerThread thread;
    private Handler handler;

    @Override
    public void recycle() {
        if (released)
            return;

        released = true;
        // Runs while headset is still set, because changeSco checks the headset before calling
        // stopBluetoothSco.
        changeSco(false);
        if (adapter != null) {
            adapter.closeProfileProxy(BluetoothProfile.HEADSET, headset);
        }

        if (context != null && receiver != null) {
            context.unregisterReceiver(receiver);
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

        // Only the non-sync path created the thread; join waits at most 500 ms, and the final log
        // shows whether the thread is still alive.
        if (thread != null) {
            log("recycle: _thread.quit()=" + thread.quit());
            try {
                log("recycle: _thread.join(500) BEGIN");
                thread.join(500);
            }
            catch (InterruptedException e) {
                log("recycle: EXCEPTION");
                e.printStackTrace();
            }
            finally {
                log("recycle: _thread.join(500) END, _thread.isAlive()=" + thread.isAlive());
            }
        }

        // With headset nulled below, later changeSco and isHeadsetConnected calls return false
        // before touching audioManager.
        audioManager = null;
        receiver = null;
        thread = null;
        handler = null;
        context = null;
        adapter = null;
        headset = null;
    }

    /**
     * @return Последнее из подключенных устройств гарнитуры в состоянии STATE_CONNECTED
     */
    public boolean isHeadsetConnected() {

        if (headset == null) {
            log("isAble: _headset is Null");
            return false;
        }

        BluetoothDevice connected = null;
        // Keeps only the last device from getConnectedDevices; an empty list gives false.
        for (BluetoothDevice i : headset.getConnectedDevices()) {
            connected = i;
        }

        if (connected == null)
            return false;

        int state = headset.getConnectionState(connected);
        log("isAble: how=" + state);
        return state == BluetoothHeadset.STATE_CONNECTED;
    }
}
