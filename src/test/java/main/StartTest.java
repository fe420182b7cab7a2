/*
 * Prepares a program folder under a temporary home, as a previous session would leave it. It then
 * starts main.Main in a child JVM pointed at that home and waits until the main window writes its
 * theme file. After the child is stopped, it checks three things: the start unpacked the default
 * drivers, it created the program's folders and files, and its log shows every startup step done
 * without an error.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import dataManager.CalibrationDataFileManager;
import guiManager.DeviceString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program started as a user starts it, in a java process of its own on the built classes,
 * with a program folder holding the last driver, board, calibration and recent files.
 */
class StartTest
{
    @TempDir
    Path home;

    @Test
    void firstStartFillsTheProgramFolderRestoresTheLastSessionAndOpensTheWindow() throws Exception
    {
        // The last session, written as the Board Manager, the calibration save and the recent list write them
        File program = home.resolve(Main.programFolderName).toFile();
        // The folder name constants are joined by plain concatenation, so they carry their own
        // leading separator; defaultDriversName below does not, and gets one added.
        new File(program + Main.calibrationFolderName).mkdirs();
        Main.programFolderPath = program.getPath();
        FxTestSupport.saveSinglePortCalibration();
        // Unloaded again so this JVM's calibration state does not carry over into other tests; the
        // child process reads the saved file.
        CalibrationDataFileManager.unloadCalibration();
        Files.writeString(Path.of(program + Main.latestDriverFileName), "StandInSerialBoard.class");
        try (ObjectOutputStream board = new ObjectOutputStream(new FileOutputStream(program + Main.latestBoardDescription)))
        {
            board.writeObject(new DeviceString("ttyUSB0", "ttyUSB0"));
        }
        Files.writeString(Path.of(program + Main.latestFileListFile), "1\n2\n" + home.resolve("a.s1p") + "\nnull\n");

        // JavaFX goes on the module path: a main class extending Application needs it there
        List<String> modules = new ArrayList<>();
        List<String> classes = new ArrayList<>();
        // Entries with openjfx in their path go to the module path, and all others to the class
        // path.
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
            (entry.contains("openjfx") ? modules : classes).add(entry);
        File log = home.resolve("start.log").toFile();
        // Uses the same java executable as this test. user.home points the child at home, where
        // the program folder was prepared, and its output and errors go together into start.log.
        Process start = new ProcessBuilder(ProcessHandle.current().info().command().get(),
                "--module-path", String.join(File.pathSeparator, modules), "--add-modules", "javafx.controls,javafx.fxml",
                "-Dawt.robot.gtk=false", "-Duser.home=" + home, "-cp", String.join(File.pathSeparator, classes), "main.Main")
                .redirectErrorStream(true).redirectOutput(log).start();
        try
        {
            // The main window writes the theme it opens with
            File theme = new File(program, "defaultStylesheet.var");
            // Waits up to 300 times 100 ms, 30 s in all, ending early once the theme file appears
            // or the child dies.
            for (int wait = 0; wait < 300 && !theme.exists() && start.isAlive(); wait++)
                Thread.sleep(100);
            // On failure the assertion message is the child's log.
            assertTrue(theme.exists(), Files.readString(log.toPath()));
            // A live child means the window stayed open instead of the start failing.
            assertTrue(start.isAlive());
        }
        finally
        {
            start.destroy();
            start.waitFor();
        }

        String[] drivers = new File(program + Main.driverFolderName).list();
        // File.list gives no fixed order, so the names are sorted before the exact comparison.
        Arrays.sort(drivers);
        assertArrayEquals(new String[] {"StandInSerialBoard.class", "StandInSerialBoard.png", "StandInSerialBoard.txt",
                "StandInWirelessBoard.class", "StandInWirelessBoard.png", "StandInWirelessBoard.txt"}, drivers);
        for (String made : new String[] {Main.savesFolderName, Main.boardSettingsFilePath, File.separator + Main.defaultDriversName})
            assertTrue(new File(program + made).exists(), made);
        // Every restore step logs "Error while ..." when it fails: the driver, board, calibration and recent files came back
        String output = Files.readString(log.toPath());
        assertTrue(output.contains("Executed all startup operations"), output);
        assertFalse(output.contains("Error while"), output);
    }
}
