/*
 * Loads the main window in a temporary program folder, then on the JavaFX thread checks three
 * things. Each range menu must hold the items the chart managers index by position. A preset must
 * move both its axis and its input field. The cursor-detect button must lie over both charts'
 * frequency axes. The toolkit is started before the window opens, and the window is closed at the
 * end.
 */
package main;

import static main.FxTestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import javafx.geometry.Bounds;
import javafx.scene.chart.NumberAxis;
import javafx.scene.control.MenuButton;
import javafx.scene.control.SeparatorMenuItem;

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
    void mainWindowLoadsAndItsChartControlsWork() throws Exception
    {
        // Set before the window opens, so anything the window writes lands in the temporary
        // folder.
        Main.programFolderPath = folder.toString();
        startToolkit();
        Controller controller = openMainWindow();
        fx(() -> {
            // CSS and layout are forced first, because the bounds compared below are only valid
            // after a layout pass.
            controller.root.applyCss();
            controller.root.layout();

            // Items the chart managers index: auto, separator, three presets; auto and main reading range.
            for (MenuButton menu : new MenuButton[] { controller.dBRangeMenu, controller.phaseRangeMenu, controller.DPdBRangeMenu, controller.DPphaseRangeMenu })
            {
                assertEquals(5, menu.getItems().size());
                assertInstanceOf(SeparatorMenuItem.class, menu.getItems().get(1));
                assertNotNull(menu.getItems().get(4).getOnAction());
            }
            assertNotNull(controller.frequencyRangeMenu.getItems().get(1).getOnAction());
            assertNotNull(controller.DPfrequencyRangeMenu.getItems().get(1).getOnAction());
            // Index 3 is the second preset; firing it must set both the y-axis lower bound and the
            // start field's text.
            controller.dBRangeMenu.getItems().get(3).fire();
            assertEquals(-30.0, ((NumberAxis) controller.dBChart.getYAxis()).getLowerBound());
            assertEquals("-30.0", controller.dBStartInput.getText());

            // The cursor-detect button covers the frequency axis, so a mouse X on it is an X on the axis.
            assertSame(controller.phaseChart, controller.markerCursorDetect.getUserData());
            for (NumberAxis axis : new NumberAxis[] { (NumberAxis) controller.dBChart.getXAxis(), (NumberAxis) controller.phaseChart.getXAxis() })
            {
                Bounds axisBounds = axis.localToScene(axis.getLayoutBounds());
                Bounds detectBounds = controller.markerCursorDetect.localToScene(controller.markerCursorDetect.getLayoutBounds());
                // The comparison is in scene coordinates with a one-pixel tolerance, and it is
                // made for the dB chart's axis and the phase chart's axis alike.
                assertEquals(axisBounds.getMinX(), detectBounds.getMinX(), 1.0);
                assertEquals(axisBounds.getWidth(), detectBounds.getWidth(), 1.0);
            }

            return null;
        });
        closeMainWindow(controller);
    }
}
