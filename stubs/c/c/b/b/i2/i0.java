// Stand-in for ExoPlayer's ProgressiveMediaSource (shortened name i0) and its factory b_2. a()
// opens the item through a new data source of the factory, reads it whole, and gives its duration
// in ms where the JDK can tell it (WAV, AIFF, AU), else i1.TIME_UNSET.
package c.c.b.b.i2;

import c.c.b.b.i1;
import c.c.b.b.x0;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public final class i0 {

    public static final class b_2 {
        private final DataSource.Factory dataSourceFactory;

        public b_2(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }

        public i0 a(x0 mediaItem) {
            return new i0(dataSourceFactory, mediaItem);
        }
    }

    private final DataSource.Factory dataSourceFactory;
    private final x0 mediaItem;

    private i0(DataSource.Factory dataSourceFactory, x0 mediaItem) {
        this.dataSourceFactory = dataSourceFactory;
        this.mediaItem = mediaItem;
    }

    /** Loads the item; returns its duration in ms, or i1.TIME_UNSET. */
    public long a() throws IOException {
        byte[] data;
        try (InputStream in = dataSourceFactory.createDataSource().open(mediaItem.uri)) {
            // Reads the whole item at once; the library loads it progressively on a loading
            // thread.
            data = in.readAllBytes();
        }
        try {
            AudioFileFormat format = AudioSystem.getAudioFileFormat(new ByteArrayInputStream(data));
            float frameRate = format.getFormat().getFrameRate();
            if (format.getFrameLength() > 0 && frameRate > 0) {
                return (long) (format.getFrameLength() * 1000L / frameRate);
            }
        } catch (UnsupportedAudioFileException ignored) {
        }
        return i1.TIME_UNSET;
    }
}
