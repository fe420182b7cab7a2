/*
 * Stands for the marker itself within a list of marker series, using series number -1. It returns
 * null for value, colour and shown state and ignores changes to colour and shown state. Selection
 * applies to the whole marker, and it also exposes the marker's X value and number.
 */
package guiManager.markers;

import javafx.scene.paint.Color;

public class MarkerSeriesTitle extends MarkerSeries {

    public MarkerSeriesTitle(IChartMarker marker) {
        super(marker, -1);
    }

    @Override
    public Double[] getPointedValue(int chart) {
        return null;
    }

    @Override
    public Color getColor() {
        return null;
    }

    @Override
    public void setColor(Color input) {}

    @Override
    public Boolean isShown() {
        return null;
    }

    @Override
    public void setShown(boolean shown) {}

    // select the marker itself, not a series
    @Override
    public void select() {
        marker.setSelected(true);
    }

    public void deselect() {
        marker.setSelected(false);
    }

    public long getFrequency() {
        return marker.getXAxisValue();
    }

    public int getNumber() {
        return marker.getMarkerNumber();
    }

}
