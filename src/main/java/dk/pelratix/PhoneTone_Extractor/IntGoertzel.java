/*
 * Measures how strongly one frequency appears in blocks of 16-bit samples with the Goertzel
 * recurrence, in long fixed-point arithmetic scaled by 1000. Call initGoertzel before processing,
 * since it sets the coefficient and clears state; Q1 and Q2 carry over between processSamples
 * calls until resetGoertzel.
 */
package dk.pelratix.PhoneTone_Extractor;

import android.util.FloatMath;

public class IntGoertzel {
	
	private long Q1;
	private long Q2;
	private long coeff;
	private float samplingRate;
	private int n;
	private float sine;
	private float cosine;
	
	public IntGoertzel(int rate, int N) {
		samplingRate=rate;
		n=N;
	}
	
	public void resetGoertzel() {
	    Q2 = 0;
	    Q1 = 0;
	  }
	
	public void initGoertzel(float target_frequency) {
		sine = FloatMath.sin((target_frequency/samplingRate)*6.283184f);
		cosine = FloatMath.cos((target_frequency/samplingRate)*6.283184f);
		// Rounds the target to the nearest bin, e.g. n=205, rate 8000, 697 Hz gives 17.86+0.5, so
		// k=18.
		float k = (int) (0.5 + ((n* target_frequency) / samplingRate));
		float omega = (6.283184f*k)/n;
		sine = FloatMath.sin(omega);
		cosine = FloatMath.cos(omega);
		// Coefficient is kept as a fixed-point value scaled by 1000
		coeff = (long) (2.0f * cosine*1000);
		resetGoertzel();
	}
	
	public int processSamples(short[] samples) {
		for (long sample: samples) {
			long Q0 = (coeff * Q1) / 1000 - Q2 + sample;
			Q2 = Q1;
			Q1 = Q0;
		}
		// Squared magnitude divided by 1000, so that it fits an int
		long accum = ((Q1*Q1) + (Q2 * Q2) - Q1*Q2*coeff/1000)/1000;
		return (int) accum;
	}
	
	public double[] getRealImag(double[] result) {
		// Uses the unscaled float sine and cosine with the current state.
		result[0] = (Q1 - Q2 * cosine);
		result[1] = (Q2 * sine);
	    return result;
	}

}
