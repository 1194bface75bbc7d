/*
 * Keeps one serial (RFCOMM) link to a paired audio device, picks the vendor protocol that talks
 * over it, and passes the device's events and an authorisation flow to a single PollCallback
 * listener. execute(4) starts a worker thread running workLoop, asks for A2DP and headset profile
 * proxies and registers a broadcast receiver. An A2DP connect event or execute(19) leads to
 * onDeviceSelected, which wakes the worker. The worker then links by UUID, identifies the vendor
 * channel and feeds socket bytes into it until the stream ends or a stop clears running. running,
 * device, the streams, protocol and connectType are shared between the worker, the main-thread
 * handler and the broadcast callbacks.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.widget.Toast;

import app.codec.Recyclable;
import app.auth.AuthCache;
import app.auth.AuthManager;
import app.callback.PollCallback;
import bluetooth.transport.Channel;
import bluetooth.transport.HciCodec;
import app.hear.sdk.core.channel.Reporter;
import app.hear.sdk.core.channel.TransportControl;
import bluetooth.transport.WakeTransport;
import app.peq.packet.LinkFactory;
import app.peq.packet.PacketCodec;
import app.lorvevel.packet.ChannelFactory;
import app.bluetooth.csr.CsrTransport;
import app.equalizer.raw.MchpTransport;
import app.poll.MainThreadHandler;
import app.poll.PollThread;
import app.util.AuthUtils;
import app.util.BaseUtil;
import app.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

/**
 * 综合控制器
 */
public class BluetoothController implements TransportControl, Recyclable {

    // [关键] 定义 SPP 的 UUID
    private static final UUID gaiaUuid = UUID.fromString("00001107-D102-11E1-9B23-00025B00A5A5");
    /**
     * Candidate UUID for vendors 1 and 2; getSppUuids adds it at most once even when both vendors
     * are enabled.
     */
    private static final UUID commonUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Tried only when supportBtVendor holds 3; a link made on it makes sortVendorList require
     * vendor 3 and sort with ProfileThreeFirstComparator.
     */
    static final UUID lorvevelUuid152x = UUID.fromString("00000000-0000-0000-0099-aabbccddeeff");
    /**
     * Tried only when supportBtVendor holds 4; a link made on it makes sortVendorList require
     * vendor 4 and sort with ProfileFourFirstComparator.
     */
    static final UUID lorvevelUuid153x = UUID.fromString("00554841-6972-6F68-6153-505031353339");

    /**
     * The worker waits on this monitor in waitSignal, and notifySignal notifies it when a device
     * is selected, a stop is requested or the controller is recycled.
     */
    private final Object sppSignal = new Object();
    private final Object monitor = new Object();
    /**
     * Vendor channel chosen by identifyDevice for the current link; it receives bytes on the
     * worker thread and is written by acceptBytes, handleCommand and acceptFlag on caller threads.
     */
    private Channel protocol = null;
    /**
     * True only while the worker is inside waitSignal's synchronized block; a second call made
     * meanwhile returns at once.
     */
    private boolean waiting;
    /**
     * The streams and socket are stored by linkDevice only after a connect succeeds, and
     * closeStreams sets back to null each one it closed.
     */
    private InputStream inputStream = null;
    private OutputStream outputStream = null;

    private Context appContext;

    /**
     * Profile proxy requested in execute(4); it stays null until the proxy arrives and again after
     * execute(3) or recycle, and onProfileChange returns early while it is null.
     */
    BluetoothA2dp a2dpProfile = null;
    private BluetoothAdapter adapter;
    private BluetoothSocket socket = null;
    private BluetoothDevice device = null;
    /**
     * ResultForwarder set as listener (-1) on every channel that identifyDevice keeps.
     */
    private PollCallback callbackHandler;
    BluetoothHeadset headsetProfile = null;
    // 授权、蓝牙SPP状态变化、蓝牙数据透传回调
    private PollCallback listener = null;
    private BroadcastReceiver receiver;
    private Thread workThread;

    private MainThreadHandler workHandler;
    private PollThread vendorBridge;
    /**
     * Default vendor ids 1 to 4. The constructor stores this same list object in config under
     * supportBtVendor, so clearing it in recycle empties that option too.
     */
    private ArrayList<Integer> vendorList;
    /**
     * Options read through getConfig with per-call defaults; execute(4) merges the caller's bundle
     * into it, overriding the constructor defaults.
     */
    private Bundle config;
    private Toast toast = null;
    // 授权数据
    Bundle authData = null;
    private AuthManager licenseStore;
    AuthCache authStore;
    // SPP-UUID
    private UUID currentUuid = null;
    // 已连接设备地址
    String address = null;

    /**
     * 2 means idle and 1 means a device has been selected. setState reports whether the value
     * changed, so onDeviceSelected and stopWork(2) act only on a real transition.
     */
    private int controllerState = 2;

    // 当前连接设备类型
    int connectType = Integer.MIN_VALUE;

    // SPP 连接方式
    private int retryMode = 1;

    // 授权和授权功能支持
    int authFuncState = 0;
    /**
     * 0 reads the licence from the device (flag -7, answered through onLicenseData); 1 builds
     * authData from authStore and requests the licence directly.
     */
    int authMode = 1;
    int authType = 0;
    /**
     * Latest bundle for each command id seen by dispatchCommand; execute(28) returns it, and every
     * connection-state change clears it so values from an earlier device are not returned.
     */
    private SparseArray<Bundle> cmdCache;
    private Reporter reporter;

    /**
     * Once set by recycle, most entry points return at once and workLoop stops looping.
     */
    boolean recycled = false;
    /**
     * True from onDeviceSelected until a stop, recycle or end of stream; linkDevice,
     * identifyDevice, readLoop and isAble(2) all check it.
     */
    private boolean running = false;
    // 授权数据请求标识
    boolean licenseRequested = false;
    /**
     * Set when action -2147483446 arrives with authCode 0; after that, execute(-2147483645) in
     * authMode 1 skips requestLicense.
     */
    boolean authDone;
    /**
     * Last boolean carried by command -14; isAble(5) returns it.
     */
    private boolean remoteFlag;



    /**
     * Returns false when nothing changes; for example, a second onDeviceSelected while the state
     * is already 1 is ignored.
     */
    private boolean setState(int state) {
        if (state == controllerState) return false;
        controllerState = state;
        return true;
    }
    /**
     * Reads option name from config through BaseUtil.getBundleValue, with def as the fallback.
     */
    final <T> T getConfig(String name, T def) {
        return BaseUtil.getBundleValue(config, name, def);
    }
    /**
     * Orders the vendor ids to probe for the UUID the link used. The configured list is copied, so
     * sorting never reorders the list held in config. A gaia link needs vendor 1, the 152x UUID
     * needs 3 and the 153x UUID needs 4, or null is returned and identification fails. Any other
     * UUID, such as commonUuid, gets the copy in its configured order. A null UUID also gives
     * null.
     */
    private ArrayList<Integer> sortVendorList(UUID uuid) {
        if (uuid == null) return null;
        log("sortVendor: uuid=" + uuid);
        ArrayList<Integer> p = getConfig("supportBtVendor", vendorList);
        ArrayList<Integer> vls = new ArrayList<>(p == null ? vendorList : p);
        if (gaiaUuid.equals(uuid)) {
            if (!vls.contains(1)) {
                log("sortVendor: not contains CSR");
                return null;
            }
            // Each comparator is given this controller, so its order can depend on controller
            // state.
            Collections.sort(vls, new HeadsetFirstComparator(this));
        }
        if (lorvevelUuid152x.equals(uuid)) {
            if (!vls.contains(3)) {
                log("sortVendor: not contains Lorvevel-152x");
                return null;
            }
            Collections.sort(vls, new ProfileThreeFirstComparator(this));
        }
        if (lorvevelUuid153x.equals(uuid)) {
            if (!vls.contains(4)) {
                log("sortVendor: not contains Lorvevel-153x");
                return null;
            }
            Collections.sort(vls, new ProfileFourFirstComparator(this));
        }
        return vls;
    }


    /**
     * 构造初始化
     */
    public BluetoothController(Context context) {
        // Wires the helpers' callbacks back into this controller and sets default options; nothing
        // connects until execute(4).
        log("Construct: BEGIN");
        this.cmdCache = new SparseArray<>();
        this.appContext = context.getApplicationContext();
        this.adapter = BluetoothAdapter.getDefaultAdapter();

        this.callbackHandler = new ResultForwarder(this);

        this.licenseStore = new AuthManager();
        this.licenseStore.setListener(new AuthBundleListener(this));
        this.authStore = new AuthCache(this.appContext);
        this.workHandler = new MainThreadHandler();
        this.workHandler.setListener(new MessageForwarder(this));
        this.vendorBridge = new PollThread();
        this.vendorBridge.setCallback(new CommandCallback(this));
        this.vendorList = new ArrayList<>();
        this.vendorList.add(Integer.valueOf(1));
        this.vendorList.add(Integer.valueOf(2));
        this.vendorList.add(Integer.valueOf(3));
        this.vendorList.add(Integer.valueOf(4));

        this.config = new Bundle();
        // Defaults are auth on, auto-linking on A2DP connect on, and the wake-channel fallback
        // off.
        this.config.putBoolean("isEnableAuth", true);
        this.config.putBoolean("isEnableAutoLinkBtSpp", true);
        this.config.putBoolean("isEnableBtVendorWakeWithAuth", false);
        this.config.putIntegerArrayList("supportBtVendor", this.vendorList);

        this.reporter = new Reporter(this.appContext);
        this.reporter.setListener(new ProbeCallback(this));
        log("Construct: END");
    }

    /**
     * Hands an event to the auth flow on the main-thread handler. For -36 device commands there is
     * a filter: on the wake channel (type 5) only cmd -15 passes, and on other types with auth
     * enabled only -7 and -6 pass. With auth disabled every -36 passes, and all other actions are
     * posted unless recycled.
     */
    private void postEvent(int action, int cmd, Bundle data) {
        if (this.recycled) return;
        if (action == -36) {
            if (this.connectType == 5) {
                if (cmd != -15) return;
            } else if (this.getConfig("isEnableAuth", true)) {
                if (cmd != -7 && cmd != -6) return;
            }
        }
        this.workHandler.post(new AuthFlowTask(this, action, data));
    }
    /*
     * 处理 A2DP 连接状态变化
     */
    final void onProfileIntent(int profile, Intent intent) {
        // Only A2DP state changes drive the link; headset events are logged and then dropped at
        // the doFlag check.
        boolean doFlag = (profile == BluetoothProfile.A2DP);
        if (profile == BluetoothProfile.HEADSET) doFlag = false;
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, Integer.MIN_VALUE);
        log("onProfile: profile=" + profile + ", doFlag=" + doFlag + ", state=" + state);
        if (!doFlag) return;
        // Disconnecting drops the serial link at once but does not report connection loss; that is
        // left to the disconnected state.
        if (state == BluetoothProfile.STATE_DISCONNECTING) {
            log("onProfile: disconnecting");
            disconnect();
        }
        // Clears device before reporting, so notifyState and isAble see no device. The second
        // disconnect returns early in stopWork(2) when the state is already 2.
        if (state == BluetoothProfile.STATE_DISCONNECTED) {
            log("onProfile: disconnected");
            this.device = null;
            onConnectionState(false);
            disconnect();
        }
        if (state == BluetoothProfile.STATE_CONNECTING) {
            log("onProfile: connecting");
        }
        // Reports the connection and, when auto-linking is enabled, starts a link to the device
        // that connected.
        if (state == BluetoothProfile.STATE_CONNECTED) {
            log("onProfile: connected");
            onConnectionState(true);
            if (this.getConfig("isEnableAutoLinkBtSpp", true)) {
                this.checkDeviceUuids(device);
            }
        }
    }
    /*
     * profile 代理连接后，按当前已连接设备的状态处理，可延迟重试
     */
    final void onProfileChange(int profile, boolean deal) {
        if (this.recycled) return;
        log("onProfile: profile=" + profile);
        if (deal && this.retryMode == 2) {
            log("onProfile: delay(4000ms) connect SPP");
            this.workHandler.sendMessageDelayed(Message.obtain(this.workHandler, 1, profile, 0), 4000);
            return;
        }
        boolean isA2dp = (profile == BluetoothProfile.A2DP);
        if (profile == BluetoothProfile.HEADSET) isA2dp = false;
        BluetoothProfile p = null;
        if (profile == BluetoothProfile.A2DP) p = this.a2dpProfile;
        if (profile == BluetoothProfile.HEADSET) p = this.headsetProfile;
        if (p == null) return;
        BluetoothDevice device = null;
        // Keeps the last connected device in the list, or null when the list is empty.
        for (BluetoothDevice dev : p.getConnectedDevices()) device = dev;
        if (profile == BluetoothProfile.A2DP) {
            boolean playing = this.a2dpProfile.isA2dpPlaying(device);
            log("onProfile: a2dpPlaying=" + playing);
        }
        if (profile == BluetoothProfile.HEADSET) {
            boolean audioConnect = this.headsetProfile.isAudioConnected(device);
            log("onProfile: scoConn=" + audioConnect);
        }
        if (!isA2dp) return;
        int state = p.getConnectionState(device);
        log("onProfile: device=" + device + ", state=" + state);
        // Synthetic intent with only the state and device extras that onProfileIntent reads.
        Intent intent = new Intent();
        intent.putExtra(BluetoothProfile.EXTRA_STATE, state);
        intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
        this.onProfileIntent(profile, intent);
    }
    /*
     * 打印设备支持的 UUID，并开始连接设备
     */
    private void checkDeviceUuids(BluetoothDevice device) {
        if (device == null) return;
        ParcelUuid[] uuids = device.getUuids();
        if (uuids != null) {
            for (ParcelUuid parcelUuid : uuids) {
                if (parcelUuid == null) continue;
                UUID uuid = parcelUuid.getUuid();
                if (uuid == null) continue;
                log("callOn: UUID=" + uuid);
                if (gaiaUuid.equals(uuid)) log("callOn: uuid = gaia");
                if (commonUuid.equals(uuid)) log("callOn: uuid = common");
                if (lorvevelUuid152x.equals(uuid)) log("callOn: uuid = lorvevel-152x");
                if (lorvevelUuid153x.equals(uuid)) log("callOn: uuid = lorvevel-153x");
            }
        }
        this.onDeviceSelected(device);
    }
    /*
     * 处理蓝牙适配器状态变化
     */
    final void onAdapterIntent(Intent intent) {
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
        // The link is dropped as soon as turning off begins, and connection loss is reported once
        // the adapter is off.
        if (BluetoothAdapter.STATE_TURNING_OFF == state) {
            log("onAdapter: STATE_TURNING_OFF");
            this.device = null;
            this.disconnect();
        }
        if (BluetoothAdapter.STATE_OFF == state) {
            log("onAdapter: STATE_OFF");
            this.onConnectionState(false);
        }
        if (BluetoothAdapter.STATE_TURNING_ON == state) {
            log("onAdapter: STATE_TURNING_ON");
        }
        if (BluetoothAdapter.STATE_ON == state) {
            log("onAdapter: STATE_ON");
        }
    }

    /**
     * 处理授权信息参数的请求
     */
    final void onAuthRequest(Bundle args) {
        // Only action -7 is acted on; it is posted as an AuthResultTask on the main-thread
        // handler.
        if (this.recycled) return;
        int action = args.getInt("action", Integer.MIN_VALUE);
        if (action != -7) return;
        this.workHandler.post(new AuthResultTask(this, args));
    }

    /**
     * 主线程消息回调
     */
    final void onHandlerMessage(Message msg) {
        if (this.recycled) return;
        // what 1 is the delayed retry queued by onProfileChange; deal false here stops it from
        // delaying again.
        if (msg.what == 0x1) {
            this.onProfileChange(msg.arg1, false);
        }
    }

    /**
     * 处理蓝牙连接状态变化
     */
    private void onConnectionState(boolean state) {
        if (this.cmdCache != null) {
            this.cmdCache.clear();
        }
        Bundle args = new Bundle();
        args.putBoolean("state", state);
        this.postEvent(-30, Integer.MIN_VALUE, args);
        this.notifyListener(-30, args);
        if (this.reporter != null) {
            this.reporter.setEnabled(state);
        }
    }

    /**
     * Blocks until thread ends; returns false for null or when interrupted. execute(3) uses that
     * false to keep its reference to the worker.
     */
    private boolean joinThread(Thread thread) {
        if (thread == null) return false;
        try {
            log("join: _thread.join() BEGIN");
            thread.join();
            log("join: _thread.join() END");
            return true;
        } catch (InterruptedException e) {
            log("join: _thread.join() EXCEPTION");
            e.printStackTrace();
            return false;
        } finally {
            log("join: _thread.join() EXIT");
        }
    }


    /**
     * 处理耳机厂商事件中的电池等级
     */
    final void onHeadsetVendorEvent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras == null) return;
        Object obj = extras.get("android.bluetooth.headset.extra.VENDOR_SPECIFIC_HEADSET_EVENT_ARGS");
        if (obj == null) return;
        Object[] arr = (Object[]) obj;
        if ("BATTERY".equals(arr[0])) {
            if (arr.length < 2) return;
            // For an Integer argument, hashCode is the value itself.
            int level = arr[1].hashCode();
            if (0 <= level && level <= 9) {
                Bundle args = new Bundle();
                args.putInt("btVendor", 2);
                args.putInt("cmd", -10);
                args.putIntArray("data", new int[]{level + 1, 10});
                this.dispatchCommand(-36, args);
            }
        }
    }
    /*
     * 处理设备返回的授权数据
     */
    final void onLicenseData(Bundle args) {
        if (this.authMode != 0) return;

        String data = args.getString("data");
        if (TextUtils.isEmpty(data)) {
            data = args.getString("license");
        }
        if (TextUtils.isEmpty(data)) return;
        this.authData = this.authStore.get(this.address, this.authType);
        if (this.authData == null) {
            this.authData = new Bundle();
        }
        boolean sameFlag = data.equals(this.authData.getString("license"));
        int type = this.connectType;
        this.authData.putString("mac", this.address);
        this.authData.putString("license", data);
        this.authData.putInt("authType", this.authType);
        this.authData.putBoolean("previousHasAuth", sameFlag);
        this.authData.putString("id", this.appContext.getPackageName());

        if (type == 1) {
            boolean bl = this.acceptFlag(-6);
            if (!bl) this.showToast(ResourceIds.prompt_request_info_fail);
        }
        if (type == 2) {
            String[] keys = new String[]{"fk1", "fk2"};
            for (String key : keys) {
                if (args.containsKey(key)) {
                    this.authData.putInt(key, args.getInt(key));
                }
            }
            this.requestLicense();
        }
        if (type == 5) {
            this.requestLicense();
        }
    }

    /**
     * 清除缓存的授权记录
     */
    private void saveAuthRecord(String mac) {
        if (TextUtils.isEmpty(mac)) return;
        if (this.authStore != null) {
            this.authStore.remove2(mac, this.authType);
        }
    }

    /**
     * 连接设备的SPP UUID
     */
    private boolean linkDevice(BluetoothDevice device) {
        if (!this.running) return false;
        if (device == null) return false;
        ArrayList<UUID> uls = this.getSppUuids(device);
        if (uls == null) return false;
        for (int i = 0; i < uls.size(); i++) {
            log("link: uls[" + i + "]=" + uls.get(i));
        }
        log("link: ensure close BEGIN");
        // Drops streams left from an earlier link before sockets are created again.
        this.closeStreams();
        log("link: ensure close END");
        boolean how = false;
        InputStream in = null;
        OutputStream out = null;
        BluetoothSocket socket = null;
        // Reset so that identifyDevice sees null, and fails, unless a connect below succeeds.
        this.currentUuid = null;
        // 开启循环
        for (UUID uuid : uls) {
            if (!this.running) break;
            if (this.adapter.isDiscovering()) this.adapter.cancelDiscovery();
            try {
                // 使用选定的UUID连接设备
                socket = device.createRfcommSocketToServiceRecord(uuid);
                socket.connect();
                in = socket.getInputStream();
                out = socket.getOutputStream();
                how = true;
                this.currentUuid = uuid;
                break;
            } catch (IOException e) {
                e.printStackTrace();
                boolean close = BaseUtil.closeQuietly(socket);
                log("link: close socket=" + close);
            }
        }
        log("link: how=" + how);
        if (how) {
            this.socket = socket;
            this.outputStream = out;
            this.inputStream = in;
        }
        return how;
    }

    /**
     * 分发控制
     */
    final void dispatchCommand(int action, Bundle args) {
        if (this.recycled) return;
        if (action != -36) {
            this.notifyListener(action, args);
            return;
        }

        if (args == null) return;
        // A bundle without "cmd" reads as 0, so it is cached under key 0.
        int cmd = args.getInt("cmd");
        if (this.cmdCache != null && cmd != Integer.MIN_VALUE) {
            this.cmdCache.put(cmd, args);
        }
        if (this.reporter != null) {
            this.reporter.report(cmd, args);
        }
        this.postEvent(action, cmd, args);
        if (cmd == -14) {
            this.remoteFlag = args.getBoolean("data");
            this.notifyListener(-33, args);
            return;
        }
        if (cmd == -10) {
            int level = Integer.MIN_VALUE;
            if (this.connectType == 1) {
                // Type 1 maps 3200..4200 linearly to 0..100 after clamping, so a raw 3700 gives
                // (3700 - 3200) / 1000 * 100 = 50.
                float raw = args.getInt("data");
                float num = Math.max(3200.0F, Math.min(4200.0F, raw));
                level = (int) ((num - 3200.0F) / 1000.0F * 100.0F);
            }
            if (this.connectType == 2) {
                int[] arr = args.getIntArray("data");
                if (arr == null) {
                    level = 0;
                } else {
                    // Float division, so {7, 10} gives 70; a missing array gives 0.
                    level = (int) ((float) arr[0] / arr[1] * 100.0F);
                }
            }
            if (this.connectType == 3 || this.connectType == 4) {
                level = args.getInt("data");
            }
            // Types 3 and 4 already report a percentage; any other connectType leaves
            // Integer.MIN_VALUE, which this clamp turns into 0.
            level = Math.max(0, Math.min(100, level));
            args.putInt("data", level);
        }
        this.notifyListener(action, args);
    }

    /**
     * Accepted only in the idle state 2; it moves to state 1, records the device and wakes the
     * worker, which does the connecting.
     */
    private void onDeviceSelected(BluetoothDevice device) {
        if (device == null) return;
        if (!this.setState(1)) return;
        log("on: exec");
        this.device = device;
        this.running = true;
        this.notifySignal();
    }

    /**
     * Builds the candidate UUIDs from supportBtVendor. Vendor 1 adds gaia and common, vendor 2
     * adds common if it is still missing, and vendors 3 and 4 add their own UUIDs. The list is
     * then sorted with UuidOrderComparator. With no known vendors the list is empty, and
     * linkDevice's loop makes no attempt.
     */
    private ArrayList<UUID> getSppUuids(BluetoothDevice device) {
        ArrayList<UUID> ils = new ArrayList<>();
        ArrayList<Integer> vendors = this.getConfig("supportBtVendor", this.vendorList);
        if (vendors.contains(1)) {
            ils.add(gaiaUuid);
            ils.add(commonUuid);
        }
        if (vendors.contains(2)) {
            if (!ils.contains(commonUuid)) {
                ils.add(commonUuid);
            }
        }
        if (vendors.contains(3)) {
            ils.add(lorvevelUuid152x);
        }
        if (vendors.contains(4)) {
            ils.add(lorvevelUuid153x);
        }
        Collections.sort(ils, new UuidOrderComparator(this));
        return ils;
    }

    /**
     * Reads listener into a local once, so a concurrent setListener(null) after the check cannot
     * cause a null call.
     */
    final void notifyListener(int action, Bundle args) {
        if (this.recycled) return;
        PollCallback cb = this.listener;
        if (cb != null) cb.onPoll(this, action, args, null);
    }

    /**
     * Maps a vendor id to a Channel over the current streams, so it must run after linkDevice has
     * stored them; unknown ids and a recycled controller give null.
     */
    private Channel createProtocol(int btVendor) {
        if (this.recycled) return null;
        if (btVendor == 5) {
            return new WakeTransport(this.inputStream, this.outputStream);
        }
        if (btVendor == 1) {
            return new CsrTransport(this.inputStream, this.outputStream);
        }
        if (btVendor == 2) {
            return new MchpTransport(this.inputStream, this.outputStream);
        }
        if (btVendor == 3) {
            return new LinkFactory().createLink(this.appContext, this.inputStream, this.outputStream);
        }
        if (btVendor == 4) {
            return new ChannelFactory().createChannel(this.appContext, this.inputStream, this.outputStream);
        }
        return null;
    }

    private void disconnect() {
        this.stopWork(2);
    }

    /**
     * how 2 is a normal stop: it clears running and goes on only when the state really changes to
     * 2. Other values (1 from recycle, 3 from workLoop) always tear down without touching running
     * or the state. When no socket is held it returns after releasing the channel, and no state-0
     * event is sent.
     */
    private void stopWork(int how) {
        if (how == 2) {
            this.running = false;
            if (!this.setState(2)) return;
        }
        log("off: exec what=" + how);
        if (this.vendorBridge != null) this.vendorBridge.stopPolling();
        if (this.protocol != null) {
            this.protocol.query(3);
            this.protocol.release();
        }
        if (this.socket == null) {
            log("off: _socket Null !");
            return;
        }
        this.connectType = Integer.MIN_VALUE;
        this.protocol = null;
        boolean close = this.closeStreams();
        log("off: isSocketClosed=" + close);
        // notifyState(0) also clears address, since an address is kept only for state 2.
        this.notifyState(0);
    }

    /**
     * 授权结果处理
     */
    final void onAuthResult(int action) {
        if (!this.getConfig("isEnableAuth", true)) {
            return;
        }
        Bundle args = this.authData;
        if (args == null) {
            args = new Bundle();
        }

        boolean previousHasAuth = args.getBoolean("previousHasAuth");
        int authCode = args.getInt("authCode", Integer.MIN_VALUE);
        int func = this.authMode == 0 ? AuthUtils.checkAuthFlags(this.connectType, args) : args.getInt("authFunc");
        log("onAuth: authFunc=" + func);
        // Success stores the record and sets authDone; any other authCode removes the cached
        // record and clears the flags.
        if (action == -2147483446) {
            if (authCode == 0) {
                this.authDone = true;
                this.authStore.put(args, this.authType);
            } else {
                this.saveAuthRecord(this.address);
                func = 0;
            }
        }
        if (action == -25) {
            this.saveAuthRecord(this.address);
            func = 0;
        }
        if (action == -22) {
            func = 0;
        }
        if (action == -24) {
            func = 0;
        }
        if (action == -23 && authCode != 0) {
            func = 0;
        }
        if (action == -26 && !previousHasAuth) {
            func = 0;
        }
        if (action == -27 && !previousHasAuth) {
            func = 0;
        }
        this.authFuncState = func;
        log("onAuth: _authFunc=" + this.authFuncState);
        args.putInt("action", action);
        args.putInt("authFunc", func);
        this.notifyListener(-35, args);
    }

    /**
     * Closes input, output and socket in turn and sets to null each one that closed or was already
     * null; a reference whose close failed is kept. Returns whether the socket is gone.
     */
    private boolean closeStreams() {
        boolean in = false;
        if (this.inputStream == null || BaseUtil.closeQuietly(this.inputStream)) in = true;
        log("close: _in=" + in);
        boolean out = false;
        if (this.outputStream == null || BaseUtil.closeQuietly(this.outputStream)) out = true;
        log("close: _out=" + out);
        boolean sock = false;
        if (this.socket == null || BaseUtil.closeQuietly(this.socket)) sock = true;
        log("close: _socket=" + sock);
        if (in) this.inputStream = null;
        if (out) this.outputStream = null;
        if (sock) this.socket = null;
        return sock;
    }

    private void cancelToast() {
        if (this.toast == null) return;
        this.toast.cancel();
        this.toast = null;
    }

    /**
     * Sends a link-state event: 0 after teardown, 1 before a link attempt, 2 once the channel is
     * listening. The address and the A2DP and SCO audio flags are filled only for state 2 with a
     * known device; otherwise the address is cleared.
     */
    private void notifyState(int state) {
        boolean audioConn = false;
        boolean flag = this.device != null && (state == 2);
        this.address = flag ? this.device.getAddress() : null;
        boolean a2dpPlaying = false;
        if (flag) {
            if (this.a2dpProfile != null && this.a2dpProfile.isA2dpPlaying(this.device)) {
                a2dpPlaying = true;
            }
            if (this.headsetProfile != null && this.headsetProfile.isAudioConnected(this.device)) {
                audioConn = true;
            }
            log("onSpp: a2dpPlaying=" + a2dpPlaying + ", audioConnected=" + audioConn);
        }
        Bundle bundle = new Bundle();
        bundle.putInt("state", state);
        bundle.putString("mac", this.address);
        bundle.putBoolean("a2dpPlaying", a2dpPlaying);
        bundle.putBoolean("scoAudioConnected", audioConn);
        this.postEvent(-34, Integer.MIN_VALUE, bundle);
        this.notifyListener(-34, bundle);
        if (this.reporter != null) {
            this.reporter.reportState(state);
        }
    }

    /**
     * 请求授权信息
     */
    final void requestLicense() {
        // Read once: the -30 reset on the main thread may clear the field meanwhile.
        Bundle data = this.authData;
        if (data == null) return;
        // Offline, the result is reported at once: -23 when a licence was held before, else -24.
        // onAuthResult then always clears the flags for -24, and for -23 only when authCode is
        // non-zero.
        boolean previousHasAuth = data.getBoolean("previousHasAuth");
        if (!BaseUtil.isNetworkConnected(this.appContext)) {
            this.onAuthResult(previousHasAuth ? -23 : -24);
            return;
        }
        if (this.licenseStore != null) {
            this.licenseStore.perform(4, data);
        }
    }

    /**
     * Sends -31 with the identified vendor id, or Integer.MIN_VALUE when identification failed.
     */
    private void notifyStatus(int status) {
        Bundle bundle = new Bundle();
        bundle.putInt("data", status);
        this.notifyListener(-31, bundle);
        if (this.reporter != null) {
            this.reporter.reportStatus(status);
        }
    }

    final void showToast(int resId) {
        // Cancels the previous toast first, so at most one of these toasts is showing.
        this.cancelToast();
        this.toast = Toast.makeText(this.appContext, resId, Toast.LENGTH_SHORT);
        this.toast.setGravity(Gravity.CENTER, 0, 0);
        if (this.toast != null) this.toast.show();
    }

    /**
     * 识别设备
     */
    private boolean identifyDevice() {
        if (!this.running) return false;
        if (this.protocol != null) this.protocol.release();
        this.protocol = null;
        this.connectType = Integer.MIN_VALUE;

        ArrayList<Integer> vendors = this.sortVendorList(this.currentUuid);
        if (vendors == null) return false;
        for (int idx = 0; idx < vendors.size(); idx++) {
            int type = vendors.get(idx);
            log("identify: vls[" + idx + "]=" + type);
        }
        Channel channel = null;
        ArrayList<Bundle> blns = null;
        int btVendor = Integer.MIN_VALUE;
        for (int type : vendors) {
            channel = this.createProtocol(type);
            if (channel == null) continue;
            if (type == 3) {
                // receive sticky packet
                HciCodec codec = new HciCodec(this.inputStream);
                log("identify: try receive 152x sticky packet BEGIN");
                byte[] buffer = codec.readPacket(500);
                codec.close();
                log("identify: try receive 152x sticky packet END");
                String hex = BaseUtil.bytesToHexSeparated(buffer, " ");
                log("identify: try receive 152x sticky packet=" + hex);
                if (buffer != null) {
                    blns = PacketCodec.parseBundles(buffer, 0, buffer.length);
                }
                boolean emptyFlag = (blns == null || blns.isEmpty());
                boolean vendorEvent = false;
                if (emptyFlag) {
                    if (buffer != null && buffer.length >= 3) {
                        if (buffer[0] == 4 && buffer[1] == -1) {
                            vendorEvent = true;
                        }
                    }
                }
                if (!emptyFlag || vendorEvent) {
                    btVendor = 3;
                    break;
                }
            } else {
                Bundle bundle = channel.query(12);
                if (bundle != null) {
                    btVendor = bundle.getInt("data", btVendor);
                }
                // A missing reply or a reply without "data" leaves btVendor at Integer.MIN_VALUE,
                // so the next vendor is tried.
                if (btVendor != Integer.MIN_VALUE) break;
            }
            channel.release();
            channel = null;
        }
        boolean enableVendor = this.getConfig("isEnableBtVendorWakeWithAuth", false);
        // The wake channel is the fallback only when no probe matched and the option is on; type 5
        // then limits postEvent to cmd -15.
        if (channel == null && enableVendor) {
            channel = this.createProtocol(5);
            btVendor = 5;
        }
        this.protocol = channel;
        this.connectType = btVendor;
        if (channel == null) {
            this.notifyStatus(Integer.MIN_VALUE);
            return false;
        }

        this.protocol.setListener(-1, this.callbackHandler);
        this.notifyStatus(btVendor);

        if (blns != null) {
            for (Bundle bundle : blns) {
                if (bundle == null) continue;
                int cmd = bundle.getInt("cmd", Integer.MIN_VALUE);
                if (cmd == -14) {
                    Runnable run = new CommandTask(this, bundle);
                    this.workHandler.postDelayed(run, 100);
                }
            }
        }
        return true;
    }

    /**
     * Starts the channel with query(4); a reply whose "data" is false aborts it, while no reply or
     * no key goes on. It then reports state 2, sends flag -8 and starts the auth request. read
     * blocks; -1 ends the loop, and an IOException goes up to workLoop, whose finally tears the
     * link down.
     */
    private void readLoop() throws IOException {
        if (!this.running) return;
        Bundle boolGet = this.protocol.query(4);
        if (boolGet != null && !boolGet.getBoolean("data", true)) {
            log("listen: start fail");
            return;
        }
        this.notifyState(2);
        this.acceptFlag(-8);
        this.executeWithoutArgs(-2147483645);

        byte[] buffer = new byte[1024];
        while (this.running) {
            int len = this.inputStream.read(buffer);
            log("listen: read length=" + len);
            if (len < 0) {
                this.running = false;
                continue;
            }
            // Only the len bytes just read are passed on, since the buffer is reused on each pass.
            this.protocol.receive(buffer, 0, len);
        }
    }

    /**
     * The waiting flag keeps a second caller from waiting too; notifySignal always notifies under
     * the lock, and the worker checks for pending work under it before it waits.
     */
    private void waitSignal() {
        if (this.waiting) return;
        try {
            synchronized (this.sppSignal) {
                log("lock: _sppSignal.wait() BEGIN");
                this.waiting = true;
                // A selection, stop or recycle made before the worker got here is taken at once,
                // so a notify that came earlier is not lost.
                if (!this.recycled && !this.running && Thread.currentThread() == this.workThread) {
                    this.sppSignal.wait();
                }
                this.waiting = false;
                log("lock: _sppSignal.wait() END");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            log("lock: Exception=" + e.getMessage());
        }
    }

    /**
     * notify wakes one waiter, and only the worker thread ever waits here, because of the check in
     * waitSignal.
     */
    private void notifySignal() {
        try {
            synchronized (this.sppSignal) {
                log("unlock: _sppSignal.notify() BEGIN");
                this.sppSignal.notify();
                log("unlock: _sppSignal.notify() END");
            }
        } catch (IllegalMonitorStateException e) {
            e.printStackTrace();
            log("unlock: Exception=" + e.getMessage());
        }
    }

    /**
     * Runs one link attempt for each wake-up, until recycled or no longer the controller's
     * worker. stopWork(2) in finally returns the state to 2, so the next device selection is
     * accepted again.
     */
    final void workLoop() {
        if (this.recycled) return;
        while (!this.recycled && Thread.currentThread() == this.workThread) {
            this.waitSignal();
            log("work: ensure off BEGIN");
            // Tears down whatever a previous pass left, without changing running or the state, so
            // an early stop that was signalled is still honoured.
            this.stopWork(3);
            log("work: ensure off END");
            // A wake-up for a stop or recycle finds running false and goes back to waiting.
            if (!this.running) continue;
            this.notifyState(1);
            try {
                boolean flag = this.linkDevice(this.device);
                if (flag) {
                    flag = this.identifyDevice();
                    if (flag) {
                        this.readLoop();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                this.stopWork(2);
            }
        }
    }

    /**
     * Entry point keyed by action code: 4 starts, 3 stops, 19 connects manually, 20 disconnects,
     * 24 to 28 query state, -2147483645 starts auth, -2147483638 copies authData, and 14 and 15
     * start and stop polling. Unknown codes return null.
     */
    public Bundle execute(int action, Bundle args) {
        if (this.recycled) return null;
        if (action == 3) {
            this.disconnect();
            // Clearing workThread makes workLoop leave; the signal wakes it from its wait.
            Thread worker = this.workThread;
            this.workThread = null;
            this.notifySignal();
            boolean joined = this.joinThread(worker);
            // If the join was interrupted the worker may still be running, so the reference is put
            // back for recycle to join later.
            if (!joined) this.workThread = worker;
            if (this.appContext != null && this.receiver != null) {
                this.appContext.unregisterReceiver(this.receiver);
            }
            this.receiver = null;
            if (this.adapter != null) {
                this.adapter.closeProfileProxy(BluetoothProfile.A2DP, this.a2dpProfile);
                this.adapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headsetProfile);
            }
            this.a2dpProfile = null;
            this.headsetProfile = null;
            return null;
        }
        // Restarts from a clean state: stops any earlier worker, merges args into config, then
        // sets authFuncState to 0 when auth is enabled or 0xFFFF when it is not.
        if (action == 4) {
            this.executeWithoutArgs(3);
            if (args != null) {
                this.config.putAll(args);
                log("exec: start args=" + args);
            }
            // no auth
            this.authFuncState = this.getConfig("isEnableAuth", false) ? 0 : 0xFFFF;
            // A new worker thread is started each time; execute(3) above has already joined the
            // previous one.
            this.workThread = new Thread(new WorkTask(this), "AsyncWork");
            this.workThread.start();
            ProfileServiceListener listener = new ProfileServiceListener(this);
            int[] profiles = new int[]{BluetoothProfile.HEADSET, BluetoothProfile.A2DP};
            for (int profile : profiles) {
                // Proxies arrive asynchronously through ProfileServiceListener, which can then
                // lead to onProfileChange.
                boolean supported = this.adapter.getProfileProxy(this.appContext, listener, profile);
                log("Controller: getProfileProxy, profile=" + profile + ", how=" + supported);
            }
            IntentFilter filter = new IntentFilter();
            filter.addCategory("android.bluetooth.headset.intent.category.companyid.85");
            filter.addAction(BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
            this.receiver = new BluetoothStateReceiver(this);
            // registerReceiver returns a matching sticky broadcast, if any; it is only logged
            // here, not processed.
            Intent intent = this.appContext.registerReceiver(this.receiver, filter);
            if (intent != null) {
                log("Controller: first sticky=" + intent.getAction());
            }
            return null;
        }
        if (action == 23) {
            return null;
        }
        if (action == 24) {
            return new Bundle(this.config);
        }
        // Manual connect, ignored while the adapter is off or serial is already up. With no known
        // device and retryMode 1 it uses the last A2DP-connected device.
        if (action == 19) {
            if (this.adapter == null || !this.adapter.isEnabled()) return null;
            if (this.isAble(2)) return null;
            BluetoothDevice device = this.device;
            boolean reConn = (device == null) && (this.a2dpProfile != null);
            reConn = reConn && (this.retryMode == 1);
            if (reConn) {
                for (BluetoothDevice dev : this.a2dpProfile.getConnectedDevices()) device = dev;
                log("exec: retry get Device=" + device);
            }
            this.checkDeviceUuids(device);
            return null;
        }
        if (action == 20) {
            this.disconnect();
            return null;
        }
        if (action == 25) {
            Bundle bundle = new Bundle();
            bundle.putString("data", this.address);
            return bundle;
        }
        if (action == 26) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("data", this.isAble(2));
            return bundle;
        }
        if (action == 27) {
            Bundle bundle = new Bundle();
            bundle.putInt("data", this.connectType);
            return bundle;
        }
        if (action == 28) {
            // Returns the cached bundle for the command id given in args' "data".
            return this.cmdCache != null ? this.cmdCache.get(args.getInt("data", Integer.MIN_VALUE)) : null;
        }
        // Starts authorisation for the current link if auth is enabled. Mode 0 asks the device for
        // its licence with flag -7, only for types 1 and 2 and only while serial is up. Mode 1
        // rebuilds authData from the cache and requests the licence unless authDone is set.
        if (action == -2147483645) {
            if (!this.getConfig("isEnableAuth", true)) return null;
            if (this.authMode == 0) {
                boolean connectable = this.isAble(2);
                if (!connectable) return null;
                if (this.connectType == 1 || this.connectType == 2) {
                    log("exec: transmit get license");
                    this.licenseRequested = true;
                    this.acceptFlag(-7);
                }
            }
            if (this.authMode == 1) {
                this.authData = this.authStore.get(this.address, this.authType);
                if (this.authData == null) this.authData = new Bundle();
                this.authData.putString("mac", this.address);
                this.authData.putInt("authType", this.authType);
                this.authData.putString("id", this.appContext.getPackageName());
                boolean flag = this.authDone;
                if (!flag) this.requestLicense();
            }
            return null;
        }
        if (action == -2147483638) {
            Bundle bundle = this.authData;
            if (bundle == null) return null;
            // Returns a copy, so callers cannot change the controller's record.
            bundle = new Bundle(bundle);
            return bundle;
        }
        // 14 sets optional poll messages and starts polling; 15 sets them and stops it.
        if (action == 14) {
            if (this.vendorBridge == null) return null;
            if (args != null && args.containsKey("data")) {
                ArrayList<Bundle> blns = args.getParcelableArrayList("data");
                this.vendorBridge.setMessages(blns);
            }
            this.vendorBridge.startPolling();
            return null;
        }
        if (action == 15) {
            if (this.vendorBridge == null) return null;
            if (args != null && args.containsKey("data")) {
                ArrayList<Bundle> blns = args.getParcelableArrayList("data");
                this.vendorBridge.setMessages(blns);
            }
            this.vendorBridge.stopPolling();
            return null;
        }
        return null;
    }

    protected void log(String msg) {
        Logger.log("BT-Controller", msg);
    }

    @Override
    public boolean acceptBytes(byte[] data) {
        if (data == null || !this.isAble(2)) {
            return false;
        }
        return this.protocol != null && this.protocol.write(data);
    }

    /**
     * Sends a coded command through the vendor channel, only while the link is fully up.
     */
    public boolean handleCommand(int code, Bundle args) {
        if (!this.isAble(2)) {
            return false;
        }
        return this.protocol != null && this.protocol.command(code, args);
    }

    /**
     * Single listener for every event; null stops delivery.
     */
    public void setListener(PollCallback cb) {
        this.listener = cb;
    }


    @Override
    public void recycle() {
        if (this.recycled) return;
        this.recycled = true;
        this.running = false;
        this.stopWork(1);
        this.notifySignal();
        log("recycle: join thread BEGIN");
        this.joinThread(this.workThread);
        this.workThread = null;
        log("recycle: join thread END");
        this.cancelToast();
        if (this.cmdCache != null) this.cmdCache.clear();
        if (this.appContext != null && this.receiver != null) {
            this.appContext.unregisterReceiver(this.receiver);
        }
        if (this.workHandler != null) this.workHandler.recycle();
        if (this.vendorBridge != null) this.vendorBridge.recycle();
        if (this.reporter != null) this.reporter.recycle();
        if (this.licenseStore != null) this.licenseStore.recycle();
        if (this.authData != null) this.authData.clear();
        if (this.config != null) this.config.clear();

        if (this.authStore != null) this.authStore.recycle();
        if (this.vendorList != null) this.vendorList.clear();

        if (this.adapter != null) {
            this.adapter.closeProfileProxy(BluetoothProfile.A2DP, this.a2dpProfile);
            this.adapter.closeProfileProxy(BluetoothProfile.HEADSET, this.headsetProfile);
        }
        this.a2dpProfile = null;
        this.headsetProfile = null;

        this.address = null;
        this.currentUuid = null;
        this.device = null;
        this.adapter = null;
        this.licenseStore = null;
        this.authData = null;
        this.config = null;
        this.authStore = null;
        this.vendorList = null;
        this.cmdCache = null;
        this.workHandler = null;
        this.vendorBridge = null;
        this.reporter = null;
        this.receiver = null;
        this.appContext = null;
        this.toast = null;
        this.callbackHandler = null;
        this.listener = null;
    }

    /**
     * Same as execute with null args.
     */
    public Bundle executeWithoutArgs(int action) {
        return this.execute(action, null);
    }

    @Override
    public boolean acceptFlag(int action) {
        if (!this.isAble(2)) {
            return false;
        }
        return this.protocol != null && this.protocol.execute(action);
    }
    @Override
    public boolean isAble(int process) {
        if (this.device == null) {
            return false;
        }
        if (this.adapter == null) {
            return false;
        }
        if (process == 1) {
            boolean enabled = this.adapter.isEnabled();
            log("isAble: bt=" + enabled);
            return enabled;
        }
        if (process == 2) {
            boolean sppFlag = this.running && null != this.inputStream
                    && null != this.outputStream && null != this.socket
                    && this.connectType != Integer.MIN_VALUE;
            boolean connected = this.socket != null && this.socket.isConnected();
            log("isAble: connFlag=" + connected);
            log("isAble: sppFlag=" + sppFlag);
            return sppFlag;
        }
        if (process == 5) {
            return this.remoteFlag;
        }
        if (process == 6) {
            boolean connected = this.isAble(2);
            if (!connected) {
                log("isAble: detected spp disabled !");
                return false;
            }
            return this.reporter.query(6);
        }
        return false;
    }
}
