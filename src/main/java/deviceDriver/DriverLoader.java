package deviceDriver;

import exceptions.DriverException;
import exceptions.FileException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import main.Main;

/**
 * Utility class to load device drivers in memory. <br>
 * Use only static methods to manage a single driver at a time. For multiple-driver implementation this class shall be changed.
 */
public class DriverLoader {
	/** Class instance of 1 single driver */
	private static IDeviceDriver loadedDeviceDriver = null;

	/** Driver .class file */
	private static File deviceDriverFile = null;

	/** Arbitrary security threshold for numbers of invalid files in driver archive */
	private static final int maxInvalidFilesAmount = 20;
	
	/** User displayable driver name */
	private static String deviceDriverName = null;

	/**
	 * Extracts device driver files from .jar archive into target directory.
	 * 
	 * Extracted files are .class files implementing {@link IDeviceDriver}, and image or .txt files with a matching .class file. <br><br>
	 * 
	 * Returned string will contain data relative to all non-extracted files.
	 * 
	 * @param jarPath Path of .jar file to open
	 * @param outputPath Target directory for extracted files
	 * @return Empty if no error, otherwise containing a concatenated list of each non extracted file
	 * @throws FileException
	 */
	public static String loadDriverPackage(String jarPath, String outputPath) throws FileException {
		// Holds one line per rejected entry. Empty means every entry was extracted.
		String invalidFileList = "";
		int invalidFilesAmount = 0;

		File jarFile = new File(jarPath);
		File outputDir = new File(outputPath);

		// Check jar file exists and is a jar file
		if (!jarFile.exists() || !jarFile.isFile() || !jarFile.getName().endsWith(".jar")) {
			throw new FileException("Invalid jar file path");
		}

		// Check output directory exists
		if (!outputDir.exists() || !outputDir.isDirectory()) {
			throw new FileException("Invalid output directory path");
		}

		// Open jar archive
		JarFile jar = null;
		try {
			jar = new JarFile(jarFile);
		} catch (IOException exception) {
			throw new FileException("Error while opening jar file");
		}

		Enumeration<JarEntry> jarEntries = jar.entries();
		// Loop through all files in archive
		while (jarEntries.hasMoreElements()) {
			// Security check to avoid evil archives
			if (invalidFilesAmount >= maxInvalidFilesAmount) {
				// The limit is checked before each entry. A 20th rejection on the last entry
				// therefore ends the loop without an exception. Files already written stay in the
				// output directory when the archive is refused.
				try {
					jar.close();
				} catch (IOException exception) {}

				throw new FileException("More than " + maxInvalidFilesAmount + " invalid files found in .jar archive.\n" +
						"Considering archive invalid.");
			}

			// Get currently scanned file
			JarEntry currentFile = jarEntries.nextElement();

			// Check file extension
			boolean validExtension = false;
			// This is a plain suffix test on the entry name, compared against each configured
			// image extension.
			for (String currentExtension : Main.imageFileExtensions) {
				if (currentFile.getName().endsWith(currentExtension)) {
					validExtension = true;
				}
			}
			
			// Textfiles for displayable driver name
			if (!validExtension) {
				validExtension = currentFile.getName().endsWith(".txt");
			}
			
			// Check file not directory and is properly extracted .class or has valid extension
			if ((currentFile.isDirectory() || 
					!currentFile.getName().endsWith(".class") || !implementsClass(jar, currentFile, IDeviceDriver.class)) &&
					!validExtension) {
				// An entry is kept if it is a non-directory .class whose class is assignable to
				// IDeviceDriver, or if it has an image or .txt extension. Short-circuiting means
				// implementsClass runs only for .class names.
				invalidFileList += "Invalid file : '" + currentFile.getName() + "'\n";
				invalidFilesAmount++;
				continue;
			}
			
			if (validExtension) {
				// Image file must have matching .class file
				boolean fileFound = false;
				// A second pass over the whole archive checks that an image or text file has a
				// .class entry with the same path minus its last extension. For example,
				// "Board.png" needs "Board.class".
				Enumeration<JarEntry> searchEntries = jar.entries();
				while (searchEntries.hasMoreElements()) {
					String currentFileName = searchEntries.nextElement().getName();
					
					if (currentFileName.endsWith(".class") && currentFileName.replaceFirst("\\.([^\\.]+)$", "").equals(
							currentFile.getName().replaceFirst("\\.([^\\.]+)$", ""))) {
						fileFound = true;
						break;
					}
				}
				
				if (!fileFound) {
					invalidFileList += "Invalid file : '" + currentFile.getName() + "'\n";
					invalidFilesAmount++;
					continue;
				}
			}

			// Create output file
			File outputFile = new File(outputPath + File.separator + currentFile.getName());
			// Canonical paths stop entry names such as "../x" from being written outside the
			// output directory. Such entries count as invalid.
			if (!isInsideDirectory(outputDir, outputFile)) {
				invalidFileList += "Invalid file : '" + currentFile.getName() + "'\n";
				invalidFilesAmount++;
				continue;
			}
			InputStream source;

			try {
				// On every failure path from here on, the jar is closed before the exception is
				// thrown.
				source = jar.getInputStream(currentFile);
			} catch (IOException exception) {
				try {
					jar.close();
				} catch (IOException exception2) {}
				throw new FileException(
						"Error while opening '" + currentFile.getName() + "' in archive '" + jar.getName() + "'");
			}

			FileOutputStream dest;
			try {
				dest = new FileOutputStream(outputFile);
			} catch (FileNotFoundException exception) {
				try {
					source.close();
					jar.close();
				} catch (IOException exception2) {}
				throw new FileException("Unable to open new file '" + outputFile.getAbsolutePath() + "'");
			}

			// Copy data to new file
			try {
				while (source.available() > 0) {
					dest.write(source.read());
				}
			} catch (IOException exception) {
				try {
					source.close();
					dest.close();
					jar.close();
				} catch (IOException exception2) {}
				throw new FileException("Error encountered while reading from '" + jar.getName() + "' into '" + outputFile.getAbsolutePath() + "'");
			}

			// Close target file
			try {
				source.close();
				dest.close();
			} catch (IOException exception) {
				throw new FileException("Error while closing file streams to copy into '" + outputFile.getAbsolutePath() + "'");
			}
		}

		// Close original jar file
		try {
			jar.close();
		} catch (IOException exception) {
			throw new FileException("Error while closing jar file");
		}

		return invalidFileList;
	}

	/**
	 * Loads a single device driver in memory, makes it the driver used in board connections. <br><br>
	 * If a driver was already loaded, replaces it with the new one. <br>
	 * Updates {@link NetworkScanner} port according to default value in driver.
	 * 
	 * @param filePath Path of class file containing device driver
	 * @throws FileException
	 * @throws DriverException
	 */
	public static void loadDriver(String filePath) throws FileException, DriverException {
		// The parent directory becomes the class path and the class is loaded by its bare file
		// name. The driver class must therefore be in the default package.
		File classFile = new File(filePath).getAbsoluteFile();
		
		File parentFile = classFile.getParentFile();

		// Verify and fetch .class file
		if (classFile.isDirectory() || !classFile.getName().endsWith(".class")) {
			throw new FileException("Invalid driver filename.");
		}

		// Remove file extension to get class name
		String driverFileName = classFile.getName().replace(".class", "");
		
		// Retreive driver name
		File driverDisplayNameFile = new File(Paths.get(parentFile.getAbsolutePath(), driverFileName + ".txt").toUri());
		// The display name comes from a sibling file with the same base name, e.g. "Board.class"
		// gives "Board.txt". It replaces the previous name once the driver is in place; a missing
		// or unreadable file leaves the driver without one.
		String driverDisplayName = null;
		try {
			if (driverDisplayNameFile.exists()) {				
				driverDisplayName = Files.readString(driverDisplayNameFile.toPath());
			}
		} catch (IOException exception) {};
		
		// Create class object from parent directory
		URL classURL;
		try {
			classURL = parentFile.toURI().toURL();
		} catch (MalformedURLException exception) {
			throw new FileException("Invalid file URL");
		}

		// Each call creates a new loader, so loading the same file again defines the class afresh.
		URLClassLoader classLoaderObj = new URLClassLoader(new URL[] { classURL });
		Class<?> loadedClass;
		
		try {
			loadedClass = classLoaderObj.loadClass(driverFileName);
		} catch (ClassNotFoundException exception) {
			try {
				classLoaderObj.close();
			} catch (IOException exception2) {}
			throw new DriverException("Invalid device driver class name");
		}

		// Verify class implementation
		if (!IDeviceDriver.class.isAssignableFrom(loadedClass)) {
			try {
				classLoaderObj.close();
			} catch (IOException exception) {}
			throw new DriverException("Invalid device driver class implementation");
		}
		
		// Create driver instance
		try {
			// This is the first point where driver state changes. On any earlier failure, the
			// previously loaded driver and file remain in place. Construction needs a public
			// no-argument constructor, and any exception from it becomes DriverException.
			loadedDeviceDriver = (IDeviceDriver) loadedClass.getDeclaredConstructor().newInstance();
		} catch (Exception exception) {
			try {
				classLoaderObj.close();
			} catch (IOException exception2) {}
			throw new DriverException("Invalid device driver constructor");
		}
		
		// Update driver file reference
		deviceDriverFile = classFile;
		deviceDriverName = driverDisplayName;

		// Update NetworkScanner port
		if (loadedDeviceDriver.getDefaultWirelessPort() >= 0) {
			// A negative port marks a serial board, and the scan port is then left unchanged.
			NetworkScanner.setScanPort(loadedDeviceDriver.getDefaultWirelessPort());
		}

		// Close loader
		try {
			// The loader is closed only after the instance exists. A close failure is reported
			// even though the new driver is already installed.
			classLoaderObj.close();
		} catch (IOException loaderException) {
			throw new FileException("Class loader failed to close.");
		}
	}

	/**
	 * Returns currently loaded driver instance
	 * 
	 * @return {@link IDeviceDriver} instance loaded
	 * @throws DriverException 
	 */
	public static IDeviceDriver driver() throws DriverException {
		if (loadedDeviceDriver != null) {
			return loadedDeviceDriver;
		} else {
			throw new DriverException("No driver loaded");
		}
	}

	/**
	 * Returns path of currently loaded driver
	 * 
	 * @return String path, <b>null</b> if no driver is currently loaded
	 */
	public static String getDriverPath() {
		if (deviceDriverFile == null) {
			return null;
		}

		return deviceDriverFile.getAbsolutePath();
	}

	/**
	 * Returns name of currently loaded driver file
	 * 
	 * @return String path, <b>null</b> if no driver is currently loaded
	 */
	public static String getDriverFileName() {
		if (deviceDriverFile == null) {
			return null;
		}

		return deviceDriverFile.getName();
	}

	/**
	 * Returns user displayable name read from the driver's .txt file
	 * 
	 * @return Driver display name, <b>null</b> if none was read
	 */
	public static String getDriverDisplayName() {
		return deviceDriverName;
	}

	/**
	 * Unloads current device driver in memory, disconnects board if necessary. <br><br>
	 * If no driver has been loaded before or if no board is connected, no effect.
	 */
	public static void unloadDriver() {
		// Disconnect from board if necessary
		if (loadedDeviceDriver != null && loadedDeviceDriver.getBoardPortDescription() != null) {
			try {
				// Disconnect is attempted only while a port description shows a connection. Its
				// errors are ignored so that unloading always completes.
				loadedDeviceDriver.boardDisconnect();
			} catch (IOException exception) {}
		}

		deviceDriverFile = null;
		loadedDeviceDriver = null;
		deviceDriverName = null;
	}

	/**
	 * Returns <b>true</b> if a driver is loaded in memory, <b>false</b> if not
	 * 
	 * @return <b>true</b> if driver loaded
	 */
	public static boolean driverPresent() {
		// loadDriver sets both fields together, and unloadDriver clears both.
		return loadedDeviceDriver != null && deviceDriverFile != null;
	}

	/**
	 * Checks that a file resolves to a location inside the given directory.
	 * 
	 * @param directory Base directory
	 * @param file File to check
	 * @return <b>true</b> if file is located inside directory
	 */
	private static boolean isInsideDirectory(File directory, File file) {
		try {
			// Canonical form resolves ".." and symbolic links. Path.startsWith compares whole name
			// elements, so "/out2/a" is not inside "/out".
			return file.getCanonicalFile().toPath().startsWith(directory.getCanonicalFile().toPath());
		} catch (IOException exception) {
			return false;
		}
	}

	/**
	 * Checks if specified class in jar extends a certain class or implements a certain interface. <br><br>
	 * On error opening jar entry or class input stream parsing, returns false.
	 * 
	 * @param jarFile Jar archive
	 * @param driverFile Entry opened from jar file
	 * @param toImplement Interface class to implement
	 * @return <b>true</b> if class inherits from specified class or implements specified interface
	 */
	private static boolean implementsClass(JarFile jarFile, JarEntry driverFile, Class<?> toImplement) {
		try {
			URLClassLoader classLoader = null;
			try {
				// This loader covers the whole jar and exists only for this check.
				classLoader = new URLClassLoader(new URL[] {Paths.get(jarFile.getName()).toUri().toURL()});
	        } catch (MalformedURLException e) {
	            return false;
	        }
			Class<?> loadedClass;
			try {
			    // Jar entry names always separate folders with '/'
			    loadedClass = classLoader.loadClass(driverFile.getName().replace("/", ".").replace(".class", ""));
			} catch (ClassNotFoundException | LinkageError e) {
			    try {
			    	classLoader.close();
			    	return false;
			    } catch (IOException ee) {
			    	return false;
			    }
			}
			boolean isImplemented = toImplement.isAssignableFrom(loadedClass);
	        try {
	            classLoader.close();
	            return isImplemented;
	        } catch (IOException e) {
	        }
	    } catch (Throwable e) {
	    }
	    // Any failure to load or link the class, including errors caught as Throwable, counts as
	    // not implementing.
	    return false;
	}
}
