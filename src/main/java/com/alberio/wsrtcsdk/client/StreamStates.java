/*
 * Connection states reported through StreamListener.onStreamConnectionChange.
 */
package com.alberio.wsrtcsdk.client;

public class StreamStates {
    public enum ConnectionState {
        GET_SDP_FAILED,
        GET_SDP_SUCCESSED,
        CONNECTED,
        FAILED,
        CLOSED,
        ConnectionState {}
    }
}
