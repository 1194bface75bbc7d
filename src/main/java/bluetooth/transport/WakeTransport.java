/*
 * Forwards every received packet to the listener as a hex string under event -36. A 9-byte packet
 * starting with 10 also has its remaining bytes checked with AuthUtils.isAuthorized and argument
 * 2; when they pass, they are sent again as a license. The constructor sets its own tag and vendor
 * id 5 for the btVendor key.
 */
package bluetooth.transport;

import android.os.Bundle;

import app.util.AuthUtils;
import app.util.BaseUtil;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Транспорт "Wake": пересылает принятые пакеты слушателю и выделяет из них пакеты лицензии.
 */
public class WakeTransport extends BaseTransport {
    public WakeTransport(InputStream in, OutputStream out) {
        super(in, out);
        tag = "Transport-Wake";
        vendorId = 5;
    }

    /**
     * Own guard, set before super.release so both send methods stop along with the base transport.
     */
    private boolean disposed;

    /**
     * Отдает слушателю принятые данные
     *
     * @param data
     */
    private void sendData(String data) {
        if (disposed)
            return;
        
        if (data == null)
            return;

        Bundle b = new Bundle();
        b.putString("data", data);
        b.putInt("btVendor", vendorId);
        // Integer.MIN_VALUE + 1, one above the value sendTimeout skips as no-command.
        b.putInt("cmd", -2147483647);
        dispatch(-36, b);
    }

    /**
     * Отдает слушателю принятую лицензию
     */
    private void sendLicense(String target) {
        if (disposed)
            return;

        Bundle b = new Bundle();
        b.putInt("btVendor", vendorId);
        b.putString("license", target);
        b.putInt("cmd", -15);
        dispatch(-36, b);
    }

    /**
     * Пакет длиной 9 байт с первым байтом 10 несет лицензию в остальных 8 байтах
     */
    @Override
    public Void receive(byte[] data, int offset, int cnt) {
        if (data == null)
            return null;
        
        if (cnt < 0 || cnt > data.length)
            return null;

        String raw = BaseUtil.bytesToHex(data, offset, cnt);
        sendData(raw);

        // The license check runs after the raw hex was sent, so a license packet produces two
        // events: the data event and then, if authorized, the license event.
        if (cnt == 9 && data[offset] == 10) {
            String code = BaseUtil.bytesToHex(data, offset + 1, cnt - 1);
            int mode = AuthUtils.parseAuthCode(code, 0);
            if (AuthUtils.isAuthorized(mode, 2)) {
                sendLicense(code);
            }
        }
        return null;
    }

    @Override
    public void release() {
        if (disposed)
            return;
        
        disposed = true;
        super.release();
    }
}
