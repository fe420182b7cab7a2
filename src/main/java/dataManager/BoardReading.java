package dataManager;

/**
 * This class holds the raw value of a reading as returned from the board. This means
 * that {@link BoardReading} can hold either a single port or dual port reading.
 */
public class BoardReading {
	
	/**
	 * <p><u>Attributes :</u></p>
	 * 
	 * {@link #reading} is a two-dimension array of four slots. A single port reading
	 * only fills the slot of its sweep mode (0 or 1), while a dual port reading fills
	 * all four slots. In any case, the second dimension is the series of readings
	 * which was taken.
	 * 
	 */
	protected final GraphData[][] reading = new GraphData[4][];
	
	/**
	 * Holds the name of the file. This attribute can be left unassigned if it never
	 * gets saved to a file, in which case it stays "Unnamed"
	 */
	protected String fileName = "Unnamed";
	
	/**
	 * Constructor for single port construction
	 * 
	 * @param _reading The set of board readings as retrieved from the board reading
	 * @param sweepMode The sweep mode of the reading, 0 or 1
	 * 
	 * @throws IllegalArgumentException if passed parameters are <code>null</code> or invalid
	 */
	public BoardReading(GraphData[] _reading, int sweepMode) throws IllegalArgumentException
	{
		// Only slots 0 and 1 are valid for a single port reading; the other three slots stay null.
		if(sweepMode != 0 && sweepMode != 1)
			throw new IllegalArgumentException("Error : Sweep mode passed (" + sweepMode + ") is "
					+ "neither 0 or 1. Invalid Parameter.");
		
		if(_reading == null) throw new IllegalArgumentException("Error: the reading passed to"
				+ " the constructor is null");
		
		// The array is copied slot by slot, so later changes to the caller's array do not reach
		// this reading. The GraphData objects themselves are shared, not copied.
		reading[sweepMode] = new GraphData[_reading.length];
		for(int i = 0; i < _reading.length; i++)
			reading[sweepMode][i] = _reading[i];
	}
	
	/**
	 * Constructor for single port construction
	 * 
	 * @param _reading The set of board readings as retrieved from the board reading
	 * @param sweepMode The sweep mode of the reading, 0 or 1
	 * @param _fileName The name of the file of the reading
	 * 
	 * @throws IllegalArgumentException if passed parameters are <code>null</code> or invalid
	 */
	public BoardReading(GraphData[] _reading, int sweepMode, String _fileName) throws IllegalArgumentException
	{
		if(sweepMode != 0 && sweepMode != 1)
			throw new IllegalArgumentException("Error : Sweep mode passed (" + sweepMode + ") is "
					+ "neither 0 or 1. Invalid Parameter.");
		
		if(_reading == null) throw new IllegalArgumentException("Error: the reading passed to"
				+ " the constructor is null");
		
		// A name given here other than "Unnamed" cannot be replaced later through setFileName.
		fileName = _fileName;
		
		reading[sweepMode] = new GraphData[_reading.length];
		for(int i = 0; i < _reading.length; i++)
			reading[sweepMode][i] = _reading[i];
	}
	
	/**
	 * Constructor for dual port construction
	 * 
	 * @param _reading The set of board readings as retrieved from the board reading routine
	 * 
	 * @throws IllegalArgumentException if passed parameters are <code>null</code> or invalid
	 */
	public BoardReading(GraphData[][] _reading) throws IllegalArgumentException
	{
		if(_reading == null || _reading.length != 4)
			throw new IllegalArgumentException("Error: Invalid passed array of data to"
					+ " construct BoardReading");
		
		for(int i = 0; i < _reading.length; i++)
		{
			// Each inner array must be non-null; a null slot fails here with a
			// NullPointerException, not an IllegalArgumentException.
			reading[i] = new GraphData[_reading[i].length];
			for(int j = 0; j < _reading[i].length; j++)
			{
				reading[i][j] = _reading[i][j];
			}
		}
	}
	
	/**
	 * Constructor for dual port construction
	 * 
	 * @param _reading The set of board readings as retrieved from the board reading routine
	 * @param _fileName The name of the file of the reading
	 * 
	 * @throws IllegalArgumentException if passed parameters are <code>null</code> or invalid
	 */
	public BoardReading(GraphData[][] _reading, String _fileName) throws IllegalArgumentException
	{
		if(_reading == null || _reading.length != 4)
			throw new IllegalArgumentException("Error: Invalid passed array of data to"
					+ " construct BoardReading");
		
		fileName = _fileName;
		
		for(int i = 0; i < _reading.length; i++)
		{
			reading[i] = new GraphData[_reading[i].length];
			for(int j = 0; j < _reading[i].length; j++)
			{
				reading[i][j] = _reading[i][j];
			}
		}
	}
	
	/**
	 * Sets the name of the file (if saved file) for the BoardReading.
	 * The name is only set if it is still "Unnamed"
	 * 
	 * @param name The name of the file
	 */
	public void setFileName(String name)
	{
		if(name == null) return;
		// The first name wins: once the name differs from "Unnamed", later calls leave it
		// unchanged.
		if(fileName.equals("Unnamed")) fileName = name;
	}
	
	/**
	 * Returns the name of the file (if saved or loaded file) for the BoardReading
	 * 
	 * @return The file name
	 */
	public String getFileName()
	{
		return fileName;
	}
	
	/**
	 * Returns the stored readings. If {@link #getSweepMode()} is negative, a copy
	 * of all the four arrays of {@link #reading} is returned; otherwise a single
	 * element array holding the reading of the present sweep mode is returned.
	 * 
	 * @return The stored readings
	 */
	public GraphData[][] getReading()
	{
		int sweepMode = this.getSweepMode();
		
		// Reached when slots 0 and 1 are both filled or both empty. The copy reads the length of
		// all four slots, which the dual port constructors always fill.
		if(sweepMode < 0)
		{
			GraphData[][] readingClone = new GraphData[reading.length][];
			for(int parameter = 0; parameter < reading.length; parameter++)
			{
				readingClone[parameter] = new GraphData[reading[parameter].length];
				for(int buffer = 0; buffer < reading[parameter].length; buffer++)
					readingClone[parameter][buffer] = reading[parameter][buffer];
			}
			
			return readingClone;
		}
		else
		{
			// The inner array returned is the stored one, not a copy, so writes into it change
			// this reading.
			return new GraphData[][] {reading[sweepMode]};
		}
	}
	
	/**
	 * Returns the sweep mode of the stored reading
	 * 
	 * @return <code>-1</code> if both sweep modes are present (or none is).
	 * <code>0</code> if lower frequency band is present and higher
	 * isn't, <code>1</code> if higher frequency band is present and
	 * lower isn't
	 */
	public int getSweepMode()
	{
		// Only slots 0 and 1 decide the mode; slots 2 and 3 are never inspected here.
		if(reading[0] != null && reading[1] != null) return -1;
		else if(reading[0] != null) return 0;
		else if(reading[1] != null) return 1;
		
		// A reading with neither slot 0 nor slot 1 also reports -1, the same as a dual port
		// reading.
		return -1;
	}
	
	private enum ReadingProperty {
		DB_MAX, DB_MIN, PHASE_MAX, PHASE_MIN;
	};
	
	/**
	 * Shared scan behind the max/min getters. It seeds with the first sample of slot 0 (or of the
	 * sweep-mode slot), then scans every non-null slot. Example: slot 0 dB {-3, -10} and slot 1 dB
	 * {-1} give DB_MAX -1 and DB_MIN -10. The seed slot must hold at least one sample.
	 */
	private double getProperty(ReadingProperty property)
	{
		double propertyValue;
		
		int availableReading;
		if(getSweepMode() < 0) availableReading = 0;
		else availableReading = getSweepMode();
		
		switch(property)
		{
		// The seed must come from the same field that is compared below: dB for the DB cases,
		// phase otherwise.
		case DB_MIN:
		case DB_MAX:
			//Start from the first value of an available reading
			propertyValue = reading[availableReading][0].dB;
			break;
		// Covers PHASE_MAX and PHASE_MIN; any new property constant would also land here.
		default: //PHASE...
			propertyValue = reading[availableReading][0].phase;
			break;
		}
		
		for(int currentMode = 0; currentMode < reading.length;
				currentMode++)
		{
			// Skipping empty slots lets a single port reading scan only its own sweep mode.
			if(reading[currentMode] == null) continue;
			for(int search = 0;
					search < reading[currentMode].length;
					search++)
			{
				switch(property)
				{
				case DB_MAX:
					if(reading[currentMode][search].dB > propertyValue)
						propertyValue = reading[currentMode][search].dB;
					break;
					
				case DB_MIN:
					if(reading[currentMode][search].dB < propertyValue)
						propertyValue = reading[currentMode][search].dB;
					break;
					
				case PHASE_MAX:
					if(reading[currentMode][search].phase > propertyValue)
						propertyValue = reading[currentMode][search].phase;
					break;
					
				case PHASE_MIN:
					if(reading[currentMode][search].phase < propertyValue)
						propertyValue = reading[currentMode][search].phase;
					break;
				}
			}
		}
		
		return propertyValue;
	}
	
	/**
	 * Returns the maximum value of gain (in dB) for the stored
	 * reading. 
	 * 
	 * @return The max gain dB value for this reading.It is not warranted
	 * that this number is <= 0.
	 */
	public double getMaxdB()
	{
		return getProperty(ReadingProperty.DB_MAX);
	}
	
	/**
	 * Returns the minimum value of gain (in dB) for the stored
	 * reading. 
	 * 
	 * @return The min gain dB value for this reading. It is not warranted
	 * that this number is <= 0.
	 */
	public double getMindB()
	{
		return getProperty(ReadingProperty.DB_MIN);
	}
	
	
	/**
	 * Returns the average value of gain (in dB) between the maximum and minimum
	 * value of gain for the stored reading. 
	 * Be aware that this methods calls two different sub methods, so it is not
	 * very optimized
	 * 
	 * @return The average gain dB value for this reading. It could be possible
	 * that this number is > 0
	 */
	public double getAvgdB()
	{
		// This is the midpoint of the extremes, not the mean of all samples. Example: min -20 and
		// max -4 give -12.
		double sum = getMindB() + getMaxdB();
		
		return (sum / 2.0);
	}
	
	/**
	 * Returns the maximum value of phase in radians for the stored reading. 
	 * 
	 * @return The maximum value of phase for this reading. It could be possible that
	 * this number is larger than PI (>180°)
	 */
	public double getMaxPhase()
	{
		return getProperty(ReadingProperty.PHASE_MAX);
	}
	
	/**
	 * Returns the minimum value of phase in radians for the stored reading. 
	 * 
	 * @return The minimum value of phase for this reading. It could be possible that
	 * this number is smaller than -PI (<-180°)
	 */
	public double getMinPhase()
	{
		return getProperty(ReadingProperty.PHASE_MIN);
	}
	
	/**
	 * Returns the average value between the minimum and maximum
	 * phase for the stored reading.
	 * It could be possible that this number is bigger than PI (>180°)
	 * Be aware that this methods calls two different sub methods, so it is not
	 * very optimized
	 * 
	 * @return The average phase value for this reading
	 */
	public double getAvgPhase()
	{
		// This is the midpoint of the extremes with no phase unwrapping. Example: min -π/2 and max
		// π give π/4.
		double sum = getMinPhase() + getMaxPhase();
		
		return (sum / 2.0);
	}
	
	/**
	 * Returns the minimum frequency for this reading
	 * 
	 * @return The lowest frequency for this reading 
	 */
	public long getMinFreq()
	{
		int availableReading;
		if(getSweepMode() < 0) availableReading = 0;
		else availableReading = getSweepMode();
		
		// Only the first sample of each slot is compared, so each slot is expected to be sorted by
		// rising frequency.
		long lowFreq = reading[availableReading][0].frequency;
		
		for(int currentReading = 0; currentReading < reading.length;
				currentReading++)
		{
			if(reading[currentReading] == null) continue;
			if(reading[currentReading][0].frequency < lowFreq)
				lowFreq = reading[currentReading][0].frequency;
		}
		
		return lowFreq;
	}
	
	/**
	 * Returns the maximum frequency for this reading
	 * 
	 * @return The highest frequency for this reading 
	 */
	public long getMaxFreq()
	{
		int availableReading;
		if(getSweepMode() < 0) availableReading = 0;
		else availableReading = getSweepMode();
		
		// The last sample of each slot is taken as its highest frequency, under the same ordering
		// rule as getMinFreq.
		long highFreq = reading[availableReading][reading[availableReading].length - 1].frequency;
		
		for(int currentReading = 0; currentReading < reading.length;
				currentReading++)
		{
			if(reading[currentReading] == null) continue;
			if(reading[currentReading][reading[currentReading].length - 1].frequency
					> highFreq)
				highFreq = reading[currentReading][reading[currentReading].length - 1].frequency;
		}
		
		return highFreq;
	}
	
	/**
	 * Returns the size of frequency space (therefore, if you sum the
	 * returned number to the result of {@link #getMinFreq()}, you should have
	 * that exact number as a result of {@link #getMaxFreq()})
	 * 
	 * @return The frequency span of this reading
	 */
	public long getFreqSpan()
	{
		// Example: min 1,000,000 and max 3,000,000 give 2,000,000. A single-point reading gives 0.
		return this.getMaxFreq() - this.getMinFreq();
	}
}
