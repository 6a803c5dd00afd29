package com.alberio.wsrtcsdk.client;

import android.os.Bundle;

/**
 * Callbacks from pull and push clients; set on the factory and passed to each client when it is
 * created.
 */
public interface StreamListener {
    /**
     * 连接状态
     * @param streamUrl
     * @param connectionId
     * @param state
     */
    public void onStreamConnectionChange(String streamUrl, String connectionId,
                                         StreamStates.ConnectionState state);

    /**
     * 首帧回调
     * @param streamId
     * @param url
     * @param width
     * @param height
     * @param rotation
     */
    public void onFirstVideoFrameObserved(String streamId, String url, int width, int height, int rotation);

    /**
     * 状态日志
     * @param bundle
     */
    public void onStreamStatusLog(final Bundle bundle);

    /**
     * 事件日志
     * @param log
     */
    public void onStreamEventLog(final String log);

    /**
     * 事件回调
     * @param api
     * @param errorCode
     */
    public void onStreamEvent(int api, String errorCode);

    /**
     * 音频帧回调
     * @param audioData
     * @param bitsPerSample
     * @param sampleRate
     * @param channels
     * @param frames
     * @param time
     */
    public void onAudioFrameCaptured(byte[] audioData, int bitsPerSample, int sampleRate,
                                     int channels, int frames, long time);

    /**
     * 前后置摄像头切换回调
     * @param isSuccess 是否成功
     * @param isFront 当前是否是前置摄像头
     * @param error 错误信息
     */
    void onSwitchCameraDone(boolean isSuccess, boolean isFront, String error);
}
