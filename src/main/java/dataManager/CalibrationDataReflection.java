package dataManager;

/**
 * One-port correction built from three raw readings taken at one frequency. The error terms
 * deltaE, E00 and E11 are solved from those readings, and correctReading applies them to later raw
 * readings.
 */
public class CalibrationDataReflection implements ICalibrationData
{
    protected long frequency;
    protected ComplexReading deltaE;
    protected ComplexReading E00;
    protected ComplexReading E11;

    // Class constructor with raw data from OPEN, SHORT and LOAD calibrations
    public CalibrationDataReflection(ComplexReading openCalibration, ComplexReading shortCalibration, ComplexReading loadCalibration)
                                                                throws IllegalArgumentException, ArithmeticException
    {
        // Check for null arguments
        if((openCalibration == null) || (shortCalibration == null) || (loadCalibration == null))
        {
            throw new IllegalArgumentException("Pararmeters passed are null.");
        }
        else
        {
            // Verify that all frequency match
            if((openCalibration.frequency != shortCalibration.frequency) || (shortCalibration.frequency != loadCalibration.frequency))
            {
                throw new IllegalArgumentException("Error : frequency in provided arguments don't match");
            }
            // Check for negative frequency
            else if((openCalibration.frequency < 0L) || (shortCalibration.frequency < 0L) || (loadCalibration.frequency < 0L))
            {
                throw new IllegalArgumentException("Error : negative frequency in one of provided arguments");
            }
        }
        
        // Define theorical values for the various calibration values
        final ComplexReading openCalibrationConstant = new ComplexReading(0.0, 0.0, 0L);
        // These constants are the expected values each raw reading is solved against: 0 for
        // openCalibration, -1 for shortCalibration and 1 for loadCalibration. Their frequency of 0
        // carries into intermediate products but is never stored.
        final ComplexReading shortCalibrationConstant = new ComplexReading(-1.0, 0.0, 0L);
        final ComplexReading loadCalibrationConstant = new ComplexReading(1.0, 0.0, 0L);
        // All three frequencies were checked equal above, so the open reading's frequency stands
        // for all of them.
        frequency = openCalibration.frequency;
        
        // Calculate values used to calibrate the device via raw readings.
        try
        {
            // Order matters: E11 uses deltaE, and E00 uses both E11 and deltaE, so these three
            // assignments cannot be reordered.
            deltaE = ComplexReading.divide(ComplexReading.add(ComplexReading.multiply(ComplexReading.subtract(ComplexReading.multiply(shortCalibrationConstant, shortCalibration), ComplexReading.multiply(loadCalibrationConstant, openCalibration)), ComplexReading.subtract(openCalibration, loadCalibration)), ComplexReading.multiply(ComplexReading.subtract(ComplexReading.multiply(openCalibrationConstant, loadCalibration), ComplexReading.multiply(loadCalibrationConstant, openCalibration)), ComplexReading.subtract(shortCalibration, openCalibration))), ComplexReading.subtract(ComplexReading.multiply(ComplexReading.subtract(ComplexReading.multiply(shortCalibrationConstant, shortCalibration), ComplexReading.multiply(loadCalibrationConstant, openCalibration)), ComplexReading.subtract(openCalibrationConstant, loadCalibrationConstant)), ComplexReading.multiply(ComplexReading.subtract(ComplexReading.multiply(openCalibrationConstant, loadCalibration), ComplexReading.multiply(loadCalibrationConstant, openCalibration)), ComplexReading.subtract(shortCalibrationConstant, loadCalibrationConstant))));
            E11 = ComplexReading.divide(ComplexReading.add(ComplexReading.subtract(shortCalibration, openCalibration), ComplexReading.multiply(ComplexReading.subtract(shortCalibrationConstant, loadCalibrationConstant), deltaE)), ComplexReading.subtract(ComplexReading.multiply(shortCalibrationConstant, shortCalibration), ComplexReading.multiply(loadCalibrationConstant, openCalibration)));
            E00 = ComplexReading.add(ComplexReading.subtract(openCalibration, ComplexReading.multiply(ComplexReading.multiply(loadCalibrationConstant, openCalibration), E11)), ComplexReading.multiply(loadCalibrationConstant, deltaE));
        }
        catch(ArithmeticException exception)
        {
            // Any ArithmeticException from the complex operations is rethrown with this prefix and
            // the original text appended.
            throw new ArithmeticException("Error : invalid calibration values. Error : " + exception.toString());
        }
    }
    
    // Class constructor with data directly from a calibration file
    public CalibrationDataReflection(long _frequency, ComplexReading _deltaE, ComplexReading _E00, ComplexReading _E11)
    {
        // Nothing is checked here. Null terms or a negative frequency are stored as given, and a
        // null term only fails once correctReading uses it.
        frequency = _frequency;
        deltaE = _deltaE;
        E00 = _E00;
        E11 = _E11;
    }
    
    // Method that returns the stored frequency
    @Override
    public long getFrequency()
    {
        return frequency;
    }
    
    /**
     * Return corrected reading given a raw number.
     * 
     * @param rawNumber Array with a surface of 1, containing ComplexReading object from raw reading.
     * 
     * @return Return array of 1, containing corrected reading.
     * 
     * @throws IllegalArgumentException Throw exception if the array is invalid or the frequency is negative.
     * @throws ArithmeticException      Throw exception if calculation of the corrected reading fails.
     */
    @Override
    public ComplexReading[] correctReading(ComplexReading[] rawNumber) throws IllegalArgumentException, ArithmeticException
    {
        // Check for valid array
        if((rawNumber == null) || (rawNumber.length != 1))
        {
            throw new IllegalArgumentException("Passed argument mustn't have a length different than 1 when operating with a class which doesn't support 2 port readings.");
        }
        
        ComplexReading correctedNumber;
        
        // Calculate correcter reading
        try
        {
            // Inverts the error model: corrected = (raw - E00) / (raw * E11 - deltaE). The result
            // already carries raw's frequency, because subtract and divide keep their first
            // operand's.
            correctedNumber = ComplexReading.divide(ComplexReading.subtract(rawNumber[0], E00), ComplexReading.subtract(ComplexReading.multiply(rawNumber[0], E11), deltaE));
        }
        catch(ArithmeticException exception)
        {
            throw new ArithmeticException("Error : invalid calibration values. Error : " + exception.toString());
        }
        
        // Verify if frequency isn't negative
        if(rawNumber[0].frequency < 0L)
        {
            // This check runs only after the correction is computed, so a calculation error is
            // reported first. The raw frequency is never compared with this object's frequency.
            throw new IllegalArgumentException("Error : frequency can't be negative");
        }
        
        correctedNumber.frequency = rawNumber[0].frequency;
        
        return (new ComplexReading[] {correctedNumber});
    }
}
