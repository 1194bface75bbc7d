/*
 * Runnable that records a server auth reply into the controller's authData and reports one result
 * code through onAuthResult. It does nothing once the controller is recycled or when no auth data
 * is held.
 */
package com.beldero.hear.lib.bluetooth.comb;

import android.os.Bundle;

class AuthResultTask
        implements Runnable
{
    final BluetoothController session;
    final Bundle bundle;


    AuthResultTask(BluetoothController session, Bundle bundle)
    {
        this.session = session;
        this.bundle = bundle;
    }


    @Override
    public void run()
    {
        if (this.session.recycled)
        {
            return;
        }

        if (this.session.authData == null)
        {
            return;
        }

        Bundle codes = this.bundle;
        // authCode and authFunc are copied only when present, so earlier values survive otherwise.
        for( String k : new String[] { "authCode", "authFunc" } )
        {
            if( codes.containsKey(k) )
            {
                this.session.authData.putInt( k , codes.getInt(k) );
            }
        }

        // A missing httpCode reads as 0, is stored as 0 and leads to -27.
        int http = codes.getInt( "httpCode" );
        this.session.authData.putInt( "httpCode" , http );

        // Maps the HTTP and auth codes to the result reported to the controller
        int result = -27;
        if( http == 200 )
        {
            result = -2147483446;

            // Examples: httpCode 200 with authCode -11 gives -25, with no authCode gives -26, and
            // with any other authCode gives -2147483446; any non-200 code gives -27.
            int inner = codes.getInt( "authCode" , Integer.MIN_VALUE );

            if( inner == -11 )
            {
                result = -25;
            }
            if( inner == Integer.MIN_VALUE )
            {
                result = -26;
            }
        }

        this.session.onAuthResult( result );
    }
}
