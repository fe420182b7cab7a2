package guiManager.chartManagement;

import dataManager.GraphData;

import exceptions.DriverException;

import guiManager.BoardSettings;
import guiManager.ColorPalette;
import guiManager.markers.ChartMarker;
import guiManager.markers.ChartMarkerManager;
import guiManager.markers.CursorMarker;
import guiManager.markers.IChartMarker;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

import main.Controller;
import main.Main;

/**
 * Interface for the charts created from the GUI panel
 * 
 *
 */
public final class DualPortChartMgr implements IChartManager{
	
	/**
	 * The two parameters are dB and phase, in that order in the color arrays.
	 */
	private final int chartParameters = 2; //Amount of chart parameters (Phase and magnitude of those charts)
	/**
	 * The comparison is case-insensitive, so the "Auto" written by updateChartRange also matches.
	 */
	private final String autoRangeText = "auto";
	
	private ArrayList<ChartMarker> chartMarkers;
	private ArrayList<ArrayList<CheckBox>> seriesSelectors;
	
	/**
	 * Each list holds four entries, in S11, S21, S12, S22 order.
	 */
	private final ArrayList<XYChart<Number, Number>> dBCharts = new ArrayList<>(4);
	
	private final ArrayList<XYChart<Number, Number>> phaseCharts = new ArrayList<>(4);
	
	private final RadioButton [] dBSelectors = new RadioButton [4];
	
	private final RadioButton [] phaseSelectors = new RadioButton [4];
	
	private final AnchorPane [] chartPanes = new AnchorPane [4];
	
	private final ContextMenu [] markerAddMenus = new ContextMenu [4];	
	
	/**
	 * This sentinel is passed in place of a multiplicator name when a field holds a marker number.
	 */
	private final String useMarkerFreq = "markerFreq";
	
	/**
	 * This is the preview line shown while a marker-add menu is open.
	 */
	private CursorMarker markerAddLine = null;
    
	private CheckBox showCursorMarkerBox;
	private CursorMarker cursorMarker;
	
	private TextField dBStartInput, dBStopInput, phaseStartInput, phaseStopInput, freqStartInput, freqStopInput;
	private ChoiceBox<String> freqStartMultiplicatorInput, freqStopMultiplicatorInput;
	private MenuButton dBRangeMenu, phaseRangeMenu, freqRangeMenu;	
		
	/**
	 * DualPortChartMgr object constructor
	 * @param _S11dBChart - Reference to the s11 dB chart passed
	 * @param _S11PhaseChart - Reference to the s11 phase chart passed
	 * @param _S12dBChart - Reference to the s12 dB chart passed
	 * @param _S12PhaseChart - Reference to the s12 phase chart passed
	 * @param _S21dBChart - Reference to the s21 dB chart passed
	 * @param _S21PhaseChart - Reference to the s21 phase chart passed
	 * @param _S22dBChart - Reference to the s22 dB chart passed
	 * @param _S22PhaseChart - Reference to the s22 phase chart passed
	 * @param _S11dBSelector - Reference to the s11 dB type selector passed
	 * @param _S11PhaseSelector - Reference to the s11 phase type selector passed
	 * @param _S12dBSelector - Reference to the s12 dB type selector passed
	 * @param _S12PhaseSelector - Reference to the s12 phase type selector passed
	 * @param _S21dBSelector - Reference to the s21 dB type selector passed
	 * @param _S21PhaseSelector - Reference to the s21 phase type selector passed
	 * @param _S22dBSelector - Reference to the s22 dB type selector passed
	 * @param _S22PhaseSelector - Reference to the s22 phase type selector passed
	 * @param _S11Pane - Reference to the s11 charts container
	 * @param _S12Pane - Reference to the s12 charts container
	 * @param _S21Pane - Reference to the s21 charts container
	 * @param _S22Pane - Reference to the s22 charts container
	 * @param _showCursorMarkerBox - Reference to the check box that makes the cursor markers visible
	 * @param _dBStartInput - Reference to the text field in which the user can input the start of the dB range to show
	 * @param _dBStopInput - Reference to the text field in which the user can input the stop of the dB range to show
	 * @param _phaseStartInput - Reference to the text field in which the user can input the start of the phase range to show
	 * @param _phaseStopInput - Reference to the text field in which the user can input the stop of the phase range to show
	 * @param _freqStartInput - Reference to the text field in which the user can input the start of the frequency range to show
	 * @param _freqStopInput - Reference to the text field in which the user can input the stop of the frequency range to show
	 * @param _freqStartMultiplicatorInput - Reference to the ChoiceBox to choose how to multiply the frequency start value
	 * @param _freqStopMultiplicatorInput - Reference to the ChoiceBox to choose how to multiply the frequency stop value
	 * @param _dBRangeMenu - Reference to the MenuButton used to change the dB chart range
	 * @param _phaseRangeMenu - Reference to the MenuButton used to change the phase chart range
	 * @param _freqRangeMenu - Reference to the MenuButton used to change the frequency chart range
	 * @param _seriesSelectors - Reference to the series selector list
	 * @param _S11markerAddMenu - Reference to the ContextMenu for the s11 marker addition
	 * @param _S12markerAddMenu - Reference to the ContextMenu for the s12 marker addition
	 * @param _S21markerAddMenu - Reference to the ContextMenu for the s21 marker addition
	 * @param _S22markerAddMenu - Reference to the ContextMenu for the s22 marker addition
	 */
	public DualPortChartMgr (XYChart<Number, Number> _S11dBChart, XYChart<Number, Number> _S11PhaseChart, 
			XYChart<Number, Number> _S12dBChart, XYChart<Number, Number> _S12PhaseChart,
			XYChart<Number, Number> _S21dBChart, XYChart<Number, Number> _S21PhaseChart,
			XYChart<Number, Number> _S22dBChart, XYChart<Number, Number> _S22PhaseChart,
			RadioButton _S11dBSelector, RadioButton _S11PhaseSelector, RadioButton _S12dBSelector, RadioButton _S12PhaseSelector,
			RadioButton _S21dBSelector, RadioButton _S21PhaseSelector, RadioButton _S22dBSelector, RadioButton _S22PhaseSelector,
			AnchorPane _S11Pane, AnchorPane _S12Pane, AnchorPane _S21Pane, AnchorPane _S22Pane,
			CheckBox _showCursorMarkerBox,
			TextField _dBStartInput, TextField _dBStopInput, 
			TextField _phaseStartInput, TextField _phaseStopInput, 
			TextField _freqStartInput, TextField _freqStopInput,
    		ChoiceBox<String> _freqStartMultiplicatorInput, ChoiceBox<String> _freqStopMultiplicatorInput,
			MenuButton _dBRangeMenu, MenuButton _phaseRangeMenu, MenuButton _freqRangeMenu,
			ArrayList<ArrayList<CheckBox>> _seriesSelectors,
			ContextMenu _S11markerAddMenu, ContextMenu _S12markerAddMenu, ContextMenu _S21markerAddMenu, ContextMenu _S22markerAddMenu)
	{
		// Every per-chart list and array uses the index order S11, S21, S12, S22, not the
		// parameter order. Chart i, selector i, pane i and context menu i must all stay on the
		// same index.
		dBCharts.add(0, _S11dBChart); //Place the arguments inside the appropriate member variable
		phaseCharts.add(0, _S11PhaseChart);
		dBCharts.add(1, _S21dBChart);
		phaseCharts.add(1, _S21PhaseChart); 
		dBCharts.add(2, _S12dBChart);
		phaseCharts.add(2, _S12PhaseChart);
		dBCharts.add(3, _S22dBChart);
		phaseCharts.add(3, _S22PhaseChart);
		dBSelectors[0] = _S11dBSelector;
		phaseSelectors[0] = _S11PhaseSelector;
		dBSelectors[1] = _S21dBSelector;
		phaseSelectors[1] = _S21PhaseSelector;
		dBSelectors[2] = _S12dBSelector;
		phaseSelectors[2] = _S12PhaseSelector;
		dBSelectors[3] = _S22dBSelector;
		phaseSelectors[3] = _S22PhaseSelector;
		chartPanes[0] = _S11Pane;
		chartPanes[1] = _S21Pane;
		chartPanes[2] = _S12Pane;
		chartPanes[3] = _S22Pane;
		showCursorMarkerBox = _showCursorMarkerBox;
		dBStartInput = _dBStartInput;
		dBStopInput = _dBStopInput;
		phaseStartInput = _phaseStartInput;
		phaseStopInput = _phaseStopInput;
		freqStartInput = _freqStartInput;
		freqStopInput = _freqStopInput;
		freqStartMultiplicatorInput = _freqStartMultiplicatorInput;
		freqStopMultiplicatorInput = _freqStopMultiplicatorInput;
		dBRangeMenu = _dBRangeMenu;
		phaseRangeMenu = _phaseRangeMenu;
		freqRangeMenu = _freqRangeMenu;
		seriesSelectors = _seriesSelectors;
		markerAddMenus[0] = _S11markerAddMenu;
		markerAddMenus[1] = _S21markerAddMenu;
		markerAddMenus[2] = _S12markerAddMenu;
		markerAddMenus[3] = _S22markerAddMenu;
		
		// dB uses axis 1 and phase uses axis 2. Editing either field reapplies both ends.
		dBStartInput.setOnAction(e -> updateChartRange(dBStartInput, dBStopInput, null, null, 1)); //Set the action listener on the enter key pressed event
		dBStopInput.setOnAction(e -> updateChartRange(dBStartInput, dBStopInput, null, null, 1));
		phaseStartInput.setOnAction(e -> updateChartRange(phaseStartInput, phaseStopInput, null, null, 2));
		phaseStopInput.setOnAction(e -> updateChartRange(phaseStartInput, phaseStopInput, null, null, 2));
		// Frequency fields go through updateFrequencyAxisRange so the marker-number option is
		// honored.
		freqStartInput.setOnAction(e -> updateFrequencyAxisRange());
		freqStartMultiplicatorInput.setOnAction(e -> updateFrequencyAxisRange());
		freqStopInput.setOnAction(e -> updateFrequencyAxisRange());
		freqStopMultiplicatorInput.setOnAction(e -> updateFrequencyAxisRange());
		
		for(int currentChartType = 0; currentChartType < dBCharts.size(); currentChartType++)
		{
			// A final copy lets each scroll handler keep its own chart index.
			final int currentChartTypeFinal = currentChartType;
			// Scrolling either X axis of a pair shifts the frequency range of all charts.
			dBCharts.get(currentChartType).getXAxis().setOnScroll(event -> 
			{
				frequencyAxisScrolled(event, currentChartTypeFinal);
			});
			phaseCharts.get(currentChartType).getXAxis().setOnScroll(event -> 
			{
				frequencyAxisScrolled(event, currentChartTypeFinal);
			});
		}
		
		// All three axes start in auto mode, and the frequency call picks up the default
		// multiplicator.
		updateChartRange(Double.NaN, Double.NaN, null, null, 1); //Initialize the axes ranges
		updateChartRange(Double.NaN, Double.NaN, null, null, 2);
		updateChartRange(Double.NaN, Double.NaN, null, null, 3);
		//Set the menu listeners
		ObservableList<MenuItem> items = dBRangeMenu.getItems();
		items.get(0).setOnAction(e -> updateChartRange(Double.NaN, Double.NaN, null, null, 1)); //auto option
		// These are preset dB ranges. Item 1 of the dB and phase menus gets no action here.
		items.get(2).setOnAction(e -> updateChartRange(-10.0, 0.0, null, null, 1));
		items.get(3).setOnAction(e -> updateChartRange(-30.0, 0.0, null, null, 1));
		items.get(4).setOnAction(e -> updateChartRange(-100.0, 0.0, null, null, 1));
		items = phaseRangeMenu.getItems();
		items.get(0).setOnAction(e -> updateChartRange(Double.NaN, Double.NaN, null, null, 2));
		items.get(2).setOnAction(e -> updateChartRange(-10.0, 10.0, null, null, 2));
		items.get(3).setOnAction(e -> updateChartRange(-30.0, 30.0, null, null, 2));
		items.get(4).setOnAction(e -> updateChartRange(-180.0, 180.0, null, null, 2));
		items = freqRangeMenu.getItems();
		items.get(0).setOnAction(e -> updateChartRange(Double.NaN, Double.NaN, null, null, 3));
		items.get(1).setOnAction(e ->
		{
			if(Main.getMainBoardReadingIndex() < Main.getBoardReadingAmount()) //If the board is connected, set the limit range of those of the board
			{
				// Multiplying by 1.0 gives a double, which boxes to Double for this overload.
				updateChartRange(Main.getBoardReading(Main.getMainBoardReadingIndex()).getMinFreq() * 1.0, 
						Main.getBoardReading(Main.getMainBoardReadingIndex()).getMaxFreq() * 1.0, null, null, 3);
			}
			else //If the board is not connected, use the board settings stored in RAM
			{
				try 
				{
					updateChartRange(BoardSettings.getSavedSettings().getMinFreq() * 1.0, 
							BoardSettings.getSavedSettings().getMaxFreq() * 1.0, null, null, 3);
				} 
				catch (DriverException exception) //The system does not know what frequencies to show
				{
					updateChartRange(Double.NaN, Double.NaN, null, null, 3);
				}
			}
		});
		
		//Prepare marker addition context menus
		for(int currentChart = 0; currentChart < chartPanes.length; currentChart++)
		{
			prepareContextMenu(markerAddMenus[currentChart], chartPanes[currentChart], dBCharts.get(currentChart).getXAxis());
		}
		
		chartMarkers = new ArrayList<>();
	}
	
	/**
	 * Prepare the marker addition context menu
	 * @param input - ContextMenu to prepare
	 */
	@SuppressWarnings("unchecked")
	private void prepareContextMenu(ContextMenu input, AnchorPane chartPane, Axis<Number> callingChartAxis)
	{
		input.setOnShowing(e ->
		{
			// The menu's screen anchor is turned into a pane-local X. That X is then read as a
			// display position on the calling chart's X axis to get a frequency.
			double contextXPos = chartPane.screenToLocal(input.getAnchorX(), 0).getX(); //The target add line X position
			ArrayList<ArrayList<XYChart<Number, Number>>> charts = new ArrayList<ArrayList<XYChart<Number, Number>>>();
			for(int currentChart = 0; currentChart < dBCharts.size(); currentChart++) //Prepare array for the preparation of the add marker lines
			{
				charts.add(currentChart, new ArrayList<XYChart<Number, Number>>());
				charts.get(currentChart).add(dBCharts.get(currentChart));
				charts.get(currentChart).add(phaseCharts.get(currentChart));
			}
			
			ArrayList<AnchorPane> containers = new ArrayList<>();
			for(AnchorPane currentElement : chartPanes) containers.add(currentElement);
			ArrayList<Integer> seriesIndexes = new ArrayList<>();
			// The main reading index is clamped to at least 0, so the line is never built for a
			// negative series index.
			int markerAddLineIndex = Integer.max(Main.getMainBoardReadingIndex(), 0);
			for(int currentChart = 0; currentChart < dBCharts.size(); currentChart++)
			{
				seriesIndexes.add(markerAddLineIndex); //Add line appears for the visible trace
			}
            try {
				markerAddLine = new CursorMarker(charts, seriesIndexes, containers, 
						callingChartAxis.getValueForDisplay(contextXPos).longValue()); 
			} catch (IllegalArgumentException exception) { return; }
            for(int currentPane = 0; currentPane < chartPanes.length; currentPane++) 
            {
            	// The line is shown only where its trace is visible, set separately for dB (0) and
            	// phase (1).
            	markerAddLine.setVisibility(currentPane, 0, dBCharts.get(currentPane).getData().get(markerAddLineIndex).getNode().isVisible());
            	markerAddLine.setVisibility(currentPane, 1, phaseCharts.get(currentPane).getData().get(markerAddLineIndex).getNode().isVisible());
            }
		});
		input.setOnHiding(e ->
		{
			// The preview line is removed whenever the menu closes.
			if(markerAddLine != null) markerAddLine.remove();
		});
	}
	
	/**
	 * Add one marker into the 4 charts on screen
	 * @param markerMgr - Manager to which the markers are added
	 * @param markerColors - The colors of the markers. Can be null (random)
	 * @param xAxisValue - X Axis position of the marker
	 * @param seriesIndexesMarked - Array containing the index of the series that were marked in the screen
	 * @param markerNumber - Number used to identify this marker
	 * @param markerUpdateRoutine - Routine called if information of a ChartMarker is updated. Does not run on Platform thread.
	 */
	@Override
	public void addMarker(ChartMarkerManager markerMgr, Color[] markerColors, long xAxisValue, int [] seriesIndexesMarked, int markerNumber, Runnable markerUpdateRoutine)
	{
		ArrayList<ChartMarker> newMarkers = new ArrayList<ChartMarker>();
		for(int currentChart = 0; currentChart < dBCharts.size(); currentChart++)
		{
			ChartMarker newMarker = new ChartMarker(dBCharts.get(currentChart), phaseCharts.get(currentChart), chartPanes[currentChart], markerColors, 
					xAxisValue, seriesIndexesMarked, markerNumber, markerUpdateRoutine);
			newMarker.setdBShown(dBSelectors[currentChart].isSelected());
			// Each marker starts with the dB and phase visibility of its own chart's selectors.
			newMarker.setPhaseShown(phaseSelectors[currentChart].isSelected());
			for(int currentSeries = 0; currentSeries < seriesIndexesMarked.length; currentSeries++)
			{
				// Each marked series follows the selector of its own reading in the first selector list.
				newMarker.setMarkedSeriesVisible(seriesIndexesMarked[currentSeries], seriesSelectors.get(0).get(seriesIndexesMarked[currentSeries]).isSelected());
			}
			newMarkers.add(newMarker);
			// Later charts reuse the colors of the first marker created, so all four markers of
			// one call share colors even when null was passed.
			if(markerColors == null) markerColors = newMarker.getMarkerColors(); //Use the same color for the other plots
		}
		// The manager's list must already hold an element at index 0; the new markers are inserted
		// right after it.
		markerMgr.getMarkers().addAll(1, newMarkers);
		chartMarkers.addAll(newMarkers);
	}
	
	/**
	 * Add one marker into the 4 panes on screen and automatically find the frequency corresponding to the X position
	 * @param markerMgr - Manager to which the markers are added
	 * @param markerColors - The colors of the markers. Can be null (random)
	 * @param xAxisPosition - X screen position of the marker
	 * @param seriesIndexesMarked - Array containing the index of the series that were marked in the screen
	 * @param markerNumber - Number used to identify this marker
	 * @param markerUpdateRoutine - Routine called if information of a ChartMarker is updated. Does not run on Platform thread.
	 * @return Long - Frequency at which the marker was added
	 */
	@Override
	public long addMarker(ChartMarkerManager markerMgr, Color[] markerColors, double xAxisPosition, int[] seriesIndexesMarked, int markerNumber, Runnable markerUpdateRoutine)
	{
		long markerFrequency = -1;
		// Only the dB charts' X axes are searched, and the first axis whose screen span holds the
		// X wins.
		for(XYChart<Number, Number> currentElement : dBCharts) //Look for the chart containing the X Point
		{
			if(nodeContainsX(currentElement.getXAxis(), xAxisPosition))
			{
				// The screen X is converted into that axis's local X before the frequency is read.
				markerFrequency = currentElement.getXAxis().getValueForDisplay(currentElement.getXAxis().screenToLocal(xAxisPosition, 0).getX()).longValue();
				break;
			}
		}
		
		// A negative frequency is treated as not found, the same as an X outside every dB chart's
		// X axis.
		if(markerFrequency < 0) throw new IllegalArgumentException("Marker position passed was not found");
		
		ArrayList<ChartMarker> newMarkers = new ArrayList<ChartMarker>();
		for(int currentChart = 0; currentChart < dBCharts.size(); currentChart++)
		{
			ChartMarker newMarker = new ChartMarker(dBCharts.get(currentChart), phaseCharts.get(currentChart), chartPanes[currentChart], markerColors, 
					markerFrequency, seriesIndexesMarked, markerNumber, markerUpdateRoutine);
			newMarker.setdBShown(dBSelectors[currentChart].isSelected());
			newMarker.setPhaseShown(phaseSelectors[currentChart].isSelected());
			for(int currentSeries = 0; currentSeries < seriesIndexesMarked.length; currentSeries++)
			{
				newMarker.setMarkedSeriesVisible(seriesIndexesMarked[currentSeries], seriesSelectors.get(0).get(seriesIndexesMarked[currentSeries]).isSelected());
			}
			newMarkers.add(newMarker);
			if(markerColors == null) markerColors = newMarker.getMarkerColors(); //Uses the same color for the other plots
		}
		// addAll at index 1 needs at least one element in the list, so an empty manager list first
		// gets a null at index 0. The new markers always follow index 0.
		if(markerMgr.getMarkers().isEmpty()) markerMgr.getMarkers().add(0, null);
		markerMgr.getMarkers().addAll(1, newMarkers);
		chartMarkers.addAll(newMarkers);
		return markerFrequency;
	}
	
	/**
	 * Check if the node passed contains the x passed
	 * @param node - Node to verify
	 * @param xPosition - X position to look for
	 * @return boolean - True if it was found, false if not
	 */
	private boolean nodeContainsX(Node node, double xPosition) {
	    double XlowerBound = node.localToScreen(node.getBoundsInLocal()).getMinX(); //Calculate left/right edge of the charts on screen with the whole sccene topleft corner being (0, 0)
	    double XupperBound = node.localToScreen(node.getBoundsInLocal()).getMaxX();
	    // Both edges count as inside.
	    return (xPosition >= XlowerBound && xPosition <= XupperBound);
	}
	
	/**
	 * Return the X position (scene position) at which the new markers can be added
	 * @return double - New marker addition X value. Negative if invalid
	 */
	@Override
	public double getNewMarkerXValue()
	{
		for(int currentChart = 0; currentChart < 4; currentChart++)
		{
			// The first showing menu in S11, S21, S12, S22 order gives the anchor, a screen X as
			// expected by the addMarker overload that takes a position.
			if(markerAddMenus[currentChart].isShowing()) return markerAddMenus[currentChart].getAnchorX();
		}
		return -1; //Query was invalid
	}
	
	/**
	 * Remove a marker from charts
	 * @param markerMgr - Manager to remove from the chart
	 */
	@Override
	public void removeMarker(ChartMarkerManager markerMgr)
	{
		for(ChartMarker currentMarker : markerMgr.getMarkers())
		{
			// Each marker held by the manager is dropped from this list; markers not held here are
			// ignored.
			chartMarkers.remove(currentMarker);
		}
	}
	
	/**
	 * Remove all the markers from the interface
	 */
	@Override
	public void removeAllMarkers()
	{
		chartMarkers.clear();
	}
	
	/**
	 * Reload charts from the board readings stored in main.Main
	 */
	@Override
	public void updateChart()
	{
		// Two colors per reading are drawn from the palette on every update, even for readings
		// that keep their earlier style.
		Color[] seriesColors = new Color[Main.getBoardReadingAmount() * 2]; //Two colors per board reading
        for(int currentColor = 0; currentColor < seriesColors.length; currentColor++)
        {
        	seriesColors[currentColor] = ColorPalette.getNext();
        }
        
        for(int currentChartType = 0; currentChartType < dBCharts.size(); currentChartType++)
        {
    		updateSingleChart(currentChartType, seriesColors);
        }
	}
	
	/**
	 * Update the frequency axis range
	 */
	private void updateFrequencyAxisRange()
	{
		String startMultiplicator = freqStartMultiplicatorInput.getValue();
		String stopMultiplicator = freqStopMultiplicatorInput.getValue();
		//Use the marker frequency if the multiplicator index received is the marker frequency value
		if(freqStartMultiplicatorInput.getSelectionModel().getSelectedIndex() 
				== Main.frequencyMultiplicators.length) startMultiplicator = useMarkerFreq;
		if(freqStopMultiplicatorInput.getSelectionModel().getSelectedIndex() 
				== Main.frequencyMultiplicators.length) stopMultiplicator = useMarkerFreq;
		updateChartRange(freqStartInput, freqStopInput, startMultiplicator, stopMultiplicator, 3);
	}
	
	/**
	 * Update the frequency axis range using marker numbers corresponding to their frequency as value
	 */
	@Override
	public void updateMarkersFrequencyRange()
	{
		// This runs only when at least one end uses marker numbers and neither field says auto.
		if(freqStartMultiplicatorInput.getSelectionModel().getSelectedIndex() 
				!= Main.frequencyMultiplicators.length && 
			freqStopMultiplicatorInput.getSelectionModel().getSelectedIndex() 
				!= Main.frequencyMultiplicators.length) return; //Not the right option
		if(freqStartInput.getText().equalsIgnoreCase(autoRangeText) || 
			freqStopInput.getText().equalsIgnoreCase(autoRangeText)) return; //Cannot use marker frequencies properly with auto range option
		updateFrequencyAxisRange();
	}
	
	/**
	 * Get the stroke color of the series passed (if available)
	 * @param series - XYChart.Series to read the stroke color from
	 * @return Color - null if the stroke it is not available
	 */
	private static Color extractStrokeColorFromSeries(XYChart.Series<?, ?> series) {
        String style = series.getNode().getStyle(); //Get the style CSS code associated with the series

        if (style == null) {
            return null;
        }

        //Look for the -fx-stroke: rgba pattern 
        //\d+ matches one or more digits
        //() indicates capturing group
        //s* matches zero or more whitespace characters
        Pattern pattern = java.util.regex.Pattern.compile("-fx-stroke:\\s*rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+),\\s*([\\d.]+)\\)");
        Matcher matcher = pattern.matcher(style);

        if (matcher.find()) { //There was a match
            int red = Integer.parseInt(matcher.group(1)); //Use the capturing groups
            int green = Integer.parseInt(matcher.group(2));
            int blue = Integer.parseInt(matcher.group(3));
            double opacity = Double.parseDouble(matcher.group(4)); //Read the opacity of the trace

            // Color.rgb throws IllegalArgumentException for channels above 255 or an opacity
            // outside 0 to 1.
            return Color.rgb(red, green, blue, opacity); //Create the new color using the RGB values set for this object
        }
        
        return null;
    }

	/**
	 * Get the series color for the chart containing the series index passed
	 * @param traceIndex - Index of the series containing the color to get
	 * @return Color[] - List of colors associated with the series (dB color at index 0, phase color at index 1)
	 * @throws IllegalArgumentException - Thrown if the index was incorrect
	 */
	@Override
	public Color[] getTraceColor(int traceIndex) throws IllegalArgumentException
	{
		// Valid indexes come from the S11 dB chart's series count.
		if(traceIndex < 0 || traceIndex >= dBCharts.get(0).getData().size()) throw new IllegalArgumentException("Invalid index parameter passed");
		Color [] output = new Color[getParameters()];
		// Colors are read from the S11 charts only, and setTraceColor keeps all four charts in
		// step.
		output[0] = extractStrokeColorFromSeries(dBCharts.get(0).getData().get(traceIndex));
		output[1] = extractStrokeColorFromSeries(phaseCharts.get(0).getData().get(traceIndex));
		return output;
	}
	
	/**
	 * Set the series color for the chart containing the series index passed
	 * @param traceIndex - Index of the series containing the color to set
	 * @param colors - List of colors associated with the series
	 * @throws IllegalArgumentException - Thrown if the index was incorrect or colors was either null or not the length of the chart parameters
	 */
	@Override
	public void setTraceColor(int traceIndex, Color[] colors) throws IllegalArgumentException
	{
		if(traceIndex < 0 || traceIndex >= dBCharts.get(0).getData().size()) throw new IllegalArgumentException("Invalid index parameter passed");
		if(colors == null || colors.length != getParameters()) throw new IllegalArgumentException("Invalid color parameter passed");
		for(XYChart<Number, Number> current : dBCharts)
		{
			// The whole inline style is replaced, so only the stroke remains.
			current.getData().get(traceIndex).getNode().setStyle(String.format("-fx-stroke: %s;", ColorPalette.colorToRGBA(colors[0])));
		}
		for(XYChart<Number, Number> current : phaseCharts)
		{
			current.getData().get(traceIndex).getNode().setStyle(String.format("-fx-stroke: %s;", ColorPalette.colorToRGBA(colors[1])));
		}
	}
	
	/**
	 * Get the amount of parameters that this chart displays
	 * @return int - Amount of chart pairs that are graphically displayed by the chart manager
	 */
	@Override
	public int getParameters()
	{
		return this.chartParameters;
	}
	
	/**
	 * Update a single chart
	 * @param chartType - Chart to update
	 * @param colors - Array containing the new chart colors. Each board is set to use two spots in this array
	 */
	private void updateSingleChart(int chartType, Color [] colors) throws IllegalArgumentException
	{
		if(chartType > dBCharts.size() || chartType < 0) throw new IllegalArgumentException("Invalid chart type passed.");
		// The colors array must hold exactly two entries per board reading.
		if(colors == null || colors.length != (Main.getBoardReadingAmount() * 2)) throw new IllegalArgumentException("Invalid colors array passed to the method");
		
		// With no readings, both charts are emptied and the selectors lose any text prefix.
		if(Main.getBoardReadingAmount() < 1) 
		{
			dBCharts.get(chartType).getData().clear();
			phaseCharts.get(chartType).getData().clear();
			dBSelectors[chartType].setText("dB"); //No prefix before the text
			phaseSelectors[chartType].setText("phase");
			return;
		}
		
		// Styles are saved by series index before the charts are cleared, so reading i keeps the
		// style of whatever series was at index i before.
		String [] oldColorsdB = new String[dBCharts.get(chartType).getData().size()];
        String [] oldColorsPhase = new String[phaseCharts.get(chartType).getData().size()];
        for(int currentFill = 0; currentFill < dBCharts.get(chartType).getData().size(); currentFill++)
        {
        	oldColorsdB[currentFill] = dBCharts.get(chartType).getData().get(currentFill).getNode().getStyle();
        }
        
        for(int currentFill = 0; currentFill < phaseCharts.get(chartType).getData().size(); currentFill++)
        {
        	oldColorsPhase[currentFill] = phaseCharts.get(chartType).getData().get(currentFill).getNode().getStyle();
        }
        
        dBCharts.get(chartType).getData().clear();
        phaseCharts.get(chartType).getData().clear();
		
        //Display the charts
        for(int currentReading = 0; currentReading < Main.getBoardReadingAmount(); currentReading++) //Board order index
        {
        	GraphData [][] rawReading = Main.getBoardReading(currentReading).getReading(); //Get the raw data point information
        	// A reading that lacks this chart type adds no series to this chart.
        	if(chartType < rawReading.length) //Chart type contained inside the reading 
        	{
        		GraphData [] graphData = rawReading[chartType]; //Get the information about the board plot
        		XYChart.Series<Number, Number> dBSeries = new XYChart.Series<>();
                XYChart.Series<Number, Number> phaseSeries = new XYChart.Series<>();
                for(GraphData currentData : graphData)
                {
                	dBSeries.getData().add(new XYChart.Data<>(currentData.getFrequency(), currentData.getdB())); //Frequency in x value, dB in y
                	phaseSeries.getData().add(new XYChart.Data<>(currentData.getFrequency(), currentData.getPhase())); //Frequency in x value, Phase in y
                }
                
                // The series index equals the reading index, which the color and visibility code
                // relies on.
                dBCharts.get(chartType).getData().add(currentReading, dBSeries); //Add a new chart line representing the board. Board first
                phaseCharts.get(chartType).getData().add(currentReading, phaseSeries);
                
                //Colors change when traces get drawn
                if(currentReading == Main.getMainBoardReadingIndex())
                {
                	// The main reading always gets the default dB and phase colors, whatever its
                	// earlier style was.
                	phaseSeries.getNode().setStyle(String.format("-fx-stroke: %s;", ColorPalette.colorToRGBA(Controller.defaultPhaseColor)));
                	dBSeries.getNode().setStyle(String.format("-fx-stroke: %s;", ColorPalette.colorToRGBA(Controller.defaultdBColor)));
                } 
                else 
                {
                	try
                    {
                		// Readings beyond the old series count take colors from the array: dB at
                		// 2i and phase at 2i + 1. For example, reading 3 uses colors[6] and
                		// colors[7].
                		if(currentReading < oldColorsdB.length) dBSeries.getNode().setStyle(oldColorsdB[currentReading]);
                    	else dBSeries.getNode().setStyle("-fx-stroke: " + ColorPalette.colorToRGBA(colors[currentReading * 2]) + ";"); //x and y color inserted
                    	if(currentReading < oldColorsPhase.length) phaseSeries.getNode().setStyle(oldColorsPhase[currentReading]);
                    	else phaseSeries.getNode().setStyle("-fx-stroke: " + ColorPalette.colorToRGBA(colors[currentReading * 2 + 1]) + ";"); //Skip a value between the colors
                    }
                    catch(IllegalArgumentException exception)
                    {
                    	throw new IllegalArgumentException("Contents of passed color array are null");
                    }
                }
        	}
        } 
        updateSingleChartSeriesVisibility(chartType);
	}
	
	/**
	 * Find the series that are hidden
	 */
	@Override
	public void updateChartSeriesVisibility()
	{
		for(int currentChartType = 0; currentChartType < dBCharts.size(); currentChartType++)
		{
			updateSingleChartSeriesVisibility(currentChartType);
		}
	}
	
	/**
	 * Find the series that are hidden in a chart
	 * @param chartType - Index of the chart to update
	 */
	private void updateSingleChartSeriesVisibility(int chartType)
	{
		if(chartType < 0 || chartType >= this.dBCharts.size() || chartType >= this.phaseCharts.size()) 
			throw new IllegalArgumentException("Invalid chart type passed.");
		// If either chart is empty there are no traces to update, and marker visibility is left as
		// it is.
		if(dBCharts.get(chartType).getData().isEmpty() || phaseCharts.get(chartType).getData().isEmpty()) return; //Empty chart
		
		// The loop stops at whichever runs out first, the readings or the selectors.
		for(int currentReading = 0; currentReading < Main.getBoardReadingAmount() && currentReading < seriesSelectors.get(0).size(); currentReading++)
        {
        	// Each trace first follows its reading's selector in seriesSelectors.get(0), a single
        	// list that serves all four charts.
        	dBCharts.get(chartType).getData().get(currentReading).getNode().setVisible(seriesSelectors.get(0).get(currentReading).isSelected());
        	phaseCharts.get(chartType).getData().get(currentReading).getNode().setVisible(seriesSelectors.get(0).get(currentReading).isSelected());
        	for(ChartMarker currentMarker : chartMarkers)
        	{
        		if(currentMarker.isMarkedSeries(currentReading)) 
        			currentMarker.setMarkedSeriesVisible(currentReading, seriesSelectors.get(0).get(currentReading).isSelected());
        	}
        }

        // Traces that are still visible are then hidden if this chart's dB or phase selector is
        // off. A trace shows only when both its reading and its type are selected.
        if(!dBCharts.get(chartType).getData().isEmpty()) dBCharts.get(chartType).getData().forEach(currentElement -> 
        {
        	if(currentElement.getNode().isVisible())
        		currentElement.getNode().setVisible(dBSelectors[chartType].isSelected());
        });
        if(!phaseCharts.get(chartType).getData().isEmpty()) phaseCharts.get(chartType).getData().forEach(currentElement -> 
        {
        	if(currentElement.getNode().isVisible())
        		currentElement.getNode().setVisible(phaseSelectors[chartType].isSelected());
        });
        dBCharts.get(chartType).horizontalGridLinesVisibleProperty().set(dBSelectors[chartType].isSelected());
        phaseCharts.get(chartType).horizontalGridLinesVisibleProperty().set(phaseSelectors[chartType].isSelected());
        // chartMarkers holds markers in groups of four, one per chart in that same index order, so
        // chart type t of group g sits at g * 4 + t. With 8 markers and chart type 2 this touches
        // indexes 2 and 6; with fewer than four markers the loop does not run.
        for(int currentMarker = 0; currentMarker <= chartMarkers.size() - dBCharts.size(); currentMarker += dBCharts.size())
        {
        	chartMarkers.get(currentMarker + chartType).setdBShown(dBSelectors[chartType].isSelected());
        	chartMarkers.get(currentMarker + chartType).setPhaseShown(phaseSelectors[chartType].isSelected());
        }
	}
	
	/**
	 * Update the specified chart range
	 * @param start - Start of the range of the chart (NaN for auto)
	 * @param stop - Stop of the range of the chart (NaN for auto)
	 * @param startMultiplicator - Multiplicator of the value for frequency ranges
	 * @param stopMultiplicator - Multiplicator of the value for frequency ranges
	 * @param axis - 1 -> dB; 2 -> Phase; 3 -> Frequency
	 * @throws IllegalArgumentException - Invalid axis parameter passed and/or invalid multiplicators passed
	 */
	private void updateChartRange(Double start, Double stop, String startMultiplicator, String stopMultiplicator, int axis) throws IllegalArgumentException
	{
		TextField startInput, stopInput;
		boolean isFrequency = false;
		switch(axis)
		{
		case 1:
			startInput = dBStartInput;
			stopInput = dBStopInput;
			break;
		case 2:
			startInput = phaseStartInput;
			stopInput = phaseStopInput;
			break;
		case 3:
			isFrequency = true;
			startInput = freqStartInput;
			stopInput = freqStopInput;
			break;
		default:
			throw new IllegalArgumentException("Invalid axis parameter passed");
		}
		if(isFrequency)
		{
			if(startMultiplicator == null || stopMultiplicator == null)
			{
				// dB and phase callers pass null multiplicators. For frequency, both ends then
				// default to the entry at index 2 of Main.frequencyMultiplicators.
				startMultiplicator = Main.frequencyMultiplicators[2];
				stopMultiplicator = Main.frequencyMultiplicators[2];
			}
		}
		if(Double.isNaN(start) || Double.isNaN(stop))
		{
			// This text matches autoRangeText case-insensitively in the TextField overload, which
			// then switches the axes to auto range.
			startInput.setText("Auto");
			stopInput.setText("Auto");
		}
		else
		{
			if(!isFrequency)
			{
				startInput.setText(String.valueOf(start));
				stopInput.setText(String.valueOf(stop));
			}
			else //Adjust the range for frequency axis
			{
				// The shown value is the axis value divided by the multiplicator. For example,
				// 2500000 with a conversion factor of 1000 is shown as 2500.0.
				startInput.setText(String.valueOf(start / Controller.userInputMultiplicatorConversion(startMultiplicator)));
				stopInput.setText(String.valueOf(stop / Controller.userInputMultiplicatorConversion(stopMultiplicator)));
			}
		}
		
		if(isFrequency) //Sets multiplicators to the value given
		{
			boolean startValid = false, stopValid = false;
			for(String currentMultiplicator : Main.frequencyMultiplicators)
			{
				// Both names must appear in Main.frequencyMultiplicators. The text fields have
				// already been rewritten when this throws.
				if(startMultiplicator.equals(currentMultiplicator)) startValid = true;
				if(stopMultiplicator.equals(currentMultiplicator)) stopValid = true;
			}
			if(!startValid || !stopValid) throw new IllegalArgumentException("Multiplicator passed is invalid");
			freqStartMultiplicatorInput.setValue(startMultiplicator);
			freqStopMultiplicatorInput.setValue(stopMultiplicator);
		}

		// The range is applied from the text fields, so the Double values take effect only through
		// the text just written.
		updateChartRange(startInput, stopInput, startMultiplicator, stopMultiplicator, axis); //Set the values
	}
	
	/**
	 * Update the specified chart range using text input interface
	 * @param start - Start of the frequency range of the chart(text field)
	 * @param stop - Stop of the frequency range of the chart(text field)
	 * @param startMultiplicator - Multiplicator of the value for frequency ranges
	 * @param stopMultiplicator - Multiplicator of the value for frequency ranges
	 * @param axis - 1 -> dB; 2 -> Phase; 3 -> Frequency
	 * @throws IllegalArgumentException - Invalid axis parameter passed and/or start/stop parameters are null
	 */
	private void updateChartRange(TextField start, TextField stop, String startMultiplicator, String stopMultiplicator, int axis)
	{
		if(start == null || stop == null) throw new IllegalArgumentException("Start/Stop parameters are null.");
		ArrayList<NumberAxis> axisGroup;
		axisGroup = new ArrayList<NumberAxis>();
		switch(axis) //Collect the axes to update based on the axis type
		{
		case 1: //dB charts
			for(XYChart<Number, Number> currentChart : dBCharts)
			{
				axisGroup.add((NumberAxis)currentChart.getYAxis());
			}
			break;
		case 2: //Phase charts
			for(XYChart<Number, Number> currentChart : phaseCharts)
			{
				axisGroup.add((NumberAxis)currentChart.getYAxis());
			}
			break;
		case 3: //Frequency charts
			//Add both the phase and dB charts
			for(XYChart<Number, Number> currentChart : dBCharts)
			{
				axisGroup.add((NumberAxis)currentChart.getXAxis());
			}
			for(XYChart<Number, Number> currentChart : phaseCharts)
			{
				axisGroup.add((NumberAxis)currentChart.getXAxis());
			}
			// Frequency axes change only when both multiplicators are given. Without them this
			// returns before any axis is touched.
			if(startMultiplicator == null || stopMultiplicator == null) return; //No list of frequency multiplicators was provided
			break;
		default:
			throw new IllegalArgumentException("Invalid axis parameter passed");
		}
		for(NumberAxis currentAxis : axisGroup)
		{
			updateChartRange(start, stop, startMultiplicator, stopMultiplicator, currentAxis);
		}
	}
	
	/**
	 * Update the specified chart range using reference to a NumberAxis
	 * @param start - Start of the range of the chart(text field)
	 * @param stop - Stop of the range of the chart(text field)
	 * @param startMultiplicator - Multiplicator of the value for frequency ranges
	 * @param stopMultiplicator - Multiplicator of the value for frequency ranges
	 * @param axis - Axis to update
	 * @throws IllegalArgumentException - Thrown if an invalid parameter was passed with the arguments
	 */
	private void updateChartRange(TextField start, TextField stop, String startMultiplicator, String stopMultiplicator, NumberAxis axis)
	{
		if(start.getText().equalsIgnoreCase(autoRangeText) || stop.getText().equalsIgnoreCase(autoRangeText))
		{
			// Choosing auto clears any red error styling left from an earlier entry.
			start.setStyle("");
			stop.setStyle("");
			// Without multiplicators (dB and phase), the axis uses plain auto ranging. With them,
			// the axis must be a frequency axis, and its dB and phase charts get frequency auto
			// range together.
			if(startMultiplicator == null && stopMultiplicator == null) axis.setAutoRanging(true);
			else //The axis must be at the frequency
			{
				XYChart<Number, Number> dBChart = null, phaseChart = null;
				for(int currentChart = 0; currentChart < dBCharts.size(); currentChart++)
				{
					// This matches either X axis of a pair, so the same pair is handled once for
					// its dB axis and again for its phase axis.
					if(axis.equals(dBCharts.get(currentChart).getXAxis()) || axis.equals(phaseCharts.get(currentChart).getXAxis()))
					{
						dBChart = dBCharts.get(currentChart);
						phaseChart = phaseCharts.get(currentChart);
					}
				}
				if(dBChart == null || phaseChart == null) throw new IllegalArgumentException("Invalid axis passed");
				Controller.enableFrequencyAutoRange(phaseChart);
				Controller.enableFrequencyAutoRange(dBChart);
			}
			return;
		}
		else
		{
			BigDecimal startValue;
			try
			{
				startValue = new BigDecimal(start.getText());
			}catch(NumberFormatException exception)
			{
				// An unparsable entry is cleared and marked red, and no axis changes.
				start.setText("");
				start.setStyle("-fx-text-fill: red");
				return;
			}
			BigDecimal stopValue;
			try
			{
				stopValue = new BigDecimal(stop.getText());
			}catch(NumberFormatException exception)
			{
				stop.setText("");
				stop.setStyle("-fx-text-fill: red");
				return;
			}
			if(startMultiplicator != null && stopMultiplicator != null) //Adjust every input to the specified multiplicators
			{
				// In marker-frequency mode the typed value is a marker number. intValue drops the
				// fraction, so "2.7" looks up marker 2.
				if(startMultiplicator.equals(useMarkerFreq)) startValue = getMarkerNumberFrequency(startValue.intValue());
				else startValue = startValue.multiply(BigDecimal.valueOf(Controller.userInputMultiplicatorConversion(startMultiplicator)));
				if(stopMultiplicator.equals(useMarkerFreq)) stopValue = getMarkerNumberFrequency(stopValue.intValue());
				else stopValue = stopValue.multiply(BigDecimal.valueOf(Controller.userInputMultiplicatorConversion(stopMultiplicator)));
				// A negative result counts as invalid and is marked red, like an unparsable entry.
				if(startValue != null && startValue.longValue() < 0) startValue = null;
				if(stopValue != null && stopValue.longValue() < 0) stopValue = null;
			}
			if(startValue == null) start.setStyle("-fx-text-fill: red");
			if(stopValue == null) stop.setStyle("-fx-text-fill: red");
			if(startValue == null || stopValue == null) return;
			// Start must be strictly below stop, so equal values are rejected too.
			if(startValue.compareTo(stopValue) >= 0)
			{
				start.setStyle("-fx-text-fill: red");
				stop.setStyle("-fx-text-fill: red");
				return;
			}
			else
			{
				start.setStyle("");
				stop.setStyle("");
			}
			// Auto ranging is turned off first, because while it is on the axis replaces these
			// bounds with its own.
			axis.setAutoRanging(false);
			axis.setLowerBound(startValue.doubleValue()); 
			axis.setUpperBound(stopValue.doubleValue());
			
			Controller.computeTickUnit(axis); //Recalculate the tickUnit taking the dimensions of the plot area
			
		}
	}
	
	/**
	 * Get the frequency of one marker of the board.
	 * @param number - Number of the marker
	 * @return BigDecimal - Frequency of the marker specified. Null if marker number is invalid
	 */
	private BigDecimal getMarkerNumberFrequency(int number)
	{
		IChartMarker marker = null;
		for(IChartMarker current : chartMarkers)
		{
			if(current.getMarkerNumber() == number) marker = current; //Last marker with this number is selected
		}
		if(marker == null) return null; //Marker not found 
		return BigDecimal.valueOf(marker.getXAxisValue());
	}
	
	/**
	 *  Update the frequency of the chart when the scroll wheel moves.
	 * @param event - ScrollEvent to react to
	 * @param chartType - Index of the chart whose frequency axis was scrolled
	 */
	private void frequencyAxisScrolled(ScrollEvent event, int chartType)
	{
		// Without readings there is no frequency span to scroll within.
		if(Main.getBoardReadingAmount() <= 0) return;
		// Scrolling is ignored while either end is set to a marker number rather than a frequency.
		if(freqStartMultiplicatorInput.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length || 
				freqStopMultiplicatorInput.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length) return;
		// The current range is read from this chart's phase X axis.
		BigDecimal startFrequency = BigDecimal.valueOf(((NumberAxis)phaseCharts.get(chartType).getXAxis()).getLowerBound());
		BigDecimal stopFrequency = BigDecimal.valueOf(((NumberAxis)phaseCharts.get(chartType).getXAxis()).getUpperBound());
		BigDecimal maxFreq, minFreq;
		try
		{
			// If the readings cannot give their frequency limits, scrolling is ignored.
			maxFreq = BigDecimal.valueOf(Main.getReadingsMaxFreq());
			minFreq = BigDecimal.valueOf(Main.getReadingsMinFreq());
		}
		catch(IllegalArgumentException exception)
		{
			return;
		}
		// Nothing happens when the visible range already touches the data limit in the scroll
		// direction.
		if((stopFrequency.compareTo(maxFreq) >= 0 && event.getDeltaY() < 0) ||
			startFrequency.compareTo(minFreq) <= 0 && event.getDeltaY() > 0) return;
		BigDecimal divisor;
		// A positive deltaY moves the range down by a tenth of its width, and a negative one moves
		// it up. For example, 150..250 becomes 140..240 or 160..260.
		if(event.getDeltaY() > 0) divisor = new BigDecimal("-10"); //Shift towards lower frequencies on mouse up
		else divisor = new BigDecimal("10");
		// Dividing by ten always gives an exact BigDecimal, so divide without a MathContext does
		// not throw here.
		BigDecimal modifierValue = (stopFrequency.subtract(startFrequency).divide(divisor)); //Shift by a tenth of the shown range
		startFrequency = startFrequency.add(modifierValue); //New frequency range
		stopFrequency = stopFrequency.add(modifierValue);
		// A shift past a limit is clamped, and the same amount is moved at the other end, which
		// keeps the width. With a minimum of 100, a new range 95..195 becomes 100..200.
		if(startFrequency.compareTo(minFreq) < 0) //Chart should not draw before this or after that since no data is available
		{ //Not enough hertz left for start
			BigDecimal difference = minFreq.subtract(startFrequency);
			startFrequency = minFreq;
			stopFrequency = stopFrequency.add(difference);
		}
		if(stopFrequency.compareTo(maxFreq) > 0)
		{ //Not enough hertz left for stop
			BigDecimal difference = stopFrequency.subtract(maxFreq);
			stopFrequency = maxFreq;
			startFrequency = startFrequency.subtract(difference);
		}
		freqStartInput.setText(startFrequency.divide(BigDecimal.valueOf(Controller.userInputMultiplicatorConversion(
				freqStartMultiplicatorInput.getValue()))).toPlainString()); //To flush out results in the E+num format
		freqStopInput.setText(stopFrequency.divide(BigDecimal.valueOf(Controller.userInputMultiplicatorConversion(
				freqStopMultiplicatorInput.getValue()))).toPlainString());
		// Applying the range from the rewritten text updates all eight frequency axes.
		updateChartRange(freqStartInput, freqStopInput, freqStartMultiplicatorInput.getValue(), freqStopMultiplicatorInput.getValue(), 3);
	}

	/**
	 * Move the chart cursor to the position passed or make its visibility null
	 * @param xAxisValue - Position of the cursor on the X axis
	 */
	@Override
	public void updateCursorMarker(long xAxisValue)
	{
		// Unchecking the box removes the marker rather than hiding it.
		if(!showCursorMarkerBox.isSelected()) 
		{
			removeCursorMarker();
			return; //Don't show the marker if asked not to
		}
		ArrayList<ArrayList<XYChart<Number, Number>>> charts = new ArrayList<ArrayList<XYChart<Number, Number>>>();
		for(int currentChart = 0; currentChart < dBCharts.size(); currentChart++) //Prepare array for the preparation of the cursor marker lines
		{
			charts.add(currentChart, new ArrayList<XYChart<Number, Number>>());
			charts.get(currentChart).add(dBCharts.get(currentChart));
			charts.get(currentChart).add(phaseCharts.get(currentChart));
		}
		
		ArrayList<AnchorPane> containers = new ArrayList<>();
		for(AnchorPane currentElement : chartPanes) containers.add(currentElement);
		ArrayList<Integer> seriesIndexes = new ArrayList<>();
		for(int currentChart = 0; currentChart < dBCharts.size(); currentChart++)
		{
			seriesIndexes.add(Main.getMainBoardReadingIndex()); //Cursor appears for the visible trace
		}
		// The marker is created on first use and only moved after that.
		if(cursorMarker == null)
		{
			//Prepare the cursor marker
			try 
			{
				cursorMarker = new CursorMarker(charts, seriesIndexes, containers, xAxisValue);
			} catch (IllegalArgumentException exception) { return; }
		}
		else
		{
			for(int currentPane = 0; currentPane < chartPanes.length; currentPane++) 
	        {
				// Visibility follows the main reading's dB and phase traces on every update.
				cursorMarker.setVisibility(currentPane, 0, dBCharts.get(currentPane).getData().get(Main.getMainBoardReadingIndex()).getNode().isVisible());
				cursorMarker.setVisibility(currentPane, 1, phaseCharts.get(currentPane).getData().get(Main.getMainBoardReadingIndex()).getNode().isVisible());
	        }
			try 
			{
				cursorMarker.updateMarker(xAxisValue);
			} catch(IllegalArgumentException exception) {removeCursorMarker(); return;} //Failed to apply new position, remove the marker from the charts
		}
	}
	
	/**
	 * Remove the cursor marker from existance
	 */
	@Override
	public void removeCursorMarker()
	{
		if(cursorMarker == null) return;
		cursorMarker.remove();
		// Clearing the reference makes the next update create a new marker.
		cursorMarker = null;
	}

	/**
	 * Get the chart pane under the cursor
	 * @param event - Event to trigger the verification. Cannot be null
	 * @return AnchorPane - Pane under the cursor. Null if cursor is not above a pane
	 */
	@Override
	public AnchorPane getPaneUnderCursor(MouseEvent event) 
	{
		if (event == null) throw new IllegalArgumentException("Event passed cannot be null");

	    Point2D eventPoint = new Point2D(event.getSceneX(), event.getSceneY());

	    for (AnchorPane currentPane : chartPanes) 
	    {
	        // The event's scene point is tested in each pane's local coordinates. The first match in
	        // S11, S21, S12, S22 order is returned.
	        if (currentPane.contains(currentPane.sceneToLocal(eventPoint))) return currentPane; //Check if the mouse point is within the pane
	    }
	    return null;
	}
}
