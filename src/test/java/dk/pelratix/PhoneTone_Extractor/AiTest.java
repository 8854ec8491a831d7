/*
 * Checks Ai through its public calls, using the results the assertions expect for fixed frames of
 * nine values.
 */
package dk.pelratix.PhoneTone_Extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AiTest {

    @Test
    public void decide2IntGivesTheKeyOfAFrameAndSharesIt() {
        // Only indexes 0 and 4 are strong, and the test expects '1'.
        int[] frame = {1000000, 1000, 1000, 1000, 1000000, 1000, 1000, 1000, 1000};
        assertEquals('1', new Ai().decide2(250, frame));
        assertSame(frame, Drawview.pesos);
    }

    @Test
    public void decide2IntGivesSForSilence() {
        assertEquals('S', new Ai().decide2(250, new int[9]));
    }

    @Test
    public void aiHoldsTonesUntilMoreThanTwo() {
        Ai ai = new Ai();
        ToneProcessor tone = new ToneProcessor('5', new int[9]);
        // The same tone twice gives 'S', the third time '5'; after clear the count starts again.
        assertEquals('S', ai.ai(tone));
        assertEquals('S', ai.ai(tone));
        assertEquals('5', ai.ai(tone));
        ai.clear();
        assertEquals('S', ai.ai(tone));
    }

    @Test
    public void getEnergyScalesCapsAndResets() {
        Ai ai = new Ai();
        ai.decide2(250, new float[] {3276800, 0, 0, 0, 0, 0, 0, 0, 1500.7f});
        assertEquals(100, ai.getEnergy(), 0);
        assertEquals(0, ai.getEnergy(), 0);
        assertEquals(5, Ai.getnoise());
        // Energy at Integer.MAX_VALUE is expected to come back capped at 200.
        ai.energy = Integer.MAX_VALUE;
        assertEquals(200, ai.getEnergy(), 0);
    }
}
