package com.alnotor.stubs;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Stand-in for the device's media extractor on WAV assets: a file region that holds a RIFF/WAVE
 * file of 16-bit PCM gets its one "audio/raw" track, with the header's format and the data chunk
 * as samples; Robolectric's MediaCodec then passes them through as a PCM decoder does. Other
 * content gets no track, as in Robolectric.
 */
@Implements(MediaExtractor.class)
public class ShadowDeviceMediaExtractor extends ShadowMediaExtractor {
    @Implementation
    @Override
    protected void setDataSource(FileDescriptor fd, long offset, long length) {
        try {
            Wav wav = Wav.parse(Wav.read(fd, offset, length));
            // Only a parsed WAV gets a track here; a device's extractor gives MP3s one too.
            if (wav != null) {
                MediaFormat format = MediaFormat.createAudioFormat("audio/raw", wav.sampleRate, wav.channels);
                format.setInteger(MediaFormat.KEY_BIT_RATE, wav.byteRate * 8);
                format.setLong(MediaFormat.KEY_DURATION, wav.durationUs());
                addTrack(DataSource.toDataSource(fd, offset, length), format, wav.data);
            }
        } catch (IOException e) {
            // unreadable: no track, as for other content
        }
        super.setDataSource(fd, offset, length);
    }
}
