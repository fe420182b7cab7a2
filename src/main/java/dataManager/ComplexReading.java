/*
 * Holds a complex value tagged with the frequency it was read at, plus static arithmetic that the
 * calibration and graph code chains to correct and plot readings. Every operation returns a new
 * object and leaves its operands untouched. The result always takes the first operand's frequency.
 * The public constructor rejects negative frequencies. Multiply and divide start from the private
 * zeroed constructor and then set the fields directly.
 */
package dataManager;

import java.io.Serializable;

public class ComplexReading implements Serializable
{
    protected double realPart;
    protected double imaginaryPart;
    protected long frequency;
    
    // constructor with initialized parameters
    public ComplexReading(double real, double imaginary, long _frequency) throws IllegalArgumentException
    {
        // Zero is accepted, so constant terms may be built with frequency 0.
        if(_frequency < 0L)
        {
            throw new IllegalArgumentException("Error : received negative frequency argument. Exiting.");
        }
        
        realPart = real;
        imaginaryPart = imaginary;
        frequency = _frequency;
    }
        // private empty constructor
        private ComplexReading()
        {
            // Used only by multiply and divide, which overwrite every field. Their frequency comes
            // from an existing reading, so the negative check is not repeated.
            realPart = 0.0;
            imaginaryPart = 0.0;
            frequency = 0L;
        }

    // define addition operation
    public static ComplexReading add(ComplexReading firstOperand, ComplexReading secondOperand)
    {
        // The second operand's frequency is ignored, here and in every other operation.
        return (new ComplexReading((firstOperand.realPart + secondOperand.realPart), (firstOperand.imaginaryPart + secondOperand.imaginaryPart), firstOperand.frequency));
    }
    
    // define subtraction operation
    public static ComplexReading subtract(ComplexReading firstOperand, ComplexReading secondOperand)
    {
        return (new ComplexReading((firstOperand.realPart - secondOperand.realPart), (firstOperand.imaginaryPart - secondOperand.imaginaryPart), firstOperand.frequency));
    }
    
    // define multiplication operation
    public static ComplexReading multiply(ComplexReading firstOperand, ComplexReading secondOperand)
    {
        final ComplexReading output = new ComplexReading();
        
        // Computes (ac − bd) + (ad + bc)i; for example, (1+2i)(3+4i) gives −5 + 10i.
        output.realPart = (firstOperand.realPart * secondOperand.realPart) - (firstOperand.imaginaryPart * secondOperand.imaginaryPart);
        output.imaginaryPart = (firstOperand.realPart * secondOperand.imaginaryPart) + (secondOperand.realPart * firstOperand.imaginaryPart);
        output.frequency = firstOperand.frequency;
        
        return output;
    }
    
    // define division operation
    public static ComplexReading divide(ComplexReading firstOperand, ComplexReading secondOperand) throws ArithmeticException
    {
        // this function scales by the larger component of the divisor instead of
        // using the regular operations: (a + bi) / (c + di) = ((ac + bd)/(c^2 +d^2)) +((bc-ad)/(c^2+d^2))i
        // which avoids an overflowing c^2 + d^2 intermediate result
        final ComplexReading output = new ComplexReading();
        
        try
        {
            // divide by the larger component of the divisor
            if(Math.abs(secondOperand.realPart) >= Math.abs(secondOperand.imaginaryPart))
            {
                // With divisor c+di and |c| ≥ |d|, the ratio is d/c, which stays within [−1, 1].
                // The denominator c + d·(d/c) equals (c² + d²)/c without forming the squares.
                double ratio = secondOperand.imaginaryPart / secondOperand.realPart;
                double denominator = secondOperand.realPart + secondOperand.imaginaryPart * ratio;
                output.realPart = (firstOperand.realPart + firstOperand.imaginaryPart * ratio) / denominator;
                output.imaginaryPart = (firstOperand.imaginaryPart - firstOperand.realPart * ratio) / denominator;
            }
            else
            {
                // Mirror case with ratio c/d. For example, (1+2i)/(3+4i) gives ratio 0.75 and
                // denominator 6.25, so the real part is 2.75/6.25 = 0.44 and the imaginary part is
                // 0.5/6.25 = 0.08.
                double ratio = secondOperand.realPart / secondOperand.imaginaryPart;
                double denominator = secondOperand.imaginaryPart + secondOperand.realPart * ratio;
                output.realPart = (firstOperand.imaginaryPart + firstOperand.realPart * ratio) / denominator;
                output.imaginaryPart = (firstOperand.imaginaryPart * ratio - firstOperand.realPart) / denominator;
            }
            
            output.frequency = firstOperand.frequency;
            
            return output;
        }
        catch(ArithmeticException exception)
        {
            throw exception;
        }        
    }
    
    // Methods that returns data from class
    public double getRealPart()
    {
        return realPart;
    }
    public double getImaginaryPart()
    {
        return imaginaryPart;
    }
    public long getFrequency()
    {
        return frequency;
    }
}
