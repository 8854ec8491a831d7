/*
 * Stores one detected tone character with its energy values and creation time, and prints them as
 * one dash-separated line.
 */
package dk.pelratix.PhoneTone_Extractor;

/**
 * Detected tone with its energies and creation time
 *
 */

public class ToneProcessor {

    
    public char tone;
    public int[] energy ;
    public long birth;
    public boolean ready = false;
    
    public ToneProcessor(char tone, int[] energy){
    this.tone = tone;
    this.energy = energy;
    // Milliseconds since the epoch. toString prints it after the tone, e.g. tone '1', birth 1000
    // and energy {5, 7} give "1 - 1000 - 5 - 7".
    this.birth = System.currentTimeMillis();
    this.ready = false;
    }
    
    public String toString(){
    	String s = tone + " - " + birth;
    	for(int e : energy){ s+= " - " + e ; }	
		return s;
    	
    }

}
