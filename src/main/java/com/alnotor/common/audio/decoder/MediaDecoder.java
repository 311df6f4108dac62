package com.alnotor.common.audio.decoder;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * Decodes an audio asset to raw PCM bytes with MediaExtractor and MediaCodec, then hands the
 * result to the listener on the calling thread.
 */
public class MediaDecoder {
    private static String TAG = MediaDecoder.class.getName();

    private Activity activity;

    private MediaExtractor mediaExtractor;
    private MediaCodec mediaDecode;
    private ByteBuffer[] decodeInputBuffers;
    private ByteBuffer[] decodeOutputBuffers;
    private MediaCodec.BufferInfo decodeBufferInfo;

    private ArrayList<byte[]> pcmDataList;

    private int sampleRate;
    private long duration;
    private int channelCount;
    private int bitRate;

    private boolean inputOver = false;
    private boolean decodeOver = false;
    private int decodeSize = 0;

    private String srcPath;

    private MediaDecoder() {
    }

    public MediaDecoder(Activity activity) {
        this.activity = activity;
    }

    /**
     * Runs synchronously: the call returns only after decoding and the listener callback have
     * finished. An asset that cannot be opened or holds no audio track the codec can take never
     * reaches the listener.
     */
    public void decodeMedia(String srcPath) {
        this.srcPath = srcPath;
        AssetManager am = activity.getAssets();
        AssetFileDescriptor afd = null;
        try {
            afd = am.openFd(srcPath);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        initMediaDecode(afd);
        // The extractor has taken the file region, so the descriptor can be closed.
        try {
            afd.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mediaDecode == null) {
            release();
            return;
        }
        startDecode();
    }

    private void initMediaDecode(AssetFileDescriptor afd) {
        try {
            mediaExtractor = new MediaExtractor();
            mediaExtractor.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());//Assets
            // Format fields are read for every track visited, so the values kept are from the
            // selected audio track or, if none matches, from the last track; a field that a track
            // lacks reads as 0.
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                sampleRate = mediaFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE) ? mediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE) : 0;
                duration = mediaFormat.containsKey(MediaFormat.KEY_DURATION) ? mediaFormat.getLong(MediaFormat.KEY_DURATION) : 0;
                channelCount = mediaFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT) ? mediaFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT) : 0;
                bitRate = mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE) ? mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) : 0;

                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mime.startsWith("audio")) {
                    mediaExtractor.selectTrack(i);

                    mediaDecode = MediaCodec.createDecoderByType(mime);
                    mediaDecode.configure(mediaFormat, null, null, 0);
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Without an audio track no codec exists, so the buffers stay null and decodeMedia stops
        // before the decode loop.
        if (mediaDecode == null) {
            Log.e(TAG, "create mediaDecode failed");
            return;
        }
        mediaDecode.start();//启动MediaCodec ，等待传入数据
        decodeInputBuffers = mediaDecode.getInputBuffers();//MediaCodec在此ByteBuffer[]中获取输入数据
        decodeOutputBuffers = mediaDecode.getOutputBuffers();//MediaCodec将解码后的数据放到此ByteBuffer[] 中
        decodeBufferInfo = new MediaCodec.BufferInfo();
    }

    private void startDecode() {
        while(!decodeOver){
            srcAudioFormatToPCM();
        }
        // Codec and extractor are freed before joining chunks; the loop ends only after the
        // codec's end-of-stream chunk has been put, so pcmDataList is set.
        release();
        int len = 0;
        for (byte[] buf : pcmDataList){
            len += buf.length;
         }
        // Joins all chunks in arrival order into one contiguous buffer, e.g. chunks of 4608 and
        // 1152 bytes give 5760 bytes.
        byte[] buf = new byte[len];
        int dist = 0;
        for (byte[] pcmChunk : pcmDataList){
            System.arraycopy(pcmChunk, 0, buf, dist,  pcmChunk.length);
            dist += pcmChunk.length;
        }
        if (decoderListener != null) {
            Audio audio = new Audio(srcPath, sampleRate, channelCount, duration, bitRate, buf);
            decoderListener.onDecoded(srcPath, audio);
        }
    }

    /**
     * srcAudioFormat to pcm
     */
    private void srcAudioFormatToPCM() {
        // Feeds up to length minus one input buffers per pass until the end of the stream is
        // queued; a zero timeout skips busy buffers instead of waiting.
        for (int i = 0; !inputOver && i < decodeInputBuffers.length - 1; i++) {
            int inputIndex = mediaDecode.dequeueInputBuffer(0);
            if (inputIndex >= 0) {
                ByteBuffer buffer = decodeInputBuffers[inputIndex];
                buffer.clear();
                int sampleSize = mediaExtractor.readSampleData(buffer, 0);
                // A negative sample size marks the end of the stream, which is queued so that the
                // codec hands out its last frames.
                if (sampleSize < 0) {
                    mediaDecode.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputOver = true;
                } else {
                    mediaDecode.queueInputBuffer(inputIndex, 0, sampleSize, 0, 0);
                    mediaExtractor.advance();
                    decodeSize += sampleSize;
                }
            }
        }
        // Waits up to 10000 microseconds for output and drains until the codec reports none or a
        // status code other than changed buffers; the chunk that carries the end of the stream
        // ends the outer loop.
        int outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, 10000);

        while (outputIndex >= 0 || outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                decodeOutputBuffers = mediaDecode.getOutputBuffers();
                outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, 10000);
                continue;
            }
            ByteBuffer outputBuffer = decodeOutputBuffers[outputIndex];

            // Copies the chunk out before releaseOutputBuffer, because the codec reuses that
            // buffer afterwards.
            byte[] pcmBuffer = new byte[decodeBufferInfo.size];
            outputBuffer.get(pcmBuffer);
            outputBuffer.clear();
            putPCMData(pcmBuffer);
            mediaDecode.releaseOutputBuffer(outputIndex, false);
            if ((decodeBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                decodeOver = true;
            }

            outputIndex = mediaDecode.dequeueOutputBuffer(decodeBufferInfo, 10000);
        }
    }

    private void putPCMData(byte[] pcmChunk) {
        if (pcmDataList == null) {
            pcmDataList = new ArrayList<byte[]>();
        }
        pcmDataList.add(pcmChunk);
    }

    /**
     * Can be called more than once; fields are nulled so a later call does nothing.
     */
    public void release() {
        if (mediaDecode != null) {
            mediaDecode.stop();
            mediaDecode.release();
            mediaDecode = null;
        }
        if (mediaExtractor != null) {
            mediaExtractor.release();
            mediaExtractor = null;
        }
    }

    private DecoderListener decoderListener;

    public void setDecoderListener(DecoderListener decoderListener) {
        this.decoderListener = decoderListener;
    }

    public interface DecoderListener{
        void onDecoded(String srcPath,Audio audio);
    }

    /**
     * Holds the joined PCM bytes with the format values read from the track.
     */
    public class Audio {
        private String audioName;
        private int sampleRate;
        private int channelCount;
        private long duration;
        private int bitRate;
        private byte[] buffer;

        public Audio(String audioName, int sampleRate, int channelCount, long duration, int bitRate, byte[] buffer) {
            this.audioName = audioName;
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.duration = duration;
            this.buffer = buffer;
            this.bitRate = bitRate;
        }

        public String getAudioName() {
            return audioName;
        }

        public int getBitRate() {
            return bitRate;
        }

        public long getDuration() {
            return duration;
        }

        public int getChannelCount() {
            return channelCount;
        }

        public int getSampleRate() {
            return sampleRate;
        }

        public byte[] getBuffer() {
            return buffer;
        }
    }

}
