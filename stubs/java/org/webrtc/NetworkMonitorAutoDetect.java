// Stands in for the native WebRTC engine (org.webrtc): written from the calls of this project, no native code.
package org.webrtc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads the connection type from ConnectivityManager and tells its observer when it changes. */
public class NetworkMonitorAutoDetect {
    public enum ConnectionType {
        CONNECTION_UNKNOWN, CONNECTION_ETHERNET, CONNECTION_WIFI, CONNECTION_4G, CONNECTION_3G, CONNECTION_2G,
        CONNECTION_UNKNOWN_CELLULAR, CONNECTION_BLUETOOTH, CONNECTION_NONE
    }

    public interface Observer {
        void onConnectionTypeChanged(ConnectionType newConnectionType);

        void onNetworkConnect(NetworkInformation networkInfo);

        void onNetworkDisconnect(long networkHandle);
    }

    public static class IPAddress {
        public final byte[] address;

        IPAddress(byte[] address) {
            this.address = address;
        }
    }

    public static class NetworkInformation {
        public final String name;
        public final ConnectionType type;
        public final long handle;
        public final IPAddress[] ipAddresses;

        NetworkInformation(String name, ConnectionType type, long handle, IPAddress[] ipAddresses) {
            this.name = name;
            this.type = type;
            this.handle = handle;
            this.ipAddresses = ipAddresses;
        }
    }

    public static class NetworkState {
        final boolean connected;
        final int type;
        final int subtype;
        final String name;

        NetworkState(boolean connected, int type, int subtype, String name) {
            this.connected = connected;
            this.type = type;
            this.subtype = subtype;
            this.name = name;
        }
    }

    private final Observer observer;
    private final Context context;
    private ConnectionType connectionType;
    private long networkHandle;
    private boolean registered;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onConnectivityChanged();
        }
    };

    public NetworkMonitorAutoDetect(Observer observer, Context context) {
        this.observer = observer;
        this.context = context;
        NetworkState state = getCurrentNetworkState();
        this.connectionType = getConnectionType(state);
        // The handle is a nanoTime value made up here, not an android.net.Network handle as in
        // WebRTC; 0 means no network.
        this.networkHandle = state.connected ? System.nanoTime() : 0;
        // Only the connectivity broadcast is watched; WebRTC's class also follows single networks
        // through ConnectivityManager network callbacks where the platform has them.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registered = true;
    }

    public NetworkState getCurrentNetworkState() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return new NetworkState(false, -1, -1, null);
        }
        return new NetworkState(true, info.getType(), info.getSubtype(), info.getTypeName());
    }

    public static ConnectionType getConnectionType(NetworkState state) {
        if (!state.connected) {
            return ConnectionType.CONNECTION_NONE;
        }
        switch (state.type) {
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionType.CONNECTION_ETHERNET;
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionType.CONNECTION_WIFI;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return ConnectionType.CONNECTION_BLUETOOTH;
            case ConnectivityManager.TYPE_MOBILE:
                switch (state.subtype) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        return ConnectionType.CONNECTION_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return ConnectionType.CONNECTION_3G;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        return ConnectionType.CONNECTION_4G;
                    default:
                        return ConnectionType.CONNECTION_UNKNOWN_CELLULAR;
                }
            default:
                return ConnectionType.CONNECTION_UNKNOWN;
        }
    }

    /** The SSID of the Wi-Fi network the state is on, else "". */
    public String getWifiSSID(NetworkState state) {
        if (getConnectionType(state) != ConnectionType.CONNECTION_WIFI) {
            return "";
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        return info == null || info.getSSID() == null ? "" : info.getSSID();
    }

    public void destroy() {
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    private synchronized void onConnectivityChanged() {
        NetworkState state = getCurrentNetworkState();
        ConnectionType newType = getConnectionType(state);
        // Events come only when the connection type changes, so a move between two networks of one
        // type reports nothing, unlike WebRTC, which reports each network as it is gained or lost.
        if (newType == connectionType) {
            return;
        }
        connectionType = newType;
        observer.onConnectionTypeChanged(newType);
        if (networkHandle != 0) {
            observer.onNetworkDisconnect(networkHandle);
            networkHandle = 0;
        }
        if (state.connected) {
            networkHandle = System.nanoTime();
            // The addresses are those of every up, non-loopback interface on the device, where
            // WebRTC takes them from the link properties of that one network.
            observer.onNetworkConnect(new NetworkInformation(state.name, newType, networkHandle, localAddresses()));
        }
    }

    private static IPAddress[] localAddresses() {
        List<IPAddress> addresses = new ArrayList<IPAddress>();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isLoopback() || !ni.isUp()) {
                    continue;
                }
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    addresses.add(new IPAddress(address.getAddress()));
                }
            }
        } catch (Exception ignored) {
            // No interface list: the network is reported without addresses.
        }
        return addresses.toArray(new IPAddress[0]);
    }
}
