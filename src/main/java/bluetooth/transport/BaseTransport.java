/*
 * Wraps a pair of streams as a Channel: writes go to the output stream, and each successful write
 * is reported to the listener as event -37. Per-command timeouts are delayed handler messages
 * keyed by the command code. scheduleTimeout arms or cancels them, and a fired one reaches
 * sendTimeout through MessageRelay, which posts event -36 with a timeout flag. After release sets
 * closed, write, dispatch and sendTimeout do nothing. Subclasses set tag and vendorId and override
 * handleCommand and onCommand, which query, execute and command reach.
 */
package bluetooth.transport;

import android.os.Bundle;

import app.callback.PollCallback;
import app.poll.MainThreadHandler;
import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Базовый блютуз-транспорт поверх пары потоков: запись, таймауты команд и рассылка событий слушателю.
 */
public abstract class BaseTransport implements Channel {
    /** Транспорт освобожден */
    private boolean closed;

    /**
     * Integer.MIN_VALUE until a subclass sets its own id; it is copied into the "btVendor" key of
     * timeout events.
     */
    protected int vendorId = Integer.MIN_VALUE;
    protected String tag = "BT-Transport";
    private MainThreadHandler handler;
    protected PollCallback listener;
    protected InputStream input;
    protected OutputStream output;

    protected BaseTransport(InputStream in, OutputStream out) {
        input = in;
        output = out;
        // The handler's listener is a MessageRelay, which turns a delivered message's what code
        // back into a sendTimeout call.
        handler = new MainThreadHandler();
        handler.setListener(new MessageRelay(this));
    }

    public Bundle handleCommand(int cmd, Bundle args) {
        return null;
    }

    protected void sendTimeout(int cmd) {
        if (closed)
            return;

        if (listener == null)
            return;

        // Integer.MIN_VALUE is the no-command value, so it never produces a timeout event.
        if (cmd == Integer.MIN_VALUE)
            return;

        Bundle b = new Bundle();
        b.putInt("cmd", cmd);
        b.putBoolean("timeout", true);
        b.putInt("btVendor", vendorId);

        listener.onPoll(this, -36, b, null);
    }

    @Override
    public void setListener(int id, PollCallback l) {
        listener = l;
    }

    /** Сбрасывает таймаут команды cmd и, если arm, заводит его заново на 5 секунд */
    protected void scheduleTimeout(int cmd, boolean arm) {
        if (handler == null)
            return;

        // Any pending message for cmd is dropped first, so re-arming restarts the window: arming
        // cmd 7 at 0 s and again at 3 s leaves one message due at 8 s.
        handler.removeMessages(cmd);

        if (arm) {
            handler.sendEmptyMessageDelayed(cmd, 5000);
        }
    }


    protected void log(String mes) {
        Logger.log(tag, mes);
    }

    @Override
    public boolean write(byte[] val) {
        return val == null 
                ? false
                : write(val, val.length);
    }

    /**
     * Пишет первые cnt байт массива в поток и сообщает слушателю об успешной записи
     *
     * @param val Данные которые надо записать
     *
     * @param cnt Сколько байт записать
     *
     * @return Запись прошла успешно
     */
    @Override
    public boolean write(byte[] val, int cnt) {
        if (closed)
            return false;

        // Read once: release() on another thread drops the field.
        OutputStream out = output;
        if (out == null)
            return false;
        
        if (val == null)
            return false;
        
        // cnt of 0 is accepted: nothing is written, but the flush and the -37 event still happen.
        if (cnt < 0 || cnt > val.length)
            return false;
        
        boolean written = false;
        try {
            out.write(val, 0, cnt);
            out.flush();
            written = true;
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        
        // Without a listener the write result is returned as is; the -37 event is sent only after
        // a successful write.
        if (listener == null)
            return written;

        if (written == false)
            return false;

        Bundle b = new Bundle();
        b.putInt("count", cnt);
        // The whole array is stored under "data" even when cnt is smaller; "count" tells how many
        // bytes were written.
        b.putByteArray("data", val);
        listener.onPoll(this, -37, b, null);
        return written;
    }

    protected void dispatch(int what, Bundle args) {
        if (closed)
            return;

        if (listener != null) {
            listener.onPoll(this, what, args, null);
        }
    }

    @Override
    public boolean command(int cmd, Object arg) {
        // arg must be null or a Bundle; any other type makes the cast throw ClassCastException.
        return onCommand(cmd, ((Bundle) arg));
    }

    public boolean onCommand(int cmd, Bundle args) {
        return false;
    }

    @Override
    public void release() {
        if (closed)
            return;
        
        // Set before the fields are dropped, so a repeat release returns at once and later writes
        // fail on the closed check.
        closed = true;
        if (handler != null) {
            handler.recycle();
        }

        input = null;
        output = null;
        listener = null;
        tag = null;
        handler = null;
    }

    @Override
    public Bundle query(int cmd) {
        return handleCommand(cmd, null);
    }

    @Override
    public boolean execute(int cmd) {
        return onCommand(cmd, null);
    }
}
