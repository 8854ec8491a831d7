package dk.pelratix.PhoneTone_Extractor;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Stand-in for the microphone under Robolectric: an AudioRecordSource that plays 16-bit mono PCM
 * samples, then silence, as fast as a microphone at their sample rate would give them.
 */
public class WavSource implements ShadowAudioRecord.AudioRecordSource {

    private final short[] samples;
    private final int rate;
    private volatile int position = 0;

    public WavSource(short[] samples, int rate) {
        this.samples = samples;
        this.rate = rate;
    }

    /** Reads a 16-bit mono PCM WAV file. */
    public static WavSource of(File wav) throws Exception {
        AudioInputStream in = AudioSystem.getAudioInputStream(wav);
        AudioFormat format = in.getFormat();
        short[] samples = new short[(int) in.getFrameLength()];
        ByteBuffer.wrap(in.readAllBytes())
                .order(format.isBigEndian() ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN)
                .asShortBuffer().get(samples);
        return new WavSource(samples, (int) format.getSampleRate());
    }

    @Override
    public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
        for (int i = 0; i < sizeInShorts; i++, position++) {
            audioData[offsetInShorts + i] = position < samples.length ? samples[position] : 0;
        }
        try {
            Thread.sleep(sizeInShorts * 1000L / rate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sizeInShorts;
    }

    /** True once the samples and a quarter of a second of silence after them have been read. */
    public boolean played() {
        return position >= samples.length + rate / 4;
    }
}
