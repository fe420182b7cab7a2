/*
 * Wraps one series of a chart marker: each read or change is forwarded to the marker along with
 * the stored series number, while the free-text comment is kept here.
 */
package guiManager.markers;

import javafx.scene.paint.Color;

public class MarkerSeries {

    protected IChartMarker marker;
    private final int series;
    private String comment;

    public MarkerSeries(IChartMarker master, int _series) {
        marker = master;
        series = _series;
    }

    public int getSeries() {
        return series;
    }

    public Double[] getPointedValue(int chart) {
        return marker.getPointedValue(series, chart);
    }

    //return color of the marker
    public Color getColor() {
        return marker.getMarkerColors()[series];
    }

    /**
     * Replaces only this series' entry in the marker's colour array, then hands the whole array
     * back so the marker applies it.
     */
    public void setColor(Color newColor) {
        Color[] markerColors = marker.getMarkerColors();
        markerColors[series] = newColor;
        marker.updateMarkerColor(markerColors);
    }

    /**
     * The stored series number is first mapped through getMarkedSeries, and the result is used for
     * the shown query.
     */
    public Boolean isShown() {
        return marker.isMarkedSeriesShown(marker.getMarkedSeries(series));
    }

    public void setShown(boolean shown) {
        marker.setMarkedSeriesShown(marker.getMarkedSeries(series), shown);
    }

    public void setComment(String comment) {
        // Null is rejected, so getComment returns null only before any comment has been set.
        if (comment == null) throw new IllegalArgumentException("Invalid null parameter");
        this.comment = comment;
    }

    public String getComment() {
        return comment;
    }

    public void select() {
        marker.setSelectedSeries(series);
    }

    public IChartMarker getMarker() {
        return marker;
    }
}
