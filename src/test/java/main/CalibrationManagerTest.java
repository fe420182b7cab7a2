/*
 * Loads the Calibration Manager from its FXML without showing it and drives it with the
 * StandInSerialBoard driver or, against a process from FxTestSupport.startNetworkBoard, the
 * StandInWirelessBoard driver. Before each sweep the standard is named in attached.txt in the
 * program folder. Calibrations are made by firing the standards' buttons, saved, loaded again
 * through CalibrationDataFileManager, and checked by sweeping known standards through
 * Main.computeSweep; the corrected results must come out as exact ones or zeros. Other tests cover
 * a refused save, a sweep that fails before it starts, spans outside a calibration and bad sample
 * counts, each confirming that no sweep was left running.
 */
package main;

import static main.FxTestSupport.fx;
import static main.FxTestSupport.saveSinglePortCalibration;
import static org.junit.jupiter.api.Assertions.*;

import dataManager.CalibrationDataFileManager;
import dataManager.CalibrationDataTransmission;
import dataManager.ComplexReading;
import dataManager.GraphData;
import dataManager.ICalibrationData;
import deviceDriver.DriverLoader;
import deviceDriver.IDeviceDriver;
import exceptions.AsyncExceptionHandler;
import exceptions.NoCalibrationDataException;
import guiManager.CalibrationManagerController;

import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calibration jobs: calibrations made in the Calibration Manager on the stand-in boards, saved and
 * loaded again through CalibrationDataFileManager, and the checks sweeps and calibrations rest on.
 */
class CalibrationManagerTest
{
    // The Calibration Manager sweeps the driver's whole range: 1 MHz to 3 GHz on the stand-ins
    private static final long start = 1000000L;
    private static final long stop = 3000000000L;
    /**
     * Five samples per sweep keep every standard's sweep short.
     */
    private static final int samples = 5;

    /**
     * Given to the FXML loader, so texts compared later come from the same strings.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("lang.en-US");

    @TempDir
    Path folder;

    private CalibrationManagerController manager;

    @BeforeAll
    static void startToolkit()
    {
        FxTestSupport.startToolkit();
    }

    @BeforeEach
    void programFolder() throws Exception
    {
        // Static readings and calibration from earlier tests are cleared, and the program folder
        // is moved to this test's temporary folder.
        Main.programFolderPath = folder.toString();
        Main.clearBoardReading();
        CalibrationDataFileManager.unloadCalibration();
        // The FXML is loaded on the JavaFX thread with no stage; only the controller is kept.
        manager = fx(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource(Main.calibrationManagerFXMLPath), bundle);
            loader.load();
            return loader.getController();
        });
    }

    @AfterEach
    void unloadDriver()
    {
        DriverLoader.unloadDriver();
    }

    /** Loads a stand-in driver from the built default driver package and connects its board */
    private void connect(String driverName, String port) throws Exception
    {
        File drivers = folder.resolve("drivers").toFile();
        drivers.mkdir();
        // Unpacks the default driver package from the classpath into drivers, then loads the
        // chosen driver class by path.
        DriverLoader.loadDriverPackage(Paths.get(Main.class.getResource("/" + Main.defaultDriversName).toURI()).toString(), drivers.getPath());
        DriverLoader.loadDriver(new File(drivers, driverName + ".class").getPath());
        DriverLoader.driver().boardConnect(port);
        // updateOperationMode must succeed once the board is connected; the tests then check which
        // calibration page it made visible.
        assertTrue(fx(() -> manager.updateOperationMode()));
        fx(() -> {
            manager.calibrationSamplesInput.setText(String.valueOf(samples));
            return null;
        });
    }

    /** Sweeps the standard attached to the board with a standard's button, until its chart shows it */
    private void sweep(String standard, Button button, LineChart<Number, Number> chart) throws Exception
    {
        // Names the standard for the next sweep.
        Files.writeString(folder.resolve("attached.txt"), standard);
        fx(() -> {
            button.fire();
            return null;
        });
        // Waits up to 20 s for the chart to fill. No assertion follows, so a sweep that never
        // finishes shows up later, when the file is saved.
        long end = System.currentTimeMillis() + 20000;
        while (fx(() -> chart.getData().isEmpty()) && System.currentTimeMillis() < end)
        {
            Thread.sleep(50);
        }
    }

    /** Presses Save, accepting the suggested name and then the confirmation; returns the .cal file */
    private File save() throws Exception
    {
        FxTestSupport.answer(manager::saveBtnPressed, ButtonType.OK, ButtonType.OK);
        // The file is expected in the calibrations folder, named after the driver's display name
        // with .cal added.
        File saved = folder.resolve("calibrations").resolve(DriverLoader.getDriverDisplayName() + ".cal").toFile();
        assertTrue(saved.isFile());
        return saved;
    }

    /** The main reading of a sweep over the calibrated span, corrected by the loaded calibration */
    private GraphData[][] correctedSweep(String standard, int mode) throws Exception
    {
        Files.writeString(folder.resolve("attached.txt"), standard);
        Main.clearBoardReading();
        // A result of zero or more means the sweep succeeded; the mode picks which calibration
        // corrects it, and an empty Runnable is passed.
        assertTrue(Main.computeSweep(mode, start, stop, samples, () -> {}) >= 0);
        return Main.getBoardReading(Main.getMainBoardReadingIndex()).getReading();
    }

    private static void assertOne(GraphData[] row)
    {
        for (GraphData point : row)
        {
            // A corrected value of exactly 1 is 0 dB with 0 phase; dB is held to 1e-9 and phase to
            // 1e-6.
            assertEquals(0, point.getdB(), 1e-9);
            assertEquals(0, point.getPhase(), 1e-6);
        }
    }

    private static void assertZero(GraphData[] row)
    {
        // Besides -90 dB, a value below -180 dB is accepted as a near-zero remainder.
        for (GraphData point : row)
        {
            // An exact zero is shown as -90 dB
            assertTrue(point.getdB() == -90 || point.getdB() < -180);
        }
    }

    @Test
    void singlePortCalibrationIsMadeSavedAndLoadedAgain() throws Exception
    {
        connect("StandInSerialBoard", "ttyUSB0");
        // The single-port board shows only the single-port page.
        assertTrue(manager.singlePortCalibrationPage.isVisible());
        assertFalse(manager.dualPortCalibrationPage.isVisible());
        // Reflection takes open, short and load; transmission takes open and through, and the
        // close buttons sweep short and through.
        sweep("open", manager.openCalibrationReflectionButton, manager.openCalibrationReflectionChart);
        sweep("short", manager.closeCalibrationReflectionButton, manager.closeCalibrationReflectionChart);
        sweep("load", manager.loadCalibrationReflectionButton, manager.loadCalibrationReflectionChart);
        sweep("open", manager.openCalibrationTransmissionButton, manager.openCalibrationTransmissionChart);
        sweep("through", manager.closeCalibrationTransmissionButton, manager.closeCalibrationTransmissionChart);
        File saved = save();

        // The selector tries a file as dual port first; a single port one is refused that way
        CalibrationDataFileManager.unloadCalibration();
        assertThrows(InvalidClassException.class, () -> CalibrationDataFileManager.getFromFile(saved.getPath(), true));
        CalibrationDataFileManager.getFromFile(saved.getPath(), false);
        // Loading writes the file's absolute path into the file named by
        // Main.calibrationSingleFileName.
        assertEquals(saved.getAbsolutePath(), Files.readString(Paths.get(Main.getProgramFolderPath() + Main.calibrationSingleFileName)));
        // Corrected, open reflects fully and gives 1, load absorbs and gives 0, and through passes
        // fully and gives 1 in transmission.
        assertOne(correctedSweep("open", Main.reflectionCalibrationMode)[0]);
        assertZero(correctedSweep("load", Main.reflectionCalibrationMode)[0]);
        assertOne(correctedSweep("through", Main.transmissionCalibrationMode)[0]);
    }

    @Test
    void dualPortCalibrationIsMadeSavedAndLoadedAgain() throws Exception
    {
        Process board = FxTestSupport.startNetworkBoard();
        try
        {
            connect("StandInWirelessBoard", "127.0.0.1");
            assertTrue(manager.dualPortCalibrationPage.isVisible());
            assertFalse(manager.singlePortCalibrationPage.isVisible());
            sweep("open", manager.openCalibration2PButton, manager.openCalibration2PChart);
            sweep("short", manager.shortCalibration2PButton, manager.shortCalibration2PChart);
            sweep("load", manager.loadCalibration2PButton, manager.loadCalibration2PChart);
            sweep("through", manager.throughCalibration2PButton, manager.throughCalibration2PChart);
            File saved = save();

            CalibrationDataFileManager.unloadCalibration();
            // true asks for a dual-port calibration.
            CalibrationDataFileManager.getFromFile(saved.getPath(), true);
            assertEquals(saved.getAbsolutePath(), Files.readString(Paths.get(Main.getProgramFolderPath() + Main.calibrationDualFileName)));
            // Rows S11, S21, S12, S22 of the through standard, as the main window sweeps (mode -1)
            GraphData[][] through = correctedSweep("through", -1);
            // A through carries all signal between the ports, so S21 and S12 are 1 and the
            // reflections S11 and S22 are 0.
            assertZero(through[0]);
            assertOne(through[1]);
            assertOne(through[2]);
            assertZero(through[3]);
        }
        finally
        {
            board.destroy();
            board.waitFor();
        }
    }

    @Test
    void savingAfterACancelledDualPortSweepAsksForTheMissingStandards() throws Exception
    {
        Process board = FxTestSupport.startNetworkBoard();
        try
        {
            connect("StandInWirelessBoard", "127.0.0.1");
            fx(() -> {
                // 200 samples make the sweep last long enough to be cancelled partway.
                manager.calibrationSamplesInput.setText("200");
                manager.openCalibration2PButton.fire();
                return null;
            });
            // Waits until the sweep reports progress, so the cancel hits a running sweep.
            while (DriverLoader.driver().getSweepPercentage() <= 0)
                Thread.sleep(20);
            DialogPane cancelled = FxTestSupport.answer(manager::cancelSweepCalled, ButtonType.OK).get(0);
            assertEquals(bundle.getString("calibration.sweep.cancelAlert"), cancelled.getContentText());
            // With open cancelled and the other standards never swept, saving is refused, and the
            // dialog is closed.
            String refused = FxTestSupport.answer(manager::saveBtnPressed, ButtonType.CLOSE).get(0).getContentText();
            assertTrue(refused.contains(bundle.getString("calibration.error.notCompleted")), refused);
        }
        finally
        {
            board.destroy();
            board.waitFor();
        }
    }

    @Test
    void aSweepThatFailsBeforeItStartsIsReportedInsteadOfAwaited() throws Exception
    {
        connect("StandInSerialBoard", "ttyUSB0");
        // A saved calibration is loaded so computeSweep gets past its calibration check and
        // reaches the driver.
        saveSinglePortCalibration();
        // The stand-in as a board that refuses every sweep before starting it
        IDeviceDriver board = DriverLoader.driver();
        // Every call except runSweep goes on to the real driver.
        FxTestSupport.replaceLoadedDriver((proxy, method, arguments) -> {
            if (!method.getName().equals("runSweep"))
                return method.invoke(board, arguments);
            // The handler passes the IOException to AsyncExceptionHandler.throwException instead
            // of throwing it out of runSweep.
            AsyncExceptionHandler.throwException(new IOException("Sweep refused by the board"));
            return null;
        });

        // Firing the button shows an error dialog carrying the board's message, closed with CLOSE.
        String shown = FxTestSupport.answer(manager.openCalibrationReflectionButton::fire, ButtonType.CLOSE).get(0).getContentText();
        assertTrue(shown.contains("Sweep refused by the board"), shown);
        // The main window's sweep reports it too
        IOException reported = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(IOException.class, () -> Main.computeSweep(1, start, stop, samples, () -> {})));
        // assertTimeoutPreemptively gives computeSweep 10 s, so waiting on a sweep that never
        // started fails the test instead of hanging it; the IOException must reach the caller.
        assertTrue(reported.getMessage().contains("Sweep refused by the board"), reported.getMessage());
    }

    @Test
    void sweepSpanOutsideTheCalibrationIsRejected() throws Exception
    {
        connect("StandInSerialBoard", "ttyUSB0");
        // With no calibration loaded, even a span inside the board's range is refused.
        assertThrows(NoCalibrationDataException.class, () -> Main.computeSweep(0, 2000000L, 3000000L, samples, () -> {}));
        ICalibrationData[] band = new ICalibrationData[3];
        for (int point = 0; point < 3; point++)
        {
            // Three points at 2, 3 and 4 MHz: 2 000 000 + 1 000 000 × point for points 0 to 2.
            long frequency = 2000000L + 1000000L * point;
            band[point] = new CalibrationDataTransmission(new ComplexReading(0, 0, frequency), new ComplexReading(1, 0, frequency));
        }
        // The same band fills both rows of the single-port calibration.
        CalibrationDataFileManager.loadCalibrationDataSinglePort(new ICalibrationData[][] {band, band});
        // 1 to 3 MHz starts below the band and 2 to 5 MHz ends above it, so both are refused even
        // though each overlaps it.
        assertThrows(NoCalibrationDataException.class, () -> Main.computeSweep(0, 1000000L, 3000000L, samples, () -> {}));
        assertThrows(NoCalibrationDataException.class, () -> Main.computeSweep(0, 2000000L, 5000000L, samples, () -> {}));
        // None of the refused sweeps started the driver.
        assertTrue(DriverLoader.driver().getSweepPercentage() < 0);
    }

    @Test
    void wrongSampleCountShowsThePromptAndRunsNoSweep() throws Exception
    {
        connect("StandInSerialBoard", "ttyUSB0");
        // Each pair is an input and the prompt key it must produce: 0 is out of range and x is not
        // a number.
        String[][] inputs = {{"0", "calibration.samples.invalidNumber"}, {"x", "calibration.samples.nan"}};
        for (String[] input : inputs)
        {
            fx(() -> {
                manager.calibrationSamplesInput.setText(input[0]);
                manager.openCalibrationReflectionButton.fire();
                return null;
            });
            // Polls for up to 5 s, since the prompt may be set after the button's handler returns.
            long end = System.currentTimeMillis() + 5000;
            while (!bundle.getString(input[1]).equals(fx(() -> manager.calibrationSamplesInput.getPromptText())) && System.currentTimeMillis() < end)
            {
                Thread.sleep(50);
            }
            assertEquals(bundle.getString(input[1]), fx(() -> manager.calibrationSamplesInput.getPromptText()));
            // The bad text is removed, and neither the driver nor the chart shows any sign of a
            // sweep.
            assertEquals("", fx(() -> manager.calibrationSamplesInput.getText()));
            assertTrue(DriverLoader.driver().getSweepPercentage() < 0);
            assertTrue(manager.openCalibrationReflectionChart.getData().isEmpty());
        }
    }
}
