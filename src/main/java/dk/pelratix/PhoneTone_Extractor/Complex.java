package dk.pelratix.PhoneTone_Extractor;

/**
 * A complex FFT value. Only its type is used, by the FFT buffers of PhoneToneProcessor.
 */
public class Complex {

}
