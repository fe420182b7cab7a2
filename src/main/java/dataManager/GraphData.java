package dataManager;

/**
 * Magnitude in dB and phase in degrees of one reading, used for plotting.
 */
public class GraphData
{
    protected double dB;
    protected double phase;
    protected long frequency;
    
    // class constructor to receive a data sample
    public GraphData(ComplexReading input)
    {
        // calculate needed values to display results graphically
        this.calculate(input);
    }
    
    // class constructor to receive already calculated data
    public GraphData(long _frequency, double _dB, double _phase)
    {
        dB = _dB;
        phase = _phase;
        frequency = _frequency;
    }
    
    // method that returns dB value
    public double getdB()
    {
        return dB;
    }
    
    // method that returns phase value
    public double getPhase()
    {
        return phase;
    }
    
    // method that returns frequency
    public long getFrequency()
    {
        return frequency;
    }
    
    // Method to perform required calculation on received ComplexReading sample
    public void calculate(ComplexReading input) throws ArithmeticException
    {        
        // dB = 20 * log10(|z|): 3+4i has |z| = 5, about 13.98 dB, and |z| = 0.1 gives -20 dB.
        // Phase from atan2 lies between -180 and 180 degrees.
        try
        {
            // calculate decibel data
            dB = 20.0 * Math.log10(Math.sqrt((input.imaginaryPart * input.imaginaryPart) + (input.realPart * input.realPart)));
            
            // calculate phase data
            phase = Math.toDegrees(Math.atan2(input.imaginaryPart, input.realPart));
            
            // copy frequency data
            frequency = input.frequency;
            
            // if infinity, set to -90 (gracefull handling)
            if(Double.isInfinite(dB) == true)
            {
                // A zero reading gives log10(0) = negative infinity. Any infinite dB is replaced
                // by -90 so the plot stays bounded; NaN is not caught by this check.
                dB = -90;
            }
        }
        catch(ArithmeticException exception)
        {
            System.out.println("Division by 0");
            throw exception;
        }
    }
}
