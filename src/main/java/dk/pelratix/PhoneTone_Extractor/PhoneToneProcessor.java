package dk.pelratix.PhoneTone_Extractor;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.FileWriter;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Main Loop class of DTMF tone extraction
 * 
 */

public class PhoneToneProcessor extends Thread {

    public native float goertzelNative(float[] samples); 
    
    // Handle calls to main UI
    private static final int ERROR_MSG = -1;    // Error message to user
    private static final int MY_MSG = 1;        // DTMF tone message
    private static final int TIME_MSG = 2;      // Elapsed time logging
    private static final int SILENCE = 3;       // Silence do not log.

    // Last detected tone
    private static char last_tone;

    // The following variables are tone energy for debug purposes 
    public static int t1;
    public static int t2;
    public static int t3;
    public static int t4;
    public static int t5;
    public static int t6;
    public static int t7;
    public static int t8;
   
    // Size of the FFT to compute (For testing DIT only)
    private static final int fft_size = 256;

    // DTMF stuff
    private static int FREQUENCY = 44100;
    /**
     * Integer division happens first, so 44100 gives 44100 / 8000 = 5, times 205 = 1025 samples,
     * and 8000 gives 205.
     */
    private static int goertzel_size = FREQUENCY / 8000 * 205;
    private static final int ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    private static final int CHANNEL = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    
    // All DTMF frequencies plus an extra 1075 Hz tone
    protected static final short[] goertzel_freq = { 
    	697, 770, 852, 941, 1209, 1336, 1477, 1633, 1075}; 

    protected static final short CONSTANTS[] = {
    	27860, 26745, 25529, 24216, 19747, 16384, 12773, 8967, 21319, 29769, 32706, 32210, 31778, 31226, -1009, -12772, -22811, -30555		
    	};
    
    // DIT variables
    private boolean multi = false;  
    /**
     * Field initializers run before the constructor probes sample rates, so this keeps the earlier
     * static value and does not follow later changes to goertzel_size.
     */
    private int goertzel_sizef = goertzel_size;
    private int sensitivity = 250;

    // The results: Goertzel magnitude for each frequency in goertzel_freq
    public static float[] results = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Main decision algorithm
    private Ai ai = new Ai();
    
    public float energy = 0;


    // ###############################################################################################################################

    // This section gives access to settings of the DTMF extractor

    public void setMulti(Boolean multi) {
        this.multi = multi;
    }

    public Boolean getMulti() {
        return multi;
    }

    public void setSensitivity(int x) {
        this.sensitivity = x;
    }

    /**
     * Clamps to 105..205. The field is static, so the value applies to every instance, and
     * getValidSampleRates overwrites it. The upper bound equals the size derived for 8000 Hz,
     * which is below the 1025 derived for 44100 Hz.
     */
    public void setGoertzel(int x) {
    	if (x < 105) {
            x = 105;
        } else if (x > 205) {
            x = 205;
        }
        this.goertzel_size = x;
    }

    public int getGoertzel() {
        return goertzel_size;
    }

    public String getInfo() {
        return "frequency: " + FREQUENCY + "Hz";
    }

    // Gain parameter. Some devices return extremely low input values.
    private static int gain = 1;

    public static int getGain() {
        return gain;
    }

    /**
     * Static and shared. The run loop reads it when it builds the next Goertzel2, so a change
     * applies from the next block.
     */
    public static void putGain(int x) {
        gain = x;
    }

    // ###############################################################################################################################
    // Audio recording Variables
    private static int BUFFSIZE = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING)*10; 
    /**
     * Set from other threads through start_engine and stop_engine and polled by run, so it must
     * stay volatile.
     */
    private volatile boolean mIsRunning = false;

    // Dev test variables only, path for logging data
    private static String LOGPATH = "/sdcard/PhoneToneExtractor_";

    private Handler mHandle = null;

    // SplitLog file
    private FileWriter mSplLog = null;

    // Enable and disable logging
    private volatile boolean mIsLogging = false;

    // ############################################  Macro Tone Variables
    // Buffer for the recorded PCM samples
    short[] tempBuffer = new short[2816];

    Complex[] db_buffer = new Complex[fft_size];
    Complex[] db_buffer2 = new Complex[fft_size];
    Complex[] fft_buffer = new Complex[fft_size];

    private boolean verify = false; 

    // initialize the state variables holding the selected goertzel frequency logs
    private String st = "";

    // Engine of the program. PCM audio data streams from here
    AudioRecord mRecordInstance = null;
    Context mContext = null;

    /**
     * 
     * @param handle
     * @throws Exception
     */
    public PhoneToneProcessor(Handler handle, Context ctx, int source) throws Exception {  
        mHandle = handle;
        mContext = ctx;
        mIsLogging = false;
        mIsRunning = false;
       
        // Must run before the AudioRecord is built, because it sets FREQUENCY, goertzel_size and
        // BUFFSIZE, which that constructor uses.
        getValidSampleRates();
       
        mRecordInstance = new AudioRecord(source, FREQUENCY, CHANNEL, ENCODING, BUFFSIZE);

        // The thread starts right away but only idles until start_engine sets mIsRunning.
        start();
    }

    public void start_engine() {
        mIsRunning = true; 
    }
    public void set_verify(boolean x) {
    	this.verify = x;
    }
    public boolean get_verify() {
    	return this.verify;
    }

    public void stop_engine() {
        mIsRunning = false;
        if (mRecordInstance != null) mRecordInstance.stop();
    }

    public void startLogging() {
        mIsLogging = true;
    }

    public void stopLogging() {
        mIsLogging = false;
    }

    /**
     * Opens the file in append mode on every call, with one file per day, named day_month_year
     * with the calendar month. Write errors are printed and then ignored.
     */
    private void writeLog(String value) {
        if (mIsLogging) {
            try {
                Date data = new Date();
                mSplLog = new FileWriter(LOGPATH + data.getDate() + "_" + (data.getMonth() + 1) + "_" + (data.getYear() + 1900)
                        + ".xls", true);
                mSplLog.append(data.getHours() + ":" + data.getMinutes() + ":" + data.getSeconds() + " - " + value + "\n");
                mSplLog.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private static boolean check_ok = false; 
    private static int media = 0; 
    private static int silence = 50;
    private static int last_media = silence;
    private static char dialtone = ' ';
    private static int next_ready = 1;

    /**
     * The outer loop ends only through an exception. While stopped, it polls every 300 ms. Any
     * exception reports ERROR_MSG and releases the recorder, so the thread cannot be restarted.
     */
    public void run() {   	

        try {
            while (true) { 
                if (mIsRunning) 
                    mRecordInstance.startRecording();
                while(mIsRunning){           

                    // DTMF extraction
                    long startTime = System.nanoTime();         
                    
                    mRecordInstance.startRecording();
                    // Reads goertzel_size samples into the 2816-slot buffer. The largest derived
                    // size, 96000 / 8000 * 205 = 2460, fits.
                    mRecordInstance.read(tempBuffer, 0, goertzel_size);
                                    
                    long estimatedTime = System.nanoTime() - startTime;
                    
                    long procesTime = System.nanoTime();          
                           
                    energy = ai.getEnergy();
                    Goertzel2 g = new Goertzel2 (FREQUENCY, goertzel_size, gain);
                                                   
                        int counter = 0;
                        st = "";
                        // counter follows the order of goertzel_freq. Only the first nine of the
                        // ten result slots are written here.
                        for ( short temp : goertzel_freq) {
                           
                        	 g.initGoertzel(temp);  
                             results[counter] = (int) Math.sqrt(g.processSamples(tempBuffer));                            
                                                        
                                counter++;                             
                        }
                            
                    long goertzel_telap = System.nanoTime() - procesTime;

                
                if (this.multi == true) {
                    // One MultiGoertzel thread per frequency; each writes its own results slot.
                    Thread[] workers = new Thread[goertzel_freq.length];
                    for (int i = 0; i < goertzel_freq.length; i++) {
                        workers[i] = new Thread(new MultiGoertzel(FREQUENCY, goertzel_size, gain, goertzel_freq[i], tempBuffer, i));
                        workers[i].start();
                    }
                    for (Thread worker : workers) {
                        worker.join();
                    }
                }          
                
                // 'S' and ' ' mean no tone was decided.
                dialtone = ai.decide2(sensitivity, results);
                               		                

                if( dialtone != 'S' && dialtone != ' '){ 
                	
                	last_tone = dialtone;
                    Message msg = mHandle.obtainMessage(MY_MSG, dialtone);
                    mHandle.sendMessage(msg);
                    writeLog("" + dialtone);
                    last_media = media;
                    silence = last_media;
	                   
                 
                 }
                else {
                	// The payload is the read time converted from nanoseconds to milliseconds.
                	Message msg = mHandle.obtainMessage(TIME_MSG, (estimatedTime / 1000000));
                    mHandle.sendMessage(msg);
                }  	
                	                       
                }
                
                mRecordInstance.stop();
                if (!mIsRunning) {
                    if (mRecordInstance != null)
                        mRecordInstance.stop();
                    Thread.sleep(300);
                }
            }    

        } catch (Exception e) {
            e.printStackTrace();
            Message msg = mHandle.obtainMessage(ERROR_MSG, "" + e.getLocalizedMessage());
            mHandle.sendMessage(msg);
            if (mRecordInstance != null) {
                mRecordInstance.release();
                mRecordInstance = null;
            }
            return;
        }
    }

    /**
     * Building from the String keeps the decimal form, so round(2.675, 2) gives 2.68, while the
     * binary double value would round to 2.67.
     */
    public double round(double d, int decimalPlace) {
        // see the Javadoc about why we use a String
        // in the constructor
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(decimalPlace, BigDecimal.ROUND_HALF_UP);
        return bd.doubleValue();
    }
    
    /**
     * Rates are tried from highest to lowest, and each supported rate overwrites the previous one,
     * so the lowest supported rate is the one kept.
     */
    public void getValidSampleRates() {
    	  for (int rate : new int[] {96000, 48000, 44100, 22050, 16000, 11025, 8000}) {  // add the rates you wish to check against
    	    int bufferSize = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_CONFIGURATION_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    	    // getMinBufferSize returns a negative error code for an unsupported configuration.
    	    if (bufferSize > 0) {	      
    	    	Log.i("DTMF ToneExtractor", rate + " Supported");
    	    	FREQUENCY = rate;
    	        goertzel_size = FREQUENCY / 8000 * 205;
    	        BUFFSIZE = AudioRecord.getMinBufferSize(FREQUENCY, CHANNEL, ENCODING)*10; 
    	    } else {
    	    	Log.d("DTMF ToneExtractor", rate + " Not supported");
    	    }
    	    }
    	    Log.d("DTMF ToneExtractor", "Frequency of " + FREQUENCY+"Hz is chosen");
    	}
}
