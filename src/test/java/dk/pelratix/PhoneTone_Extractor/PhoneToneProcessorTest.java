/*
 * Runs PhoneToneProcessor under Robolectric with generated DTMF audio as the microphone and
 * collects the keys it posts to a main-looper handler. Each test plays a source through play,
 * which starts the engine, idles the looper until the source has played and stops the engine.
 * Static state (gain, tones) is reset before and after each test, since it outlives the processor.
 */
package dk.pelratix.PhoneTone_Extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PhoneToneProcessorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Keys from messages with what 1, in the order they arrive.
     */
    private final StringBuilder keys = new StringBuilder();
    /**
     * Largest PhoneToneProcessor.t1 seen when any message is handled.
     */
    private int highestT1 = 0;
    private PhoneToneProcessor processor;

    @Before
    public void setUp() throws Exception {
        Ai.resetTones();
        // Runs only when PlayWav.runUntilPlayed idles the main looper, not on the processor
        // thread.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 1) keys.append(msg.obj);
            highestT1 = Math.max(highestT1, PhoneToneProcessor.t1);
            return true;
        });
        processor = new PhoneToneProcessor(handler, RuntimeEnvironment.getApplication(), MediaRecorder.AudioSource.MIC);
    }

    @After
    public void tearDown() {
        processor.stop_engine();
        // The gain is static, so a raised gain would leak into the next test.
        PhoneToneProcessor.putGain(1);
        Ai.resetTones();
    }

    private void play(WavSource source) throws InterruptedException {
        ShadowAudioRecord.setSource(source);
        processor.start_engine();
        PlayWav.runUntilPlayed(source);
        processor.stop_engine();
    }

    @Test
    public void decodesEqualLevelKeysAgainAfterSilence() throws Exception {
        // The repeated 1 is expected twice because 100 ms of silence separates the two key tones.
        play(Keys.of("1123", 8000));
        assertEquals("1123", keys.toString());
        assertEquals("1123", Ai.getTones());
    }

    @Test
    public void gainRaisesAQuietKey() throws Exception {
        // At amplitude 100 and gain 1 no key is expected; the same audio at gain 100 must give
        // "5".
        play(Keys.of("5", 100));
        assertEquals("", keys.toString());
        PhoneToneProcessor.putGain(100);
        play(Keys.of("5", 100));
        assertEquals("5", keys.toString());
    }

    @Test
    public void multiModeDecodesThroughMultiGoertzel() throws Exception {
        processor.setMulti(true);
        play(Keys.of("1551", 8000));
        assertEquals("1551", keys.toString());
        // The test takes a non-zero t1 at some message as its sign that multi mode ran.
        assertNotEquals(0, highestT1);
    }

    @Test
    public void logsEachKeyInTheDaysFile() throws Exception {
        Field logPath = PhoneToneProcessor.class.getDeclaredField("LOGPATH");
        logPath.setAccessible(true);
        // LOGPATH is static and private, so it is redirected by reflection into the temporary
        // folder.
        logPath.set(null, folder.getRoot() + "/log_");
        processor.startLogging();
        play(Keys.of("7", 8000));
        Calendar day = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the + 1 in the file name.
        File log = new File(folder.getRoot(), "log_" + day.get(Calendar.DAY_OF_MONTH) + "_"
                + (day.get(Calendar.MONTH) + 1) + "_" + day.get(Calendar.YEAR) + ".xls");
        assertTrue(new String(Files.readAllBytes(log.toPath())).endsWith(" - 7\n"));
    }

    @Test
    public void intGoertzelGivesTheSquaredMagnitudeOverAThousand() {
        short[] block = new short[205];
        for (int n = 0; n < block.length; n++) {
            block[n] = (short) (8000 * Math.sin(2 * Math.PI * 697 * n / 8000));
        }
        Goertzel2 reference = new Goertzel2(8000, 205, 1);
        reference.initGoertzel(697);
        // For 697 Hz and N = 205 at 8000 Hz, k = (int)(0.5 + 17.86) = 18; the integer filter must
        // match the float result divided by 1000 within 1%.
        float expected = reference.processSamples(block) / 1000;
        IntGoertzel filter = new IntGoertzel(8000, 205);
        filter.initGoertzel(697);
        assertEquals(expected, filter.processSamples(block), expected / 100);
    }

    @Test
    public void setGoertzelClampsTo105Through205() {
        // 100 is expected to clamp up to 105 and 300 down to 205.
        processor.setGoertzel(100);
        assertEquals(105, processor.getGoertzel());
        processor.setGoertzel(300);
        assertEquals(205, processor.getGoertzel());
    }

    @Test
    public void roundsHalfUpFromTheDecimalForm() {
        // The double 2.675 lies just below 2.675, so rounding its binary value would give 2.67;
        // 2.68 expects rounding from the decimal digits.
        assertEquals(2.68, processor.round(2.675, 2), 0);
    }
}
