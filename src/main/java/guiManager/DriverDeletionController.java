package guiManager;

import deviceDriver.DriverLoader;

import java.io.File;
import java.net.URL;
import java.util.Optional;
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
 * User interface controller that manages driver deletion from driver directory.
 */
public class DriverDeletionController implements Initializable {
    private ResourceBundle languageBundle;

    @FXML
    public ListView<String> driverList;
    @FXML
    public AnchorPane root;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        languageBundle = resources;
    }

    /**
     * Sets given application stylesheet as application CSS.
     * @param input URL from where to take CSS file.
     * @throws IllegalArgumentException if input is null
     */
    public void setStyleSheet(URL input) {
        if (input == null)
            throw new IllegalArgumentException("Input is null");

        // Clearing first leaves exactly one stylesheet applied.
        root.getStylesheets().clear();
        root.getStylesheets().add(input.toExternalForm());
    }

    // button method to start driver removal
    public void doneButtonCalled() {
        int driverSelectionIndex = driverList.getSelectionModel().getSelectedIndex();

        // The selected index is -1 when nothing is selected.
        if (driverSelectionIndex < 0) {
            Controller.showAlert(
                    Alert.AlertType.ERROR,
                    languageBundle.getString("driverDeletion.error.noDriver"),
                    ButtonType.CLOSE
            );

             return;
        }

        // user confirmation is needed to prevent accidental driver deletion
        Optional<ButtonType> result = Controller.showAlert(
                Alert.AlertType.CONFIRMATION,
                languageBundle.getString("driverDeletion.done.confirm"),
                ButtonType.YES,
                ButtonType.NO
        );
        // Closing the dialog without a button gives an empty result, which counts as NO.
        if (result.isEmpty() || result.get() == ButtonType.NO)
            return;

        String deletionDriverPath = Main.getProgramFolderPath() + Main.driverFolderName + File.separator + driverList.getItems().get(driverSelectionIndex);
        // The absolute path is compared with the loaded driver's path, so a running driver is
        // unloaded before its file is deleted.
        File deletionDriverFile = new File(deletionDriverPath);

        // unload driver if it is running
        if (DriverLoader.driverPresent() && DriverLoader.getDriverPath().equals(deletionDriverFile.getAbsolutePath()))
            DriverLoader.unloadDriver();

        // driver path and eventual properties, related to deletion driver
        File[] deletionDriverSecondaryFiles = new File[Main.imageFileExtensions.length + 1];
        // Strips only the last extension: "drv.v2.jar" becomes "drv.v2", and a name without a dot
        // stays unchanged.
        String driverNamePath = deletionDriverFile.getAbsolutePath().replaceFirst("\\.([^\\.]+)$", "");
        // There is one slot per image extension, and the last slot is left for the .txt properties
        // file.
        for (int currentExtension = 0; currentExtension < Main.imageFileExtensions.length; currentExtension++) {
            deletionDriverSecondaryFiles[currentExtension] = new File(driverNamePath + Main.imageFileExtensions[currentExtension]);
        }
        deletionDriverSecondaryFiles[deletionDriverSecondaryFiles.length - 1] = new File(driverNamePath + ".txt"); // driver properties .txt file

        // Driver file deletion starts
        boolean deletionStatus = deletionDriverFile.delete();

        // secondary files are deleted whenever they exist
        for (File currentDeletionFile : deletionDriverSecondaryFiles) {
            if (currentDeletionFile.exists())
                currentDeletionFile.delete();
        }

        // Only the main file's deletion decides the message. Secondary files are removed either
        // way and their results are ignored.
        if (deletionStatus) {
            Controller.showAlert(
                    Alert.AlertType.INFORMATION,
                    languageBundle.getString("driverDeletion.done.success"),
                    ButtonType.OK
            );
        } else {
            Controller.showAlert(
                    Alert.AlertType.WARNING,
                    languageBundle.getString("driverDeletion.done.error"),
                    ButtonType.CLOSE
            );
        }

        // The dialog closes after success and after failure alike.
        cancelButtonCalled();
    }

    public void cancelButtonCalled() {
        Stage currentStage = (Stage) driverList.getScene().getWindow();
        currentStage.close();
    }
}
