/*
 * Runnable that advances the device authorisation flow by one event, changing controller state
 * directly. The command picks the branch: -30 wipes the held auth state and reports -22, and -34
 * loads saved auth data for the current address once a connection of type 5 reaches state 2. -36
 * inspects a device reply whose "cmd" chooses between starting auth from a wake-echo license
 * (-15), from a requested license (-7), or copying info fields and then requesting a license (-6).
 * Nothing runs once the controller is recycled.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.os.Bundle;
import android.text.TextUtils;

class AuthFlowTask
        implements Runnable
{
    final BluetoothController session;
    final int command;
    final Bundle bundle;


    AuthFlowTask(BluetoothController session, int command, Bundle bundle)
    {
        this.session = session;
        this.command = command;
        this.bundle = bundle;
    }


    @Override
    public void run()
    {
        if (this.session.recycled)
        {
            return;
        }

        // The branches are separate ifs, but a task carries a single command, so at most one of
        // them runs.
        if (this.command == -30)
        {
            Bundle data = this.session.authData;
            if( data != null )
            {
                // Empties the old bundle before the reference is dropped, so any other holder of
                // the same bundle also sees it cleared.
                data.clear();
            }
            this.session.address = null;
            this.session.authData = null;
            this.session.authDone = false;
            this.session.onAuthResult(-22);
        }

        if (this.command == -34)
        {
            // Auth steps are skipped when the config reports "isEnableAuth" as false; true is
            // passed as the fallback value.
            boolean enable = (boolean) this.session.getConfig("isEnableAuth", true);
            if (!enable)
            {
                return;
            }

            if (this.session.connectType != 5)
            {
                return;
            }

            if (this.bundle.getInt("state", 0) != 2)
            {
                return;
            }

            // Saved auth data is keyed by device address and auth type; when nothing is stored the
            // flow stops and authData keeps its previous value.
            Bundle data = this.session.authStore.get(this.session.address, this.session.authType);
            if (data == null)
            {
                return;
            }

            this.session.authData = data;
            // authFuncState mirrors the "authFunc" int of the loaded bundle, which is 0 if that
            // key is absent, per Bundle.getInt.
            this.session.authFuncState = this.session.authData.getInt("authFunc");
        }

        if (this.command == -36)
        {
            // MIN_VALUE marks a reply without an int "cmd" key, and such a reply is ignored.
            int cmd = this.bundle.getInt("cmd", Integer.MIN_VALUE);
            if (cmd == Integer.MIN_VALUE)
            {
                return;
            }

            if (cmd == -15)
            {
                // Each sub-branch first returns when authorisation has already completed.
                if (this.session.authDone)
                {
                    return;
                }
                if (this.session.connectType != 5)
                {
                    return;
                }
                if (!(boolean) this.session.getConfig("isEnableAuth", true))
                {
                    return;
                }
                String token = this.bundle.getString("license");
                // A null or empty "license" string ends the flow here.
                if (TextUtils.isEmpty(token))
                {
                    return;
                }
                this.session.log("onAuthFlow: exec auth by Get-wakeEcho");
                this.session.onLicenseData(this.bundle);
            }

            if (cmd == -7)
            {
                if (this.session.authDone)
                {
                    return;
                }
                if (this.session.authMode != 0)
                {
                    return;
                }
                if (!(boolean) this.session.getConfig("isEnableAuth", true))
                {
                    return;
                }

                if (this.bundle.getBoolean("timeout"))
                {
                    this.session.showToast(ResourceIds.prompt_request_license_timeout);
                    return;
                }

                // A license reply is acted on only while a request is outstanding; the flag is
                // cleared before onLicenseData so a repeated reply is not used twice.
                if (!this.session.licenseRequested)
                {
                    return;
                }
                this.session.licenseRequested = false;
                this.session.log("onAuthFlow: exec auth by Get-license");
                this.session.onLicenseData(this.bundle);
            }

            if (cmd == -6)
            {
                if (this.session.authDone)
                {
                    return;
                }
                if (this.session.authMode != 0)
                {
                    return;
                }
                if (!(boolean) this.session.getConfig("isEnableAuth", true))
                {
                    return;
                }

                this.session.log("onAuthFlow: exec auth by Get-Info");
                // A timed-out info request only shows the info-timeout prompt and stops.
                if (this.bundle.getBoolean("timeout"))
                {
                    this.session.showToast(ResourceIds.prompt_request_info_timeout);
                    return;
                }

                Bundle data = this.session.authData;
                if (data == null)
                {
                    return;
                }

                if (this.session.connectType != 1)
                {
                    return;
                }

                // Only fk1 and fk2 are copied into authData, and only when present, before the
                // license request that follows.
                String[] keys = { "fk1", "fk2" };
                for (String key : keys)
                {
                    if (this.bundle.containsKey(key))
                    {
                        data.putInt(key, this.bundle.getInt(key));
                    }
                }

                this.session.requestLicense();
            }
        }
    }
}
