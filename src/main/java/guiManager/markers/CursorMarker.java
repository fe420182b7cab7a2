/*
 * Draws a cursor marker at one X value across several panes of stacked XY charts. Each pane gets a
 * triangle and a value label per chart, a pair of vertical line segments, and an X-axis frequency
 * label, and each label has a blurred background. The constructor checks its inputs, builds these
 * nodes, adds them to the panes and listens to every chart's series list. It then calls
 * updateMarker, which finds the nearest data point of the marked series in each chart and places
 * the nodes there. setVisibility toggles display per chart, and remove detaches nodes and
 * listeners, after which updateMarker throws.
 */
package guiManager.markers;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.geometry.Point2D;
import javafx.scene.chart.XYChart;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;

import main.Controller;

public class CursorMarker {

    /**
     * Last X value given to updateMarker; the chart data listener redraws the marker at this
     * value.
     */
    protected long xValue;
    /**
     * Outer index is the pane, inner index the charts drawn in that pane; every per-pane list in
     * this class uses the same outer index.
     */
    protected ArrayList<ArrayList<XYChart<Number,Number>>> charts = new ArrayList<>();
    protected ArrayList<Polygon[]> markerIndicators = new ArrayList<>();
    /**
     * Two line segments per pane, which meet at half the pane height once updateMarker has run.
     */
    protected ArrayList<Line[]> markerVerticalLines = new ArrayList<>();
    protected ArrayList<Text> xAxisLabels = new ArrayList<>();
    protected ArrayList<Text[]> markerLabels = new ArrayList<>();
    /**
     * Holds one background per chart plus one extra; the last entry of each array sits behind that
     * pane's X-axis label.
     */
    protected ArrayList<Rectangle[]> labelBackgrounds = new ArrayList<>();
    private ArrayList<AnchorPane> markerPanes;
    /**
     * One series index per pane, used for every chart in that pane.
     */
    protected ArrayList<Integer> markedSeries;
    private ListChangeListener<javafx.scene.chart.XYChart.Series<Number, Number>> chartDataListener;
    /**
     * Per-chart display flags, all set true when the marker is built.
     */
    private ArrayList<boolean[]> chartVisibility = new ArrayList<>();

    /**
     * Out-of-range pane or chart indexes are ignored silently, and setting the current value again
     * does not refresh the nodes.
     */
    public void setVisibility(int pane, int chart, boolean visibility) {
        if (pane < 0 || pane >= charts.size()) return;
        if (chart < 0 || chart >= charts.get(pane).size()) return;

        if (chartVisibility.get(pane)[chart] == visibility) return;
        chartVisibility.get(pane)[chart] = visibility;
        updateMarkerVisibility();
    }

    /**
     * Throws IllegalArgumentException unless charts and containers are non-empty, there are as
     * many charts groups as containers and series indexes, and every chart of a group has the
     * series its index names.
     */
    public CursorMarker(ArrayList<ArrayList<XYChart<Number,Number>>> _charts, ArrayList<Integer> _seriesIndexes,
                        ArrayList<AnchorPane> _lineContainers, long _xValue) throws IllegalArgumentException {
        if (_charts == null || _charts.isEmpty()) {
            throw new IllegalArgumentException("Charts array passed is invalid");
        }
        if (_lineContainers == null || _lineContainers.isEmpty()) {
            throw new IllegalArgumentException("Line containers passed are invalid");
        }
        if (_charts.size() != _lineContainers.size()) {
            throw new IllegalArgumentException("Chart array length differs from the container array length");
        }
        if (_seriesIndexes == null || _seriesIndexes.size() != _charts.size()) {
            throw new IllegalArgumentException("Series indexes array is invalid");
        }
        //range check
        for (int currentChartGroup = 0; currentChartGroup < _seriesIndexes.size(); currentChartGroup++) {
            // A chart with two series accepts index 0 or 1 only; a group with no charts skips this
            // check entirely.
            for (int currentChart = 0; currentChart < _charts.get(currentChartGroup).size(); currentChart++) {
                if (_seriesIndexes.get(currentChartGroup) < 0 ||
                        _seriesIndexes.get(currentChartGroup) >= _charts.get(currentChartGroup).get(currentChart).getData().size())
                    throw new IllegalArgumentException("The trace passed to the marker isn't present in the chart.");
            }
        }
        // The lists are stored by reference, not copied, so changes the caller makes to them later
        // are seen here.
        markedSeries = _seriesIndexes;
        charts = _charts;
        markerPanes = _lineContainers;

        for (int currentPane = 0; currentPane < markerPanes.size(); currentPane++) {
            int chartAmount = charts.get(currentPane).size();
            markerIndicators.add(currentPane, new Polygon[chartAmount]);
            markerVerticalLines.add(currentPane, new Line[] {new Line(), new Line()});
            markerLabels.add(currentPane, new Text[chartAmount]);
            // One background per chart label, plus one for the X-axis label.
            labelBackgrounds.add(currentPane, new Rectangle[chartAmount + 1]);
            chartVisibility.add(currentPane, new boolean[chartAmount]);
            xAxisLabels.add(currentPane, new Text());
            //create new objects
            for (int currentChart = 0; currentChart < chartAmount; currentChart++) {
                markerIndicators.get(currentPane)[currentChart] = new Polygon();
                markerVerticalLines.get(currentPane)[currentChart] = new Line();
                markerLabels.get(currentPane)[currentChart] = new Text();
                AnchorPane.setTopAnchor(markerVerticalLines.get(currentPane)[0], 0.0);
                AnchorPane.setBottomAnchor(markerVerticalLines.get(currentPane)[1], 0.0);
                //assign cursor
                markerIndicators.get(currentPane)[currentChart].setCursor(markerPanes.get(currentPane).getCursor());
                markerVerticalLines.get(currentPane)[currentChart].setCursor(markerPanes.get(currentPane).getCursor());

                //change properties
                markerIndicators.get(currentPane)[currentChart].setStroke(Color.WHITESMOKE);
                chartVisibility.get(currentPane)[currentChart] = true;

                //get color
                Color markerLabelColor = Color.BLACK;
                // Chart 0 labels use the dB colour, chart 1 the phase colour, and any other chart
                // stays black.
                switch (currentChart) {
                    case 0: // dB chart
                        markerLabelColor = Controller.defaultdBColor;
                        break;
                    case 1: // Phase chart
                        markerLabelColor = Controller.defaultPhaseColor;
                        break;
                }
                markerLabels.get(currentPane)[currentChart].setStroke(markerLabelColor);

                // This inner loop runs on each pass over the charts and recreates every
                // background, so the rectangles created on the last pass are the ones kept and
                // added.
                for (int currentBg = 0; currentBg < labelBackgrounds.get(currentPane).length; currentBg++) {
                    labelBackgrounds.get(currentPane)[currentBg] = new Rectangle();
                    labelBackgrounds.get(currentPane)[currentBg].setFill(Color.WHITESMOKE);
                    labelBackgrounds.get(currentPane)[currentBg].setEffect(new GaussianBlur(5));
                }
            }
            //display everything
            markerPanes.get(currentPane).getChildren().addAll(markerIndicators.get(currentPane));
            markerPanes.get(currentPane).getChildren().addAll(markerVerticalLines.get(currentPane));
            // Each background is added just before its label so the label draws on top; the final
            // background is paired with the X-axis label instead of a chart label.
            for (int currentLabel = 0; currentLabel < labelBackgrounds.get(currentPane).length; currentLabel++) {
                markerPanes.get(currentPane).getChildren().add(labelBackgrounds.get(currentPane)[currentLabel]);
                if (currentLabel == labelBackgrounds.get(currentPane).length - 1) {
                    markerPanes.get(currentPane).getChildren().add(xAxisLabels.get(currentPane));
                } else {
                    markerPanes.get(currentPane).getChildren().add(markerLabels.get(currentPane)[currentLabel]);
                }
            }
        }

        // Any change to a chart's series list queues a redraw at the stored X value on the FX
        // thread. The IllegalArgumentException that updateMarker throws after remove is ignored,
        // so an update already queued when the marker is removed makes no changes.
        chartDataListener = change -> Platform.runLater(() -> {
            try {
                updateMarker(xValue);
            } catch (IllegalArgumentException iae) {//ignore
            }
        });

        // Listens on every chart in every group, not only the charts that carry the marked series.
        for (ArrayList<XYChart<Number,Number>> chartGroup : charts) {
            for (XYChart<Number,Number> currentChart : chartGroup) {
                currentChart.getData().addListener(chartDataListener);
            }
        }

        // First placement of all nodes; this call also sets xValue.
        updateMarker(_xValue);
    }

    /**
     * Removes every node from its pane, stops listening to the charts and drops the node lists.
     * The null checks let a second call run without touching lists already released.
     */
    public void remove() {
        //removes objects
        for (int currentPane = 0; markerPanes != null && currentPane < markerPanes.size(); currentPane++) {
            if (markerIndicators != null)
                markerPanes.get(currentPane).getChildren().removeAll(markerIndicators.get(currentPane));
            if (markerVerticalLines != null)
                markerPanes.get(currentPane).getChildren().removeAll(markerVerticalLines.get(currentPane));
            if (xAxisLabels != null)
                markerPanes.get(currentPane).getChildren().remove(xAxisLabels.get(currentPane));
            if (markerLabels != null)
                markerPanes.get(currentPane).getChildren().removeAll(markerLabels.get(currentPane));
            if (labelBackgrounds != null)
                markerPanes.get(currentPane).getChildren().removeAll(labelBackgrounds.get(currentPane));
            for (int currentChart = 0; currentChart < charts.get(currentPane).size(); currentChart++) {
                if (markerIndicators != null) markerIndicators.get(currentPane)[currentChart] = null;
                if (markerVerticalLines != null) markerVerticalLines.get(currentPane)[currentChart] = null;
                if (markerLabels != null) markerLabels.get(currentPane)[currentChart] = null;
                if (labelBackgrounds != null) labelBackgrounds.get(currentPane)[currentChart] = null;
            }
            if (labelBackgrounds != null) labelBackgrounds.get(currentPane)[charts.get(currentPane).size()] = null;
        }
        //remove listeners
        for (int chartGroup = 0; charts != null && chartGroup < charts.size(); chartGroup++) {
            for (int currentChart = 0; charts.get(chartGroup) != null && currentChart < charts.get(chartGroup).size(); currentChart++) {
                if (charts.get(chartGroup).get(currentChart) != null)
                    charts.get(chartGroup).get(currentChart).getData().removeListener(chartDataListener);
            }
        }
        //help with garbage collection
        markerIndicators = null;
        markerVerticalLines = null;
        markerLabels = null;
        labelBackgrounds = null;
        xAxisLabels = null;
    }

    /**
     * Throws IllegalArgumentException once remove has run. Each pane is handled on its own: each
     * chart's point is found, clamped and labelled, and then the vertical lines and the X-axis
     * label follow the first chart's X position.
     */
    public void updateMarker(long xAxisValue) throws IllegalArgumentException {
        if (markerIndicators == null || markerVerticalLines == null || markerLabels == null || labelBackgrounds == null
        || xAxisLabels == null) {
            throw new IllegalArgumentException("Some elements of the marker haven't been initialised.");
        }

        xValue = xAxisValue;
        //charts loop
        for (int chartGroup = 0; chartGroup < charts.size(); chartGroup++) {
            // Set when a chart has no data point at this X; the lines and X label of this pane are
            // then left where they were, while charts handled before the break are already
            // updated.
            boolean invalidChartData = false; //indicates if update is possible
            Point2D[] readingPoints = new Point2D[charts.get(chartGroup).size()];
            //sub-charts loop
            for (int currentChart = 0; currentChart < charts.get(chartGroup).size(); currentChart++) {
                //find the closest data point
                readingPoints[currentChart] = getNearestData(charts.get(chartGroup).get(currentChart), xAxisValue, chartGroup);
                // Stops at the first chart with no nearest point, so the later charts of this pane
                // keep their old positions.
                if (readingPoints[currentChart] == null) {
                    invalidChartData = true;
                    break;
                }
                // getNearestData returns scene coordinates, which are converted here into this
                // pane's space and then kept 8 px inside each side edge; for example, with width
                // 500, x = 497 becomes 492 and x = 3 becomes 8.
                readingPoints[currentChart] = markerPanes.get(chartGroup).sceneToLocal(readingPoints[currentChart]);
                //check if meter is out of bound
                if (readingPoints[currentChart].getX() > markerPanes.get(chartGroup).getWidth() - 8.0)
                    readingPoints[currentChart] = new Point2D(markerPanes.get(chartGroup).getWidth() - 8.0, readingPoints[currentChart].getY());
                if (readingPoints[currentChart].getX() < 8)
                    readingPoints[currentChart] = new Point2D(8.0, readingPoints[currentChart].getY());
                //get Y Value
                Number nearestReading = charts.get(chartGroup).get(currentChart).getYAxis().getValueForDisplay(readingPoints[currentChart].getY());
                // For example, -12.3456 shows as "-12.346 dB" on chart 0, "-12.346°" on chart 1
                // and "-12.346" on any other chart.
                String readingText = switch (currentChart) {
                    case 0 -> String.format("%.3f dB", nearestReading);
                    case 1 -> String.format("%.3f\u00b0", nearestReading);
                    default -> String.format("%.3f", nearestReading);
                };
                markerLabels.get(chartGroup)[currentChart].setText(readingText);

                // A hidden chart still gets its label text updated, but its nodes are neither
                // shown nor moved.
                if (chartVisibility.get(chartGroup)[currentChart]) {
                    // When the point sits too near the top or bottom of the pane, the triangle,
                    // label and background are hidden rather than drawn.
                    if (markerOutOfScreen(readingPoints[currentChart], chartGroup, currentChart)) {
                        markerIndicators.get(chartGroup)[currentChart].setVisible(false);
                        markerLabels.get(chartGroup)[currentChart].setVisible(false);
                        labelBackgrounds.get(chartGroup)[currentChart].setVisible(false);
                    } else {
                        markerIndicators.get(chartGroup)[currentChart].setVisible(true);
                        markerLabels.get(chartGroup)[currentChart].setVisible(true);
                        labelBackgrounds.get(chartGroup)[currentChart].setVisible(true);
                        setObjectPosition(readingPoints[currentChart], markerIndicators.get(chartGroup)[currentChart],
                                markerLabels.get(chartGroup)[currentChart], labelBackgrounds.get(chartGroup)[currentChart], chartGroup);
                    }
                }
            }
            if (!invalidChartData) {
                //update vertical lines and X axis label
                double readingXPosition = readingPoints[0].getX();
                markerVerticalLines.get(chartGroup)[0].setStartX(readingXPosition);
                markerVerticalLines.get(chartGroup)[0].setEndX(readingXPosition);
                markerVerticalLines.get(chartGroup)[1].setStartX(readingXPosition);
                markerVerticalLines.get(chartGroup)[1].setEndX(readingXPosition);
                // Both segments take the first chart's clamped X, and the pane height is split
                // between them at its midpoint.
                markerVerticalLines.get(chartGroup)[0].setEndY(markerPanes.get(chartGroup).getHeight() / 2);
                markerVerticalLines.get(chartGroup)[1].setStartY(markerPanes.get(chartGroup).getHeight() / 2);
                // The X-axis label shows the first chart's X axis value at that screen position,
                // formatted by formatFrequency.
                xAxisLabels.get(chartGroup).setText(formatFrequency(charts.get(chartGroup).get(0).getXAxis().getValueForDisplay(readingXPosition).longValue()));
                // The width is measured on a separate Text node made from the new string.
                double labelWidth = new Text(xAxisLabels.get(chartGroup).getText()).getBoundsInLocal().getWidth();
                // The label is centred on the line and kept 6 px from each edge; for example, with
                // pane width 400, label width 60 and line X 380, the centred start 350 would end
                // at 410 > 394, so X becomes 334.
                double labelXPosition = readingXPosition - labelWidth / 2;

                if (labelXPosition + labelWidth > markerPanes.get(chartGroup).getWidth() - 6)
                    xAxisLabels.get(chartGroup).setX(markerPanes.get(chartGroup).getWidth() - labelWidth - 6);
                else if (labelXPosition < 6)
                    xAxisLabels.get(chartGroup).setX(6);
                else
                    xAxisLabels.get(chartGroup).setX(labelXPosition);

                xAxisLabels.get(chartGroup).setY(2);
                xAxisLabels.get(chartGroup).setLayoutY(12);

                double labelHeight = new Text(xAxisLabels.get(chartGroup).getText()).getBoundsInLocal().getHeight();

                //update axis background
                Rectangle xAxisBackground = labelBackgrounds.get(chartGroup)[labelBackgrounds.get(chartGroup).length - 1];
                // The X-label background adds 5 px of padding left and right and 4 px above and
                // below the label's bounds.
                xAxisBackground.setX(xAxisLabels.get(chartGroup).getX() - 5);
                xAxisBackground.setY(xAxisLabels.get(chartGroup).getY() - 4);
                xAxisBackground.setWidth(labelWidth + 10);
                xAxisBackground.setHeight(labelHeight + 8);

                //update charts axes
                for (XYChart<Number,Number> currentChart : charts.get(chartGroup)) {
                    // Lays out each chart of this pane again after the marker nodes have moved.
                    currentChart.layout();
                }
            }
        }
    }

    /**
     * True when the point lies within the label's height plus 5 px of the pane top, where the
     * label has no room above it, or within 1 px of the bottom; for example, with a 20 px label,
     * any y ≤ 25 counts as off screen.
     */
    private boolean markerOutOfScreen(Point2D readingPoint, int chartGroup, int chartIndex) {
        return readingPoint.getY() <= markerLabels.get(chartGroup)[chartIndex].getBoundsInLocal().getHeight() + 5
                || readingPoint.getY() >= markerPanes.get(chartGroup).getHeight() - 1;
    }

    /**
     * Draws a downward triangle whose tip is on the point and whose 12 px wide base is 10 px above
     * it, then centres the label above the point and fits the background around the label.
     */
    private void setObjectPosition(Point2D nearestReadingPoint, Polygon markerShape, Text markerLabel, Rectangle labelBg,
                                   int chartGroup) {
        //correct shape position
        markerShape.getPoints().setAll(nearestReadingPoint.getX(),
                nearestReadingPoint.getY(),
                nearestReadingPoint.getX() - 6,
                nearestReadingPoint.getY() - 10,
                nearestReadingPoint.getX() + 6,
                nearestReadingPoint.getY() - 10);

        //correct label position
        markerLabel.setX(nearestReadingPoint.getX() - markerLabel.getBoundsInLocal().getWidth() / 2);
        // Text y is the baseline, so this raises the label by its own height above the point.
        markerLabel.setY(nearestReadingPoint.getY() - markerLabel.getBoundsInLocal().getHeight());

        // Keeps the label between 5 px from the left edge and 6 px from the right edge of the
        // pane.
        if (markerLabel.getX() + markerLabel.getBoundsInLocal().getWidth() > markerPanes.get(chartGroup).getWidth() - 6) {
            markerLabel.setX(markerPanes.get(chartGroup).getWidth() - markerLabel.getBoundsInLocal().getWidth() - 6);
        } else if (markerLabel.getX() < 5) {
            markerLabel.setX(5);
        }

        //correct background
        labelBg.setX(markerLabel.getX() - 4);
        // The background starts 4 px left of the label and 16 px above its baseline, and is 8 px
        // wider and 6 px taller than the label bounds.
        labelBg.setY(markerLabel.getY() - 16);
        labelBg.setWidth(markerLabel.getBoundsInLocal().getWidth() + 8);
        labelBg.setHeight(markerLabel.getBoundsInLocal().getHeight() + 6);
    }

    /**
     * Copies each chart's flag onto its label, background and triangle; the vertical lines, X
     * label and X-label background of a pane are hidden only when all of that pane's charts are
     * hidden.
     */
    private void updateMarkerVisibility() {
        for (int chartGroup = 0; chartGroup < charts.size(); chartGroup++) {
            boolean allChartsDisabled = true;
            // update label and indicator display
            for (int currentChart = 0; currentChart < charts.get(chartGroup).size(); currentChart++) {
                labelBackgrounds.get(chartGroup)[currentChart].setVisible(chartVisibility.get(chartGroup)[currentChart]);
                markerLabels.get(chartGroup)[currentChart].setVisible(chartVisibility.get(chartGroup)[currentChart]);
                markerIndicators.get(chartGroup)[currentChart].setVisible(chartVisibility.get(chartGroup)[currentChart]);
                if (chartVisibility.get(chartGroup)[currentChart]) allChartsDisabled = false;
            }
            // update vertical lines and axis label display
            for (int currentLine = 0; currentLine < markerVerticalLines.get(chartGroup).length; currentLine++) {
                markerVerticalLines.get(chartGroup)[currentLine].setVisible(!allChartsDisabled);
            }
            xAxisLabels.get(chartGroup).setVisible(!allChartsDisabled);
            labelBackgrounds.get(chartGroup)[labelBackgrounds.get(chartGroup).length - 1].setVisible(!allChartsDisabled);
        }
    }

    /**
     * Returns null when the chart lacks the marked series or the X value lies outside the series'
     * X range. Otherwise it returns the scene position of the data point nearest to the X value,
     * found by a linear scan that expects X values in ascending order.
     */
    private Point2D getNearestData(XYChart<Number, Number> chart, long xValueAxis, int chartGroup) {
        if (chart.getData() != null && chart.getData().size() > markedSeries.get(chartGroup)) {
            ObservableList<XYChart.Data<Number,Number>> chartSeries = chart.getData().get(markedSeries.get(chartGroup)).getData();
            Point2D nearestData = null;

            // An exact match on the first point is checked here because the scan below only
            // compares each point with the one before it.
            if (!chartSeries.isEmpty() && chartSeries.get(0).getXValue().doubleValue() == xValueAxis) {
                nearestData = new Point2D(xValueAxis, chartSeries.get(0).getYValue().doubleValue());
            }

            for (int search = 1; search < chartSeries.size() && nearestData == null; search++) {
                double currentXVal = chartSeries.get(search).getXValue().doubleValue();
                double lastXVal = chartSeries.get(search - 1).getXValue().doubleValue();
                // Between two points the nearer one wins, and a tie goes to the later one; with
                // points at 100 and 200, X = 140 picks 100 and X = 150 picks 200.
                if (xValueAxis > lastXVal && xValueAxis < currentXVal) { //xValueAxis is in between the interval
                    if (currentXVal - xValueAxis > xValueAxis - lastXVal) {
                        nearestData = new Point2D(lastXVal, chartSeries.get(search - 1).getYValue().doubleValue());
                    } else {
                        nearestData = new Point2D(currentXVal, chartSeries.get(search).getYValue().doubleValue());
                    }
                } else if (xValueAxis == currentXVal) {
                    nearestData = new Point2D(currentXVal, chartSeries.get(search).getYValue().doubleValue());
                }
            }

            // Reached when X is below the first point, above the last one, or the series is empty.
            if (nearestData == null) return null;
            //convert position to screen
            // Scene coordinates, so callers can convert into any pane.
            return new Point2D(chart.getXAxis().localToScene(chart.getXAxis().getDisplayPosition(nearestData.getX()), 0.0).getX(),
                    chart.getYAxis().localToScene(0.0, chart.getYAxis().getDisplayPosition(nearestData.getY())).getY());
        }
        return null;
    }

    /**
     * Picks the largest unit the value reaches, with two decimals: 2,450,000,000 gives "2.45 GHz"
     * and 1,500 gives "1.50 kHz", while 999 or any negative value is shown as whole Hz.
     */
    private String formatFrequency(long frequency) {
        if (frequency >= 1000000000) {
            return String.format("%.2f GHz", frequency / 1000000000.0);
        } else if (frequency >= 1000000) {
            return String.format("%.2f MHz", frequency / 1000000.0);
        } else if (frequency >= 1000) {
            return String.format("%.2f kHz", frequency / 1000.0);
        } else {
            return String.valueOf(frequency) + " Hz";
        }
    }

}
