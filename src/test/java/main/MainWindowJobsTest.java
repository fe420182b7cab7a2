/*
 * Tests the main window through its controller. Before each test a new window opens over a
 * temporary program folder whose recent list holds a.s1p, b.s2p and gone.s1p. Menus, buttons and
 * fields are driven through fx on the JavaFX thread, and the results are read back from Main's
 * board readings, OutputData, the charts and the marker table. Dialogs the actions raise are
 * answered by button type with answer, and the returned panes are checked against the English
 * bundle. Readings and the recent list are static and shared by all tests, so forgetFiles empties
 * them before and after each test. Timed sleeps let layout settle before sizes or marker cells are
 * read.
 */
package main;

import static main.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import dataManager.OutputData;
import guiManager.markers.MarkerSeries;

import java.awt.Desktop;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Main-window jobs driven through the controller as the program joins them: Open Recent, markers
 * by frequency, New, a loaded file's check box and delete button, the theme menu and About. Open,
 * Save As, Add file and the screenshot open a native file chooser and are left out.
 */
class MainWindowJobsTest
{
    /**
     * The same bundle that openMainWindow loads, so expected texts match what the window shows.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("lang.en-US", Locale.US);

    @TempDir
    Path folder;

    /** A dual-port file whose parameters differ: S11 -11 dB, S21 -21 dB, S12 -12 dB, S22 -22 dB */
    private static final String dualPortFile = "# MHz S dB R 50\n1 -11 0 -21 0 -12 0 -22 0\n2 -11 0 -21 0 -12 0 -22 0\n3 -11 0 -21 0 -12 0 -22 0\n";

    /**
     * Replaced for each test, and null once a test has closed the window itself.
     */
    private Controller controller;

    @BeforeAll
    static void toolkit()
    {
        startToolkit();
    }

    /** Opens the main window with two readable files, one of each sweep type, and one deleted after it was listed in the recent list */
    @BeforeEach
    void openWindowWithRecentFiles() throws Exception
    {
        // Set before anything is opened, so files the program writes under its folder land in the
        // temporary directory.
        Main.programFolderPath = folder.toString();
        forgetFiles();
        // The empty file is opened while it still exists, which puts it on the recent list.
        File gone = Files.writeString(folder.resolve("gone.s1p"), "").toFile();
        OutputData.open(gone);
        OutputData.open(Files.writeString(folder.resolve("b.s2p"), dualPortFile).toFile());
        // Opened last. It has two points: 1 MHz at -3.5 dB and 45°, and 2 MHz at -6 dB and -90°.
        OutputData.open(Files.writeString(folder.resolve("a.s1p"), "!Reflection Reading\n# MHz S dB R 50\n1 -3.5 45\n2 -6 -90\n").toFile());
        // Closed so that no output file is held when the window opens.
        OutputData.close();
        // Deleted only after it was listed, so its recent entry points at a missing file.
        gone.delete();
        controller = openMainWindow();
    }

    @AfterEach
    void closeWindow() throws Exception
    {
        // A test that has closed the window itself leaves no controller
        if (controller != null)
            closeMainWindow(controller);
        forgetFiles();
    }

    /** The readings and the recent list are kept for the whole run: leave them empty to the other tests */
    private static void forgetFiles() throws Exception
    {
        Main.clearBoardReading();
        OutputData.close();
        for (File old : OutputData.getLastFiles())
            OutputData.deleteFromLastFiles(old);
    }

    private static MenuItem item(Menu menu, String text)
    {
        // Matches on the visible text, which for recent entries is the file name. Returns null
        // when nothing matches, so tests can assert that an item is gone.
        return menu.getItems().stream().filter(item -> item.getText().equals(text)).findFirst().orElse(null);
    }

    private void openRecent(String name) throws Exception
    {
        fx(() -> {
            // A missing item gives a NullPointerException here, which fx carries back to the test.
            item(controller.openRecentFileMenu, name).fire();
            return null;
        });
    }

    private List<TreeItem<MarkerSeries>> markerRows()
    {
        // Top-level rows are markers, and their children are one row per reading.
        return controller.markerListTable.getRoot().getChildren();
    }

    @Test
    void openRecentChartsTheFileAndDropsOneThatNoLongerOpens() throws Exception
    {
        openRecent("a.s1p");
        fx(() -> {
            assertEquals(0, Main.getMainBoardReadingIndex());
            assertTrue(controller.singlePortChartTab.isSelected());
            // Index 1 is the file's second point at 2 MHz, so the charts show -6 dB and -90°.
            assertEquals(-6.0, controller.dBChart.getData().get(0).getData().get(1).getYValue().doubleValue());
            assertEquals(-90.0, controller.phaseChart.getData().get(0).getData().get(1).getYValue().doubleValue());
            assertEquals(folder.resolve("a.s1p").toString(), controller.outputFileText.getText());
            assertEquals(bundle.getString("main.sweepSettings.data.saved"), controller.outputFileLabel.getText());
            return null;
        });

        // The read-error alert is dismissed with Cancel.
        DialogPane error = answer(() -> item(controller.openRecentFileMenu, "gone.s1p").fire(), ButtonType.CANCEL).get(0);
        // startsWith is used because the bundle text is followed by further detail. The full text
        // is the failure message.
        assertTrue(error.getContentText().startsWith(bundle.getString("main.file.open.readError")), error.getContentText());
        fx(() -> {
            assertNull(item(controller.openRecentFileMenu, "gone.s1p"));
            assertNotNull(item(controller.openRecentFileMenu, "a.s1p"));
            // The failed open left the single reading from a.s1p in place.
            assertEquals(1, Main.getBoardReadingAmount());
            return null;
        });
    }

    @Test
    void openingAFileOfTheOtherSweepTypeSavesTheCurrentReadingIntoItsOwnFileFirst() throws Exception
    {
        openRecent("a.s1p");
        // Cancel leaves everything as it was, the recent entry included
        answer(() -> item(controller.openRecentFileMenu, "b.s2p").fire(), ButtonType.CANCEL);
        fx(() -> {
            assertNotNull(item(controller.openRecentFileMenu, "b.s2p"));
            assertEquals(folder.resolve("a.s1p").toString(), controller.outputFileText.getText());
            // The single-port reading reports sweep mode 1, while the dual-port one further down
            // reports a negative mode.
            assertEquals(1, Main.getBoardReading(0).getSweepMode());
            return null;
        });

        // Yes answers the sweep-type prompt and OK the notice that follows. The second pane's text
        // ends with the quoted path it saved to.
        String saved = answer(() -> item(controller.openRecentFileMenu, "b.s2p").fire(), ButtonType.YES, ButtonType.OK).get(1).getContentText();
        assertTrue(saved.endsWith("'" + folder.resolve("a.s1p") + "'"), saved);
        // The chosen file is left byte for byte as written, because the current reading went into
        // its own file.
        assertEquals(dualPortFile, Files.readString(folder.resolve("b.s2p")));
        fx(() -> {
            assertTrue(Main.getBoardReading(0).getSweepMode() < 0);
            assertEquals(folder.resolve("b.s2p").toString(), controller.outputFileText.getText());
            assertEquals(bundle.getString("main.sweepSettings.data.saved"), controller.outputFileLabel.getText());
            return null;
        });

        // No opens it without saving
        answer(() -> item(controller.openRecentFileMenu, "a.s1p").fire(), ButtonType.NO);
        // No opened a.s1p without saving, and the window now names a.s1p as its output file.
        assertEquals(folder.resolve("a.s1p").toString(), fx(() -> controller.outputFileText.getText()));
    }

    @Test
    void aCancelledSaveInsideTheSweepTypePromptLeavesTheChosenFileAlone() throws Exception
    {
        openRecent("a.s1p");
        // Deleted while it is the output file, so saving into it after Yes fails.
        Files.delete(folder.resolve("a.s1p"));
        // Yes fails to save into the deleted file, and the new file's own save prompt is cancelled
        answer(() -> item(controller.openRecentFileMenu, "b.s2p").fire(), ButtonType.YES, ButtonType.CLOSE, ButtonType.CANCEL);
        assertEquals(dualPortFile, Files.readString(folder.resolve("b.s2p")));
        fx(() -> {
            assertNotNull(item(controller.openRecentFileMenu, "b.s2p"));
            assertEquals(1, Main.getBoardReading(0).getSweepMode());
            // After the cancel, no output file is held.
            assertNull(OutputData.getOutputPath());
            return null;
        });
        // The reading is still unsaved: drop it so that closing the window asks nothing
        answer(controller::newFileCalled, ButtonType.NO);
    }

    @Test
    void markersAreAddedByFrequencyListedAndDeleted() throws Exception
    {
        // With no reading loaded, adding a marker only raises this alert.
        DialogPane noData = answer(controller::addManualMarker, ButtonType.CANCEL).get(0);
        assertEquals(bundle.getString("main.markers.manualAdd.noData"), noData.getContentText());

        openRecent("a.s1p");
        fx(() -> {
            // An empty frequency is refused with the code's prompt text in the field
            controller.markerFreqInput.setText("");
            controller.addManualMarker();
            // The invalid text replaces the field's prompt text, and no marker row is added.
            assertEquals(bundle.getString("main.markers.manualAdd.invalid"), controller.markerFreqInput.getPromptText());
            assertTrue(markerRows().isEmpty());

            // The input is read in MHz: 1.5 gives a pin point of 1,500,000 Hz.
            controller.markerFreqInput.setText("1.5");
            controller.addManualMarker();
            assertEquals(1, markerRows().size());
            // The pin point keeps the typed frequency, not that of the point the marker is shown
            // on.
            assertEquals(1500000, markerRows().get(0).getValue().getMarker().getXAxisPinPoint());
            // One row per loaded reading under the marker
            assertEquals(1, markerRows().get(0).getChildren().size());
            return null;
        });
        // The marker shows on the nearest point, the last one at the plot's right edge: the chart
        // keeps the width of its view instead of growing with the marker's shape
        Thread.sleep(1000);
        fx(() -> {
            // Compared within one pixel.
            assertEquals(controller.chartScrollPane.getViewportBounds().getWidth(), controller.dBChart.getWidth(), 1.0);
            // The table shows the frequency of that point, where its values come from
            TreeTableColumn<MarkerSeries, ?> frequency = controller.markerListTable.getColumns().get(1);
            // String.format uses the default locale, so the expected decimal separator matches the
            // table's.
            assertEquals(String.format("%.2fMHz", 2.0), frequency.getCellObservableValue(markerRows().get(0)).getValue());
            // A marker on the reading's first point, at the plot's left edge
            controller.markerFreqInput.setText("1");
            controller.addManualMarker();
            return null;
        });
        Thread.sleep(1000);
        fx(() -> {
            TreeTableColumn<MarkerSeries, ?> dB = controller.markerListTable.getColumns().get(2);
            // The first marker, at 1.5, shows the -6 dB of the 2 MHz point, and the second, at 1,
            // shows the -3.5 dB of the 1 MHz point.
            assertEquals(String.format("%.3f", -6.0), dB.getCellObservableValue(markerRows().get(0).getChildren().get(0)).getValue());
            assertEquals(String.format("%.3f", -3.5), dB.getCellObservableValue(markerRows().get(1).getChildren().get(0)).getValue());
            controller.deleteAllMarkers();
            assertTrue(markerRows().isEmpty());
            // A second reading whose first point lies just above the dB axis's lower bound
            Main.addBoardReading(OutputData.readFrom(Files.writeString(folder.resolve("c.s1p"), "!Reflection Reading\n# MHz S dB R 50\n1 -29.5 3\n2 -20 60\n").toFile()), false);
            return null;
        });
        // Reopening a.s1p charts it again while c.s1p stays loaded, so the next marker gets two
        // reading rows.
        openRecent("a.s1p");
        Thread.sleep(1000);
        double rangeBarY = fx(() -> {
            controller.markerFreqInput.setText("1");
            controller.addManualMarker();
            // The range bar's scene position is recorded before the marker has been drawn.
            return controller.underChartAnchorPane.localToScene(0, 0).getY();
        });
        Thread.sleep(1000);
        // The marker's shapes on that point leave the chart its size and the range bar its place
        fx(() -> {
            assertEquals(2, markerRows().get(0).getChildren().size());
            // Compared exactly, so even a one-pixel shift fails.
            assertEquals(rangeBarY, controller.underChartAnchorPane.localToScene(0, 0).getY());
            return null;
        });
    }

    @Test
    void dualPortMarkerTableShowsEachParameterInItsColumn() throws Exception
    {
        openRecent("b.s2p");
        fx(() -> {
            controller.markerFreqInput.setText("2");
            controller.addManualMarker();
            return null;
        });
        Thread.sleep(1000);
        fx(() -> {
            TreeItem<MarkerSeries> reading = markerRows().get(0).getChildren().get(0);
            String[] dB = new String[4];
            for (int column = 0; column < 4; column++)
            {
                // After the number and frequency columns: S11, S12, S21, S22, each with dB and phase
                dB[column] = (String) controller.markerListTable.getColumns().get(2 + column).getColumns().get(0).getCellObservableValue(reading).getValue();
            }
            // The table orders S12 before S21, while the file lists S21 before S12. So -12 comes
            // before -21 here.
            assertArrayEquals(new String[] {"-11.000", "-12.000", "-21.000", "-22.000"}, dB);
            return null;
        });
    }

    @Test
    void newClearsReadingsChartsAndMarkers() throws Exception
    {
        openRecent("a.s1p");
        fx(() -> {
            controller.markerFreqInput.setText("1.5");
            controller.addManualMarker();
            // The file was just opened, so nothing is unsaved and New asks nothing
            controller.newFileCalled();
            assertEquals(0, Main.getBoardReadingAmount());
            assertTrue(controller.dBChart.getData().isEmpty());
            assertTrue(controller.phaseChart.getData().isEmpty());
            assertTrue(markerRows().isEmpty());
            // The list of loaded files is emptied along with the readings.
            assertTrue(controller.loadedFilesList.getChildren().isEmpty());
            assertEquals(bundle.getString("main.file.output.unavailable"), controller.outputFileText.getText());
            return null;
        });
    }

    @Test
    void loadedFileCheckBoxHidesItsTracesAndItsDeleteButtonRemovesIt() throws Exception
    {
        openRecent("a.s1p");
        fx(() -> {
            // Each entry holds the check box first and the delete button second.
            HBox entry = (HBox) controller.loadedFilesList.getChildren().get(0);
            ((CheckBox) entry.getChildren().get(0)).fire();
            assertFalse(controller.dBChart.getData().get(0).getNode().isVisible());
            assertFalse(controller.phaseChart.getData().get(0).getNode().isVisible());

            ((Button) entry.getChildren().get(1)).fire();
            assertEquals(0, Main.getBoardReadingAmount());
            assertTrue(controller.dBChart.getData().isEmpty());
            // The deleted reading was the main one, so the output file is let go
            assertNull(OutputData.getOutputPath());
            return null;
        });
    }

    /** The board polling threads of the main windows' controllers */
    private static Set<Thread> pollingThreads()
    {
        // Picks threads by their live stack: any frame in Controller whose method name starts with
        // lambda$initialize.
        return Thread.getAllStackTraces().entrySet().stream()
                .filter(thread -> Arrays.stream(thread.getValue()).anyMatch(frame -> frame.getClassName().equals(Controller.class.getName()) && frame.getMethodName().startsWith("lambda$initialize")))
                .map(Map.Entry::getKey).collect(Collectors.toSet());
    }

    @Test
    void aLanguageChangeHandsTheWindowToTheReloadedController() throws Exception
    {
        Stage stage = fx(() -> {
            Stage shown = (Stage) controller.root.getScene().getWindow();
            // As Main.start sets the theme and routes the window's close request
            controller.setStyleSheet(Main.class.getResource(Main.stylesheetsPath + Main.defaultStyleSheet));
            shown.setOnCloseRequest(event -> controller.applicationShutdownRoutine(event));
            return shown;
        });
        // The field is private, so reflection is used to reach the old controller's polling thread
        // before the reload replaces the controller.
        Field polling = Controller.class.getDeclaredField("boardConnectionCheckingThread");
        polling.setAccessible(true);
        Thread replaced = (Thread) polling.get(controller);
        // Taken before the reload, so the new polling thread can be found as the difference.
        Set<Thread> before = pollingThreads();
        Main.Language french = Arrays.stream(Main.getAvailableLanguages()).filter(language -> language.getLanguageLocale().equals(Locale.FRANCE)).findFirst().get();
        // Yes confirms the reload in French.
        answer(() -> controller.updateLanguage(french), ButtonType.YES);

        // The replaced controller stops polling the board, the reloaded one polls instead
        replaced.join(5000);
        assertFalse(replaced.isAlive());
        Set<Thread> reloaded = pollingThreads();
        reloaded.removeAll(before);
        assertEquals(1, reloaded.size());
        // Closing the window runs the reloaded controller's shutdown routine
        fx(() -> {
            // Calls whatever close handler the stage now holds. That handler has to belong to the
            // reloaded controller for its polling thread to end below.
            stage.getOnCloseRequest().handle(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.close();
            return null;
        });
        // The window is already closed, so the teardown skips closeMainWindow.
        controller = null;
        Thread reloadedPolling = reloaded.iterator().next();
        reloadedPolling.join(5000);
        assertFalse(reloadedPolling.isAlive());
    }

    @Test
    void defaultThemeIsAppliedAndRememberedAndAboutOpensOnIt() throws Exception
    {
        URL stylesheet = Main.class.getResource(Main.stylesheetsPath + Main.defaultStyleSheet);
        fx(() -> {
            item(controller.themeMenu, "default").fire();
            // Choosing a theme replaces the root's stylesheets with exactly one entry.
            assertEquals(List.of(stylesheet.toExternalForm()), controller.root.getStylesheets());
            // Styles are resolved now, so a stylesheet that breaks styling fails inside this test.
            controller.root.applyCss();
            return null;
        });
        // The file Main.start reads the theme back from (Main.stylesheetSaveFile)
        assertEquals(stylesheet.toExternalForm(), Files.readString(folder.resolve("defaultStylesheet.var")));

        // About reads the theme's background for its logo: it opens and closes with OK
        VBox about = (VBox) answer(controller::aboutCalled, ButtonType.OK).get(0).getContent();
        // The content's first child is the header label.
        assertEquals(bundle.getString("main.help.about.content.header"), ((Label) about.getChildren().get(0)).getText());
        // It opens too on a theme whose background is not a plain colour
        URL gradient = Files.writeString(folder.resolve("gradient.css"), ".root { -fx-background-color: linear-gradient(to bottom, white, gray); }").toUri().toURL();
        fx(() -> {
            controller.setStyleSheet(gradient);
            controller.root.applyCss();
            return null;
        });
        // The check is only that the dialog appears and closes with OK.
        answer(controller::aboutCalled, ButtonType.OK);
        fx(() -> {
            // The default theme is restored for the rest of the test.
            controller.setStyleSheet(stylesheet);
            return null;
        });

        // Where the desktop cannot browse, the site link shows the program's error alert
        assumeFalse(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        String error = answer(controller::openMrsSite, ButtonType.CANCEL).get(0).getContentText();
        assertTrue(error.startsWith(bundle.getString("main.link.open.error")), error);
    }
}
