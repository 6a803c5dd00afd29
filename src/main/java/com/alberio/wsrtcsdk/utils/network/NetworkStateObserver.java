/*
 * Network observer that only logs what NetworkMonitor reports: type changes, disconnects, and
 * connects with the interface name, type, formatted IP addresses and, on WiFi, the SSID.
 */
package com.alberio.wsrtcsdk.utils.network;

import android.content.Context;

import com.alberio.wsrtcsdk.utils.ALog;

import org.webrtc.NetworkMonitorAutoDetect.ConnectionType;
import org.webrtc.NetworkMonitorAutoDetect.IPAddress;
import org.webrtc.NetworkMonitorAutoDetect.NetworkInformation;

public class NetworkStateObserver implements NetworkMonitor.Observer {

    private Context context;

    public NetworkStateObserver(Context context) {
        this.context = context;
    }

    @Override
    public void onConnectionTypeChanged(ConnectionType connectionType) {
        ALog.i("NetStateObserver", "onConnectionTypeChanged : " + connectionType);
    }

    @Override
    public void onNetworkConnect(NetworkInformation networkInfo) {
        StringBuilder ips = new StringBuilder();
        ips.append("[");
        for (IPAddress addr : networkInfo.ipAddresses) {
            if (addr.address.length == 4 || addr.address.length == 16) {
                if (ips.length() > 1) {
                    ips.append(",");
                }
                for (byte b : addr.address) {
                    // Masks to unsigned, so the byte -64 prints as 192.
                    ips.append((b & 0xFF));
                    ips.append(".");
                }
                // delete the last . (dot)
                ips.deleteCharAt(ips.length() - 1);
            }
        }
        ips.append("]");

        if (networkInfo.type ==  ConnectionType.CONNECTION_WIFI) {
            // Relies on NetworkMonitor already being created; getExistingInstance is used, not
            // getInstance.
            ips.append(" , SSID : ").append(NetworkMonitor.getExistingInstance().getSsid());
        }

        ALog.i("NetStateObserver", "onNetworkConnect : [ name : " + networkInfo.name
                + ", type : " + networkInfo.type
                + ", ip : " + ips.toString() + "]");
    }

    @Override
    public void onNetworkDisconnect(long networkHandle) {
        ALog.e("NetStateObserver", "onNetworkDisconnect!!!");
    }
}
