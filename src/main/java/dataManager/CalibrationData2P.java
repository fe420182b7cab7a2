package dataManager;

/**
 * This class is used to correct the readings of a dual port device
 * after 2-port calibration. See also {@link CalibrationDataReflection}
 * 
 * A {@link CalibrationData2P} consists of the results of the equations from various
 * different calibration steps (E<sub>DF</sub>, E<sub>RF</sub>, etc...) only
 * for ONE single frequency; {@link #correctReading(ComplexReading[])} function
 * needs only this data to correct a dual port reading. The array of
 * ComplexReadings in the case of dual port calibration is always arranged with
 * S11 from port 1, S21 forward from port 1, S12 reverse from port 2 and S22 from
 * port 2 (see also the class variables - S11, S21, S12, S22)
 * 
 * The corrected output has the same structural form, but contains
 * values of the corrected S-parameters for the 2 ports.
 * 
 */
public class CalibrationData2P implements ICalibrationData {

	//Initialization of constants
	private final int readingsPerSample = 4;
	/**
	 * Every four-element array taken or returned by this class uses this order. S21 sits at index
	 * 1 and S12 at index 2.
	 */
	private final int S11 = 0, S21 = 1, S12 = 2, S22 = 3;
	
	/**
	 * Frequency of calibration
	 */
	protected long frequency;
	
	/**
	 * Directivity leakage for port 1
	 */
	protected ComplexReading EDF;
	/**
	 * Reflection tracking for port 1
	 */
	protected ComplexReading ERF;
	/**
	 * Leakage cross-talk for port 2
	 */
	protected ComplexReading EXR;
	/**
	 * Transmission tracking for port 2
	 */
	protected ComplexReading ETR;
	
	/**
	 * Leakage crosstalk for port 1
	 */
	protected ComplexReading EXF;
	/**
	 * Transmission tracking for port 1
	 */
	protected ComplexReading ETF;
	/**
	 * Directivity leakage for port 2
	 */
	protected ComplexReading EDR;
	/**
	 * Reflection tracking for port 2
	 */
	protected ComplexReading ERR;
	
	/**
	 * Forward source matching
	 */
	protected ComplexReading ESF;
	/**
	 * Reverse source matching
	 */
	protected ComplexReading ESR;
	/**
	 * Forward load matching
	 */
	protected ComplexReading ELF;
	/**
	 * Reverse load matching
	 */
	protected ComplexReading ELR;

	/**
	 * The constructor checks that the frequencies of the readings match and
	 * if not throws {@link IllegalArgumentException}.
	 * E<sub>RF</sub>, E<sub>DF</sub>, E<sub>SF</sub> and E<sub>LF</sub> are computed from
	 * S11 calibration readings; E<sub>TF</sub> and E<sub>XF</sub> are computed from
	 * S21 calibration readings with the help of previously calculated parameters.
	 * Also, E<sub>RR</sub>, E<sub>DR</sub>, E<sub>SR</sub> and E<sub>LR</sub> are computed
	 * from S22 calibration readings, and E<sub>TR</sub> and E<sub>XR</sub> are computed
	 * from S12 calibration readings.
	 * 
	 * @param open 4 size array of the open readings
	 * 
	 * @param shrt 4 size array of the short readings
	 * 
	 * @param load 4 size array of the load readings
	 * 
	 * @param through 4 size array of the through readings
	 * 
	 * @throws IllegalArgumentException in case readings passed are <code>null</code> or invalid 
	 * @throws ArithmeticException if a calculation of the calibration parameters fails
	 */
	public CalibrationData2P(ComplexReading[] open, ComplexReading[] shrt, ComplexReading[] load,
			ComplexReading[] through) throws IllegalArgumentException, ArithmeticException
	{
		// ********** CHECKING IF PARAMETERS ARE VALID ********** //
		
		if(open == null || open.length != readingsPerSample
				|| shrt == null	|| shrt.length != readingsPerSample
				|| load == null || load.length != readingsPerSample
				|| through == null || through.length != readingsPerSample)
			throw new IllegalArgumentException("A passed parameter is null or of invalid length.");
		
		// ********** CHECKING IF FREQUENCIES OF THE READINGS ARE
		// ********** DIFFERENT. IF SO THROWING IllegalArgumentException
		frequency = open[S11].frequency;
		
		// The frequency is taken from open[S11]. All sixteen readings must then match it exactly.
		if(frequency < 0) throw new IllegalArgumentException("Frequency in passed parameter is negative");
		
		for(int currentReading = 0; currentReading < readingsPerSample;
				currentReading++)
		{
			// A null element in any array fails here with a NullPointerException.
			if(open[currentReading].frequency != frequency ||
					shrt[currentReading].frequency != frequency ||
					load[currentReading].frequency != frequency ||
					through[currentReading].frequency != frequency)
				throw new IllegalArgumentException("Frequencies don't match "
						+ "between readings");
		}
		
		// This rethrows unchanged; the message already carries the prefix added in
		// computeCalibrationParameters.
		try {
			computeCalibrationParameters(open, shrt, load, through);
		}catch(ArithmeticException e)
		{
			throw e;
		}
	}
	
	/**
	 * This method actually implements the calculations described
	 * in {@link CalibrationData2P} constructor
	 * 
	 * @param openCal Open readings
	 * @param shrtCal Short readings
	 * @param loadCal Load readings
	 * @param thruCal Through readings
	 */
	private void computeCalibrationParameters(ComplexReading[] openCal,
			ComplexReading[] shrtCal, ComplexReading[] loadCal, ComplexReading[] thruCal)
	throws ArithmeticException
	{
		// ******** CALCULATING REFLECTION ERROR TERMS ****************************** //
		
		EDF = loadCal[S11];
		// With matched loads on the ports, the measured reflection is the directivity term alone.
		EDR = loadCal[S22];
		
		try{
			// This follows from the ideal open (Γ=+1) and short (Γ=−1) standards: ESF = (O + S −
			// 2·EDF) / (O − S). If the open and short readings are equal, the divisor is zero.
			ESF = ComplexReading.divide(
				ComplexReading.subtract(ComplexReading.add(openCal[S11], shrtCal[S11]),
						ComplexReading.multiply(new ComplexReading(2D, 0D, 0L), EDF))
						, ComplexReading.subtract(openCal[S11], shrtCal[S11]));
			
			ESR = ComplexReading.divide(
					ComplexReading.subtract(ComplexReading.add(openCal[S22], shrtCal[S22]),
							ComplexReading.multiply(new ComplexReading(2D, 0D, 0L), EDR))
							, ComplexReading.subtract(openCal[S22], shrtCal[S22]));
		
			// ERF = −2·(O − EDF)(S − EDF) / (O − S). Example: EDF 0, O 0.9 and S −0.9 give ESF 0
			// and ERF 0.9.
			ERF = ComplexReading.divide(
					ComplexReading.multiply(new ComplexReading(-2D, 0D, 0L), 
							ComplexReading.multiply(
									ComplexReading.subtract(openCal[S11], EDF),
									ComplexReading.subtract(shrtCal[S11], EDF))),
							ComplexReading.subtract(openCal[S11], shrtCal[S11]));
		
			ERR = ComplexReading.divide(
					ComplexReading.multiply(new ComplexReading(-2D, 0D, 0L), 
							ComplexReading.multiply(
									ComplexReading.subtract(openCal[S22], EDR),
									ComplexReading.subtract(shrtCal[S22], EDR))),
							ComplexReading.subtract(openCal[S22], shrtCal[S22]));
		
			// This solves the through reflection T = EDF + ERF·ELF / (1 − ESF·ELF) for ELF. It
			// needs ERF and ESF, so it must stay after them.
			ELF = ComplexReading.divide(ComplexReading.subtract(thruCal[S11], EDF),
					ComplexReading.add(ERF, ComplexReading.multiply(
					ESF, ComplexReading.subtract(thruCal[S11], EDF))));
		
			ELR = ComplexReading.divide(ComplexReading.subtract(thruCal[S22], EDR),
					ComplexReading.add(ERR, ComplexReading.multiply(
					ESR, ComplexReading.subtract(thruCal[S22], EDR))));
		}catch(ArithmeticException e) {
			throw new ArithmeticException("Error while computing calibration: " + e.getMessage());
		}
		
		// ******** CALCULATING TRANSMISSION ERROR TERMS ****************************** //
		
		EXF = loadCal[S21];
		EXR = loadCal[S12];
		
		try {
			// From the through transmission, S21m = EXF + ETF / (1 − ESF·ELF). It needs ESF and
			// ELF from the reflection block above.
			ETF = ComplexReading.multiply(ComplexReading.subtract(thruCal[S21], EXF),
					ComplexReading.subtract(new ComplexReading(1D, 0D, 0L),
							ComplexReading.multiply(ESF, ELF)));
		
			ETR = ComplexReading.multiply(ComplexReading.subtract(thruCal[S12], EXR),
					ComplexReading.subtract(new ComplexReading(1D, 0D, 0L),
							ComplexReading.multiply(ESR, ELR)));
		}catch(ArithmeticException e) {
			throw new ArithmeticException("Error while computing calibration: " + e.getMessage());
		}
	}
	
	@Override
	public long getFrequency()
	{
		return frequency;
	}
	
	@Override
	public ComplexReading[] correctReading(ComplexReading[] rawNumber)
	throws IllegalArgumentException, ArithmeticException {
		
		// The input must use the same four-slot order as the calibration readings.
		if(rawNumber == null || rawNumber.length != readingsPerSample)
			throw new IllegalArgumentException("Passed parameter is null or of "
					+ "invalid length for dual port calibration");
		
		// The result goes into a new array, and the input array is left untouched.
		ComplexReading[] output = new ComplexReading[readingsPerSample];
		
		try {
		
			ComplexReading S11N, S12N, S21N, S22N;
			
			// Each normalized term removes its leakage term and divides by its tracking term
			// before the coupled correction below.
			S11N = ComplexReading.divide(ComplexReading.subtract(rawNumber[S11], EDF),
					ERF);
			S12N = ComplexReading.divide(ComplexReading.subtract(rawNumber[S12], EXR),
					ETR);
			S21N = ComplexReading.divide(ComplexReading.subtract(rawNumber[S21], EXF),
					ETF);
			S22N = ComplexReading.divide(ComplexReading.subtract(rawNumber[S22], EDR),
					ERR); 
			
			//Defines the common denominator to derive all other terms
			ComplexReading D;
			// D = (1 + S11N·ESF)(1 + S22N·ESR) − S21N·S12N·ELF·ELR. It is the common divisor of
			// all four outputs, so a zero D fails every one of them.
			D = ComplexReading.subtract(ComplexReading.multiply(
					ComplexReading.add(new ComplexReading(1D, 0D, 0L), ComplexReading.multiply(S11N, ESF)),
					ComplexReading.add(new ComplexReading(1D, 0D, 0L), ComplexReading.multiply(S22N, ESR))),
					ComplexReading.multiply(S21N, ComplexReading.multiply(S12N, ComplexReading.multiply(ELF, ELR))));
			
			
			output[S11] = ComplexReading.divide(
					ComplexReading.subtract(
							ComplexReading.multiply(S11N,
									ComplexReading.add(new ComplexReading(1D, 0D, 0L), ComplexReading.multiply(S22N, ESR))),
							ComplexReading.multiply(ELF, ComplexReading.multiply(S21N, S12N))),
					D);
			
			output[S22] = ComplexReading.divide(
					ComplexReading.subtract(
							ComplexReading.multiply(S22N,
									ComplexReading.add(new ComplexReading(1D, 0D, 0L), ComplexReading.multiply(S11N, ESF))),
							ComplexReading.multiply(ELR, ComplexReading.multiply(S21N, S12N))),
					D);
			
			output[S12] = ComplexReading.divide(
					ComplexReading.multiply(S12N, 
							ComplexReading.add(new ComplexReading(1D, 0D, 0L),
									ComplexReading.multiply(S11N, ComplexReading.subtract(ESF, ELR)))),
					D);
			
			output[S21] = ComplexReading.divide(
					ComplexReading.multiply(S21N,
							ComplexReading.add(new ComplexReading(1D, 0D, 0L), 
									ComplexReading.multiply(S22N, ComplexReading.subtract(ESR, ELF)))),
					D);
		}catch(ArithmeticException e)
		{
			throw new ArithmeticException("Error while correcting raw value using calibration: "
			+ e.getMessage());
		}
		
		return output;
	}
}
