package guiManager.markers;

import guiManager.ColorPalette;
import guiManager.CustomMarkerShape;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Arrays;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

import main.Main;

/**
 * Class responsible for showing a marker on top of the selected DB chart plot and the relative
 * phase plot. For every marked series a {@link CustomMarkerShape} is put on top of the point
 * representing the DB value and another one on top of the point of the phase graphic.
 */
public class ChartMarker implements IChartMarker {

	protected long xValue;	//X axis value of the marker
	protected double[] markedValue1, markedValue2;	//Y value of the marker
	protected XYChart<Number, Number> chart1, chart2;	//Charts where markers are present
	protected CustomMarkerShape[] markerIndicators1, markerIndicators2;
	protected Color[] markerColors;

	//listeners for when the chart size changes or when the chart data changes
	private ChangeListener<Bounds> chartPositionListener;
	private ListChangeListener<XYChart.Series<Number, Number>> chartDataListener;
	private ChangeListener<Serializable> chartBoundsListener;
	
	private AnchorPane markerPane;
	//Runnable that gets executed whenever the marker is updated, passed to the constructor
	protected Runnable markerUpdateCallback;

	/**
	 * seriesIndexes, seriesShown, markedValue1/2, markerIndicators1/2 and markerColors are
	 * parallel arrays: position i of each refers to the same marked series.
	 */
	protected int[] seriesIndexes;
	protected boolean[] seriesShown;
	private boolean dBShown, phaseShown;
	
	protected int markerNumber;
	
	//If true, the marker isn't visible because out of the chart x axis limits.
	protected boolean outOfScreen = false;
	protected boolean visible = true;	//If false, the marker shall not be shown even when in range
	//Used to disable the listeners of the chart when necessary
	protected boolean disableChartListeners = false;
	
	/**
	 * These sizes are used for every shape.
	 */
	public static final double defaultMarkerWidth = 15, defaultMarkerHeight = 30;
	
	/**
	 * Returns the value of the X axis of a data point closest to the pinpoint.
	 * @return A long representing the value of the nearest point.
	 */
	public long getXAxisValue() {
		//If not even a single trace is marked there's nothing to get. the position of the pin
		//gets returned
		if(seriesIndexes.length == 0)
			return xValue;
		//Gets the nearest point to the pin in the first series that has data in marker range.
		Point2D nearestReadingPoint = null;
		// Only the first series with data at the pin is used. The result is that series' nearest
		// data x, which can differ from the pin.
		for(int currentSeries = 0; currentSeries < seriesIndexes.length; currentSeries++) {
			if(markerIndicators1[currentSeries].isMarkingData()) {
				nearestReadingPoint = getNearestData(chart1, getXAxisPinPoint(), seriesIndexes[currentSeries]);
				break;
			}
		}
		//If there's no data of any series in marker range, return position of pin
		if(nearestReadingPoint == null)
			return getXAxisPinPoint();
		// getNearestData returns scene coordinates, so the point is brought back into the x axis'
		// local space before it is converted into an axis value.
		nearestReadingPoint = chart1.getXAxis().sceneToLocal(nearestReadingPoint);
		return chart1.getXAxis().getValueForDisplay(nearestReadingPoint.getX()).longValue();
	}
	
	@Override
	public long getXAxisPinPoint() {
		
		return xValue;
		
	}

	@Override
	public Double[] getPointedValue(int series, int graphType) throws IllegalArgumentException {
		
		if(series < 0 || series >= seriesIndexes.length)
			throw new IllegalArgumentException("Series parameter passed is invalid");
		// series is a position in seriesIndexes, not a series number. NaN means that series has no
		// data at the marker's x.
		if(markerIndicators1[series].isMarkingData() == false)
			return new Double[] {Double.NaN};
		Double[] pointedValue;
		switch(graphType) {
		// graphType 1 reads the first chart's value and 2 reads the second's; anything else
		// throws.
		case 1: pointedValue = new Double[] {markedValue1[series]}; break;
		case 2: pointedValue = new Double[] {markedValue2[series]}; break;
		default: throw new IllegalArgumentException("Chart parameter passed is invalid");
		}
		return pointedValue;
		
	}

	/**
	 * Sets the marker number.
	 * @param newNumber The new marker number.
	 */
	public void setMarkerNumber(int newNumber) {
		
		if(newNumber == markerNumber)
			return;
		markerNumber = newNumber;
		// The second indicator array has the same length as the first, so one loop covers both.
		for(int currentSeries = 0; currentSeries < markerIndicators1.length; currentSeries++) {
			markerIndicators1[currentSeries].setNumber(newNumber);
			markerIndicators2[currentSeries].setNumber(newNumber);
		}
	
	}

	/**
	 * Gets the marker number.
	 * @return The marker number.
	 */
	public int getMarkerNumber() {
		return markerNumber;
	}

	public int getSeriesAmount() {
		
		return seriesIndexes.length;
		
	}

	public int getMarkedSeries(int index) throws IllegalArgumentException {
		
		if(index < 0 || index >= seriesIndexes.length)
			throw new IllegalArgumentException("Series parameter passed is invalid");
		return seriesIndexes[index];
		
	}

	public int[] getAllMarkedSeries() {
		
		// A copy is returned so callers cannot change the marked series without a rebuild.
		return seriesIndexes.clone();
		
	}

	public void setAllMarkedSeries(int[] newSeries) throws IllegalArgumentException {
		
		if(newSeries == null)
			throw new IllegalArgumentException("Passed array is null");
		int[] newSeriesIndexes = new int[newSeries.length];
		for(int currentVal = 0; currentVal < newSeries.length; currentVal++) {
			if(newSeries[currentVal] < 0)
				throw new IllegalArgumentException("Element " + Integer.toString(currentVal) + " in "
						+ "passed array is negative.");
			newSeriesIndexes[currentVal] = newSeries[currentVal];
		}
		// The new shapes made by init don't carry the per-chart visibility, so the flags are saved
		// here and applied again afterwards. Colors are kept by position, not by series: with [2,
		// 5] colored [red, blue], removing 2 leaves [5] colored red.
		boolean[] chartsShown = new boolean[] {dBShown, phaseShown};
		// remove has to run before init: init adds new shapes to the pane and registers the
		// listeners again, so skipping it would leave the old shapes in the pane and every
		// listener attached twice.
		remove();	//Remove all the markershapes
		init(chart1, chart2, markerPane, markerColors, xValue, newSeriesIndexes, markerNumber);
		setdBShown(chartsShown[0]);
		setPhaseShown(chartsShown[1]);
		
	}

	public boolean isMarkedSeries(int index) {
		
		for(int search = 0; search < seriesIndexes.length; search++) {
			if(index == seriesIndexes[search])
				return true;
		}
		return false;
		
	}

	public void addMarkedSeries(int index) {
		
		// A series that is already marked returns without rebuilding; a new one is appended at the
		// last position.
		int[] markedSeriesExtended = new int[seriesIndexes.length + 1];
		for(int copy = 0; copy < seriesIndexes.length; copy++) {
			if(index == seriesIndexes[copy])	//Series already in marked series
				return;
			markedSeriesExtended[copy] = seriesIndexes[copy];
		}
		markedSeriesExtended[markedSeriesExtended.length - 1] = index;
		boolean[] chartsShown = new boolean[] {dBShown, phaseShown};
		remove();	//Remove all the markershapes
		init(chart1, chart2, markerPane, markerColors, xValue, markedSeriesExtended, markerNumber);
		setdBShown(chartsShown[0]);
		setPhaseShown(chartsShown[1]);
		
	}

	/**
	 * With decrementGreaterSeries, the remaining indexes above the removed one shift down by one:
	 * marking [1, 3, 5] and removing 3 gives [1, 4].
	 */
	public void removeMarkedSeries(int index, boolean decrementGreaterSeries) {
		
		int indexToRemove = -1;
		for(int search = 0; search < seriesIndexes.length && indexToRemove == -1; search++) {
			if(seriesIndexes[search] == index)
				indexToRemove = search;
		}
		// An index that isn't marked leaves the marker unchanged. Removing the only series leaves
		// an empty array.
		if(indexToRemove < 0)
			return;
		int[] markedSeriesShrunk = new int[seriesIndexes.length - 1];
		for(int copy = 0; copy < markedSeriesShrunk.length; copy++) {
			if(copy < indexToRemove)
				markedSeriesShrunk[copy] = seriesIndexes[copy];
			else	//This covers the case indexToRemove == seriesIndexes.length - 1
				markedSeriesShrunk[copy] = seriesIndexes[copy + 1];
		}
		if(decrementGreaterSeries) {
			for(int decrement = 0; decrement < markedSeriesShrunk.length; decrement++) {
				if(markedSeriesShrunk[decrement] > index)
					markedSeriesShrunk[decrement]--;
			}
		}
		boolean[] chartsShown = new boolean[] {dBShown, phaseShown};
		remove();	//Remove all the markershapes
		init(chart1, chart2, markerPane, markerColors, xValue, markedSeriesShrunk, markerNumber);
		setdBShown(chartsShown[0]);
		setPhaseShown(chartsShown[1]);
		
	}

	/**
	 * When updateVisibility is false only the shapes change, not the stored visible flag. While
	 * the marker is out of screen nothing is shown or hidden.
	 */
	public void setShown(boolean shown, boolean updateVisibility) {
		
		if(updateVisibility)
			visible = shown;
		if(outOfScreen)	//Marker isn't in range, do not show it
			return;
		for(int currentIndicator = 0; currentIndicator < seriesIndexes.length; currentIndicator++) {
			markerIndicators1[currentIndicator].setShapeVisible(shown);
			markerIndicators2[currentIndicator].setShapeVisible(shown);
		}
		
	}
	
	public void setdBShown(boolean shown) {
		
		// The flag is stored so that rebuilding the marked series can reapply it to the new
		// shapes.
		for(int currentIndicator = 0; currentIndicator < markerIndicators1.length; currentIndicator++)
			markerIndicators1[currentIndicator].setMarkedChartVisible(shown);
		dBShown = shown;
		
	}
	
	public void setPhaseShown(boolean shown) {
		
		for(int currentIndicator = 0; currentIndicator < markerIndicators2.length; currentIndicator++)
			markerIndicators2[currentIndicator].setMarkedChartVisible(shown);
		phaseShown = shown;
		
	}
	
	public void setMarkedSeriesShown(int index, boolean shown) throws IllegalArgumentException {
		
		int seriesToModify = -1;
		for(int search = 0; search < seriesIndexes.length && seriesToModify < 0; search++) {
			if(seriesIndexes[search] == index)
				seriesToModify = search;
		}
		if(seriesToModify < 0)
			throw new IllegalArgumentException("Series index passed isn't contained in the marked series");
		// The flag is stored so that updateMarker can reapply it every time it repositions the
		// shapes.
		seriesShown[seriesToModify] = shown;
		markerIndicators1[seriesToModify].setShapeVisible(shown);
		markerIndicators2[seriesToModify].setShapeVisible(shown);
		
	}

	public boolean isMarkedSeriesShown(int series) throws IllegalArgumentException {
		
		if(series < 0)
			throw new IllegalArgumentException("Series passed is negative");
		for(int currentSeries = 0; currentSeries < seriesIndexes.length; currentSeries++) {
			if(seriesIndexes[currentSeries] == series)
				return seriesShown[currentSeries];
		}
		throw new IllegalArgumentException("Series requested not found");
		
	}

	public void setMarkedSeriesVisible(int index, boolean visible) throws IllegalArgumentException {
		
		int seriesToModify = -1;
		for(int search = 0; search < seriesIndexes.length && seriesToModify < 0; search++) {
			if(seriesIndexes[search] == index)
				seriesToModify = search;
		}
		if(seriesToModify < 0)
			throw new IllegalArgumentException("Series requested isn't present in marked series");
		markerIndicators1[seriesToModify].setMarkedSeriesVisible(visible);
		markerIndicators2[seriesToModify].setMarkedSeriesVisible(visible);
		
	}

	public Color[] getMarkerColors() {
		
		return markerColors.clone();
		
	}

	/**
	 * Constructor for the marker, checks the passed values and on success initializes the marker.
	 * <p>A new {@link CustomMarkerShape} is created for every marked series and put above both the
	 * passed charts. Right away the {@link #updateMarker(long)} method is called with the x axis value
	 * calculated from the display position passed as argument.
	 * <p>This method also initializes the listeners for the marker that handle when it gets
	 * updated in response of chart layout variations
	 * @param _chart1 The first chart, in the application intended to be the dB chart.
	 * @param _chart2 The second chart, in the application intended to be the Phase chart.
	 * @param _markerPane An {@link AnchorPane} representing a pane that covers the two charts.
	 * Needed just because the marker shapes must be added to the anchor pane in order to be seen.
	 * @param _markerColors The colors of the marker, one for each marked series.
	 * @param _xPosition The display position of the marker on the x axis, expressed as a double.
	 * @param seriesIndexesMarked The series of data of the chart to be marked.
	 * @param _markerNumber The number shown by the marker shapes.
	 * @param _markerUpdateRoutine A runnable that gets executed everytime the marker is updated.
	 * @throws IllegalArgumentException Thrown if an argument passed isn't valid.
	 * @see CustomMarkerShape
	 */
	public ChartMarker(XYChart<Number, Number> _chart1, XYChart<Number, Number> _chart2,
			AnchorPane _markerPane, Color[] _markerColors, double _xPosition, int[] seriesIndexesMarked,
			int _markerNumber, Runnable _markerUpdateRoutine) throws IllegalArgumentException {
		
		// The callback is stored before init because init calls updateMarker, which already
		// schedules the callback for the first placement.
		markerUpdateCallback = _markerUpdateRoutine;
		// The display position is converted through the first chart's x axis and truncated to a
		// long.
		long xAxisValue = _chart1.getXAxis().getValueForDisplay(_xPosition).longValue(); 
		init(_chart1, _chart2, _markerPane, _markerColors, xAxisValue, seriesIndexesMarked,
				_markerNumber);
		
	}
	
	/**
	 * Constructor that accepts the x axis value of the marker instead of its screen position as
	 * parameter.
	 * @see #ChartMarker(XYChart, XYChart, AnchorPane, Color[], double, int[], int, Runnable)
	 */
	public ChartMarker(XYChart<Number, Number> _chart1, XYChart<Number, Number> _chart2,
			AnchorPane _markerPane, Color[] _markerColors, long _xAxisValue, int[] seriesIndexesMarked,
			int _markerNumber, Runnable _markerUpdateRoutine) throws IllegalArgumentException {
		
		markerUpdateCallback = _markerUpdateRoutine;
		init(_chart1, _chart2, _markerPane, _markerColors, _xAxisValue, seriesIndexesMarked, _markerNumber);
		
	}
	
	private void init(XYChart<Number, Number> _chart1, XYChart<Number, Number> _chart2,
			AnchorPane _markerPane, Color[] _markerColors, long _xAxisValue, int[] seriesIndexesMarked,
			int _markerNumber) throws IllegalArgumentException {
		
		if(_chart1 == null || _chart2 == null || _markerPane == null)
			throw new IllegalArgumentException("A parameter passed to marker is null.");
		for(int currentSeries : seriesIndexesMarked) {
			if(currentSeries < 0)
				throw new IllegalArgumentException("Some series indexes passed to the marker are"
						+ " negative, perhaps invalid.");
		}
		seriesIndexes = new int[seriesIndexesMarked.length];
		for(int currentIndex = 0; currentIndex < seriesIndexesMarked.length; currentIndex++)
			seriesIndexes[currentIndex] = seriesIndexesMarked[currentIndex];
		seriesShown = new boolean[seriesIndexesMarked.length];
		for(int currentSeries = 0; currentSeries < seriesIndexesMarked.length; currentSeries++)
			seriesShown[currentSeries] = true;
		markedValue1 = new double[seriesIndexes.length];
		markedValue2 = new double[seriesIndexes.length];
		markerNumber = _markerNumber;
		markerIndicators1 = new CustomMarkerShape[seriesIndexes.length];
		markerIndicators2 = new CustomMarkerShape[seriesIndexes.length];
		for(int currentSeries = 0; currentSeries < seriesIndexes.length; currentSeries++) {
			markerIndicators1[currentSeries] = new CustomMarkerShape(defaultMarkerWidth,
					defaultMarkerHeight, markerNumber);
			markerIndicators2[currentSeries] = new CustomMarkerShape(defaultMarkerWidth,
					defaultMarkerHeight, markerNumber);
			//The marker shapes take the cursor of the pane they're put on.
			markerIndicators1[currentSeries].setCursor(_markerPane.getCursor());
			markerIndicators2[currentSeries].setCursor(_markerPane.getCursor());
		}
		// updateMarkerColor writes into the indicator arrays, so it must come after the shapes are
		// created above.
		updateMarkerColor(_markerColors);
		chart1 = _chart1;
		chart2 = _chart2;
		markerPane = _markerPane;
		// The shapes are added to the pane before updateMarker, which positions them in pane
		// coordinates.
		markerPane.getChildren().addAll(markerIndicators1);
		markerPane.getChildren().addAll(markerIndicators2);
		updateMarker(_xAxisValue);
		//this allows the marker to move along the charts when the charts change position or size.
		//When chart size finishes updating, updates the marker with the correct coordinates according
		//to the x axis value the marker has
		chartPositionListener = (obs, oldBounds, newBounds) -> Platform.runLater(() -> {
			if(disableChartListeners == false) {
				try {
					updateMarker(xValue);
				}
				catch(IllegalArgumentException exception) {}
			}
		});
		//Updates the ui when the chart data gets changed (for example when new curves are loaded)
		//or when the chart bounds change
		chartDataListener = change -> { Platform.runLater(() -> {
			if(disableChartListeners == false) {
				try {
					updateMarker(xValue);
				}
				catch(IllegalArgumentException exception) {}
			}
		}); 
		};
		chartBoundsListener = (obs, oldVal, newVal) -> Platform.runLater(() -> {
			if(disableChartListeners == false) {
				try {
					updateMarker(xValue);
				}
				catch(IllegalArgumentException exception) {}
			}
		});
		//The bounds listener is associated with the x axis of the first chart and with the y axes
		//of both charts, since the position of the marker shapes depends on all of them.
		chart1.layoutBoundsProperty().addListener(chartPositionListener);
		chart1.boundsInParentProperty().addListener(chartPositionListener);
		chart1.getData().addListener(chartDataListener);
		chart2.getData().addListener(chartDataListener);
		// The axis listeners cover the first chart's x axis and both y axes, so any change to
		// their bounds or to auto-ranging repositions the marker.
		for(NumberAxis axis : new NumberAxis[] {(NumberAxis)chart1.getXAxis(),
				(NumberAxis)chart1.getYAxis(), (NumberAxis)chart2.getYAxis()}) {
			axis.lowerBoundProperty().addListener(chartBoundsListener);
			axis.upperBoundProperty().addListener(chartBoundsListener);
			axis.autoRangingProperty().addListener(chartBoundsListener);
		}
		
	}
	
	@Override
	public void remove() {
		//Removes all traces of such marker, should be called whenever a new marker needs to
		//reinitialize the Marker class
		if(markerIndicators1 != null)
			markerPane.getChildren().removeAll(markerIndicators1);
		if(markerIndicators2 != null)
			markerPane.getChildren().removeAll(markerIndicators2);
		//Removes the listeners associated with the marker
		if(chart1 != null && chart2 != null) {
			if(chartDataListener != null) {
				chart1.getData().removeListener(chartDataListener);
				chart2.getData().removeListener(chartDataListener);
			}
			if(chartPositionListener != null) {
				chart1.layoutBoundsProperty().removeListener(chartPositionListener);
				chart1.boundsInParentProperty().removeListener(chartPositionListener);
			}
			for(NumberAxis axis : new NumberAxis[] {(NumberAxis)chart1.getXAxis(),
					(NumberAxis)chart1.getYAxis(), (NumberAxis)chart2.getYAxis()}) {
				axis.lowerBoundProperty().removeListener(chartBoundsListener);
				axis.upperBoundProperty().removeListener(chartBoundsListener);
				axis.autoRangingProperty().removeListener(chartBoundsListener);				
			}
		}
		//The references to the marker shapes are cleared for the garbage collector
		for(int clear = 0; clear < seriesIndexes.length; clear++) {
			if(markerIndicators1 != null)
				markerIndicators1[clear] = null;
			if(markerIndicators2 != null)
				markerIndicators2[clear] = null;
		}
		markerIndicators1 = null;
		markerIndicators2 = null;
		
	}
	
	@Override
	public void updateMarkerColor(Color[] _markerColors) {
		
		// markerColors is rebuilt to the current series count. Every missing or null entry
		// advances the shared ColorPalette once: with one color given and three series, the
		// palette advances twice.
		markerColors = new Color[seriesIndexes.length];
		for(int currentSeries = 0; currentSeries < seriesIndexes.length; currentSeries++) {
			//If a new color hasn't been provided use the next color of the palette
			if(_markerColors == null || _markerColors.length <= currentSeries ||
					_markerColors[currentSeries] == null) {
				ColorPalette.getNext();
				markerIndicators1[currentSeries].setColor(ColorPalette.getCurrent());
				markerIndicators2[currentSeries].setColor(ColorPalette.getCurrent());
				markerColors[currentSeries] = ColorPalette.getCurrent();
			}
			else {
				markerIndicators1[currentSeries].setColor(_markerColors[currentSeries]);
				markerIndicators2[currentSeries].setColor(_markerColors[currentSeries]);
				markerColors[currentSeries] = _markerColors[currentSeries];
			}
		}
	
	}

	/**
	 * This method updates the marker shapes and the marker position, it's also called
	 * by the listeners that have been added to the charts.
	 * <p>This method:
	 * <ul>
	 * <li> Updates whether each marker shape is marking data, according to the fact that the
	 * series has data in the range of the marker.</li>
	 * <li> If the marker is out of the displayed x axis range, sets the outOfScreen variable to
	 * true and hides the marker shapes.</li>
	 * <li> Otherwise, sets the outOfScreen variable to false, puts the marker shapes on the nearest
	 * data points and updates markedValue1 and markedValue2.</li>
	 * <li> Runs the marker update callback.</li></ul>
	 * <p>Nothing is done if the marker shapes are missing.
	 * @param xAxisValue The x axis value at which the marker has to be put.
	 * @throws IllegalArgumentException Thrown if the charts or the marker pane haven't been
	 * initialised.
	 */
	public void updateMarker(long xAxisValue) throws IllegalArgumentException {
		
		// After remove() the indicator arrays are null, so any update queued later does nothing.
		if(markerIndicators1 == null || markerIndicators2 == null)
			return;
		// xValue is stored before the range checks, so the listeners keep using this value even
		// while the marker is out of screen, and it reappears there once the axis range includes
		// it again.
		xValue = xAxisValue;
		//Checks wether a marker is on top of a data point.
		for(int currentSeries = 0; currentSeries < seriesIndexes.length; currentSeries++) {
			// The min and max frequency bounds are both inclusive. A series whose range doesn't
			// contain x stays marked as not marking data and gets no position update below.
			if(xAxisValue >= Main.getBoardReading(seriesIndexes[currentSeries]).getMinFreq() &&
					xAxisValue <= Main.getBoardReading(seriesIndexes[currentSeries]).getMaxFreq()) {
				markerIndicators1[currentSeries].setMarkingData(true);
				markerIndicators2[currentSeries].setMarkingData(true);
			}
			else {
				markerIndicators1[currentSeries].setMarkingData(false);
				markerIndicators2[currentSeries].setMarkingData(false);
			}
		}
		if(markerIndicators1 == null || markerIndicators2 == null || chart1 == null ||
				chart2 == null || markerPane == null)
			throw new IllegalArgumentException("Some elements of the marker haven't been initialised.");
		//The x axis is laid out first, so that its display positions follow newly set bounds.
		chart1.layout();
		//If the X value of the marker is out of bounds the outOfScreen boolean is set to true and
		//the marker is hidden. The bounds themselves are in, so a marker on a reading's first or
		//last point is shown.
		if(xAxisValue < ((NumberAxis)chart1.getXAxis()).getLowerBound() ||
				xAxisValue > ((NumberAxis)chart1.getXAxis()).getUpperBound()) {
			// setShown must run while outOfScreen is still false, because setShown returns early
			// once the flag is set and the shapes would stay visible.
			setShown(false, false);
			outOfScreen = true;
			return;
		}
		else if(outOfScreen) {
			// The flag is cleared before setShown(visible, false) for the same reason; in the other
			// order setShown would return without showing anything. A hidden marker stays hidden.
			outOfScreen = false;
			setShown(visible, false);
		}
		//Determines the position of the marker graphics for the series with data in range.
		for(int currentSeries = 0; currentSeries < seriesIndexes.length; currentSeries++) {
			if(markerIndicators1[currentSeries].isMarkingData() &&
					markerIndicators2[currentSeries].isMarkingData()) {
				// The per-series shown flag is applied again here because the setShown(visible,
				// false) above makes every shape visible. A hidden marker's shapes stay hidden.
				if(visible)
					setMarkedSeriesShown(seriesIndexes[currentSeries], seriesShown[currentSeries]);
				int currentSeriesFinal = currentSeries;
				//Run later on the FX thread, so the positions are read after the charts layout.
				Platform.runLater(() -> {
					// The marker may have been removed or rebuilt with fewer series meanwhile
					if(markerIndicators1 == null || currentSeriesFinal >= markerIndicators1.length)
						return;
					Point2D nearestReadingPoint1 = getNearestData(chart1, xAxisValue,
							seriesIndexes[currentSeriesFinal]);
					Point2D nearestReadingPoint2 = getNearestData(chart2, xAxisValue,
							seriesIndexes[currentSeriesFinal]);
					if(nearestReadingPoint1 == null || nearestReadingPoint2 == null)
						return;
					//Translates coordinates so the shape is easily put above the correct points.
					nearestReadingPoint1 = markerPane.sceneToLocal(nearestReadingPoint1);
					nearestReadingPoint2 = markerPane.sceneToLocal(nearestReadingPoint2);
					/*For the first marked series, the marker shapes are forced to be inside the
					 * anchorpane bounds*/
					if(currentSeriesFinal == 0) {
						if(nearestReadingPoint1.getX() >= markerPane.getWidth() - 1.0)
							nearestReadingPoint1 = new Point2D(markerPane.getWidth() - 2.0, nearestReadingPoint1.getY());
						if(nearestReadingPoint2.getX() >= markerPane.getWidth() - 1.0)
							nearestReadingPoint2 = new Point2D(markerPane.getWidth() - 2.0, nearestReadingPoint2.getY());
						if(nearestReadingPoint1.getX() <= 1.0)
							nearestReadingPoint1 = new Point2D(2.0, nearestReadingPoint1.getY());
						if(nearestReadingPoint2.getX() <= 1.0)
							nearestReadingPoint2 = new Point2D(2.0, nearestReadingPoint2.getY());
					}
					/*if the points are on screen, the location is set, otherwise the markers
					 * graphics assume they're out of the Y range of the chart, so don't update*/
					if(nearestReadingPoint1.getY() <= 0.0 || nearestReadingPoint1.getY() >=
							markerPane.getHeight() - 1.0)
						markerIndicators1[currentSeriesFinal].setShapeOutOfScreen(true);
					else {
						markerIndicators1[currentSeriesFinal].setShapeOutOfScreen(false);
						markerIndicators1[currentSeriesFinal].setMarkedPoint(nearestReadingPoint1);
					}
					if(nearestReadingPoint2.getY() <= 0.0 || nearestReadingPoint2.getY() >=
							markerPane.getHeight() - 1.0)
						markerIndicators2[currentSeriesFinal].setShapeOutOfScreen(true);
					else {
						markerIndicators2[currentSeriesFinal].setShapeOutOfScreen(false);
						markerIndicators2[currentSeriesFinal].setMarkedPoint(nearestReadingPoint2);
					}
					//The y axis values of the marked points are stored.
					BigDecimal yAxisValue1 = BigDecimal.valueOf(chart1.getYAxis().
							getValueForDisplay(chart1.getYAxis().sceneToLocal(markerPane.localToScene(
									nearestReadingPoint1)).getY()).doubleValue());
					BigDecimal yAxisValue2 = BigDecimal.valueOf(chart2.getYAxis().
							getValueForDisplay(chart2.getYAxis().sceneToLocal(markerPane.localToScene(
									nearestReadingPoint2)).getY()).doubleValue());
					markedValue1[currentSeriesFinal] = yAxisValue1.doubleValue();
					markedValue2[currentSeriesFinal] = yAxisValue2.doubleValue();
				});
			}
		}
		chart1.layout();
		chart2.layout();
		//Runs the update callback on the FX thread from a separate thread, with the chart
		//listeners disabled while it runs.
		Thread markerUpdateThread = new Thread(() -> {
			if(markerUpdateCallback != null)
				Platform.runLater(() -> { disableChartListeners = true; markerUpdateCallback.run();
				disableChartListeners = false; });
		});
		markerUpdateThread.start();
		
	}

	@Override
	public boolean updateMarkerByPosition(double xPosition, AnchorPane pane) {
		
		// Positions from any other pane are ignored and reported with false.
		if(markerPane.equals(pane) == false)
			return false;
		// xPosition is in pane coordinates; it is passed through scene coordinates into the x
		// axis' local space before being converted.
		long xAxisValue = chart1.getXAxis().getValueForDisplay(chart1.getXAxis().
				sceneToLocal(markerPane.localToScene(xPosition, 0)).getX()).longValue();
		updateMarker(xAxisValue);
		return true;
		
	}

	/**
	 * Gets the closest data point of the graph, if it's present, given an X value.
	 * @param chart The chart containing the data.
	 * @param xValueAxis The X axis value
	 * @param seriesIndex An integer representing the series index of the requested data.
	 * @return A Point2D in scene coordinates, null if there's no data point around the X value.
	 */
	private static Point2D getNearestData(XYChart<Number, Number> chart, long xValueAxis,
			int seriesIndex) {
		
		// A negative series index, or one that the chart doesn't have, gives null.
		if(chart.getData() == null || chart.getData().size() <= seriesIndex || seriesIndex < 0)
			return null;
		ObservableList<XYChart.Data<Number, Number>> chartSeries = chart.getData().get(seriesIndex).getData();
		Point2D nearestData = null;
		//The first data point is checked on its own, the others are checked together with the
		//data point just before them
		if(!chartSeries.isEmpty() && chartSeries.get(0).getXValue().doubleValue() == xValueAxis)
			nearestData = new Point2D(xValueAxis, chartSeries.get(0).getYValue().doubleValue());
		for(int search = 1; search < chartSeries.size() && nearestData == null; search++) {
			double currentXVal = chartSeries.get(search).getXValue().doubleValue();
			double lastXVal = chartSeries.get(search - 1).getXValue().doubleValue();
			if(xValueAxis > lastXVal && xValueAxis < currentXVal) {
				//A single point must be given, so the nearer of the two points gets returned.
				if(currentXVal - xValueAxis > xValueAxis - lastXVal)
					nearestData = new Point2D(lastXVal, chartSeries.get(search - 1).getYValue().doubleValue());
				else
					nearestData = new Point2D(currentXVal, chartSeries.get(search).getYValue().doubleValue());
			}
			//If xValueAxis is the same as current chart iteration x value, the y of that point
			//gets returned
			else if(xValueAxis == currentXVal)
				nearestData = new Point2D(currentXVal, chartSeries.get(search).getYValue().doubleValue());
		}
		if(nearestData == null)	//Couldn't get the near value
			return null;
		//Translates the chart point in the Axis display positions and then converts them in
		//scene coordinates.
		return new Point2D(chart.getXAxis().localToScene(chart.getXAxis().getDisplayPosition(
				nearestData.getX()), 0).getX(), (chart.getYAxis().localToScene(0, chart.getYAxis().
						getDisplayPosition(nearestData.getY()))).getY());
	}

	public void setSelected(boolean selected) {
		
		for(int currentSeries = 0; currentSeries < seriesIndexes.length; currentSeries++) {
			markerIndicators1[currentSeries].shapeFilledProperty().set(selected);
			markerIndicators2[currentSeries].shapeFilledProperty().set(selected);
			if(selected) {
				// Series indexes start at 0, so index 0 is labeled "Trace 1".
				String traceText = "Trace " + Integer.toString(seriesIndexes[currentSeries] + 1);
				try {
					computeTextAlignment(markerIndicators1[currentSeries], traceText);
					computeTextAlignment(markerIndicators2[currentSeries], traceText);
				}
				catch(IllegalArgumentException exception) {}
				markerIndicators1[currentSeries].setText("Trace " +
						Integer.toString(seriesIndexes[currentSeries] + 1), null);
				markerIndicators2[currentSeries].setText("Trace " +
						Integer.toString(seriesIndexes[currentSeries] + 1), null);
			}
			else {
				markerIndicators1[currentSeries].setText("", null);
				markerIndicators2[currentSeries].setText("", null);
			}
		}
		
	}

	public void setSelectedSeries(int series) throws IllegalArgumentException {
		
		if(series < 0 || series >= seriesIndexes.length)
			throw new IllegalArgumentException("Series parameter passed is invalid");
		// Every shape is cleared first, so only the chosen position ends up filled and labeled.
		setSelected(false);
		markerIndicators1[series].shapeFilledProperty().set(true);
		markerIndicators2[series].shapeFilledProperty().set(true);
		String dBString = "dB", phaseString = "phase";
		try {
			computeTextAlignment(markerIndicators1[series], dBString);
			computeTextAlignment(markerIndicators2[series], phaseString);
		}
		catch(IllegalArgumentException exception) {}
		markerIndicators1[series].setText(dBString, null);
		markerIndicators2[series].setText(phaseString, null);
		
	}

	private void computeTextAlignment(CustomMarkerShape markerIndicator, String textToWrite)
			throws IllegalArgumentException {
		
		if(markerIndicator.getMarkedPoint() == null)
			throw new IllegalArgumentException("Marker shape parameter passed is null");
		// When the text would reach within 6 px of the pane's right edge it is put on the left of
		// the shape (-1); otherwise it goes on the right (1).
		if(markerIndicator.getMarkedPoint().getX() + markerIndicator.getShapeWidth() + 
				new Text(textToWrite).getBoundsInLocal().getWidth() >= markerPane.getWidth() - 6.0)
			markerIndicator.setTextAlignment(CustomMarkerShape.TEXT_ALIGNMENT_LEFT);
		else
			markerIndicator.setTextAlignment(CustomMarkerShape.TEXT_ALIGNMENT_RIGHT);
		
	}

	public boolean similar(ChartMarker compare) {
		
		// The marker number is not part of the comparison.
		return xValue == compare.xValue && Arrays.equals(seriesIndexes, compare.seriesIndexes) &&
				Arrays.equals(seriesShown, compare.seriesShown) &&
				Arrays.equals(markerColors, compare.markerColors);
		
	}

}
