/*
 * Opens board-related windows from their FXML files in stages of their own and drives them through
 * their controllers, with a temporary program folder and, where a test needs one, a driver
 * unpacked from the default driver package. Board Settings are checked on screen and in the
 * serialized file they are written to, and driver deletion is checked by the files left in the
 * drivers folder. The Generator tests put a recording handler in place of the loaded driver
 * through replaceLoadedDriver, then wait on the start button's text for each command to be taken.
 * The Board Manager tests build a bare controller and set NetworkScanner's static fields by
 * reflection, and every test ends by unloading the driver, which is static.
 */
package main;

import static main.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import deviceDriver.DriverLoader;
import deviceDriver.IDeviceDriver;
import deviceDriver.NetworkScanner;
import guiManager.BoardManagerController;
import guiManager.BoardSettings;
import guiManager.DriverDeletionController;
import guiManager.GeneratorController;
import guiManager.StringLabel;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.event.Event;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Board window jobs that need no network: Board Settings saved and read back with its rules, a
 * driver deleted with its files in the Driver Deletion window, the Generator window starting and
 * stopping the stand-in board's generator, and the Board Manager listing a completed scan's boards.
 */
class BoardWindowsTest
{
    /**
     * The FXML loaders below get this same bundle, so window texts and expected texts are looked
     * up from one set of strings.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("lang.en-US");

    @TempDir
    Path folder;

    /**
     * Recreated under the temporary folder before every test; loaded drivers and the files
     * deletion leaves behind live here.
     */
    private File drivers;

    @BeforeAll
    static void toolkit()
    {
        startToolkit();
    }

    @BeforeEach
    void programFolder()
    {
        // Board Settings are saved under this path, and drivers are unpacked below it.
        Main.programFolderPath = folder.toString();
        drivers = folder.resolve("drivers").toFile();
        drivers.mkdir();
    }

    @AfterEach
    void unloadDriver()
    {
        DriverLoader.unloadDriver();
    }

    /** Opens a window from its FXML file in a stage of its own and returns its controller */
    private static <T> T open(String fxmlPath) throws Exception
    {
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(Main.class.getResource(fxmlPath), bundle);
            Stage stage = new Stage();
            // load must run before getController, which gives null until the FXML has been loaded.
            stage.setScene(new Scene(loader.load()));
            // Shown so that later checks on isShowing can tell whether an action closed the
            // window.
            stage.show();
            return loader.getController();
        });
    }

    private void loadStandInDriver(String driverName) throws Exception
    {
        // The package is a classpath resource; everything in it is unpacked into drivers, and the
        // deletion test counts what remains there.
        String jar = Paths.get(Main.class.getResource("/" + Main.defaultDriversName).toURI()).toString();
        DriverLoader.loadDriverPackage(jar, drivers.getPath());
        DriverLoader.loadDriver(new File(drivers, driverName + ".class").getPath());
    }

    @Test
    void boardSettingsAreSavedAndReadBackWithTheirRules() throws Exception
    {
        BoardSettings settings = open(Main.boardSettingsFXMLPath);
        fx(() -> {
            // Without a driver the slider runs from 0 to 4: a typed value outside is cleared
            settings.sampleRateText.setText("9");
            settings.setManualSampleRate();
            assertEquals("", settings.sampleRateText.getText());
            settings.sampleRateText.setText("3");
            settings.setManualSampleRate();
            // 3 lies within 0 to 4, so the text stays and the slider takes the value.
            assertEquals(3.0, settings.sampleRateSlider.getValue());
            // A slider left between two ticks is saved as the value its text shows
            settings.sampleRateSlider.setValue(2.6);
            assertEquals("3", settings.sampleRateText.getText());
            // Override on, with a minimum of 5000 above a maximum of 1000, which done must refuse.
            settings.overrideCheck.setSelected(true);
            settings.minFreqInput.setText("5000");
            settings.maxFreqInput.setText("1000");
            return null;
        });
        // The refusal is a dialog answered with OK; its text must include the exceed message.
        String refused = answer(settings::done, ButtonType.OK).get(0).getContentText();
        assertTrue(refused.contains(bundle.getString("boardSettings.frequency.error.exceed")), refused);

        // With the maximum raised to 900000, done accepts, saves and closes the window, so
        // isShowing turns false.
        assertFalse(fx(() -> {
            settings.maxFreqInput.setText("900000");
            settings.done();
            return settings.root.getScene().getWindow().isShowing();
        }));
        // The file holds a Java-serialized BoardSettings.SavedSettings, so reading it back checks
        // what was written rather than what the window still holds.
        try (ObjectInputStream saved = new ObjectInputStream(new FileInputStream(folder + Main.boardSettingsFilePath)))
        {
            BoardSettings.SavedSettings read = (BoardSettings.SavedSettings) saved.readObject();
            // The sample rate is saved as 3, the text shown, not the slider's 2.6.
            assertEquals(3, read.getSampleRate());
            assertTrue(read.getFreqOverride());
            assertEquals(5000, read.getMinFreq());
            assertEquals(900000, read.getMaxFreq());
        }

        // A second window must load the saved values when it opens.
        BoardSettings reopened = open(Main.boardSettingsFXMLPath);
        fx(() -> {
            assertEquals(3.0, reopened.sampleRateSlider.getValue());
            assertTrue(reopened.overrideCheck.isSelected());
            assertEquals("5000", reopened.minFreqInput.getText());
            // With override on, the maximum frequency field is enabled again after loading.
            assertFalse(reopened.maxFreqInput.isDisabled());
            // The settings are kept for the whole run: leave the defaults to the other tests
            reopened.overrideCheck.setSelected(false);
            // Sample rate 0 and override off are the values written back, so later tests read them
            // from the settings file.
            reopened.sampleRateSlider.setValue(0);
            reopened.done();
            return null;
        });
    }

    @Test
    void driverDeletionRemovesTheDriverWithItsNameAndPictureFiles() throws Exception
    {
        loadStandInDriver("StandInSerialBoard");
        DriverDeletionController deletion = open(Main.driverDeletionWindowFXMLPath);
        fx(() -> {
            // The list is filled by hand with the .class files found in drivers, and the serial
            // driver's entry is selected.
            deletion.driverList.getItems().setAll(drivers.list((dir, name) -> name.endsWith(".class")));
            deletion.driverList.getSelectionModel().select("StandInSerialBoard.class");
            return null;
        });

        // Two dialogs are answered in order: YES confirms the deletion, and OK dismisses the
        // success message carried by the second pane.
        List<DialogPane> shown = answer(deletion::doneButtonCalled, ButtonType.YES, ButtonType.OK);
        assertEquals(bundle.getString("driverDeletion.done.success"), shown.get(1).getContentText());
        // The deleted driver was the loaded one, so it is unloaded too
        assertFalse(DriverLoader.driverPresent());
        // Sorted because File.list gives no fixed order. Only the wireless driver's class, picture
        // and name files are left, so the serial driver's three files went together.
        String[] left = drivers.list();
        Arrays.sort(left);
        assertArrayEquals(new String[] {"StandInWirelessBoard.class", "StandInWirelessBoard.png", "StandInWirelessBoard.txt"}, left);
        // A successful deletion also closes the window.
        assertFalse(fx(() -> deletion.root.getScene().getWindow().isShowing()));
    }

    @Test
    void generatorStartsAndStopsTheStandInBoardsGenerator() throws Exception
    {
        loadStandInDriver("StandInSerialBoard");
        // The board is connected before the window opens, so the window finds a connected board.
        DriverLoader.driver().boardConnect("ttyS0");
        GeneratorController generator = open(Main.generatorWindowFXMLPath);

        fx(() -> {
            // One button both starts and stops the generator.
            generator.startGenButton.fire();
            return null;
        });
        waitForButtonText(generator, "generator.stopBtn");
        fx(() -> {
            // One trace for the single-port generator, five periods of the frequency chosen (the
            // lowest allowed, where the selector starts)
            assertEquals(1, generator.outputChart.getData().size());
            NumberAxis time = (NumberAxis) generator.outputChart.getXAxis();
            // 5e6 divided by a frequency in hertz is five periods in microseconds; at 1 000 000 Hz
            // the upper bound would be 5.
            assertEquals(5e6 / BoardSettings.getSavedSettings().getMinFreq(), time.getUpperBound(), 1e-9);
            generator.startGenButton.fire();
            return null;
        });
        waitForButtonText(generator, "generator.startBtn");
        // Stopping removes the trace from the chart.
        assertTrue(fx(() -> generator.outputChart.getData().isEmpty()));
        fx(() -> {
            generator.closeWindow();
            return null;
        });
    }

    @Test
    void generatorSendsTheBoardTheSignedAmplitudesAndThePhaseInRadians() throws Exception
    {
        loadStandInDriver("StandInSerialBoard");
        DriverLoader.driver().boardConnect("ttyS0");
        // The stand-in as a two-port generator board, recording the amplitudes and phase it is sent
        IDeviceDriver board = DriverLoader.driver();
        double[] sent = new double[3];
        // The handler sees every driver call; after recording it passes each call on to the real
        // driver through method.invoke.
        replaceLoadedDriver((proxy, method, arguments) -> {
            // Reporting two ports makes the window treat the board as two-port, so channel Q and
            // the phase selectors are enabled.
            if (method.getName().equals("getGeneratorBoardPorts"))
                return 2;
            if (method.getName().equals("startGenerator"))
                for (int value = 0; value < 3; value++)
                    sent[value] = (double) arguments[2 + value];
            return method.invoke(board, arguments);
        });
        GeneratorController generator = open(Main.generatorWindowFXMLPath);

        fx(() -> {
            // Channel I at -06.00 dB, channel Q at -03.00 dB and the phase at 145.00°, digit by digit
            digit(generator.amplitude1Pane, 1).increment(6);
            digit(generator.amplitude2Pane, 1).increment(3);
            digit(generator.phaseDiffPane, 0).increment(1);
            digit(generator.phaseDiffPane, 1).increment(4);
            digit(generator.phaseDiffPane, 2).increment(5);
            return null;
        });
        Thread.sleep(200);
        fx(() -> {
            generator.startGenButton.fire();
            return null;
        });
        waitForButtonText(generator, "generator.stopBtn");
        // The amplitudes arrive as negative values though the digits show 06.00 and 03.00, and
        // 145° arrives as about 2.5307 radians.
        assertArrayEquals(new double[] {-6, -3, Math.toRadians(145)}, sent, 1e-9);
        fx(() -> {
            generator.closeWindow();
            return null;
        });
    }

    @Test
    void generatorSwapsKeepTheValuesShown() throws Exception
    {
        loadStandInDriver("StandInSerialBoard");
        DriverLoader.driver().boardConnect("ttyS0");
        GeneratorController generator = open(Main.generatorWindowFXMLPath);
        fx(() -> {
            // Channel I at 01.13 dB and 2 501 000 000 Hz, above the largest int
            digit(generator.amplitude1Pane, 1).increment(1);
            digit(generator.amplitude1Pane, 2).increment(1);
            digit(generator.amplitude1Pane, 3).increment(3);
            // The frequency selector already shows 0001000000, so raising its first two digits by
            // 2 and 5 gives 2501000000.
            digit(generator.frequency1Pane, 0).increment(2);
            digit(generator.frequency1Pane, 1).increment(5);
            // Swapping moves channel I's values to channel Q, and 2 501 000 000 is above
            // Integer.MAX_VALUE (2 147 483 647), so the swap must carry it without overflowing.
            generator.swapAmplitude();
            generator.swapFrequencies();
            assertEquals("0113", shown(generator.amplitude2Pane));
            assertEquals("2501000000", shown(generator.frequency2Pane));
            return null;
        });
        closeAfterItsCommands(generator);
    }

    @Test
    void generatorSendsAChangeMadeWhileTheBoardIsStillTakingTheLastCommand() throws Exception
    {
        loadStandInDriver("StandInSerialBoard");
        DriverLoader.driver().boardConnect("ttyS0");
        // The stand-in as a slow board that takes 300 ms for each command, recording the amplitudes it is sent
        IDeviceDriver board = DriverLoader.driver();
        // Synchronized because the handler adds values on whichever thread calls the driver, while
        // the test thread reads the list.
        List<Double> sent = Collections.synchronizedList(new ArrayList<>());
        replaceLoadedDriver((proxy, method, arguments) -> {
            if (method.getName().equals("startGenerator"))
            {
                // Each startGenerator call is held for 300 ms, so the amplitude change made at 150
                // ms arrives while the first start is still running.
                Thread.sleep(300);
                sent.add((double) arguments[2]);
            }
            return method.invoke(board, arguments);
        });
        GeneratorController generator = open(Main.generatorWindowFXMLPath);
        fx(() -> {
            generator.startGenButton.fire();
            return null;
        });
        // Channel I to -06.00 dB while the board still takes the start
        Thread.sleep(150);
        fx(() -> {
            digit(generator.amplitude1Pane, 1).increment(6);
            return null;
        });
        waitForButtonText(generator, "generator.stopBtn");
        // Waits up to 5 s for the second command to arrive.
        for (int attempt = 0; attempt < 100 && sent.size() < 2; attempt++)
            Thread.sleep(50);
        // Boxed Double.equals tells -0.0 from 0.0, so the first start's amplitude must be exactly
        // negative zero. The second value shows the change made during the first call was sent
        // afterwards rather than dropped.
        assertEquals(List.of(-0.0, -6.0), sent);
        closeAfterItsCommands(generator);
    }

    /** Closes the Generator window once the commands its changes started have reached the board */
    private static void closeAfterItsCommands(GeneratorController generator) throws Exception
    {
        // 500 ms is longer than the 300 ms each command takes in the slow-board test.
        Thread.sleep(500);
        fx(() -> {
            generator.closeWindow();
            return null;
        });
    }

    @Test
    void keyboardNeverReachesTheGeneratorsDisabledSelectors() throws Exception
    {
        loadStandInDriver("StandInSerialBoard");
        DriverLoader.driver().boardConnect("ttyS0");
        GeneratorController generator = open(Main.generatorWindowFXMLPath);
        // The single-port board greys out channel Q's frequency and amplitude and the phase: Tab
        // from channel I's first digit walks the whole window without stopping on them
        List<Node> reached = fx(() -> {
            // The first Spinner of channel I's frequency selector; a selector's digits sit in the
            // HBox that is its first child.
            Node first = ((HBox) generator.frequency1Pane.getChildren().get(0)).getChildren().stream().filter(node -> node instanceof Spinner).findFirst().get();
            first.requestFocus();
            List<Node> focused = new ArrayList<>();
            // The focus owner is recorded before each of 60 Tab KEY_PRESSED events fired at it,
            // which JavaFX's focus traversal answers by moving focus on.
            for (int press = 0; press < 60; press++)
            {
                Node owner = first.getScene().getFocusOwner();
                focused.add(owner);
                Event.fireEvent(owner, new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, false, false, false, false));
            }
            return focused;
        });
        closeAfterItsCommands(generator);
        // No recorded focus owner may lie inside a greyed-out selector, while channel I's
        // amplitude must be reached, which shows the walk got past the first selector.
        for (AnchorPane disabled : new AnchorPane[] {generator.frequency2Pane, generator.amplitude2Pane, generator.phaseDiffPane})
            assertTrue(reached.stream().noneMatch(node -> isInside(node, disabled)), reached.toString());
        assertTrue(reached.stream().anyMatch(node -> isInside(node, generator.amplitude1Pane)), reached.toString());
    }

    private static boolean isInside(Node node, Node parent)
    {
        // Walks up the parent chain, so a node also counts as inside itself.
        for (Node current = node; current != null; current = current.getParent())
            if (current == parent)
                return true;
        return false;
    }

    /** The digits a selector shows, left to right */
    private static String shown(AnchorPane selector)
    {
        HBox digits = (HBox) selector.getChildren().get(0);
        // Joins the spinner values without separators, so digits 0, 1, 1 and 3 read as 0113.
        return digits.getChildren().stream().filter(node -> node instanceof Spinner).map(node -> String.valueOf(((Spinner<?>) node).getValue())).collect(Collectors.joining());
    }

    @Test
    void boardManagerListsADriverWhoseNameFileIsEmptyByItsClassName() throws Exception
    {
        loadStandInDriver("StandInSerialBoard");
        // An empty name file must make the list fall back to the class name.
        Files.writeString(drivers.toPath().resolve("StandInSerialBoard.txt"), "");
        // Built with new instead of FXML, so the one list the method fills is created by hand.
        BoardManagerController manager = new BoardManagerController();
        manager.boardDriverList = new ListView<>();
        List<String> listed = fx(() -> {
            manager.loadDriversList();
            // Each entry's first child is the Label holding the driver's display name.
            return manager.boardDriverList.getItems().stream().map(driver -> ((Label) driver.getChildren().get(0)).getText()).toList();
        });
        // Both drivers of the package are listed, one of them by its class name.
        assertEquals(2, listed.size());
        assertTrue(listed.contains("StandInSerialBoard"), listed.toString());
    }

    @SuppressWarnings("unchecked")
    private static SpinnerValueFactory<Integer> digit(AnchorPane selector, int index)
    {
        HBox digits = (HBox) selector.getChildren().get(0);
        // The index counts only Spinner children, left to right. The value factory is returned so
        // tests can increment a digit directly.
        return digits.getChildren().stream().filter(node -> node instanceof Spinner).map(node -> ((Spinner<Integer>) node).getValueFactory()).toList().get(index);
    }

    @Test
    void boardManagerListsEveryBoardOfACompletedScan() throws Exception
    {
        // A scan that has completed with two boards, left as NetworkScanner leaves it: nothing is scanned
        ArrayList<InetAddress> found = new ArrayList<>(List.of(InetAddress.getByName("127.0.0.2"), InetAddress.getByName("127.0.0.3")));
        // scanResult and currentProgress are static fields, so Field.set takes null as the object;
        // a progress of 1.0 marks the scan as complete.
        for (String name : new String[] {"scanResult", "currentProgress"})
        {
            Field scan = NetworkScanner.class.getDeclaredField(name);
            scan.setAccessible(true);
            scan.set(null, name.equals("scanResult") ? found : (Object) 1.0);
        }
        BoardManagerController manager = new BoardManagerController();
        // Only the list and the two progress controls are created, as no FXML is loaded.
        manager.boardPortList = new ListView<>();
        manager.scanBGBar = new ProgressBar();
        manager.scanFGBar = new ProgressIndicator();
        // retrieveScanResult is private and is called once through reflection.
        Method poll = BoardManagerController.class.getDeclaredMethod("retrieveScanResult");
        poll.setAccessible(true);
        poll.invoke(manager);
        // The addresses are listed as text, in the order the scan found them.
        assertEquals(List.of("127.0.0.2", "127.0.0.3"), fx(() -> manager.boardPortList.getItems().stream().map(StringLabel::getText).toList()));
    }

    /** The button's text changes only once the driver has taken the command */
    private static void waitForButtonText(GeneratorController generator, String key) throws Exception
    {
        // Polls every 50 ms for at most 200 attempts, about 10 s, then asserts the text once more.
        for (int attempt = 0; attempt < 200 && !fx(() -> generator.startGenButton.getText()).equals(bundle.getString(key)); attempt++)
        {
            Thread.sleep(50);
        }
        assertEquals(bundle.getString(key), fx(() -> generator.startGenButton.getText()));
    }
}
