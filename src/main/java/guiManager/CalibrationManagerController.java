package guiManager;

import dataManager.CalibrationData2P;
import dataManager.CalibrationDataFileManager;
import dataManager.CalibrationDataReflection;
import dataManager.CalibrationDataTransmission;
import dataManager.ComplexReading;
import dataManager.ICalibrationData;

import deviceDriver.DriverLoader;
import deviceDriver.IDeviceDriver;

import exceptions.AsyncExceptionHandler;
import exceptions.DriverException;
import exceptions.NoCalibrationDataException;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import main.Controller;
import main.Main;

public class CalibrationManagerController implements Initializable{
	private ResourceBundle languageBundle;
	
	@FXML public AnchorPane root;
	
	//Structure that holds the calibration data. It is used temporarily until the calibration data is converted and saved to a file.
	private class ReadingWrapper
	{
		public ComplexReading[][] reading;
	}
	/**
	 * Indexed by standard: 0 open, 1 closed or short, 2 load, 3 through (dual port only). In
	 * single port mode each wrapper holds two arrays, index 0 transmission and index 1 reflection.
	 * In dual port mode a sweep replaces the whole reading array.
	 */
	private final ReadingWrapper[] readings = new ReadingWrapper[4];
	
	/**
	 * Static, and -1 until a valid count is read. The conversion uses it as the sample count of
	 * every sweep.
	 */
	private static int calibrationSamples = -1;
	
	//Used to determine if the content was modified and there is the need to send the "Save successful" message.
	private static boolean calibrationModified = true;
	
	//Background task running the current calibration sweep.
	private static Thread backgroundTask = null;
	
	//Private variable that holds the number of ports that we are using.
	private int driverPorts = -1;
	
	//Calibration page for single port
	@FXML public VBox singlePortCalibrationPage;
	
	//Calibration page for double port
	@FXML public VBox dualPortCalibrationPage;
	
	//All Chart views
	@FXML public LineChart<Number, Number> openCalibrationReflectionChart;
	@FXML public LineChart<Number, Number> closeCalibrationReflectionChart;
	@FXML public LineChart<Number, Number> loadCalibrationReflectionChart;
	@FXML public LineChart<Number, Number> openCalibrationTransmissionChart;
	@FXML public LineChart<Number, Number> closeCalibrationTransmissionChart;
	
	//All calibration buttons
	@FXML public Button openCalibrationReflectionButton;
	@FXML public Button closeCalibrationReflectionButton;
	@FXML public Button loadCalibrationReflectionButton;
	@FXML public Button openCalibrationTransmissionButton;
	@FXML public Button closeCalibrationTransmissionButton;
	@FXML public Button openCalibration2PButton;
	@FXML public Button shortCalibration2PButton;
	@FXML public Button loadCalibration2PButton;
	@FXML public Button throughCalibration2PButton;
	
	//All chart views for double port
	@FXML public LineChart<Number, Number> openCalibration2PChart;
	@FXML public LineChart<Number, Number> shortCalibration2PChart;
	@FXML public LineChart<Number, Number> loadCalibration2PChart;
	@FXML public LineChart<Number, Number> throughCalibration2PChart;
	
	//Sweep controls and progress bar
	@FXML public Button forceStopSweepButton;
	@FXML public Button sweepCancelButton;
	@FXML public ProgressBar sweepProgressBar;
	
	//Input for calibration samples
	@FXML public TextField calibrationSamplesInput;
	
	@Override
	public void initialize(URL url, ResourceBundle resources){
		//Initialize the resource bundle.
		languageBundle = resources;
	}
	
	//Class used to indicate that the user has opted to not save the calibration file.
	private class CalibrationSaveCanceledException extends IOException {
		public CalibrationSaveCanceledException(){}
	}
	
	//Function used to update the operation mode. It will toggle the elements as necessary.
	public boolean updateOperationMode(){
		//If the board is unavailable, skip the function. The same applies if the board mode has not been updated.
		int boardPorts;
		try {
			boardPorts = DriverLoader.driver().getBoardPorts();
		} catch (DriverException exception) {
			return false;
		}
		// Returns true only when the port count changed. In that case readings is rebuilt,
		// dropping every sweep taken so far.
		if (boardPorts == driverPorts) return false;
		
		driverPorts = boardPorts;
		
		//Hide and show the UI as necessary, on the FX thread since sweeps call this from their own thread.
		final int ports = driverPorts;
		Platform.runLater(() -> {
			singlePortCalibrationPage.setVisible(ports == 1);
			dualPortCalibrationPage.setVisible(ports > 1);
		});
		
		//Initialization of the data structures.
		if(driverPorts == 1){
			for(int currentReading = 0; currentReading < 4; currentReading++){
				readings[currentReading] = new ReadingWrapper();
				// Single port has no through standard, so slot 3 stays null.
				if(currentReading < 3){
					readings[currentReading].reading = new ComplexReading[2][];
				}
				else{
					readings[currentReading].reading = null;
				}
			}
		}
		else{
			for(int currentReading = 0; currentReading < 4; currentReading++){
				readings[currentReading] = new ReadingWrapper();
				readings[currentReading].reading = new ComplexReading[4][];
			}
		}
		
		return true;
	}
	
	public void runOpenCalibrationReflection(){
		startCalibrationThreadSinglePort(readings[0], Main.reflectionCalibrationMode, openCalibrationReflectionChart);
	}
	
	public void runClosedCalibrationReflection(){
		startCalibrationThreadSinglePort(readings[1], Main.reflectionCalibrationMode, closeCalibrationReflectionChart);
	}
	
	public void runLoadCalibrationReflection(){
		startCalibrationThreadSinglePort(readings[2], Main.reflectionCalibrationMode, loadCalibrationReflectionChart);
	}
	
	public void runOpenCalibrationTransmission(){
		//The first reading index is used for transmission data on single port operations.
		startCalibrationThreadSinglePort(readings[0], Main.transmissionCalibrationMode, openCalibrationTransmissionChart);
	}
	
	public void runClosedCalibrationTransmission(){
		//The first reading index is used for transmission data on single port operations.
		startCalibrationThreadSinglePort(readings[1], Main.transmissionCalibrationMode, closeCalibrationTransmissionChart);
	}
	
	private void startCalibrationThreadSinglePort(ReadingWrapper output, int mode, LineChart<Number, Number> chartOutput){
		// A port count that differs from the shown page means the board changed. The call swaps
		// the page and rebuilds readings, and no sweep runs.
		if(driverPorts == 2){
			//Update the operation mode to match the board.
			updateOperationMode();
			return;
		}
		
		//Start a new thread to keep the UI responsive.
		backgroundTask = new Thread(() -> {
			boolean sweepRanCorrectly;
			sweepRanCorrectly = runCalibration(output, mode);
			
			// On failure or cancel the chart keeps its previous data.
			if(!sweepRanCorrectly) return;
			
			//Update the chart.
			updateChart(chartOutput, output.reading[mode]);
		});
		// The field keeps only the latest thread; forceStopSweep interrupts and joins this one.
		backgroundTask.start();
	}
	
	public void runOpen2PCalibration(){
		startCalibrationThreadDoublePort(readings[0], openCalibration2PChart);
	}
	
	public void runShort2PCalibration(){
		startCalibrationThreadDoublePort(readings[1], shortCalibration2PChart);
	}
	
	public void runLoad2PCalibration(){
		startCalibrationThreadDoublePort(readings[2], loadCalibration2PChart);
	}
	
	public void runThrough2PCalibration(){
		startCalibrationThreadDoublePort(readings[3], throughCalibration2PChart);
	}
	
	private void startCalibrationThreadDoublePort(ReadingWrapper output, LineChart<Number, Number> chartOutput){
		if(driverPorts == 1){
			//Update the operation mode to match the board.
			updateOperationMode();
			return;
		}
		
		//Start a new thread to keep the UI responsive.
		backgroundTask = new Thread(() -> {
			boolean sweepRanCorrectly;
			sweepRanCorrectly = runCalibration(output, 0);
			
			if(!sweepRanCorrectly) return;
			
			//Update the chart.
			updateChart(chartOutput, output.reading);
		});
		backgroundTask.start();
	}
	
	//Gets the input from the number of samples and returns both inside the function and globally.
	private int getCalibrationSamplesInput(){
		String userInput;
		userInput = calibrationSamplesInput.getText();
		int userInputInt;
		
		// Parse the userinput;
		try {
			// This runs on the sweep thread, so the text field changes below go through
			// Platform.runLater.
			userInputInt = Integer.valueOf(userInput);
		} catch(NumberFormatException exception){
			//Show the error in the input prompt.
			Platform.runLater(() -> {
				calibrationSamplesInput.setText("");
				calibrationSamplesInput.setPromptText(languageBundle.getString("calibration.samples.nan"));
			});
			return -1;
		}
		// Zero and negative counts are rejected. Integer.valueOf has already rejected blanks,
		// decimals and values beyond int range. The static field changes only for a valid count.
		if(userInputInt <= 0){
			//Show the error in the input prompt.
			Platform.runLater(() -> {
				calibrationSamplesInput.setText("");
				calibrationSamplesInput.setPromptText(languageBundle.getString("calibration.samples.invalidNumber"));
			});
			return -1;
		}
		calibrationSamples = userInputInt;
		return userInputInt;
	}
	
	//Returns true if the sweep closed correctly, false if there was any problem encountered.
	private boolean runCalibration(ReadingWrapper output, int mode){
		boolean noErrors = true;
		
		//Check for the calibration samples to be a valid number.
		int calibrationSamples = getCalibrationSamplesInput();
		if(calibrationSamples < 0) return false;
		
		//Update the board ports number.
		if(updateOperationMode()) return false;
		
		//Toggle the buttons to not allow other sweeps to be requested.
		Platform.runLater(() -> toggleButtonsDisable(true));
		
		//Run the calibration.		
		try {
			if(driverPorts == 1){
				ComplexReading[][] calibrationSweepOutput;
				calibrationSweepOutput = runCalibrationSweep(mode, calibrationSamples);
				
				if(calibrationSweepOutput == null){
					output.reading[mode] = null;
				}
				else {
					// A single port sweep keeps only row 0 of the output, stored under the
					// transmission or reflection slot chosen by mode.
					output.reading[mode] = calibrationSweepOutput[0];
				}
			}
			else{
				output.reading = runCalibrationSweep(mode, calibrationSamples);
			}
		}
		catch(IOException exception)
		{
			Platform.runLater(() -> {
				Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.error") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CLOSE);
			});
			noErrors = false;
		}
		
		// A null result with no exception means the sweep was cancelled. The cancel button text
		// and progress bar colour changed by cancelSweepCalled are restored here.
		if(((driverPorts == 1 && output.reading[mode] == null) || (driverPorts == 2 && output.reading == null)) && noErrors){
			//A cancelled dual port sweep leaves its standard without readings, as it was before any sweep.
			if(driverPorts == 2) output.reading = new ComplexReading[4][];
			Platform.runLater(() -> {
				Controller.showAlert(Alert.AlertType.INFORMATION, languageBundle.getString("calibration.sweep.cancelAlert"), ButtonType.OK);
				
				//Take proper action to remove the data.
				sweepCancelButton.setDisable(false);
				sweepCancelButton.setText(languageBundle.getString("calibration.manager.cancelBtn"));
				sweepProgressBar.setStyle("");
			});
			
			noErrors = false;
		}
		
		//Enable again the buttons.
		Platform.runLater(() -> toggleButtonsDisable(false));
		//Disable the calibration input
		if(noErrors)Platform.runLater(() -> calibrationSamplesInput.setDisable(true));
		
		//Indicate to the user that the calibration has been modified.
		calibrationModified = true;
		
		//Return no errors flag.
		return noErrors;
	}
	
	public void forceStopSweep(){
		//Check if the background task exists and is running.
		if(!(backgroundTask != null && backgroundTask.isAlive())) return;
		
		//Close the thread.
		backgroundTask.interrupt();
		try {
			// Waits for the sweep thread to finish cancelling before the board is reset.
			backgroundTask.join();
		} catch (InterruptedException exception) {
			//Restore the interrupt flag.
			Thread.currentThread().interrupt();
		}
		
		//Try to reset the board mode.
		try{
			DriverLoader.driver().resetBoard();
		} catch(DriverException exception) {
			// With no driver loaded this returns before the buttons are enabled again.
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.error.noDriver"), ButtonType.CLOSE);
			return;
		} catch(IOException exception) {
			Controller.showAlert(Alert.AlertType.INFORMATION, languageBundle.getString("calibration.error.resetCmd"), ButtonType.OK);
		}
		
		//Reactivate the buttons.
		toggleButtonsDisable(false);
	}
	
	//Set the scene stylesheet.
	public void setStyleSheet(URL input){
		if(input == null) throw new IllegalArgumentException("Input is null");
		
		// Clearing first makes the new sheet replace the previous one rather than add to it.
		root.getStylesheets().clear();
		root.getStylesheets().add(input.toExternalForm());
	}
	
	//Function called to toggle the UI buttons.
	private void toggleButtonsDisable(boolean disable){
		// Only the current layout's buttons are toggled. This touches controls, so the sweep
		// thread posts it through runLater.
		if(driverPorts == 1){	
			openCalibrationReflectionButton.setDisable(disable);
			closeCalibrationReflectionButton.setDisable(disable);
			loadCalibrationReflectionButton.setDisable(disable);
			openCalibrationTransmissionButton.setDisable(disable);
			closeCalibrationTransmissionButton.setDisable(disable);
		}
		else{
			openCalibration2PButton.setDisable(disable);
			shortCalibration2PButton.setDisable(disable);
			loadCalibration2PButton.setDisable(disable);
			throughCalibration2PButton.setDisable(disable);
		}
		sweepProgressBar.setVisible(disable);
		sweepCancelButton.setVisible(disable);
		forceStopSweepButton.setVisible(disable);
	}
	
	//Function used to run the calibration sweep.
	private ComplexReading[][] runCalibrationSweep(int mode, int samples) throws IOException{
		IDeviceDriver driver;
		try {
			driver = DriverLoader.driver();
		} catch (DriverException exception) {
			throw new IOException(languageBundle.getString("calibration.error.noDriver"));
		}
		if(driver.getBoardPortDescription() == null) throw new IOException(languageBundle.getString("calibration.error.noBoard"));
		// A non-negative percentage means a sweep is already active, so a second one is refused.
		if(driver.getSweepPercentage() >= 0.0) throw new IOException(languageBundle.getString("calibration.error.sweepRunning"));

		try{driver.getFirmwareVersion();} catch(Exception exception) {throw new IOException(languageBundle.getString("calibration.error.boardNoComm"));}

		final long minFreq;
		final long maxFreq;
		final int sampleRate;

		//Define all the variables locally to keep them unchanged during runtime.
		minFreq = BoardSettings.getSavedSettings().getMinFreq();
		maxFreq = BoardSettings.getSavedSettings().getMaxFreq();
		sampleRate = BoardSettings.getSavedSettings().getSampleRate();
		
		Thread sweepThread = new Thread(()->{driver.runSweep(mode, minFreq, maxFreq, samples, sampleRate);});
		sweepThread.start();
		// The driver reports a negative percentage while idle, so this waits for the sweep thread
		// to actually start before polling progress, or to end: a sweep that failed, or was
		// cancelled, before this saw it start has left the percentage negative.
		while(driver.getSweepPercentage() < 0.0 && sweepThread.isAlive()){
			try {
				Thread.sleep(100);
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		}
		
		//Get the sweep percentage to update the UI.
		double shownProgress = -1;
		while(driver.getSweepPercentage() < 100.0){
			//Get the exception handler to see if an exception has been thrown from another thread.
			Throwable asyncException = AsyncExceptionHandler.getException();
			if(asyncException != null){
				throw new IOException(languageBundle.getString("calibration.error.sweep") + "\n" + languageBundle.getString("error.detail") + "\n" + asyncException.getMessage());
			}
			else if(driver.getSweepPercentage() < 0.0){
				return null;
			}
			//The bar is changed on the FX thread, and only when the value has changed since this loop doesn't pause.
			final double progress = driver.getSweepPercentage() / 100.0;
			if(progress != shownProgress) Platform.runLater(() -> sweepProgressBar.setProgress(progress));
			shownProgress = progress;
			
			//If the thread was interrupted, cancel the sweep.
			if (Thread.currentThread().isInterrupted()){
				driver.cancelSweep();
				Thread.currentThread().interrupt();
			}
		}
		
		//Return the new sweep to update the graphs.
		return driver.getSweepOutput();
	}
	
	public void cancelSweepCalled(){
		// The button stays disabled and the bar red until runCalibration sees the null result and
		// restores them.
		sweepCancelButton.setDisable(true);
		sweepCancelButton.setText(languageBundle.getString("calibration.manager.cancelBtn.progress"));
		sweepProgressBar.setStyle("-fx-accent: red;");
		
		//Call the driver cancel sweep code.
		try {
			DriverLoader.driver().cancelSweep();
		} catch (DriverException exception) {
			// With no driver there is no sweep to cancel, and the changed button state is left as
			// it is.
			return;
		}
	}
	
	//Update the chart with the attached data.
	private void updateChart(LineChart<Number, Number> graph, ComplexReading[] data){
		//Make sure that the graph and data are defined.
		if(graph == null) return;
		if(data == null) return;

		//Get the frequencies for the axis.
		final long freqLow = data[0].getFrequency();
		// An empty array throws here. The axis range comes from the first and last points, so the
		// readings are treated as ordered by frequency.
		final long freqHigh = data[data.length - 1].getFrequency();
		
		// The tick unit is a long integer division: a range from 1,000,000 to 6,000,000 gives a
		// tick every 500,000. A single-point sweep gives a tick unit of 0.
		Platform.runLater(()->{
			//Set the axis bounds.
			graph.getXAxis().setAutoRanging(false);
			((NumberAxis)graph.getXAxis()).setLowerBound(freqLow);
			((NumberAxis)graph.getXAxis()).setUpperBound(freqHigh);
			((NumberAxis)graph.getXAxis()).setTickUnit((freqHigh - freqLow) / 10);
		});
		
		//Define series.
		XYChart.Series<Number, Number> realPartSeries = new XYChart.Series<>();
		// Series are filled on the calling thread and attached to the chart only inside runLater.
		realPartSeries.setName("I");
		XYChart.Series<Number, Number> imaginaryPartSeries = new XYChart.Series<>();
		imaginaryPartSeries.setName("Q");
		
		for(ComplexReading currentData : data){
			realPartSeries.getData().add(new XYChart.Data<>(currentData.getFrequency(), currentData.getRealPart()));
			imaginaryPartSeries.getData().add(new XYChart.Data<>(currentData.getFrequency(), currentData.getImaginaryPart()));
		}
		
		//Clear the graph and set the data.
		Platform.runLater(() -> {
			graph.getData().clear();
			graph.getData().add(realPartSeries);
			graph.getData().add(imaginaryPartSeries);
		});
	}
	
	private void updateChart(LineChart<Number, Number> graph, ComplexReading[][] data){
		//Make sure that the graph and data are defined.
		if(graph == null) return;
		if(data == null) return;

		//Get the frequencies for the axis.
		long freqLow = data[0][0].getFrequency();
		long freqHigh = data[0][data[0].length - 1].getFrequency();
		// The X range is the union of all readings, so each reading's first and last points are
		// compared.
		for(int currentReading = 0; currentReading < data.length; currentReading++){
			if(data[currentReading][0].getFrequency() < freqLow){
				freqLow = data[currentReading][0].getFrequency();
			}
			if(data[currentReading][data[currentReading].length - 1].getFrequency() > freqHigh){
				freqHigh = data[currentReading][data[currentReading].length - 1].getFrequency();
			}
		}
		final long freqLowConst = freqLow;
		final long freqHighConst = freqHigh;
		
		//Clear the graph.
		Platform.runLater(()->{
			graph.getData().clear();
			//Set the axis bounds.
			graph.getXAxis().setAutoRanging(false);
			((NumberAxis)graph.getXAxis()).setLowerBound(freqLowConst);
			((NumberAxis)graph.getXAxis()).setUpperBound(freqHighConst);
			((NumberAxis)graph.getXAxis()).setTickUnit((freqHighConst - freqLowConst) / 10);
		});
		
		//Define series
		for(int currentReading = 0; currentReading < data.length; currentReading++){
			XYChart.Series<Number, Number> realPartSeries = new XYChart.Series<>();
			// Main.readingTypes is indexed by reading number and needs at least as many entries as
			// data has rows.
			realPartSeries.setName(Main.readingTypes[currentReading] + " - I");
			XYChart.Series<Number, Number> imaginaryPartSeries = new XYChart.Series<>();
			imaginaryPartSeries.setName(Main.readingTypes[currentReading] + " - Q");
			
			for(ComplexReading currentData : data[currentReading]){
				realPartSeries.getData().add(new XYChart.Data<>(currentData.getFrequency(), currentData.getRealPart()));
				imaginaryPartSeries.getData().add(new XYChart.Data<>(currentData.getFrequency(), currentData.getImaginaryPart()));
			}
			
			//Add the data to the graph.
			Platform.runLater(() -> {
				graph.getData().add(realPartSeries);
				graph.getData().add(imaginaryPartSeries);
			});
		}
	}
	
	//Function used to check if all calibrations have been done. Returns false if it is not the case
	private boolean allCalibrationsDone(){
		// In single port mode the load standard only has a reflection sweep, so
		// readings[2].reading[0] is not checked.
		if(driverPorts == 1 && (readings[0].reading[1] == null || readings[0].reading[0] == null || readings[1].reading[1] == null || readings[1].reading[0] == null || readings[2].reading[1] == null)) return false;
		else if (driverPorts == 2){
			for(int currentReading=0; currentReading < 4; currentReading++){
				if(readings[0].reading[currentReading] == null || readings[1].reading[currentReading] == null || readings[2].reading[currentReading] == null || readings[3].reading[currentReading] == null) return false;
			}
		}
		// Saving is allowed only while no sweep is active, meaning the driver does not report zero
		// or above. A missing driver counts as not done.
		try {
			if(!(DriverLoader.driver().getSweepPercentage() >= 0.0)) return true;
		} catch (DriverException exception) {
			//Reached if the driver is not loaded properly.
			return false;
		}
		return false;
	}
	
	//Converts the readings to calibration data and loads it into the file manager. May throw an IO exception.
	private void convertToCalibrationData() throws IOException{
		if(driverPorts == 1){
			// Relies on calibrationSamples matching the length of every stored sweep; an array
			// shorter than that throws while indexing. Row 0 holds transmission data and row 1
			// reflection data, mirroring the reading layout.
			ICalibrationData[][] calibrationDataConverted = new ICalibrationData[2][calibrationSamples];
			
			//Convert data to calibrationData objects.
			for(int currentReflectionCal = 0; currentReflectionCal < calibrationSamples; currentReflectionCal++){
				calibrationDataConverted[1][currentReflectionCal] = new CalibrationDataReflection(readings[0].reading[1][currentReflectionCal], readings[1].reading[1][currentReflectionCal], readings[2].reading[1][currentReflectionCal]);
			}
			
			for(int currentTransmissionCal = 0; currentTransmissionCal < calibrationSamples; currentTransmissionCal++){
				calibrationDataConverted[0][currentTransmissionCal] = new CalibrationDataTransmission(readings[0].reading[0][currentTransmissionCal], readings[1].reading[0][currentTransmissionCal]);
			}
			
			CalibrationDataFileManager.loadCalibrationDataSinglePort(calibrationDataConverted);
		}
		else {
			//Convert the data to the new format.
			ICalibrationData[] calibrationDataConverted = new ICalibrationData[calibrationSamples];
			// Transposes the sweeps into per-sample objects: readings[k].reading[r][s] becomes
			// element r of standard k for sample s. With 4 readings and 100 samples this builds
			// 100 CalibrationData2P objects, each with four readings per standard.
			for(int currentSample = 0; currentSample < calibrationSamples; currentSample++){
				ComplexReading[] convertedOpenCalData = new ComplexReading[readings[0].reading.length];
				ComplexReading[] convertedShortCalData = new ComplexReading[readings[1].reading.length];
				ComplexReading[] convertedLoadCalData = new ComplexReading[readings[2].reading.length];
				ComplexReading[] convertedThroughCalData = new ComplexReading[readings[3].reading.length];
				
				for(int currentReading = 0; currentReading < readings[0].reading.length; currentReading++){
					convertedOpenCalData[currentReading] = readings[0].reading[currentReading][currentSample];
					convertedShortCalData[currentReading] = readings[1].reading[currentReading][currentSample];
					convertedLoadCalData[currentReading] = readings[2].reading[currentReading][currentSample];
					convertedThroughCalData[currentReading] = readings[3].reading[currentReading][currentSample];
				}
				calibrationDataConverted[currentSample] = new CalibrationData2P(convertedOpenCalData, convertedShortCalData, convertedLoadCalData, convertedThroughCalData);
			}
			
			//Load the calibration data into the file manager.
			CalibrationDataFileManager.loadCalibrationDataDualPort(calibrationDataConverted);
		}
	}
	
	private void saveCalibration() throws IOException{
		//Ensure that all calibrations have been done.
		if(!allCalibrationsDone()) throw new IOException(languageBundle.getString("calibration.error.notCompleted"));
		
		//Prompt the user to select a calibration name.
			TextInputDialog calibrationNameDialog = new TextInputDialog();
			calibrationNameDialog.setTitle(languageBundle.getString("calibration.save.title"));
			calibrationNameDialog.setHeaderText(languageBundle.getString("calibration.save.header"));
			
			//Add stylesheets from main stage.
			calibrationNameDialog.getDialogPane().getStylesheets().setAll(root.getStylesheets());
			
			//Set the initial text on the dialog to be that of the driver display name. If the display name is not set, don't display any initial text.
			if(DriverLoader.getDriverDisplayName() != null){
				calibrationNameDialog.getEditor().setText(DriverLoader.getDriverDisplayName());
			}
			
			//Initialize to null the selected file.
			File selectedFile = null;
			
			Optional<String> result;
			// Blank names reopen the dialog. Closing the dialog leaves selectedFile null.
			// Declining the overwrite also sets it to null without asking again. Both cases end in
			// CalibrationSaveCanceledException.
			while((result = calibrationNameDialog.showAndWait()).isPresent()){
				if(result.get().isBlank()) continue;
				
				// The file is placed in the program's calibration folder as the typed name plus
				// ".cal".
				selectedFile = new File(Main.getProgramFolderPath() + Main.calibrationFolderName + File.separator + result.get() + ".cal");
				
				//Request confirmation to override contents.
				if(selectedFile.exists()){
					Optional<ButtonType> overwriteResult = Controller.showAlert(Alert.AlertType.WARNING, languageBundle.getString("calibration.save.overrideRequest"), ButtonType.YES, ButtonType.NO);
					//Don't save the file if the user didn't confirm the override request.
					if(!overwriteResult.isPresent() || overwriteResult.get().equals(ButtonType.NO)) selectedFile = null;
				}
				
				break;
			}
			
			//Check if the user has selected any valid file. If not, return.
			if(selectedFile == null) throw new CalibrationSaveCanceledException();
		
		try {
			//Convert to the correct data model.
			convertToCalibrationData();
		} catch(IOException exception){
			throw new IOException(languageBundle.getString("calibration.save.error.processing") + "\n" + exception.toString());
		}
		try {
			// Save to the given file.
			CalibrationDataFileManager.saveToFile(selectedFile.getAbsolutePath(), driverPorts == 2);
		} catch (IOException | NoCalibrationDataException exception) {
			throw new IOException(languageBundle.getString("calibration.save.error.io") + " '" + selectedFile.getAbsolutePath() + "':\n" + exception.toString());
		}
		
		//Set the value to indicate that there is no modified calibration.
		calibrationModified = false;
	}
	
	public void saveBtnPressed(){
		try {
			saveCalibration();
		}
		catch(CalibrationSaveCanceledException exception){
			return;
		}
		catch(IOException exception){
			Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("calibration.save.error") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CLOSE);
			return;
		}
		
		//Inform the user where the file has been saved.
		String calibrationPath;
		if(driverPorts == 1){
			calibrationPath = CalibrationDataFileManager.getCalibrationDataFilePathSinglePort();
		}
		else{
			calibrationPath = CalibrationDataFileManager.getCalibrationDataFilePathDualPort();
		}
		Controller.showAlert(Alert.AlertType.CONFIRMATION, languageBundle.getString("calibration.save.successful") + " '" + calibrationPath + "'", ButtonType.OK);
	}
	
	public void cancelBtnPressed(){
		//If the calibration has been modified, ask the user to confirm closing.
		if(calibrationModified){
			// calibrationModified starts true and is static, so closing asks for confirmation even
			// before any sweep, across all instances.
			Optional<ButtonType> userReply = Controller.showAlert(Alert.AlertType.CONFIRMATION, languageBundle.getString("calibration.manager.closeMsg"), ButtonType.YES, ButtonType.NO);
			
			//Don't close the window if the user selected to stay in the dialog.
			if(!userReply.isPresent() || userReply.get() == ButtonType.NO) return;
		}
		
		//Close the window
		Stage currentStage = (Stage)sweepCancelButton.getScene().getWindow();
		// Firing a close request runs the stage's close handlers, the same as the window's close
		// button.
		WindowEvent closeRequest = new WindowEvent(currentStage, WindowEvent.WINDOW_CLOSE_REQUEST);
		currentStage.fireEvent(closeRequest);
	}
	
	public void doneBtnPressed(){
		//The user has selected to save the calibration.
		if(calibrationModified){
			try{
				saveCalibration();
			} catch(CalibrationSaveCanceledException exception){
				return;
			} catch(IOException exception){
				Controller.showAlert(Alert.AlertType.ERROR, exception.toString(), ButtonType.CLOSE);
				return;
			}
			
			//Inform the user where the file has been saved.
			String calibrationPath;
			if(driverPorts == 1){
				calibrationPath = CalibrationDataFileManager.getCalibrationDataFilePathSinglePort();
			}
			else{
				calibrationPath = CalibrationDataFileManager.getCalibrationDataFilePathDualPort();
			}
			Controller.showAlert(Alert.AlertType.CONFIRMATION, languageBundle.getString("calibration.save.successful") + " '" + calibrationPath + "'", ButtonType.OK);
		}
		//Close the window
		Stage currentStage = (Stage)sweepCancelButton.getScene().getWindow();
		WindowEvent closeRequest = new WindowEvent(currentStage, WindowEvent.WINDOW_CLOSE_REQUEST);
		currentStage.fireEvent(closeRequest);
	}
}
