package dataManager;

import exceptions.FileException;
import exceptions.NoCalibrationDataException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import main.Main;

/**
 * The point of this class is to store, during the program execution, the current calibration set,
 * so that it can be retrieved from here instead of being passed around.
 * 
 * Be aware! Calibration data is different from dual port to single port. This means that
 * this class actually manages two kinds of calibration data, for each kind can be loaded
 * or not and can have a different file path
 *
 */
public class CalibrationDataFileManager {

	/**
	 * 
	 * Saved calibration data for single port calibrations.
	 * First element of the array has the data for the LOWER range of frequencies,
	 * second element of the array has the data for the UPPER range of frequencies.
	 * 
	 */
	private static ICalibrationData[][] calibrationDataSinglePort = new ICalibrationData[2][];
	/**
	 * 
	 * Saved calibration data for dual port calibrations.
	 */
	private static ICalibrationData[] calibrationDataDualPort;
	
	///Current value of the path file of the single port calibration data
	private static String calibrationDataFilePathSinglePort = null;
	///Current value of the path file of the dual port calibration data
	private static String calibrationDataFilePathDualPort = null;
	///<code>true</code> if single port calibration is loaded
	private static boolean calibrationLoadedSinglePort = false;
	///<code>true</code> if dual port calibration is loaded
	private static boolean calibrationLoadedDualPort = false;
	
	/**
	 * This method allows to get the calibration data from the class.
	 * 
	 * @param sweepMode 0 or 1 to get single port calibration data of the low or high
	 * frequency band, 2 for dual port calibration data
	 * 
	 * @return The data of the current calibration for the sweep mode requested
	 * 
	 * @throws IllegalArgumentException if the sweep mode is not between 0 and 2
	 * @throws NoCalibrationDataException if for that sweep mode there isn't loaded calibration
	 * data
	 */
	public static ICalibrationData[] getCalibrationData(int sweepMode)
	throws IllegalArgumentException, NoCalibrationDataException
	{
		// 0 and 1 select the low and high single port bands; 2 selects dual port.
		if(sweepMode < 0 || sweepMode > 2)
			throw new IllegalArgumentException("Invalid parameter passed to method");
		
		if(sweepMode < 2)
		{
			// Both bands are set together by loadCalibrationDataSinglePort, so a null band means
			// nothing is loaded for single port.
			if(calibrationDataSinglePort[sweepMode] == null)
			throw new NoCalibrationDataException("No calibration data " +
					"loaded for single port");
			
			// The stored array is returned, not a copy, so changes by the caller reach the loaded
			// calibration.
			return calibrationDataSinglePort[sweepMode];
		}
		
		//Else check for dual port, then return it
		if(calibrationDataDualPort == null)
			throw new NoCalibrationDataException("No calibration data loaded for dual port");
		
		return calibrationDataDualPort;
	}
	
	/**
	 * Returns the file path where the current single port calibration data has been saved
	 * 
	 * @return Null if no file has been saved, the file path otherwise
	 */
	public static String getCalibrationDataFilePathSinglePort()
	{
		return calibrationDataFilePathSinglePort;
	}
	
	/**
	 * Returns the file path where the current dual port calibration data has been saved
	 * 
	 * @return Null if no file has been saved, the file path otherwise
	 */
	public static String getCalibrationDataFilePathDualPort()
	{
		return calibrationDataFilePathDualPort;
	}
	
	/**
	 * Returns the file name of the current single port calibration data saved
	 * 
	 * @return Null if no file was saved or loaded before
	 */
	public static String getCalibrationDataFileNameSinglePort()
	{
		if(calibrationDataFilePathSinglePort == null) return null;
		return new File(calibrationDataFilePathSinglePort).getName();
	}
	
	/**
	 * Returns the file name of the current dual port calibration data saved
	 * 
	 * @return Null if no file was saved or loaded before
	 */
	public static String getCalibrationDataFileNameDualPort()
	{
		if(calibrationDataFilePathDualPort == null) return null;
		return new File(calibrationDataFilePathDualPort).getName();
	}
	
	/**
	 * Is there some calibration data carried by this program? It doesn't
	 * matter whether you saved calibration to some file or not, since if
	 * a calibration was loaded then it will be always possible to read it from
	 * its storage class that is {@link CalibrationDataFileManager}
	 * 
	 * @return <code><b><u>true</u></b></code> if there is calibration in memory
	 * for single port.<code> <b><u>false</u></b> </code> otherwise
	 */
	public static boolean isCalibrationLoadedSinglePort()
	{
		return calibrationLoadedSinglePort;
	}
	
	/**
	 * Is there some calibration data carried by this program? It doesn't
	 * matter whether you saved calibration to some file or not, since if
	 * a calibration was loaded then it will be always possible to read it from
	 * its storage class that is {@link CalibrationDataFileManager}
	 * 
	 * @return <code><b><u>true</u></b></code> if there is calibration in memory
	 * for dual port.<code> <b><u>false</u></b> </code> otherwise
	 */
	public static boolean isCalibrationLoadedDualPort()
	{
		return calibrationLoadedDualPort;
	}
	
	/**
	 * This sets the data of the current loaded calibration set, for single port
	 * calibration.
	 * 
	 * @param calibrationDataToLoad Calibration data for the low and high frequency band
	 * @throws IllegalArgumentException if the parameter passed is <code>null</code> or
	 * its first dimension is not 2
	 */
	public static void loadCalibrationDataSinglePort(ICalibrationData[][] calibrationDataToLoad)
	throws IllegalArgumentException
	{
		if(calibrationDataToLoad == null)
			throw new IllegalArgumentException("Calibration data array passed is null");
		
		if(calibrationDataToLoad.length != 2)
			throw new IllegalArgumentException("Invalid calibration data array passed, "
					+ "first dimension not equal to 2");
		
		// Only the outer band arrays are copied; the ICalibrationData objects are shared. If band
		// 1 is null, band 0 is already replaced when the NullPointerException is thrown, and the
		// loaded flag keeps its old value.
		calibrationDataSinglePort[0] = calibrationDataToLoad[0].clone();
		calibrationDataSinglePort[1] = calibrationDataToLoad[1].clone();
		
		calibrationLoadedSinglePort = true;
	}
	
	/**
	 * This sets the data of the current loaded calibration set, for dual port
	 * calibration.
	 * 
	 * @param calibrationDataToLoad Calibration data for dual port
	 * @throws IllegalArgumentException if the parameter passed is <code>null</code>
	 */
	public static void loadCalibrationDataDualPort(ICalibrationData[] calibrationDataToLoad)
	throws IllegalArgumentException
	{
		if(calibrationDataToLoad == null)
			throw new IllegalArgumentException("Calibration data array passed is null");
		
		calibrationDataDualPort = calibrationDataToLoad.clone();
		calibrationLoadedDualPort = true;
	}
	
	/**
	 * This removes the calibration from the program memory and resets the
	 * loaded flags
	 */
	public static void unloadCalibration()
	{
		// A fresh two-slot array keeps getCalibrationData's indexing valid after unloading. The
		// file paths are not cleared.
		calibrationDataSinglePort = new ICalibrationData[2][];
		calibrationDataDualPort = null;
		calibrationLoadedSinglePort = false;
		calibrationLoadedDualPort = false;
	}
	
	/**
	 * Saves the calibration data in memory to a file, the path of which is passed as
	 * a parameter to the method, saving single or dual port
	 * calibration depending on the passed boolean parameter
	 * 
	 * @param filepath The path of the file where to write data
	 * @param dualPort If <b><u>true</u></b> then saves dual calibration data, elsewhere it
	 * saves only single port calibration data
	 * 
	 * @throws NoCalibrationDataException if there isn't any calibration data loaded
	 * @throws IOException in case any IO error occurred while writing the file
	 */
	public static void saveToFile(String filepath, boolean dualPort)
	throws NoCalibrationDataException, IOException, IllegalArgumentException
	{
		//Check for data loaded
		if(dualPort == true)
		{
			if(!calibrationLoadedDualPort)
				throw new NoCalibrationDataException("Error : no calibration "
					+ "loaded for dual port in calibration manager");
		}
		else
		{
			if(!calibrationLoadedSinglePort)
				throw new NoCalibrationDataException("Error: no calibration loaded "
					+ "for single port in calibration manager");
		}
		
		//Setting up output file
		File calibrationFile = new File(filepath);
		
		// A bare file name has no parent, so the file is created relative to the working
		// directory.
		File parentDirectory = calibrationFile.getParentFile();
		if(parentDirectory != null && !parentDirectory.exists())
		{
			try {
			parentDirectory.mkdirs();
			}catch(SecurityException exception)
			{
				// A SecurityException is rethrown as FileNotFoundException so callers handle a
				// single IOException type.
				throw new FileNotFoundException("Error encountered while attempting to"
						+ " create the nonexistent's file parent directory");
			}
		}
		
		try {
			// An existing file is kept here and overwritten by the FileOutputStream below.
			calibrationFile.createNewFile();
		}catch(IOException exception)
		{
			throw new FileException("Error encountered while creating a new file:\n"
					+ exception.toString());
		}
		
		if(!calibrationFile.canWrite())
			throw new FileException("Error : Cannot write to specified file");
		
		//Setting up object output stream
		OutputStream fileOut;
		
		try {
			fileOut = new FileOutputStream(calibrationFile);
		} catch (FileNotFoundException exception) {
			throw new FileNotFoundException("Error encountered while opening the file for "
					+ "writing:\n" + exception.toString());
		}
		
		ObjectOutputStream objOut = null;
		
		try {
			objOut = new ObjectOutputStream(fileOut);
		}
		catch(IOException exception) {
			fileOut.close();
			
			throw new IOException("Error while initiating output stream to write to file:\n"
					+ exception.toString());
		}
		
		//Into the output stream, save the current calibration data
		try {
			// The array written matches the dualPort flag: for single port, the outer array holds
			// both bands. A file must be read back with the same flag, or the cast in getFromFile
			// fails.
			if(dualPort == true)
				objOut.writeObject(calibrationDataDualPort);
			else
				objOut.writeObject(calibrationDataSinglePort);
			
			objOut.close();
		}catch(IOException exception) {
			// The stream may fail again on close, so the file is closed whatever happens there.
			try {
				objOut.close();
			} catch(IOException closeException) {}
			fileOut.close();
			
			throw new FileException("Error encountered while writing data to the file:\n"
					+ exception.toString());
		}
		
		// The path is recorded only after the data has been fully written.
		if(dualPort == true) calibrationDataFilePathDualPort = filepath;
		else calibrationDataFilePathSinglePort = filepath;
		
		//Store the absolute path of the calibration file in the program folder
		try {	
			File internalCopyFile = null;
			if(dualPort == true)
			internalCopyFile = new File(Main.getProgramFolderPath()
					+ Main.calibrationDualFileName);
			else
			internalCopyFile = new File(Main.getProgramFolderPath()
					+ Main.calibrationSingleFileName);
			
			// The internal file holds only the absolute path as text, in the platform default
			// charset. It is truncated and rewritten on every save.
			Files.write(internalCopyFile.toPath(),
					Paths.get(filepath).toAbsolutePath().toString().getBytes(),
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		}catch(IOException exception)
		{
			throw new FileException("Error encountered while copying the calibration file "
					+ "path to internal program files. Error :\n"
					+ exception.toString());
		}
	}

	/**
	 * <p>Reads the file and loads its calibration data as single or dual port
	 * calibration data. In case of an error throws an exception to be handled
	 * by the calling code.</p>
	 
	 * @param filepath The path of the file to be loaded
	 * @param dualPort If <b><u>true</u></b> the file is read as dual port calibration
	 * data, otherwise as single port calibration data
	 * 
	 * @throws IOException in case any IO error occurred or the file contents are invalid
	 */
	public static void getFromFile(String filepath, boolean dualPort) throws IOException
	{
		File calibrationFile = new File(filepath);
		
		// canRead is also false for a missing file, so a missing file gets this message.
		if(!calibrationFile.canRead())
			throw new FileException("Error : The file specified can't be read");
		
		if(!calibrationFile.exists())
			throw new FileException("Error : The specified file doesn't exist");
		
		InputStream fileIn;
		
		//Opens an InputStream from filepath. In case of failure
		//throw out FileNotFoundException immediately
		try {
			fileIn = new FileInputStream(calibrationFile);
		} catch (FileNotFoundException exception) {
			throw new FileNotFoundException("Error encountered while opening the file for "
					+ "reading:\n" + exception.toString());
		}
		
		ObjectInputStream objIn;
		try {
			objIn = new ObjectInputStream(fileIn);
		}catch(IOException exception)
		{
			fileIn.close();
			
			throw new IOException("Error while opening the stream to read from file:\n"
					+ exception.toString());
		}
		
		//Only the program's own data classes and basic java.lang types may be read back
		objIn.setObjectInputFilter(
				ObjectInputFilter.Config.createFilter("dataManager.*;java.lang.*;!*"));
		
		// The filter set above admits only dataManager and java.lang classes. A rejected class
		// raises InvalidClassException, which is caught below.
		try {
			// The field is assigned only after a successful read and cast, so a failed load leaves
			// the previous data and flags as they were.
			if(dualPort == true)
				calibrationDataDualPort = (ICalibrationData[]) objIn.readObject();
			else
				calibrationDataSinglePort = (ICalibrationData[][]) objIn.readObject();
		}catch(ClassNotFoundException | InvalidClassException | OptionalDataException
				| ClassCastException exception)
		{
			//Throw out InvalidClassException for any invalid content of the file
			fileIn.close();
			objIn.close();
			
			throw new InvalidClassException("Invalid file contents.\n"
					+ "Check if you haven't loaded a dual port reading on a single port"
					+ " board or viceversa");
		}catch(IOException exception)
		{
			fileIn.close();
			objIn.close();
			
			throw new IOException("Error while reading from file:\n"
					+ exception.toString());
		}
		
		//Writing to other support field the file's path
		if(dualPort == true)
		{
			// The flags and path are updated only after a successful read.
			calibrationLoadedDualPort = true;
			calibrationDataFilePathDualPort = filepath;
		}
		else
		{
			calibrationLoadedSinglePort = true;
			calibrationDataFilePathSinglePort = filepath;
		}
		
		//Store the absolute path of the calibration file in the program folder
		try {	
			File internalCopyFile = null;
			if(dualPort)
			internalCopyFile = new File(Main.getProgramFolderPath()
					+ Main.calibrationDualFileName);
			else
			internalCopyFile = new File(Main.getProgramFolderPath()
					+ Main.calibrationSingleFileName);
			
			// The absolute path is recorded the same way as in saveToFile, replacing any earlier
			// entry.
			Files.write(internalCopyFile.toPath(),
					Paths.get(filepath).toAbsolutePath().toString().getBytes(),
					StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
		}catch(IOException exception)
		{
			// The data and flags loaded above stay in place even though this step failed.
			fileIn.close();
			throw new FileException("Error encountered while copying the calibration file "
					+ "path to internal program files. Error :\n"
					+ exception.toString());
		}
		
		//Close the file
		try {
			// Closing the underlying stream releases the file handle.
			fileIn.close();
		} catch (IOException exception) {
			throw new FileException("Error encountered while closing file:\n"
					+ exception.toString());
		}
	}
}
