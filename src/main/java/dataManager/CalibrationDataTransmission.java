package dataManager;

/**
 * Two-point normalization at one frequency: corrected = (raw - cal1) / (cal2 - cal1). With cal1 =
 * 0.1, cal2 = 0.9 and raw = 0.5, the result is 0.4 / 0.8 = 0.5. If cal1 equals cal2 the divisor is
 * zero, and divide returns NaN parts rather than throwing.
 */
public class CalibrationDataTransmission implements ICalibrationData
{
    protected long frequency;
    protected ComplexReading cal1;
    protected ComplexReading cal2;
    
    // Class constructor with raw data from OPEN and CLOSE calibrations
    public CalibrationDataTransmission(ComplexReading openCalibration, ComplexReading closeCalibration) throws IllegalArgumentException
    {
        // Check for null arguments
        if((openCalibration == null) || (closeCalibration == null))
        {
            throw new IllegalArgumentException("Error : passed parameter is null.");
        }
        else
        {
            cal1 = openCalibration;
            cal2 = closeCalibration;
            
            //  Check if frequencies match
            if(openCalibration.frequency != closeCalibration.frequency)
            {
                throw new IllegalArgumentException("Error : frequencies in provided arguments don't match");
            }
            // Check for negative frequency
            else if(openCalibration.frequency < 0L)
            {
                throw new IllegalArgumentException("Error : provided frequency is negative");
            }
        }
        
        // Frequencies were checked equal above, so the open reading's frequency is the stored one.
        frequency = openCalibration.frequency;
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
     */
    @Override
    public ComplexReading[] correctReading(ComplexReading[] rawNumber) throws IllegalArgumentException
    {        
        // Check for valid array
        if((rawNumber == null) || (rawNumber.length != 1))
        {
            throw new IllegalArgumentException("Passed argument mustn't have a length different than 1 when operating with a class which doesn't support 2 port readings.");
        }
        
        // Calculate correcter reading
        final ComplexReading correctedNumber = ComplexReading.divide(ComplexReading.subtract(rawNumber[0], cal1), ComplexReading.subtract(cal2, cal1));
        
        // Verify if frequency isn't negative
        if(rawNumber[0].frequency < 0L)
        {
            // The negative check comes after the division, and the raw frequency is never compared
            // with the calibration frequency.
            throw new IllegalArgumentException("Error : Provided frequency is negative");
        }
        
        correctedNumber.frequency = rawNumber[0].frequency;
        
        return (new ComplexReading[] {correctedNumber});
    }
}
