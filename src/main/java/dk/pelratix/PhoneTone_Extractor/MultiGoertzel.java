package dk.pelratix.PhoneTone_Extractor;

import android.util.FloatMath;

/**
 * Runs one Goertzel filter over the given samples and writes the truncated magnitude to
 * PhoneToneProcessor.results[ref]; for ref 0 to 7 it also writes the matching t field.
 */
public class MultiGoertzel implements Runnable {
	
	/**
	 * Goertzel object for a given tone with M samples and sampling rate of f_s.
	 */
	
    public float result;
    /**
     * Scale applied to each sample before filtering.
     */
    private int gain;
    private float samplingRate;
    private float targetFrequency;
    private int n;
    private short[] samples;
    private int ref;
    
    private float cosine;
    private float coeff;
    public float Q0;
    private float Q1;
    private float Q2;
    
    /**
     * Initialize the goertzel parameters for the given sampling rate, target freq and num of samples. 
     * @param samplingRate
     * @param N
     * @param gain
     * @param targetFrequency
     * @param samples
     * @param ref
     */
    
    public MultiGoertzel(float samplingRate, int N, int gain, float targetFrequency, short[] samples, int ref){
    	this.result = 0;
    	this.gain = 1;
    	this.samplingRate = samplingRate;
        this.targetFrequency = targetFrequency;
        this.n = N;
        this.gain = gain;
        this.samples = samples;
        this.ref = ref;      
        
        this.cosine = FloatMath.cos(6.283184F * (targetFrequency / samplingRate));
        this.coeff = 2 * cosine;
        this.Q0 = 0;
        this.Q1 = 0;
        this.Q2 = 0;
        
        // calculate the goertzel coefficient from the nearest frequency bin
        
        float k;
        // The coefficient set from this k overwrites the one computed directly from
        // targetFrequency above.
        k = (int) (0.5 + ((N * targetFrequency) / (samplingRate)));
        float omega = (6.283184F * k) / N;
        cosine = FloatMath.cos(omega);
        coeff = 2 * cosine;        
        		
    }
    
    /**
     * Raises the priority of whichever thread calls run. Q1 and Q2 are never reset, so a second
     * call continues from the first call's state.
     */
    @Override
	public void run(){
     	
    	// Set thread priority to dedicated highest priority
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        
        for (short sample : samples){
        	// The compound assignment casts back to short, so a product outside the 16-bit range
        	// wraps instead of saturating.
        	sample *= gain;
        	Q0 = coeff * Q1 - Q2 + sample; // second-order recursion with a single coefficient
        	Q2 = Q1;
        	Q1 = Q0;
        }
        
        Q0=  Q1 * Q1 + Q2 * Q2 - Q1 * Q2 * coeff;  // squared magnitude of the target frequency
        
        // Convert references to results
        switch(ref){
        case 0:
        	// The square root gives the magnitude, and the int cast drops the fraction.
        	PhoneToneProcessor.t1 = (int) Math.sqrt(Q0);
        break;
        case 1:
        	PhoneToneProcessor.t2 = (int) Math.sqrt(Q0);
        break;
        case 2:
        	PhoneToneProcessor.t3 = (int) Math.sqrt(Q0);
        break;
        case 3:
        	PhoneToneProcessor.t4 = (int) Math.sqrt(Q0);
        break;
        case 4:
        	PhoneToneProcessor.t5 = (int) Math.sqrt(Q0);
        break;
        case 5:
        	PhoneToneProcessor.t6 = (int) Math.sqrt(Q0);
        break;
        case 6:
        	PhoneToneProcessor.t7 = (int) Math.sqrt(Q0);
        break;
        case 7:
        	PhoneToneProcessor.t8 = (int) Math.sqrt(Q0);
        break;
        default:
        break;
        }
        
        // ref must be 0 to 9 because results has ten slots, otherwise this throws
        // ArrayIndexOutOfBoundsException.
        PhoneToneProcessor.results[ref] = (int) Math.sqrt(Q0);
      
    }
   
}
