package dk.pelratix.PhoneTone_Extractor;

/**
 * The band energies that Ai.decide2(int, int[]) last classified. Nothing lays out or draws this
 * view in this version: the shared array is all it holds.
 */
public class Drawview {

	public static int[] pesos;

}
