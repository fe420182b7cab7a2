package main;

import dataManager.BoardReading;
import dataManager.CalibrationDataFileManager;
import dataManager.ComplexReading;
import dataManager.GraphData;
import dataManager.ICalibrationData;
import dataManager.OutputData;

import deviceDriver.DriverLoader;
import deviceDriver.IDeviceDriver;

import exceptions.AsyncExceptionHandler;
import exceptions.DriverException;
import exceptions.FileException;
import exceptions.NoCalibrationDataException;

import guiManager.BoardSettings;
import guiManager.DeviceString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Screen;
import javafx.stage.Stage;

/**
 * Software class containing all caller and static methods for the whole software
 */
public class Main extends Application
{
    /**
     * Indices match transmissionCalibrationMode (0) and reflectionCalibrationMode (1). Labels come
     * from the default language when the class initialises.
     */
    public static final String[] sweepModes = {Main.getDefaultLanguage().getResource().getString("main.sweepSettings.sampleMode.transmission"), Main.getDefaultLanguage().getResource().getString("main.sweepSettings.sampleMode.reflection")};
    public static final String[] readingTypes = {"S11", "S21", "S12", "S22"};
    public static final String[] frequencyMultiplicators = {"Hz", "kHz", "MHz", "GHz"};

    private static final Logger logger = Logger.getLogger(Main.class.getName());

    public static final String softwareVersion = "1.0";

    private static final int defaultWindowLength = 1600;
    private static final int defaultWindowHeight = 850;
    private static final int minWindowLength = 500;
    private static final int minWindowHeight = 300;
    public static final int minAuxWindowHeight = 300;
    public static final int minAuxWindowLength = 530;
    public static final int maxAuxWindowHeight = 800;
    public static final int maxAuxWindowLength = 1000;

    public static final int maxSuggestedSamples = 10000;

    public static final String mRSSiteURL = "https://devicemaker.example/";
    public static final String defaultWindowTitle = "mRS Device Manager";
    public static final String mainWindowFXMLPath = "/GUI/Main Window.fxml";
    private static final String languageFolderPath = "lang";
    /**
     * File-name constants start with File.separator because they are appended directly to
     * programFolderPath.
     */
    private static final String languageSaveFile = File.separator +  "defaultLocale.var";
    private static final String stylesheetSaveFile = File.separator + "defaultStylesheet.var";
    private static final String defaultLocale = "en-US";
    public static final String boardManagerFXMLPath = "/GUI/Board Manager.fxml";
    public static final String calibrationManagerFXMLPath = "/GUI/Calibration Manager.fxml";
    public static final String driverDeletionWindowFXMLPath = "/GUI/Driver Deletion Window.fxml";
    public static final String generatorWindowFXMLPath = "/GUI/Generator Window.fxml";
    public static final String boardSettingsFXMLPath = "/GUI/Board Settings.fxml";
    public static final String calibrationSelectorFXMLPath = "/GUI/Calibration File Selector.fxml";
    public static final String stylesheetsPath = "/GUI/themes";
    public static final String defaultStyleSheet = "/default.css";

    public static final String logoImagePath = "/GUI/logo.png";
    public static final String iconImagePath = "/GUI/icon.png";

    /**
     * Set in main to the mRS folder under user.home before any file access; null until then.
     */
    protected static String programFolderPath;
    public static final String defaultDriversName = "defaultDrivers.jar";
    public static final String programFolderName = "mRS"; 
    public static final String driverFolderName = File.separator + "drivers";
    public static final String calibrationFolderName = File.separator + "calibrations";
    public static final String savesFolderName = File.separator + "saves";
    public static final String latestDriverFileName = File.separator + "latestLoadedDriver.var";
    public static final String latestBoardDescription = File.separator + "latestLoadedBoard.var";
    public static final String calibrationSingleFileName = File.separator + "loadedCalibrationSingle.var";
    public static final String calibrationDualFileName = File.separator + "loadedCalibrationDual.var";
    public static final String latestFileListFile = File.separator + "latestFiles.var";
    public static final String boardSettingsFilePath = File.separator + "boardSettings.var";

    /**
     * computeSweep reads calibration index 2 for dual-port boards, next to these two modes.
     */
    public static final int transmissionCalibrationMode = 0;
    public static final int reflectionCalibrationMode = 1;

    public static final String transmissionChartSeriesName = "S21";
    public static final String reflectionChartSeriesName = "S11";

    public static final long boardCheckWaitTime = 1000;

    public static final String[] imageFileExtensions = {".png",".jpeg",".jpg",".bmp"};

    /**
     * Resized by copying into a new array, so its length always equals the number of readings. A
     * main index of -1 means no main reading.
     */
    protected static BoardReading[] reading = new BoardReading[0];
    protected static int mainReadingIndex = -1;

    /**
     * Returns the appropriate board reading stored on RAM of the program
     * @param index Index to retrieve from the readings list
     * @return The reading at the index provided
     * @throws IllegalArgumentException Index exceedes the readings list size
     */
    public static BoardReading getBoardReading(int index) throws IllegalArgumentException
    {
        // Rejects negative indices and indices at or beyond the current length.
        if (index >= reading.length || index < 0)
        {
            throw new IllegalArgumentException("Index passed is out of range.");
        }
        return reading[index];
    }

    /**
     * Returns the index of the main board reading stored on the program's RAM
     * @return Main board reading's index. If no main board readings are present, -1 will be returned.
     */
    public static int getMainBoardReadingIndex()
    {
        return mainReadingIndex;
    }

    /**
     * Returns the minimum frequency available in loaded sweeps
     * @return The minimum frequency found
     */
    public static long getReadingsMinFreq()
    {
        // Requires at least one stored reading; with none, reading[0] throws
        // ArrayIndexOutOfBoundsException.
        long minFreq = reading[0].getMinFreq();
        for (int search = 1; search < reading.length; search++)
        {
            if (reading[search].getMinFreq() < minFreq)
            {
                minFreq = reading[search].getMinFreq();
            }
        }
        return minFreq;
    }

    /**
     * Returns the maximum frequency available in loaded sweeps
     * @return The maxmum frequency found
     */
    public static long getReadingsMaxFreq()
    {
        // Same precondition as getReadingsMinFreq: at least one reading must be stored.
        long maxFreq = reading[0].getMaxFreq();
        for (int search = 1; search < reading.length; search++)
        {
            if (reading[search].getMaxFreq() > maxFreq)
            {
                maxFreq = reading[search].getMaxFreq();
            }
        }
        return maxFreq;
    }

    /**
     * Adds the selected reading to the process's memory make it accessible to GUI as well.
     * @param newReading Reading to add
     * @param isMain If the added reading needs to be set as the primary graph reading
     * @throws IllegalArgumentException newReading parameter is null
     */
    public static void addBoardReading(BoardReading newReading, boolean isMain) throws IllegalArgumentException
    {
        if (newReading == null)
        {
            throw new IllegalArgumentException("Parameter passed is null.");
        }
        // Every addition is checked against reading[0], so all stored readings share one sweep
        // mode.
        if (reading.length > 0 && (newReading.getSweepMode() != reading[0].getSweepMode()))
        {
            throw new IllegalArgumentException("The sweep mode of the new reading doesn't match with the existing reading's sweep mode.");
        }
        // Only one main reading is kept. When one already exists, a new main overwrites it in
        // place and the array does not grow.
        if (mainReadingIndex >= 0 && isMain)
        {
            reading[mainReadingIndex] = newReading;
            return;
        }
        BoardReading[] readingExpanded = new BoardReading[reading.length + 1];
        
        for (int copy = 0; copy < reading.length; copy++)
        {
            readingExpanded[copy] = reading[copy];
        }
        readingExpanded[readingExpanded.length - 1] = newReading;

        if (isMain)
        {
            mainReadingIndex = readingExpanded.length - 1;
        }
        reading = readingExpanded;
    }

    /**
     * Removes the selected reading from the process's memory, slightly modifying the array, shifting
     * all the elements after the selected one to the left of 1 element 
     * @param index Element's index to remove from memory 
     */
    public static void removeBoardReading(int index) throws IllegalArgumentException
    {
        if (index < 0 || index >= reading.length)
        {
            throw new IllegalArgumentException("Index passed is out of range.");
        }
        // The main index is fixed before shifting. Removing the main reading clears the marker,
        // and removing an earlier element moves it left. Example: readings [A,B,C] with main 2;
        // removing 0 leaves [B,C] with main 1.
        if (index == mainReadingIndex)
        {
            mainReadingIndex = -1;
        }
        else if (index < mainReadingIndex)
        {
            --mainReadingIndex;
        }
        // Elements after the index move one step left, then the first length-1 of them are copied
        // into a shorter array.
        for (int move = index; move < reading.length - 1; move++)
        {
            reading[move] = reading[move + 1];
        }
        BoardReading[] readingReduced = new BoardReading[reading.length - 1];
        for (int copy = 0; copy < readingReduced.length; copy++)
        {
            readingReduced[copy] = reading[copy];
        }
        reading = readingReduced;
    }

    /**
     * Resets the program's RAM from readings
     */
    public static void clearBoardReading()
    {
        reading = new BoardReading[0];
        mainReadingIndex = -1;
    }

    /**
     * Amount of board readings loaded on the program's RAM
     * @return Reading's amount
     */
    public static int getBoardReadingAmount()
    {
        return reading.length;
    }

    /**
     * Retrieves the program's directory path
     * @return Program's directory path
     */
    public static String getProgramFolderPath()
    {
        return programFolderPath;
    }

    /**
     * Main method of software
     * @param args Arguments passed by command line
     */
    public static void main(String[] args)
    {
        initLogger();
        logger.info("Logger initialized. Starting application.");
        programFolderPath = Paths.get(System.getProperty("user.home"), programFolderName).toString();
        logger.info("Retrieved program folder path: " + programFolderPath);
        
        String driverFolderPath = programFolderPath + Main.driverFolderName;   
        logger.info("Creating driver folder at: " + driverFolderPath);
        File driverFolder = new File(driverFolderPath);
        // mkdirs also creates the program folder itself, which the later folders and files depend
        // on. It returns false when the folder already exists, so false is logged as info only.
        if (!driverFolder.mkdirs())
        {
            logger.info("Driver folder was not created successfully at [" + driverFolderPath + "] (This may indicate it's present already).");
        }
        else
        {
            logger.info("Driver folder created.");
        }

        String calibrationFolderPath = programFolderPath + Main.calibrationFolderName;  
        logger.info("Creating calibration folder at: " + calibrationFolderPath); 
        File calibrationFolder = new File(calibrationFolderPath);
        // mkdir creates only the last folder. It succeeds here because mkdirs above already
        // created the program folder; false also means the folder already exists.
        if (!calibrationFolder.mkdir())
        {
            logger.info("Calibration folder was not created successfully at [" + calibrationFolderPath + "] (This may indicate it's present already).");
        }
        else
        {
            logger.info("Calibration folder created.");
        }

        String savesFolderPath = programFolderPath + Main.savesFolderName;  
        logger.info("Creating saves folder at: " + savesFolderPath); 
        File savesFolder = new File(savesFolderPath);
        if (!savesFolder.mkdir())
        {
            logger.info("Saves folder was not created successfully at [" + savesFolderPath + "] (This may indicate it's present already).");
        }
        else
        {
            logger.info("Save folder created.");
        }

        File destinationFile = new File(programFolderPath + File.separator + Main.defaultDriversName);   
        logger.info("Copying default drivers package to: " + destinationFile.getAbsolutePath());
 
        // The bundled driver package is copied on every start, overwriting any existing copy. A
        // failure is only logged and startup continues.
        try (InputStream source = Main.class.getResourceAsStream("/" + Main.defaultDriversName)) 
        { 
            if (source == null)
            {
                throw new Exception("Default driver package file is unavailable in program's resources");
            }
            try (OutputStream destination = new FileOutputStream(destinationFile)) 
            { 
                byte[] buffer = new byte[4096]; 
                int bytesRead; 
                while ((bytesRead = source.read(buffer)) != -1) 
                { 
                    destination.write(buffer, 0, bytesRead); 
                } 
            }
        } 
        catch (Exception e) 
        {
            logger.severe(e.getMessage());
        }

        String[] driverFolderContents = driverFolder.list();
        // list() returns null when the path is not a directory or cannot be read.
        if (driverFolderContents == null)
        {
            logger.warning("Cannot retrieve driver folder contents to load the default drivers");
        }
        else if (driverFolder.isDirectory() && driverFolderContents.length == 0)
        {
            try
            {
                DriverLoader.loadDriverPackage(programFolderPath + File.separator + Main.defaultDriversName, driverFolderPath);
            }
            catch (FileException exception)
            {
                System.err.println("WARNING: An error occurred while trying to load the default driver package into the program.\nError : " + exception.toString());
            }
        }

        logger.info("Loading driver and board information from last save");
        // Each restore step below is independent. A failure is logged and the next step still
        // runs, so a first start with no saved files still reaches the GUI.
        try
        {
            loadDriverBoardFromFile();
        }
        catch (IOException exception)
        {
            logger.warning("Error while loading latest driver and board information: " + exception.toString());
        }

        logger.info("Loading latest calibration files");
        try
        {
            loadInternalCalibrationFile();
        }
        catch (IOException exception)
        {
            logger.warning("Error while loading latest calibration files: " + exception.toString());
        }

        logger.info("Reading latest files list");
        try
        {
            OutputData.readLastFilesFile();
        }
        catch (IOException exception)
        {
            logger.warning("Error while reading last files loaded: " + exception.toString());
        }

        File boardSettingsFile = new File(Main.getProgramFolderPath() + Main.boardSettingsFilePath);
        logger.info("Loading board settings from: " + boardSettingsFile.getAbsolutePath());
        // A default settings file is written only when none exists, so saved settings survive
        // restarts.
        if (!boardSettingsFile.exists())
        {
            logger.info("Board settings file does not exist. Creating new default one.");
            try
            {
                BoardSettings.saveBoardSettings(new BoardSettings.SavedSettings());
            }
            catch (Exception e)
            {
                logger.warning("Error while creating new board settings file: " + e.toString());
            }
        }

        logger.info("Executed all startup operations. GUI is starting...");
        // launch blocks until the JavaFX application exits. System.exit then ends the JVM even if
        // other threads, such as a sweep thread, are still running.
        launch(args);
        System.exit(0);
    }

    private static void initLogger()
    {
        // Setting the root logger to INFO lets the startup info messages through.
        Logger rootLogger = Logger.getLogger("");
        rootLogger.setLevel(Level.INFO); 
    }

    /**
     * Loads into the program and its driver the information from the latest board that was connected to the computer
     * @throws IOException Error while trying to read the information located on storage
     */
    private static void loadDriverBoardFromFile() throws IOException
    {
        //Reading driver filename from file
        String savedDriverFileName = null;
        try
        {
            // The whole file content, decoded with the platform charset, is used as the file name.
            // Any trailing newline in it becomes part of that name.
            savedDriverFileName = new String(Files.readAllBytes(Paths.get(Main.getProgramFolderPath() + Main.latestDriverFileName)));
        } 
        catch (IOException exception)
        {
            throw new IOException("Error while reading driver filename: " + exception.toString());
        }
        //Loading the driver
        File driverToLoad = new File(programFolderPath + driverFolderName + File.separator + savedDriverFileName);
        if (!driverToLoad.exists() || driverToLoad.isDirectory())
        {
            throw new IOException("Driver file [" + driverToLoad.getAbsolutePath() + "] does not exist or is not a directory.");
        }
        DeviceString latestBoardDesc;
        try
        {
            // The driver has to be loaded before the board is connected, since boardConnect goes
            // through DriverLoader.driver().
            DriverLoader.loadDriver(driverToLoad.getAbsolutePath());
            latestBoardDesc = null;
        }
        catch (IOException exception)
        {
            throw new IOException("Error while trying to load driver file: " + exception.toString());
        }
        //Reading latest board information object from file
        try
        {
            try (ObjectInputStream fileRead = new ObjectInputStream(new FileInputStream(Main.getProgramFolderPath() + Main.latestBoardDescription)))
            {
                latestBoardDesc = (DeviceString)(fileRead.readObject());
            }
            catch (ClassNotFoundException exception)
            {
                // A missing class during deserialization is wrapped, so callers see only
                // IOException.
                throw new IOException(exception);
            }
        }
        catch (IOException exception)
        {
            throw new IOException("Error while reading latest connected board information: " + exception.toString());
        }
        //Connecting latest board
        try
        {
            DriverLoader.driver().boardConnect(latestBoardDesc.getSysStr());
        }
        catch (IOException | IllegalArgumentException exception)
        {
            throw new IOException("Error while connecting latest connected board: " + exception.toString());
        }
    }

    /**
     * Loads into the program the internal calibration file (if present) that has been used previously by the user.
     * @throws IOException Error while trying to read the information located on storage
     */
    private static void loadInternalCalibrationFile() throws IOException
    {        
        File calibrationFileSingle = new File(programFolderPath + calibrationSingleFileName);
        // Each calibration file is optional and a missing one is skipped. A read failure on the
        // single-port file stops before the dual-port file is tried.
        if (calibrationFileSingle.exists() && !calibrationFileSingle.isDirectory())
        {
            try
            {
                // The file holds the path of a calibration file, not calibration data. The flag is
                // false here for single-port and true below for dual-port.
                String filePath = new String(Files.readAllBytes(calibrationFileSingle.toPath()));
                CalibrationDataFileManager.getFromFile(filePath, false);
            }
            catch (IOException exception)
            {
                throw new IOException("Error while reading single port calibration file: " + exception.toString());
            }
        }
        File calibrationFileDual = new File(programFolderPath + calibrationDualFileName);
        if (calibrationFileDual.exists() && !calibrationFileDual.isDirectory())
        {
            try
            {
                String filePath = new String(Files.readAllBytes(calibrationFileDual.toPath()));
                CalibrationDataFileManager.getFromFile(filePath, true);
            }
            catch (IOException exception)
            {
                throw new IOException("Error while reading dual port calibration file: " + exception.toString());
            }
        }
    }

    /**
     * Holds a language's resource bundle, its flag image URL and its locale. The flag URL is null
     * for languages built from the fallbacks.
     */
    public static class Language
    {
        private ResourceBundle resource;
        private URL flagImage;
        private Locale languageLocale;

        protected Language(ResourceBundle _resource, URL _flagImage, Locale _languageLocale)
        {
            resource = _resource;
            flagImage = _flagImage;
            languageLocale = _languageLocale;
        }

        /**
         * Returns the language's internal resources file
         * @return Resources
         */
        public ResourceBundle getResource()
        {
            return resource;
        }

        /**
         * Returns the corresponding flag image
         * @return Flag image
         */
        public URL getFlagImageFile()
        {
            return flagImage;
        }

        /**
         * Returns the Locale linked to the language
         * @return The Locale object linked to the language
         */
        public Locale getLanguageLocale()
        {
            return languageLocale;
        }
    }

    /**
     * Adaptive method to list all the files under a given folder (if it exists)
     * @param folderURL URL of the directory to analyze
     * @param filter File name matching predicate
     * @return An array of all the file names found
     * @throws IOException The access threw some errors
     * @throws URISyntaxException Impossible to convert the provided path to URI
     * @throws IllegalArgumentException Provided URL is null
     * @throws UnsupportedOperationException Provided URL's protocol is unsupported
     */
    public static String[] listFolder(URL folderURL, Predicate<String> filter) throws IOException, URISyntaxException
    {
        final ArrayList<String> matchedFiles = new ArrayList<>();
        if (folderURL == null)
        {
            throw new IllegalArgumentException("Provided folder URL is null");
        }
        if (folderURL.getProtocol().equals("file"))
        {
            //IDE case: resources in file system
            File folder = new File(folderURL.toURI());
            // listFiles returns null when the path is not a readable directory, and the result is
            // then an empty array. Only plain files are listed, without recursion.
            File[] files = folder.listFiles();
            if (files != null)
            {
                for (File file: files)
                {
                    if (file.isFile() && filter.test(file.getName()))
                    {
                        matchedFiles.add(file.getName());
                    }
                }
            }
        }
        else if (folderURL.getProtocol().equals("jar"))
        {
            //Packaged program case: resources in .jar file(s)
            String jarPath = folderURL.getPath().substring(5, folderURL.getPath().indexOf("!"));
            // For a URL such as jar:file:/opt/app.jar!/lang, getPath() gives
            // "file:/opt/app.jar!/lang". Dropping the first 5 characters ("file:") and stopping at
            // "!" leaves "/opt/app.jar". That is URL-decoded so escapes such as %20 become a real
            // file name.
            try (JarFile jar = new JarFile(java.net.URLDecoder.decode(jarPath, StandardCharsets.UTF_8)))
            {
                // Skipping "!/" leaves "lang". A trailing slash is added so the prefix test below
                // matches only entries inside that folder, not a sibling such as "language/".
                String folderInJar = folderURL.getPath().substring(folderURL.getPath().indexOf("!") + 2);
                if (!folderInJar.endsWith("/"))
                {
                    folderInJar += "/";
                }
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements())
                {
                    JarEntry entry = entries.nextElement();
                    String entryName = entry.getName();
                    if (entryName.startsWith(folderInJar) && !entry.isDirectory())
                    {
                        String fileName = entryName.substring(folderInJar.length());
                        // Entries nested deeper still contain a slash after the prefix and are
                        // dropped, so both branches list only the folder's direct files.
                        if (!fileName.contains("/") && filter.test(fileName))
                        {
                            matchedFiles.add(fileName);
                        }
                    }
                }
            }
        }
        else
        {
            throw new UnsupportedOperationException("Unsupported URL protocol: " + folderURL.getProtocol());
        }
        return matchedFiles.toArray(new String[0]);
    }

    /**
     * Retrieves the list of all the languages available for this program
     * @return The list of the languages available
     */
    public static Language[] getAvailableLanguages()
    {
        String[] propertiesFiles;
        try
        {
            propertiesFiles = listFolder(Main.class.getResource("/lang"), (name -> name.endsWith(".properties")));
        }
        catch (IOException | URISyntaxException e)
        {
            propertiesFiles = null;
        }
        ArrayList<Language> output = new ArrayList<>();
        // A listing failure yields an empty array, never null.
        if (propertiesFiles == null)
        {
            return output.toArray(new Language[0]);
        }
        for (String currentFile : propertiesFiles)
        {
            //Removing the file extension to check against lang files
            String currentFileName = currentFile.replaceFirst("\\.([^.]+)$", "");
            Locale currentLocale = Locale.forLanguageTag(currentFileName);
            ResourceBundle currentBundle;
            try
            {
                currentBundle = ResourceBundle.getBundle("lang." + currentFileName, currentLocale);
            }
            catch (java.util.MissingResourceException exception)
            {
                // Files that cannot be loaded as a bundle are skipped rather than failing the
                // whole list.
                continue;
            }
            String[] imageFiles;
            try
            {
                // The flag image must share the base name, e.g. en-US.png, with a .jpg, .jpeg or
                // .png extension.
                imageFiles = listFolder(
                    Main.class.getResource("/lang"),
                    (name -> name.equals(currentFileName + ".jpg") || name.equals(currentFileName + ".jpeg") || name.equals(currentFileName + ".png"))
                );
            }
            catch (IOException | URISyntaxException e)
            {
                continue;
            }

            // A language without a flag image is listed without a flag.
            output.add(new Language(
                currentBundle,
                imageFiles.length > 0 ? Main.class.getResource("/lang/" + imageFiles[0]) : null,
                currentLocale
            ));
        }
        return output.toArray(new Language[0]);
    }

    /**
     * Retrieves the default language to be loaded at program's startup. It searches for a previous language used, and 
     * retrieves that one. If it doesn't find any, it loads the default Locale language (if avaialble), and if that's not
     * avaialble, it loads the US English Language as a fallbackup option.
     * @return The appropriate Language object
     */
    private static Language getDefaultLanguage()
    {
        // Order of choice: saved locale, then the JVM default locale, then the bundled en-US
        // bundle. The Language built for the last two carries no flag image.
        Language[] languages = getAvailableLanguages();
        String savedLocaleStr = null;
        try
        {
            // A missing or unreadable save file just falls through to the locale fallbacks.
            savedLocaleStr = new String(Files.readAllBytes(Paths.get(getProgramFolderPath() + languageSaveFile)));
        }
        catch (IOException e)
        {}
        if (savedLocaleStr != null)
        {
            Locale savedLocale = null;
            try
            {
                savedLocale = Locale.forLanguageTag(savedLocaleStr);
            }
            catch (NullPointerException e)
            {}
            if (savedLocale != null)
            {
                Language output = null;
                for (Language current : languages)
                {
                    if (current.getLanguageLocale().equals(savedLocale))
                    {
                        output = current;
                        break;
                    }
                }
                if (output != null)
                {
                    return output;
                }
            }
        }
        ResourceBundle outputBundle = null;
        Locale outputLocale = null;
        for (Language current : languages)
        {
            if (current.getLanguageLocale().equals(Locale.getDefault()))
            {
                outputBundle = current.getResource();
                outputLocale = current.getLanguageLocale();
                break;
            }
        }
        if (outputBundle == null)
        {
            // Requires lang/en-US in the resources; without it getBundle throws
            // MissingResourceException.
            outputBundle = ResourceBundle.getBundle("lang." + defaultLocale, Locale.US);
            outputLocale = Locale.forLanguageTag(defaultLocale);
        }
        return new Language(outputBundle, null, outputLocale);
    }

    /**
     * Updates the default locale file for the program. This file will be used to store the current saved locale.
     * @param lang New Locale to be saved
     * @throws FileNotFoundException File doesn't exist in program's directory
     */
    public static void updateLanguageSaveFile(Locale lang) throws FileNotFoundException
    {
        try (PrintWriter defaultLangOutput = new PrintWriter(Main.getProgramFolderPath() + languageSaveFile))
        {
            // Locale.US is written as "en-US", the form getDefaultLanguage reads back with
            // Locale.forLanguageTag.
            defaultLangOutput.print(lang.getLanguage() + "-" + lang.getCountry());
        }
        catch (FileNotFoundException exception)
        {
            throw exception;
        }
    }

    /**
     * Retrieves the default stylesheet URL to be loaded at the startup of the program.
     * @return Stylesheet URL to load
     * @throws IOException Unable to retrieve the stylesheet URL
     */
    private URL getDefaultStylesheet() throws IOException
    {
        //Reading fallback stylesheet
        URL fallbackOutput = getClass().getResource(stylesheetsPath + defaultStyleSheet);
        // The bundled default stylesheet must exist; every later failure falls back to it.
        if (fallbackOutput == null)
        {
            throw new IOException("Default stylesheet not found: " + fallbackOutput);
        }

        //Reading saved stylesheet
        String savedStylesheet = null;
        try
        {
            savedStylesheet = Files.readString(Paths.get(getProgramFolderPath() + stylesheetSaveFile));
        }
        catch (IOException exception)
        {
            return fallbackOutput;
        }
        //Checking URL's path and its .css
        URL output;
        try
        {
            output = new java.net.URL(savedStylesheet);
        }
        catch (java.net.MalformedURLException exception)
        {
            return fallbackOutput;
        }

        // Only the URL's form and its .css suffix are checked here, not whether it can be opened.
        if (!output.getPath().endsWith(".css"))
        {
            return fallbackOutput;
        }
        
        return output;
    }

    /**
     * Saves the provided stylesheet as the program's default one.
     * @param save URl to the file whose path needs to be saved on file
     * @throws FileNotFoundException Default stylehseet file not found
     */
    public static void saveStyleSheet(URL save) throws FileNotFoundException
    {
        try (PrintWriter defaultStylesheetOutput = new PrintWriter(Main.getProgramFolderPath() + stylesheetSaveFile))
        {
            // Stored in external form so getDefaultStylesheet can parse it back with new URL.
            defaultStylesheetOutput.print(save.toExternalForm());
        }
    }

    /**
     * Loads the main window and initializes the program
     */
    @Override
    public void start(Stage windowStage) throws IOException
    {
        URL fxmlFile = getClass().getResource(mainWindowFXMLPath);
        if (fxmlFile == null)
        {
            throw new IOException("Main window .fxml file doesn't exist");
        }
        //Main window creation
        FXMLLoader windowLoader = new FXMLLoader();
        // The bundle must be set before load so %key references in the FXML resolve.
        windowLoader.setResources(getDefaultLanguage().getResource());
        InputStream fxmlStream = fxmlFile.openStream();
        Parent guiData = windowLoader.load(fxmlStream);
        fxmlStream.close();
        ((Controller)windowLoader.getController()).setStyleSheet(getDefaultStylesheet());
        Scene window = new Scene(guiData); 
        //Set proper window size (if possible)
        Rectangle2D screenVisualBounds = Screen.getPrimary().getVisualBounds();
        // The default size is used only if the screen fits both dimensions. Otherwise the window
        // fills the visible area, e.g. a 1366x728 visible area gives a 1366x728 window.
        if (screenVisualBounds.getWidth() >= defaultWindowLength && screenVisualBounds.getHeight() >= defaultWindowHeight)
        {
            windowStage.setWidth(defaultWindowLength);
            windowStage.setHeight(defaultWindowHeight);
        }
        else
        {
            windowStage.setWidth(screenVisualBounds.getWidth());
            windowStage.setHeight(screenVisualBounds.getHeight());
        }
        //Finishing setting up window properties and showing the window
        windowStage.setTitle(defaultWindowTitle);
        windowStage.setScene(window);
        windowStage.setMinWidth(minWindowLength);
        windowStage.setMinHeight(minWindowHeight);
        // Closing is routed to the controller, which receives the close event for its shutdown
        // routine.
        windowStage.setOnCloseRequest(event -> ((Controller)windowLoader.getController()).applicationShutdownRoutine(event));
        InputStream iconImageStream = getClass().getResourceAsStream(iconImagePath);
        // A missing icon resource is tolerated and the window keeps the platform default icon.
        if (iconImageStream != null)
        {
            windowStage.getIcons().add(new Image(iconImageStream));
            iconImageStream.close();
        }
        windowStage.show();
    }

    /**
     * Computes an entire sweep
     * @param mode Sweep mode to use as a reference
     * @param start Start frequency
     * @param stop Stop frequency
     * @param samples Samples amount
     * @param task Task to run during the sweep
     * @return Sweep time, in milliseconds. -1 if it was cancelled
     * @throws DriverException No driver loaded
     * @throws IOException Error while retrieving sweep data from device
     * @throws NoCalibrationDataException Error during reading data correction with calibration
     * @throws ArithmeticException Error during division while data correction with calibration
     * @throws IllegalArgumentException Illegal data inserted while trying to run a new sweep
     */
    public static int computeSweep(int mode, long start, long stop, int samples, Runnable task) throws DriverException, IOException, NoCalibrationDataException, ArithmeticException, IllegalArgumentException
    {
        IDeviceDriver driver;
        try
        {
            driver = DriverLoader.driver();
        }
        catch (DriverException exception)
        {
            throw new DriverException("No driver loaded");
        }
        // Equal start and stop is rejected too, so a sweep always covers a positive range.
        if (start >= stop)
        {
            throw new IllegalArgumentException("Start value exceedes stop value.");
        }
        //Calibration loaded match needed frequency span
        if (driver.getBoardPorts() == 1)
        {
            if (!CalibrationDataFileManager.isCalibrationLoadedSinglePort())
            {
                throw new NoCalibrationDataException("No calibration data loaded for single port boards.");
            }
            // The first and last calibration entries are taken as the lowest and highest
            // calibrated frequencies. The whole start to stop span must fall inside them.
            if (start < CalibrationDataFileManager.getCalibrationData(mode)[0].getFrequency() || stop > CalibrationDataFileManager.getCalibrationData(mode)[CalibrationDataFileManager.getCalibrationData(mode).length - 1].getFrequency())
            {
                throw new NoCalibrationDataException("The calibration data loaded doesn't cover the frequency span provided for the sweep.");
            }
        }
        else if (driver.getBoardPorts() == 2)
        {
            if (!CalibrationDataFileManager.isCalibrationLoadedDualPort())
            {
                throw new NoCalibrationDataException("No calibration data loaded for dual port boards.");
            }
            if (start < CalibrationDataFileManager.getCalibrationData(2)[0].getFrequency() || stop > CalibrationDataFileManager.getCalibrationData(2)[CalibrationDataFileManager.getCalibrationData(2).length - 1].getFrequency())
            {
                throw new NoCalibrationDataException("The calibration data loaded doesn't cover the frequency span provided for the sweep.");
            }
        }
        else
        {
            throw new DriverException("Driver port amount is unsupported.");
        }
        int sampleRate = (BoardSettings.getSavedSettings()).getSampleRate();
        // The sweep runs on its own thread so this thread can poll progress, run the task and
        // react to interrupts.
        Thread sweepThread = new Thread(() -> driver.runSweep(mode, start, stop, samples, sampleRate));
        sweepThread.start();
        //Spinpit while the sweep is not set, or until the sweep thread ends: a sweep that failed,
        //or was cancelled, before this saw it start has left the percentage negative
        while (DriverLoader.driver().getSweepPercentage() < 0 && sweepThread.isAlive())
        {
            try
            {
                Thread.sleep(1);
            }
            catch (InterruptedException exception)
            {
                // The interrupt is kept, so the sweep is cancelled below once it has started
                Thread.currentThread().interrupt();
            }
        }
        // Timing starts only once the sweep has begun, so thread start-up is not counted in the
        // returned time.
        long sweepStartTiming = System.nanoTime();
        //Main spinpin while the sweep is running
        while (driver.getSweepPercentage() < 100)
        {
            // The task runs once per polling pass with no sleep in between, so it is the caller's
            // hook for progress updates.
            task.run();
            //Checking for errors raised by the sweep thread
            Throwable asyncException = AsyncExceptionHandler.getException();
            // Exceptions thrown inside the sweep thread cannot reach this thread directly. They
            // are read back from AsyncExceptionHandler on each pass and rethrown as IOException.
            if (asyncException != null)
            {
                throw new IOException("Error encountered while reading sweep.\n" + asyncException.toString());
            }
            // A negative percentage after the sweep has started means it was cancelled, by the
            // interrupt branch below or elsewhere. The caller then gets -1 and no reading is
            // stored.
            if (driver.getSweepPercentage() < 0)
            {
                return -1;
            }
            if (Thread.currentThread().isInterrupted())
            {
                DriverLoader.driver().cancelSweep();
                //Resetting interrupt status
                Thread.currentThread().interrupt();
            }

        }
        // Nanoseconds to milliseconds, e.g. 2,500,000,000 ns gives 2500 ms.
        int sweepTimeTaken = (int)((System.nanoTime() - sweepStartTiming) / 1000000);
        //Start correcting data and formatting it
        ComplexReading[][] rawReadings = driver.getSweepOutput();
        // The corrected array keeps the raw shape: the first index is the reading type, the second
        // the sample. rawReadings[0] requires at least one type row.
        ComplexReading[][] correctedReadings = new ComplexReading[rawReadings.length][rawReadings[0].length];
        //Sample fetching and reading correcting with calibration data
        try
        {
            for (int currentReading = 0; currentReading < rawReadings[0].length; currentReading++) 
            {
                // Calibration corrects all reading types of one sample together, so the column
                // across types is gathered first.
                ComplexReading[] currentReadings = new ComplexReading[rawReadings.length];
                for (int copy = 0; copy < rawReadings.length; copy++)
                {
                    currentReadings[copy] = rawReadings[copy][currentReading];
                }
                int calibrationDataRetrievalMode = mode;
                if (DriverLoader.driver().getBoardPorts() > 1)
                {
                    // Dual-port boards read calibration index 2, the same index checked before the
                    // sweep. Single-port boards use the sweep mode, 0 or 1.
                    calibrationDataRetrievalMode = 2;
                }
                // The calibration point is picked by the frequency of the first reading type, and
                // every type in the column is corrected with that point.
                ICalibrationData calibration = ICalibrationData.findCalibrationValue(CalibrationDataFileManager.getCalibrationData(calibrationDataRetrievalMode), currentReadings[0].getFrequency());
                ComplexReading[] currentCorrectedReadings = calibration.correctReading(currentReadings);
                for (int copy = 0; copy < rawReadings.length; copy++)
                {
                    correctedReadings[copy][currentReading] = currentCorrectedReadings[copy];
                }
            }
        }
        catch (ArithmeticException exception)
        {
            throw new ArithmeticException("Error while computing reading correction using calibration values.\n" + exception.toString());
        }
        catch (IllegalArgumentException exception)
        {
            throw new IllegalArgumentException("Error during calibration computing\n" + exception.toString());
        }
        catch (NoCalibrationDataException exception)
        {
            throw new NoCalibrationDataException("Error: Invalid calibration data, sweep frequency goes out of bounds of saved calibration.\n[Details]: " + exception.getMessage());
        }
        //Format output combined readings to be compatible with Data readings structure
        GraphData[][] boardReadings = new GraphData[correctedReadings.length][];
        for (int readingType = 0; readingType < correctedReadings.length; readingType++)
        {
            boardReadings[readingType] = new GraphData[correctedReadings[readingType].length];
            for (int currentElement = 0; currentElement < correctedReadings[readingType].length; currentElement++)
            {
                boardReadings[readingType][currentElement] = new GraphData(correctedReadings[readingType][currentElement]);
            }
        }
        // A single row is a one-type sweep and needs the mode to tag it. Several rows are passed
        // as a multi-type reading.
        if (boardReadings.length == 1)
        {
            // Always added as main, so a new sweep replaces the previous main reading instead of
            // growing the list.
            Main.addBoardReading(new BoardReading(boardReadings[0], mode), true);
        }
        else
        {   
            Main.addBoardReading(new BoardReading(boardReadings), true);
        }
        return sweepTimeTaken;
    }
}
