package main;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.MenuButton;
import javafx.scene.control.SeparatorMenuItem;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Start job: the main window loads from its FXML with the English bundle, as Main.start does, and
 * the chart managers find the structure they index.
 */
class MainWindowTest
{
    @TempDir
    Path folder;

    @Test
    void mainWindowLoadsAndItsChartControlsWork() throws Throwable
    {
        Main.programFolderPath = folder.toString();
        try
        {
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
        AtomicReference<Throwable> failure = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        Platform.runLater(() -> {
            try
            {
                FXMLLoader windowLoader = new FXMLLoader();
                windowLoader.setResources(ResourceBundle.getBundle("lang.en-US", Locale.US));
                Parent guiData = windowLoader.load(Main.class.getResource("/GUI/Main Window.fxml").openStream());
                Controller controller = windowLoader.getController();
                Stage stage = new Stage();
                stage.setScene(new Scene(guiData, 1600, 850));
                stage.show();
                guiData.applyCss();
                guiData.layout();

                // Items the chart managers index: auto, separator, three presets; auto and main reading range.
                for (MenuButton menu : new MenuButton[] { controller.dBRangeMenu, controller.phaseRangeMenu, controller.DPdBRangeMenu, controller.DPphaseRangeMenu })
                {
                    assertEquals(5, menu.getItems().size());
                    assertInstanceOf(SeparatorMenuItem.class, menu.getItems().get(1));
                    assertNotNull(menu.getItems().get(4).getOnAction());
                }
                assertNotNull(controller.frequencyRangeMenu.getItems().get(1).getOnAction());
                assertNotNull(controller.DPfrequencyRangeMenu.getItems().get(1).getOnAction());
                controller.dBRangeMenu.getItems().get(3).fire();
                assertEquals(-30.0, ((NumberAxis) controller.dBChart.getYAxis()).getLowerBound());
                assertEquals("-30.0", controller.dBStartInput.getText());

                // The cursor-detect button covers the frequency axis, so a mouse X on it is an X on the axis.
                assertSame(controller.phaseChart, controller.markerCursorDetect.getUserData());
                for (NumberAxis axis : new NumberAxis[] { (NumberAxis) controller.dBChart.getXAxis(), (NumberAxis) controller.phaseChart.getXAxis() })
                {
                    Bounds axisBounds = axis.localToScene(axis.getLayoutBounds());
                    Bounds detectBounds = controller.markerCursorDetect.localToScene(controller.markerCursorDetect.getLayoutBounds());
                    assertEquals(axisBounds.getMinX(), detectBounds.getMinX(), 1.0);
                    assertEquals(axisBounds.getWidth(), detectBounds.getWidth(), 1.0);
                }

                controller.applicationShutdownRoutine(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
                stage.close();
            }
            catch (Throwable exception)
            {
                failure.set(exception);
            }
            done.countDown();
        });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        if (failure.get() != null)
            throw failure.get();
    }
}
