package dk.pelratix.PhoneTone_Extractor;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import dk.pelratix.phonetoneextractor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;

/**
 * Stand-in for the Android host: starts the app under Robolectric with the WAV file of -Dwav as
 * its microphone, clicks Start, lets the file play, prints what the screen shows, clicks Stop.
 * mvn -q test -Dtest=PlayWav -Dwav=keys.wav
 */
@RunWith(RobolectricTestRunner.class)
public class PlayWav {

    @Test
    public void play() throws Exception {
        WavSource source = WavSource.of(new File(System.getProperty("wav")));
        ShadowAudioRecord.setSource(source);
        Activity app = Robolectric.buildActivity(PhoneToneExtractor.class).setup().get();
        app.findViewById(R.id.start_button).performClick();
        runUntilPlayed(source);
        System.out.println(((TextView) app.findViewById(R.id.tv1)).getText());
        app.findViewById(R.id.stop_button).performClick();
    }

    /** Runs the main looper, as the host does, until the source has played. */
    static void runUntilPlayed(WavSource source) throws InterruptedException {
        while (!source.played()) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        shadowOf(getMainLooper()).idle();
    }
}
