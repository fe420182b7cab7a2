/*
 * Declares what a chart marker offers to the series wrappers: its X value, the Y values of a
 * marked trace, its number, the set of marked series and whether each is shown, its colours,
 * selection, updates by X value or by screen position, and removal. MarkerSeries and
 * MarkerSeriesTitle act only through this type.
 */
package guiManager.markers;

import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;

public interface IChartMarker {

    long getXAxisValue();

    long getXAxisPinPoint();

    //returns y axis value of the pointed trace at the Xaxis point
    Double[] getPointedValue(int series, int chart) throws IllegalArgumentException;

    void setMarkerNumber(int _number);

    int getMarkerNumber();

    int getSeriesAmount();

    int getMarkedSeries(int series) throws IllegalArgumentException;

    boolean isMarkedSeries(int _series);

    void addMarkedSeries(int series);

    void removeMarkedSeries(int series, boolean decrementGreaterSeries) throws IllegalArgumentException;

    void setShown(boolean shown, boolean updateVisibility);

    void setMarkedSeriesShown(int markedSeries, boolean shown) throws IllegalArgumentException;

    boolean isMarkedSeriesShown(int markedSeries) throws IllegalArgumentException;

    void setMarkedSeriesVisible(int markedSeries, boolean visibility) throws IllegalArgumentException;

    /**
     * MarkerSeries indexes this array by its series number and passes the edited array back
     * through updateMarkerColor.
     */
    Color[] getMarkerColors();

    void remove();

    void updateMarkerColor(Color[] _colors);

    void updateMarker(long xValue) throws IllegalArgumentException;

    boolean updateMarkerByPosition(double xPosition, AnchorPane startPoint) throws IllegalArgumentException;

    void setSelected(boolean _selected);

    void setSelectedSeries(int _series) throws IllegalArgumentException;
}
