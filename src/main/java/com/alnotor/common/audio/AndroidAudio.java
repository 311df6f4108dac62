package com.alnotor.common.audio;

/**
 * Common contract for the audio back ends; play returns a stream or channel id, or -1 when the
 * sound was not loaded.
 */
public interface AndroidAudio {
    /**
     *  预加载音效
     * @param audioPath 音效路径
     */
    public void load(String audioPath);
    /**
     *  播放音效
     * @param audioPath 音效路径
     */
    public int play(String audioPath,float volume);

    /**
     * 获取引擎并发数
     */
    public int getConcurrentCount();
}
