/*
 * Turns per-frame band energies into DTMF keys: decide2 takes nine values, checks total energy,
 * each group's peak against that group's averages and a fixed floor of 15000, and the balance
 * between the two peaks, then maps the strongest row and column bands to a key, or to 'S' for
 * silence. The int overload reports each frame's result. The float overload ignores held keys and
 * appends each new key to the static tones string read through getTones. The lastTone and silence
 * fields are shared between ai and both decide2 overloads, while noise and tones are static and
 * shared by every instance.
 */
package dk.pelratix.PhoneTone_Extractor;

import android.util.Log;

import java.util.ArrayList;

/**
 * Classifies DTMF keys from nine band energies: indices 0-3 are the low group (row), 4-7 the high
 * group (column), and index 8 is the divisor for scaled copies and gives the noise level.
 */
public class Ai {

	/**
	 * Set by decide2 to index 8 divided by 300; because it is static, the most recent call on any
	 * instance wins.
	 */
	public static int noise = 0;
	private ArrayList<ToneProcessor> lista = new ArrayList<ToneProcessor>();
	private ArrayList lista2 = new ArrayList();
	private char lastTone = ' ';
	private char lastTone1 = ' ';
	private char lastTone2 = ' ';
	/**
	 * Set by the float decide2 on a frame that takes the append branch and cleared on the next
	 * frame, so a new key can only be appended on a frame after a frame where it was cleared.
	 */
	private boolean still = false;
	private char tone = ' ';
	private boolean silence = true;
	private int[] results = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private int[] teste = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private float[] teste2 = { 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	private boolean ready = false;
	/**
	 * Raised by the int decide2 when a frame repeats the previous result without silence, and put
	 * back to 1 before that call returns.
	 */
	private int counter = 1;
	/**
	 * Accumulated key string shared by all instances; only the float decide2 appends to it.
	 */
	public static String tones = "";

	public int energy = 0;

	public void clear() {
		lastTone = ' ';
		lista.clear();
		lista2.clear();
	}

	public void addTone(ToneProcessor tone) {

		// instanceof is false for null, so a null argument is dropped instead of stored.
		if (tone instanceof ToneProcessor) {
			lista.add(tone);
		}
	}

	public ToneProcessor getTone(int m) {
		return lista.get(m);
	}

	public static String getTones() {
		return tones;
	}

	public static void resetTones() {
		tones = "";
	}

	public static void setTones(String t) {
		tones = t;
	}

	/**
	 * Records every frame in lista, and returns the frame's tone only once more than two frames
	 * are stored and the tone differs from lastTone1 or silence is set; otherwise it returns 'S',
	 * and a change against lastTone sets silence.
	 */
	public char ai(ToneProcessor tone) {

		char tonezada = 'S';

		lista.add(tone);

		if (lista.size() > 2 && (lastTone1 != tone.tone || silence)) {// e
																		// se
																		// tone
																		// é
																		// de
																		// silencio
																		// .
			int tam = lista.size();
			ToneProcessor c = lista.get(tam - 1);
			lastTone = tone.tone;
			tonezada = tone.tone;
		} else {

			if (lastTone != tone.tone) {
				silence = true;
			}
		}

		return tonezada;
	}

	public static int getnoise() {
		return noise;
	}

	/**
	 * Assigns valores itself, not a copy, to Drawview.pesos and results, so later writes to the
	 * caller's array show through both.
	 */
	public char decide2(int sensibilidade, int[] valores) {

		Drawview.pesos = valores;

		char tonezada = ' ';
		int max1 = valores[0];
		int max2 = valores[4];
		int temp = 0;
		int i, m1, m2, av2, av1;
		energy = 0;

		results = valores;

		for (int x : valores) {
			energy += x;
		}

		m1 = calculamedia('l', valores);
		m2 = calculamedia('h', valores);

		for (i = 0; i < 4; i++) {
			if (max1 < valores[i]) {
				max1 = valores[i];
			}
			temp += valores[i];
		}

		if (max1 > 0 && valores[8] > 0) {

			for (i = 0; i < 4; i++) {
				// The scaled copies in teste feed only the log line below and play no part in the
				// decision.
				teste[i] = (valores[i] * 200) / valores[8];
			}

		}

		av1 = (temp / 4);
		for (i = 4; i <= 7; i++) {

			if (max2 < valores[i]) {
				max2 = valores[i];
			}
			temp += valores[i];
		}

		if (max2 > 0 && valores[8] > 0) {

			for (i = 4; i <= 7; i++) {
				teste[i] = (valores[i] * 300) / valores[8];
			}

		}

		av2 = (valores[4] + valores[5] + valores[6] + valores[7]) / 4;
		temp = temp / 8;
		noise = valores[8] / 300;

		int sensib = (temp * sensibilidade) / 100;

		Log.d("AudioApp3", "Sensitividade: " + sensibilidade + "   "
				+ teste[0] + ":" + teste[1] + ":" + teste[2] + ":" + teste[3]
				+ ":" + teste[4] + ":" + teste[5] + ":" + teste[6] + ":"
				+ teste[7]);

		// Example with sensibilidade 100: lows {20000,60000,18000,15000}, highs
		// {16000,17000,50000,14000} and index 8 at 900000 give an energy of 1110000, which passes
		// the 1100000 bar; max1 60000 ≥ av1 28250 and max2 50000 ≥ av2 24250 ≥ m2 15666, so the
		// frame yields '6'.
		if (energy >= (900000 + (sensibilidade * 2000))

		&& max1 >= ((av1 * sensibilidade) / 100)
				&& max2 >= ((av2 * sensibilidade) / 100)
				&& max2 >= ((m2 * sensibilidade) / 100)
				&& max2 >= 15000
				&& max1 >= 15000

		) {

			// A peak more than twice the other leaves tonezada at ' ' and silence unchanged; on
			// equal band values the first matching pair in this order decides the key.
			if (!(max1 / 2 > max2) && !(max1 < max2 / 2)) {// se um dominar o
															// outro por o
															// dobro , nao faz
															// nada

				if (max1 == valores[0] && max2 == valores[4]) {
					tonezada = '1';
				} else if (max1 == valores[0] && max2 == valores[5]) {
					tonezada = '2';
				} else if (max1 == valores[0] && max2 == valores[6]) {
					tonezada = '3';
				} else if (max1 == valores[0] && max2 == valores[7]) {
					tonezada = 'A';
				} else if (max1 == valores[1] && max2 == valores[4]) {
					tonezada = '4';
				} else if (max1 == valores[1] && max2 == valores[5]) {
					tonezada = '5';
				} else if (max1 == valores[1] && max2 == valores[6]) {
					tonezada = '6';
				} else if (max1 == valores[1] && max2 == valores[7]) {
					tonezada = 'B';
				} else if (max1 == valores[2] && max2 == valores[4]) {
					tonezada = '7';
				} else if (max1 == valores[2] && max2 == valores[5]) {
					tonezada = '8';
				} else if (max1 == valores[2] && max2 == valores[6]) {
					tonezada = '9';
				} else if (max1 == valores[2] && max2 == valores[7]) {
					tonezada = 'C';
				} else if (max1 == valores[3] && max2 == valores[4]) {
					tonezada = '*';
				} else if (max1 == valores[3] && max2 == valores[5]) {
					tonezada = '0';
				} else if (max1 == valores[3] && max2 == valores[6]) {
					tonezada = '#';
				} else if (max1 == valores[3] && max2 == valores[7]) {
					tonezada = 'D';
				}

				silence = false;// nao e silence

			}

		} else {// silence

			tonezada = 'S';
			silence = true;
			ready = true;

		}

		// Every earlier call leaves lastTone at ' ', so counter rises only on a frame that stays '
		// ' without silence; in both branches the returned value ends up equal to this frame's
		// classification.
		if (lastTone == tonezada && !silence) {
			counter++;
			ready = false;
		}

		char test = ' ';

		if (counter == 1) {
			counter = 1;
			test = tonezada;
			lastTone1 = ' ';
			tonezada = ' ';
			lastTone = ' ';
		} else {
			counter = 1;
		}

		lastTone1 = lastTone;
		lastTone = tonezada;

		return (test);

	}

	/**
	 * Float variant using a lower energy bar and adding debouncing; its silence branch also clears
	 * lastTone so the next key counts as new.
	 */
	public char decide2(int sensibilidade, float[] valores) {

		char tonezada = ' ';
		float max1 = valores[0];
		float max2 = valores[4];
		float temp = 0;
		int i;
		energy = 0;

		for (float x : valores) {
			energy += x;
		}

		float m1 = calculamedia('l', valores);
		float m2 = calculamedia('h', valores);
		float av2, av1;

		for (i = 0; i < 4; i++) {
			if (max1 < valores[i]) {
				max1 = valores[i];
			}
			temp += valores[i];
		}

		if (max1 > 0 && valores[8] > 0) {

			for (i = 0; i < 4; i++) {
				teste2[i] = (valores[i] * 200) / valores[8];
			}

		}

		av1 = (temp / 4);

		if (valores[8] > 0 && av1 > 0) {
			// Unlike the int version, noise keeps its old value when index 8 or the low-group
			// average is not positive.
			noise = (int) valores[8] / 300;
		}

		for (i = 4; i <= 7; i++) {

			if (max2 < valores[i]) {
				max2 = valores[i];
			}
			temp += valores[i];
		}

		if (max2 > 0 && valores[8] > 0) {

			for (i = 4; i <= 7; i++) {
				teste2[i] = (valores[i] * 300) / valores[8];
			}

		}

		av2 = (valores[4] + valores[5] + valores[6] + valores[7]) / 4;
		temp = temp / 8;

		float sensib = (temp * sensibilidade) / 100;

		// With sensibilidade 100 the total must reach 150000, against 1100000 in the int version.
		if (energy >= 50000 + (sensibilidade * 1000) &&// energia
				!(max1 < ((av1 * sensibilidade) / 100)) &&// media L
				!(max2 < ((av2 * sensibilidade) / 100)) &&// media H
				!(max2 < ((m2 * sensibilidade) / 100)) &&// media H -max
				!(max2 < 15000) && !(max1 < 15000)) {

			if (!(max1 / 2 > max2) && !(max1 < max2 / 2)) {// se um dominar o
															// outro por o
															// dobro , nao faz
															// nada

				if (max1 == valores[0] && max2 == valores[4]) {
					tonezada = '1';
				} else if (max1 == valores[0] && max2 == valores[5]) {
					tonezada = '2';
				} else if (max1 == valores[0] && max2 == valores[6]) {
					tonezada = '3';
				} else if (max1 == valores[0] && max2 == valores[7]) {
					tonezada = 'A';
				} else if (max1 == valores[1] && max2 == valores[4]) {
					tonezada = '4';
				} else if (max1 == valores[1] && max2 == valores[5]) {
					tonezada = '5';
				} else if (max1 == valores[1] && max2 == valores[6]) {
					tonezada = '6';
				} else if (max1 == valores[1] && max2 == valores[7]) {
					tonezada = 'B';
				} else if (max1 == valores[2] && max2 == valores[4]) {
					tonezada = '7';
				} else if (max1 == valores[2] && max2 == valores[5]) {
					tonezada = '8';
				} else if (max1 == valores[2] && max2 == valores[6]) {
					tonezada = '9';
				} else if (max1 == valores[2] && max2 == valores[7]) {
					tonezada = 'C';
				} else if (max1 == valores[3] && max2 == valores[4]) {
					tonezada = '*';
				} else if (max1 == valores[3] && max2 == valores[5]) {
					tonezada = '0';
				} else if (max1 == valores[3] && max2 == valores[6]) {
					tonezada = '#';
				} else if (max1 == valores[3] && max2 == valores[7]) {
					tonezada = 'D';
				}

				silence = false;// nao e silence

			}

		} else {// silence

			tonezada = 'S';
			silence = true;
			ready = true;
			lastTone = ' ';

		}

		// Appends a key only when it differs from the last appended one since silence; a held key
		// returns ' ' on later frames.
		if (lastTone != tonezada && !still && tonezada != 'S') {

			// Trace: key '5' on three frames appends '5' once and then returns ' ' twice; a
			// following silence frame makes 'S' fail the test, so this method never returns 'S'. A
			// different key on the frame right after an append is skipped while still is cleared,
			// and it is appended on the next frame.
			still = true;
			lastTone = tonezada;

			if (tonezada != 'S' && tonezada != ' ') {
				tones = tones + tonezada;
			}

		} else {
			still = false;
			tonezada = ' ';
		}

		return (tonezada);

	}

	/**
	 * Average of the group's three non-peak bands: {10,40,20,30} gives (100 − 40) / 3 = 20. Any
	 * band letter other than 'l' or 'h' yields 0.
	 */
	private int calculamedia(char band, int[] valores) {

		int max1 = 0;
		int max2 = 0;
		int i, m1 = 0, m2 = 0;
		int av2, av1;

		if (band == 'l') {

			for (i = 0; i < 4; i++) {
				if (max1 < valores[i]) {
					max1 = valores[i];
				}
				m1 += valores[i];
			}
			av1 = (m1 - max1) / 3;
			return av1;
		} else if (band == 'h') {

			for (i = 4; i <= 7; i++) {

				if (max2 < valores[i]) {
					max2 = valores[i];
				}
				m2 += valores[i];
			}
			av2 = (m2 - max2) / 3;
			return av2;

		}

		return 0;

	}

	private float calculamedia(char band, float[] valores) {

		float max1 = 0;
		float max2 = 0;
		int i;
		float m1 = 0, m2 = 0;
		float av2, av1;

		if (band == 'l') {

			for (i = 0; i < 4; i++) {
				if (max1 < valores[i]) {
					max1 = valores[i];
				}
				m1 += valores[i];
			}
			av1 = (m1 - max1) / 3;
			return av1;
		} else if (band == 'h') {

			for (i = 4; i <= 7; i++) {

				if (max2 < valores[i]) {
					max2 = valores[i];
				}
				m2 += valores[i];
			}
			av2 = (m2 - max2) / 3;
			return av2;

		}

		return 0;

	}

	/**
	 * Scales energy down by 2^15 with an unsigned shift and caps the result at 200, so 3276800
	 * maps to 100. It also zeroes energy, so a second call before the next decide2 returns 0.
	 */
	public float getEnergy() {
		float[] x = { 200, 0f };
		x[0] = energy >>> 15;
		energy = 0;
		if (x[0] > 200) {
			x[0] = 200;
		}
		x[1] = noise;
		return (x[0]);
	}

}
