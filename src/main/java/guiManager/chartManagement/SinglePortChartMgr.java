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
 * This class manages the charts of devices in single-port operating mode.
 * The managed charts and nodes must be passed in the constructor.
 * The charts consist of two graphs sharing the frequency x-axis, one with dB and one with phase on the y-axis.
 * The instantiation of the class will automatically modify the actions/values of the 
 * components provided to display the data of the grid.
 * This class implements the IChartManager interface, find its documentation for instructions on use.
 */
public final class SinglePortChartMgr implements IChartManager
{ 
	/**
	 * Amount of charts/parameters used by this chart manager
	 */
	private final int chartParameters = 2;
	/**
	 * Charts that have dB on the y-axis and frequency on the x-axis.
	 */
	private XYChart<Number, Number> dBChart;
	/**
	 * Charts that have angle on the y-axis and frequency on the x-axis.
	 */
	private XYChart<Number, Number> phaseChart;
	/**
	 * Button that controls the visibility of the dB chart.
	 */
	private RadioButton dBShowButton;
	/**
	 * Button that controls the visibility of the phase chart.
	 */
	private RadioButton phaseShowButton;
	/**
	 * Pane on top of all charts on which the marker can be drawn.
	 */
	private AnchorPane markerPane;
	
	/**
	 * All markers currently added to the charts.
	 */
	private ArrayList<ChartMarker> chartMarkers;
	
	/**
	 * Checkbox list for all graph series.
	 */
	private ArrayList<ArrayList<CheckBox>> seriesSelectors;
	
	/**
	 * String constant that when passed as a multiplicator to axis range updating methods results in the
	 * input number being treated as a marker number, whose frequency is used as the bound.
	 */
	private final String useMarkerFreq = "markerFreq";
	
	/**
	 * String constant that if present in the range inputs means that auto-ranging is used.
	 */
	private final String autoRangeText = "auto";
	
	/**
	 * Checkbox that when active shows the cursor marker pane.
	 */
	private CheckBox showCursorMarkerBox;
	
	/**
	 * Cursor marker that can be positioned by moving the mouse over the charts.
	 */
	private CursorMarker cursorMarker;
	
	/**
	 * Input where the boundary of the lower dB range can be input.
	 * It can have text in the form: "auto", "-10", "-20" or any other valid number as long as it is lower than the stop text field.
	 */
	private TextField dBStartInput;
	/**
	 * Input where the boundary of the higher dB range can be input.
	 * It can have text in the form: "auto", "30", "50" or any other valid number as long as it is higher than the start text field.
	 */
	private TextField dBStopInput;
	/**
	 * Input where the boundary of the lower phase range can be input.
	 * It can have text in the form: "auto", "-10", "-50" or any other valid number as long as it is lower than the stop text field.
	 */
	private TextField phaseStartInput;
	/**
	 * Input where the boundary of the upper phase range can be input.
	 * It can have text in the form: "auto", "20", "50" or any other valid number as long as it is higher than the stop text field.
	 */
	private TextField phaseStopInput;
	/**
	 * Input field for the lower frequency range's number (Also called frequency start).
	 * It can have text in the form: "Auto", "20", "50" or any other valid number.
	 * Accompanied by the {@link freqStartMultiplicatorInput}, it can be combined with that one to get the final value.
	 */
	private TextField freqStartInput;
	/**
	 * Input field for the upper frequency range's number (Also called frequency stop).
	 * It can have text in the form: "Auto", "20", "50" or any other valid number.
	 * Accompanied by the {@link freqStopMultiplicatorInput}, it can be combined with that one to get the final value.
	 */
	private TextField freqStopInput;
	/**
	 * Input field that can be used in combination with the {@link freqStartInput}
	 * to multiply its base number to get the final calculation.
	 */
	private ChoiceBox<String> freqStartMultiplicatorInput;
	/**
	 * Input field that can be used in combination with the {@link freqStopInput}
	 * to multiply its base number to get the final calculation.
	 */
	private ChoiceBox<String> freqStopMultiplicatorInput;
	
	/**
	 * Context menu button that presents options for the lower and upper dB range bounds.
	 */
	private MenuButton dBRangeMenu;
	/**
	 * Context menu button that presents options for the lower and upper phase range bounds.
	 */
	private MenuButton phaseRangeMenu;
	/**
	 * Context menu button that presents options for the lower and upper frequency range bounds.
	 */
	private MenuButton freqRangeMenu;
	/**
	 * Context menu that shows a button for adding a new frequency marker.
	 */
	private ContextMenu markerAddMenu;
	/**
	 * Cursor Marker used while the marker-adding ContextMenu is active.
	 * A temporary CursorMarker is used to indicate the location point that will be chosen when
	 * clicking on the add marker button. This instance is necessary
	 * in order to delete it after the menu is hidden.
	 */
	private CursorMarker markerAddLine = null;

	
	/**
	 * Creates a chart manager for the single-port devices that have two graphs, displaying the given magnitude and phase properties.
	 * @param _dBChart Chart that has dB on the y-axis and the frequency on the x-axis.
	 * @param _phaseChart Chart that has the phase on the y-axis and the frequency on the x-axis.
	 * @param _markerPane Pane that occupies the same window position as the charts and is located on top of them. It must be transparent.
	 * @param _dBShowButton Button that controls the visibility of the dB chart.
	 * @param _phaseShowButton Button that controls the visibility of the phase chart.
	 * @param _seriesSelectors Checkboxes that show/hide the graphs on the corresponding chart.
	 * @param _dBStartInput Text field where the lower dB graph range can be input.
	 * @param _dBStopInput Text field where the upper dB graph range can be input.
	 * @param _phaseStartInput Text field where the lower phase graph range can be input.
	 * @param _phaseStopInput Text field where the upper phase graph range can be input.
	 * @param _freqStartInput Input for the lower number of the frequency axis.
	 * @param _freqStartMultiplicator Input for the frequency start's multiplier.
	 * @param _freqStopInput Input for the upper number of the frequency axis.
	 * @param _freqStopMultiplicator Input for the frequency stop's multiplier.
	 * @param _showCursorMarker Checkbox that makes the cursor marker visible, moving it where the mouse hovers.
	 * @param _dBRangeMenu Button with context menu attached including options for the possible dB range graph values.
	 * @param _phaseRangeMenu Button with context menu attached including options for the possible phase range graph values.
	 * @param _freqRangeMenu Button with context menu attached including options for the possible frequency range graph values.
	 * @param _markerAddMenu Context menu with element that spawns a new marker to the point where the user right clicked.
	 */
	public SinglePortChartMgr(XYChart<Number, Number> _dBChart, XYChart<Number, Number> _phaseChart, AnchorPane _markerPane, RadioButton _dBShowButton,
			RadioButton _phaseShowButton, ArrayList<ArrayList<CheckBox>> _seriesSelectors, TextField _dBStartInput, TextField _dBStopInput,
			TextField _phaseStartInput, TextField _phaseStopInput, TextField _freqStartInput, ChoiceBox<String> _freqStartMultiplicator, TextField _freqStopInput,
			ChoiceBox<String> _freqStopMultiplicator, CheckBox _showCursorMarker, MenuButton _dBRangeMenu, MenuButton _phaseRangeMenu, MenuButton _freqRangeMenu, ContextMenu _markerAddMenu)
	{	
		//Variable assignment
		dBChart = _dBChart;
		phaseChart = _phaseChart;
		markerPane = _markerPane;
		dBShowButton = _dBShowButton;
		phaseShowButton = _phaseShowButton;
		
		// Only the list at index 0 is read by this class; its boxes are indexed by reading index.
		seriesSelectors = _seriesSelectors;
		
		dBStartInput = _dBStartInput;
		dBStopInput = _dBStopInput;
		phaseStartInput = _phaseStartInput;
		phaseStopInput = _phaseStopInput;
		
		freqStartInput = _freqStartInput;
		freqStartMultiplicatorInput = _freqStartMultiplicator;
		freqStopInput = _freqStopInput;
		freqStopMultiplicatorInput = _freqStopMultiplicator;
		showCursorMarkerBox = _showCursorMarker;
		
		dBRangeMenu = _dBRangeMenu;
		phaseRangeMenu = _phaseRangeMenu;
		freqRangeMenu = _freqRangeMenu;
		markerAddMenu = _markerAddMenu;
		
		//TextField/ChoiceBox Event Handlers
		dBStartInput.setOnAction((event) -> {
			updateChartRange(dBStartInput, dBStopInput, null, null, (NumberAxis) dBChart.getYAxis());
		});
		dBStopInput.setOnAction((event) -> {
			updateChartRange(dBStartInput, dBStopInput, null, null, (NumberAxis) dBChart.getYAxis());
		});
		
		phaseStartInput.setOnAction((event) -> {
			updateChartRange(phaseStartInput, phaseStopInput, null, null, (NumberAxis) phaseChart.getYAxis());
		});
		phaseStopInput.setOnAction((event) -> {
			updateChartRange(phaseStartInput, phaseStopInput, null, null, (NumberAxis) phaseChart.getYAxis());
		});
		//Valid frequency inputs disable auto-ranging for the frequency axis
		freqStartInput.setOnAction((event) -> {
			updateFrequencyAxisRange();
		});
		freqStartMultiplicatorInput.setOnAction((event) -> {
			updateFrequencyAxisRange();
		});
		freqStopInput.setOnAction((event) -> {
			updateFrequencyAxisRange();
		});
		freqStopMultiplicatorInput.setOnAction((event) -> {
			updateFrequencyAxisRange();
		});
		// Scrolling over either frequency axis shifts the shared range of both charts.
		dBChart.getXAxis().setOnScroll(this::frequencyAxisScrolled);
		phaseChart.getXAxis().setOnScroll(this::frequencyAxisScrolled);
		//Autoranging is enabled for the arguments passed
		updateChartRange(Double.NaN, Double.NaN, null, null, (NumberAxis) dBChart.getYAxis());
		updateChartRange(Double.NaN, Double.NaN, null, null, (NumberAxis) phaseChart.getYAxis());
		updateChartRange(Double.NaN, Double.NaN, null, null, (NumberAxis) phaseChart.getXAxis());
			
		//Menu Item Event Handlers
		ObservableList<MenuItem> items = dBRangeMenu.getItems();
		items.get(0).setOnAction((event) -> {
			updateChartRange(Double.NaN, Double.NaN, null, null, (NumberAxis) dBChart.getYAxis());
		});
		items.get(2).setOnAction((event) -> {
			// The casts make these arguments double, so they box to Double for this overload; a
			// plain int literal would not compile against a Double parameter.
			updateChartRange((double) -10, (double) 0, null, null, (NumberAxis) dBChart.getYAxis());
		});
		items.get(3).setOnAction((event) -> {
			updateChartRange((double) -30, (double) 0, null, null, (NumberAxis) dBChart.getYAxis());
		});
		items.get(4).setOnAction((event) -> {
			updateChartRange((double) -100, (double) 0, null, null, (NumberAxis) dBChart.getYAxis());
		});
		
		items = phaseRangeMenu.getItems();
		items.get(0).setOnAction((event) -> {
			updateChartRange(Double.NaN, Double.NaN, null, null, (NumberAxis) phaseChart.getYAxis());
		});
		items.get(2).setOnAction((event) -> {
			updateChartRange((double) -10, (double) 10, null, null, (NumberAxis) phaseChart.getYAxis());
		});
		items.get(3).setOnAction((event) -> {
			updateChartRange((double) -30, (double) 30, null, null, (NumberAxis) phaseChart.getYAxis());
		});
		items.get(4).setOnAction((event) -> {
			updateChartRange((double) -180, (double) 180, null, null, (NumberAxis) phaseChart.getYAxis());
		});
		
		items = freqRangeMenu.getItems();
		items.get(0).setOnAction((event) -> {
			updateChartRange(Double.NaN, Double.NaN, null, null, (NumberAxis) phaseChart.getXAxis());
		});
		items.get(1).setOnAction((event) -> {
			//The frequency range of the main reading is used if there is one
			if(Main.getMainBoardReadingIndex() < Main.getBoardReadingAmount() && Main.getMainBoardReadingIndex() >= 0)
				updateChartRange(Main.getBoardReading(Main.getMainBoardReadingIndex()).getMinFreq() * 1.0, Main.getBoardReading(Main.getMainBoardReadingIndex()).getMaxFreq() * 1.0, null, null, (NumberAxis) dBChart.getXAxis());
			else
			{
				//No readings taken, the board's settings are used
				try
				{
					updateChartRange(BoardSettings.getSavedSettings().getMinFreq() * 1.0, BoardSettings.getSavedSettings().getMaxFreq() * 1.0, null, null, (NumberAxis) dBChart.getXAxis());
				} catch (DriverException dEx) //Saved settings unavailable
				{
					updateChartRange(Double.NaN, Double.NaN, null, null, (NumberAxis) dBChart.getXAxis());
				}
			}
		});
		
		//Add Marker MenuItem
		markerAddMenu.setOnShowing((windowEvent) ->
		{
			//Create cursor marker that is unrelated to the cursorMarker but uses similar functionality
			double contextXPos = markerPane.screenToLocal(markerAddMenu.getAnchorX(), 0).getX();
			ArrayList<ArrayList<XYChart<Number, Number>>> charts = new ArrayList<>();
			charts.add(0, new ArrayList<>());
			charts.get(0).add(dBChart);
			charts.get(0).add(phaseChart);
			ArrayList<Integer> seriesIndexes = new ArrayList<>();
			//If no reading is deployed, then we use the index 0 line for the marker addition menu anyway
			int markerAddLineIndex = Math.max(Main.getMainBoardReadingIndex(), 0);
			seriesIndexes.add(markerAddLineIndex);
			ArrayList<AnchorPane> containers = new ArrayList<>();
			containers.add(markerPane);
			long markingValue = dBChart.getXAxis().getValueForDisplay(contextXPos).longValue();
			try
			{
				markerAddLine = new CursorMarker(charts, seriesIndexes, containers, markingValue);
			} catch (IllegalArgumentException iaEx)
			{
				return; //No reading is deployed or the index is too high
			}
			// The visibility indices follow the order the charts were added to the group: dB
			// first, then phase.
			markerAddLine.setVisibility(0, 0, dBChart.getData().get(markerAddLineIndex).getNode().isVisible());
			markerAddLine.setVisibility(0, 1, phaseChart.getData().get(markerAddLineIndex).getNode().isVisible());
		});
		markerAddMenu.setOnHiding((windowEvent) ->
		{
			if (markerAddLine != null)
				markerAddLine.remove();	
		});
		
		//Prevents any NPE when calling updateChartSeriesVisibility() right after this instantiation
		chartMarkers = new ArrayList<>();		
	}
	
	/**
	 * Adds a new chart marker to the line under {@link xAxisValue}.
	 * @param markerMgr Marker manager whose marker list receives the new marker.
	 * @param markerColors {dBColor, angleColor} Colors of the dB and angle marker respectively.
	 * @param xAxisValue Coordinate in the x-axis where the marker will be added.
	 * @param seriesIndexesMarked Indexes of the chart series onto which the marker being added will be applied.
	 * @param markerNumber Identifies a maker with a unique number.
	 * @param markerUpdateRoutine Routine that gets run whenever the marker data gets updated.
	 */
	@Override
	public void addMarker(ChartMarkerManager markerMgr, Color[] markerColors, long xAxisValue, int[] seriesIndexesMarked, int markerNumber, Runnable markerUpdateRoutine)
	{
		//Creating the new marker
		ChartMarker newMarker = new ChartMarker(dBChart, phaseChart, markerPane, markerColors, xAxisValue, seriesIndexesMarked, markerNumber, markerUpdateRoutine);
		//Make sure the marker is currently visible
		newMarker.setdBShown(dBShowButton.isSelected());
		newMarker.setPhaseShown(phaseShowButton.isSelected());
			
		//Makes invisible any lines whose checkboxes are not selected
		for(int currentSeries = 0; currentSeries < seriesIndexesMarked.length; currentSeries++)
		{
			// Each marked series follows the checkbox of its own reading.
			newMarker.setMarkedSeriesVisible(seriesIndexesMarked[currentSeries], seriesSelectors.get(0).get(seriesIndexesMarked[currentSeries]).isSelected());
		}
		
		// The manager's list keeps this chart manager's marker only at slot 0, so adding again
		// replaces the previous entry there.
		if(markerMgr.getMarkers().isEmpty()) //Marker list is empty
			markerMgr.getMarkers().add(0, newMarker);
		else //List already has a marker, the first one gets replaced
			markerMgr.getMarkers().set(0, newMarker);
		
		//Adding marker to list
		chartMarkers.add(newMarker);	
	}
	
	/**
	 * Adds a new chart marker above {@link xAxisPosition} with the standard axis number.
	 * @param markerMgr Marker manager whose marker list receives the new marker.
	 * @param markerColors {dBColor, angleColor} Colors of the dB and angle marker respectively.
	 * @param xAxisPosition Point representing the x pixel value. If the screen is scrolled and the marker is not shown in the current view, its position will be invalid.
	 * @param seriesIndexesMarked Indexes of the chart series onto which the marker being added will be applied.
	 * @param markerNumber Identifies a maker with a unique number.
	 * @param markerUpdateRoutine Routine that gets run whenever the marker data gets updated.
	 * @return X-axis value at which the marker was added.
	 */
	@Override
	public long addMarker(ChartMarkerManager markerMgr, Color[] markerColors, double xAxisPosition, int[] seriesIndexesMarked, int markerNumber, Runnable markerUpdateRoutine)
	{
		//Searching x coordinate that will be added
		long markerFrequency = dBChart.getXAxis().getValueForDisplay(dBChart.getXAxis().screenToLocal(xAxisPosition, 0).getX()).longValue();
		
		//Creating the new marker
		ChartMarker newMarker = new ChartMarker(dBChart, phaseChart, markerPane, markerColors, markerFrequency, seriesIndexesMarked, markerNumber, markerUpdateRoutine);
		//Make sure the marker is currently visible
		newMarker.setdBShown(dBShowButton.isSelected());
		newMarker.setPhaseShown(phaseShowButton.isSelected());		
		//Makes invisible any lines whose checkboxes are not selected
		for(int currentSeries = 0; currentSeries < seriesIndexesMarked.length; currentSeries++)
		{
			newMarker.setMarkedSeriesVisible(seriesIndexesMarked[currentSeries], seriesSelectors.get(0).get(seriesIndexesMarked[currentSeries]).isSelected());
		}
		
		if(markerMgr.getMarkers().isEmpty()) //Marker list is empty
			markerMgr.getMarkers().add(0, newMarker);
		else //List already has a marker, the first one gets replaced
			markerMgr.getMarkers().set(0, newMarker);
		//Adding marker to list
		chartMarkers.add(newMarker);	
		return markerFrequency;
	}
	
	/**
	 * Retrieves the location of the user's previous right click if a {@link #markerAddMenu} is still shown.
	 * @return X pixel coordinate relative to the screen that was clicked, -1 if the menu is not shown.
	 */
	@Override
	public double getNewMarkerXValue()
	{
		// -1.0 marks "no pending right click", because a valid anchor comes only from the open
		// menu.
		if(!markerAddMenu.isShowing())
			return -1.0;
		
		//Taking the starting coordinates as the point where the right click to show the menu occurred.
		return markerAddMenu.getAnchorX();
	}
	
	/**
	 * Removes the markers of the passed marker manager from this chart manager. Markers not present are ignored.
	 * @param markerMgr Marker manager whose markers get removed.
	 */
	@Override
	public void removeMarker(ChartMarkerManager markerMgr)
	{
		for(ChartMarker currentMarker : markerMgr.getMarkers())
		{
			chartMarkers.remove(currentMarker);
		}
	}
	
	/**
	 * Remove all markers from the chart manager.
	 */
	@Override
	public void removeAllMarkers()
	{
		chartMarkers.clear();
	}

	/**
	 * Updates the charts to have its data synchronized with the existing reading data.
	 * All previously present graphs get replaced, while markers must be either re-generated or updated separately.
	 * The colors of the previous series are carried over.
	 */
	@Override
	public void updateChart()
	{	
		if(Main.getBoardReadingAmount() < 1)
		{
			// With no readings the charts are emptied and the labels return to their generic
			// texts.
			dBChart.getData().clear();
			phaseChart.getData().clear();
			dBShowButton.setText("dB");
			phaseShowButton.setText("phase");
			return;
		}
		
		
		//The old colors are taken and applied to the new series one-by-one, if there are more new series than old ones then a new color is used, if not then the old color is used.
		String oldColorsdB[] = new String[dBChart.getData().size()];
		String oldColorsPhase[] = new String[phaseChart.getData().size()];
		
		for(int currentFill = 0; currentFill < dBChart.getData().size(); currentFill++)
		{
			// Styles are copied before the clear below, because clearing drops the old series and
			// their nodes.
			oldColorsdB[currentFill] = dBChart.getData().get(currentFill).getNode().getStyle();
		}
		
		for(int currentFill = 0; currentFill < phaseChart.getData().size(); currentFill++)
		{
			oldColorsPhase[currentFill] = phaseChart.getData().get(currentFill).getNode().getStyle();
		}
		//Clearing all series, thus re-creating them.

		dBChart.getData().clear();
		phaseChart.getData().clear();
		for(int currentReading = 0; currentReading < Main.getBoardReadingAmount(); currentReading++)
		{
			// Only the first row of each reading's data is plotted by this single-port manager.
			GraphData graphData[] = Main.getBoardReading(currentReading).getReading()[0];	
			XYChart.Series<Number, Number> dBSeries = new XYChart.Series<>();
			XYChart.Series<Number, Number> phaseSeries = new XYChart.Series<>();			
			for(GraphData currentData : graphData)
			{
				dBSeries.getData().add(new XYChart.Data<Number, Number>(currentData.getFrequency(),currentData.getdB()));
				phaseSeries.getData().add(new XYChart.Data<Number, Number>(currentData.getFrequency(),currentData.getPhase()));
			}
			// Series are inserted at the reading's index, so series index equals reading index in
			// both charts. getTraceColor, setTraceColor, updateChartSeriesVisibility and the
			// cursor marker all index the chart data by reading index.
			dBChart.getData().add(currentReading, dBSeries);
			phaseChart.getData().add(currentReading, phaseSeries);
			
			//If the current reading is the main reading, the main color gets applied.
			if(currentReading == Main.getMainBoardReadingIndex())
			{
				// The style is set only after the series was added to its chart, because a line
				// chart creates the series node when the series is added. The main reading always
				// gets the default colors, even if it had another color before.
				phaseSeries.getNode().setStyle(String.format("-fx-stroke: %s;", ColorPalette.colorToRGBA(Controller.defaultPhaseColor)));
				dBSeries.getNode().setStyle(String.format("-fx-stroke: %s;", ColorPalette.colorToRGBA(Controller.defaultdBColor)));
			}
			else //If the current reading is a normally deployed one
			{
				//If the series has a corresponding entry in the old color list
				if(currentReading < oldColorsdB.length)
				{
					dBSeries.getNode().setStyle(oldColorsdB[currentReading]);
				}
				else //If the series is a new one and there is no corresponding old one (new=3 columns, old=2 columns), the next unused one will be used
				{
					dBSeries.getNode().setStyle("-fx-stroke: " + ColorPalette.getNextRGBString() + ";");
				}
				
				if(currentReading < oldColorsPhase.length)
				{
					phaseSeries.getNode().setStyle(oldColorsPhase[currentReading]);
				}
				else //If the series is a new one and there is no corresponding old one (new=3 columns, old=2 columns), the next unused one will be used
				{
					phaseSeries.getNode().setStyle("-fx-stroke: " + ColorPalette.getNextRGBString() + ";");
				}
			}

		}

		updateChartSeriesVisibility();
		// The axis labels follow the sweep mode of reading 0. Any other mode leaves the labels as
		// they were.
		switch(Main.getBoardReading(0).getSweepMode())
		{
			case 0: //S21 style
				dBShowButton.setText("S21 (dB)");
				phaseShowButton.setText("S21 (phase)");
				break;	
			case 1: //S11 style
				dBShowButton.setText("S11 (dB)");
				phaseShowButton.setText("S11 (phase)");
				break;
		}
	}

	
	
	/**
	 * Updates the frequency range of all charts based on the values currently existing inside the inputs for start and stop.
	 * If auto-ranging is present in one of the inputs then auto-ranging is used for the final value.
	 */
	private void updateFrequencyAxisRange()
	{
		//Multiplicators currently selected
		String startMultiplicator = freqStartMultiplicatorInput.getValue();
		String stopMultiplicator = freqStopMultiplicatorInput.getValue();
		//If the selected item is the last one, this means that the marker number frequency should be used for calculations
		if(freqStartMultiplicatorInput.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
				startMultiplicator = useMarkerFreq;
		if(freqStopMultiplicatorInput.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
			stopMultiplicator = useMarkerFreq;
			
		updateChartRange(freqStartInput, freqStopInput, startMultiplicator, stopMultiplicator, (NumberAxis) dBChart.getXAxis());
		updateChartRange(freqStartInput, freqStopInput, startMultiplicator, stopMultiplicator, (NumberAxis) phaseChart.getXAxis());
	}
	
	/**
	 * Updates the values of the frequency range wherever a marker appears based on its marker number.
 	 * In case auto-ranging is enabled for the range input this method will do nothing.
	 */
	@Override
	public void updateMarkersFrequencyRange()
	{
		// Only a range that depends on a marker frequency can change when markers move, so the
		// method returns unless at least one side uses marker numbers.
		if (freqStartMultiplicatorInput.getSelectionModel().getSelectedIndex() != Main.frequencyMultiplicators.length && freqStopMultiplicatorInput.getSelectionModel().getSelectedIndex() != Main.frequencyMultiplicators.length)
			return; //Nothing to do here
		//A marker number is used here for a frequency setting...
		//Since auto-ranging is enabled, nothing should be done
		if (freqStartInput.getText().equalsIgnoreCase(autoRangeText) || freqStopInput.getText().equalsIgnoreCase(autoRangeText))
			return;
		//The range follows the current marker frequencies
		updateFrequencyAxisRange();
	}
	
	
	/**
     * Extracts the stroke color from the series' style attribute.
     * @param series the series to extract the color from
     * @return the stroke color or null if it cannot be extracted
     */
    private static Color extractStrokeColorFromSeries(XYChart.Series<?, ?> series)
    {
        String style = series.getNode().getStyle();
        
        if (style == null)
        {
            return null;
        }
        // Match the typical pattern: -fx-stroke: rgba(r, g, b, a);
        Pattern pattern = Pattern.compile("-fx-stroke:\\s*rgba?\\((\\d+),\\s*(\\d+),\\s*(\\d+),\\s*([\\d.]+)\\)");	
        Matcher matcher = pattern.matcher(style);
        
        if (matcher.find())
        {
            int red = Integer.parseInt(matcher.group(1));
            int green = Integer.parseInt(matcher.group(2));
            int blue = Integer.parseInt(matcher.group(3));
            double opacity = Double.parseDouble(matcher.group(4));
            // Color.rgb throws IllegalArgumentException for components outside 0 to 255 or an
            // opacity outside 0 to 1.
            return Color.rgb(red, green, blue, opacity);
        }
        return null;
    }

	/**
	 * Retrieves the color of a certain channel's trace line.
	 * The returned array contains {dBColor, angleColor}
	 * @param traceIndex Reading Index of the trace to modify.
	 * @return Reading index's trace color.
	 * @throws IllegalArgumentException Invalid index passed.
	 */
	@Override
	public Color[] getTraceColor(int traceIndex) throws IllegalArgumentException 
	{	
		if(traceIndex < 0 || traceIndex >= dBChart.getData().size())
			throw new IllegalArgumentException("Invalid index parameter passed");
		Color[] output = new Color[getParameters()];

		// An entry is null when a series style holds no rgba stroke.
		output[0] =  extractStrokeColorFromSeries(dBChart.getData().get(traceIndex));
		output[1] =  extractStrokeColorFromSeries(phaseChart.getData().get(traceIndex));
		return output;
	}

	/**
	 * Changes the color of a certain trace line.
	 * The passed array contains {dBColor, angleColor}
	 * @param traceIndex Reading index of the graph to modify.
	 * @param colors Color to modify the trace line to.
	 * @throws IllegalArgumentException Invalid index and/or color parameter passed.
	 */
	@Override
	public void setTraceColor(int traceIndex, Color colors[]) throws IllegalArgumentException 
	{
		// Only the dB chart size is checked; the phase chart has the same size because updateChart
		// fills both charts together.
		if(traceIndex < 0 || traceIndex >= dBChart.getData().size())
			throw new IllegalArgumentException("Invalid index parameter passed");
		if(colors == null || colors.length != getParameters())
			throw new IllegalArgumentException("Invalid color parameter passed");
		dBChart.getData().get(traceIndex).getNode().setStyle(String.format("-fx-stroke: %s;", ColorPalette.colorToRGBA(colors[0])));
		phaseChart.getData().get(traceIndex).getNode().setStyle(String.format("-fx-stroke: %s;", ColorPalette.colorToRGBA(colors[1])));
	}

	/**
	 * Returns the amount of chart parameters. The size of the returned array must match the one from the {@link setTraceColor} and {@link getTraceColor} methods.
	 * @return Amount of different chart parameters.
	 */
	@Override
	public int getParameters() 
	{
		return chartParameters;
	}

	
	/**
	 * Makes the reading index's graphs visible/invisible.
	 * Changes the visibility of all graphs in the chart markers of each reading in the {@link seriesSelectors} ArrayLists index 0.
	 * Automatically checks for the required length of the selector parameter and loops accordingly.
	 * The deployment of new markers/graphs and modification of the given checkboxes must be done before calling the method every time this is necessary.
	 * This method makes all graphs and marks visible or invisible based on the chart show buttons and on
	 * whether the checkboxes for each reading are checked or not.
	 */
	@Override 
	public void updateChartSeriesVisibility()
	{	
		for(int currentReading = 0; currentReading < Main.getBoardReadingAmount() && currentReading < seriesSelectors.get(0).size(); currentReading++) //It must match the graph length/amount
		{
			//Checking every possible series of every graph
			dBChart.getData().get(currentReading).getNode().setVisible(seriesSelectors.get(0).get(currentReading).isSelected());
			phaseChart.getData().get(currentReading).getNode().setVisible(seriesSelectors.get(0).get(currentReading).isSelected());
			
			for(ChartMarker currentMarker : chartMarkers)
			{
				if(currentMarker.isMarkedSeries(currentReading))
					currentMarker.setMarkedSeriesVisible(currentReading, seriesSelectors.get(0).get(currentReading).isSelected());
			}
		}
			
			
		//The charts themselves can also get turned to invisible
		if(!dBChart.getData().isEmpty())
			dBChart.getData().forEach((currentElement) -> {
				// Only visible nodes are touched, so a series hidden by its checkbox stays hidden
				// even when the chart's show button is selected.
				if(currentElement.getNode().isVisible())
					currentElement.getNode().setVisible(dBShowButton.isSelected());
			});
		if(!phaseChart.getData().isEmpty())
			phaseChart.getData().forEach((currentElement) -> {
				if(currentElement.getNode().isVisible())
					currentElement.getNode().setVisible(phaseShowButton.isSelected());
			});
			
		
		//The horizontal grid lines can also get turned to invisible
		dBChart.horizontalGridLinesVisibleProperty().set(dBShowButton.isSelected());
		phaseChart.horizontalGridLinesVisibleProperty().set(phaseShowButton.isSelected());

			
				
		//Same thing for markers
		for(ChartMarker currentMarker : chartMarkers)
		{
			currentMarker.setdBShown(dBShowButton.isSelected());
			currentMarker.setPhaseShown(phaseShowButton.isSelected());
		}
	}
	
	/**
	 * Changes the displayed graph range based on the numerical values passed.
	 * If NaN is passed as start or stop, "Auto" is written inside the input boxes and auto-ranging is used.
	 * For frequency axis, the multiplicators must be inside the frequency multiplicators array.
	 * The method updates the given text fields depending on the value passed.
	 * The axis must match one of the objects axes or it will result in and {@link IllegalArgumentException} being thrown.
	 * For autoscaling, each axis whose range gets changed must be passed individually.
	 * If the frequency axis is used and not both multiplicators are passed, the default multiplicator is used for both.
	 * @param start Lower bound of the chart range.
	 * @param stop Upper bound of the chart range.
	 * @param startMultiplicator Multiplicator of the number inside the lower frequency input box, in the {@link Main#frequencyMultiplicators} array.
	 * @param stopMultiplicator Multiplicator of the number inside the upper frequency input box, in the {@link Main#frequencyMultiplicators} array.
	 * @param axisToUpdate Axis to deploy the change towards.
	 * @throws IllegalArgumentException Invalid axis or multiplier passed.
	 */
	private void updateChartRange(Double start, Double stop, String startMultiplicator, String stopMultiplicator, NumberAxis axisToUpdate) throws IllegalArgumentException
	{
		//Find the input fields that correspond to the axis passed
		TextField startInput, stopInput;
		//Used to determine if the frequency area needs to be updated
		boolean isFrequency = false;
		//Deciding which axis
		if(axisToUpdate.equals(dBChart.getYAxis()))
		{
			startInput = dBStartInput;
			stopInput = dBStopInput;
		}
		else if(axisToUpdate.equals(phaseChart.getYAxis()))
		{
			startInput = phaseStartInput;
			stopInput = phaseStopInput;
		}
		else if(axisToUpdate.equals(dBChart.getXAxis()) || axisToUpdate.equals(phaseChart.getXAxis()))
		{
			isFrequency = true;
			startInput = freqStartInput;
			stopInput = freqStopInput;
		}
		else
			throw new IllegalArgumentException("Invalid passed axis");
		
		//Frequency input is used, but no multiplicator was passed. The default multiplicator is assigned.
		if(isFrequency && (startMultiplicator == null || stopMultiplicator == null))
		{
			// When either multiplicator is missing, both are set to the default at index 2, so the
			// pair always stays consistent.
			startMultiplicator = Main.frequencyMultiplicators[2];
			stopMultiplicator = Main.frequencyMultiplicators[2];
		}
		
		//Setting text to input fields based on current axis, unless auto-scaling is selected
		if(!Double.isNaN(start) && !Double.isNaN(stop))
		{
			if(!isFrequency) //dB or phase axis is updated
			{
				startInput.setText(String.valueOf(start));
				stopInput.setText(String.valueOf(stop));
			}
			else //Frequency is updated, the multiplicators are applied
			{
				// The stored value is divided by the multiplicator so the field shows user units.
				// Example: 2500000 with a conversion factor of 1000 writes "2500.0".
				startInput.setText(String.valueOf(start / Controller.userInputMultiplicatorConversion(startMultiplicator)));
				stopInput.setText(String.valueOf(stop / Controller.userInputMultiplicatorConversion(stopMultiplicator)));
			}
		}
		else
		{
			startInput.setText("Auto");
			stopInput.setText("Auto");
		}
		
		if(isFrequency)
		{
			//Check to make sure that the passed multiplicators are in the array
			boolean startValid = false, stopValid = false;
			for(String currentMultiplicator : Main.frequencyMultiplicators)
			{
				// useMarkerFreq is not in the multiplicator array, so this overload rejects it
				// with an IllegalArgumentException. Marker-based bounds only reach the TextField
				// overload directly.
				if(startMultiplicator.equals(currentMultiplicator))
					startValid = true;
				if(stopMultiplicator.equals(currentMultiplicator))
					stopValid = true;
			}
			if(!startValid || !stopValid)
				throw new IllegalArgumentException("Multiplicator passed is invalid");
			
			//Deploy passed multiplier to choice boxes
			freqStartMultiplicatorInput.setValue(startMultiplicator);
			freqStopMultiplicatorInput.setValue(stopMultiplicator);
		}
		
		//Applying the input fields' contents to the axis
		if(isFrequency)
		{
			// Both frequency axes are always updated together, so the two charts keep the same
			// frequency range.
			updateChartRange(startInput, stopInput, startMultiplicator, stopMultiplicator, (NumberAxis) dBChart.getXAxis());
			updateChartRange(startInput, stopInput, startMultiplicator, stopMultiplicator, (NumberAxis) phaseChart.getXAxis());
		}
		else //Not frequency axis is changed
			updateChartRange(startInput, stopInput, null, null, axisToUpdate);
	}
	
	/**
	 * Updates an axis range by analyzing the values inside the start and stop fields.
	 * The tick unit of the axis gets recomputed after the bounds are set.
	 * If anything goes wrong at any point in the process (text values, begin<end,etc) the axis bounds don't get updated.
	 * The multiplicators get taken into account for the calculation of the final value.
	 * The fields' text gets converted according to the frequency multiplicators and get stored to a temporary {@link java.math.BigDecimal} variable.
	 * @param start Text Field where the lower axis is entered.
	 * @param stop Text Field where the higher axis is entered.
	 * @param startMultiplicator Text of the reference field, that must match with the ones used in deployment.
	 * @param stopMultiplicator Text of the reference field, that must match with the ones used in deployment.
	 * @param axisToUpdate Axis that is currently being updated.
	 */
	private void updateChartRange(TextField start, TextField stop, String startMultiplicator, String stopMultiplicator, NumberAxis axisToUpdate)
	{
		// One "auto" field (any case) makes the whole axis auto-ranged. With multiplicators
		// present, frequency auto-ranging is applied to both charts, whatever axis was passed.
		if(start.getText().equalsIgnoreCase(autoRangeText) || stop.getText().equalsIgnoreCase(autoRangeText)) //Auto-scaling check
		{
			start.setStyle("");
			stop.setStyle("");
			
			if(startMultiplicator == null && stopMultiplicator == null)
				axisToUpdate.setAutoRanging(true);
			else //Frequency auto-scaling
			{
				Controller.enableFrequencyAutoRange(phaseChart);
				Controller.enableFrequencyAutoRange(dBChart);
			}
				

			return;
		}	
		//Auto-ranging is not used from here on

		//Big decimal used to avoid rounding errors
		BigDecimal begin, end;
		try
		{
			// Both fields are parsed before returning, so each invalid field is cleared and marked
			// red on its own. BigDecimal accepts forms such as "1e3", and an empty field throws
			// and is marked red.
			begin = new BigDecimal(start.getText());
		}catch(NumberFormatException exception)
		{
			start.setText("");
			start.setStyle("-fx-text-fill: red");
			begin = null;
		}


		try
		{
			end = new BigDecimal(stop.getText());
		}catch(NumberFormatException exception)
		{
			stop.setText("");
			stop.setStyle("-fx-text-fill: red");
			end = null;
		}

		
		if(begin == null || end == null)
			return;
		
		//If multiplicators are passed, they are taken into consideration
		if(startMultiplicator != null && stopMultiplicator != null)
		{
			//They should always be text fields assigned to frequencies, since this is the only allowed exception
			if(startMultiplicator.equals(useMarkerFreq))
				begin = getMarkerNumberFrequency(begin.intValue());
			else
				begin = begin.multiply(BigDecimal.valueOf(Controller.userInputMultiplicatorConversion(startMultiplicator)));
			if(stopMultiplicator.equals(useMarkerFreq))
				end = getMarkerNumberFrequency(end.intValue());
			else
				end = end.multiply(BigDecimal.valueOf(Controller.userInputMultiplicatorConversion(stopMultiplicator)));
			// Negative results are rejected only when multiplicators are present, that is for
			// frequency axes. dB and phase bounds may be negative.
			if(!(begin == null || begin.longValue() >= 0))
				begin = null;
			if(!(end == null ||end.longValue() >= 0))
				end = null;
		}

		//Logic check, Frequency can't be negative, also catching nulls
		if(begin == null)
			start.setStyle("-fx-text-fill: red");
		if(end == null)
			stop.setStyle("-fx-text-fill: red");
		if(begin == null || end == null)
			return;
		
		//Logically the begin number should always be smaller than the end number, otherwise no use of a chart
		if(begin.compareTo(end) >= 0)
		{
			start.setStyle("-fx-text-fill: red");
			stop.setStyle("-fx-text-fill: red");
			return;
		}
		//Inputs are correct, thus the font gets repainted to normal again, if necessary	
		start.setStyle("");
		stop.setStyle("");

		
		//Updating the axis now that it is established we can update it
		axisToUpdate.setAutoRanging(false);
		axisToUpdate.setLowerBound(begin.doubleValue());
		axisToUpdate.setUpperBound(end.doubleValue());
		Controller.computeTickUnit(axisToUpdate);
	}
	
	/**
	 * Searches the list of markers and returns the frequency of the one with the corresponding number.
	 */
	private BigDecimal getMarkerNumberFrequency(int number)
	{
		IChartMarker marker = null;
		// With duplicate marker numbers the last match in the list wins; with no match the result
		// is null.
		for(IChartMarker current : chartMarkers)
			if(current.getMarkerNumber() == number)
				marker = current;
		if(marker == null)
			return null;
		return BigDecimal.valueOf(marker.getXAxisValue());
	}
	
	/**
	 * Shifts the frequency range of the two charts by changing the lower and upper limits. The given multipliers are taken in to consideration.
	 * The increments are based on 1/10 of the current displayed range.
	 */
	private void frequencyAxisScrolled(ScrollEvent event)
	{
		if (Main.getBoardReadingAmount() <= 0) 
			return;
		//Marker frequencies are used for the range, scrolling does not apply
		if (freqStartMultiplicatorInput.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length || freqStopMultiplicatorInput.getSelectionModel().getSelectedIndex() == Main.frequencyMultiplicators.length)
			return;
		
		//Taking the current axis values now that they are in a numeric form
		BigDecimal startFrequency = BigDecimal.valueOf(((NumberAxis) phaseChart.getXAxis()).getLowerBound());
		BigDecimal stopFrequency = BigDecimal.valueOf(((NumberAxis) phaseChart.getXAxis()).getUpperBound());
		
		BigDecimal maxFreq, minFreq;
		try
		{
			maxFreq = BigDecimal.valueOf(Main.getReadingsMaxFreq());
			minFreq = BigDecimal.valueOf(Main.getReadingsMinFreq());
		} catch(IllegalArgumentException iaEx)
		{
			return; //No readings inside list
		}
		
		//The ranges cannot get updated, since they are the most extreme possible
		if( (stopFrequency.compareTo(maxFreq) >= 0 && event.getDeltaY() < 0) ||
			(startFrequency.compareTo(minFreq) <= 0 && event.getDeltaY() > 0) )
		{
			return;
		}
		
		BigDecimal divisor;
		//The scroll direction decides if the range moves towards lower or higher frequencies
		if(event.getDeltaY() > 0) //Towards lower frequencies
		{
			divisor = new BigDecimal("-10");
		}
		else //Towards higher frequencies
		{
			divisor = new BigDecimal("10");
		}
		//The range is shifted by a tenth of its width
		BigDecimal modifierValue = (stopFrequency.subtract(startFrequency)).divide(divisor);

		startFrequency = startFrequency.add(modifierValue);
		stopFrequency = stopFrequency.add(modifierValue);
		
		//Limiting the range to the lowest or highest possible frequency
		//The "over" indicates that the point went before the lowest frequency and must be re-adjusted to the area range
		if(startFrequency.compareTo(minFreq) < 0)        
		{
			BigDecimal difference = minFreq.subtract(startFrequency);	
			startFrequency = minFreq;
			stopFrequency = stopFrequency.add(difference);
		}
		if(stopFrequency.compareTo(maxFreq) > 0)
		{
			BigDecimal difference = stopFrequency.subtract(maxFreq);
			stopFrequency = maxFreq;
			startFrequency = startFrequency.subtract(difference);
		}
		
		// The shifted Hz values are divided back by the chosen multiplicators so the text fields
		// show user units. The TextField overload below multiplies them again. getValue() is a
		// real multiplicator here, because the marker-number entry was excluded above.
		freqStartInput.setText(startFrequency.divide(BigDecimal.valueOf(Controller.userInputMultiplicatorConversion(freqStartMultiplicatorInput.getValue()))).toPlainString());
		freqStopInput.setText(stopFrequency.divide(BigDecimal.valueOf(Controller.userInputMultiplicatorConversion(freqStopMultiplicatorInput.getValue()))).toPlainString());
			
		updateChartRange(freqStartInput, freqStopInput, freqStartMultiplicatorInput.getValue(), freqStopMultiplicatorInput.getValue(), (NumberAxis) dBChart.getXAxis());
		updateChartRange(freqStartInput, freqStopInput, freqStartMultiplicatorInput.getValue(), freqStopMultiplicatorInput.getValue(), (NumberAxis) phaseChart.getXAxis());
	}
	
	/**
	 * Updates the coordinates of the current cursor marker to the provided values, both graphs' lines get changed.
	 * If the marker is not present, one will be instantiated, which may result in it not having a graph on some of the selected series.
	 * The selected trace is the main reading's trace.
	 * This method also handles the visibility of the cursor itself, based on the {@link showCursorMarkerBox} checkbox.
	 * @param xAxisValue x value to set the marker to.
	 */
	@Override
	public void updateCursorMarker(long xAxisValue)
	{
		// Unchecking the box removes the marker and drops its reference, so checking it again
		// creates a fresh one.
		if(!showCursorMarkerBox.isSelected()) //Makes cursor marker invisible
		{
			removeCursorMarker();
			return;
		}
		
		ArrayList<ArrayList<XYChart<Number, Number>>> charts = new ArrayList<>();
		charts.add(0, new ArrayList<>());
		charts.get(0).add(dBChart);
		charts.get(0).add(phaseChart);
		ArrayList<Integer> seriesIndexes = new ArrayList<>();
		// The main reading index is passed as is, so a value of -1 reaches the CursorMarker
		// constructor, whose IllegalArgumentException is caught below.
		seriesIndexes.add(Main.getMainBoardReadingIndex());
		ArrayList<AnchorPane> containers = new ArrayList<>();
		containers.add(markerPane);
		
		if(cursorMarker == null) //Instantiate marker
		{
			//Do not instantiate a marker without reading
			try
			{
				cursorMarker = new CursorMarker(charts, seriesIndexes, containers, xAxisValue);
			} catch (IllegalArgumentException exception)
			{
				return;
			}
		}
		else //Update existing marker position
		{
			//The marker follows the visibility of the main reading's series
			cursorMarker.setVisibility(0, 0, dBChart.getData().get(Main.getMainBoardReadingIndex()).getNode().isVisible());
			cursorMarker.setVisibility(0, 1, phaseChart.getData().get(Main.getMainBoardReadingIndex()).getNode().isVisible());
			
			try
			{
				cursorMarker.updateMarker(xAxisValue);
			}catch(IllegalArgumentException exception) //Frequency Out-of-Bounds
			{
				// The reference is dropped with the marker, so the next call creates a new one.
				removeCursorMarker();
			}
		}
	}
	
	/**
	 * Clears the existing cursor marker from the display.
	 * To make the marker visible again {@link updateCursorMarker()} must be called.
	 */
	@Override
	public void removeCursorMarker()
	{
		if(cursorMarker == null)
			return;
		
		cursorMarker.remove();
		cursorMarker = null;
	}
	
	
	/**
	 * Returns the pane object under the mouse coordinates specified.
	 * The pane object is the marker pane.
	 * @param event Mouse event that will be checked against the coordinates of the maker pane.
	 * @return Marker pane if it is hovered by the mouse. Null if it is not hovered.
	 */
	@Override
	public AnchorPane getPaneUnderCursor(MouseEvent event)
	{
		if(event == null)
			throw new IllegalArgumentException("Event passed cannot be null");
		
		// getX/getY are in the coordinates of the event's source node, while contains() expects
		// markerPane's local coordinates. The event should therefore come from markerPane or a
		// node sharing its origin.
		Point2D eventPoint = new Point2D(event.getX(), event.getY()); 
		if(markerPane.contains(eventPoint))
			return markerPane;
		return null;
	}
}
