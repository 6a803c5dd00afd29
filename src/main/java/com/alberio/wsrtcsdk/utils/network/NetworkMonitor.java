/*
 * Process-wide singleton that relays WebRTC NetworkMonitorAutoDetect events to registered
 * Observers and caches the latest connection type. The detector is created when the first observer
 * is added and destroyed when the last one is removed. getInstance creates the instance on first
 * use, while getExistingInstance only returns what already exists.
 */
package com.alberio.wsrtcsdk.utils.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.alberio.wsrtcsdk.utils.ALog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.NetworkMonitorAutoDetect;
import org.webrtc.NetworkMonitorAutoDetect.ConnectionType;
import org.webrtc.NetworkMonitorAutoDetect.NetworkInformation;

public class NetworkMonitor {
    /**
     * Observer interface by which observer is notified of network changes.
     */
    public interface Observer {

        public void onConnectionTypeChanged(ConnectionType connectionType);

        public void onNetworkConnect(NetworkInformation networkInfo);

        public void onNetworkDisconnect(long networkHandle);

    }

    /**
     * Only the application context is kept (see the constructor), which is what makes a static
     * reference acceptable here.
     */
    @SuppressLint("StaticFieldLeak")
    private static NetworkMonitor instance;

    private final Context appContext;
    /**
     * Synchronized list so observers can be added and removed from different threads; the notify
     * methods iterate it directly.
     */
    private final List<Observer> listeners =
            Collections.synchronizedList(new ArrayList<Observer>());
    private NetworkMonitorAutoDetect autoDetect;
    /**
     * Unknown until monitoring starts; set only through setConnectionType, and read without
     * locking by getConnectionType and getBssid.
     */
    private ConnectionType connectionType = ConnectionType.CONNECTION_UNKNOWN;
    private WifiManager wifiManager;


    private NetworkMonitor(Context ctx) {
        // A null context throws AssertionError instead of a NullPointerException.
        checkArgument(ctx != null);
        appContext = ctx.getApplicationContext();
        wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * Only the first call uses ctx; later calls return the existing instance whatever context they
     * pass.
     */
    public static NetworkMonitor getInstance(Context ctx) {
        if (!isInitialized()) {
            instance = new NetworkMonitor(ctx);
        }
        return instance;
    }

    private void notifyNetworkDisconnect(long networkHandle) {
        for (Observer listener : listeners) {
            listener.onNetworkDisconnect(networkHandle);
        }
    }

    // Called when the connection type changes.
    private void setConnectionType(ConnectionType newConnectionType) {
        connectionType = newConnectionType;
        notifyConnectionTypeChanged(newConnectionType);
    }

    private void notifyNetworkConnect(NetworkInformation newNetworkInformation) {
        for (Observer listener : listeners) {
            listener.onNetworkConnect(newNetworkInformation);
        }
    }

    private static void checkArgument(boolean expression) {
        if (!expression) {
            throw new AssertionError("Expected to be true");
        }
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * Returns null until getInstance has been called once.
     */
    public static NetworkMonitor getExistingInstance() {
        return instance;
    }
    private void notifyConnectionTypeChanged(ConnectionType newConnectionType) {
        for (Observer listener : listeners) {
            listener.onConnectionTypeChanged(newConnectionType);
        }
    }

    /**
     * false destroys the detector. true creates it only if absent, then publishes the current type
     * to every observer so new ones start with a value.
     */
    private synchronized void updateMonitoring(boolean shouldMonitor) {
        if (!shouldMonitor) {
            stopMonitoring();
            return;
        }

        // Needs to be initialized.
        if (autoDetect == null) {
            autoDetect = new NetworkMonitorAutoDetect(new NetworkMonitorAutoDetect.Observer() {

                @Override
                public void onConnectionTypeChanged(ConnectionType connectionType) {
                    setConnectionType(connectionType);
                }

                @Override
                public void onNetworkConnect(NetworkInformation networkInfo) {
                    notifyNetworkConnect(networkInfo);
                }

                @Override
                public void onNetworkDisconnect(long networkHandle) {
                    notifyNetworkDisconnect(networkHandle);
                }
            }, appContext);

            // Fetch the current connection type
            setConnectionType(NetworkMonitorAutoDetect.getConnectionType(
                    autoDetect.getCurrentNetworkState()));
        }
    }

    private synchronized void stopMonitoring() {
        if (autoDetect != null) {
            autoDetect.destroy();
            autoDetect = null;
        }
    }

    /**
     * The first observer triggers detector creation, and with it a type notification to all
     * observers. Later observers get the cached type directly.
     */
    public synchronized void addObserver(Observer observer) {
        ALog.i("NetworkMonitor", "Start monitoring from java observer " + observer);
        listeners.add(observer);

        if (autoDetect == null) {
            updateMonitoring(true);
        } else {
            observer.onConnectionTypeChanged(connectionType);
        }
    }


    /**
     * Removing the last observer, or removing from an already empty list, stops the detector.
     */
    public synchronized void removeObserver(Observer observer) {
        ALog.i("NetworkMonitor", "Stop monitoring from java observer " + observer);
        listeners.remove(observer);
        if (listeners.isEmpty()) {// no one use
            updateMonitoring(false);
        }
    }

    public ConnectionType getConnectionType() {
        return connectionType;
    }


    /**
     * Empty while no observer is registered, because the detector does not exist then.
     */
    public synchronized String getSsid() {
        if (autoDetect == null) {
            return "";
        }
        return autoDetect.getWifiSSID(autoDetect.getCurrentNetworkState());
    }

    /**
     * Reads the BSSID from WifiManager only when the cached type is WiFi; otherwise returns an
     * empty string.
     */
    public String getBssid() {
        if (connectionType != ConnectionType.CONNECTION_WIFI) {
            return "";
        }
        return wifiManager.getConnectionInfo().getBSSID();
    }
}
