/*
 * Loads drivers from the default driver package into a temporary program folder and drives them as
 * the program does. Raw sweeps of each standard build a calibration, and a Main.computeSweep of
 * dut must then match dut's analytic S-parameters to 1e-6. Failures must show as an IOException or
 * as a cancelled, empty result. attached.txt in the program folder tells the driver what it
 * measures, so attach must come before each sweep. Main's readings, the calibration and the loaded
 * driver are static, hence the reset before each test and the unload after it.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import dataManager.CalibrationData2P;
import dataManager.CalibrationDataFileManager;
import dataManager.CalibrationDataReflection;
import dataManager.CalibrationDataTransmission;
import dataManager.ComplexReading;
import dataManager.GraphData;
import dataManager.ICalibrationData;
import deviceDriver.DriverLoader;
import deviceDriver.IDeviceDriver;
import exceptions.AsyncExceptionHandler;
import guiManager.BoardSettings;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Board jobs on the stand-in boards of stubs/: the built default driver package unpacked and
 * loaded, sweeps corrected by a calibration made from sweeps of the standards, a cancelled sweep,
 * and boards that fail to connect or go away.
 */
class StandInBoardsTest
{
    /**
     * Sweeps span 500 MHz to 1.5 GHz in 5 points, 250 MHz apart: 500, 750, 1000, 1250 and 1500
     * MHz.
     */
    private static final long start = 500000000L;
    private static final long stop = 1500000000L;
    private static final int samples = 5;

    @TempDir
    Path folder;

    @BeforeEach
    void programFolder()
    {
        Main.programFolderPath = folder.toString();
        Main.clearBoardReading();
        CalibrationDataFileManager.unloadCalibration();
        AsyncExceptionHandler.getException();
    }

    @AfterEach
    void unloadDriver()
    {
        DriverLoader.unloadDriver();
    }

    private IDeviceDriver load(String driverName) throws Exception
    {
        File drivers = folder.resolve("drivers").toFile();
        // mkdir only returns false when the folder already exists, as on the second load within
        // one test.
        drivers.mkdir();
        String jar = Paths.get(Main.class.getResource("/" + Main.defaultDriversName).toURI()).toString();
        assertEquals("", DriverLoader.loadDriverPackage(jar, drivers.getPath()));
        DriverLoader.loadDriver(new File(drivers, driverName + ".class").getPath());
        return DriverLoader.driver();
    }

    private void attach(String standard) throws IOException
    {
        Files.writeString(folder.resolve("attached.txt"), standard);
    }

    /** One raw sweep of what is attached, run the way the Calibration Manager runs it */
    private ComplexReading[][] sweep(IDeviceDriver driver, String standard, int mode) throws Exception
    {
        attach(standard);
        int sampleRate = BoardSettings.getSavedSettings().getSampleRate();
        // runSweep blocks until the sweep is done, so it runs on its own thread while this thread
        // polls progress.
        new Thread(() -> driver.runSweep(mode, start, stop, samples, sampleRate)).start();
        while (driver.getSweepPercentage() < 100)
        {
            // A failing sweep never reaches 100, so the pending exception is checked on each poll;
            // the test then fails instead of looping forever.
            assertNull(AsyncExceptionHandler.getException());
            Thread.sleep(1);
        }
        return driver.getSweepOutput();
    }

    /** The stand-in's dut, a series R-L-C (10 ohm, 100 nH, 0.2533 pF) between 50 ohm ports: S11, S21 */
    private static GraphData[] dut(long frequency)
    {
        double omega = 2 * Math.PI * frequency;
        // X = omega L - 1/(omega C) is about zero at 1 GHz, where omega L and 1/(omega C) are both
        // near 628 ohm.
        double reactance = omega * 100e-9 - 1 / (omega * 0.2533e-12);
        double denominator = 110 * 110 + reactance * reactance;
        // S21 = 100 / (110 + jX), multiplied out by the conjugate. At 1 GHz it is about 100/110 =
        // 0.909, and S11 = 1 - S21 is about 0.091.
        ComplexReading s21 = new ComplexReading(100 * 110 / denominator, -100 * reactance / denominator, frequency);
        return new GraphData[] {new GraphData(ComplexReading.subtract(new ComplexReading(1, 0, frequency), s21)), new GraphData(s21)};
    }

    private static void assertDut(GraphData[] row, int parameter)
    {
        assertEquals(samples, row.length);
        for (int point = 0; point < samples; point++)
        {
            // parameter picks S11 (0) or S21 (1). The integer step puts point 2 at 500e6 + 1e9 * 2
            // / 4 = 1e9 Hz.
            GraphData expected = dut(start + (stop - start) * point / (samples - 1))[parameter];
            assertEquals(expected.getFrequency(), row[point].getFrequency());
            assertEquals(expected.getdB(), row[point].getdB(), 1e-6);
            assertEquals(expected.getPhase(), row[point].getPhase(), 1e-6);
        }
    }

    @Test
    void defaultDriverPackageUnpacksAndLoadsBothBoards() throws Exception
    {
        IDeviceDriver serial = load("StandInSerialBoard");
        assertEquals("Stand-in serial board (1 port)", DriverLoader.getDriverDisplayName());
        assertEquals(1, serial.getBoardPorts());
        // The serial driver has one port and a negative default wireless port, meaning none.
        assertTrue(serial.getDefaultWirelessPort() < 0);
        IDeviceDriver wireless = load("StandInWirelessBoard");
        assertEquals("Stand-in wireless board (2 ports)", DriverLoader.getDriverDisplayName());
        assertEquals(2, wireless.getBoardPorts());
        assertEquals(8881, wireless.getDefaultWirelessPort());
        // Both board images must be unpacked beside the classes.
        for (String file : new String[] {"StandInSerialBoard.png", "StandInWirelessBoard.png"})
        {
            assertTrue(folder.resolve("drivers").resolve(file).toFile().isFile());
        }
    }

    @Test
    void serialBoardSweepsAreCorrectedAndACancelledSweepLeavesNoReading() throws Exception
    {
        IDeviceDriver driver = load("StandInSerialBoard");
        driver.boardConnect("ttyUSB0");
        // A second connect on an already connected driver must be refused.
        assertThrows(IOException.class, () -> driver.boardConnect("ttyUSB0"));

        // Built and loaded as the Calibration Manager does: row 0 transmission, row 1 reflection
        ComplexReading[] open = sweep(driver, "open", 1)[0];
        ComplexReading[] shortCircuit = sweep(driver, "short", 1)[0];
        ComplexReading[] load = sweep(driver, "load", 1)[0];
        // Transmission standards are swept in mode 0, reflection standards in mode 1.
        ComplexReading[] openTransmission = sweep(driver, "open", 0)[0];
        ComplexReading[] through = sweep(driver, "through", 0)[0];
        ICalibrationData[][] calibration = new ICalibrationData[2][samples];
        for (int point = 0; point < samples; point++)
        {
            calibration[1][point] = new CalibrationDataReflection(open[point], shortCircuit[point], load[point]);
            calibration[0][point] = new CalibrationDataTransmission(openTransmission[point], through[point]);
        }
        CalibrationDataFileManager.loadCalibrationDataSinglePort(calibration);

        attach("dut");
        for (int mode = 0; mode < 2; mode++)
        {
            Main.clearBoardReading();
            // A non-negative result means the sweep finished. Mode 0 must give dut's corrected S21
            // and mode 1 its S11.
            assertTrue(Main.computeSweep(mode, start, stop, samples, () -> {}) >= 0);
            assertDut(Main.getBoardReading(Main.getMainBoardReadingIndex()).getReading()[0], mode == 0 ? 1 : 0);
        }

        Main.clearBoardReading();
        // An array lets the sweep thread's lambda hand its result back. -2 marks an exception,
        // kept apart from the -1 that a cancelled sweep returns.
        int[] sweepTime = {0};
        Thread sweep = new Thread(() -> {
            try
            {
                // 1000 points keep the sweep running long enough to cancel it part-way.
                sweepTime[0] = Main.computeSweep(1, start, stop, 1000, () -> {});
            }
            catch (Exception exception)
            {
                sweepTime[0] = -2;
            }
        });
        sweep.start();
        // Cancel only after the first point has begun. The driver resets its percentage to 0 when
        // a sweep starts, which would undo an earlier cancel. isAlive ends the wait if the sweep
        // finishes first.
        while (driver.getSweepPercentage() <= 0 && sweep.isAlive())
        {
            Thread.sleep(1);
        }
        driver.cancelSweep();
        sweep.join();
        assertEquals(-1, sweepTime[0]);
        // Nothing of the cancelled sweep may be kept, either in Main or in the driver.
        assertEquals(0, Main.getBoardReadingAmount());
        assertNull(driver.getSweepOutput());
    }

    @Test
    void wirelessBoardSweepIsCorrectedAndFailsOnceTheBoardIsGone() throws Exception
    {
        Process board = FxTestSupport.startNetworkBoard();
        try
        {
            IDeviceDriver driver = load("StandInWirelessBoard");
            // The board process listens on this machine, so the driver connects to the loopback
            // host.
            driver.boardConnect("127.0.0.1");

            // Built and loaded as the Calibration Manager does, one CalibrationData2P per sample
            String[] standards = {"open", "short", "load", "through"};
            ComplexReading[][][] readings = new ComplexReading[4][][];
            for (int standard = 0; standard < 4; standard++)
            {
                // Each sweep returns one row per S-parameter, indexed [type][point].
                readings[standard] = sweep(driver, standards[standard], 0);
            }
            ICalibrationData[] calibration = new ICalibrationData[samples];
            for (int point = 0; point < samples; point++)
            {
                ComplexReading[][] columns = new ComplexReading[4][4];
                for (int standard = 0; standard < 4; standard++)
                {
                    for (int type = 0; type < 4; type++)
                    {
                        // Regrouped per point: columns[standard] holds that standard's four
                        // parameters at this frequency.
                        columns[standard][type] = readings[standard][type][point];
                    }
                }
                calibration[point] = new CalibrationData2P(columns[0], columns[1], columns[2], columns[3]);
            }
            CalibrationDataFileManager.loadCalibrationDataDualPort(calibration);

            // The main window runs dual-port sweeps with mode -1; rows S11, S21, S12, S22
            attach("dut");
            assertTrue(Main.computeSweep(-1, start, stop, samples, () -> {}) >= 0);
            GraphData[][] reading = Main.getBoardReading(Main.getMainBoardReadingIndex()).getReading();
            // dut is symmetric, so S12 is checked against S21 and S22 against S11.
            int[] parameters = {0, 1, 1, 0};
            for (int type = 0; type < 4; type++)
            {
                assertDut(reading[type], parameters[type]);
            }

            board.destroy();
            board.waitFor();
            // Once the board process is gone, the next sweep must end in an IOException.
            assertThrows(IOException.class, () -> Main.computeSweep(-1, start, stop, samples, () -> {}));
        }
        finally
        {
            // This also covers an early failure; destroy and waitFor return at once on a process
            // that has already ended.
            board.destroy();
            board.waitFor();
        }
    }

    @Test
    void wirelessBoardThatRefusesTheConnectionStaysUnconnected() throws Exception
    {
        // Nothing listens on 127.0.0.1 at the driver's port 8881
        IDeviceDriver driver = load("StandInWirelessBoard");
        assertThrows(IOException.class, () -> driver.boardConnect("127.0.0.1"));
        // A failed connect must leave no port recorded, so later calls still report that no board
        // is connected.
        assertNull(driver.getBoardPortDescription());
        assertThrows(IOException.class, () -> driver.getFirmwareVersion());
    }
}
