package dk.pelratix.PhoneTone_Extractor;

/**
 * DTMF keys at 8000 Hz: 100 ms of silence, then for each key 150 ms of its two tones, each of the
 * given amplitude, and 100 ms of silence.
 */
final class Keys {

    private static final String PAD = "123A456B789C*0#D";
    private static final int[] LOW = {697, 770, 852, 941};
    private static final int[] HIGH = {1209, 1336, 1477, 1633};

    static WavSource of(String keys, int amplitude) {
        short[] samples = new short[800 + keys.length() * 2000];
        for (int k = 0; k < keys.length(); k++) {
            int key = PAD.indexOf(keys.charAt(k));
            for (int n = 0; n < 1200; n++) {
                double t = 2 * Math.PI * n / 8000;
                samples[800 + k * 2000 + n] = (short) (amplitude * (Math.sin(LOW[key / 4] * t) + Math.sin(HIGH[key % 4] * t)));
            }
        }
        return new WavSource(samples, 8000);
    }
}
