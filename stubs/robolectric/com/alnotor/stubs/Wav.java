package com.alnotor.stubs;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Test-side helper of the device stand-ins: reads a file region as a device's native code does,
 * and the header of a RIFF/WAVE file of 16-bit PCM.
 */
public class Wav {
    public int channels;
    public int sampleRate;
    public int byteRate;
    public byte[] data;

    /** Reads length bytes at offset without moving the descriptor's position. */
    public static byte[] read(FileDescriptor fd, long offset, long length) throws IOException {
        ByteBuffer buffer = ByteBuffer.allocate((int) length);
        FileInputStream in = new FileInputStream(fd);
        while (buffer.hasRemaining()) {
            if (in.getChannel().read(buffer, offset + buffer.position()) < 0) {
                throw new IOException("file region ends early");
            }
        }
        return buffer.array();
    }

    /** The header and data chunk of a WAVE file of 16-bit PCM, or null for other content. */
    public static Wav parse(byte[] file) {
        ByteBuffer in = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        if (file.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157) {
            return null; // not "RIFF" .... "WAVE"
        }
        Wav wav = new Wav();
        int bits = 0;
        int pos = 12;
        while (pos + 8 <= file.length) {
            int id = in.getInt(pos);
            int size = Math.min(in.getInt(pos + 4), file.length - pos - 8);
            if (id == 0x20746d66) { // "fmt "
                wav.channels = in.getShort(pos + 10);
                wav.sampleRate = in.getInt(pos + 12);
                wav.byteRate = in.getInt(pos + 16);
                bits = in.getShort(pos + 22);
            } else if (id == 0x61746164) { // "data"
                wav.data = new byte[size];
                System.arraycopy(file, pos + 8, wav.data, 0, size);
            }
            pos += 8 + size + (size & 1);
        }
        return bits == 16 && wav.data != null ? wav : null;
    }

    public long durationUs() {
        return data.length * 1000000L / byteRate;
    }
}
