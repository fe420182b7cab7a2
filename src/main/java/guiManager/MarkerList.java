/*
 * Shows chart markers as rows of a tree table: each marker is a top-level item whose title row
 * holds the marker, with one child row per series. Index arguments count top-level items only, so
 * they follow marker order, not visible rows. The table must already have a root item, since only
 * its children are edited.
 */
package guiManager;

import guiManager.markers.IChartMarker;
import guiManager.markers.MarkerSeries;
import guiManager.markers.MarkerSeriesTitle;

import java.util.ArrayList;

import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableView;

/**
 * Manages the chart markers shown in a marker tree table.
 */
public class MarkerList {

    private TreeTableView<MarkerSeries> table = null;

    public MarkerList(TreeTableView<MarkerSeries> toManage) {
        table = toManage;
    }

    public void add(IChartMarker newMarker) {
        TreeItem<MarkerSeries> markerTreeItem = new TreeItem<>(new MarkerSeriesTitle(newMarker));
        // Adds one child per series, indexed 0 to getSeriesAmount()-1; a count of zero gives a
        // title row with no children.
        for (int current=0; current<newMarker.getSeriesAmount(); current++) {
            markerTreeItem.getChildren().add(new TreeItem<>(new MarkerSeries(newMarker, current)));
        }
        table.getRoot().getChildren().add(markerTreeItem);
    }

    public void addAt(IChartMarker newMarker, int index) {
        TreeItem<MarkerSeries> markerTreeItem = new TreeItem<>(new MarkerSeriesTitle(newMarker));
        for (int current=0; current<newMarker.getSeriesAmount(); current++) {
            markerTreeItem.getChildren().add(new TreeItem<>(new MarkerSeries(newMarker, current)));
        }
        // Inserting at index moves the item already there, and those after it, down by one.
        table.getRoot().getChildren().add(index, markerTreeItem);
    }

    public void remove(int index) {
        table.getRoot().getChildren().remove(index);
    }

    public IChartMarker get(int index) {
        return table.getRoot().getChildren().get(index).getValue().getMarker();
    }

    /**
     * Returns the first marker with that number in table order, or null if none matches.
     */
    public IChartMarker getByMarkerNumber(int number) {
        for (IChartMarker current : getAllMarkers()) {
            if (current.getMarkerNumber() == number) {
                return current;
            }
        }
        return null;
    }

    public ArrayList<IChartMarker> getAllMarkers() {
        ArrayList<IChartMarker> output = new ArrayList<>();
        for (TreeItem<MarkerSeries> current : table.getRoot().getChildren()) {
            output.add(current.getValue().getMarker());
        }
        return output;
    }

    /**
     * @return The number of top-level TreeItems in the table.
     */
    public int size() {
        return table.getRoot().getChildren().size();
    }

    public void clear() {
        table.getRoot().getChildren().clear();
    }

    public void update() { table.refresh(); }

    public void updateSeries(IChartMarker marker) {
        int markerIndex = -1;
        // The loop does not stop at a match, so with duplicates the last equal marker is rebuilt.
        for (int currentMarker=0; currentMarker<table.getRoot().getChildren().size(); currentMarker++) {
            if (table.getRoot().getChildren().get(currentMarker).getValue().getMarker().equals(marker)) {
                markerIndex = currentMarker;
            }
        }
        if (markerIndex < 0) {
            throw new IllegalArgumentException("Marker not found in the table");
        }
        // Removing and re-adding at the same index rebuilds the series rows, so a changed series
        // count shows while the marker keeps its place.
        remove(markerIndex);
        addAt(marker, markerIndex);
    }
} // end of MarkerList
