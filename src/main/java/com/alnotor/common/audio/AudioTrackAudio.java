/*
 * Decodes asset audio into in-memory buffers on a shared thread pool and plays them through a
 * fixed array of AudioTrack holders. load queues a decode whose result lands in a static map keyed
 * by path. Once every queued path has decoded, tracks are preloaded. play finds the decoded buffer
 * and takes a new holder in the first empty slot, or else the holder started longest ago. On its
 * own thread, that holder fades out and resets what it was playing, rebuilds its track for a new
 * sample rate, and hands the buffer to a PlayThread that writes it; until a path has decoded, play
 * returns -1 for it.
 */
package com.alnotor.common.audio;

import android.app.Activity;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.alnotor.common.audio.decoder.MediaDecoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioTrackAudio implements AndroidAudio {

    private static String TAG = AudioTrackAudio.class.getName();
    /**
     * Holder slots, filled lazily or by preloadAudioPlayer; a slot stays null until a track for it
     * initialises.
     */
    private PlayerHolder[] playerHolders;
    private float maxVolume;
    private float minVolume;
    private Activity activity;
    /**
     * The decode state is static and shared by all instances; each constructor shuts the previous
     * decode pool down and makes a new one.
     */
    private static List<String> audioList = new ArrayList<String>();
    /**
     * Number of decodes finished so far; it is compared with the size of audioList to tell when
     * every queued path is done.
     */
    private static int count = 0;
    private static Map<String,MediaDecoder.Audio> audioMap = new HashMap<String, MediaDecoder.Audio>();


    private static int maxConcurrentTrack = 24;
    /**
     * Counts every track that initialised, including those rebuilt in PlayerHolder.play; only
     * releaseAudioPlayer resets it.
     */
    private static int realConcurrentTrack;
    /**
     * Set when a track fails to initialise; after that, the slot searches stop at
     * realConcurrentTrack.
     */
    private static boolean audioTrackFull = false;
    /**
     * Length in bytes of the longest decoded buffer, used to size MODE_STATIC tracks.
     */
    private static int maxBufferSize = 0;
    /**
     * Expected to be AudioTrack.MODE_STREAM or MODE_STATIC, the only two modes that newAudioTrack
     * and PlayThread handle.
     */
    private int mode = AudioTrack.MODE_STREAM;
    private static ThreadPoolExecutor decodeThreadPoolExecutor;
    /**
     * The queue is unbounded, so decode tasks beyond the busy threads wait rather than being
     * rejected.
     */
    private static BlockingDeque<Runnable> blockingDeque = new LinkedBlockingDeque<>();
    private int maxThread = 16;


    public AudioTrackAudio(Activity activity,int mode) {
        this.mode = mode;
        this.activity = activity;
        maxVolume = AudioTrack.getMaxVolume();
        minVolume = AudioTrack.getMinVolume();
        playerHolders = new PlayerHolder[maxConcurrentTrack];
        if (decodeThreadPoolExecutor != null) {
            decodeThreadPoolExecutor.shutdown();
        }
        // Core and maximum size are both 16, so the pool stays at that size; idle threads live 2 s
        // once core time-out is allowed.
        decodeThreadPoolExecutor = new ThreadPoolExecutor(maxThread, maxThread, 2, TimeUnit.SECONDS, blockingDeque);
    }

    @Override
    public void load(String audioPath) {
        DecodeRunnable  decodeRunnable = new DecodeRunnable(audioPath);
        // Returns at once; duplicate paths are filtered on the pool thread in DecodeRunnable.
        decodeThreadPoolExecutor.execute(decodeRunnable);
    }

    @Override
    public int play(String audioPath,float volume) {
        // Returns 1 on success rather than a stream id, and -1 when the path has not been decoded
        // yet or no player can be had.
        int result =  1;
        MediaDecoder.Audio audio = audioMap.get(audioPath);
        if (audio == null) {
            result = -1;
        } else {
            // The holder comes back with a track at its current rate; this audio's rate is only
            // used when a fresh track is made.
            PlayerHolder  playerHolder = getAvailPlayHolder(audio.getSampleRate());
            if (playerHolder == null) {
                result = -1;
            } else {
                // Playback starts asynchronously, so failures inside the holder's thread do not
                // change the returned 1.
                playerHolder.play(audio,volume);
            }
        }
        return result;
    }

    /**
     * 获取引擎并发数
     */
    @Override
    public int getConcurrentCount() {
        // No count of playing tracks is kept, so this returns -1.
        return -1;
    }

    private AudioTrack newAudioTrack(int sampleRate ) {
        AudioTrack audioTrack = null;
        //创建AudioTrack，需要音频样本大小
        int bufSize = getMinBuffSize(sampleRate);// 仅缓存一帧音频数据
        // MODE_STATIC rounds the largest decoded buffer up to the next whole multiple of the
        // minimum size. For example, with a minimum of 3528 and maxBufferSize 10000, 10000 / 3528
        // = 2, so the size is 3528 * 3 = 10584. Tracks made before every path has decoded are
        // sized from a smaller maxBufferSize.
        if (mode == AudioTrack.MODE_STATIC) {
            // 音频文件精确->设计缓存大小到文件大小
            bufSize = bufSize * ((maxBufferSize /(bufSize)) + 1) ;// 根据文件最大值设计缓存大小
        } else if (mode == AudioTrack.MODE_STREAM) {
            bufSize =  bufSize * 2 ;// 仅缓存两帧音频数据
        }

        AudioAttributes.Builder audioAttributesBuilder   = new  AudioAttributes.Builder();
        audioAttributesBuilder.setUsage(AudioAttributes.USAGE_GAME);
        audioAttributesBuilder.setLegacyStreamType(AudioManager.STREAM_MUSIC);
        AudioAttributes audioAttributes  = audioAttributesBuilder.build();

        AudioFormat.Builder audioFormatBuilder = new AudioFormat.Builder();
        audioFormatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
        audioFormatBuilder.setSampleRate(sampleRate);
        audioFormatBuilder.setChannelMask(AudioFormat.CHANNEL_OUT_STEREO);
        AudioFormat audioFormat = audioFormatBuilder.build();

        // Builds a stereo 16-bit PCM track with game usage on the music stream; the last argument
        // is the audio session id, fixed at 1.
        audioTrack = new AudioTrack(audioAttributes,audioFormat,bufSize,mode,1);
        audioTrack.setPlaybackRate(sampleRate);
        // A track that fails to initialise is released and marks the device as full, and from then
        // on only the first realConcurrentTrack slots are searched.
        if(audioTrack != null && audioTrack.getState() != AudioTrack.STATE_UNINITIALIZED){
            realConcurrentTrack ++;
        } else {
            audioTrackFull = true;
            audioTrack.release();
            audioTrack = null;
        }
        return audioTrack;
    }

    public void preloadAudioPlayer(int sampleRate){
        // Fills empty slots in order until a track fails to initialise; slots that already hold a
        // player are left alone.
        for(int i=0; i < maxConcurrentTrack ; i++){
            if (!audioTrackFull) {
                if (playerHolders[i] == null) {
                    PlayerHolder playerHolder = new PlayerHolder();
                    AudioTrack audioTrack = newAudioTrack(sampleRate);
                    if (audioTrack != null) {
                        playerHolder.init(audioTrack);
                        // Setting playTime lets getOldestPlayHolder compare preloaded holders that
                        // have never played.
                        playerHolder.playTime = System.currentTimeMillis();
                        playerHolders[i] = playerHolder;
                    }
                }
            }
        }
    }

    public void releaseAudioPlayer(){
        // Resetting the flag and the count lets the next searches try all slots again.
        audioTrackFull = false;
        realConcurrentTrack = 0;
        for (int i = 0; i < maxConcurrentTrack ;i++){
            PlayerHolder playerHolder = playerHolders[i];
            if (playerHolder != null) {
                if (playerHolder.audioTrack != null) {
                    playerHolder.audioTrack.release();
                }
                playerHolders[i] = null;
            }
        }
    }

    private PlayerHolder getAvailPlayHolder(int sampleRate) {
        PlayerHolder playerHolder;
        int max = maxConcurrentTrack;
        if (audioTrackFull) {
            max = realConcurrentTrack;
        }
        // The first empty slot in the searched range gets a new holder. If its track fails, the
        // oldest existing holder is used and the slot stays empty.
        for (int i = 0; i < max; i++) {
            if (playerHolders[i] == null) {
                playerHolder = new PlayerHolder();
                AudioTrack audioTrack = newAudioTrack(sampleRate);
                if (audioTrack != null) {
                    playerHolder.init(audioTrack);
                    playerHolder.playTime = System.currentTimeMillis();
                    playerHolders[i] = playerHolder;
                } else {
                    playerHolder = getOldestPlayHolder();
                }
                return playerHolder;
            }
        }
        // With no empty slot, the holder started longest ago is taken over, which cuts off its
        // sound.
        playerHolder = getOldestPlayHolder();
        return playerHolder;
    }

    private PlayerHolder getOldestPlayHolder() {
        PlayerHolder oldestPlayerHolder;
        int max = maxConcurrentTrack;
        if (audioTrackFull) {
            max = realConcurrentTrack;
        }
        // Picks the smallest playTime; for example, with slots holding 100, 50 and 80, slot 1 is
        // returned.
        oldestPlayerHolder = playerHolders[0];
        // Empty slots in 0..max-1 are skipped; with none filled the result is null.
        for(int i=0; i<max;i++){
            PlayerHolder playerHolder = playerHolders[i];
            if (playerHolder != null
                    && (oldestPlayerHolder == null || playerHolder.playTime < oldestPlayerHolder.playTime)) {
                oldestPlayerHolder = playerHolders[i];
            }
        }
        return oldestPlayerHolder;
    }

    public int getMinBuffSize(int sampleRate) {
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        return bufferSize;
    }

    private class PlayerHolder {
        private AudioTrack audioTrack;
        private long playTime;
        private boolean isFirst = true;

        public void init(AudioTrack audioTrack){
            this.audioTrack = audioTrack;
        }

        private float getVolume(float volume) {
            // Scales the input onto the track's volume range and clamps it; with a range of 0 to
            // 1, 1.5 gives 1 and -0.2 gives 0.
            float realVolume = volume * maxVolume;
            if(realVolume > maxVolume) realVolume = maxVolume;
            if(realVolume < minVolume) realVolume = minVolume;
            return realVolume;
        }

        public void play(final MediaDecoder.Audio audio,float volume) {
            final float realVolume = getVolume(volume);
            // Set on the caller's thread so that the oldest-holder search treats this holder as
            // newest before the worker thread runs.
            playTime = System.currentTimeMillis();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Locks on the holder so that two plays on it do not restart its track at the
                    // same time, even when the track is replaced inside the block or could not be.
                    synchronized (PlayerHolder.this) {
                        try {
                            // The first play on a holder skips the reset because its track has not
                            // played yet.
                            if (!isFirst) {
                                // Fades in at most two steps: volume 1 sets a tenth of the maximum
                                // and volume 0 sets the minimum, each followed by 20 ms. The cut
                                // takes up to 40 ms and ends early once the track stops playing.
                                float volume = 2;
                                // 切音昨晚音效
                                while (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING && volume > 0.0f) {
                                    volume -= 1;
                                    float currentVolume = (volume / 10f) * maxVolume;
                                    if(currentVolume < minVolume)  currentVolume = minVolume;
                                    audioTrack.setStereoVolume(currentVolume, currentVolume);
                                    Thread.sleep(20);
                                }
                                // Stopping here also ends a PlayThread still writing in
                                // MODE_STREAM, whose write loop runs only while the track is
                                // playing.
                                audioTrack.pause();
                                audioTrack.stop();
                                if (mode == AudioTrack.MODE_STREAM) {
                                    // flush drops queued stream data, while rewinding the head
                                    // replays a static buffer from its start.
                                    audioTrack.flush();
                                } else if (mode == AudioTrack.MODE_STATIC) {
                                    audioTrack.setPlaybackHeadPosition(0);
                                }
                                if (mode == AudioTrack.MODE_STATIC
                                        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    audioTrack.setBufferSizeInFrames(audio.getBuffer().length);
                                }
                            }
                            // A track cannot change its sample rate, so it is rebuilt for audio
                            // at a different rate, on the first play too, as preloaded tracks
                            // are at 44100 Hz; newAudioTrack can return null here.
                            if (audioTrack.getSampleRate() != audio.getSampleRate()) {
                                audioTrack.release();
                                audioTrack = newAudioTrack(audio.getSampleRate());
                            }
                            isFirst = false;
                            // The PlayThread runs outside this lock, so the next play on this
                            // holder can take the lock and cut the sound while it is still being
                            // written.
                            new PlayThread(audioTrack, audio, realVolume).start();
                        } catch (Exception e) {
                            // Exceptions, such as those from a null track after a failed rebuild,
                            // are printed and dropped, and the play stays silent.
                            e.printStackTrace();
                        }
                    }
                }
            }).start();
        }

    }

    private MediaDecoder.DecoderListener decoderListener = new MediaDecoder.DecoderListener(){

        @Override
        public void onDecoded(String srcPath, MediaDecoder.Audio audio) {
            // Decode threads finish at the same time, so the shared state is changed under the
            // lock that registers paths.
            synchronized (audioMap) {
                // maxBufferSize only grows, so later MODE_STATIC tracks are sized for the longest
                // buffer decoded so far.
                if (audio.getBuffer().length > maxBufferSize) {
                    maxBufferSize = audio.getBuffer().length;
                }
                audioMap.put(srcPath,audio);
                count++;

                // Preloads players at 44100 Hz once every queued path has decoded, and lets the
                // idle decode threads end after their 2 s keep-alive; a later load starts new ones.
                if (count == audioList.size()) {
                    preloadAudioPlayer(44100);
                    decodeThreadPoolExecutor.allowCoreThreadTimeOut(true);
                }
            }
        }
    };

    private class PlayThread extends Thread {
        private MediaDecoder.Audio audio;
        private AudioTrack audioTrack;
        private float volume;
        public PlayThread(AudioTrack audioTrack,MediaDecoder.Audio audio,float volume){
            this.audio = audio;
            this.audioTrack = audioTrack;
            this.volume = volume;
        }
        @Override
        public void run() {
            try {
                byte[] buffer = audio.getBuffer();
                audioTrack.setStereoVolume(volume,volume);
                if (mode == AudioTrack.MODE_STREAM) {
                    // The track starts before any data is written. Each write may block until the
                    // stream has room, and offset advances by what each call accepted until the
                    // buffer is used up or the track stops.
                    audioTrack.play();
                    // STREAM模式需要写入音频数据
                    int offset = 0;
                    while(offset < buffer.length && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                        int written = audioTrack.write(buffer,offset,buffer.length - offset);
                        offset += written;
                    }
                } else if (mode == AudioTrack.MODE_STATIC) {
                    // In MODE_STATIC, the whole buffer is written into the track before play
                    // starts it.
                    audioTrack.write(buffer,0,buffer.length);
                    audioTrack.play();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private class  DecodeRunnable implements Runnable {
        private  String srcPath;

        public DecodeRunnable (String path) {
            srcPath = path;
        }

        @Override
        public void run() {
            // Checks and registers the path under the audioMap lock, so a path that is already
            // decoded or already queued is skipped.
            synchronized (audioMap) {
                if (audioMap.get(srcPath) == null) {
                    if (!audioList.contains(srcPath)) {
                        audioList.add(srcPath);
                    } else {
                        Log.w(TAG, srcPath + " is loading");
                        return;
                    }
                } else {
                    Log.w(TAG, srcPath + " has loaded");
                    return;
                }
            }
            // Decoding runs outside the lock, so several paths decode in parallel; MediaDecoder
            // reports each result through decoderListener.
            MediaDecoder mediaDecoder = new MediaDecoder(activity);
            mediaDecoder.setDecoderListener(decoderListener);
            mediaDecoder.decodeMedia(srcPath);
        }
    }
}
