package guiManager;

import deviceDriver.DriverLoader;

import exceptions.DriverException;
import exceptions.FileException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import main.Controller;
import main.Main;

/**
 * Dialog box to customize some specific settings of the board.
 */
public class BoardSettings implements Initializable {

    private ResourceBundle languageBundle;
    @FXML
    public VBox root;

    /**
     * Slider bounds used only when the driver cannot give its sample rate range.
     */
    private static final int defaultMinSampleRate = 0;
    private static final int defaultMaxSampleRate = 4;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        languageBundle = resources;

        int minSliderBound;
        int maxSliderBound;

        try {
            // If the second call throws, the driver minimum read here is dropped as well and both
            // bounds fall back.
            minSliderBound = DriverLoader.driver().getMinSampleRate();
            maxSliderBound = DriverLoader.driver().getMaxSampleRate();
        }
        catch(DriverException exception){
            minSliderBound = defaultMinSampleRate;
            maxSliderBound = defaultMaxSampleRate;
        }

        //Set the bounds
        sampleRateSlider.setMin(minSliderBound);
        // The bounds must be set before the saved value is restored below, because a Slider clamps
        // setValue to its current min and max.
        sampleRateSlider.setMax(maxSliderBound);
        // Update the label on sample rate slider change
        sampleRateSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            // Rounds the shown value to the nearest integer, e.g. 2.6 shows 3.
            sampleRateText.setText(String.valueOf(approx(newVal.doubleValue())));
        });
        overrideCheck.selectedProperty().addListener((obs, oldVal, newVal) -> {
            minFreqInput.setDisable(!newVal);
            maxFreqInput.setDisable(!newVal);
            // Each toggle replaces typed values with the driver's range, or empties both fields if
            // the driver is unavailable.
            freqInputDriverDefault();
        });

        //Get the saved settings
        getSavedSettings();

        //Put the sample rate slider to its saved value
        sampleRateSlider.setValue(userSettings.getSampleRate());

        //Restore the saved state of the override selection box
        overrideCheck.setSelected(userSettings.getFreqOverride());

        // With override off these getters query the driver, and a driver failure leaves both
        // fields empty.
        try {
            minFreqInput.setText(String.valueOf(userSettings.getMinFreq()));
            maxFreqInput.setText(String.valueOf(userSettings.getMaxFreq()));
        }
        catch(DriverException e){
            minFreqInput.setText("");
            maxFreqInput.setText("");
        }

        // The fields can be edited only while the restored override is on.
        minFreqInput.setDisable(!userSettings.getFreqOverride());
        maxFreqInput.setDisable(!userSettings.getFreqOverride());

        // The value came from an int sample rate clamped to int bounds, so the cast loses nothing
        // here.
        sampleRateText.setText(String.valueOf((int)sampleRateSlider.getValue()));
    }

    //Round to the nearest integer
    private static int approx(double input){
        // Rounds half up only for non-negative input: 2.5 gives 3, 2.4 gives 2; for -2.7 the cast
        // truncates toward zero and gives -2.
        double decimalPart = input - (int)input;

        if(decimalPart < 0.5){
            return ((int) input);
        }
        else{
            return ((int) input) + 1;
        }
    }

    /**
     * Set the style sheet used to draw the dialog.
     * @param input new style sheet.
     */
    public void setStyleSheet(URL input){
        if(input == null){
            throw new IllegalArgumentException("Input is null");
        }

        // Cleared first so repeated calls replace the style sheet instead of stacking them.
        root.getStylesheets().clear();

        root.getStylesheets().add(input.toExternalForm());
    }

    private void freqInputDriverDefault(){
        try{
            // If only the second call fails, the first field is cleared too, so both are always
            // set together.
            minFreqInput.setText(String.valueOf(DriverLoader.driver().minSupportedFrequency()));
            maxFreqInput.setText(String.valueOf(DriverLoader.driver().maxSupportedFrequency()));
        }
        catch(DriverException e){
            minFreqInput.setText("");
            maxFreqInput.setText("");
        }
            // Also removes the invalid-value hint that done() puts in the prompt text.
            minFreqInput.setPromptText("");
            maxFreqInput.setPromptText("");
    }

    /**
     * Class to contain the current board settings.
     * @see Serializable
     */
    public static class SavedSettings implements Serializable{

        /**
         *  <code>true</code> if a custom frequencies interval has been set.
         *  <code>false</code> if the board driver's interval must be used.
         */
        private boolean freqOverride;

        /**
         * Lower value of the frequencies interval.
         */
        private long minFreq;

        /**
         * Upper value of the frequencies interval.
         */
        private long maxFreq;

        /**
         * Last sample rate selected by the user.
         */
        private int sampleRate;

        /**
         * Instantiate a default saved settings object.
         * By default, frequencies override is disabled,
         * the sample rate is set at the lowest level while
         * lower and upper values for the frequencies interval are both 0.
         */
        public SavedSettings() {
            freqOverride = false;
            sampleRate = 0;
            minFreq = 0;
            maxFreq = 0;
        }

        /**
         * Instantiate a new saved settings object with override for frequencies disabled.
         * Settings whose value is unspecified are set to their default value (see {@link #SavedSettings(ResourceBundle,
         * int, boolean, long, long)}
         * @param _sampleRate last sample rate selected by the user.
         */
        public SavedSettings(int _sampleRate) {
            freqOverride = false;
            sampleRate = _sampleRate;
            minFreq = 0;
            maxFreq = 0;
        }

        /**
         * Creates a new saved settings object with override for frequencies enabled.
         * Every unspecified setting is set to its default value (see {@link #SavedSettings(ResourceBundle, int, boolean,
         * long, long)}).
         * @param localization ResourceBundle for localization.
         * @param _sampleRate last sample rate selected by the user.
         * @param _minFreq lower value of the frequencies interval.
         * @param _maxFreq upper value of the frequencies interval.
         * @throws IllegalArgumentException if one or more parameters are not valid.
         */
        public SavedSettings(ResourceBundle localization, int _sampleRate, long _minFreq, long _maxFreq) {
            // The bundle is needed only for error messages, but it is required even for valid
            // values.
            if(localization == null){
                throw new IllegalArgumentException("Invalid localization bundle passed");
            }

            sampleRate = _sampleRate;
            freqOverride = true;

            try {
                // Equal bounds pass here; only a maximum below the minimum is rejected.
                if (_minFreq < 0 || _maxFreq < 0) {
                    throw new IllegalArgumentException(localization.getString("boardSettings.frequency.error.negative"));
                } else if (_maxFreq < _minFreq) {
                    throw new IllegalArgumentException(localization.getString("boardSettings.frequency.error.exceed"));
                }
            }
            catch(MissingResourceException exception){
                // getString runs only when a check fails, so a bundle lacking the keys passes
                // whenever the values are valid.
                throw new IllegalArgumentException("Bundle passed doesn't contain the requested keys");
            }

            minFreq = _minFreq;
            maxFreq = _maxFreq;
        }

        /**
         * Creates a new saved settings object with every parameter specified by the user.
         * @param localization ResourceBundle for localization.
         * @param _sampleRate last sample rate selected by the user.
         * @param _freqOverride <code>true</code> to enable override for frequencies; <code>false</code> otherwise.
         * @param _minFreq lower value of the frequencies interval.
         * @param _maxFreq upper value of the frequencies interval.
         * @throws IllegalArgumentException if one or more parameters are not valid.
         */
        public SavedSettings(ResourceBundle localization, int _sampleRate, boolean _freqOverride,
                             long _minFreq, long _maxFreq) {
            if(localization == null){
                throw new IllegalArgumentException("Invalid localization bundle passed");
            }

            try {
                // With override off nothing is checked, so any frequency values are stored
                // unchanged.
                if (_freqOverride &&
                        (_minFreq < 0 || _maxFreq < 0)) {
                    throw new IllegalArgumentException(localization.getString("boardSettings.frequency.error.negative"));
                } else if (_freqOverride &&
                        _maxFreq <= _minFreq) {
                    // Equal bounds are rejected here too, e.g. 100 and 100.
                    throw new IllegalArgumentException(localization.getString("boardSettings.frequency.error.exceed"));
                }
            }
            catch(MissingResourceException exception){
                throw new IllegalArgumentException("Bundle passed doesn't contain the requested keys");
            }

            sampleRate = _sampleRate;
            freqOverride = _freqOverride;
            minFreq = _minFreq;
            maxFreq = _maxFreq;
        }

        /**
         * Get the last sample rate selected by the user.
         * @return last sample rate selected by the user.
         */
        public int getSampleRate(){
            return sampleRate;
        }

        /**
         * Return <code>true</code> if an override for default frequencies has been activated.
         * @return <code>true</code> whether override for frequencies has been set; <code>false</code> otherwise.
         */
        public boolean getFreqOverride(){
            return freqOverride;
        }

        /**
         * Gets the lower frequency of the frequencies interval.
         * @return the lower frequencies of the frequencies interval.
         * @throws DriverException if the software could not communicate with the driver
         */
        public long getMinFreq() throws DriverException {
            // With override off the stored bounds are ignored and every call asks the driver, so
            // it may throw DriverException.
            if(freqOverride){
                return minFreq;
            }
            else{
                return DriverLoader.driver().minSupportedFrequency();
            }
        }

        /**
         * Gets the upper frequency of frequencies interval.
         * @return the upper frequencies of frequencies interval.
         * @throws DriverException if the software could not communicate with the driver.
         */
        public long getMaxFreq() throws DriverException {
            if(freqOverride){
                return maxFreq;
            }
            else{
                return DriverLoader.driver().maxSupportedFrequency();
            }
        }
    }
    
    /**
     * Static cache shared by every dialog; null until the first getSavedSettings call reads or
     * creates it.
     */
    private static SavedSettings userSettings = null;

    @FXML
    public CheckBox overrideCheck;

    @FXML
    public TextField minFreqInput;

    @FXML
    public TextField maxFreqInput;

    @FXML
    public Slider sampleRateSlider;

    @FXML
    public TextField sampleRateText;

    /**
     * Set the slider to the sample rate typed by the user in the text field.
     */
    public void setManualSampleRate(){
        int userInput;

        //Checking for correct value
        try {
            // Only whole numbers parse; text such as "2.5" or an empty field is cleared.
            userInput = Integer.parseInt(sampleRateText.getText());
        }
        catch(NumberFormatException exception){
            sampleRateText.setText("");
            return;
        }

        //Immediately check if the value is in slider bounds
        if((userInput < sampleRateSlider.getMin()) || (userInput > sampleRateSlider.getMax())){
            sampleRateText.setText("");
        }
        else{
            // This fires the slider listener, which rewrites the text with the rounded value.
            sampleRateSlider.setValue(userInput);
        }
    }

    /**
     * Method called on click of done button.
     * All the current settings set using the GUI are applied.
     * After programmatically applying the settings, program stores them in its serialized class and then to
     * a file.
     * @see Main
     * @see ObjectOutputStream
     */
    public void done() {
        // These zeros are stored as they are when override is off, where the constructor skips the
        // bound checks.
        long minFreqValue = 0;
        long maxFreqValue = 0;

        //Parse frequencies to long if override is enabled
        if(overrideCheck.isSelected()) {
            // Both fields are parsed before returning so each invalid one gets its own hint.
            boolean invalid = false;

            try {
                minFreqValue = Long.parseLong(minFreqInput.getText());
            } catch (NumberFormatException exception) {
                minFreqInput.setText("");
                minFreqInput.setPromptText(languageBundle.getString("boardSettings.frequency.invalidValue"));
                invalid = true;
            }
            try {
                maxFreqValue = Long.parseLong(maxFreqInput.getText());
            } catch (NumberFormatException exception) {
                maxFreqInput.setText("");
                maxFreqInput.setPromptText(languageBundle.getString("boardSettings.frequency.invalidValue"));
                invalid = true;
            }

            if(invalid){
                return;
            }
        }

        boolean freqOverride = overrideCheck.isSelected();

        // Rounded as the label shows it: a slider at 2.7 is saved as 3.
        int sampleRate = approx(sampleRateSlider.getValue());

        //Create the new saved settings
        try {
            // The static settings are replaced before saving, so if the save fails the new values
            // stay in use while the dialog stays open.
            userSettings =
                    new SavedSettings(languageBundle, sampleRate, freqOverride, minFreqValue, maxFreqValue);
        }
        catch(IllegalArgumentException exception){
            Controller.showAlert(Alert.AlertType.ERROR,
                    languageBundle.getString("boardSettings.error.saveCreate") + "\n" +
                            languageBundle.getString("error.detail") + "\n" +
                            exception.getMessage(), ButtonType.OK);
            return;
        }

        //Try to save settings on disk
        try {
            saveBoardSettings(userSettings);
        }
        catch (FileException exception){
            Controller.showAlert(Alert.AlertType.ERROR,
                    languageBundle.getString("boardSettings.error.save") + "\n" +
                            languageBundle.getString("error.detail") + "\n" +
                            exception.getMessage(), ButtonType.OK);
            return;
        }

        //Close window
        closeWindow();
    }

    /**
     * Method called on click on cancel button.
     */
    public void cancel(){
        closeWindow();
    }

    /**
     * Method used to save the specified {@link SavedSettings} object to file.
     * @param input {@link SavedSettings} object to be written.
     * @throws FileException if an error occurs while working with the file.
     * @see SavedSettings
     * @see Main
     * @see ObjectOutputStream
     */
    public static void saveBoardSettings(SavedSettings input) throws FileException {
        ObjectOutputStream fileOut;

        try {
            // The path is the program folder string joined with the file path; an existing file is
            // truncated and rewritten.
            fileOut = new ObjectOutputStream(new FileOutputStream(Main.getProgramFolderPath() + Main.boardSettingsFilePath));
        }
        catch(Exception exception){
            throw new FileException("Error while creating the new file" +
                    " to save the settings in it:\n" + exception);
        }

        try {
            fileOut.writeObject(input);
        }
        catch(IOException exception){
            //Automatically notify the exception in any case
            try {
                // Close errors are ignored here so the write error is the one reported.
                fileOut.close();
            }
            catch(IOException e){
            }
            throw new FileException("Error while writing data to file:\n" + exception);
        }

        try {
            fileOut.close();
        }
        catch(IOException exception){
            throw new FileException("Error while closing file:\n" + exception);
        }
    }

    /**
     * Method used to obtain the currently used {@link SavedSettings} object.
     * This method works as an accessor for the field but also verifies if it has already been set, and,
     * if this doesn't appear to be the case, tries to read it from the correct file.
     * If the file couldn't be read, it generates a new {@link SavedSettings} object automatically.
     * @return {@link SavedSettings} object.
     * @see FileException
     * @see SavedSettings
     */
    public static SavedSettings getSavedSettings(){
        //If the file was not already read and set, read it now
        if(userSettings == null){
            try {
                // A missing file yields defaults without writing; only other read failures reach
                // the save below, which overwrites the unreadable file.
                userSettings = getSavedSettingsFile();
            }
            catch(FileException exception){
                //Create a new board settings object and attempt to write it
                userSettings = new SavedSettings();
                try{
                    // The in-memory defaults remain even if this write fails.
                    saveBoardSettings(userSettings);
                }
                catch(FileException e){
                    //Saving failed; the default settings are still used
                }
            }
        }

        // Never null after the block above.
        return userSettings;
    }

    /**
     * Method used to read from file the last specified {@link SavedSettings} object by the user.
     * @return the last applied {@link SavedSettings} object.
     * @throws FileException if an error occurs working with file.
     * @see SavedSettings
     * @see ObjectOutputStream
     */
    private static SavedSettings getSavedSettingsFile() throws FileException {
        ObjectInputStream fileIn;
        FileInputStream fileStream = null;

        try {
            fileStream = new FileInputStream(Main.getProgramFolderPath() + Main.boardSettingsFilePath);
            fileIn = new ObjectInputStream(fileStream);
        }
        catch(FileNotFoundException exception){
            // Also sets the static cache as a side effect, before getSavedSettings assigns it
            // again.
            userSettings = new SavedSettings();
            return userSettings;
        }
        catch(Exception e){
            // A file too short or corrupt for the stream header is closed before it is overwritten.
            try{
                if(fileStream != null) fileStream.close();
            }
            catch(IOException closeException){
            }
            throw new FileException("Error occurred while trying to read file's contents:\n" + e);
        }

        SavedSettings readData;

        try {
            // ClassCastException covers a file that holds an object of another type.
            readData = (SavedSettings) fileIn.readObject();
        }
        catch(ClassCastException | IOException | ClassNotFoundException exception){
            try{
                fileIn.close();
            }
            catch(IOException e){
                //Automatically notify the exception in any case.
            }
            throw new FileException("Error while reading file's data:\n" + exception);
        }

        try{
            fileIn.close();
        }
        catch(IOException e){
            throw new FileException("Error while closing file for reading:\n" + e);
        }

        return readData;
    }

    /**
     * Fires WINDOW_CLOSE_REQUEST instead of calling close(), so handlers on the stage see it as a
     * user close request.
     */
    private void closeWindow(){
        //Get the stage
        Stage currentStage = (Stage)sampleRateSlider.getScene().getWindow();

        //Fire a close request, as the window's close button does
        currentStage.fireEvent(new WindowEvent(currentStage, WindowEvent.WINDOW_CLOSE_REQUEST));
    }
}
