/*
 * Wraps a transport with reference-counted linking, a send path that queues known codes until the
 * transport supports feature 6, and a readiness check over a fixed set of commands. Events from
 * the transport arrive through EventBridge into dispatch. Dispatch resets state on -30, flushes
 * the queue on -29, logs outgoing bytes on -37, and on -36 caches the bundle and counts it toward
 * readiness. Sent bundles are cached under type 1 and received ones under type 2, but only when
 * those types were among the cache slots given to the constructor. After recycle the public calls
 * no longer reach the transport.
 */
package app.hearing.channel;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import app.callback.PollCallback;
import app.codec.Recyclable;
import app.util.BaseUtil;
import app.util.TimeUtils;
import sdk.base.core.app.transport.Transport;

import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 传输通道
 */
public class TransChannel implements Recyclable {

    private PollCallback callback;
    private Listener listener;
    private BundleCache cache;
    /**
     * Keeps one slot per readiness command, null until the first bundle for that command arrives.
     */
    private SparseArray<Bundle> bundleSlots;
    private Transport link;
    private Queue<QueuedMessage> queue;
    private boolean closed, allReady;
    private int[] cmds;
    /**
     * Counts how many times the current transport has been linked, minus the times it has been
     * unlinked.
     */
    private int life;

    /**
     * Each readiness command also gets a queued message with no data, so it is sent once the queue
     * is flushed.
     */
    public TransChannel(int[] cacheSlots, int... cmds) {
        this.cache = new BundleCache(cacheSlots);
        this.bundleSlots = new SparseArray<>();
        this.queue = new LinkedBlockingQueue<>();
        this.callback = new EventBridge(this);
        this.cmds = cmds;

        QueuedMessage.MessageBuilder builder = new QueuedMessage.MessageBuilder();
        for (int key : this.cmds) {
            this.bundleSlots.put(key, null);
            this.queue.offer(builder
                    .setCode(key)
                    .setTimestamp(SystemClock.elapsedRealtime())
                    .build());
        }
    }

    private void storeBundle(int type, int key, Bundle value) {
        if (cache == null) return;
        cache.putBundle(type, key, value);
    }

    public Bundle getBundle(int type, int key) {
        return cache == null ? null : cache.getBundle(type, key);
    }

    public Bundle transact(int code, Bundle data) {
        if (closed || link == null)
            return null;

        return link.sendCommand(code, data);
    }

    public void setListener(Listener listener) {
        if (closed)
            return;

        this.listener = listener;
    }

    /**
     * 交易状态值
     */
    static final int STATE_SENT = 1;
    static final int STATE_RESERVED = 2;
    static final int STATE_QUEUED = 3;

    /**
     * Returns STATE_RESERVED when nothing was sent or queued. A known code goes straight out only
     * if feature 6 is supported, and otherwise it is queued, which itself needs feature 2. Other
     * codes go straight to dispatch. Only a successful send or queueing stores a deep copy in
     * cache type 1.
     */
    public int send(int code, Bundle params) {
        if (closed)
            return STATE_RESERVED;

        if (link == null)
            return STATE_RESERVED;

        int result = STATE_RESERVED;

        if (BaseUtil.isKnownCode(code)) {
            if (!canUse(6)) {
                if (enqueue(code, params)) {
                    result = STATE_QUEUED;
                }
            } else {
                if (link.dispatch(code, params)) {
                    result = STATE_SENT;
                }
            }
        } else {
            if (link.dispatch(code, params)) {
                result = STATE_SENT;
            }
        }

        if (result == STATE_SENT || result == STATE_QUEUED) {
            storeBundle(1, code, BaseUtil.deepCopyBundle(code, params));
        }

        return result;
    }

    @Override
    public void recycle() {
        if (closed)
            return;
        closed = true;

        if (queue != null)
            queue.clear();

        if (cache != null)
            cache.recycle();

        if (bundleSlots != null)
            bundleSlots.clear();

        if (link != null)
            link.removeCallback(callback);

        listener = null;
        callback = null;
        cmds = null;
        cache = null;
        link = null;
        queue = null;
        bundleSlots = null;
    }

    public boolean canUse(int feature) {
        return !closed && link != null && link.supports(feature);
    }

    public boolean isAllReady() {
        return allReady;
    }

    public int getLife() {
        return life;
    }

    /**
     * Clears the queue, the cached bundles and readiness whatever the state flag says. Only when
     * the flag is true are the readiness commands queued again, each with no data and timestamp 0.
     */
    private void onInit(Bundle params) {
        if (closed)
            return;

        if (params == null)
            return;

        boolean btFlag = params.getBoolean("state");
        log("init: btFlag=" + btFlag);
        clearQueue();
        clearBundles();

        allReady = false;
        for (int i = 0; i < bundleSlots.size(); i++)
            bundleSlots.put(bundleSlots.keyAt(i), null);

        if (!btFlag)
            return;

        QueuedMessage.MessageBuilder builder = new QueuedMessage.MessageBuilder();
        for (int cmd : cmds)
            queue.offer(builder.setCode(cmd).build());
    }

    /**
     * The message stays queued when dispatch fails, so a later flush retries it.
     */
    private void consume(QueuedMessage msg) {
        if (msg == null)
            return;

        if (closed)
            return;

        if (link == null)
            return;

        if (queue == null)
            return;

        if (!link.dispatch(msg.getCode(), msg.getData()))
            return;

        // QueuedMessage does not override equals, so remove matches this exact instance only.
        if (queue.remove(msg)) {
            long spent = SystemClock.elapsedRealtime() - msg.getTimestamp();
            log("consume: code=" + msg.getCode() + ", spent=" + spent);
        }
    }

    /**
     * Needs feature 2, and the caller's bundle is stored as given rather than copied.
     */
    private boolean enqueue(int cmd, Bundle params) {
        if (closed)
            return false;

        if (queue == null)
            return false;

        if (!canUse(2))
            return false;

        QueuedMessage msg = new QueuedMessage.MessageBuilder()
                .setCode(cmd)
                .setData(params)
                .setTimestamp(SystemClock.elapsedRealtime())
                .build();

        if (queue.offer(msg)) {
            log("enqueue: code=" + msg.getCode());
            return true;
        }

        return false;
    }

    /**
     * The channel ignores codes not listed here, and they only reach the listener.
     */
    final void dispatch(int what, Bundle params) {
        if (closed)
            return;

        if (what == -30) {
            onInit(params);
        }

        if (what == -29) {
            consumeQueue();
        }

        if (what == -37 && params != null) {
            byte[] bytes = params.getByteArray("data");
            // Bytes from offset 0 up to count are turned into spaced hex for the log only.
            int offset = 0, count = params.getInt("count");

            String txStr = BaseUtil.bytesToHexWithSeparator(
                    bytes, offset, count, " ");

            if (!TextUtils.isEmpty(txStr))
                log("handle: tx hex=" + txStr);
        }

        if (what == -36) {
            if (params == null)
                return;

            // A bundle is cached only when it carries a cmd value. Prepare still runs either way
            // and reads a missing cmd as 0.
            int cmd = params.getInt("cmd", Integer.MIN_VALUE);

            if (cmd != Integer.MIN_VALUE) {
                storeBundle(2, cmd,
                        BaseUtil.deepCopyBundle(cmd, params));
            }

            prepare(params);
        }
    }

    final void notifyListener(int what, Bundle params) {
        if (closed)
            return;

        if (listener != null)
            listener.onEvent(what, params);
    }

    /**
     * Returns the link count, or -1 when closed, -2 without a transport,
     * -3 when unlinking a transport that is not linked.
     */
    public int link(Transport transport, boolean allow) {
        // Example: linking transport T twice returns 1 then 2, and unlinking T twice returns 1
        // then 0, at which point the callback is removed and the link cleared. Linking a different
        // transport drops the old callback and restarts the count at 1. The finally block logs
        // life on every return, including the error returns.
        try {
            if (closed)
                return -1;

            if (transport == null)
                return -2;

            if (allow) {
                if (transport == link) {
                    return ++this.life;
                }

                if (null != link)
                    link.removeCallback(callback);

                this.life = 1;

                this.link = transport;
                this.link.addCallback(callback);
                return life;
            } else {
                if (transport == link) {
                    this.life--;

                    if (this.life < 1) {
                        this.life = 0;

                        this.link.removeCallback(callback);
                        this.link = null;
                    }

                    return life;
                } else {
                    return -3;
                }
            }
        } finally {
            log(new StringBuilder()
                    .append("link: life=")
                    .append(life)
                    .toString());
        }
    }

    private void clearBundles() {
        if (cache == null) return;
        cache.clearAll();
    }

    private void clearQueue() {
        if (closed)
            return;

        log("clearQueue");
        if (queue != null) queue.clear();
    }

    /**
     * Only the first bundle for each readiness command is kept, until onInit clears the slots.
     * When the last empty slot fills, allReady turns true and the listener gets -32, before it
     * hears the -36 that caused it. With no readiness commands nothing is ever stored here, so
     * allReady stays false.
     */
    private void prepare(Bundle params) {
        if (closed)
            return;

        if (params == null)
            return;

        int type = params.getInt("cmd");
        if (bundleSlots.indexOfKey(type) < 0)
            return;

        if (bundleSlots.get(type) != null)
            return;

        log("prepare: cmd=" + type);

        bundleSlots.put(type, BaseUtil.deepCopyBundle(type, params));

        boolean how = true;
        for (int i = 0; i < bundleSlots.size(); i++) {
            if (bundleSlots.valueAt(i) == null) {
                how = false;
                break;
            }
        }

        allReady = how;
        log("prepare: how=" + how);
        if (allReady) notifyListener(-32, null);
    }

    private void log(String msg) {
        if (msg != null) Log.d(TAG, msg);
    }

    /**
     * Loops over a snapshot so that consume can remove messages from the live queue meanwhile.
     * Feature 6 is checked again before each message, so a flush stops sending once support is
     * lost.
     */
    private void consumeQueue() {
        if (closed)
            return;

        if (link == null)
            return;

        if (null == queue)
            return;

        if (queue.isEmpty())
            return;

        if (!canUse(6))
            return;

        log("consumeQueue: BEGIN");

        ArrayList<QueuedMessage> list = new ArrayList<>(queue);
        for (int i = 0; i < list.size(); i++) {
            QueuedMessage msg = list.get(i);

            if (closed || msg == null)
                break;

            if (canUse(6))
                consume(msg);
        }

        log("consumeQueue: END");
    }

    /**
     * Receives every polled event after the channel has handled it, plus -32 once all readiness
     * commands have arrived.
     */
    public interface Listener {

        void onEvent(int what, Bundle params);
    }

    /**
     * Represents a pending send: its code, its data bundle, and the elapsed-realtime time it was
     * queued, which consume uses to log how long it waited.
     */
    private static class QueuedMessage implements Recyclable {

        private int code;
        private Bundle data;
        private long timestamp;

        private Bundle getData() {
            return data;
        }

        private int getCode() {
            return code;
        }

        private long getTimestamp() {
            return timestamp;
        }

        @Override
        public void recycle() {
            data = null;
        }

        @Override
        public String toString() {
            return "code=" + code +
                    "\ntimestamp=" + TimeUtils.toCalendar(timestamp);
        }

        /**
         * Each build makes a new message, so one builder can be reused in a loop, but any field
         * left unset keeps its earlier value.
         */
        private static class MessageBuilder {

            private int code;
            private Bundle data;
            private long timestamp;

            private MessageBuilder setCode(int code) {
                this.code = code;
                return this;
            }

            private MessageBuilder setTimestamp(long timestamp) {
                this.timestamp = timestamp;
                return this;
            }

            private MessageBuilder setData(Bundle data) {
                this.data = data;
                return this;
            }

            private QueuedMessage build() {
                QueuedMessage msg = new QueuedMessage();
                msg.code = this.code;
                msg.data = this.data;
                msg.timestamp = this.timestamp;
                return msg;
            }
        }
    }

    private static final String TAG = "Trans-Channel";
}
