/*
 * Helpers that let JUnit tests drive the JavaFX application thread from the test thread.
 * startToolkit must run before the others. fx hands a task to the FX thread and blocks until it
 * has a result, and answer builds on fx by polling the open windows for a dialog pane to press.
 * openMainWindow and closeMainWindow pair up around a test. The calibration, driver and board
 * helpers set up program state that lives in static fields of other classes, so it outlasts the
 * test that set it.
 */
package main;

import static org.junit.jupiter.api.Assertions.*;

import dataManager.CalibrationDataFileManager;
import dataManager.CalibrationDataReflection;
import dataManager.CalibrationDataTransmission;
import dataManager.ComplexReading;
import dataManager.ICalibrationData;
import deviceDriver.DriverLoader;
import deviceDriver.IDeviceDriver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Shared by the window tests: starts the JavaFX toolkit, runs work on its thread, answers the
 * dialogs an action shows and loads the main window as Main.start does.
 */
final class FxTestSupport
{
    /**
     * Holds only static helpers, so no instance is ever made.
     */
    private FxTestSupport()
    {
    }

    static void startToolkit()
    {
        try
        {
            // Platform.startup throws IllegalStateException when the toolkit is already running,
            // which happens from the second test class on. The catch ignores exactly that case.
            // The empty runnable is there because only the running FX thread is needed.
            Platform.startup(() -> {});
        }
        catch (IllegalStateException alreadyStarted)
        {
        }
        // Closing a test's last window must not end the toolkit for the next test
        Platform.setImplicitExit(false);
    }

    /**
     * The caller blocks until the task has run on the FX thread. A failure comes back wrapped in
     * the ExecutionException thrown by CompletableFuture.get, and a task still unfinished after 20
     * seconds ends in a TimeoutException. Calling this from the FX thread itself would queue the
     * task behind the waiting caller, so the wait would always time out.
     */
    static <T> T fx(Callable<T> task) throws Exception
    {
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try
            {
                // A failed assertion inside the task is an AssertionError, which is a Throwable
                // but not an Exception. Catching Throwable brings it back to the test thread
                // instead of losing it on the FX thread.
                result.complete(task.call());
            }
            catch (Throwable exception)
            {
                result.completeExceptionally(exception);
            }
        });
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Starts an action that shows dialogs, answers them with the given buttons in turn and returns their panes */
    static List<DialogPane> answer(Runnable action, ButtonType... buttons) throws Exception
    {
        // The action is queued, not awaited. If it shows a modal dialog and waits on it, the
        // nested event loop keeps serving the fx calls below, so the lookup can find that dialog
        // and press its button.
        Platform.runLater(action);
        List<DialogPane> panes = new ArrayList<>();
        for (ButtonType button : buttons)
        {
            DialogPane answered = null;
            // Up to 200 tries at 50 ms each gives every expected dialog about ten seconds to
            // appear before the assertion fails.
            for (int attempt = 0; answered == null && attempt < 200; attempt++)
            {
                Thread.sleep(50);
                answered = fx(() -> {
                    // Iterates over a copy of the window list, because showing and closing dialogs
                    // change the live list.
                    for (Window window : Window.getWindows().toArray(new Window[0]))
                    {
                        // lookup searches the root and its descendants by style class. A window
                        // that is not a dialog yields null or some other node, and the instanceof
                        // test skips it.
                        Node pane = window.getScene().getRoot().lookup(".dialog-pane");
                        // The dialog is picked by whether it offers the wanted button type. When
                        // several open dialogs offer it, the first one in the window list is
                        // pressed.
                        if (pane instanceof DialogPane dialog && dialog.getButtonTypes().contains(button))
                        {
                            ((Button) dialog.lookupButton(button)).fire();
                            // The pane is returned after its button is fired, so the caller can
                            // still read its content text once it has closed.
                            return dialog;
                        }
                    }
                    return null;
                });
            }
            // The failure message names the button that no dialog offered.
            assertNotNull(answered, "no dialog with " + button.getText());
            panes.add(answered);
        }
        return panes;
    }

    /** Loads the main window from its FXML with the English bundle, as Main.start does, shows it and returns its controller */
    static Controller openMainWindow() throws Exception
    {
        // Built inside fx because a Stage can only be created on the FX thread.
        return fx(() -> {
            FXMLLoader windowLoader = new FXMLLoader();
            windowLoader.setResources(ResourceBundle.getBundle("lang.en-US", Locale.US));
            Parent guiData = windowLoader.load(Main.class.getResource(Main.mainWindowFXMLPath).openStream());
            Stage stage = new Stage();
            stage.setScene(new Scene(guiData, 1600, 850));
            stage.show();
            // The controller is the one the FXML names, and FXMLLoader only provides it after load
            // has run.
            return windowLoader.getController();
        });
    }

    /** Runs the main window's shutdown routine, as its close request does, and closes it */
    static void closeMainWindow(Controller controller) throws Exception
    {
        fx(() -> {
            // The stage is reached through the controller's root node, so only the controller
            // needs to be kept between calls.
            Stage stage = (Stage) controller.root.getScene().getWindow();
            // stage.close() alone sends no close request, so an event of that type is built and
            // handed straight to the shutdown routine.
            controller.applicationShutdownRoutine(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
            stage.close();
            return null;
        });
    }

    /**
     * Saves a single-port calibration over the stand-in boards' range (1 MHz to 3 GHz) as
     * calibrations/single.cal and leaves it loaded. Its reflection standards are read through a
     * lossy cable: exactly opposite open and short readings leave its error terms at 0/0.
     */
    static File saveSinglePortCalibration() throws Exception
    {
        // The first index is the kind of standard (0 for transmission, 1 for reflection). The
        // second index is the frequency point: one point at each end of the range.
        ICalibrationData[][] calibration = new ICalibrationData[2][2];
        long[] frequencies = {1000000L, 3000000000L};
        for (int point = 0; point < 2; point++)
        {
            long frequency = frequencies[point];
            calibration[0][point] = new CalibrationDataTransmission(new ComplexReading(0, 0, frequency), new ComplexReading(1, 0, frequency));
            calibration[1][point] = new CalibrationDataReflection(new ComplexReading(0.9, 0.1, frequency), new ComplexReading(-0.8, -0.1, frequency), new ComplexReading(0.05, 0.01, frequency));
        }
        // The data is loaded into the file manager first, because saveToFile writes whatever data
        // is loaded there.
        CalibrationDataFileManager.loadCalibrationDataSinglePort(calibration);
        File saved = new File(Main.getProgramFolderPath() + Main.calibrationFolderName, "single.cal");
        CalibrationDataFileManager.saveToFile(saved.getPath(), false);
        return saved;
    }

    /**
     * Puts a stand-in for the loaded driver in its place as the program's driver. Its calls reach
     * the handler, which passes them on to the driver behind it with method.invoke(behind, arguments).
     */
    static void replaceLoadedDriver(InvocationHandler handler) throws Exception
    {
        // The field is private, so it is reached by reflection. It is static, which is why set is
        // given null as the owner.
        Field loaded = DriverLoader.class.getDeclaredField("loadedDeviceDriver");
        loaded.setAccessible(true);
        // The proxy implements only IDeviceDriver, and every call made through that interface goes
        // to the handler.
        loaded.set(null, Proxy.newProxyInstance(IDeviceDriver.class.getClassLoader(), new Class<?>[] {IDeviceDriver.class}, handler));
    }

    /** Starts the stand-in network board (stubs/board) on its default port and waits until it listens */
    static Process startNetworkBoard() throws Exception
    {
        // Starts the same java executable that runs the tests, using the launcher's
        // single-source-file mode. Error output is merged into standard output so that a single
        // stream can be read.
        Process board = new ProcessBuilder(ProcessHandle.current().info().command().get(), "stubs/board/StandInNetworkBoard.java")
                .redirectErrorStream(true).start();
        // The board prints one line once it listens
        new BufferedReader(new InputStreamReader(board.getInputStream())).readLine();
        // The caller owns the process and has to destroy it.
        return board;
    }
}
