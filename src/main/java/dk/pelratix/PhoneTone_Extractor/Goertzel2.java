package dk.pelratix.PhoneTone_Extractor;

import android.util.FloatMath;

/**
 * Float Goertzel filter over the first N samples of a block, each sample scaled by the gain.
 */
public class Goertzel2 {

	private float samplingRate;
	private int n;
	private int gain;
	private float coeff;
	private float Q1;
	private float Q2;

	public Goertzel2(float samplingRate, int N, int gain) {
		this.samplingRate = samplingRate;
		this.n = N;
		this.gain = gain;
	}

	/**
	 * Takes the coefficient from the nearest frequency bin and clears the state.
	 */
	public void initGoertzel(float target_frequency) {
		int k = (int) (0.5 + ((n * target_frequency) / samplingRate));
		float omega = (6.283184f * k) / n;
		coeff = 2 * FloatMath.cos(omega);
		Q1 = 0;
		Q2 = 0;
	}

	/**
	 * Returns the squared magnitude of the target frequency.
	 */
	public float processSamples(short[] samples) {
		for (int i = 0; i < n; i++) {
			float Q0 = coeff * Q1 - Q2 + samples[i] * gain;
			Q2 = Q1;
			Q1 = Q0;
		}
		return Q1 * Q1 + Q2 * Q2 - Q1 * Q2 * coeff;
	}

}
