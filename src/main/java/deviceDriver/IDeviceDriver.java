package deviceDriver;

import dataManager.ComplexReading;

import java.io.IOException;

/**
 * Interface to implement for driver class implementations. <br><br>
 * 
 * Implementing classes must provide a public no-argument constructor.
 */
public interface IDeviceDriver {
	/**
	 * Returns maximum supported operation frequency by driver board in Hz
	 * 
	 * @return Frequency in Hz, 1e9 for 1GHz
	 */
	long maxSupportedFrequency();
	
	/**
	 * Returns minimum supported operation frequency by driver board in Hz
	 * 
	 * @return Frequency in Hz, 1e9 for 1GHz
	 */
	long minSupportedFrequency();
	
	/**
	 * Returns driver board minimum sampling rate
	 * 
	 * @return M samples / sec
	 */
	int getMinSampleRate();
	
	/**
	 * Returns driver board maximum sampling rate
	 * 
	 * @return M samples / sec
	 */
	int getMaxSampleRate();
	
	/**
	 * Returns number of available generator ports on board
	 * 
	 * @return Numbers of ports, iterating starting from zero to number - 1 included
	 */
	int getGeneratorBoardPorts();
	
	/**
	 * Returns number of available ports on board
	 * 
	 * @return Numbers of ports, iterating starting from zero to number - 1 included
	 */
	int getBoardPorts();
	
	/**
	 * Return completion percentage of ongoing user request sweep, negative if no sweep is ongoing. <br><br>
	 * See {@link #runSweep(int, long, long, int, int)}
	 * 
	 * @return Double between 0 and 1
	 */
	double getSweepPercentage();
	
	/**
	 * Returns output data of a sweep simulation, <b>null</b> if no sweep is present, exception thrown if sweep is ongoing. <br><br>
	 * Check {@link #getSweepPercentage()} to ensure operation is complete. <br><br>
	 * 
	 * <b>For all ports : </b> <br>
	 * 
	 * <b>Array sampling frequency is defined by startFrequency and endFrequency passed to {@link #runSweep(int, long, long, int, int)}</b>
	 * 
	 * @return Array of :<br> . array of ports<br> . array of sampled frequencies, equally spaced between start and end frequency.
	 */
	ComplexReading[][] getSweepOutput();
	
	/**
	 * Cancels running sweep operation, if one is present. <br>
	 * Also removes the sweep output from memory if no requests are issued.
	 */
	void cancelSweep();
	
	/**
	 * Executes a full band sweep for selected ports, program execution will start to get sampled levels for each frequency.
	 * 
	 * @param mode Sweep mode to use as a reference
	 * @param startFrequency Frequency to start sweep in Hz, 1e9 for 1GHz
	 * @param endFrequency Frequency to end sweep in Hz, 1e9 for 1GHz
	 * @param samples Samples amount
	 * @param sampleRate Sample rate, as saved in the board settings
	 */
	void runSweep(int mode, long startFrequency, long endFrequency, int samples, int sampleRate);
	
	/**
	 * Starts board generator. <br><br>
	 * Doesn't provide any functionality to block execution of other ongoing operation (e.g. sweep).
	 * 
	 * @param frequency Generator frequency in Hz : 1e9 = 1GHz
	 * @param offset Generator offset
	 * @param amplitude Generator square amplitude in dBm : 0 for 0dBm
	 * @param dutyCycle Generator duty cycle in %
	 * @param phase Generator phase offset in radians
	 * 
	 * @throws IOException
	 */
	void startGenerator(long frequency, long offset, double amplitude, double dutyCycle, double phase) throws IOException;
	
	/**
	 * Stops ongoing generator if any, throws exception if no device is connected.
	 * 
	 * @throws IOException
	 */
	void stopGenerator() throws IOException;
	
	/**
	 * Get firmware version of connected board. <br><br>
	 * 
	 * <b>Requires connected board</b> <br>
	 * 
	 * @return Formatted firmware version string
	 * @throws IOException
	 */
	String getFirmwareVersion() throws IOException;
	
	/**
	 * Get battery voltage on connected board. <br><br>
	 * 
	 * <b>Requires connected board</b> <br>
	 * 
	 * @return Battery voltage
	 * @throws IOException
	 */
	double getBatteryVoltage() throws IOException;
	
	/**
	 * Reset current ongoing operation, if any. <br>
	 * For wireless sweeping boards, also resets connection to wireless AP. <br><br>
	 * 
	 * <b>Requires connected board, function connects and disconnects board if not previously connected to allow communication</b> <br>
	 * 
	 * @throws IOException
	 */
	void resetBoard() throws IOException;
	
	/**
	 * Mount this driver on the requested port, exception if already connected or on communication error. <br><br>
	 * 
	 * Function is implemented for serial boards, wireless driver simply won't implement anything.
	 * 
	 * @param portName Common serial port name on system
	 * 
	 * @throws IOException
	 * @throws IllegalArgumentException 
	 */
	void boardConnect(String portName) throws IOException, IllegalArgumentException;
	
	/**
	 * Returns connected port description, <b>null</b> if not connected. <br><br>
	 * 
	 * Function will return IP for wireless boards, Serial port name for serial boards.
	 * 
	 * @return String describing connected port
	 */
	String getBoardPortDescription();
	
	/**
	 * Returns device communication port for wireless only, negative for serial boards. <br><br>
	 * 
	 * @return Device communication port, negative for serial boards
	 */
	short getDefaultWirelessPort();
	
	/**
	 * Disconnects the driver from the board to which it was connected. <br><br>
	 * 
	 * Function is implemented for serial boards, wireless driver simply won't implement anything. <br>
	 * For wireless connected boards, use function {@link #resetBoard()} to reset gracefully.
	 * 
	 * @throws IOException
	 */
	void boardDisconnect() throws IOException;
}
