/*
 * Starts or stops SpeedDialService in response to Bluetooth broadcasts and to one app-defined
 * action. When the adapter turns on, the service starts only if a matching device is bonded, and
 * when it turns off, the service is stopped. An ACL connect or disconnect from a device whose name
 * has the expected prefix starts the service with the action string in the ACL_STATE extra. The
 * app-defined action starts it with no checks.
 */
package com.pelrelio.btsdc.broadcastreceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelrelio.btsdc.Util;
import com.pelrelio.btsdc.service.BtThread;
import com.pelrelio.btsdc.service.SpeedDialService;

public class ActivateServiceReceiver extends BroadcastReceiver
{
    public static final String TAG = "ActivateServiceReceiver";
    
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String act = intent.getAction();
        Intent service = new Intent(context, SpeedDialService.class);
        
        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(act))
        {
            // A missing extra gives -1, which matches neither branch, so the broadcast is ignored;
            // intermediate states such as turning on are ignored too.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
            if (BluetoothAdapter.STATE_ON == state)
            {
                Log.i(TAG, "BluetoothAdapter ON");
                // Is there a paired ACECAD SD1 device?
                if (Util.hasPairedWith(BtThread.ACECAD_OUI, BtThread.DEVICE_NAME_PREFIX))
                    context.startService(service);
            }
            else if (BluetoothAdapter.STATE_OFF == state)
            {
                Log.i(TAG, "BluetoothAdapter OFF");
                context.stopService(service);
            }
        }
        else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(act) ||
                 BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(act))
        {
            BluetoothDevice dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (null != dev)
            {
                // A device with no known name is skipped, so no service start happens for it.
                String name = dev.getName();
                if (null != name && name.startsWith(BtThread.DEVICE_NAME_PREFIX))
                {
                    Log.d(TAG, act + ": " + name);
                    
                    // Excite the Service
                    service.putExtra("ACL_STATE", act);
                    // startService on a running service delivers the intent again instead of
                    // creating a second instance, so the service sees each ACL change.
                    context.startService(service);
                }
            }
        }
        else if (ACTIVATE_ACECAD_SD_SERVICE.equals(act))
        {
            Log.d(TAG, ACTIVATE_ACECAD_SD_SERVICE);
            context.startService(service);
        }
    }
    
    /**
     * The custom action that starts the service without any Bluetooth checks.
     */
    private static final String ACTIVATE_ACECAD_SD_SERVICE =
            "com.pelrelio.btsdc.action.ACTIVATE_ACECAD_SD_SERVICE";
}
