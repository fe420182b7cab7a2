package guiManager.markers;

import exceptions.NoDataException;

import java.util.ArrayList;
import java.util.Arrays;

import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

/**
 * This class is responsible for managing a list of X-Axis aligned {@link ChartMarker} objects.
 * 
 * It implements the {@link IChartMarker} interface, so it can be used efficiently in place of a
 * single marker. 
 *
 */
public class ChartMarkerManager implements IChartMarker {
	/**
	 * An ArrayList of {@link ChartMarker} objects whose interfaces will be
	 * managed through this ChartMarkerManager
	 */
	private final ArrayList<ChartMarker> managedMarkers;
	
	/**
	 * Parametrized constructor.
	 * @param markers	{@link ChartMarker} objects whose interfaces will be managed through this ChartMarkerManager
	 * @throws IllegalArgumentException	If not all passed markers are similar to the first one
	 */
	public ChartMarkerManager(ChartMarker... markers) throws IllegalArgumentException
	{
		// With no markers the check loop never runs and the manager starts empty, so most getters
		// then throw NoDataException.
		managedMarkers = new ArrayList<ChartMarker>();
		// Every marker is compared with the first, so the first one is the reference all others
		// must be similar to.
		for (int currentMarker = 1; currentMarker < markers.length; currentMarker++)
			if (!markers[0].similar(markers[currentMarker]))
				throw new IllegalArgumentException("Not all passed marker objects are equal.");
	
		managedMarkers.addAll(Arrays.asList(markers));			
	}
	
	/**
	 * This method returns the list of {@link ChartMarker} objects managed by this ChartMarkerManager
	 * @return An arraylist of ChartMarker objects
	 */
	public ArrayList<ChartMarker> getMarkers()
	{
		// This returns the internal list itself, so markers added through it skip the similarity
		// check in the constructor.
		return managedMarkers;
	}
	
	@Override
	public long getXAxisValue() throws NoDataException
	{
		if (managedMarkers.isEmpty())
			throw new NoDataException("No managed markers available");
		
		// The first marker is on the chart that always holds the main reading, so its x value is
		// the one its pointed values come from.
		return managedMarkers.get(0).getXAxisValue();
	}
	
	@Override
	public long getXAxisPinPoint() throws NoDataException
	{
		if (managedMarkers.isEmpty())
			throw new NoDataException("No managed markers available");
		
		// The first marker is the reference, and any marker that has drifted is moved back to its
		// pin point, so this getter can change markers.
		long xAxisValue = managedMarkers.get(0).getXAxisPinPoint();
		for (ChartMarker currentMarker : managedMarkers)
			if (currentMarker.getXAxisPinPoint() != xAxisValue)
				currentMarker.updateMarker(xAxisValue);
		
		return xAxisValue;
	}

	@Override
	public Double[] getPointedValue(int series, int graph) throws IllegalArgumentException, NoDataException
	{
		// Each marker gives one value, taken from the first element of its own result. With no
		// markers the result is an empty array rather than a NoDataException.
		Double[] output = new Double[managedMarkers.size()];
		for (int currentMarker = 0; currentMarker < managedMarkers.size(); currentMarker++)
			output[currentMarker] = managedMarkers.get(currentMarker).getPointedValue(series, graph)[0];
		
		return output;
	}

	@Override
	public void setMarkerNumber(int newNumber)
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.setMarkerNumber(newNumber);
	}

	@Override
	public int getMarkerNumber()
	{
		// There is no empty check here, so on an empty list get(0) throws
		// IndexOutOfBoundsException.
		return managedMarkers.get(0).getMarkerNumber();
	}

	@Override
	public int getSeriesAmount() throws NoDataException
	{
		if (managedMarkers.isEmpty())
			throw new NoDataException("No managed markers available");
		
		// Only the array lengths are compared, so markers with the same count but different series
		// are not resynced here.
		int[] seriesIndexes = managedMarkers.get(0).getAllMarkedSeries();
		for (ChartMarker currentMarker : managedMarkers)
			if (currentMarker.getAllMarkedSeries().length != seriesIndexes.length)
				currentMarker.setAllMarkedSeries(seriesIndexes);
			
		return seriesIndexes.length;
	}

	@Override
	public int getMarkedSeries(int index) throws IllegalArgumentException, NoDataException
	{
		if (managedMarkers.isEmpty())
			throw new NoDataException("No managed markers available");
		
		int[] seriesIndexes = managedMarkers.get(0).getAllMarkedSeries();
		if (index < 0 || index >= seriesIndexes.length)
			throw new IllegalArgumentException("Index parameter passed goes outside of array bounds");
			
		for (ChartMarker currentMarker : managedMarkers)
			try
			{
				// A marker with fewer series throws IllegalArgumentException for this index, and
				// the catch below copies the full series array from the first marker.
				if (currentMarker.getMarkedSeries(index) != seriesIndexes[index])
					currentMarker.setAllMarkedSeries(seriesIndexes);
			}
			catch (IllegalArgumentException exception)
			{
				currentMarker.setAllMarkedSeries(seriesIndexes);
			}
		
		return seriesIndexes[index];
	}

	@Override
	public boolean isMarkedSeries(int index) throws NoDataException
	{
		if (managedMarkers.isEmpty())
			throw new NoDataException("No managed markers available");
		
		int[] seriesIndexes = managedMarkers.get(0).getAllMarkedSeries();
		// When a marker disagrees with the first, its whole series array is replaced, not just
		// this one index.
		boolean isMarkedSeries = managedMarkers.get(0).isMarkedSeries(index);
		for (ChartMarker currentMarker : managedMarkers)
			if (currentMarker.isMarkedSeries(index) != isMarkedSeries)
				currentMarker.setAllMarkedSeries(seriesIndexes);
		
		return isMarkedSeries;
	}

	@Override
	public void addMarkedSeries(int index)
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.addMarkedSeries(index);
	}

	@Override
	public void removeMarkedSeries(int index, boolean decrementGreaterSeries) throws IllegalArgumentException
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.removeMarkedSeries(index, decrementGreaterSeries);
	}

	@Override
	public void setShown(boolean shown, boolean updateVisibility)
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.setShown(shown, updateVisibility);
	}
	
	/**
	 * This method sets the dB value of all markers to visible.
	 * @param shown	Sets the dB value visible if true
	 */
	public void setdBShown(boolean shown)
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.setdBShown(shown);
	}

	/**
	 * This method sets the phase value of all markers to visible.
	 * @param shown Sets the phase value visible if true
	 */
	public void setPhaseShown(boolean shown)
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.setPhaseShown(shown);
	}
	
	@Override
	public void setMarkedSeriesShown(int index, boolean shown) throws IllegalArgumentException
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.setMarkedSeriesShown(index, shown);
	}
	
	@Override
	public boolean isMarkedSeriesShown(int series) throws IllegalArgumentException, NoDataException
	{
		if (managedMarkers.isEmpty())
			throw new NoDataException("No managed markers available");
		
		// The first marker's shown state is the reference, and other markers are set to match it.
		boolean isShown = managedMarkers.get(0).isMarkedSeriesShown(series);
		for (ChartMarker currentMarker : managedMarkers)
			if (currentMarker.isMarkedSeriesShown(series) != isShown)
				currentMarker.setMarkedSeriesShown(series, isShown);
		
		return isShown;
	}
	
	@Override
	public void setMarkedSeriesVisible(int index, boolean visible) throws IllegalArgumentException
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.setMarkedSeriesVisible(index, visible);
	}
	
	@Override
	public Color[] getMarkerColors() throws NoDataException
	{
		if (managedMarkers.isEmpty())
			throw new NoDataException("No managed markers available");
		
		Color[] markerColors = managedMarkers.get(0).getMarkerColors();
		for (ChartMarker currentMarker : managedMarkers)
			if (!Arrays.equals(currentMarker.getMarkerColors(), markerColors))
				currentMarker.updateMarkerColor(markerColors);
		
		return markerColors;
	}
	
	@Override
	public void remove()
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.remove();
		
		// The list is cleared after every marker is removed, so the manager is empty from then on.
		managedMarkers.clear();
	}
	
	/**
	 * This method is responsible for updating the colors of all markers managed by this ChartMarkerManager
	 * to the passed parameters.
	 * @param _markerColors	The new marker colors
	 */
	@Override
	public void updateMarkerColor(Color[] _markerColors)
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.updateMarkerColor(_markerColors);
	}
	
	@Override
	public void updateMarker(long xAxisValue) throws IllegalArgumentException
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.updateMarker(xAxisValue);
	}
	
	@Override
	public boolean updateMarkerByPosition(double xPosition, AnchorPane pane)
	{
		ChartMarker updatedMarker = null;
		// If more than one marker accepts the position, the last one in the list wins.
		for (ChartMarker currentMarker : managedMarkers)
			if (currentMarker.updateMarkerByPosition(xPosition, pane) == true)
				updatedMarker = currentMarker;
		
		if (updatedMarker == null)
			return false;

		// The winning marker's x value is then applied to all markers, including itself, so they
		// stay aligned.
		long markerFrequency = updatedMarker.getXAxisValue();
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.updateMarker(markerFrequency);
		
		return true;
	}

	@Override
	public void setSelected(boolean selected)
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.setSelected(selected);
	}
	
	/**
	 * This method is responsible for setting the passed series as the selected series
	 * on all markers managed by this ChartMarkerManager.
	 * @param series	The selected series set
	 * @throws IllegalArgumentException
	 */
	@Override
	public void setSelectedSeries(int series) throws IllegalArgumentException
	{
		for (ChartMarker currentMarker : managedMarkers)
			currentMarker.setSelectedSeries(series);
	}
}
