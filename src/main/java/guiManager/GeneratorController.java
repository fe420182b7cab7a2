package guiManager;

import deviceDriver.DriverLoader;

import exceptions.DriverException;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import main.Controller;

/**
 * The controller class of the Generator window.
 * Controlls generator start/stop and generator settings.
 */
public class GeneratorController implements Initializable {

    private ResourceBundle languageBundle;

    @FXML
    public AnchorPane root;

    //!! Config constants
    private final int acceptableWavePeriodsAmount = 5; // How many waves to generate when drawing the graph
    /**
     * The stored chart range is kept while the newly computed range stays within this many periods
     * of it, either way.
     */
    private final int periodRecalculateThreshold = 3;   // Difference between current and stored wave period that triggers recalculating values
    //!! End config constants
    private double generatorOutputRange = 0;       // Generator output period/range as shown on the output chart, used to check if we should recalculate values
    /**
     * At most one command thread is live at a time.
     */
    private Thread generatorCommandThread = null;
    /**
     * Set when a request arrives while the command thread is sending, which then sends again.
     */
    private boolean generatorCommandRequested = false;

    @FXML public AnchorPane frequency1Pane;
    @FXML public AnchorPane frequency2Pane;
    @FXML public AnchorPane amplitude1Pane;
    @FXML public AnchorPane amplitude2Pane;
    @FXML public AnchorPane phaseDiffPane;
    @FXML public LineChart<Number, Number> outputChart;
    @FXML public ToggleButton startGenButton;

    protected SingleDigitSelector frequencySelector1;
    protected SingleDigitSelector frequencySelector2;
    protected SingleDigitSelector amplitudeSelector1;
    protected SingleDigitSelector amplitudeSelector2;
    protected SingleDigitSelector phaseDiffSelector;

    /**
     * Initializes the selector controlls for the generator controller.
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        languageBundle = bundle;
        // Every selector change sends a fresh generator command.
        Runnable updateGeneratorCallback = () -> { startGeneratorCommandThread(); };
        frequencySelector1 = new SingleDigitSelector(frequency1Pane, 10, "Hz", false, updateGeneratorCallback);
        frequencySelector2 = new SingleDigitSelector(frequency2Pane, 10, "Hz", false, updateGeneratorCallback);
        amplitudeSelector1 = new SingleDigitSelector(amplitude1Pane, 4, "dB", true, updateGeneratorCallback);
        amplitudeSelector2 = new SingleDigitSelector(amplitude2Pane, 4, "dB", true, updateGeneratorCallback);
        phaseDiffSelector  = new SingleDigitSelector(phaseDiffPane, 5, "°", true, updateGeneratorCallback);
        amplitudeSelector1.setNegative(true);
        amplitudeSelector2.setNegative(true);
        try {
            // With fewer than two generator ports, the second frequency, second amplitude and
            // phase are disabled. A tooltip on each of those panes explains why.
            if (DriverLoader.driver().getGeneratorBoardPorts() < 2) {
                frequencySelector2.setDisabled(true);
                amplitudeSelector2.setDisabled(true);
                phaseDiffSelector.setDisabled(true);
                Tooltip greyOutInfo = new Tooltip(languageBundle.getString("generator.greyOutTooltip"));
                Tooltip.install(frequency2Pane, greyOutInfo);
                Tooltip.install(amplitude2Pane, greyOutInfo);
                Tooltip.install(phaseDiffPane, greyOutInfo);
            }
            // If the driver throws, these lines and the port check above are skipped, so all
            // selectors stay enabled with their default frequency bounds.
            frequencySelector1.setLowerBound(  BoardSettings.getSavedSettings().getMinFreq());
            frequencySelector1.setHigherBound( BoardSettings.getSavedSettings().getMaxFreq());
            frequencySelector2.setLowerBound(  BoardSettings.getSavedSettings().getMinFreq());
            frequencySelector2.setHigherBound( BoardSettings.getSavedSettings().getMaxFreq());
        } catch (DriverException exception) {
            // Driver unavailable, so the saved settings can't be read; keep the default bounds
        }
        // Amplitudes are in dB, 0 to 60. Phase is in degrees, 0 to 360.
        amplitudeSelector1.setHigherBound(60);
        amplitudeSelector1.setLowerBound(0);
        amplitudeSelector2.setHigherBound(60);
        amplitudeSelector2.setLowerBound(0);
        phaseDiffSelector.setLowerBound(0);
        phaseDiffSelector.setHigherBound(360);
    }

    /**
     * Causes the current generator controller window to close
     */
    public void closeWindow() {
        // Firing a close request, rather than closing the stage directly, lets the window's
        // close-request handlers run.
        Stage currentStage = (Stage) startGenButton.getScene().getWindow();
        WindowEvent closeRequest = new WindowEvent(currentStage, WindowEvent.WINDOW_CLOSE_REQUEST);
        currentStage.fireEvent(closeRequest);
    }

    /**
     * Sets the CSS stylesheet of this controller
     * @param input URL of the new CSS stylesheet
     */
    public void setStyleSheet(URL input) {
        // A null URL is rejected before the clear, so the current stylesheets stay in place.
        if (input == null) {
            throw new IllegalArgumentException("Input is null");
        }
        root.getStylesheets().clear();
        root.getStylesheets().add(input.toExternalForm());
    }

    /**
     * Starts the generator command thread if it isn't already running.
     */
    public synchronized void startGeneratorCommandThread() {
        // A request that arrives while a send is running is kept, and the running thread sends
        // again once it is done, with the selector values as they are then.
        if (generatorCommandThread != null && generatorCommandThread.isAlive()) {
            generatorCommandRequested = true;
            return;
        } else {
            generatorCommandThread = new Thread( () -> { do { sendGeneratorCommand(); } while (takeGeneratorCommandRequest()); } );
        }
        generatorCommandThread.start();
    }

    /**
     * Takes a request kept while the command thread was sending. Without one the thread is let go,
     * so that the next request starts a new thread.
     * @return True if the command thread must send again
     */
    private synchronized boolean takeGeneratorCommandRequest() {
        if (!generatorCommandRequested) {
            generatorCommandThread = null;
            return false;
        }
        generatorCommandRequested = false;
        return true;
    }

    /**
     * Time of the last sent command, in System.nanoTime units.
     */
    private long lastGeneratorUpdate = 0;
    private final Runnable generatorBGUpdate = () -> {
        // Waiting out the 50 ms window means the deferred send passes the throttle and reads the
        // selector values as they are then. It goes through the command thread, so a request that
        // arrives while it is sending is sent after it.
        try { Thread.sleep(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        startGeneratorCommandThread();
    };
    private Thread generatorBGUpdateThread = null;

    /**
     * Sends commands to set the generator's parameters. If the driver is uninitialized,
     * not present or start failed, shows a warning and exits.
     * Creates a background thread (if one isn't running already) that will update the generator
     * after Thread.sleep if the function is then called repeatedly.
     * Limits updates to 50ms.
     */
    private void sendGeneratorCommand() {
        // 50000000 ns is 50 ms. Calls inside the window start at most one deferred sender, and any
        // further calls return at once.
        if (System.nanoTime() - lastGeneratorUpdate < 50000000) {    // To limit the output of messages once the generator is turned on and commands arrive quickly
            if (generatorBGUpdateThread == null || !generatorBGUpdateThread.isAlive()) {
                generatorBGUpdateThread = new Thread(generatorBGUpdate);
                generatorBGUpdateThread.start();
            }
            return;
        } else {
            // The timestamp is taken before the driver checks, so failed attempts also start a new
            // 50 ms window.
            lastGeneratorUpdate = System.nanoTime();
        }
        if (!DriverLoader.driverPresent()) {
            Platform.runLater( () -> {
                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("generator.driver.notLoaded"), ButtonType.CANCEL);
            });
            return;
        } else try { DriverLoader.driver().getFirmwareVersion(); } catch (Exception exception) {
            Platform.runLater( () -> {
                Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("generator.driver.noBoard"), ButtonType.CLOSE);
            });
            return;
        }
        if (!startGenButton.isSelected()) {
            try {
                DriverLoader.driver().stopGenerator();
            } catch (DriverException exception) {
                // A DriverException on stop ends the call without an alert, and the button text
                // and chart stay as they were.
                return;
            } catch (IOException exception) {
                Platform.runLater( () -> {
                    Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("generator.stop.error")+"\n"+
                            languageBundle.getString("error.detail")+"\n"+exception.toString(), ButtonType.CLOSE);
                    // The stop failed, so the button goes back to selected to match the generator
                    // that is still running.
                    startGenButton.setSelected(true);
                });
                return;
            }
            // This method runs off the FX thread, so chart and button changes go through
            // Platform.runLater.
            Platform.runLater( () -> {
                outputChart.getData().clear();
                startGenButton.setText(languageBundle.getString("generator.startBtn"));
            });
        } else {
            try {
                // Frequency bounds are re-read from the saved settings on every start, so changed
                // board settings apply without reopening the window.
                frequencySelector1.setLowerBound( BoardSettings.getSavedSettings().getMinFreq());
                frequencySelector1.setHigherBound(BoardSettings.getSavedSettings().getMaxFreq());
                frequencySelector2.setLowerBound( BoardSettings.getSavedSettings().getMinFreq());
                frequencySelector2.setHigherBound(BoardSettings.getSavedSettings().getMaxFreq());
            } catch (DriverException exception) {
                Platform.runLater( () -> {
                    Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("generator.driver.notLoaded"), ButtonType.CLOSE);
                });
                return;
            }
            try {
                if (DriverLoader.driver().getGeneratorBoardPorts() >= 2) {
                    // Frequencies are truncated to whole Hz, so 12.7 becomes 12. The phase is
                    // selected in degrees and sent in radians.
                    DriverLoader.driver().startGenerator(
                        (long) frequencySelector1.getValue(),
                        (long) frequencySelector2.getValue(),
                        amplitudeSelector1.getValue(),
                        amplitudeSelector2.getValue(),
                        Math.toRadians(phaseDiffSelector.getValue())
                    );
                } else {
                    // With a single port, the second channel's frequency and amplitude and the
                    // phase are all sent as 0.
                    DriverLoader.driver().startGenerator(
                        (long) frequencySelector1.getValue(),
                        0,
                        amplitudeSelector1.getValue(),
                        0,
                        0
                    );
                }
            } catch (DriverException exception) {
                Platform.runLater( () -> {
                    Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("generator.driver.notLoaded"), ButtonType.CLOSE);
                });
                return;
            } catch (IOException exception) {
                Platform.runLater( () -> {
                    Controller.showAlert(Alert.AlertType.ERROR, languageBundle.getString("generator.start.error")+"\n"+
                            languageBundle.getString("error.detail")+"\n"+exception.toString(), ButtonType.CLOSE);
                    // The start failed, so the button goes back to unselected.
                    startGenButton.setSelected(false);
                });
                return;
            }
            Platform.runLater( () -> {
                updateChart();
                startGenButton.setText(languageBundle.getString("generator.stopBtn"));
            });
        }
    }

    /**
     * Draws the outputChart with the current waveform. If the currently
     * drawn waveform period is different from the newly generated by
     * more than "periodRecalculateThreshold" then recalculate the drawn range.
     */
    private void updateChart() {
        // The x range is recomputed only when the period leaves the tolerance band, so small
        // frequency changes keep the axis steady.
        if (!periodAcceptable()) {
            computeDeltaT();
        }

        XYChart.Series<Number, Number> frequency1 = new XYChart.Series();
        XYChart.Series<Number, Number> frequency2 = new XYChart.Series();
        frequency1.setName("DET");
        frequency2.setName("DUT");

        try {
            // If the port count can't be read, both series are kept; generatorOutputAt falls
            // back to two values in the same way.
            if (DriverLoader.driver().getGeneratorBoardPorts() < 2) frequency2 = null;
        } catch (DriverException e) {
            // unable to get board port status
        }

        // There are about 200 samples over the range. For a highest frequency of 1000 Hz the range
        // is 5 ms, sampled every 25 µs.
        for (double x=0; x < generatorOutputRange; x = x + (generatorOutputRange/200)) {
            double[] y = generatorOutputAt(x);
            // x is in seconds, so 0.005 s is plotted at 5000 µs.
            frequency1.getData().add(new XYChart.Data(x*1000000, y[0]));   // Convert x to microsec
            if (frequency2 != null) {
                frequency2.getData().add(new XYChart.Data(x*1000000, y[1]));
            }
        }

        NumberAxis outputChartXAxis = (NumberAxis) outputChart.getXAxis();
        outputChartXAxis.setAutoRanging(false);
        outputChartXAxis.setLowerBound(0);
        outputChartXAxis.setUpperBound(generatorOutputRange * 1000000);
        // Dividing the range by the period count gives one tick per period of the highest
        // frequency. For 5000 µs that is a tick every 1000 µs.
        outputChartXAxis.setTickUnit(outputChartXAxis.getUpperBound()/acceptableWavePeriodsAmount);

        // The previous series are replaced, not added to.
        outputChart.getData().clear();
        outputChart.getData().add(frequency1);
        if (frequency2 != null) {
            outputChart.getData().add(frequency2);
        }
    }

    /**
     * Generates the output values at a given time that we can pass to the outputChart.
     * @param x Current time
     * @return One value per active generator output (1 or 2).
     */
    private double[] generatorOutputAt(double x) {
        // Two outputs are assumed when the port count can't be read.
        int resultAmount = 2;
        try {
            if (DriverLoader.driver().getGeneratorBoardPorts() < 2) resultAmount = 1;
        } catch (DriverException e) {
            // unable to get board port status
        }

        double[] output = new double[resultAmount];
        if (resultAmount > 1) {
            output[0] = Math.sin(frequencySelector1.getValue()*Math.PI*2*x + Math.toRadians(phaseDiffSelector.getValue())) * Math.pow(10, amplitudeSelector1.getValue()/20);
            output[1] = Math.sin(frequencySelector2.getValue()*Math.PI*2*x) * Math.pow(10, amplitudeSelector2.getValue()/20);
        } else if (resultAmount == 1) {
            output[0] = Math.sin(frequencySelector1.getValue()*Math.PI*2*x) * Math.pow(10, amplitudeSelector1.getValue()/20);
        }
        return output;
    }

    /**
     * Returns the highest frequency we will be generating.
     * @return Currently selected highest wave frequency in Hz
     */
    private long getHighestFrequency() {
        // Frequency 2 counts only while its selector is enabled. On a tie, frequency 2 is
        // returned, which has the same value. Values below 1 Hz truncate to 0.
        if (!frequencySelector2.isDisabled && !(frequencySelector1.getValue() > frequencySelector2.getValue())) {
            return (long) frequencySelector2.getValue();
        } else {
            return (long) frequencySelector1.getValue();
        }
    }

    /**
     * Calculates and stores the output range in seconds
     * that needs to be used by the outputChart.
     */
    private void computeDeltaT() {
        // The range for the chart's x axis, get the latest output period
        generatorOutputRange = ( 1d / getHighestFrequency() ) * acceptableWavePeriodsAmount;
    }

    /**
     * Checks whether the currently generated wave's period is acceptable for the output chart.
     * @return True if the generator's current period will fit on the chart
     */
    private boolean periodAcceptable() {
        // For 1000 Hz the range is 5 ms. A move to 1500 Hz gives 3.33 ms against a ±2 ms band
        // around 5 ms, which is kept. A move to 2000 Hz gives 2.5 ms against ±1.5 ms, which is
        // recomputed. With the initial stored range of 0 the check always fails, so the first draw
        // computes the range.
        double currentFreqRange = ( 1d / getHighestFrequency() ) * acceptableWavePeriodsAmount;
        double periodDifference = ( 1d / getHighestFrequency() ) * periodRecalculateThreshold;
        return (currentFreqRange > generatorOutputRange-periodDifference &&
                currentFreqRange < generatorOutputRange+periodDifference);
    }

    /**
     * Swap function to quickly switch the values of amplitudes
     * as well as frequencies between I & Q.
     */
    public void swapFrequencies() {
        double temp = frequencySelector1.getValue();
        frequencySelector1.setValue(frequencySelector2.getValue());
        frequencySelector2.setValue(temp);
    }
    public void swapAmplitude() {
        double temp = amplitudeSelector1.getValue();
        amplitudeSelector1.setValue(amplitudeSelector2.getValue());
        amplitudeSelector2.setValue(temp);
    }
    public void moveItoQFreq() {
        frequencySelector2.setValue(frequencySelector1.getValue());
    }
    public void moveQtoIFreq() {
        frequencySelector1.setValue(frequencySelector2.getValue());
    }
    public void moveItoQAmplitude() {
        amplitudeSelector2.setValue(amplitudeSelector1.getValue());
    }
    public void moveQtoIAmplitude() {
        amplitudeSelector1.setValue(amplitudeSelector2.getValue());
    }
} // End of GeneratorController
