package main;

import dataManager.BoardReading;
import dataManager.CalibrationDataFileManager;
import dataManager.OutputData;

import deviceDriver.DriverLoader;

import exceptions.DriverException;
import exceptions.FileException;
import exceptions.NoCalibrationDataException;

import guiManager.BoardManagerController;
import guiManager.BoardSettings;
import guiManager.CalibrationFileSelector;
import guiManager.CalibrationManagerController;
import guiManager.DriverDeletionController;
import guiManager.GeneratorController;
import guiManager.MarkerList;
import guiManager.chartManagement.DualPortChartMgr;
import guiManager.chartManagement.IChartManager;
import guiManager.chartManagement.SinglePortChartMgr;
import guiManager.markers.ChartMarkerManager;
import guiManager.markers.IChartMarker;
import guiManager.markers.MarkerSeries;
import guiManager.markers.MarkerSeriesTitle;

import java.awt.Desktop;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.TextFlow;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import javax.imageio.ImageIO;

/**
 * <b>Java class used as support for JavaFX</b><br>
 * This class is used as a support for the FXML file for the main window of the
 * program, and handles its functions.
 * 
 */
public class Controller implements Initializable {
	/**
	 * Static so that at most one of each window exists, even across controllers created by a
	 * language reload. Null means the window is closed.
	 */
	private static Stage boardManagerWindow = null;
	private static Stage calibrationManagerWindow = null;
	private static Stage generatorWindow = null;
	private static Stage boardSettingsWindow = null;
	private Thread sweepThread = null;
	/**
	 * Static so that the unsaved state survives the language reload, which creates a new
	 * controller.
	 */
	private static boolean readingNotSaved = false;

	private IChartManager[] chartManagers;
	/**
	 * This outer list is shared with the chart managers and only ever holds the current selectors
	 * at index 0.
	 */
	private ArrayList<ArrayList<CheckBox>> loadedFileSelectors = new ArrayList<>();
	public static final Color defaultdBColor = Color.BLUE;
	public static final Color defaultPhaseColor = Color.RED;
	/**
	 * -1 means no marker is being moved. The marker number and its starting frequency are set
	 * together when a move begins.
	 */
	private int movingMarker = -1;
	private long oldMovingMarkerFrequency = -1;
	private Thread boardConnectionCheckingThread;
	private boolean continuousSweepFlag = false;
	/**
	 * Last sweep progress handed to the progress bar.
	 */
	private double shownProgress = -1;
	private boolean boardCommunicating = false;
	private File lastOpenedFolder = null;
	private ResourceBundle languageBundle;
	/**
	 * Static so that the static showAlert and newly opened windows use the current theme.
	 */
	private static URL loadedStylesheet;
	private MarkerList markerList;

	@Override
	/**
	 * Method called by the JavaFX loader soon after the loading has been completed
	 */
	public void initialize(URL location, ResourceBundle resources) {
		languageBundle = resources;
		sampleModeChoice.getItems().addAll(Main.sweepModes);
		startFrequencyMultiplicatorChoice.getItems().setAll(Main.frequencyMultiplicators);
		stopFrequencyMultiplicatorChoice.getItems().setAll(Main.frequencyMultiplicators);
		freqRangeStartMultiplicator.getItems().setAll(Main.frequencyMultiplicators);
		freqRangeStopMultiplicator.getItems().setAll(Main.frequencyMultiplicators);
		markerFreqMultiplicator.getItems().setAll(Main.frequencyMultiplicators);
		freqStartDPMultiplicator.getItems().setAll(Main.frequencyMultiplicators);
		freqStopDPMultiplicator.getItems().setAll(Main.frequencyMultiplicators);

		freqRangeStartMultiplicator.getItems().add(languageBundle.getString("main.chart.freqRange.useMarker"));
		freqRangeStopMultiplicator.getItems().add(languageBundle.getString("main.chart.freqRange.useMarker"));
		freqStartDPMultiplicator.getItems().add(languageBundle.getString("main.chart.freqRange.useMarker"));
		freqStopDPMultiplicator.getItems().add(languageBundle.getString("main.chart.freqRange.useMarker"));

		// listener to signal when user presses ESC to stop moving a marker
		root.sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene != null) {
				newScene.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
					if (event.getCode() == KeyCode.ESCAPE) {
						// ESC puts the marker back at the frequency saved when its move began.
						// Both sentinels are reset so that the next mouse move no longer drags it.
						if (movingMarker >= 0 || oldMovingMarkerFrequency >= 0) {
							IChartMarker movingMarkerObj = markerList.getByMarkerNumber(movingMarker);
							if (movingMarkerObj != null)
								movingMarkerObj.updateMarker(oldMovingMarkerFrequency);
						}
						movingMarker = -1;
						oldMovingMarkerFrequency = -1;
						event.consume();
					}
				});
			}
		});

		initialiseChartManagers();
		initLanguageSelector();
		// Each cursor-detect button carries the chart whose X axis converts mouse position to
		// frequency in updateCursorMarker.
		markerCursorDetect.setUserData(phaseChart);
		S11CursorDetect.setUserData(S11phaseChart);
		S12CursorDetect.setUserData(S12phaseChart);
		S21CursorDetect.setUserData(S21phaseChart);
		S22CursorDetect.setUserData(S22phaseChart);
		prepareMarkerList();
		underChartScrollPane.viewportBoundsProperty().addListener((obs, oldBounds, newBounds) -> {
			// Example: a pane 56 px high with a 40 px viewport means a 16 px scrollbar, so the
			// pref height becomes 56. The 40 px content keeps its height when a horizontal
			// scrollbar appears.
			double scrollbarHeight = underChartScrollPane.getHeight() - newBounds.getHeight();
			underChartAnchorPane.setPrefHeight(40 + scrollbarHeight);
		});
		updateDriverImage();
		updateBoardTextBoxInfo();
		if (CalibrationDataFileManager.isCalibrationLoadedSinglePort()) {
			calibrationPathSinglePortText.setText(CalibrationDataFileManager.getCalibrationDataFileNameSinglePort());
		}
		if (CalibrationDataFileManager.isCalibrationLoadedDualPort()) {
			calibrationPathDualPortText.setText(CalibrationDataFileManager.getCalibrationDataFileNameDualPort());
		}
		try {
			// The saved limits are in Hz, and dividing by 1e6 shows them in MHz to match the units
			// selected below. On a driver error the fields keep their FXML values.
			startFrequencyInput.setText(String.valueOf(BoardSettings.getSavedSettings().getMinFreq() / 1e6));
			stopFrequencyInput.setText(String.valueOf(BoardSettings.getSavedSettings().getMaxFreq() / 1e6));
		} catch (DriverException ignored) {
		}
		startFrequencyMultiplicatorChoice.setValue("MHz");
		stopFrequencyMultiplicatorChoice.setValue("MHz");
		markerFreqMultiplicator.setValue("MHz");
		sampleAmountInput.setText("1000");
		sampleModeChoice.getSelectionModel().select(1);
		updatePortOperatingMode();
		updateRecentFilesMenu();
		updateThemeList();
		// Polls the board once a second off the FX thread. The loop ends only when interrupted,
		// which the shutdown routine does.
		boardConnectionCheckingThread = new Thread(() -> {
			while (true) {
				checkBoardConnection();
				try {
					Thread.sleep(Main.boardCheckWaitTime);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		boardConnectionCheckingThread.start();
	}

	private void initialiseChartManagers() {
		chartManagers = new IChartManager[2];
		// Index 0 handles the single-port charts and index 1 the dual-port ones.
		// updateCursorMarker relies on this order.
		chartManagers[0] = new SinglePortChartMgr(dBChart, phaseChart, markerPane, dBShowButton, phaseShowButton, loadedFileSelectors, dBStartInput,
				dBStopInput, phaseStartInput, phaseStopInput, freqRangeStartInput, freqRangeStartMultiplicator, freqRangeStopInput,
				freqRangeStopMultiplicator, showCursorMarkerCheck, dBRangeMenu, phaseRangeMenu, frequencyRangeMenu, SPmarkerAddMenu);
		chartManagers[1] = new DualPortChartMgr(S11dBChart, S11phaseChart, S12dBChart, S12phaseChart, S21dBChart, S21phaseChart, S22dBChart,
				S22phaseChart, S11dBShowButton, S11phaseShowButton, S12dBShowButton, S12phaseShowButton, S21dBShowButton, S21phaseShowButton,
				S22dBShowButton, S22phaseShowButton, S11markerPane, S12markerPane, S21markerPane, S22markerPane, showCursorMarkerDPCheck,
				dBStartDPInput, dBStopDPInput, phaseStartDPInput, phaseStopDPInput, freqStartDPInput, freqStopDPInput, freqStartDPMultiplicator,
				freqStopDPMultiplicator, DPdBRangeMenu, DPphaseRangeMenu, DPfrequencyRangeMenu, loadedFileSelectors, S11markerAddMenu, S12markerAddMenu,
				S21markerAddMenu, S22markerAddMenu);
	}

	private void initLanguageSelector() {
		languageSelector.getItems().clear();
		// Flag images are 7 px shorter than the selector.
		double imageHeight = languageSelector.getPrefHeight() - 7;

		// custom choice box factory to add flag images to each displayed language
		languageSelector.setCellFactory(lv -> new ListCell<>() {
		@Override
			protected void updateItem(Main.Language item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setGraphic(null);
				} else {
					ImageView flag;
					try {
						flag = new ImageView(new Image(item.getFlagImageFile().toURI().toString(), 0, imageHeight, true, true));
					} catch (URISyntaxException | NullPointerException e) {
						flag = new ImageView(); // if there is no flag or it can't load it creates an empty image
					}
					Label name = new Label(item.getLanguageLocale().getDisplayLanguage());
					name.setAlignment(Pos.CENTER);
					name.setMaxHeight(Double.MAX_VALUE);
					name.setMaxWidth(Double.MAX_VALUE);
					name.setTextFill(Color.BLACK);
					HBox choiceBoxItem = new HBox(flag, name);
					choiceBoxItem.setUserData(item.getResource());
					choiceBoxItem.setSpacing(10.0);
					HBox.setHgrow(name, Priority.ALWAYS);
					setGraphic(choiceBoxItem);
				}
				setText(null);
			}
		});
		// The button cell comes from the same factory, so the chosen language also shows its flag
		// and name.
		languageSelector.setButtonCell(languageSelector.getCellFactory().call(null)); // keep the same style of the drop-down list once a language is chosen
		Main.Language[] languages = Main.getAvailableLanguages();
		for (Main.Language current : languages) {
			languageSelector.getItems().add(current);
			// The current language is preselected by matching base bundle names. This happens
			// before the listener is attached, so the initial setValue never triggers
			// updateLanguage.
			if (languageBundle.getBaseBundleName().equals(current.getResource().getBaseBundleName()))
				languageSelector.setValue(current);
		}
		// The user data is a guard that is true only while the old value is being restored. It
		// stops that programmatic change from prompting the user again.
		languageSelector.setUserData(false);
		languageSelector.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			if (languageSelector.getUserData().equals(true)) // do nothing if value changes due to the user canceling language update
				return;
			if (!updateLanguage(newVal)) { // if update is canceled, manually reset the selected choice box option to the last displayed one
				languageSelector.setUserData(true);
				languageSelector.setValue(oldVal);
				languageSelector.setUserData(false);
			}
		});
	}

	/**
	 * Manages changing the language of the GUI by reloading the FXML with another resource bundle. If the user decides to change language, all
	 * loaded data is cleared as the window is reloaded.
	 * 
	 * @param newLang The new language to use
	 * @return Whether the new language was applied or was canceled by the user
	 */
	public boolean updateLanguage(Main.Language newLang) {
		// The warning text comes from the new language's bundle, so the user reads it in the
		// language being chosen.
		Optional<ButtonType> result = showAlert(AlertType.WARNING, newLang.getResource().getString("main.language.update.warning"), ButtonType.YES, ButtonType.NO);
		if (!result.isEmpty() && result.get().equals(ButtonType.YES)) {
			try {
				URL fxmlFile = getClass().getResource(Main.mainWindowFXMLPath);
				if (fxmlFile == null)
					throw new IOException("Main window .fxml file doesn't exist");
				FXMLLoader windowLoader = new FXMLLoader();
				windowLoader.setResources(newLang.getResource());
				Parent guiData = windowLoader.load(fxmlFile.openStream());
				((Controller) windowLoader.getController()).setStyleSheet(loadedStylesheet);
				Stage stage = (Stage) runSweepButton.getScene().getWindow();
				stage.getScene().setRoot(guiData);
				// The reloaded window's controller takes over the close request and the board
				// polling, and this one's polling thread ends.
				stage.setOnCloseRequest(event -> ((Controller) windowLoader.getController()).applicationShutdownRoutine(event));
				boardConnectionCheckingThread.interrupt();
				Main.updateLanguageSaveFile(newLang.getLanguageLocale());
				// Readings, markers and the output file are cleared after the swap and are not
				// carried over to the reloaded window.
				clearAllData();
			} catch (IOException e) {
				showAlert(AlertType.ERROR, languageBundle.getString("main.language.update.error") + "\n" + languageBundle.getString("error.detail") + "\n" + e.toString());
			}
			// Also reached when the reload threw, so the method returns true whenever the user
			// confirmed.
			languageBundle = newLang.getResource();
			return true;
		}
		return false;
	}

	/**
	 * Periodically checks if the board connected to the system is communicating with the software, and updates the connection indicator and the
	 * battery voltage shown.
	 */
	private synchronized void checkBoardConnection() {
		String firmwareVersion = null;
		try {
			firmwareVersion = DriverLoader.driver().getFirmwareVersion();
		} catch (Exception ignored) {
		}
		String boardBatteryVoltageText = null;
		try {
			double voltage = DriverLoader.driver().getBatteryVoltage();
			// A negative voltage is how the driver reports that there is no battery.
			if (voltage < 0)
				boardBatteryVoltageText = languageBundle.getString("main.boardSettings.battery.noBattery");
			else
				boardBatteryVoltageText = String.format("%.4f V", voltage);
		} catch (Exception e) {
			boardBatteryVoltageText = languageBundle.getString("main.boardSettings.battery.batteryErr");
		}
		// Any exception, or an empty firmware string, counts as disconnected. boardCommunicating
		// gates sweeps and the generator stop.
		boolean result = firmwareVersion != null && !firmwareVersion.isEmpty();
		boardCommunicating = result;
		String boardIndicatorStyle = result ? "-fx-color: green;" : "-fx-color: red;";
		String tooltipText = result ? languageBundle.getString("main.boardSettings.boardConnection.connected") : languageBundle.getString("main.boardSettings.boardConnection.disconnected");
		// Copied into an effectively final local so the runLater lambda can capture it.
		String boardBatteryVoltageFinal = boardBatteryVoltageText;
		Platform.runLater(() -> {
			boardConnectedIndicator.setStyle(boardIndicatorStyle);
			boardConnectionToolTip.setText(tooltipText);
			boardVoltageText.setText(boardBatteryVoltageFinal);
		});

	}

	/* FXML method associations */
	@FXML
	public VBox root;
	@FXML
	public Menu openRecentFileMenu;
	@FXML
	public Menu themeMenu;
	@FXML
	public ScrollPane chartScrollPane;
	@FXML
	public ComboBox<Main.Language> languageSelector;
	@FXML
	public TextField startFrequencyInput;
	@FXML
	public ChoiceBox<String> startFrequencyMultiplicatorChoice;
	@FXML
	public Tooltip startFrequencyTooltip;
	@FXML
	public TextField stopFrequencyInput;
	@FXML
	public ChoiceBox<String> stopFrequencyMultiplicatorChoice;
	@FXML
	public Tooltip stopFrequencyTooltip;
	@FXML
	public TextField sampleAmountInput;
	@FXML
	public ChoiceBox<String> sampleModeChoice;
	@FXML
	public Button continuousSweepButton;
	@FXML
	public Button runSweepButton;
	@FXML
	public ProgressBar sweepProgressBar;
	@FXML
	public Button sweepCancelButton;
	@FXML
	public Label sweepTimeElapsedLabel;
	@FXML
	public Button forceStopSweepButton;
	@FXML
	public TextField calibrationPathSinglePortText;
	@FXML
	public TextField calibrationPathDualPortText;
	@FXML
	public TextField outputFileText;
	@FXML
	public Label outputFileLabel;
	@FXML
	public ImageView boardImage;
	@FXML
	public TextField boardVoltageText;
	@FXML
	public TextField driverNameText;
	@FXML
	public TextField boardPortText;
	@FXML
	public RadioButton boardConnectedIndicator;
	@FXML
	public Tooltip boardConnectionToolTip;
	@FXML
	public TextField markerFreqInput;
	@FXML
	public ChoiceBox<String> markerFreqMultiplicator;
	@FXML
	public TreeTableView<MarkerSeries> markerListTable;
	@FXML
	public CheckBox showCursorMarkerCheck;
	@FXML
	public Tab singlePortChartTab;
	@FXML
	public Tab dualPortChartTab;
	@FXML
	public XYChart<Number, Number> dBChart;
	@FXML
	public XYChart<Number, Number> phaseChart;
	@FXML
	public AnchorPane markerPane;
	@FXML
	public Button markerCursorDetect;
	@FXML
	public ImageView logoImage;
	@FXML
	public ImageView logoImageDualPort;
	@FXML
	public ContextMenu SPmarkerAddMenu;
	@FXML
	public ContextMenu S11markerAddMenu;
	@FXML
	public ContextMenu S12markerAddMenu;
	@FXML
	public ContextMenu S21markerAddMenu;
	@FXML
	public ContextMenu S22markerAddMenu;
	@FXML
	public VBox loadedFilesList;
	@FXML
	public RadioButton dBShowButton;
	@FXML
	public RadioButton phaseShowButton;
	@FXML
	public TextField dBStartInput;
	@FXML
	public TextField dBStopInput;
	@FXML
	public TextField freqRangeStartInput;
	@FXML
	public ChoiceBox<String> freqRangeStartMultiplicator;
	@FXML
	public TextField freqRangeStopInput;
	@FXML
	public ChoiceBox<String> freqRangeStopMultiplicator;
	@FXML
	public TextField phaseStartInput;
	@FXML
	public TextField phaseStopInput;
	@FXML
	public MenuButton dBRangeMenu;
	@FXML
	public MenuButton phaseRangeMenu;
	@FXML
	public MenuButton frequencyRangeMenu;
	@FXML
	public AnchorPane underChartAnchorPane;
	@FXML
	public ScrollPane underChartScrollPane;
	@FXML
	public XYChart<Number, Number> S11dBChart;
	@FXML
	public XYChart<Number, Number> S11phaseChart;
	@FXML
	public XYChart<Number, Number> S12dBChart;
	@FXML
	public XYChart<Number, Number> S12phaseChart;
	@FXML
	public XYChart<Number, Number> S21dBChart;
	@FXML
	public XYChart<Number, Number> S21phaseChart;
	@FXML
	public XYChart<Number, Number> S22dBChart;
	@FXML
	public XYChart<Number, Number> S22phaseChart;
	@FXML
	public RadioButton S11dBShowButton;
	@FXML
	public RadioButton S11phaseShowButton;
	@FXML
	public RadioButton S12dBShowButton;
	@FXML
	public RadioButton S12phaseShowButton;
	@FXML
	public RadioButton S21dBShowButton;
	@FXML
	public RadioButton S21phaseShowButton;
	@FXML
	public RadioButton S22dBShowButton;
	@FXML
	public RadioButton S22phaseShowButton;
	@FXML
	public TextField dBStartDPInput;
	@FXML
	public TextField dBStopDPInput;
	@FXML
	public TextField freqStartDPInput;
	@FXML
	public ChoiceBox<String> freqStartDPMultiplicator;
	@FXML
	public TextField freqStopDPInput;
	@FXML
	public ChoiceBox<String> freqStopDPMultiplicator;
	@FXML
	public TextField phaseStartDPInput;
	@FXML
	public TextField phaseStopDPInput;
	@FXML
	public MenuButton DPdBRangeMenu;
	@FXML
	public MenuButton DPphaseRangeMenu;
	@FXML
	public MenuButton DPfrequencyRangeMenu;
	@FXML
	public CheckBox showCursorMarkerDPCheck;
	@FXML
	public AnchorPane S11markerPane;
	@FXML
	public Button S11CursorDetect;
	@FXML
	public Button markerCursorDetectS11;
	@FXML
	public AnchorPane S12markerPane;
	@FXML
	public Button S12CursorDetect;
	@FXML
	public Button markerCursorDetectS12;
	@FXML
	public AnchorPane S21markerPane;
	@FXML
	public Button S21CursorDetect;
	@FXML
	public Button markerCursorDetectS21;
	@FXML
	public AnchorPane S22markerPane;
	@FXML
	public Button S22CursorDetect;
	@FXML
	public Button markerCursorDetectS22;

	/**
	 * Shows an alert to the user with specified parameters.
	 * 
	 * @param type      Type of the Alert to show
	 * @param message   String to show
	 */
	public static Optional<ButtonType> showAlert(AlertType type, String message, ButtonType... buttons) {
		Alert alert = new Alert(type, message, buttons);
		// The default stylesheets are removed and the theme is added, so alerts match the main
		// window.
		alert.getDialogPane().getStylesheets().clear();
		if (loadedStylesheet != null)
			alert.getDialogPane().getStylesheets().add(loadedStylesheet.toExternalForm());
		InputStream iconImage = Main.class.getResourceAsStream(Main.iconImagePath);
		if (iconImage != null) {
			Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
			stage.getIcons().add(new javafx.scene.image.Image(iconImage));
		}
		// showAndWait blocks and must run on the FX thread, which is why background threads post
		// alerts with runLater. The Optional is empty when the dialog is closed without a button.
		return alert.showAndWait();
	}

	/**
	 * Handler method for when new file is selected in the file menu.
	 * 
	 */
	public void newFileCalled() {
		if (!promptFileSave())
			return;
		clearAllData();
	}

	/**
	 * Removes all data from memory, including all readings and shown data from charts
	 */
	private void clearAllData() {
		Main.clearBoardReading();
		updateLoadedFileSelectors();
		OutputData.close();
		updateChart();
		updateOutputFileText();
		updateReadingNotSavedFlag(false);
		deleteAllMarkers();
	}

	/**
	 * Handler method for when file is opened from the device in the file menu.
	 * 
	 */
	public void openFileCalled() {
		File openFile = chooseFile(languageBundle.getString("main.file.open.promptTitle"),
				new ExtensionFilter(languageBundle.getString("main.file.touchstone.name"), "*.s1p", "*.s2p"), Main.getProgramFolderPath() + Main.savesFolderName);
		if (openFile == null)
			return;
		loadFileReading(openFile);
	}

	/**
	 * Loads the specified file's data and loads it into the program
	 * 
	 * @param reading File data reading to load in the program
	 * @return The operation's outcome
	 */
	private int loadFileReading(File reading) {
		// The save prompt comes first. The method returns 0 on success or when the user cancels
		// a prompt and -1 on any failure; the recent-files menu drops an entry on -1.
		if (!promptFileSave())
			return 0;
		if (reading == null)
			return 0;
		BoardReading fileContents;
		try {
			fileContents = OutputData.readFrom(reading);
		} catch (IOException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.file.open.readError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CANCEL);
			return -1;
		}
		try {
			checkSweepType(fileContents.getSweepMode());
		} catch (Exception e) {
			return 0;
		}
		try {
			// Opening makes this file the target of later saves, once the sweep-type prompt has
			// saved or cleared the current reading. addFile reads a file without doing this.
			OutputData.open(reading);
		} catch (IOException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.file.open.openError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CANCEL);
			return -1;
		}
		try {
			// Passes true here; addFile passes false for a reading that is not tied to the output
			// file.
			Main.addBoardReading(fileContents, true);
		} catch (IllegalArgumentException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.file.open.readingError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CANCEL);
			return -1;
		}
		updateLoadedFileSelectors();
		updateReadingNotSavedFlag(false);
		updateChart();
		updateOutputFileText();
		updateRecentFilesMenu();
		return 0;
	}

	/**
	 * Handler method for when file is saved into the device in the file menu.
	 * 
	 * @return True if file was saved, false otherwise
	 */
	public boolean saveFileCalled() {
		// A negative index means there is no main reading to save.
		if (Main.getMainBoardReadingIndex() < 0) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.file.save.noDataErr"), ButtonType.OK);
			return false;
		}
		if (OutputData.getOutputPath() == null) {
			return saveFileAsCalled();
		}
		try {
			OutputData.save(Main.getBoardReading(Main.getMainBoardReadingIndex()));
		} catch (FileException exception) {
			// A FileException means the output file is no longer usable. Closing it sends the next
			// save to Save As, and the reading is flagged as unsaved.
			showAlert(AlertType.WARNING, languageBundle.getString("main.file.save.notAvailErr") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(),
					ButtonType.CLOSE);
			OutputData.close();
			updateReadingNotSavedFlag(true);
			updateOutputFileText();
			return false;
		} catch (IOException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.file.save.writeErr") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CANCEL);
			return false;
		}
		updateLoadedFileSelectors();
		updateReadingNotSavedFlag(false);
		updateOutputFileText();
		showAlert(AlertType.CONFIRMATION, languageBundle.getString("main.file.save.success") + " '" + OutputData.getOutputPath() + "'", ButtonType.OK);
		return true;
	}

	/**
	 * Handler method for when file is saved as a different file into the device in the file menu.
	 * 
	 * @return True if file was saved, false otherwise
	 */
	public boolean saveFileAsCalled() {
		if (Main.getMainBoardReadingIndex() < 0) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.file.save.noDataErr"), ButtonType.OK);
			return false;
		}
		FileChooser fileSelector = new FileChooser();
		fileSelector.setTitle(languageBundle.getString("main.file.saveAs.promptTitle"));
		fileSelector.setInitialDirectory(new File(Main.getProgramFolderPath() + Main.savesFolderName));
		fileSelector.setInitialFileName("output");
		String supportedExtension;
		// A negative sweep mode marks a two-port reading, which is stored as .s2p; every other
		// mode is stored as .s1p.
		int sweepMode = Main.getBoardReading(Main.getMainBoardReadingIndex()).getSweepMode();
		if (sweepMode < 0)
			supportedExtension = ".s2p";
		else
			supportedExtension = ".s1p";
		fileSelector.getExtensionFilters().add(new ExtensionFilter(languageBundle.getString("main.file.touchstone.name"), "*" + supportedExtension));
		File outputFile = fileSelector.showSaveDialog(runSweepButton.getScene().getWindow());
		if (outputFile == null) {
			return false;
		}
		// The extension is appended when missing, so "output" becomes "output.s1p".
		if (!outputFile.getName().endsWith(supportedExtension)) {
			outputFile = new File(outputFile.getAbsolutePath() + supportedExtension);
		}
		try {
			OutputData.saveAs(outputFile, Main.getBoardReading(Main.getMainBoardReadingIndex()));
		} catch (IOException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.file.save.writeErr") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CANCEL);
			return false;
		}
		updateLoadedFileSelectors();
		updateReadingNotSavedFlag(false);
		updateOutputFileText();
		updateRecentFilesMenu();
		showAlert(AlertType.CONFIRMATION, languageBundle.getString("main.file.save.success") + " '" + OutputData.getOutputPath() + "'", ButtonType.OK);
		return true;
	}

	/**
	 * Updates the top bar that shows where the current reading is being saved.
	 */
	private void updateOutputFileText() {
		String outputPath = OutputData.getOutputPath();
		if (outputPath == null)
			outputFileText.setText(languageBundle.getString("main.file.output.unavailable"));
		else
			outputFileText.setText(outputPath);
	}

	/**
	 * Updates the file menu list of recently opened files.
	 */
	private void updateRecentFilesMenu() {
		File[] latestFiles = OutputData.getLastFiles();
		openRecentFileMenu.getItems().clear();
		for (File currentFile : latestFiles) {
			if (currentFile == null) {
				continue;
			}
			MenuItem currentMenuItem = new MenuItem(currentFile.getName());
			currentMenuItem.setOnAction(event -> {
				int outcome = loadFileReading(currentFile);
				if (outcome < 0) {
					try {
						OutputData.deleteFromLastFiles(currentFile);
					} catch (IOException exception) {
						Platform.runLater(() -> showAlert(AlertType.ERROR,
								languageBundle.getString("main.file.recent.lastEntryDeleteErr") + "\n" + languageBundle.getString("error.detail") + ":\n" + exception.toString(),
								ButtonType.OK));
						return;
					}
					updateRecentFilesMenu();
				}
			});
			openRecentFileMenu.getItems().add(currentMenuItem);
		}
	}

	/**
	 * Updates the list of possible themes to switch to in the GUI based on a folder's contents.
	 */
	private void updateThemeList() {
		URL themesDir = getClass().getResource(Main.stylesheetsPath);
		if (themesDir == null) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.file.theme.folder.notFound"), ButtonType.CLOSE);
			return;
		}
		themeMenu.getItems().clear();
		String[] stylesheets;
		try {
			stylesheets = Main.listFolder(themesDir, name -> {
				return name.endsWith(".css");
			});
		} catch (IOException | URISyntaxException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.file.theme.list.error") + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
			return;
		}
		for (String current : stylesheets) {
			// The last extension is stripped for display, so "dark.css" becomes "dark". The
			// character class excludes path separators and line breaks, so only a trailing
			// extension matches.
			MenuItem themeMenuItem = new MenuItem(current.replaceAll("\\.[^.\\\\/:*?\"<>|\\r\\n]+$", ""));
			themeMenuItem.setOnAction(event -> {
				try {
					URL newStylesheet = getClass().getResource(Main.stylesheetsPath + "/" + current);
					if (newStylesheet == null)
						throw new FileNotFoundException("Could not find stylesheet " + current);
					setStyleSheet(newStylesheet);
				} catch (FileNotFoundException | IllegalArgumentException stylesheetException) {
					showAlert(AlertType.WARNING, languageBundle.getString("main.file.theme.error"), ButtonType.OK);
				}
			});
			themeMenu.getItems().add(themeMenuItem);
		}
	}

	/**
	 * Sets and updates the style sheet to the GUI.
	 * 
	 * @param input The URL pointing the .css file to be loaded
	 * @throws FileNotFoundException If the file doesn't exist
	 */
	public void setStyleSheet(URL input) throws FileNotFoundException {
		if (input == null) {
			throw new IllegalArgumentException("Input is null");
		}
		// Only one theme is active at a time. If saving the setting fails, the theme stays applied
		// but the error is still thrown.
		root.getStylesheets().clear();
		root.getStylesheets().add(input.toExternalForm());
		loadedStylesheet = input;
		try {
			Main.saveStyleSheet(input);
		} catch (FileNotFoundException exception) {
			throw new FileNotFoundException("There was an error while saving the stylesheet settings in program settings:\n" + exception.getMessage());
		}
	}

	/**
	 * Grabs the main background color of the root (main) window.
	 * 
	 * @return The color found on success, null otherwise
	 */
	private Color getRootBackgroundColor() {
		Color backgroundColor = null;
		Background background = root.getBackground();
		if (background != null && !background.getFills().isEmpty()) {
			// Only the first fill is checked. The result is null when there is no fill or the fill
			// is not a plain color.
			Paint fill = background.getFills().get(0).getFill();
			if (fill instanceof Color) {
				backgroundColor = (Color) fill;
			}
		}
		return backgroundColor;
	}

	/**
	 * Computes the brightness offset to be used to alter the logo in the "about" page based on the chosen theme's color fill
	 * 
	 * @param background The background color to compute its brightness
	 * @return The computed offset
	 */
	private static double computeBrightness(Color background) {
		// Rec. 709 luma weights. The offset runs from 0.3 on black to -0.53 on white, so the logo
		// is darkened on light themes and brightened on dark ones.
		double brightness = 0.2126 * background.getRed() + 0.7152 * background.getGreen() + 0.0722 * background.getBlue();
		return 0.3 + -0.83 * brightness;
	}

	/**
	 * Handler method for when the program is terminated in the file menu.
	 */
	public void quitApplicationCalled() {
		if (!promptFileSave())
			return;
		Platform.exit();
	}

	/**
	 * Formats input frequency to have a maximum of 2 decimals.
	 * 
	 * @param frequency The frequency value in Hz to be formatted
	 * @return The formatted frequency String with the unit used
	 */
	private String formatFrequency(long frequency) {
		// The thresholds are inclusive: 1000000 gives "1.00MHz", 999 gives "999Hz" and 2450000000
		// gives "2.45GHz".
		if (frequency >= 1000000000) {
			return String.format("%.2fGHz", frequency / 1e9);
		} else if (frequency >= 1000000) {
			return String.format("%.2fMHz", frequency / 1e6);
		} else if (frequency >= 1000) {
			return String.format("%.2fkHz", frequency / 1e3);
		} else {
			return String.valueOf(frequency) + "Hz";
		}
	}

	/**
	 * Opens a OS file chooser window to select a file to open, and remembers the opened directory for later use.
	 * 
	 * @param title  Window's title
	 * @param filter Extension filter to use for the list of files
	 * @return The chosen file, or null if canceled
	 */
	private File chooseFile(String title, ExtensionFilter filter, String defaultDirectory) {
		FileChooser fileSelector = new FileChooser();
		fileSelector.setTitle(title);
		fileSelector.getExtensionFilters().add(filter);
		// The last folder is preferred while it still exists, then the given default. With
		// neither, FileChooser picks its own.
		if (lastOpenedFolder != null && lastOpenedFolder.exists())
			fileSelector.setInitialDirectory(lastOpenedFolder);
		else if (defaultDirectory != null && !defaultDirectory.isBlank())
			fileSelector.setInitialDirectory(new File(defaultDirectory));
		File selectedFile = fileSelector.showOpenDialog(runSweepButton.getScene().getWindow());
		if (selectedFile != null) {
			lastOpenedFolder = selectedFile.getParentFile();
		}
		return selectedFile;
	}

	/**
	 * Prompts a popup in which the user can choose to save the currently open reading or not, if any and if not yet saved.
	 * 
	 * @return True if the action which asked for the check can continue, false if it should be cancelled
	 */
	private boolean promptFileSave() {
		// YES saves and then continues, and NO continues. CANCEL or closing the dialog stops the
		// calling action.
		if (readingNotSaved) {
			Optional<ButtonType> result = showAlert(AlertType.CONFIRMATION, languageBundle.getString("main.file.save.readingPresentPrompt"), ButtonType.YES, ButtonType.NO,
					ButtonType.CANCEL);
			if (result.isPresent()) {
				// A save that is cancelled or fails stops the calling action, so the reading is kept.
				if (result.get() == ButtonType.YES && !saveFileCalled())
					return false;
			}
			return result.isPresent() && result.get() != ButtonType.CANCEL;
		}
		return true;
	}

	/**
	 * Sets the readingNotSaved flag and updates colors according accordingly.<br>
	 * Note the flag is set to true if OutputData has no opened output file or if there is some unsaved reading
	 * 
	 * @param newStatus The new value to set
	 */
	private void updateReadingNotSavedFlag(boolean newStatus) {
		readingNotSaved = newStatus;
		// The label reads "saved" only when there are no pending changes and an output file is
		// open.
		if (!readingNotSaved && OutputData.getOutputPath() != null) {
			outputFileLabel.setText(languageBundle.getString("main.sweepSettings.data.saved"));
		} else {
			outputFileLabel.setText(languageBundle.getString("main.sweepSettings.data.unsaved"));
		}
	}

	/**
	 * Takes a screenshot picture of the chart and saves it as an image file by prompting a OS file selection window to the user.
	 */
	public void takeChartScreenshot() {
		try {
			// fixed offsets trim the captured area down to the chart region
			Bounds chartAreaBounds = chartScrollPane.localToScreen(chartScrollPane.getBoundsInLocal());
			// The top edge moves down 38 px and the height shrinks by 80 px, trimming 38 px above
			// the chart and 42 px below it.
			Rectangle chartAreaRect = new Rectangle((int) chartAreaBounds.getMinX(), (int) chartAreaBounds.getMinY() + 38, (int) chartAreaBounds.getWidth(),
					(int) chartAreaBounds.getHeight() - 80);
			// The capture is taken before the save dialog opens, so the dialog does not appear in
			// the image.
			BufferedImage screenshot = new Robot().createScreenCapture(chartAreaRect);
			FileChooser fileSelector = new FileChooser();
			fileSelector.setTitle(languageBundle.getString("main.chart.screenshot.savePrompt"));
			fileSelector.setInitialDirectory(new File(System.getProperty("user.home")));
			// The time uses dots instead of colons, which some file systems reject in file names.
			fileSelector.setInitialFileName(languageBundle.getString("main.chart.screenshot.defaultFilename") + " (" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd-MM HH.mm.ss")) + ")");
			fileSelector.getExtensionFilters().add(new ExtensionFilter(languageBundle.getString("main.chart.screenshot.imageFiles") + " (JPG)", "*.jpg"));
			File outputFile = fileSelector.showSaveDialog(runSweepButton.getScene().getWindow());
			if (outputFile == null)
				return;
			ImageIO.write(screenshot, "jpg", outputFile);
		} catch (Exception e) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.chart.screenshot.error") + "\n" + languageBundle.getString("error.detail") + "\n" + e, ButtonType.OK);
		}
	}

	/**
	 * Manages the software shutdown routine by checking if there is unsaved readings and closing all other windows opened.<br>
	 * Call this during shutdown process, for example when the exit request is called.
	 * 
	 * @param event The WindowEvent, to consume it if the shutdown process is to be stopped
	 */
	public void applicationShutdownRoutine(WindowEvent event) {
		// Confirming a save at shutdown goes through Save As. If that is cancelled or fails,
		// consuming the event keeps the window open.
		if (readingNotSaved) {
			Optional<ButtonType> result = showAlert(AlertType.CONFIRMATION, languageBundle.getString("main.file.quit.savePrompt"), ButtonType.YES, ButtonType.NO, ButtonType.CANCEL);
			if (!result.isPresent() || result.get() == ButtonType.CANCEL) {
				event.consume();
				return;
			} else if (result.get() == ButtonType.YES) {
				if (!saveFileAsCalled()) {
					event.consume();
					return;
				}
			}
		}
		if (boardManagerWindow != null) {
			// close() does not run boardManagerClosed, so the reference is cleared here by hand.
			boardManagerWindow.close();
			boardManagerWindow = null;
		}
		if (calibrationManagerWindow != null) {
			calibrationManagerWindow.close();
			calibrationManagerWindow = null;
		}
		if (generatorWindow != null) {
			// Firing a close request runs the window's onCloseRequest handler, which stops the
			// generator and clears the reference. Stage.close() does not fire that request.
			generatorWindow.fireEvent(new WindowEvent(generatorWindow, WindowEvent.WINDOW_CLOSE_REQUEST));
			generatorWindow = null;
		}
		if (boardSettingsWindow != null) {
			boardSettingsWindow.fireEvent(new WindowEvent(boardSettingsWindow, WindowEvent.WINDOW_CLOSE_REQUEST));
			boardSettingsWindow = null;
		}
		// Ends the polling loop: the thread's sleep throws InterruptedException and the thread
		// returns.
		boardConnectionCheckingThread.interrupt();
	}

	/**
	 * Handler method for when the board manager window is called.
	 */
	public void manageBoardsCalled() {
		if (boardManagerWindow == null) {
			FXMLLoader windowLoader = new FXMLLoader();
			windowLoader.setResources(languageBundle);
			Parent windowRoot;
			try {
				URL fxmlFile = getClass().getResource(Main.boardManagerFXMLPath);
				if (fxmlFile == null)
					throw new IOException("FXML file not found");
				windowRoot = windowLoader.load(fxmlFile.openStream());
			} catch (IOException exception) {
				showAlert(AlertType.ERROR, languageBundle.getString("main.board.manage.error") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CLOSE);
				return;
			}
			BoardManagerController mgrController = windowLoader.getController();
			mgrController.loadDriversList();
			mgrController.setStyleSheet(loadedStylesheet);
			Scene boardMgrScene = new Scene(windowRoot);
			boardManagerWindow = new Stage();
			boardManagerWindow.setScene(boardMgrScene);
			boardManagerWindow.setOnCloseRequest(event -> boardManagerClosed());
			boardManagerWindow.setTitle(languageBundle.getString("boardManager.title"));
			boardManagerWindow.setMinWidth(Main.minAuxWindowLength);
			boardManagerWindow.setMinHeight(Main.minAuxWindowHeight);
			boardManagerWindow.setMaxWidth(Main.maxAuxWindowLength);
			boardManagerWindow.setMaxHeight(Main.maxAuxWindowHeight);
			InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
			if (iconImage != null)
				boardManagerWindow.getIcons().add(new Image(iconImage));
			// A window larger than the visible screen area is shrunk to fit it.
			Rectangle2D screenVisibleSpace = Screen.getPrimary().getVisualBounds();
			if (screenVisibleSpace.getWidth() < Main.maxAuxWindowLength)
				boardManagerWindow.setWidth(screenVisibleSpace.getWidth());
			if (screenVisibleSpace.getHeight() < Main.maxAuxWindowHeight)
				boardManagerWindow.setHeight(screenVisibleSpace.getHeight());
			boardManagerWindow.show();
		} else {
			if (boardManagerWindow.isIconified())
				boardManagerWindow.setIconified(false);
			boardManagerWindow.toFront();
		}
	}

	/**
	 * Handler method for when the board manager window is closed by the user.<br>
	 * Allows to clear the boardManagerWindow static Stage variable and update loaded driver information.
	 */
	private void boardManagerClosed() {
		updateBoardTextBoxInfo();
		updateDriverImage();
		updatePortOperatingMode();
		boardManagerWindow = null;
	}

	/**
	 * Updates the "sampling" choice box availability based on whether the driver supports one or two ports.
	 */
	private void updatePortOperatingMode() {
		int driverPorts;
		try {
			driverPorts = DriverLoader.driver().getBoardPorts();
		} catch (DriverException e) {
			return;
		}
		// The sample-mode choice is enabled only for a driver with exactly one port. If the driver
		// cannot be queried, its state is left unchanged.
		sampleModeChoice.setDisable(driverPorts != 1);
	}

	/**
	 * Loads a new image rendering the driver's board & info. Called when the boardManager is closed in order to load the new driver's image if it was reloaded.
	 */
	private void updateDriverImage() {
		// Cleared first so that a removed driver leaves no old image behind.
		boardImage.setFitWidth(0);
		boardImage.setImage(null);

		if (!DriverLoader.driverPresent())
			return;
		String[] imageFilePaths = new String[Main.imageFileExtensions.length];
		for (int currentExtension = 0; currentExtension < Main.imageFileExtensions.length; currentExtension++) {
			// Each candidate path is the driver folder, the driver file name without its last
			// extension, and one image extension. For example, "board.class" with ".png" gives
			// "board.png" beside it. The first path that exists wins, in the order of
			// Main.imageFileExtensions.
			imageFilePaths[currentExtension] = new File(DriverLoader.getDriverPath()).getParent() + File.separator
					+ DriverLoader.getDriverFileName().replaceFirst("\\.([^\\.]+)$", "") + Main.imageFileExtensions[currentExtension];
		}
		File driverImageFile = null;
		for (String currentPath : imageFilePaths) {
			driverImageFile = new File(currentPath);

			if (driverImageFile.exists())
				break;
			driverImageFile = null;
		}

		if (driverImageFile == null)
			return;

		// The width is unbounded and the ratio is preserved, so the height alone limits the image
		// size.
		boardImage.setImage(new Image(driverImageFile.toURI().toString(), Double.MAX_VALUE, boardImage.getFitHeight(), true, true));
	}

	/**
	 * Updates the text in the boxes which show loaded driver and board connected information.
	 */
	public void updateBoardTextBoxInfo() {
		try {
			if (DriverLoader.driver().getBoardPortDescription() != null)
				boardPortText.setText(DriverLoader.driver().getBoardPortDescription());
			else
				boardPortText.setText(languageBundle.getString("main.boardSettings.noBoardText"));
			if (DriverLoader.getDriverDisplayName() != null)
				driverNameText.setText(DriverLoader.getDriverDisplayName());
			else
				driverNameText.setText(DriverLoader.getDriverFileName());

			startFrequencyTooltip.setText(
					languageBundle.getString("main.sweepSettings.minInput.tooltip") + languageBundle.getString("main.sweepSettings.freqRange.tooltip")
							+ " " + formatFrequency(BoardSettings.getSavedSettings().getMinFreq()) + " " + languageBundle.getString(
									"main.sweepSettings.freqRange.tooltip.conjunction")
							+ " " + formatFrequency(BoardSettings.getSavedSettings().getMaxFreq()));
			stopFrequencyTooltip.setText(languageBundle.getString("main.sweepSettings.maxInput.tooltip") + languageBundle.getString("main.sweepSettings.freqRange.tooltip") + " "
					+ formatFrequency(BoardSettings.getSavedSettings().getMinFreq()) + " " + languageBundle.getString("main.sweepSettings.freqRange.tooltip.conjunction") + " "
					+ formatFrequency(BoardSettings.getSavedSettings().getMaxFreq()));
		} catch (DriverException exception) {
			boardPortText.setText(languageBundle.getString("main.boardSettings.noBoardText"));
			driverNameText.setText(languageBundle.getString("main.boardSettings.noDriverText"));
			startFrequencyTooltip.setText(languageBundle.getString("main.sweepSettings.minInput.tooltip"));
			stopFrequencyTooltip.setText(languageBundle.getString("main.sweepSettings.maxInput.tooltip"));
		}
	}

	/**
	 * Loads a driver package by prompting a OS file selection window to the user.
	 */
	public void loadBoardDriverCalled() {
		File selectedFile = chooseFile(languageBundle.getString("main.board.driver.selectPrompt"), new ExtensionFilter(languageBundle.getString("main.board.driver.fileName"), "*.jar"), null);
		if (selectedFile == null)
			return;
		String invalidFiles;
		try {
			invalidFiles = DriverLoader.loadDriverPackage(selectedFile.getAbsolutePath(), Main.getProgramFolderPath() + Main.driverFolderName);
		} catch (FileException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.board.driver.loadError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(),
					ButtonType.CLOSE);
			return;
		}
		// An empty string means every file in the package was valid.
		if (!invalidFiles.isEmpty()) {
			showAlert(AlertType.WARNING, languageBundle.getString("main.board.driver.invalidFilesList") + "\n" + invalidFiles, ButtonType.FINISH);
		}
		showAlert(AlertType.CONFIRMATION, languageBundle.getString("main.board.driver.succesfulLoad"), ButtonType.OK);
	}

	/**
	 * Deletes a driver stored in the "driver" folder by opening a window which lets the user choose it.<br>
	 * Only .class files are listed.
	 */
	public void deleteBoardDriverCalled() {
		FXMLLoader windowLoader = new FXMLLoader();
		windowLoader.setResources(languageBundle);
		Parent windowRoot;
		try {
			URL fxmlFile = getClass().getResource(Main.driverDeletionWindowFXMLPath);
			if (fxmlFile == null)
				throw new IOException("FXML file not found");
			windowRoot = windowLoader.load(fxmlFile.openStream());
		} catch (IOException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.board.deleteDriver.loadError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(),
					ButtonType.CLOSE);
			return;
		}
		DriverDeletionController windowController = windowLoader.getController();
		windowController.setStyleSheet(loadedStylesheet);

		File driverFolder = new File(Main.getProgramFolderPath() + Main.driverFolderName);
		if (!driverFolder.exists() || !driverFolder.isDirectory()) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.board.deleteDriver.invalidFolder"), ButtonType.CANCEL);
			return;
		}
		String[] driverFiles = driverFolder.list(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".class");
			}
		});
		windowController.driverList.getItems().setAll(driverFiles);
		Scene deletionWindowScene = new Scene(windowRoot);
		Stage deletionWindowStage = new Stage();
		deletionWindowStage.setScene(deletionWindowScene);
		// Runs on every hide, however the window was closed, and refreshes the driver info because
		// a driver may have been deleted.
		deletionWindowStage.setOnHidden(event -> {
			windowController.cancelButtonCalled();
			updateBoardTextBoxInfo();
			updateDriverImage();
		});
		deletionWindowStage.setTitle(languageBundle.getString("driverDeletion.title"));
		deletionWindowStage.initModality(Modality.APPLICATION_MODAL);
		deletionWindowStage.setResizable(false);
		deletionWindowStage.setMinWidth(Main.minAuxWindowLength);
		deletionWindowStage.setMinHeight(Main.minAuxWindowHeight);
		deletionWindowStage.setMaxWidth(Main.maxAuxWindowLength);
		deletionWindowStage.setMaxHeight(Main.maxAuxWindowHeight);
		InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
		if (iconImage != null)
			deletionWindowStage.getIcons().add(new Image(iconImage));
		deletionWindowStage.show();
	}

	/**
	 * Handler method for when the GUI button used to open the board settings is pressed. Also handles the correct opening of the window.
	 */
	public void openBoardSettings() {
		if (boardSettingsWindow == null) {
			FXMLLoader windowLoader = new FXMLLoader();
			windowLoader.setResources(languageBundle);

			Parent windowRoot;
			try {
				URL fxmlFile = getClass().getResource(Main.boardSettingsFXMLPath);
				if (fxmlFile == null)
					throw new IOException("FXML file not found");
				windowRoot = windowLoader.load(fxmlFile.openStream());
			} catch (IOException exception) {
				showAlert(AlertType.ERROR, languageBundle.getString("main.board.settings.loadError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(),
						ButtonType.CLOSE);
				return;
			}
			BoardSettings windowController = windowLoader.getController();
			windowController.setStyleSheet(loadedStylesheet);

			Scene boardSettingsScene = new Scene(windowRoot);
			boardSettingsWindow = new Stage();
			boardSettingsWindow.setScene(boardSettingsScene);
			boardSettingsWindow.setOnCloseRequest(event -> boardSettingsWindow = null);
			boardSettingsWindow.setTitle(languageBundle.getString("boardSettings.title"));
			boardSettingsWindow.setMinWidth(500.0);
			boardSettingsWindow.setMinHeight(500.0);
			boardSettingsWindow.setMaxWidth(800.0);
			boardSettingsWindow.setMaxHeight(700.0);
			InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
			if (iconImage != null)
				boardSettingsWindow.getIcons().add(new Image(iconImage));

			Rectangle2D screenVisibleSpace = Screen.getPrimary().getVisualBounds();
			if (screenVisibleSpace.getWidth() < 800.0)
				boardSettingsWindow.setWidth(screenVisibleSpace.getWidth());
			if (screenVisibleSpace.getHeight() < 700.0)
				boardSettingsWindow.setHeight(screenVisibleSpace.getHeight());
			boardSettingsWindow.show();
		} else {
			if (boardSettingsWindow.isIconified())
				boardSettingsWindow.setIconified(false);
			boardSettingsWindow.toFront();
		}
	}

	/**
	 * Handler method for when the GUI button used to get the board's firmware version is pressed.
	 */
	public void getFirmwareInfoCalled() {
		try {
			// A non-negative sweep percentage means a sweep is running, so board commands are
			// refused until it ends.
			if (DriverLoader.driver().getSweepPercentage() >= 0) {
				showAlert(AlertType.INFORMATION, languageBundle.getString("main.board.sweepUnfinishedErr"), ButtonType.CLOSE);
				return;
			}
			if (DriverLoader.driver().getBoardPortDescription() == null) {
				showAlert(AlertType.ERROR, languageBundle.getString("main.boardSettings.noBoardText"), ButtonType.CLOSE);
				return;
			}
			showAlert(AlertType.INFORMATION, languageBundle.getString("main.board.firmwareVer.result") + "\n" + DriverLoader.driver().getFirmwareVersion(), ButtonType.OK);
		} catch (DriverException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.boardSettings.noDriverText"), ButtonType.CLOSE);
		} catch (IOException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.board.commError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CLOSE);
		}
	}

	/**
	 * Handler method for when the GUI button used to reset the board is pressed.
	 */
	public void resetBoardCalled() {
		try {
			if (DriverLoader.driver().getSweepPercentage() >= 0) {
				showAlert(AlertType.INFORMATION, languageBundle.getString("main.board.sweepUnfinishedErr"), ButtonType.CLOSE);
				return;
			}
			if (DriverLoader.driver().getBoardPortDescription() == null) {
				showAlert(AlertType.ERROR, languageBundle.getString("main.boardSettings.noBoardText"), ButtonType.CLOSE);
				return;
			}
			DriverLoader.driver().resetBoard();
			showAlert(AlertType.CONFIRMATION, languageBundle.getString("main.board.reset.success"), ButtonType.OK);
		} catch (DriverException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.boardSettings.noDriverText"), ButtonType.CLOSE);
		} catch (IOException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.board.commError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CLOSE);
		}
	}

	/**
	 * Handler method for when the GUI button used to start the board's generator function is pressed. Also handles opening the window.
	 */
	public void boardGenerator() {
		if (generatorWindow == null) {
			FXMLLoader windowLoader = new FXMLLoader();
			windowLoader.setResources(languageBundle);

			Parent windowRoot;
			try {
				URL fxmlFile = getClass().getResource(Main.generatorWindowFXMLPath);
				if (fxmlFile == null)
					throw new IOException("FXML file not found");
				windowRoot = windowLoader.load(fxmlFile.openStream());
			} catch (IOException exception) {
				showAlert(AlertType.ERROR, languageBundle.getString("main.board.generator.loadError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(),
						ButtonType.CLOSE);
				return;
			}
			GeneratorController windowController = windowLoader.getController();
			windowController.setStyleSheet(loadedStylesheet);

			Scene genScene = new Scene(windowRoot);
			generatorWindow = new Stage();
			generatorWindow.setScene(genScene);
			generatorWindow.setOnCloseRequest(event -> generatorClosed());
			generatorWindow.setTitle(languageBundle.getString("generator.title"));
			generatorWindow.setMinWidth(1000.0);
			generatorWindow.setMinHeight(650.0);
			generatorWindow.setMaxWidth(1500.0);
			generatorWindow.setMaxHeight(1000.0);
			InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
			if (iconImage != null)
				generatorWindow.getIcons().add(new Image(iconImage));

			Rectangle2D screenVisibleSpace = Screen.getPrimary().getVisualBounds();
			if (screenVisibleSpace.getWidth() < 1500.0)
				generatorWindow.setWidth(screenVisibleSpace.getWidth());
			if (screenVisibleSpace.getHeight() < 1000.0)
				generatorWindow.setHeight(screenVisibleSpace.getHeight());
			generatorWindow.show();
		} else {
			if (generatorWindow.isIconified())
				generatorWindow.setIconified(false);
			generatorWindow.toFront();
		}
	}

	/**
	 * Handler method for when the generator window is closed.<br>
	 * It sends the command to stop the generator (only if the board is communicating), and then clears the generatorWindow reference
	 */
	private void generatorClosed() {
		// The stop command is sent only while the board is communicating, and its errors are
		// ignored. Otherwise the user is warned instead.
		if (boardCommunicating) {
			try {
				DriverLoader.driver().stopGenerator();
			} catch (Exception ignored) {
			}
		} else
			showAlert(AlertType.WARNING, languageBundle.getString("generator.stop.boardNotConnected"), ButtonType.OK);
		generatorWindow = null;
	}

	/**
	 * Handler method for when the GUI button used to open the calibration manager is pressed. Also handles opening the window.
	 */
	public void newCalibrationCalled() {
		if (calibrationManagerWindow == null) {
			URL fxmlFile = getClass().getResource(Main.calibrationManagerFXMLPath);
			if (fxmlFile == null) {
				showAlert(AlertType.ERROR, languageBundle.getString("main.calibration.manager.guiError"), ButtonType.CLOSE);
				return;
			}
			FXMLLoader windowLoader = new FXMLLoader();
			windowLoader.setResources(languageBundle);
			Parent windowRoot;
			try {
				windowRoot = windowLoader.load(fxmlFile.openStream());
			} catch (IOException exception) {
				showAlert(AlertType.ERROR, languageBundle.getString("main.calibration.manager.loadErr") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(),
						ButtonType.CLOSE);
				return;
			}
			((CalibrationManagerController) windowLoader.getController()).updateOperationMode();
			((CalibrationManagerController) windowLoader.getController()).setStyleSheet(loadedStylesheet);

			Scene calibrationMgrScene = new Scene(windowRoot);
			calibrationManagerWindow = new Stage();
			calibrationManagerWindow.setScene(calibrationMgrScene);
			calibrationManagerWindow.setOnCloseRequest(event -> calibrationManagerClosed());
			calibrationManagerWindow.setTitle(languageBundle.getString("calibration.title"));
			calibrationManagerWindow.setWidth(1000.0);
			calibrationManagerWindow.setHeight(800.0);
			calibrationManagerWindow.setMinWidth(950.0);
			calibrationManagerWindow.setMinHeight(675.0);
			InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
			if (iconImage != null)
				calibrationManagerWindow.getIcons().add(new Image(iconImage));

			Rectangle2D screenVisibleSpace = Screen.getPrimary().getVisualBounds();
			if (screenVisibleSpace.getWidth() < 1000.0)
				calibrationManagerWindow.setWidth(screenVisibleSpace.getWidth());
			if (screenVisibleSpace.getHeight() < 800.0)
				calibrationManagerWindow.setHeight(screenVisibleSpace.getHeight());
			calibrationManagerWindow.show();
		} else {
			if (calibrationManagerWindow.isIconified())
				calibrationManagerWindow.setIconified(false);
			calibrationManagerWindow.toFront();
		}
	}

	/**
	 * Handler method for when the calibration manager window is closed.<br>
	 * Keeps track of whether there is a calibration loaded to update the textBox text accordingly.
	 */
	private void calibrationManagerClosed() {
		if (CalibrationDataFileManager.isCalibrationLoadedSinglePort())
			calibrationPathSinglePortText.setText(CalibrationDataFileManager.getCalibrationDataFileNameSinglePort());
		if (CalibrationDataFileManager.isCalibrationLoadedDualPort())
			calibrationPathDualPortText.setText(CalibrationDataFileManager.getCalibrationDataFileNameDualPort());
		calibrationManagerWindow = null;
	}

	/**
	 * Handler method for when the GUI button used to change loaded calibration is pressed. Also handles opening the window.
	 */
	public void loadCalibrationCalled() {
		FXMLLoader windowLoader = new FXMLLoader();
		windowLoader.setResources(languageBundle);
		Parent windowRoot;
		try {
			URL fxmlFile = getClass().getResource(Main.calibrationSelectorFXMLPath);
			if (fxmlFile == null)
				throw new IOException("FXML file not found");
			windowRoot = windowLoader.load(fxmlFile.openStream());
		} catch (IOException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.calibration.load.error") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(),
					ButtonType.CLOSE);
			return;
		}
		((CalibrationFileSelector) windowLoader.getController()).setStyleSheet(loadedStylesheet);
		CalibrationFileSelector windowController = windowLoader.getController();
		Scene selectionWindowScene = new Scene(windowRoot);
		Stage selectionWindowStage = new Stage();
		selectionWindowStage.setScene(selectionWindowScene);
		selectionWindowStage.setOnHidden(event -> {
			// Runs on every hide, however the window was closed. A null result means nothing was
			// chosen.
			windowController.cancelButton();
			File selectedFile = windowController.getResult();
			if (selectedFile == null)
				return;
			int calibrationLoadedPort;
			try {
				try {
					CalibrationDataFileManager.getFromFile(selectedFile.getAbsolutePath(), true);
					calibrationLoadedPort = 2;
				} catch (InvalidClassException e) { // thrown when the file being read is single port
					CalibrationDataFileManager.getFromFile(selectedFile.getAbsolutePath(), false);
					calibrationLoadedPort = 1;
				}
			} catch (IOException fileException) {
				showAlert(AlertType.ERROR, languageBundle.getString("main.calibration.load.fileError") + " '" + selectedFile.getAbsolutePath() + "'\n" + languageBundle.getString("error.detail")
						+ "\n" + fileException.toString(), ButtonType.CANCEL);
				return;
			}
			String loadedFilePath;
			if (calibrationLoadedPort == 1) {
				loadedFilePath = CalibrationDataFileManager.getCalibrationDataFileNameSinglePort();
				calibrationPathSinglePortText.setText(loadedFilePath);
			} else {
				loadedFilePath = CalibrationDataFileManager.getCalibrationDataFileNameDualPort();
				calibrationPathDualPortText.setText(loadedFilePath);
			}
			showAlert(AlertType.CONFIRMATION, languageBundle.getString("main.calibration.load.success") + "\n'" + loadedFilePath + "'", ButtonType.FINISH);
		});
		selectionWindowStage.setTitle(languageBundle.getString("main.calibration.loader.title"));
		selectionWindowStage.initModality(Modality.APPLICATION_MODAL);
		selectionWindowStage.setResizable(false);
		selectionWindowStage.setMinWidth(Main.minAuxWindowLength);
		selectionWindowStage.setMinHeight(Main.minAuxWindowHeight);
		selectionWindowStage.setMaxWidth(Main.maxAuxWindowLength);
		selectionWindowStage.setMaxHeight(Main.maxAuxWindowHeight);
		InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
		if (iconImage != null)
			selectionWindowStage.getIcons().add(new Image(iconImage));
		selectionWindowStage.show();
	}

	/**
	 * Handler method for when the GUI button used to open calibration save folder is pressed.
	 */
	public void openCalibrationFolder() {
		// Runs on its own thread so that opening the folder cannot stall the UI. xdg-open is tried
		// when Desktop fails, and the alert reports the Desktop error.
		new Thread(() -> {
			if (Desktop.isDesktopSupported()) {
				try {
					Desktop.getDesktop().open(new File(Main.getProgramFolderPath() + Main.calibrationFolderName));
				} catch (UnsupportedOperationException | IOException exception) {
					// fall back to xdg-open if Desktop fails
					try {
						new ProcessBuilder("xdg-open", Main.getProgramFolderPath() + Main.calibrationFolderName).start();
					} catch (UnsupportedOperationException | IOException fallbackException) {
						Platform.runLater(() -> showAlert(AlertType.ERROR,
								languageBundle.getString("main.calibration.open.folderOpenError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE));
					}
				}
			} else {
				Platform.runLater(() -> showAlert(AlertType.ERROR, languageBundle.getString("main.calibration.open.unsupportedError"), ButtonType.CLOSE));
			}
		}).start();
	}

	/**
	 * Prompts a popup with informations about the program.
	 */
	public void aboutCalled() {
		Dialog<String> aboutWindow = new Dialog<>();
		aboutWindow.getDialogPane().getStylesheets().clear();
		if (loadedStylesheet != null)
			aboutWindow.getDialogPane().getStylesheets().add(loadedStylesheet.toExternalForm());
		aboutWindow.setTitle(languageBundle.getString("main.help.about.title"));
		aboutWindow.setHeaderText("Example Device Manager");
		aboutWindow.getDialogPane().getButtonTypes().setAll(ButtonType.OK);
		InputStream iconImage = getClass().getResourceAsStream(Main.iconImagePath);
		if (iconImage != null)
			((Stage) aboutWindow.getDialogPane().getScene().getWindow()).getIcons().add(new Image(iconImage));
		ImageView logoViewer = new ImageView();
		URL logoURL = getClass().getResource(Main.logoImagePath);
		if (logoURL == null) {
			logoViewer.setImage(null);
		} else {
			logoViewer.setImage(new Image(logoURL.toExternalForm()));
		}
		logoViewer.setFitHeight(100);
		logoViewer.setPreserveRatio(true);
		// to adapt the logo to the chosen theme's brightness
		ColorAdjust logoAdjustment = new ColorAdjust();
		// Saturation is the background brightness to the fourth power, so 0.5 gives 0.0625 and
		// only very bright backgrounds push it toward 1.
		// A background that is not a plain color leaves the logo as it is.
		Color rootBackground = getRootBackgroundColor();
		if (rootBackground != null) {
			logoAdjustment.setSaturation(Math.pow(rootBackground.getBrightness(), 4.0));
			logoAdjustment.setBrightness(computeBrightness(rootBackground));
		}
		logoViewer.setEffect(logoAdjustment);
		aboutWindow.setGraphic(logoViewer);
		Hyperlink siteLink = new Hyperlink("https://device-maker.example/");
		siteLink.setStyle("-fx-text-fill: #fd0303;");
		siteLink.setOnAction(event -> openLink(siteLink.getText()));
		TextFlow hyperLinkLine = new TextFlow(new Label(languageBundle.getString("main.help.about.site")), siteLink);
		VBox aboutContents = new VBox(new Label(languageBundle.getString("main.help.about.content.header")),
				new Label(languageBundle.getString("main.help.about.content.version") + Main.softwareVersion), hyperLinkLine);
		aboutContents.setPrefWidth(400.0);
		aboutWindow.getDialogPane().setContent(aboutContents);
		aboutWindow.show();
	}

	/**
	 * Method to open the maker's official website.
	 */
	public void openMrsSite() {
		openLink("https://device-maker.example/");
	}

	/**
	 * Opens a software link in the default browser.
	 * 
	 * @param link URL of the site to open in the browser
	 */
	private void openLink(String link) {
		try {
			Desktop.getDesktop().browse(new URI(link));
		} catch (IOException | UnsupportedOperationException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.link.open.error") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(),
					ButtonType.CANCEL);
		} catch (URISyntaxException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.link.open.invalidURL.info") + "'https://device-maker.example/'\n" + languageBundle.getString("main.link.open.invalidURL"),
					ButtonType.CANCEL);
		}
	}

	/**
	 * Handler method for when the "Min" button is pressed on the right of the "Start Frequency" sweep settings.
	 */
	public void startMinFreq() {
		try {
			startFrequencyInput.setText(String.valueOf(
					(double) BoardSettings.getSavedSettings().getMinFreq() / userInputMultiplicatorConversion(startFrequencyMultiplicatorChoice.getValue())));
		} catch (DriverException exception) {
			showAlert(AlertType.WARNING, languageBundle.getString("main.driver.minFreq.error") + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
		}
	}

	/**
	 * Handler method for when the "Max" button is pressed on the right of the "Stop Frequency" sweep settings.
	 */
	public void stopMaxFreq() {
		try {
			stopFrequencyInput.setText(String.valueOf(
					(double) BoardSettings.getSavedSettings().getMaxFreq() / userInputMultiplicatorConversion(stopFrequencyMultiplicatorChoice.getValue())));
		} catch (DriverException exception) {
			showAlert(AlertType.WARNING, languageBundle.getString("main.driver.maxFreq.error") + "\n" + languageBundle.getString("error.detail") + "\n" + exception, ButtonType.CLOSE);
		}
	}

	/**
	 * Handler method for when the continuous sweep button is pressed on the right side of the app.<br>
	 * Sets the continuous sweep flag and runs runSweep()
	 */
	public void runContinuousSweep() {
		// The flag is set before runSweep, and every early return in runSweep resets it.
		continuousSweepFlag = true;
		runSweep();
	}

	/**
	 * Handler method for when the "Run Sweep" button is pressed on the right side of the app.<br>
	 * Checks input fields and gets the characteristics of the sweep to run, then calls computeSweep() in another thread.
	 */
	public void runSweep() {
		if (!DriverLoader.driverPresent()) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.driver.noDriverError"), ButtonType.CLOSE);
			continuousSweepFlag = false;
			return;
		}
		try {
			if (DriverLoader.driver().getBoardPortDescription() == null) {
				showAlert(AlertType.ERROR, languageBundle.getString("main.driver.noBoardError"), ButtonType.CLOSE);
				continuousSweepFlag = false;
				return;
			}
		} catch (DriverException ignored) {
		}
		if (!boardCommunicating) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.boardSettings.boardConnection.disconnected"), ButtonType.CLOSE);
			continuousSweepFlag = false;
			return;
		}
		// The text can be null after an earlier run cleared an invalid field.
		if (startFrequencyInput.getText() == null || stopFrequencyInput.getText() == null) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.sweepSettings.freq.invalidInputError"), ButtonType.OK);
			continuousSweepFlag = false;
			return;
		}
		long startMultiplicator = userInputMultiplicatorConversion(startFrequencyMultiplicatorChoice.getValue());
		// A decimal comma is accepted, so "1,5" with MHz becomes 1500000 Hz.
		long startFrequency = userInputFreqConversion(startFrequencyInput.getText().replaceAll(",", "."), startMultiplicator);
		long stopMultiplicator = userInputMultiplicatorConversion(stopFrequencyMultiplicatorChoice.getValue());
		long stopFrequency = userInputFreqConversion(stopFrequencyInput.getText().replaceAll(",", "."), stopMultiplicator);
		int sampleAmount = sampleAmountConversion(sampleAmountInput.getText());
		int sweepType = convertSweepType(sampleModeChoice.getValue());
		// Every invalid field is marked before the single alert, so the user sees all problems at
		// once.
		if (startFrequency < 0) {
			startFrequencyInput.setPromptText(languageBundle.getString("main.sweepSettings.startFreq.invalidInput"));
			startFrequencyInput.setText(null);
		} else {
			startFrequencyInput.setPromptText(null);
		}
		if (stopFrequency < 0) {
			stopFrequencyInput.setPromptText(languageBundle.getString("main.sweepSettings.stopFreq.invalidInput"));
			stopFrequencyInput.setText(null);
		} else {
			stopFrequencyInput.setPromptText(null);
		}
		if (sampleAmount < 0) {
			sampleAmountInput.setPromptText(languageBundle.getString("main.sweepSettings.samples.invalidInput"));
			sampleAmountInput.setText(null);
		} else {
			sampleAmountInput.setPromptText(null);
		}
		if (sweepType < 0) {
			sampleModeChoice.setValue(languageBundle.getString("main.sweepSettings.sampleMode.invalidInput"));
		}
		if (startMultiplicator < 0) {
			// "!" is not in the multiplicator list, so this choice keeps converting to -1 until
			// the user picks a real unit.
			startFrequencyMultiplicatorChoice.setValue("!");
		}
		if (stopMultiplicator < 0) {
			stopFrequencyMultiplicatorChoice.setValue("!");
		}
		if (startFrequency < 0 || stopFrequency < 0 || sampleAmount < 0 || sweepType < 0) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.sweepSettings.invalidInputError"), ButtonType.OK);
			continuousSweepFlag = false;
			return;
		}
		// A disabled sample-mode choice means the driver is not single-port. Sweep type -1 then
		// asks for a two-port sweep, matching readings whose sweep mode is negative.
		if (sampleModeChoice.isDisable())
			sweepType = -1;
		// Equal start and stop are rejected too. No alert is shown; only the prompt texts change.
		if (stopFrequency <= startFrequency) {
			startFrequencyInput.setText(null);
			stopFrequencyInput.setText(null);
			startFrequencyInput.setPromptText(languageBundle.getString("main.sweepSettings.startFreq.invalidInput"));
			stopFrequencyInput.setPromptText(languageBundle.getString("main.sweepSettings.stopFreq.invalidInput"));
			continuousSweepFlag = false;
			return;
		}
		if (sampleAmount > Main.maxSuggestedSamples) {
			Optional<ButtonType> result = showAlert(AlertType.WARNING, languageBundle.getString("main.sweepSettings.samples.maxAmountSurpassed"), ButtonType.NO, ButtonType.YES);
			if (result.isEmpty() || result.get() != ButtonType.YES) {
				continuousSweepFlag = false;
				return;
			}
		}
		try {
			// This may clear loaded data. An exception means the user cancelled.
			checkSweepType(sweepType);
		} catch (Exception e) {
			continuousSweepFlag = false;
			return;
		}
		runSweepButton.setVisible(false);
		continuousSweepButton.setVisible(false);
		sweepProgressBar.setVisible(true);
		sweepCancelButton.setVisible(true);
		forceStopSweepButton.setVisible(true);
		// Removes the red accent a previous cancel left and re-enables the cancel button.
		sweepProgressBar.setStyle("");
		sweepCancelButton.setDisable(false);
		if (continuousSweepFlag) {
			sweepCancelButton.setText(languageBundle.getString("main.sweepSettings.cancelSweep.continuousButton"));
		} else {
			sweepCancelButton.setText(languageBundle.getString("main.sweepSettings.cancelSweep.button"));
		}
		final int sweepModeFinal = sweepType; // needs to be a final to be correctly accessed by the thread which runs the measurement
		sweepThread = new Thread(() -> {
			int sweepTimeTaken;
			try {
				sweepTimeTaken = Main.computeSweep(sweepModeFinal, startFrequency, stopFrequency, sampleAmount, () -> {
					updateProgressBarPercentage();
				});
			} catch (NoCalibrationDataException exception) {
				Platform.runLater(() -> {
					showAlert(AlertType.ERROR, languageBundle.getString("main.sweepSettings.calibration.noCalLoadedText"), ButtonType.CLOSE);
					sweepProgressBar.setVisible(false);
					sweepCancelButton.setVisible(false);
					runSweepButton.setVisible(true);
					continuousSweepButton.setVisible(true);
					forceStopSweepButton.setVisible(false);
				});
				continuousSweepFlag = false;
				return;
			} catch (Exception exception) {
				Platform.runLater(() -> {
					showAlert(AlertType.ERROR, languageBundle.getString("main.sweepSettings.sweepError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(),
							ButtonType.CLOSE);
					sweepProgressBar.setVisible(false);
					sweepCancelButton.setVisible(false);
					runSweepButton.setVisible(true);
					continuousSweepButton.setVisible(true);
					forceStopSweepButton.setVisible(false);
				});
				continuousSweepFlag = false;
				return;
			}
			Platform.runLater(() -> {
				updateReadingNotSavedFlag(true);
			});
			Platform.runLater(() -> {
				sweepProgressBar.setVisible(false);
				sweepCancelButton.setVisible(false);
				runSweepButton.setVisible(true);
				continuousSweepButton.setVisible(true);
				forceStopSweepButton.setVisible(false);
				sweepTimeElapsedLabel.setText(languageBundle.getString("main.sweepSettings.sweepTime") + " ".concat(constructTimeTakenString(sweepTimeTaken)));
				// A negative time means no new reading was produced. The selectors and charts are
				// left as they were, and the time label shows nothing after its prefix.
				if (sweepTimeTaken >= 0) {
					updateLoadedFileSelectors();
					updateChart();
				}
				// Each continuous pass starts again from the FX thread and repeats every input
				// check. A cancel or any failing check clears the flag and ends the loop.
				if (continuousSweepFlag)
					runSweep();
			});
		});
		sweepThread.start();
	}

	/**
	 * Handler method for when the "Force Stop" button is pressed during sweep.<br>
	 * Shows a confirmation dialog to the user, and then forcibly stops the sweep thread by calling the resetBoard() driver function.
	 */
	public void forceStopSweep() {
		final Optional<ButtonType> result = showAlert(AlertType.CONFIRMATION, languageBundle.getString("main.sweepSettings.forceStopSweep.message"), ButtonType.YES, ButtonType.NO);
		if (result.get() == ButtonType.NO)
			return;
		if (sweepThread != null && sweepThread.isAlive()) {
			continuousSweepFlag = false;
			// Interrupting and joining block the FX thread until the sweep thread has exited. Any
			// runLater updates it queued run after this handler returns.
			sweepThread.interrupt();
			try {
				sweepThread.join();
			} catch (InterruptedException exception) {
				Thread.currentThread().interrupt();
			}
		} else
			return;
		try {
			// The board is reset only after the sweep thread is gone. An IOException still
			// restores the buttons, but a DriverException leaves the sweep controls visible.
			DriverLoader.driver().resetBoard();
		} catch (DriverException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.driver.noDriverError"), ButtonType.CANCEL);
			return;
		} catch (IOException exception) {
			showAlert(AlertType.INFORMATION, languageBundle.getString("main.sweepSettings.forceStopSweep.error"), ButtonType.OK);
		}
		sweepProgressBar.setVisible(false);
		sweepCancelButton.setVisible(false);
		runSweepButton.setVisible(true);
		continuousSweepButton.setVisible(true);
		forceStopSweepButton.setVisible(false);
	}

	/**
	 * Checks if data in memory needs to be cleared to run another type of sweep.
	 * 
	 * @param sweepMode The run sweep type to check
	 * @return True if the sweep type matches the loaded readings, false if data was cleared
	 * @throws Exception If the user cancels the operation
	 */
	private boolean checkSweepType(int sweepMode) throws Exception {
		// All loaded readings share reading 0's sweep mode, so a sweep or file of another mode
		// needs them cleared first. With a main reading, YES saves and then starts a new file, NO
		// clears without saving, and CANCEL or closing the dialog throws. With only secondary
		// readings, OK starts a new file and CANCEL throws. A new file whose save prompt is
		// cancelled clears nothing, and throws too.
		if (Main.getBoardReadingAmount() > 0 && sweepMode != Main.getBoardReading(0).getSweepMode()) {
			if (Main.getMainBoardReadingIndex() >= 0) {
				final Optional<ButtonType> result = showAlert(AlertType.WARNING, languageBundle.getString("main.sweepSettings.sampleMode.unmatched.substitute"), ButtonType.YES,
						ButtonType.NO, ButtonType.CANCEL);
				if (!result.isPresent() || result.get() == ButtonType.CANCEL) {
					throw new Exception();
				}
				if (result.get() == ButtonType.YES) {
					saveFileCalled();
					newFileCalled();
					if (Main.getBoardReadingAmount() > 0)
						throw new Exception();
				} else if (result.get() == ButtonType.NO) {
					clearAllData();
				}
				return false;
			} else {
				final Optional<ButtonType> result = showAlert(AlertType.WARNING, languageBundle.getString("main.sweepSettings.sampleMode.unmatched.clearSecondary"), ButtonType.OK,
						ButtonType.CANCEL);
				if (result.get() == ButtonType.OK) {
					newFileCalled();
					if (Main.getBoardReadingAmount() > 0)
						throw new Exception();
					return false;
				} else {
					throw new Exception();
				}
			}
		}
		return true;
	}

	/**
	 * Creates a string to display on screen based on a time duration, for example taken by a sweep to finish.
	 * 
	 * @param timeTakenMs The time taken in milliseconds
	 * @return The String taking into account minutes, seconds and milliseconds
	 */
	private String constructTimeTakenString(int timeTakenMs) {
		// Examples: 999 gives "999ms", 5250 gives "5s 250ms" and 61500 gives "1m 1s 500ms". A
		// negative time gives an empty string.
		if (timeTakenMs < 0) {
			return "";
		}
		if (timeTakenMs < 1000) {
			return String.format("%dms", timeTakenMs);
		} else if (timeTakenMs < 60000) {
			int timeTakenS = timeTakenMs / 1000;
			int timeTakenMsRemainder = timeTakenMs % 1000;
			return String.format("%ds %dms", timeTakenS, timeTakenMsRemainder);
		} else {
			int timeTakenM = timeTakenMs / 60000;
			int timeTakenSRemainder = (timeTakenMs % 60000) / 1000;
			int timeTakenMsRemainder = (timeTakenMs % 60000) % 1000;
			return String.format("%dm %ds %dms", timeTakenM, timeTakenSRemainder, timeTakenMsRemainder);
		}
	}

	/**
	 * Handler method for when the "Cancel" button is pressed during sweep.<br>
	 * Asks the driver to cancel the sweep, stops any continuous sweep and colors the progress bar red to show it was stopped.
	 */
	public void cancelSweep() {
		try {
			DriverLoader.driver().cancelSweep();
			// Disabled so the cancel is sent only once. Clearing the flag makes the running sweep
			// the last continuous pass.
			sweepCancelButton.setDisable(true);
			if (continuousSweepFlag) {
				sweepCancelButton.setText(languageBundle.getString("main.sweepSettings.cancelSweep.continuousButton.progress"));
			} else {
				sweepCancelButton.setText(languageBundle.getString("main.sweepSettings.cancelSweep.button.progress"));
			}
			continuousSweepFlag = false;
			sweepProgressBar.setStyle("-fx-accent: red;");
		} catch (DriverException exception) {
			return;
		}
	}

	/**
	 * Updates the progress bar to the sweep percentage reported by the driver.
	 */
	protected void updateProgressBarPercentage() {
		double valueToWrite;
		try {
			valueToWrite = DriverLoader.driver().getSweepPercentage();
		} catch (DriverException exception) {
			return;
		}
		// The driver reports 0 to 100 and a negative value when idle. ProgressBar expects 0 to 1,
		// so 42 becomes 0.42 and idle shows as empty.
		if (valueToWrite < 0) {
			valueToWrite = 0;
		}
		// The sweep thread calls this on every pass, so the bar is changed on the FX thread, and
		// only when the value has changed.
		final double progress = valueToWrite / 100;
		if (progress != shownProgress) {
			shownProgress = progress;
			Platform.runLater(() -> sweepProgressBar.setProgress(progress));
		}
	}

	/**
	 * Updates which chart tab to show; one or two port.<br>
	 * Calls chartManager's updateChart() in chartManagers for the actual update.
	 */
	private void updateChart() {
		if (Main.getBoardReadingAmount() > 0) {
			final boolean dualPortReading = Main.getBoardReading(0).getSweepMode() < 0;
			dualPortChartTab.setDisable(!dualPortReading);
			singlePortChartTab.setDisable(dualPortReading);

			if (dualPortReading)
				dualPortChartTab.getTabPane().getSelectionModel().select(dualPortChartTab);
			else
				singlePortChartTab.getTabPane().getSelectionModel().select(singlePortChartTab);
		} else {
			singlePortChartTab.setDisable(false);
			dualPortChartTab.setDisable(false);
		}

		for (IChartManager currentManager : chartManagers) {
			currentManager.updateChart();
		}
	}

	/**
	 * Updates frequency ranges according to the markers selected as limits and the main frequency ranges
	 */
	private void updateChartFrequencyRanges() {
		// Skipped while a marker is dragged. saveMovingMarkerPosition clears the flag before
		// calling this.
		if (movingMarker >= 0) // don't apply any changes if the marker is being moved
			return;
		for (IChartManager currentChart : chartManagers) {
			currentChart.updateMarkersFrequencyRange();
		}
	}

	/**
	 * Handler method for when the "Add Marker" item in Marker menu is clicked.<br>
	 * Adds a marker at the specified position, and updates markerPane and markerList to keep graphical elements updated.
	 * 
	 */
	public void addMarker() {
		// Nothing is added while either single-port chart is empty.
		if (dBChart.getData().isEmpty() || phaseChart.getData().isEmpty()) {
			return;
		}

		double markerXPos = -1;
		IChartManager chartUsed = null;
		// The first manager that returns a non-negative X value places the marker.
		for (IChartManager currentChart : chartManagers) {
			markerXPos = currentChart.getNewMarkerXValue();
			chartUsed = currentChart;
			if (markerXPos >= 0)
				break;
		}
		if (chartUsed == null) {
			return;
		}

		// The marker starts on every loaded reading, indexes 0 to n - 1.
		int[] allChartSeries = new int[Main.getBoardReadingAmount()];
		for (int readingIndex = 0; readingIndex < Main.getBoardReadingAmount(); readingIndex++) {
			allChartSeries[readingIndex] = readingIndex;

		}
		ChartMarkerManager newMarker = new ChartMarkerManager();
		// The new marker's number is size + 1, numbered from 1. The first manager converts X to a
		// frequency, and the others place the marker at that same frequency.
		long newMarkerFrequency = chartUsed.addMarker(newMarker, null, markerXPos, allChartSeries, markerList.size() + 1, () -> {
			markerListTable.refresh();
		});

		Color[] markerColors = null;
		for (IChartManager currentChart : chartManagers) {
			if (currentChart.equals(chartUsed)) {
				continue;
			}
			currentChart.addMarker(newMarker, markerColors, newMarkerFrequency, allChartSeries, markerList.size() + 1, () -> {
				markerList.update();
				updateChartFrequencyRanges();
			});
			// Null on the first pass lets the first manager choose the colors, which every later
			// manager then reuses.
			if (markerColors == null)
				markerColors = newMarker.getMarkerColors();
		}
		markerList.add(newMarker);
		markerList.update();
	}

	/**
	 * Handler method for when the "Add Marker" button is clicked in the marker menu column.<br>
	 * Gets the correct data from the appropriate fields and calls each chart manager's addMarker to handle the actual creation of the marker.
	 * 
	 */
	public void addManualMarker() {
		if (dBChart.getData().isEmpty() || phaseChart.getData().isEmpty()) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.markers.manualAdd.noData"), ButtonType.CANCEL);
			return;
		}
		long markerFreqConverted = 0;
		try {
			markerFreqConverted = getManualFrequencyMarkerInput();
		} catch (IllegalArgumentException exception) {
			markerFreqInput.setText("");
			markerFreqInput.setPromptText(languageBundle.getString("main.markers.manualAdd.invalid"));
			return;
		}

		int[] allChartSeries = new int[Main.getBoardReadingAmount()];
		for (int readingIndex = 0; readingIndex < Main.getBoardReadingAmount(); readingIndex++) {
			allChartSeries[readingIndex] = readingIndex;

		}
		ChartMarkerManager newMarker = new ChartMarkerManager();
		Color[] markerColors = null;
		for (IChartManager currentChart : chartManagers) {
			// The first manager chooses the colors and the others reuse them, so one marker looks
			// the same on every chart.
			currentChart.addMarker(newMarker, markerColors, markerFreqConverted, allChartSeries, markerList.size() + 1, () -> {
				markerList.update();
				updateChartFrequencyRanges();
			});
			if (markerColors == null)
				markerColors = newMarker.getMarkerColors();
		}
		markerList.add(newMarker);
		markerList.update();
	}

	/**
	 * Handler method for when the "Edit Marker" button is clicked in the marker menu column.<br>
	 * If a marker is currently selected, its position will be changed on the chart and on the marker list.
	 */
	public void editSelectedMarkerFreq() {
		long markerFreqConverted = 0;
		try {
			markerFreqConverted = getManualFrequencyMarkerInput();
		} catch (IllegalArgumentException exception) {
			markerFreqInput.setText("");
			markerFreqInput.setPromptText(languageBundle.getString("main.markers.manualAdd.invalid"));
			return;
		}
		if (markerListTable.getSelectionModel().isEmpty()) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.markers.addMenu.selectMarker.error"), ButtonType.OK);
			markerFreqInput.setText("");
			markerFreqInput.setPromptText(languageBundle.getString("main.markers.manualAdd.invalid"));
			return;
		}
		markerListTable.getSelectionModel().getSelectedItem().getValue().getMarker().updateMarker(markerFreqConverted);
		markerList.update();
		updateChartFrequencyRanges();
	}

	/**
	 * Grabs info from "markerFreqInput" and "markerFreqMultiplicator".
	 * 
	 * @throws IllegalArgumentException If the any data inside fields is invalid
	 * @return The frequency input which will be used to add the marker
	 */
	private long getManualFrequencyMarkerInput() throws IllegalArgumentException {
		double markerFreqUserInput;
		long freqMultiplicatorUserInput;
		if (markerFreqInput.getText() == null)
			throw new IllegalArgumentException("Empty input");
		try {
			markerFreqUserInput = Double.parseDouble(markerFreqInput.getText().replaceAll(",", "."));
		} catch (NumberFormatException exception) {
			throw new IllegalArgumentException("Invalid non-number input.");
		}
		freqMultiplicatorUserInput = userInputMultiplicatorConversion(markerFreqMultiplicator.getSelectionModel().getSelectedItem());
		if (freqMultiplicatorUserInput < 0)
			throw new IllegalArgumentException("Invalid multiplicator input.");
		if (markerFreqUserInput < 0)
			throw new IllegalArgumentException("Invalid frequency input.");
		markerFreqInput.setText("");
		markerFreqInput.setPromptText(languageBundle.getString("main.markers.manualAdd.promptText"));
		// The cast truncates, so "1.5" with MHz gives 1500000 and any sub-hertz part is dropped.
		// Unlike the sweep inputs, this value is not checked against the board limits. The input
		// is cleared only on success.
		return (long) (markerFreqUserInput * freqMultiplicatorUserInput);
	}

	/**
	 * Handler method for when the "Delete marker" item in a marker's menu is selected.<br>
	 * In addition to removing the marker from its internal position on the chart, it also updates the relative row in the left markers table view.
	 * 
	 * @param index Index of the marker to be deleted in markerList
	 */
	private void removeMarker(int index) {
		for (IChartManager currentChart : chartManagers) {
			currentChart.removeMarker((ChartMarkerManager) markerList.get(index));
		}
		// The renumbering below skips the removed marker, because its number is not greater than
		// itself. The manageRemovedMarker calls therefore still receive the deleted marker's
		// original number.
		int markerNumber = markerList.get(index).getMarkerNumber();
		// Markers numbered above the deleted one move down by one. Deleting marker 2 of 4 turns 3
		// and 4 into 2 and 3, so numbering stays contiguous from 1.
		for (int currentMarker = 0; currentMarker < markerList.size(); currentMarker++) {
			if (markerList.get(currentMarker).getMarkerNumber() > markerNumber)
				markerList.get(currentMarker).setMarkerNumber(markerList.get(currentMarker).getMarkerNumber() - 1);
		}
		// The "use marker" entry is added right after all multiplicators in initialize, so its
		// index equals frequencyMultiplicators.length. A range field holds a marker number only
		// while that entry is selected.
		if (freqRangeStartMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
			manageRemovedMarker(markerList.get(index).getMarkerNumber(), freqRangeStartInput);
		if (freqRangeStopMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
			manageRemovedMarker(markerList.get(index).getMarkerNumber(), freqRangeStopInput);
		if (freqStartDPMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
			manageRemovedMarker(markerList.get(index).getMarkerNumber(), freqStartDPInput);
		if (freqStopDPMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
			manageRemovedMarker(markerList.get(index).getMarkerNumber(), freqStopDPInput);
		// The marker is looked up by index, so its own remove() has to run before its list entry
		// is dropped.
		markerList.get(index).remove();
		markerList.remove(index);
		markerList.update();
	}

	private void manageRemovedMarker(int markerNumber, TextField rangeInput) {
		int rangeMarkerNumber;
		try {
			rangeMarkerNumber = Integer.parseInt(rangeInput.getText());
		} catch (NumberFormatException exception) {
			rangeInput.setText("");
			return;
		}
		// Example: after marker 2 is deleted, a field holding "2" is cleared and one holding "3"
		// becomes "2". A number below the deleted one is left alone.
		if (rangeMarkerNumber == markerNumber)
			rangeInput.setText("");
		else if (rangeMarkerNumber > markerNumber) { // since the actual marker list is already updated, and since a new marker numbering has already occurred, a decrement is needed
			rangeInput.setText(String.valueOf(rangeMarkerNumber - 1));
		}
	}

	/**
	 * Deletes all existing markers from the charts.<br>
	 * Also removes every row from the markerList table.
	 * 
	 */
	public void deleteAllMarkers() {
		for (IChartManager currentChart : chartManagers) {
			currentChart.removeAllMarkers();
		}
		for (IChartMarker currentMarker : markerList.getAllMarkers()) {
			currentMarker.remove();
		}
		markerList.clear();
		if (freqRangeStartMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
			freqRangeStartInput.setText("");
		if (freqRangeStopMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
			freqRangeStopInput.setText("");
		if (freqStartDPMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
			freqStartDPInput.setText("");
		if (freqStopDPMultiplicator.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
			freqStopDPInput.setText("");
	}

	/**
	 * Removes the selection from any selected marker inside the markerListTable.
	 */
	public void deselectAllMarkers() {
		markerListTable.getSelectionModel().clearSelection();
	}

	/**
	 * Sets the behavior of the markerListTable by adding wrappers to format the columns correctly and adding listeners.
	 */
	@SuppressWarnings("unchecked")
	private void prepareMarkerList() {
		// runLater lets the selection settle first. The selected series is then selected, and
		// every other marker is deselected.
		markerListTable.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) -> Platform.runLater(() -> {
			MarkerSeries selection = null;
			if (markerListTable.getSelectionModel().getSelectedItem() != null) {
				selection = markerListTable.getSelectionModel().getSelectedItem().getValue();
				selection.select();
			}
			for (IChartMarker current : markerList.getAllMarkers()) {
				if (selection != null && current.equals(selection.getMarker())) {
					continue;
				}
				current.setSelected(false);
			}
		}));

		markerListTable.setRoot(new TreeItem<>());
		markerList = new MarkerList(markerListTable);
		markerListTable.setRowFactory(tv -> {
			TreeTableRow<MarkerSeries> row = new TreeTableRow<>();
			row.itemProperty().addListener((observable, oldItem, newItem) -> {
				if (newItem == null) {
					row.setContextMenu(null);
					return;
				}

				// The menu is rebuilt only when the row shows a different series. markerIndex is
				// fixed at that moment.
				if (oldItem == null || !oldItem.equals(newItem)) {
					IChartMarker markerObj = newItem.getMarker();
					int markerIndex = markerList.getAllMarkers().indexOf(newItem.getMarker());
					MenuItem delMenuItem = new MenuItem(languageBundle.getString("main.markers.list.deleteMarkerText"));
					delMenuItem.onActionProperty().set(event -> removeMarker(markerIndex));
					CustomMenuItem[] markedSeriesControls = new CustomMenuItem[Main.getBoardReadingAmount()];
					for (int currentSeries = 0; currentSeries < markedSeriesControls.length; currentSeries++) {
						CheckBox currentSeriesMarkedControl = new CheckBox(languageBundle.getString("main.markers.list.trace") + " " + (currentSeries + 1));
						currentSeriesMarkedControl.setSelected(markerObj.isMarkedSeries(currentSeries));
						currentSeriesMarkedControl.setTextFill(Color.BLACK);
						int currentSeriesFinal = currentSeries;
						currentSeriesMarkedControl.selectedProperty().addListener((obs, oldVal, newVal) -> {
							// Removing and re-adding the marker at the same index forces the row
							// to redraw with the new series set.
							markerList.remove(markerIndex); // row refresh is needed
							if (newVal)
								markerObj.addMarkedSeries(currentSeriesFinal);
							else
								markerObj.removeMarkedSeries(currentSeriesFinal, false);
							markerList.addAt(markerObj, markerIndex);
						});
						markedSeriesControls[currentSeries] = new CustomMenuItem(currentSeriesMarkedControl);
					}
					MenuItem moveMarkerMenuItem = new MenuItem(languageBundle.getString("main.markers.list.moveMarker"));
					moveMarkerMenuItem.onActionProperty().set(event -> {
						// A marker with no marked series cannot be moved.
						if (markerObj.getSeriesAmount() == 0) {
							showAlert(AlertType.INFORMATION, languageBundle.getString("main.markers.list.moveMarker.error"), ButtonType.OK);
							return;
						}
						deselectAllMarkers();
						// The number and current pin point are stored so that ESC can put the
						// marker back.
						movingMarker = markerObj.getMarkerNumber();
						oldMovingMarkerFrequency = markerObj.getXAxisPinPoint();
					});
					Menu markedSeriesControlsMenu = new Menu(languageBundle.getString("main.markers.list.trace.listTitle"));
					markedSeriesControlsMenu.getItems().addAll(markedSeriesControls);
					MenuItem setAsStartMenuItem = new MenuItem(languageBundle.getString("main.markers.list.setAsStart"));
					MenuItem setAsStopMenuItem = new MenuItem(languageBundle.getString("main.markers.list.setAsStop"));
					setAsStartMenuItem.setOnAction(event -> {
						int markerNumber = markerObj.getMarkerNumber();
						// The single-port and dual-port range starts are both set to this marker's
						// number.
						String useMarkerOption = languageBundle.getString("main.chart.freqRange.useMarker");
						freqRangeStartMultiplicator.setValue(useMarkerOption);
						freqStartDPMultiplicator.setValue(useMarkerOption);
						freqRangeStartInput.setText(String.valueOf(markerNumber));
						freqStartDPInput.setText(String.valueOf(markerNumber));
						updateChartFrequencyRanges();
					});
					setAsStopMenuItem.setOnAction(event -> {
						int markerNumber = markerObj.getMarkerNumber();
						String useMarkerOption = languageBundle.getString("main.chart.freqRange.useMarker");
						freqRangeStopMultiplicator.setValue(useMarkerOption);
						freqStopDPMultiplicator.setValue(useMarkerOption);
						freqRangeStopInput.setText(String.valueOf(markerNumber));
						freqStopDPInput.setText(String.valueOf(markerNumber));
						updateChartFrequencyRanges();
					});
					ContextMenu markerAuxControls = new ContextMenu(delMenuItem, new SeparatorMenuItem(), moveMarkerMenuItem, markedSeriesControlsMenu, new SeparatorMenuItem(),
							setAsStartMenuItem, setAsStopMenuItem);
					row.setContextMenu(markerAuxControls);
				}
			});
			return row;
		});
	}

	/**
	 * Wraps the columns of the markerListTable with content and properly format it.
	 */
	@SuppressWarnings("unchecked")
	private void updateMarkerListColumns() {
		// The selection is saved here and restored after the columns are rebuilt.
		TreeItem<MarkerSeries> oldSelection = markerListTable.getSelectionModel().getSelectedItem();
		markerListTable.getSelectionModel().clearSelection();
		markerListTable.getColumns().clear();
		Callback<TreeTableColumn<MarkerSeries, String>, TreeTableCell<MarkerSeries, String>> centeredTextFactory = column -> new TreeTableCell<>() {
			@Override
			protected void updateItem(String item, boolean empty) {
				super.updateItem(item, empty);
				if (empty || item == null) {
					setText(null);
					setGraphic(null);
				} else {
					setText(item);
					setGraphic(null);
					setAlignment(Pos.CENTER);
				}
			}
		};

		TreeTableColumn<MarkerSeries, String> markerNumberColumn = new TreeTableColumn<>(languageBundle.getString("main.markers.list.number"));
		markerNumberColumn.setCellFactory(centeredTextFactory);
		markerNumberColumn.setCellValueFactory((TreeTableColumn.CellDataFeatures<MarkerSeries, String> cell) -> {
			// Only title rows show a number and frequency; series rows stay blank.
			if (cell.getValue().getValue() instanceof MarkerSeriesTitle) {
				return new SimpleStringProperty(String.valueOf(((MarkerSeriesTitle) cell.getValue().getValue()).getNumber()));
			}
			return new SimpleStringProperty("");
		});

		TreeTableColumn<MarkerSeries, String> markerFreqColumn = new TreeTableColumn<>(languageBundle.getString("main.markers.list.frequency"));
		markerFreqColumn.setCellFactory(centeredTextFactory);
		markerFreqColumn.setCellValueFactory((TreeTableColumn.CellDataFeatures<MarkerSeries, String> cell) -> {
			if (cell.getValue().getValue() instanceof MarkerSeriesTitle) {
				return new SimpleStringProperty(formatFrequency(((MarkerSeriesTitle) cell.getValue().getValue()).getFrequency()));
			}
			return new SimpleStringProperty("");
		});

		markerListTable.getColumns().add(markerNumberColumn);
		markerListTable.getColumns().add(markerFreqColumn);
		// With no usable reading, only the number and frequency columns are shown.
		if (Main.getBoardReadingAmount() < 1 || Main.getMainBoardReadingIndex() >= Main.getBoardReadingAmount()) {
			return;
		}
		if (Main.getBoardReading(0).getSweepMode() < 0) // two port
		{
			String[] dualPortNames = { "S11", "S12", "S21", "S22" };
			ArrayList<TreeTableColumn<MarkerSeries, String>> chartColumns = new ArrayList<>();
			for (String currentChart : dualPortNames) {
				chartColumns.add(new TreeTableColumn<MarkerSeries, String>(languageBundle.getString("main.dualChart." + currentChart + ".title")));
			}
			for (int currentColumn = 0; currentColumn < chartColumns.size(); currentColumn++) {
				TreeTableColumn<MarkerSeries, String> dBColumn = new TreeTableColumn<>(languageBundle.getString("main.chart.dBText"));
				TreeTableColumn<MarkerSeries, String> phaseColumn = new TreeTableColumn<>(languageBundle.getString("main.chart.phaseText"));
				// A marker's values come one per chart: the single-port chart at 0, then the
				// dual-port charts S11, S21, S12, S22.
				final int valueIndex = new int[] { 1, 3, 2, 4 }[currentColumn];
				dBColumn.setCellValueFactory((TreeTableColumn.CellDataFeatures<MarkerSeries, String> cell) -> {
					// Argument 1 asks for dB and 2 for phase.
					Double[] markerValue = cell.getValue().getValue().getPointedValue(1);
					if (markerValue != null && markerValue.length > valueIndex) {
						Double currentMarkerValue = markerValue[valueIndex];
						// Double.equals treats NaN as equal to NaN, unlike ==, so this test finds
						// missing values, which are shown as "---".
						if (currentMarkerValue.equals(Double.NaN)) {
							return new SimpleStringProperty("---");
						}
						return new SimpleStringProperty(String.format("%.3f", currentMarkerValue));
					}
					return new SimpleStringProperty("");
				});
				phaseColumn.setCellValueFactory((TreeTableColumn.CellDataFeatures<MarkerSeries, String> cell) -> {
					Double[] markerValue = cell.getValue().getValue().getPointedValue(2);
					if (markerValue != null && markerValue.length > valueIndex) {
						Double currentMarkerValue = markerValue[valueIndex];
						if (currentMarkerValue.equals(Double.NaN)) {
							return new SimpleStringProperty("---");
						}
						return new SimpleStringProperty(String.format("%.3f", currentMarkerValue));
					}
					return new SimpleStringProperty("");
				});
				dBColumn.setCellFactory(centeredTextFactory);
				phaseColumn.setCellFactory(centeredTextFactory);
				chartColumns.get(currentColumn).getColumns().add(dBColumn);
				chartColumns.get(currentColumn).getColumns().add(phaseColumn);
			}
			markerListTable.getColumns().addAll(chartColumns);
		} else // single port
		{
			TreeTableColumn<MarkerSeries, String> dBColumn = new TreeTableColumn<>(languageBundle.getString("main.chart.dBText"));
			TreeTableColumn<MarkerSeries, String> phaseColumn = new TreeTableColumn<>(languageBundle.getString("main.chart.phaseText"));
			dBColumn.setCellValueFactory((TreeTableColumn.CellDataFeatures<MarkerSeries, String> cell) -> {
				if (cell.getValue().getValue() instanceof MarkerSeriesTitle) {
					return new SimpleStringProperty("");
				}
				Double pointedValue = cell.getValue().getValue().getPointedValue(1)[0];
				if (pointedValue.equals(Double.NaN)) {
					return new SimpleStringProperty("---");
				}
				return new SimpleStringProperty(String.format("%.3f", cell.getValue().getValue().getPointedValue(1)[0]));
			});
			phaseColumn.setCellValueFactory((TreeTableColumn.CellDataFeatures<MarkerSeries, String> cell) -> {
				if (cell.getValue().getValue() instanceof MarkerSeriesTitle) {
					return new SimpleStringProperty("");
				}
				Double pointedValue = cell.getValue().getValue().getPointedValue(2)[0];
				if (pointedValue.equals(Double.NaN)) {
					return new SimpleStringProperty("---");
				}
				return new SimpleStringProperty(String.format("%.3f", cell.getValue().getValue().getPointedValue(2)[0]));
			});
			dBColumn.setCellFactory(centeredTextFactory);
			phaseColumn.setCellFactory(centeredTextFactory);
			markerListTable.getColumns().add(dBColumn);
			markerListTable.getColumns().add(phaseColumn);
		}
		// Column for marker color
		TreeTableColumn<MarkerSeries, Color> markerColorColumn = new TreeTableColumn<>(languageBundle.getString("main.markers.list.color"));
		markerColorColumn.setCellFactory(col -> new TreeTableCell<MarkerSeries, Color>() {
			private final ColorPicker colorPicker = new ColorPicker();

			{
				// Cells are reused, so the row is looked up by index at the moment the picker
				// changes.
				colorPicker.setOnAction(e -> getTreeTableView().getTreeItem(getIndex()).getValue().setColor(colorPicker.getValue()));
			}

			@Override
			protected void updateItem(Color color, boolean empty) {
				super.updateItem(color, empty);
				if (empty || color == null) {
					setGraphic(null);
				} else {
					colorPicker.setValue(color);
					setGraphic(colorPicker);
					setAlignment(Pos.CENTER);
				}
			}
		});
		markerColorColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getValue().getColor()));

		// Column for marker visibility
		TreeTableColumn<MarkerSeries, Boolean> markerVisibleColumn = new TreeTableColumn<>(languageBundle.getString("main.markers.list.visible"));
		markerVisibleColumn.setCellFactory(col -> new TreeTableCell<MarkerSeries, Boolean>() {
			private final CheckBox visibleCheckBox = new CheckBox();

			{
				visibleCheckBox.setOnAction(e -> getTreeTableView().getTreeItem(getIndex()).getValue().setShown(visibleCheckBox.selectedProperty().get()));
			}

			@Override
			protected void updateItem(Boolean visible, boolean empty) {
				super.updateItem(visible, empty);
				if (empty || visible == null) {
					setGraphic(null);
				} else {
					visibleCheckBox.selectedProperty().set(visible);
					setGraphic(visibleCheckBox);
					setAlignment(Pos.CENTER);
				}
			}
		});
		markerVisibleColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getValue().isShown()));

		// Column for marker comment
		TreeTableColumn<MarkerSeries, String> markerCommentColumn = new TreeTableColumn<>(languageBundle.getString("main.markers.list.comment"));
		markerCommentColumn.setCellFactory(col -> new TreeTableCell<MarkerSeries, String>() {
			private final TextField commentTextField = new TextField();

			{
				// Also fires when updateItem fills the field. A comment the series rejects is
				// stored as empty.
				commentTextField.textProperty().addListener((obs, oldVal, newVal) -> {
					MarkerSeries currentSeries = getTreeTableView().getTreeItem(getIndex()).getValue();
					try {
						currentSeries.setComment(newVal);
					} catch (IllegalArgumentException e) {
						currentSeries.setComment("");
					}
				});
			}

			@Override
			protected void updateItem(String comment, boolean empty) {
				super.updateItem(comment, empty);
				// Only an empty row hides the field; a null comment still shows an empty field.
				if (empty) {
					setGraphic(null);
				} else {
					commentTextField.setText(comment);
					setGraphic(commentTextField);
					setAlignment(Pos.CENTER);
				}
			}
		});
		markerCommentColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getValue().getComment()));

		markerListTable.getColumns().add(markerColorColumn);
		markerListTable.getColumns().add(markerVisibleColumn);
		markerListTable.getColumns().add(markerCommentColumn);

		markerListTable.getSelectionModel().select(oldSelection);
	}

	/**
	 * Handler for when the mouse moves over a chart.<br>
	 * Gets the chart stored in the user data of the hovered node, to update the cursor marker position of the charts.<br>
	 * If a marker is being moved, sets that marker's position to the user's pointed position.
	 * 
	 * @param event MouseEvent triggered by the user's mouse
	 */
	@SuppressWarnings("unchecked")
	public void updateCursorMarker(MouseEvent event) {
		// While dragging, the marker follows the mouse X in the chart pane of whichever tab is
		// visible.
		if (movingMarker >= 0) {
			IChartMarker markerToMove = markerList.getByMarkerNumber(movingMarker);
			if (markerToMove == null) { // can happen if the marker is deleted while moving it, for example
				movingMarker = -1;
				oldMovingMarkerFrequency = -1;
			} else {
				AnchorPane updatingAnchorPane = null;
				if (singlePortChartTab.isSelected()) {
					updatingAnchorPane = chartManagers[0].getPaneUnderCursor(event);
				} else if (dualPortChartTab.isSelected()) {
					updatingAnchorPane = chartManagers[1].getPaneUnderCursor(event);
				}
				markerToMove.updateMarkerByPosition(event.getX(), updatingAnchorPane);
			}
		} else if (Main.getMainBoardReadingIndex() < 0) {
			return;
		} else {
			// move cursor marker
			Node cursorHover = event.getPickResult().getIntersectedNode();
			// Only nodes whose user data is a chart react. That chart's axis converts the pixel to
			// a frequency, and every manager updates its cursor.
			if (cursorHover.getUserData() instanceof XYChart<?, ?>) {
				XYChart<Number, Number> chart = (XYChart<Number, Number>) cursorHover.getUserData();
				long hoveredFrequency = (((NumberAxis) chart.getXAxis()).getValueForDisplay(event.getX())).longValue();
				for (IChartManager currentChart : chartManagers) {
					currentChart.updateCursorMarker(hoveredFrequency);
				}
			}
		}
	}

	/**
	 * Handler for when the mouse of the user exits a chart.<br>
	 * It should remove the cursor marker associated with the chart.
	 */
	public void removeCursorMarker() {
		for (IChartManager currentChart : chartManagers) {
			currentChart.removeCursorMarker();
		}
	}

	/**
	 * Handler for when the user stops dragging a marker.<br>
	 * It ends the marker move and updates the chart frequency ranges.
	 */
	public void saveMovingMarkerPosition() {
		movingMarker = -1;
		oldMovingMarkerFrequency = -1;
		updateChartFrequencyRanges();
	}

	/**
	 * Updates the "Loaded files" tab showing infos of currently loaded readings.<br>
	 * The text for the check boxes is the file name of the reading. This function is called when saved and new readings are opened and also when a new sweep completes. It handles
	 * the whole update, adding new check boxes and removing previous ones.<br>
	 * Also updates the marker list columns.
	 * 
	 */
	private void updateLoadedFileSelectors() {
		loadedFilesList.getChildren().clear();
		ArrayList<CheckBox> updatedLoadedFileSelectors = new ArrayList<>();
		for (int currentReading = 0; currentReading < Main.getBoardReadingAmount(); currentReading++) {
			String checkBoxTitle = Main.getBoardReading(currentReading).getFileName();
			// Builds titles such as "1 : [<main tag>] out.s1p", numbered from 1. The tag text
			// comes from the bundle.
			if (currentReading == Main.getMainBoardReadingIndex())
				checkBoxTitle = ("[" + languageBundle.getString("main.loadedFiles.mainReading") + "] ").concat(checkBoxTitle);
			checkBoxTitle = String.valueOf(currentReading + 1).concat(" : ").concat(checkBoxTitle);
			updatedLoadedFileSelectors.add(currentReading, new CheckBox(checkBoxTitle));
			Button deleteButton = new Button(languageBundle.getString("main.loadedFiles.deleteButton"));
			// Each selector starts selected and is then overwritten by an earlier check box with
			// identical text. That text includes the position and the main-reading tag, so a
			// reading whose number or tag changed comes back selected.
			updatedLoadedFileSelectors.get(currentReading).setSelected(true); // to make readings visible by default
			updatedLoadedFileSelectors.get(currentReading).setMaxHeight(Double.MAX_VALUE);
			// to keep the selection from before in case a check box comes from the past updates
			updateCheckBoxSelectionIfFound(updatedLoadedFileSelectors.get(currentReading), loadedFileSelectors);
			int readingToDelete = currentReading;
			updatedLoadedFileSelectors.get(currentReading).setOnAction(event -> updateChartSeriesVisibility());
			deleteButton.setOnAction(event -> fileSelectorDelete(readingToDelete));

			updatedLoadedFileSelectors.get(currentReading).setPrefHeight(deleteButton.getHeight());
			updatedLoadedFileSelectors.get(currentReading).setMaxWidth(Double.MAX_VALUE);
			HBox controlWrapper = new HBox(updatedLoadedFileSelectors.get(currentReading), deleteButton);
			HBox.setMargin(updatedLoadedFileSelectors.get(currentReading), new Insets(0, 0, 0, 10.0));
			HBox.setHgrow(updatedLoadedFileSelectors.get(currentReading), Priority.ALWAYS);
			HBox.setMargin(deleteButton, new Insets(0, 10.0, 0, 0));
			HBox.setHgrow(deleteButton, Priority.NEVER);
			Separator separator = new Separator(Orientation.HORIZONTAL);
			separator.setPrefHeight(-1);
			loadedFilesList.getChildren().addAll(controlWrapper, separator);
			VBox.setMargin(separator, new Insets(0, 5.0, 0, 5.0));
		}

		// The outer list is the same object both chart managers received at construction. The new
		// selectors therefore go into slot 0; assigning a new outer list to the field would leave
		// the managers reading old check boxes.
		if (loadedFileSelectors.isEmpty()) {
			loadedFileSelectors.add(0, updatedLoadedFileSelectors);
		} else {
			loadedFileSelectors.set(0, updatedLoadedFileSelectors);
		}
		updateMarkerListColumns();
	}

	/**
	 * Updates a chart's displayed content by enabling/disabling collections based on the relative loaded reading check box.
	 * 
	 */
	public void updateChartSeriesVisibility() {
		for (IChartManager currentChart : chartManagers) {
			currentChart.updateChartSeriesVisibility();
		}
	}

	/**
	 * Handler method for when a file delete button is pressed on the "Loaded File" tab.<br>
	 * It deletes that readings from all charts, and also manages the reading opened in the save file. But keep in mind the actual file is NOT deleted!
	 * 
	 * @param readingToDelete Position of the reading to delete
	 */
	private void fileSelectorDelete(int readingToDelete) {
		for (IChartMarker currentMarker : markerList.getAllMarkers()) {
			// Markers drop the deleted series before the reading indexes shift.
			currentMarker.removeMarkedSeries(readingToDelete, true);
			markerList.updateSeries(currentMarker);
		}
		markerList.update();
		// Deleting the main reading detaches the output file.
		if (Main.getMainBoardReadingIndex() == readingToDelete) {
			OutputData.close();
			updateReadingNotSavedFlag(false);
			updateOutputFileText();
		}
		Main.removeBoardReading(readingToDelete);
		// Single-port series are removed by index, which assumes the chart's series order matches
		// the reading order.
		dBChart.getData().remove(readingToDelete);
		phaseChart.getData().remove(readingToDelete);
		updateLoadedFileSelectors();
		updateChart();
	}

	/**
	 * Copies the selection state of a previous check box with the same text, if any, onto the input check box.
	 * 
	 * @param input  The check box to update
	 * @param search The previous check box lists to search in
	 */
	private static void updateCheckBoxSelectionIfFound(CheckBox input, ArrayList<ArrayList<CheckBox>> search) {
		if (search == null || search.isEmpty())
			return;
		// Only slot 0 is searched.
		for (CheckBox currentSearch : search.get(0)) {
			if (input.getText().equals(currentSearch.getText())) {
				input.setSelected(currentSearch.isSelected());
				return;
			}
		}
	}

	/**
	 * Handler method for when the "Add a file" button is pressed in "Loaded Files" tab.<br>
	 * Loads a reading from file but doesn't link it to the output file stored in OutputData.
	 * 
	 */
	public void addFile() {
		final File loadFile = chooseFile(languageBundle.getString("main.loadedFiles.loader.title"), new ExtensionFilter(languageBundle.getString("main.file.touchstone.name"), "*.s1p", "*.s2p"),
				Main.getProgramFolderPath() + Main.savesFolderName);
		if (loadFile == null)
			return;
		BoardReading reading;
		try {
			reading = OutputData.readFrom(loadFile);
		} catch (IOException exception) {
			showAlert(AlertType.ERROR, languageBundle.getString("main.file.open.readError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(), ButtonType.CLOSE);
			return;
		}
		try {
			// false keeps this reading separate from the output file.
			Main.addBoardReading(reading, false);
		} catch (IllegalArgumentException exception) {
			showAlert(AlertType.WARNING, languageBundle.getString("main.loadedFiles.loader.addReadingError") + "\n" + languageBundle.getString("error.detail") + "\n" + exception.toString(),
					ButtonType.CLOSE);
			return;
		}
		updateLoadedFileSelectors();
		updateChart();
	}

	/**
	 * Rounds values of 10 or more to their first significant digit, to look better on graphs.<br>
	 * A second digit above 5 rounds up, below 5 rounds down and exactly 5 is kept, e.g. 256 -> 250, 33456 -> 30000, 876543 -> 900000.
	 * 
	 * @param input The Bigdecimal value to round
	 * @return The rounded value, as BigDecimal
	 */
	private static BigDecimal roundValue(BigDecimal input) {
		// Rounding works on the decimal string of the value, not on arithmetic. Values under 10
		// come back unchanged. Worked numbers: 256 has second digit 5, which is kept, so it
		// becomes 250. 33456 has second digit 3, so it becomes 30000. 876543 has second digit 7,
		// so the first digit goes up and it becomes 900000.
		if (input.doubleValue() < 10) {
			return input;
		}
		char[] tickUnitStr = String.valueOf(input).toCharArray();
		int firstDigit = -1, secondDigit = -1;
		for (int search = 0; search < tickUnitStr.length; search++) {
			// The first nonzero digit is the leading significant digit, and zeros before it are
			// skipped. If the character after it is not a digit, such as a decimal point, the
			// digit after that one is treated as the second digit.
			if (tickUnitStr[search] > '0' && tickUnitStr[search] <= '9') {
				firstDigit = search;
				if (tickUnitStr[search + 1] >= '0' && tickUnitStr[search + 1] <= '9') {
					secondDigit = search + 1;
				} else {
					secondDigit = search + 2;
				}
				break;
			}
		}
		if (tickUnitStr[secondDigit] > '5') {
			tickUnitStr[secondDigit] = '0';
			// A leading 9 that rounds up has to carry. If the 9 is the first character, the string
			// grows by one place, so 96 becomes 100. Otherwise the character before it is
			// incremented, stepping over a decimal point.
			if (tickUnitStr[firstDigit] == '9') {
				if (firstDigit > 0) {
					if (tickUnitStr[firstDigit - 1] == '.') {
						tickUnitStr[firstDigit - 2]++;
					} else {
						tickUnitStr[firstDigit - 1]++;
					}
				} else {
					// Builds "10" followed by the characters after the old first digit. The second
					// digit was already set to '0', so "96" becomes "100" and "960" becomes "1000"
					// once the trailing digits are zeroed.
					char[] expand = new char[tickUnitStr.length + 1];
					expand[0] = '1';
					expand[1] = '0';
					for (int copy = 1; copy < tickUnitStr.length; copy++) {
						expand[copy + 1] = tickUnitStr[copy];
					}
					tickUnitStr = expand;
				}
			} else {
				tickUnitStr[firstDigit]++;
			}
		} else if (tickUnitStr[secondDigit] < '5') {
			tickUnitStr[secondDigit] = '0';
		}
		// Every digit after the second becomes 0, fractional digits included. Non-digit characters
		// such as the decimal point are kept, so 256.7 becomes 250.0.
		for (int round = secondDigit + 1; round < tickUnitStr.length; round++) {
			if (tickUnitStr[round] > '0' && tickUnitStr[round] <= '9') {
				tickUnitStr[round] = '0';
			}
		}
		return new BigDecimal(String.valueOf(tickUnitStr));
	}

	/**
	 * Computes the range between two ticks of an input axis based on its size (length).
	 * 
	 * @param input The axis to analyze
	 * @throws IllegalArgumentException If the parameter is null
	 */
	public static void computeTickUnit(NumberAxis input) throws IllegalArgumentException {
		if (input == null) {
			throw new IllegalArgumentException("Argument passed is null");
		}
		double axisSpan = input.getUpperBound() - input.getLowerBound();
		if (axisSpan < 0) {
			throw new IllegalArgumentException("Span between upper and lower bound of axis is negative. Parameter passed is invalid.");
		}
		double axisSize;
		// The longer side counts as the axis length, so the same computation serves horizontal and
		// vertical axes.
		if (input.getWidth() > input.getHeight()) {
			axisSize = input.getWidth();
		} else {
			axisSize = input.getHeight();
		}
		// The tick count is the axis length in pixels divided by 60, and the span is split into
		// that many steps. Example: a 3e8 Hz span on a 500 px axis gives 8.33 ticks and a raw unit
		// of 3.6e7, which rounds to 4e7. On a zero-size axis the division gives an infinite or NaN
		// value, which new BigDecimal rejects with a NumberFormatException.
		BigDecimal computedTickUnit = new BigDecimal(axisSpan / (axisSize / 60.0)); // one tick every 60 pixels
		computedTickUnit = roundValue(computedTickUnit);
		input.setTickUnit(computedTickUnit.doubleValue());
	}

	/**
	 * Handles the continuous update of the frequency range limits of the chart.<br>
	 * Overrides the default JavaFX autoranging by setting the boundaries (upper and lower) after each data update, then disabling autoranging. The
	 * listener removes itself once the bounds are changed while autoranging is off.
	 * 
	 * @param chart The chart to enable auto range to
	 */
	public static void enableFrequencyAutoRange(XYChart<Number, Number> chart) throws IllegalArgumentException
	{
		if (chart == null) {
			throw new IllegalArgumentException("Passed parameter is null");
		}
		Runnable updateChartAutoRange = () -> {
			// Does nothing until the chart holds a series for every loaded reading, so bounds are
			// never taken from a partly filled chart.
			if (chart.getData().size() < Main.getBoardReadingAmount() || chart.getData().isEmpty()) {
				return;
			}
			chart.getXAxis().setAutoRanging(true);
			// With no main reading, the range spans all loaded readings. Otherwise it runs from
			// the first to the last X value of the main reading's series, which assumes its points
			// are in ascending frequency.
			if (Main.getMainBoardReadingIndex() < 0) {
				double lowestFreq = Main.getReadingsMinFreq();
				double highestFreq = Main.getReadingsMaxFreq();
				((NumberAxis) chart.getXAxis()).setUpperBound(highestFreq);
				((NumberAxis) chart.getXAxis()).setLowerBound(lowestFreq);
				computeTickUnit(((NumberAxis) chart.getXAxis()));
			} else {
				if (Main.getMainBoardReadingIndex() < chart.getData().size()) // to avoid overriding the limits before the charts have finished updating
				{
					((NumberAxis) chart.getXAxis()).setUpperBound(chart.getData().get(Main.getMainBoardReadingIndex()).getData().get(chart.getData().get(Main.getMainBoardReadingIndex()).getData().size() - 1)
							.getXValue().doubleValue());
					((NumberAxis) chart.getXAxis()).setLowerBound(chart.getData().get(Main.getMainBoardReadingIndex()).getData().get(0).getXValue().doubleValue());
					computeTickUnit(((NumberAxis) chart.getXAxis()));
				}
			}
			// Autoranging is switched off again so that JavaFX does not recompute the bounds just
			// written.
			chart.getXAxis().setAutoRanging(false);
		};
		ListChangeListener<XYChart.Series<Number, Number>> customAutoRange = event -> updateChartAutoRange.run();
		chart.getData().addListener(customAutoRange);
		// Runs once straight away, so data already on the chart when this is called also gets a
		// range.
		updateChartAutoRange.run();
		ChangeListener<Number> autoRangeAutoremove = (obs, oldVal, newVal) -> {
			// The auto-range runnable turns autoranging on before it writes the bounds, so its own
			// writes never remove the listener. Only a bound change made while autoranging is off,
			// such as a manual range, detaches it.
			if (chart.getXAxis().isAutoRanging())
				return;
			chart.getData().removeListener(customAutoRange);
		};
		((NumberAxis) chart.getXAxis()).upperBoundProperty().addListener(autoRangeAutoremove);
		((NumberAxis) chart.getXAxis()).lowerBoundProperty().addListener(autoRangeAutoremove);
	}

	/**
	 * Internal method for converting the input sample amount raw string value from user into value used by the driver for sweep.
	 * 
	 * @param userInput The raw string from sampleAmountInput
	 * @return The positive integer parsed from the string, or -1 if invalid
	 */
	private static int sampleAmountConversion(String userInput) {
		if (userInput == null)
			return -1;
		if (userInput.length() == 0)
			return -1;
		int userInputNumber;
		try {
			// Integer.valueOf rejects decimals and values beyond the int range, and both give -1.
			userInputNumber = Integer.valueOf(userInput);
		} catch (NumberFormatException invalidFormat) {
			return -1;
		}
		if (userInputNumber <= 0)
			return -1;
		return userInputNumber;
	}

	/**
	 * Internal method for converting the raw string value from user into Long value used by the application and driver for sweep.
	 * 
	 * @param userInput  The raw string from freqInput
	 * @param multiplier The Long representing the exponential multiplier
	 * @return A Long containing the frequency input in Hz, or -1 if invalid or outside the supported range
	 */
	private static long userInputFreqConversion(String userInput, long multiplier) {
		if (userInput == null)
			return -1;
		if (userInput.length() == 0)
			return -1;
		if (multiplier <= 0L)
			return -1;
		long userInputNumberMultiplied;
		try {
			// Double.valueOf also accepts exponent forms such as "1e3", and the cast truncates.
			// Example: "2.5" with GHz gives 2500000000.
			double userInputNumber = Double.valueOf(userInput);
			userInputNumberMultiplied = (long) (userInputNumber * multiplier);
		} catch (NumberFormatException invalidFormat) {
			return -1;
		}
		long minSupportedFreq, maxSupportedFreq;
		try {
			minSupportedFreq = BoardSettings.getSavedSettings().getMinFreq();
			maxSupportedFreq = BoardSettings.getSavedSettings().getMaxFreq();
		} catch (DriverException driverErr) {
			return -1;
		}

		// Both limits are inclusive. If the settings cannot be read, the result is -1.
		if (userInputNumberMultiplied < minSupportedFreq || userInputNumberMultiplied > maxSupportedFreq)
			return -1;
		return userInputNumberMultiplied;
	}

	/**
	 * Internal method for grabbing the user input relative to the multiplicator for frequencies from the array.<br>
	 * The method finds the index of the chosen multiplicator and returns 10 raised to three times that index
	 * 
	 * @param choiceValue The string chosen by the user through the choice box
	 * @return A Long representing the answer, or -1 if the choice is null or not found
	 */
	public static long userInputMultiplicatorConversion(String choiceValue) {
		int choiceFound = -1;
		if (choiceValue == null)
			return -1;
		for (int searchIterator = 0; searchIterator < Main.frequencyMultiplicators.length; searchIterator++) {
			// The comparison ignores case, and there is no break, so with duplicate entries the
			// last match wins. The marker option appended to some choice boxes is not in this
			// array, and choosing it yields -1.
			if (choiceValue.toLowerCase().equals(Main.frequencyMultiplicators[searchIterator].toLowerCase()))
				choiceFound = searchIterator;
		}
		if (choiceFound < 0)
			return -1;
		// Each step in the multiplicator list is a factor of 1000. Index 0 gives 1, index 1 gives
		// 1000, index 2 gives 1000000, and so on, so the list order fixes the units.
		choiceFound *= 3;
		final int base = 10;
		long multiplicator = 1;
		for (int power = 1; power <= choiceFound; power++)
			multiplicator *= base;
		return multiplicator;
	}

	/**
	 * Internal method for grabbing the user input relative to the sweep type from the array.
	 * 
	 * @param choice The value read from the choice box
	 * @return The integer representing the sample mode
	 */
	private static int convertSweepType(String choice) {
		int choiceFound = -1;
		if (choice == null)
			return -1;
		for (int searchIterator = 0; searchIterator < Main.sweepModes.length; searchIterator++) {
			if (choice.equals(Main.sweepModes[searchIterator])) {
				choiceFound = searchIterator;
			}
		}
		return choiceFound;
	}
}
