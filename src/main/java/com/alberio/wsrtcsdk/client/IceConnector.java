package com.alberio.wsrtcsdk.client;

import android.text.TextUtils;

import com.alberio.wsrtcsdk.utils.ALog;
import com.alberio.wsrtcsdk.utils.network.NetworkMonitor;

import java.util.ArrayList;
import java.util.HashMap;

import org.webrtc.NetworkMonitorAutoDetect;

/**
 * 可输入多个Url, 根据配置自动切换链接类型.
 */
public class IceConnector {
  public enum TransportType {
    UDP, TCP, AUTO
  }

  public enum ConnType {
    UDP, TCP
  }

  private ArrayList<String> mediaUrls;

  private String streamUri;

  private ConnType connType;

  private TransportType iceStrategy = TransportType.AUTO;

  /**
   * -1 means no URL has been handed out since the last setIceStrategy, and the URL used is
   * mediaUrlIndex / urlStep.
   */
  private int mediaUrlIndex = -1;

  private int urlStep = 2;

  /**
   * connection type recorded per wifi network
   */
  private static HashMap<String, ConnType> connTypeByBssid = new HashMap<>();

  IceConnector(ArrayList<String> mediaUrls, String streamUri, TransportType iceStrategy) {
    this.mediaUrls = mediaUrls;
    this.streamUri = streamUri;
    setIceStrategy(iceStrategy);
  }

  private void updateConnType() {
    switch (iceStrategy) {
      case AUTO:
        if (connType != null) {
          // In AUTO the previous type flips on each call; only the first call, when there is no
          // type yet, asks detectConnType.
          connType = connType == ConnType.TCP ? ConnType.UDP : ConnType.TCP;
        } else {
          connType = detectConnType();
        }
        break;
      case UDP:
        connType = ConnType.UDP;
        break;
      case TCP:
        connType = ConnType.TCP;
        break;
      default:
        throw new RuntimeException("unknow IceConnType : " + iceStrategy);
    }
  }

  private ConnType detectConnType() {
    if (iceStrategy == TransportType.AUTO) {
      // Off Wi-Fi, or on a Wi-Fi network with no remembered entry, UDP is chosen.
      if (NetworkMonitor.isInitialized() && NetworkMonitor.getExistingInstance().getConnectionType() == NetworkMonitorAutoDetect.ConnectionType.CONNECTION_WIFI) {
        String bssid = NetworkMonitor.getExistingInstance().getBssid();
        if (!TextUtils.isEmpty(bssid)) {
          ConnType connType = connTypeByBssid.get(bssid);
          if (connType != null) {
            return connType;
          }
        }
        return ConnType.UDP;
      } else {
        return ConnType.UDP;
      }

    } else {
      return iceStrategy == TransportType.TCP ? ConnType.TCP : ConnType.UDP;
    }
  }

  /**
   * @param forceNextUrl 强制切换下一个Url, 否则将主动switch Ice connection type
   * @return next Url
   */
  public String nextMediaUrl(boolean forceNextUrl) {
    if (streamUri != null && streamUri.startsWith("wsrtcsc://")) {
      String url = streamUri.replaceFirst("wsrtcsc://", "https://");
      if (!forceNextUrl)
        updateConnType();
      ALog.i("AutoTcpHelper", "nextMediaUrl，mediaUrlIndex : " + mediaUrlIndex / urlStep + ",  mConnType : " + connType + " , forceNextUrl : " + forceNextUrl);

      return url;
    }
    if (mediaUrls == null || mediaUrls.size() == 0) {
      ALog.e("AutoTcpHelper", "error : mediaUrls is empty");
      return null;
    }
    // Example in AUTO with URLs [A, B] and detection giving UDP: the calls return A/UDP, then
    // A/TCP (index 1), B/UDP (index 2) and B/TCP (index 3), and then index 4 wraps to 0 and gives
    // A again.
    if (mediaUrlIndex < 0) {
      mediaUrlIndex = 0;
      updateConnType();
      ALog.i("AutoTcpHelper", "nextMediaUrl，mediaUrlIndex : " + mediaUrlIndex / urlStep + ",  mConnType : " + connType + " , forceNextUrl : " + forceNextUrl);

      return mediaUrls.get(0);
    }
    if (forceNextUrl) {
      // A forced step jumps a whole URL and keeps the current type; from index 1 it lands on 3,
      // which is B.
      mediaUrlIndex = mediaUrlIndex + urlStep;
    } else {
      updateConnType();
      mediaUrlIndex = mediaUrlIndex + 1;
    }
    // Goes back to the first URL once the index passes the end of the list.
    if (mediaUrlIndex / urlStep >= mediaUrls.size()) {
      mediaUrlIndex = 0;
    }

    ALog.i("AutoTcpHelper", "nextMediaUrl，uediaUrlIndex : " + mediaUrlIndex / urlStep + ",  mConnType : " + connType + " , forceNextUrl : " + forceNextUrl);

    return mediaUrls.get(mediaUrlIndex / urlStep);
  }

  public void setIceStrategy(TransportType iceStrategy) {
    this.iceStrategy = iceStrategy;
    // Resetting the index makes the next call return the first URL; connType is kept, so in AUTO
    // that call flips it.
    mediaUrlIndex = -1;
    urlStep = this.iceStrategy == TransportType.AUTO ? 2 : 1;
    ALog.i("AutoTcpHelper", "setIceConnStrategy.. MediaUrls size : " + (mediaUrls != null ? mediaUrls.size() : -1) + " , hasStreamUri : " + TextUtils.isEmpty(streamUri) + " , mIceStrategy : " + this.iceStrategy);

  }

  public synchronized boolean isTcpConn() {
    // Before nextMediaUrl has chosen a type, this reports the detected type without storing it.
    return connType == null ? detectConnType() == ConnType.TCP : connType == ConnType.TCP;
  }

  /**
   * 这里的连接类型 动态 属于next connType
   */
  public synchronized ConnType getConnType() {
    return connType == null ? detectConnType() : connType;
  }
}
