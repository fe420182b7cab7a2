/*
 * Drives the main window through board jobs on a connected StandInSerialBoard driver, then checks
 * Main's board readings, the loaded calibration and the driver's sweep percentage. Each test gets
 * a fresh temporary program folder whose drivers folder is filled from the driver package on the
 * classpath, plus a main window with a sample amount of 5. Readings, calibration and driver are
 * static and shared by every test in the run, so teardown unloads and clears them all. Controller
 * handlers are called through fx or answer, and background work is awaited by polling with until.
 */
package main;

import static main.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import dataManager.BoardReading;
import dataManager.CalibrationDataFileManager;
import dataManager.GraphData;
import dataManager.OutputData;
import deviceDriver.DriverLoader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;

import javafx.scene.Parent;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Board jobs of the main window on the stand-in serial board: sweeps, continuous sweeps with cancel
 * and force stop, the firmware version and loading a calibration with the Calibration File Selector.
 */
class BoardJobsTest
{
    /**
     * Expected texts come from the en-US bundle with Locale.US, so the assertions hold only while
     * the window shows this same language.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("lang.en-US", Locale.US);

    /**
     * JUnit gives each test a new empty folder, used as the program folder so nothing the program
     * writes reaches a real installation.
     */
    @TempDir
    Path folder;

    private Controller controller;

    @BeforeAll
    static void toolkit()
    {
        startToolkit();
    }

    /** Loads the serial stand-in from the built default driver package, connects it and opens the main window on it as Main.start does */
    @BeforeEach
    void openWindowOnConnectedBoard() throws Exception
    {
        // Set first, because the driver package, calibrations and other program files are looked
        // up under Main.programFolderPath.
        Main.programFolderPath = folder.toString();
        // Readings and the loaded calibration are static and may still hold an earlier test's
        // data; clearing both lets counts such as getBoardReadingAmount start at zero.
        Main.clearBoardReading();
        CalibrationDataFileManager.unloadCalibration();
        File drivers = folder.resolve("drivers").toFile();
        drivers.mkdir();
        // Tests save calibrations into this folder and the Calibration File Selector lists it, so
        // it must exist before either happens.
        folder.resolve("calibrations").toFile().mkdir();
        // Unpacks the package named by Main.defaultDriversName into the drivers folder; loadDriver
        // then loads one of the unpacked class files by its path.
        DriverLoader.loadDriverPackage(Paths.get(Main.class.getResource("/" + Main.defaultDriversName).toURI()).toString(), drivers.getPath());
        DriverLoader.loadDriver(new File(drivers, "StandInSerialBoard.class").getPath());
        DriverLoader.driver().boardConnect("ttyUSB0");
        controller = openMainWindow();
        fx(() -> {
            controller.setStyleSheet(Main.class.getResource(Main.stylesheetsPath + Main.defaultStyleSheet));
            // Five samples keep every sweep short and give the five charted points the first test
            // expects.
            controller.sampleAmountInput.setText("5");
            return null;
        });
        // The board check thread finds the board and turns the indicator green
        until(() -> controller.boardConnectedIndicator.getStyle().contains("green"));
        // Once connected, the StandInSerialBoard driver must be shown with the noBattery text in
        // the voltage field.
        assertEquals(bundle.getString("main.boardSettings.battery.noBattery"), fx(() -> controller.boardVoltageText.getText()));
    }

    @AfterEach
    void closeWindow() throws Exception
    {
        // The window is closed before the driver is unloaded, and only then is the shared static
        // state cleared for the next test.
        closeMainWindow(controller);
        DriverLoader.unloadDriver();
        CalibrationDataFileManager.unloadCalibration();
        Main.clearBoardReading();
    }

    /** Waits up to 20 s for a condition checked on the JavaFX thread */
    private static void until(Callable<Boolean> condition) throws Exception
    {
        // Polls every 50 ms for at most 400 attempts, about 20 s plus the time of each check. The
        // final assertTrue checks once more, so a condition that turns true during the last sleep
        // still passes and a timeout fails as a plain assertion.
        for (int attempt = 0; attempt < 400 && !fx(condition); attempt++)
            Thread.sleep(50);
        assertTrue(fx(condition));
    }

    /**
     * Wraps a void action in a Callable that returns null so it can pass through fx and run on the
     * JavaFX thread.
     */
    private void run(Runnable action) throws Exception
    {
        fx(() -> {
            action.run();
            return null;
        });
    }

    private static BoardReading mainReading()
    {
        // A negative index means there is no main reading, and null is returned. Tests poll for
        // non-null and compare object identity to spot a newly stored reading.
        return Main.getMainBoardReadingIndex() < 0 ? null : Main.getBoardReading(Main.getMainBoardReadingIndex());
    }

    /** A swept reading is unsaved: New asks first and NO drops it, leaving nothing unsaved to the other tests */
    private void dropUnsavedReading() throws Exception
    {
        answer(controller::newFileCalled, ButtonType.NO);
    }

    @Test
    void sweepChecksItsInputsAndChartsTheCorrectedReading() throws Exception
    {
        // A loaded calibration is needed, because the sweep result is corrected through it before
        // it is charted.
        saveSinglePortCalibration();
        // An empty start frequency must be caught before any sweep starts: an error dialog, a
        // prompt on the field, no stored reading and a negative sweep percentage, which the driver
        // reports while idle.
        run(() -> controller.startFrequencyInput.setText(""));
        assertEquals(bundle.getString("main.sweepSettings.invalidInputError"), answer(controller::runSweep, ButtonType.OK).get(0).getContentText());
        assertEquals(bundle.getString("main.sweepSettings.startFreq.invalidInput"), fx(() -> controller.startFrequencyInput.getPromptText()));
        assertEquals(0, Main.getBoardReadingAmount());
        assertTrue(DriverLoader.driver().getSweepPercentage() < 0);

        // Min and Max fill in the board's range in the units chosen
        run(() -> {
            // The sweep starts in the same JavaFX call, so it reads the inputs just filled in by
            // startMinFreq and stopMaxFreq.
            controller.startFrequencyMultiplicatorChoice.setValue("kHz");
            controller.stopFrequencyMultiplicatorChoice.setValue("GHz");
            controller.startMinFreq();
            controller.stopMaxFreq();
            controller.runSweep();
        });
        // 1 000 000 Hz divided by 1000 for kHz gives 1000.0, and 3 000 000 000 Hz divided by 10^9
        // for GHz gives 3.0; the stored reading keeps the span in hertz.
        assertEquals("1000.0", fx(() -> controller.startFrequencyInput.getText()));
        assertEquals("3.0", fx(() -> controller.stopFrequencyInput.getText()));
        // A millisecond count in the elapsed label is taken as the sign that the sweep has
        // finished before its reading is inspected.
        until(() -> controller.sweepTimeElapsedLabel.getText().matches(bundle.getString("main.sweepSettings.sweepTime") + " \\d+ms"));
        assertEquals(1000000L, mainReading().getMinFreq());
        assertEquals(3000000000L, mainReading().getMaxFreq());
        // Charted as corrected: the stand-in's raw points through the calibration, all numbers
        GraphData[] swept = mainReading().getReading()[0];
        // Row 0 of the main reading is compared point for point with the first chart series.
        fx(() -> {
            List<XYChart.Data<Number, Number>> charted = controller.dBChart.getData().get(0).getData();
            assertEquals(5, charted.size());
            for (int point = 0; point < 5; point++)
            {
                // JUnit's assertEquals on doubles counts NaN as equal to NaN, so isFinite is what
                // rules out NaN or infinite corrected values.
                assertTrue(Double.isFinite(swept[point].getdB()));
                assertEquals(swept[point].getdB(), charted.get(point).getYValue().doubleValue());
            }
            return null;
        });
        dropUnsavedReading();
    }

    @Test
    void continuousSweepRepeatsUntilCancelledAndForceStopEndsASweep() throws Exception
    {
        saveSinglePortCalibration();
        // Continuous mode is recognised by the main reading being replaced: first a reading
        // appears, then a different object takes its place.
        run(controller::runContinuousSweep);
        until(() -> mainReading() != null);
        BoardReading first = mainReading();
        until(() -> mainReading() != first);
        // The run button coming back marks the end of the run; the reading then staying the same
        // object for 300 ms shows that no later sweep replaced it.
        run(controller::cancelSweep);
        until(() -> controller.runSweepButton.isVisible());
        BoardReading last = mainReading();
        Thread.sleep(300);
        assertSame(last, mainReading());
        dropUnsavedReading();

        // 1000 points take 32 s: force stop ends the sweep at once and leaves no reading
        run(() -> {
            controller.sampleAmountInput.setText("1000");
            controller.runSweep();
        });
        // Force stop waits until the sweep reports progress above zero, so it hits a sweep that
        // has started. YES confirms the force-stop question.
        until(() -> DriverLoader.driver().getSweepPercentage() > 0);
        answer(controller::forceStopSweep, ButtonType.YES);
        until(() -> controller.runSweepButton.isVisible());
        // A force-stopped sweep stores no reading, and the driver is back to a negative
        // percentage.
        assertEquals(0, Main.getBoardReadingAmount());
        assertTrue(DriverLoader.driver().getSweepPercentage() < 0);
        dropUnsavedReading();
    }

    @Test
    void declinedContinuousSweepLeavesTheNextSweepARunOnce() throws Exception
    {
        saveSinglePortCalibration();
        // With 20000 samples, the continuous sweep asks first, and NO declines it.
        run(() -> controller.sampleAmountInput.setText("20000"));
        answer(controller::runContinuousSweep, ButtonType.NO);
        run(() -> {
            controller.sampleAmountInput.setText("5");
            controller.runSweep();
        });
        // Straight after runSweep, the cancel button must show the single-sweep cancel text, so
        // the declined continuous request left no continuous mode behind.
        assertEquals(bundle.getString("main.sweepSettings.cancelSweep.button"), fx(() -> controller.sweepCancelButton.getText()));
        until(() -> controller.runSweepButton.isVisible());
        dropUnsavedReading();
    }

    @Test
    void aSweptReadingIsKeptWhenItsSaveFails() throws Exception
    {
        saveSinglePortCalibration();
        // A file is the save target, as after File > Open, and the sweep leaves its reading unsaved
        File opened = Files.writeString(folder.resolve("opened.s1p"), "!Reflection Reading\n# MHz S dB R 50\n1 -3 10\n").toFile();
        // The file is a one-point Touchstone reflection file in MHz, dB and angle at 50 ohms.
        // Opening it makes it the save target and puts it in the recent-file list, which the last
        // line cleans up.
        OutputData.open(opened);
        run(controller::runSweep);
        until(() -> mainReading() != null && controller.runSweepButton.isVisible());
        BoardReading swept = mainReading();
        // New's Yes cannot save into the file, deleted meanwhile: the swept reading stays
        opened.delete();
        // YES tries to save into the deleted file; the failure shows a dialog that is closed with
        // CLOSE.
        answer(controller::newFileCalled, ButtonType.YES, ButtonType.CLOSE);
        assertSame(swept, mainReading());
        dropUnsavedReading();
        // Removes the file from the recent-file list, which outlives this test.
        OutputData.deleteFromLastFiles(opened);
    }

    @Test
    void firmwareVersionIsShownForTheBoardAndNoDriverIsReported() throws Exception
    {
        // The message is the result text, a newline, and the firmware version string the driver
        // itself returns.
        String shown = answer(controller::getFirmwareInfoCalled, ButtonType.OK).get(0).getContentText();
        assertEquals(bundle.getString("main.board.firmwareVer.result") + "\n" + DriverLoader.driver().getFirmwareVersion(), shown);
        // With no driver loaded, the same action shows the no-driver text instead, answered with
        // CLOSE.
        DriverLoader.unloadDriver();
        shown = answer(controller::getFirmwareInfoCalled, ButtonType.CLOSE).get(0).getContentText();
        assertEquals(bundle.getString("main.boardSettings.noDriverText"), shown);
    }

    @Test
    void calibrationFileSelectorListsTheCalibrationsAndLoadsTheChosenOne() throws Exception
    {
        saveSinglePortCalibration();
        // Unloaded again, so the loaded state checked at the end can only come from the selector.
        CalibrationDataFileManager.unloadCalibration();
        // A file without the .cal ending is in the folder but must not be listed; only single.cal
        // is.
        Files.writeString(folder.resolve("calibrations").resolve("notes.txt"), "");
        run(controller::loadCalibrationCalled);
        // The selector's controller is not returned to the test, so its window is found among all
        // open windows by title.
        Parent selector = fx(() -> Window.getWindows().stream()
                .filter(window -> window instanceof Stage stage && bundle.getString("main.calibration.loader.title").equals(stage.getTitle())).findFirst().get().getScene().getRoot());
        @SuppressWarnings("unchecked")
        ListView<String> list = (ListView<String>) selector.lookup(".list-view");
        assertEquals(List.of("single.cal"), fx(() -> list.getItems()));
        Button done = (Button) selector.lookupAll(".button").stream()
                .filter(node -> node instanceof Button button && button.getText().equals(bundle.getString("calibration.selector.doneBtn"))).findFirst().get();

        run(() -> list.getSelectionModel().select(0));
        // FINISH answers the success dialog, whose text names the file in quotes after a newline.
        String shown = answer(done::fire, ButtonType.FINISH).get(0).getContentText();
        assertEquals(bundle.getString("main.calibration.load.success") + "\n'single.cal'", shown);
        assertTrue(CalibrationDataFileManager.isCalibrationLoadedSinglePort());
        // The main window shows the file name, not its full path.
        assertEquals("single.cal", fx(() -> controller.calibrationPathSinglePortText.getText()));
    }
}
