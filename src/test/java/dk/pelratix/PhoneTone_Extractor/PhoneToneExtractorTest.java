/*
 * Drives the activity under Robolectric with generated DTMF audio as the microphone and checks
 * what tv1 shows through start, clear, stop, restart and a failing read. Messages from the
 * processor thread reach the handler only when the test idles the main looper.
 */
package dk.pelratix.PhoneTone_Extractor;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import dk.pelratix.phonetoneextractor.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class PhoneToneExtractorTest {

    @After
    public void tearDown() {
        // The tones are static and outlive the activity, so each test must reset them.
        Ai.resetTones();
    }

    @Test
    public void showsKeysClearsStopsAndShowsErrors() throws Exception {
        Activity app = Robolectric.buildActivity(PhoneToneExtractor.class).setup().get();
        TextView tv1 = app.findViewById(R.id.tv1);

        // Four keys at amplitude 8000 give 800 + 4 × 2000 = 8800 samples, played after 8800 + 2000
        // = 10800 reads, about 1.35 s.
        WavSource keys = Keys.of("1123", 8000);
        ShadowAudioRecord.setSource(keys);
        app.findViewById(R.id.start_button).performClick();
        PlayWav.runUntilPlayed(keys);
        assertEquals("1123", tv1.getText().toString());

        app.findViewById(R.id.clear_button).performClick();
        assertEquals("", tv1.getText().toString());

        app.findViewById(R.id.stop_button).performClick();
        WavSource nine = Keys.of("9", 8000);
        ShadowAudioRecord.setSource(nine);
        // Waits longer than the 2800 samples (350 ms) of "9" plus the trailing silence; the text
        // must stay empty while stopped.
        Thread.sleep(800);
        shadowOf(getMainLooper()).idle();
        assertEquals("", tv1.getText().toString());

        app.findViewById(R.id.start_button).performClick();
        PlayWav.runUntilPlayed(nine);
        assertEquals("9", tv1.getText().toString());

        // Every read now throws, and the exception's message is expected to reach tv1 through the
        // error message.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                throw new IllegalStateException("microphone lost");
            }
        });
        // Polls up to 100 times at 10 ms, about one second, since the error arrives on another
        // thread.
        for (int i = 0; i < 100 && !tv1.getText().toString().equals("microphone lost"); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("microphone lost", tv1.getText().toString());
    }
}
