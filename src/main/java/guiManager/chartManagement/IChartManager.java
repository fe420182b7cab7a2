package guiManager.chartManagement;

import guiManager.markers.ChartMarkerManager;

import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

/**
 * Provides a template for classes similar in function to the ChartManager class
 */
public interface IChartManager
{
	// Draws the new line on the chart
	void updateChart();

	// Updates the frequency range of the markers on the chart
	void updateMarkersFrequencyRange();

	/*
		Adds a marker to the frequency/power chart
		Params:
			chartMarkerManager = The ChartMarkerManager class that is used to display the marker
			markerColors = The colors of the marker that is being added
			xAxisValue = The position of the marker on the horizontal axis
			seriesIndexesMarked = The indexes of the series that the marker marks
			markerNumber = The number of the marker that is being added
			onValueChange = The function that should be called if the marker is moved
	*/
	void addMarker(ChartMarkerManager chartMarkerManager, Color[] markerColors, long xAxisValue, int[] seriesIndexesMarked, int markerNumber, Runnable onValueChange);
	
	// Overloaded function: Uses the new (double) markerX position to place the marker on the horizontal axis
	long addMarker(ChartMarkerManager chartMarkerManager, Color[] markerColors, double newMarkerX, int[] seriesIndexesMarked, int markerNumber, Runnable onValueChange);

	// Returns the next most suitable horizontal axis value
	double getNewMarkerXValue();

	// Removes a marker of the chart
	void removeMarker(ChartMarkerManager chartMarkerManager);

	// Removes all markers (not cursor marker) from the chart
	void removeAllMarkers();

	/*
	 * Returns the color of a parameter the chart
	 * Params:
	 *      index = The index of the parameter
	 * Returns: The color of the trace (main color)
	 * Throws IllegalArgumentException: All argument exceptions
	*/
	Color[] getTraceColor(int index) throws IllegalArgumentException;

	/*
	 * Sets the color of a parameter trace on the chart
	 * Params:
	 *      index = The index of the parameter
	 *      colors = The colors assigned to the trace
	*/
	void setTraceColor(int index, Color[] colors) throws IllegalArgumentException;

	// Returns how many parameters are displayed on the chart
	int getParameters();

	// Redraws all charts so that they are visible or not visible based on their internal variable
	void updateChartSeriesVisibility();

	// Moves the cursor marker on the horizontal axis
	void updateCursorMarker(long xAxisValue);

	// Removes the cursor marker from the chart
	void removeCursorMarker();

	// Returns the AnchorPane under the mouse cursor
	AnchorPane getPaneUnderCursor(MouseEvent event);
}
