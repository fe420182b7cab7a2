package dataManager;

import exceptions.NoCalibrationDataException;

import java.io.Serializable;

/**
 * Calibration entry valid at one frequency. The static search picks, from a table of entries, the
 * one nearest a requested frequency.
 */
public interface ICalibrationData extends Serializable
{        
    // method getFrequency returns the stored frequency of the calibration data
    long getFrequency();
    
    // method correctReading corrects reading
    /**
     *  correctReading returns a corrected reading from a given input.
     * @param rawNumber Input ComplexReading array.
     * @return Returns a ComplexReading number.
     * @throws IllegalArgumentException Throw error if input is invalid.
     * @throws ArithmeticException Throw error if calculation of corrected reading causes an error
     */
    ComplexReading[] correctReading(ComplexReading[] rawNumber) throws IllegalArgumentException, ArithmeticException;
    
    // static method findCalibrationValue finds the correct calibration values at a given frequency
    /**
     *  findCalibrationValue returns the best suited calibration value for a given frequency.
     * @param calibrationValues Array of calibration data to search.
     * @param frequencySearch Frequency to match with calibration data frequency values.
     * @return Return correct class to correct readings.
     * @throws IllegalArgumentException Throw error if calibrationData array is invalid, a frequency is negative or the search parameters can't be mapped.
     * @throws NoCalibrationDataException Throw exception if frequencySearch is outside bounds of calibrationData frequencies.
     */
    static ICalibrationData findCalibrationValue(ICalibrationData[] calibrationValues, long frequencySearch) throws IllegalArgumentException, NoCalibrationDataException
    {
        // check for null or zero size array
        if((calibrationValues == null) || (calibrationValues.length <= 0))
        {
            throw new IllegalArgumentException("Error : provided array is invalid");
        }

        // Expects the array sorted by ascending, evenly spaced frequency. Only the first and last
        // entries bound the search, and the index is found by linear interpolation between them.
        long startFrequency = calibrationValues[0].getFrequency();
        long stopFrequency = calibrationValues[calibrationValues.length - 1].getFrequency();
        
        int sampleAmount = calibrationValues.length;
        
        // check for negative frequency
        if((frequencySearch < 0L) || (startFrequency < 0L) || (stopFrequency < 0L))
        {
            // Only the search and the two end frequencies are checked; inner entries are not.
            throw new IllegalArgumentException("Error : provided frequency is negative");
        }
        
        // check if frequency is inbound the calibration data to be found
        if ((frequencySearch < startFrequency) || (frequencySearch > stopFrequency))
        {
            // If the last frequency is below the first, every search lands here.
            throw new NoCalibrationDataException("Error: sample's frequency goes outside the bounds of calibration data saved.");
        }
        
        double mappedIndex = 0;
        
        // map frequencySearch
        try
        {
            // let map perform error checking
            mappedIndex = map(frequencySearch, startFrequency, stopFrequency, 0L, sampleAmount - 1);
        }
        catch(ArithmeticException exception)
        {
            // A single-entry array, or equal end frequencies, makes range1 zero, so such input
            // always ends here.
            throw new IllegalArgumentException("Invalid calibration search parameters.\nfrequencySearch = " + frequencySearch + " | startFrequency = " + startFrequency + " | stopFrequency = " + stopFrequency + " | sampleAmount = " + sampleAmount);
        }
        
        // convert to int
        int roundedOutput = (int) mappedIndex;
        
        // rounding output
        if((mappedIndex - roundedOutput) > 0.5)
        {
            // The cast truncates the non-negative value, and only a fraction strictly above 0.5
            // rounds up, so 1.5 stays 1. For example, start 0, stop 1000, five entries and search
            // 375 map to 1.5, giving index 1.
            roundedOutput++;
        }
        
        // make sure outputted vaule won't go outside array's boundaries
        // highest value
        if(roundedOutput >= sampleAmount)
        {
            roundedOutput = (sampleAmount - 1);
        }
        
        // lowest value
        if(roundedOutput < 0)
        {
            roundedOutput = 0;
        }
        
        return calibrationValues[roundedOutput];
    }
    
    // private static method map maps a value from a range to another
    private static double map(long input, long start1, long stop1, long start2, long stop2) throws ArithmeticException
    {
        // Linear map from [start1, stop1] to [start2, stop2]. An empty range on either side throws
        // instead of dividing by zero.
        final long offset = input - start1;
        final long range1 = stop1 - start1;
        final long range2 = stop2 - start2;
        
        // check if range1 or range2 is zero
        if((range1 == 0L) || (range2 == 0L))
        {
            throw new ArithmeticException("Invalid mapped value.");
        }
        
        // found scaled value for input
        return ((offset * ((double) range2 / range1)) + start2);
    }
}
