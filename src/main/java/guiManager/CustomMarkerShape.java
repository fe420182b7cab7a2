package guiManager;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Point2D;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Font;
import javafx.scene.text.Text;

/**
 * Custom marker shape, used for marker lines in GUI application.
 *
 * Shape is composed of:
 * - convex quadrilateral (markedPoint and shapeWidth, shapeHeight properties are for this reason)
 * - filled/not filled property
 * - optional, shapeText, placed beside the shape
 * - optional, shapeNumber, letting user specify a number (for ex. device number) into shape
 * - optional, text background. A custom-colored background behind shapeText, making it more readable when placed on top of marker lines.
 *
 * To use custom shape, these attributes must be passed onto it:
 * - markedPoint: Point2D, representing reference point to place shape onto
 * - shapeWidth: double, width of shape
 * - shapeHeight: double, height of shape
 * *Note* if shapeFilled property is not specified, shape will be transparent
 * *Note* if at least one of these properties is missing, shape will not be drawn
 *
 * Optionally, user can customize his shape with these getters/setters:
 * - shapeWidth: set width of shape
 * - shapeHeight: set height of shape
 * - shapeFilled: sets shape filled/transparent
 * - shapeColor: sets shape color (stroke and fill, if filled it is set true)
 * - shapeText: sets text near the shape
 * - textSide: sets on which side of the shape the text is placed
 * - shapeNumber: sets a number inside the shape
 *
 * A shape outline is drawn in the shape color.
 * A text background is drawn as a rectangle, then GaussianBlur effect is applied to it.
 * This makes text more understandable, even if on line marker.
 *
 * Class was thought to be used as a component for LineChart shapes.
 */
public class CustomMarkerShape extends Region {
    /**
     * Any non-negative textSide puts text on the right and any negative value puts it on the left.
     * getAlignment maps it back to one of these two.
     */
    public static final int TEXT_ALIGNMENT_LEFT = -1;
    public static final int TEXT_ALIGNMENT_RIGHT = 1;

    // Mandatory fields
    protected Point2D markedPoint; // defines position in graph coordinates
    /**
     * -1 means unset. updateShape draws nothing while either size is negative or markedPoint is
     * null.
     */
    protected double shapeWidth = -1;
    protected double shapeHeight = -1;

    // Shape view attributes
    protected Polygon shape;
    protected Text shapeText;
    protected int textSide = TEXT_ALIGNMENT_RIGHT;
    protected Text numberText;
    /**
     * -1 means no number. setNumber ignores negatives, so a number once set cannot be cleared
     * through it.
     */
    protected int number = -1;
    private final Color applicationBackgroundColor = Color.WHITESMOKE;
    protected Rectangle textBackground;
    protected Color shapeColor;
    protected BooleanProperty shapeFilled;

    protected boolean shapeOutOfScreen = false; // raised when shape is out of chart visible screen
    protected boolean shapeVisible = true; // raised when shape visibility is correctly set
    protected boolean markerSeriesVisible = true; // raised when shape series visibility is set
    protected boolean markerChartVisible = true; // raised when shape chart is visible
    protected boolean markingData = true; // raised when shape is meant to mark a set of data

    /**
     * Nothing is drawn until the marked point and both sizes are given through setters.
     */
    public CustomMarkerShape() {
        init();
    }

    public CustomMarkerShape(double _width, double _height) {
        shapeWidth = _width;
        shapeHeight = _height;
        init();
        updateShape();
    }

    public CustomMarkerShape(Point2D _center, double _width, double _height) {
        markedPoint = _center;
        shapeWidth = _width;
        shapeHeight = _height;
        init();
        updateShape();
    }

    /**
     * The number is stored before init, so init can pick the number font.
     */
    public CustomMarkerShape(double _width, double _height, int _num) throws IllegalArgumentException {
        if (_num < 0)
            throw new IllegalArgumentException("Number value passed to marker shape can't be negative.");

        shapeWidth = _width;
        shapeHeight = _height;
        number = _num;
        init();
        updateShape();
        updateNumberText();
    }

    public CustomMarkerShape(Point2D _center, double _width, double _height, int _num) throws IllegalArgumentException {
        if (_num < 0)
            throw new IllegalArgumentException("Number value passed to marker shape can't be negative.");

        markedPoint = _center;
        shapeWidth = _width;
        shapeHeight = _height;
        number = _num;
        init();
        updateShape();
        updateNumberText();
    }


    // method used for initialization, sets shape with default properties
    private void init() {
        shape = new Polygon();
        shapeText = new Text();
        textBackground = new Rectangle();
        numberText = new Text();
        // Child order is the drawing order: the background is above the polygon but below the
        // label and the number.
        getChildren().addAll(shape, textBackground, shapeText, numberText);
        textBackground.setEffect(new GaussianBlur(5));
        textBackground.setFill(applicationBackgroundColor);

        // The font is chosen only here. A shape built without a number keeps the default font even
        // after setNumber.
        if (number >= 0)
            numberText.setFont(Font.font("Verdana", 11)); // font for shape number

        // This runs before shapeFilled exists, so updateShapeColor sets the fill to transparent.
        setColor(Color.BLACK); // defaults shape to black
        shapeFilled = new SimpleBooleanProperty(false);
        shapeFilled.addListener((obs, oldVal, newVal) -> { // actions to execute when changing fill/transparency of shape
            if (newVal) { // if shape is set to be filled
                shape.setFill(shapeColor);
            } else { // if shape is set to be transparent
                shape.setFill(Color.TRANSPARENT);
            }
            updateNumberText(); // updates number text color, based on fill of shape
        });
    }

    /**********************************************
     ******** LOCATION SETTER AND GETTERS *********
     **********************************************/

    // sets marker point, raises a position update
    public void setMarkedPoint(Point2D newPoint) {
        markedPoint = newPoint;
        // Redrawing is deferred to the FX thread, unlike the size setters. getMarkedPoint already
        // returns the new point before the redraw.
        Platform.runLater(() -> updateShape());
    }

    public Point2D getMarkedPoint() {
        return markedPoint;
    }

    // sets shape width, raises a position update
    public void setShapeWidth(double newWidth) {
        shapeWidth = newWidth;
        updateShape();
    }

    public double getShapeWidth() {
        return shapeWidth;
    }

    // sets shape height, raises a position update
    public void setShapeHeight(double newHeight) {
        shapeHeight = newHeight;
        updateShape();
    }

    public double getShapeHeight() {
        return shapeHeight;
    }

    /**********************************************
     ******** SHAPE ATTRIBUTE GETTERS *********
     **********************************************/
    public BooleanProperty shapeFilledProperty() {
        return shapeFilled;
    }

    public void setColor(Color newColor) {
        shapeColor = newColor;
        updateShapeColor();
    }

    public Color getColor() {
        return shapeColor;
    }

    public Text getText() {
        return shapeText;
    }

    public boolean isMarkingData() {
        return markingData;
    }

    // sets text shape number. Negative numbers are ignored.
    public void setNumber(int _number) {
        if (_number < 0)
            return;

        number = _number;
        updateNumberText();
    }

    public int getNumber() {
        return number;
    }

    /**
     * Nothing moves here. The new side applies at the next setText or updateShape.
     */
    public void setTextAlignment(int alignment) {
        textSide = alignment;
    }

    public int getAlignment() {
        return (textSide >= 0) ? TEXT_ALIGNMENT_RIGHT : TEXT_ALIGNMENT_LEFT;
    }

    /**********************************************
     ******** SHAPE ATTRIBUTE SETTERS *********
     **********************************************/

    /**
     * Sets shape text.
     * @param content string to be displayed near shape
     * @param textFont text font (needed for text background creation)
     */
    public void setText(String content, Font textFont) {
        // Text needs a position, so it is ignored until markedPoint is set.
        if (content == null || markedPoint == null)
            return;

        shapeText.setText(content);
        if (textFont != null)
            shapeText.setFont(textFont);
        shapeText.setFill(shapeColor);
        updateTextPosition();

        // The text is still stored and placed, but its background stays hidden while the content
        // is empty or the shape is hidden.
        if (content.length() == 0 || !shape.isVisible()) { // font textBackground must not be visible if text is empty
            textBackground.setVisible(false);
            return;
        }

        textBackground.setVisible(true);
    }

    // Updates and places text near the initial point
    private void updateTextPosition() {
        // Calculates and set new marker shapeText position
        shapeText.setY(markedPoint.getY() - shapeHeight / 2);
        if (textSide >= 0) {    // places text on the right side of the shape
            shapeText.setX(markedPoint.getX() + shapeWidth / 2);
        } else { // places text on the left side, with some padding space
            // The text ends 1px left of the shape's left vertex. For x=100, width 10 and text
            // width 30, X = 100-30-5-1 = 64.
            shapeText.setX(markedPoint.getX() - shapeText.getBoundsInLocal().getWidth() - shapeWidth / 2 - 1);
        }

        // adds some padding to background and places background behind text
        textBackground.setX(shapeText.getBoundsInParent().getMinX() - 2);
        textBackground.setY(shapeText.getBoundsInParent().getMinY() - 2);
        textBackground.setWidth(shapeText.getBoundsInLocal().getWidth() + 4);
        textBackground.setHeight(shapeText.getBoundsInLocal().getHeight() + 4);
    }

    // Sets shape shape based on absolute calculated points.
    private void updateShape() {
        if (markedPoint == null || shapeWidth < 0 || shapeHeight < 0) // avoids initialization problems in which attribute fields are not yet set
            return;

        // shape points assuming "center" as top center point
        Point2D centerPoint = new Point2D(markedPoint.getX(), markedPoint.getY() - shapeHeight / 2);
        Point2D[] polygonBounds = new Point2D[]{
                new Point2D(centerPoint.getX(), centerPoint.getY() - shapeHeight / 2), // top point
                new Point2D(centerPoint.getX() - shapeWidth / 2, centerPoint.getY()), // left point
                new Point2D(centerPoint.getX(), centerPoint.getY() + shapeHeight / 2), // bottom point
                new Point2D(centerPoint.getX() + shapeWidth / 2, centerPoint.getY()) // right point
        };
        shape.getPoints().clear();
        for (Point2D currentPoint : polygonBounds) {
            shape.getPoints().addAll(currentPoint.getX(), currentPoint.getY());
        }
        updateShapeColor();

        // Blank text is not repositioned.
        if (!getText().getText().isBlank())
            updateTextPosition();
    }

    // Sets color to shape, number and it's effect color
    private void updateShapeColor() {
        if (shapeColor == null)
            return;

        // set shape color
        if (shapeFilled == null) {
            shape.setFill(Color.TRANSPARENT);
        } else if (shapeFilled.get()) {
            shape.setFill(shapeColor);
        }
        shape.setStroke(shapeColor);

        // set shape text color
        shapeText.setFill(shapeColor);

        // set textBackground color based on shape color
        textBackground.setFill(
                (calculateLuminance(shapeColor) > 0.4) ? Color.GRAY : Color.WHITESMOKE
        );

        updateNumberText();
    }

    /*********************************************
     ********** OTHER ATTRIBUTE METHODS **********
     *********************************************/

    // sets or updates number text
    private void updateNumberText() {
        if (number < 0 || numberText == null || markedPoint == null)
            return;

        numberText.setText(String.valueOf(number));

        // compute number text shapeWidth
        Text dimensionCalculator = new Text(numberText.getText());
        dimensionCalculator.setFont(numberText.getFont());

        // if number is greater than or equal to 10, it is not positioned in the center of the shape, because it would not look readable
        if (number >= 10) {
            numberText.setX(markedPoint.getX() - dimensionCalculator.getBoundsInLocal().getWidth() - shapeWidth / 4 - 1); // some spacing considered
            numberText.setY(markedPoint.getY() - shapeHeight * 0.75);
        } else {
            numberText.setX(markedPoint.getX() - dimensionCalculator.getBoundsInLocal().getWidth() / 2);
            numberText.setY(markedPoint.getY() - shapeHeight / 2 + dimensionCalculator.getBoundsInLocal().getWidth() / 2);
        }

        // number color based on filled property and shape color
        if (shapeColor != null) {
            // A number drawn outside the shape, or on a transparent fill, uses the shape color.
            // Inside a filled shape it uses BLACK when luminance > 0.5 and WHITE otherwise.
            if (shapeFilled == null || !shapeFilled.get() || number >= 10) { // fill is transparent
                numberText.setStroke(shapeColor);
            } else { // shape is filled, so negative color is applied
                numberText.setStroke((calculateLuminance(shapeColor) > 0.5) ? Color.BLACK : Color.WHITE);
            }
        }
    }

    // Calculates luminance of given color, useful if you want to know how to display text on background
    private static double calculateLuminance(Color input) {
        // sRGB relative luminance: each channel is linearized and then weighted. The result runs
        // from 0 for black to 1 for white, and pure green gives 0.7152.
        double[] rgb = new double[]{input.getRed(), input.getGreen(), input.getBlue()};
        double[] normalizedRGB = new double[3];
        for (int currentVal = 0; currentVal < 3; currentVal++) {
            normalizedRGB[currentVal] = (rgb[currentVal] <= 0.03928) ? (rgb[currentVal] / 12.92) : Math.pow((rgb[currentVal] + 0.055) / 1.055, 2.4);
        }
        return (0.2126 * normalizedRGB[0]) + (0.7152 * normalizedRGB[1]) + (0.0722 * normalizedRGB[2]);
    }

    /**********************************************
     ********* SHAPE VISIBILITY MANAGEMENT ********
     **********************************************/

    public void setShapeVisible(boolean visibility) {
        shapeVisible = visibility;

        // Any of these flags hides everything whatever is requested. shapeVisible is still stored,
        // so clearing the flags restores the last request.
        if (shapeOutOfScreen || !markerSeriesVisible || !markerChartVisible || !markingData) { // shape must be not visible in any case
            shape.setVisible(false);
            shapeText.setVisible(false);
            numberText.setVisible(false);
            textBackground.setVisible(false);
        } else {
            shape.setVisible(visibility);
            shapeText.setVisible(visibility);
            numberText.setVisible(visibility);

            // With empty text the background's visibility is left unchanged.
            if (getText().getText().length() > 0)
                textBackground.setVisible(visibility);
        }
    }

    // method raised when shape position is out of chart possible screen
    public void setShapeOutOfScreen(boolean value) {
        // Each flag setter reapplies the last requested visibility.
        shapeOutOfScreen = value;
        setShapeVisible(shapeVisible);
    }

    public void setMarkedSeriesVisible(boolean visibility) {
        markerSeriesVisible = visibility;
        setShapeVisible(shapeVisible);
    }

    public void setMarkedChartVisible(boolean visibility) {
        markerChartVisible = visibility;
        setShapeVisible(shapeVisible);
    }


    // method raised when user decides to dismiss accidental marker point and not to mark data
    public void setMarkingData(boolean newVal) {
        markingData = newVal;
        setShapeVisible(shapeVisible);
    }
}
