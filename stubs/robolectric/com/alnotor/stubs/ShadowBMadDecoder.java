/*
 * Decodes an MP3 asset frame by frame with JLayer into interleaved 16-bit samples. decodeMp3 keeps
 * those samples and the asset name for loadPcm and writeToFile. ShadowAMadDecoder's load calls the
 * same static decode.
 */
package com.alnotor.stubs;

import android.content.res.AssetManager;

import com.alnotor.common.audio.decoder.BMadDecoder;

import javazoom.jl.decoder.Bitstream;
import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.Header;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.decoder.SampleBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Stand-in for the natives of the device library mp3decoder behind BMadDecoder, and the decode
 * that all three MP3 decoder stand-ins share, handed on to JLayer.
 */
@Implements(BMadDecoder.class)
public class ShadowBMadDecoder {
    private short[] pcm;
    private String name;

    /**
     * Decodes an MP3 asset to 16-bit samples, channels interleaved, and leaves its sample rate in
     * rate[0]; null when the asset can't be read or holds no MP3 frame.
     */
    static short[] decode(AssetManager assets, String name, int[] rate) {
        try (InputStream in = assets.open(name)) {
            Bitstream stream = new Bitstream(in);
            Decoder decoder = new Decoder();
            short[] pcm = new short[0];
            int count = 0;
            Header header;
            while ((header = stream.readFrame()) != null) {
                SampleBuffer frame = (SampleBuffer) decoder.decodeFrame(header, stream);
                rate[0] = frame.getSampleFrequency();
                int length = frame.getBufferLength();
                if (count + length > pcm.length) {
                    pcm = Arrays.copyOf(pcm, Math.max(2 * pcm.length, count + length));
                }
                System.arraycopy(frame.getBuffer(), 0, pcm, count, length);
                count += length;
                stream.closeFrame();
            }
            return count > 0 ? Arrays.copyOf(pcm, count) : null;
        } catch (IOException | JavaLayerException e) {
            return null;
        }
    }

    @Implementation
    protected int decodeMp3(AssetManager asset, String filename) {
        name = filename;
        pcm = decode(asset, filename, new int[1]);
        return pcm == null ? -1 : pcm.length;
    }

    @Implementation
    protected void loadPcm(short[] out) {
        System.arraycopy(pcm, 0, out, 0, Math.min(pcm.length, out.length));
    }

    @Implementation
    protected void writeToFile() {
        ByteBuffer bytes = ByteBuffer.allocate(pcm.length * 2).order(ByteOrder.LITTLE_ENDIAN);
        bytes.asShortBuffer().put(pcm);
        File file = new File(System.getProperty("java.io.tmpdir"), new File(name).getName() + ".pcm");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes.array());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
