package guiManager;

import java.io.File;
import java.io.FilenameFilter;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import main.Controller;
import main.Main;

/**
 * Dialog used to select a new calibration file.
 */
public class CalibrationFileSelector implements Initializable {

    private ResourceBundle languageBundle;
    @FXML
    public ListView<String> calibrationList;
    @FXML
    public AnchorPane root;
    private File selectedCalibrationFile = null;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        languageBundle = resources;

        // The folder path is plain string concatenation of the program folder and folder name.
        File calibrationFolder = new File(Main.getProgramFolderPath() + Main.calibrationFolderName);

        // After the alert the list stays empty and the dialog stays open.
        if(!calibrationFolder.exists() || !calibrationFolder.isDirectory()){
            Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.selector.error.calibrationFolder"), ButtonType.OK);
            return;
        }

        //Get all files in the folder (if there are any)
        String[] calibrationFiles = calibrationFolder.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The suffix match is case-sensitive, so a name ending in ".CAL" is left out.
                return name.endsWith(".cal");
            }
        });

        //Update the list
        calibrationList.getItems().setAll(calibrationFiles);
    }

    /**
     * Event fired when the user confirm its calibration selection.
     * The selected calibration file is saved in {@link #selectedCalibrationFile} field.
     * To obtain the selected calibration file use {@link #getResult()} method.
     */
    public void doneButton(){
        int calibrationSelection = calibrationList.getSelectionModel().getSelectedIndex();

        if(calibrationSelection < 0) {
            //No calibration selected
            Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.selector.error.noCalibration"), ButtonType.CLOSE);
            return;
        }

        // Built from the listed name; whether the file still exists is not checked here.
        selectedCalibrationFile = new File(Main.getProgramFolderPath() + Main.calibrationFolderName + File.separator +
                calibrationList.getSelectionModel().getSelectedItem());

        // Reuses the cancel path only to close the stage; the selection set above is kept.
        cancelButton();
    }

    /**
     * Event fired when the user wants to close this dialog.
     * No selection is done.
     */
    public void cancelButton(){
        // Stage.close() hides the window without firing a close request event.
        Stage currentStage = (Stage)calibrationList.getScene().getWindow();

        currentStage.close();
    }

    /**
     * Set up the style sheet used to customize the appearance of the dialog.
     * @param input new style sheet.
     * @throws IllegalArgumentException if input is <code>null</code>.
     */
    public void setStyleSheet(URL input){
        if(input == null){
            throw new IllegalArgumentException("Input is null");
        }

        root.getStylesheets().clear();

        root.getStylesheets().add(input.toExternalForm());
    }

    /**
     * Get the selected calibration file.
     * If calibration file has been already selected before this is returned.
     * Otherwise it will be <code>null</code>.
     * @return selected calibration file.
     * @see File
     */
    public File getResult(){
        // Null when the dialog was cancelled or closed without a valid selection.
        return selectedCalibrationFile;
    }
}
