package com.alberio.wsrtcsdk.client;

import android.os.Bundle;

/**
 * Callbacks from pull and push clients; set on the factory and passed to each client when it is
 * created.
 */
public interface StreamListener {
    /**
     * 连接状态
     * @param streamId
     * @param streamUrl
     * @param state
     */
    public void onStreamConnectionChange(String streamId, String streamUrl,
                                         StreamStates.ConnectionState state);

    /**
     * 首帧回调
     * @param streamId
     * @param streamUrl
     * @param rotation
     * @param width
     * @param height
     */
    public void onFirstVideoFrameObserved(String streamId, String streamUrl, int rotation, int width, int height);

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
     * @param state
     * @param event
     */
    public void onStreamEvent(int state, String event);

    /**
     * 音频帧回调
     * @param audioData
     * @param channels
     * @param sampleRate
     * @param frames
     * @param bytesPerSample
     * @param time
     */
    public void onAudioFrameCaptured(byte[] audioData, int channels, int sampleRate,
                                     int frames, int bytesPerSample, long time);

    /**
     * 前后置摄像头切换回调
     * @param isSuccess 是否成功
     * @param isFront 当前是否是前置摄像头
     * @param error 错误信息
     */
    void onSwitchCameraDone(boolean isSuccess, boolean isFront, String error);
}
