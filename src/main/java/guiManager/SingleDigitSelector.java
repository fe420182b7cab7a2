package guiManager;

import java.util.ArrayList;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.GaussianBlur;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;

/**
 * Provides a gui element used to select a number by digits
 */
public class SingleDigitSelector
{
    protected Runnable onValueChanged;  // Called when the value of the selector changes

    protected AnchorPane selectorPane;  // The pane the selector is contained in
    protected ArrayList<Spinner<Integer>> digits;  // The digit slection spinners
    protected Label label;  // The label to be drawn at the end. Like "Hz" or "dBm"
    protected Label decimalPoint;  // The decimal point drawn between integer and decimal digits
    protected Tooltip usabilityInfo;  // Tooltip explaining how to use the selector

    /**
     * A bound of -1 means unset. The setters only ever store values of 0 or more, and bounds are
     * compared against the unsigned value.
     */
    protected double lowerBound = -1;  // The lowest space of the slider. Values lower than this are not accepted
    protected double higherBound = -1;  // The highest space of the slider. Values higher than this are not accepted

    protected HBox nodeWrapper;  // The node containing all nodes of the single digit selector
    protected boolean isDisabled = false;  // True if the selector control is not possible by the user

    protected Label negativeIndicator;  // If the selected value is negative. This field is highlighted
    protected boolean isNegative = false;  // True if the value is negative

    /**
     * Sets the lower bound and updates the value
     * @param value The new lower bound
     */
    public void setLowerBound(double value)
    {
        // If the value is lower than 0 or higher than the higher bound, return
        if (value < 0 || higherBound >= 0 && value > higherBound)
        {
            return;
        }

        // A rejected bound leaves the previous one in place. If the current value lies below the
        // new bound, it is raised to the bound, which also runs onValueChanged.
        lowerBound = value;
        if (getRawValue() < lowerBound)
        {
            setValue(lowerBound);
        }
    }

    /**
     * Sets the higher bound and updates the value
     * @param value The new higher bound
     */
    public void setHigherBound(double value)
    {
        // If the value is lower than 0 or lower than the lower bound, return
        if (value < 0 || lowerBound >= 0 && value < lowerBound)
        {
            return;
        }

        // If the current value lies above the new bound, it is lowered to the bound, which also
        // runs onValueChanged.
        higherBound = value;
        if (getRawValue() > higherBound)
        {
            setValue(higherBound);
        }
    }

    /**
     * Returns the lowest allowed value of the selector
     * @return The lower bound of the selector
     */
    public double getLowerBound()
    {
        return lowerBound;
    }

    /**
     * Returns the highest allowed value of the selector
     * @return The higher bound of the selector
     */
    public double getHigherBound()
    {
        return higherBound;
    }

    /**
     * Sets to true / false, if the selector cannot / can be changed by the user
     * @param newVal The new disabled state of the selector
     */
    public void setDisabled(boolean newVal)
    {
        isDisabled = newVal;
        updateDisabledProperty();
    }

    /**
     * Returns true if the selector cannot be changed by the user by mouse and keyboard input
     * @return Returns true if the selector is disabled
     */
    public boolean getDisabled()
    {
        return isDisabled;
    }

    /**
     * Sets the selector into negative / positive mode
     * @param newVal If true, the selector is set into negative mode. If false, the selector is set into positive mode
     */
    public void setNegative(boolean newVal)
    {
        isNegative = newVal;
        updateNegativeIndicatorLabel();
    }

    /**
     * Returns true if the selector is set into negative mode
     * @return Returns true if the selector is in negative mode
     */
    public boolean getNegative()
    {
        return isNegative;
    }

    /**
     * The SingleDigitSelectorConstructor
     * @param _selectorPane The selector pane the selector is attached to
     * @param digitAmount The total amount of digits that are available for selection
     * @param labelText The text of the label that is displayed at the end of the selector
     * @param decimalPointEnable If true, the selector has a decimal point with n-2 digits left of the point, and two right of the point
     * @param _onValueChanged The method that should be called, if the value of the selector changes by keyboard or mouse input
     */
    public SingleDigitSelector(AnchorPane _selectorPane, int digitAmount, String labelText, boolean decimalPointEnable, Runnable _onValueChanged)
    {
        selectorPane = _selectorPane;

        label = new Label(labelText);
        negativeIndicator = new Label();

        if (decimalPointEnable)
        {
            decimalPoint = new Label(".");
        }

        digits = new ArrayList<Spinner<Integer>>();

        // Spinners are stored left to right, so index 0 is the most significant digit.
        for (int currentElement = 0; currentElement < digitAmount; currentElement++)
        {
            digits.add(new Spinner());
        }

        nodeWrapper = new HBox();
        nodeWrapper.getChildren().add(negativeIndicator);

        // Wrap GUI-Elements in a HBox to dynamically resize the elements
        for (int currentSpinner = 0; currentSpinner < digitAmount; currentSpinner++)
        {
            // With a decimal point the last two spinners are the decimal places, e.g. 5 digits
            // show as 123.45.
            if (currentSpinner == digitAmount - 2 && decimalPoint != null)
            {
                nodeWrapper.getChildren().add(decimalPoint);
            }

            nodeWrapper.getChildren().add(digits.get(currentSpinner));
        }

        nodeWrapper.getChildren().add(label);

        // Tell the user that the digits can be changed with the mouse wheel
        usabilityInfo = new Tooltip("Use the mouse to scroll on a digit to quickly change it.");

        Tooltip.install(nodeWrapper, usabilityInfo);

        onValueChanged = _onValueChanged;

        // Styling of all digit selectors
        HBox.setMargin(label, new Insets(0, 0, 0, 10));
        HBox.setHgrow(label, Priority.NEVER);
        label.setFont(Font.font("System", 15));

        HBox.setMargin(negativeIndicator, new Insets(0, 10, 0, 0));
        HBox.setHgrow(negativeIndicator, Priority.NEVER);
        negativeIndicator.setFont(Font.font("System", 18));        

        if (decimalPoint != null)
        {
            HBox.setMargin(decimalPoint, new Insets(0, 5, 0, 5));
            HBox.setHgrow(decimalPoint, Priority.NEVER);
            decimalPoint.setFont(Font.font("System", 15));
        }

        for (int currentSpinner = 0; currentSpinner < digitAmount; currentSpinner++)
        {
            if (decimalPoint != null)
            {
                // Pull digits inside a group closer together, so only the group borders keep a gap
                if (currentSpinner != 0 && (currentSpinner + 1) % 3 != 0)
                {
                    // The index counts from the right. A negative right margin overlaps the next
                    // node. Positions 2, 5, 8 ... from the right keep their gap, so gaps stay
                    // before the decimal point and between integer thousands.
                    HBox.setMargin(digits.get(digitAmount - currentSpinner - 1), new Insets(0, -25, 0, 0));
                }
            }
            else
            {
                // Pull digits inside a group of three closer together, so only the group borders keep a gap
                if (currentSpinner % 3 != 0)
                {
                    // Counting from the right, every third position keeps its margin, e.g. 6
                    // digits show as 123 456.
                    HBox.setMargin(digits.get(digitAmount - currentSpinner - 1), new Insets(0, -25, 0, 0));
                }
            }

            HBox.setHgrow(digits.get(currentSpinner), Priority.ALWAYS);
            digits.get(currentSpinner).setMaxWidth(Double.MAX_VALUE);
            digits.get(currentSpinner).setPrefWidth(50);
            digits.get(currentSpinner).setEditable(true);
        }

        selectorPane.getChildren().add(nodeWrapper);

        // The nodeWrapper shall always take up the entire space of its parent
        AnchorPane.setTopAnchor(nodeWrapper, 0.0);
        AnchorPane.setBottomAnchor(nodeWrapper, 0.0);
        AnchorPane.setLeftAnchor(nodeWrapper, 0.0);
        AnchorPane.setRightAnchor(nodeWrapper, 0.0);

        for (int currentSpinner = 0; currentSpinner < digitAmount; currentSpinner++)
        {
            // Copied into an effectively final local so the lambdas and the anonymous factory can
            // capture it.
            int currentSpinnerFinal = currentSpinner;

            // Create the infinity-ish wheels
            digits.get(currentSpinner).setValueFactory(new SpinnerValueFactory.IntegerSpinnerValueFactory(0, 9)
            {
                // Inside this factory, getValue, setValue, getMin and getMax belong to the
                // factory, not the selector.
                @Override
                public void increment(int steps)
                {
                    // The bound check runs before this digit changes, so a rejected step leaves it
                    // as it was.
                    if (exceedsBounds(getValue() + steps, currentSpinnerFinal) != 0)
                    {
                        return;
                    }

                    if (getValue() + steps > getMax())
                    {
                        // Wraps past 9 and carries one into the left digit, e.g. 8 + 3 gives 1
                        // here and increments the neighbour. The leftmost digit wraps without a
                        // carry. The carry runs the neighbour's own increment, so its bound check
                        // and onValueChanged run there as well.
                        setValue(getMin() + ((getValue() + steps) - getMax() - 1));

                        if (currentSpinnerFinal > 0)
                        {
                            (digits.get(currentSpinnerFinal - 1)).getValueFactory().increment(1);
                        }
                    } 
                    else
                    {
                        setValue(getValue() + steps);
                    }

                    if (SingleDigitSelector.this.onValueChanged != null)
                    {
                        SingleDigitSelector.this.onValueChanged.run();
                    }
                }

                @Override
                public void decrement(int steps)
                {
                    if (exceedsBounds(getValue() - steps, currentSpinnerFinal) != 0)
                    {
                        return;
                    }

                    if (getValue() - steps < getMin())
                    {
                        // Wraps below 0 and borrows one from the left digit, e.g. 1 - 3 gives 9 -
                        // (0 - (-2) - 1) = 8.
                        setValue(getMax() - (getMin() - (getValue() - steps) - 1));
                        if (currentSpinnerFinal > 0)
                        {
                            (digits.get(currentSpinnerFinal - 1)).getValueFactory().decrement(1);
                        }
                    } 
                    else
                    {
                        setValue(getValue() - steps);
                    }

                    if (SingleDigitSelector.this.onValueChanged != null)
                    {
                        SingleDigitSelector.this.onValueChanged.run();
                    }
                }
            });

            // Add the ability to type in digits
            // This function is called whenever a digit is typed
            digits.get(currentSpinner).getEditor().addEventFilter(KeyEvent.KEY_TYPED, event ->
            {
                String charTyped = event.getCharacter();

                // Only accept numbers
                if (charTyped.matches("[0-9]"))
                {
                    // The check uses the typed digit in this position with all other digits
                    // unchanged.
                    int boundsExceeded = exceedsBounds(Integer.parseInt(charTyped), currentSpinnerFinal);

                    // An out-of-range digit is not applied. Instead the whole value is clamped to
                    // the crossed bound, and setValue runs onValueChanged.
                    if (boundsExceeded < 0)
                    {
                        setValue(lowerBound);
                    }
                    else if (boundsExceeded > 0)
                    {
                        setValue(higherBound);
                    }
                    else
                    {
                        // The text is set by hand because the event is consumed below, so the
                        // editor never inserts the character itself.
                        digits.get(currentSpinnerFinal).getEditor().setText(charTyped);
                        digits.get(currentSpinnerFinal).getValueFactory().setValue(Integer.parseInt(charTyped));

                        if (onValueChanged != null)
                        {
                            onValueChanged.run();
                        }
                    }
                    // After each digit, focus moves to the digit on the right. On the last digit
                    // the caret goes to the end of its text.
                    if (currentSpinnerFinal < digits.size() - 1)
                    {
                        digits.get(currentSpinnerFinal + 1).requestFocus();
                    }
                    else
                    {
                        digits.get(currentSpinnerFinal).getEditor().positionCaret(digits.get(currentSpinnerFinal).getEditor().getText().length());
                    }

                    event.consume();
                }
                else
                {
                    // Non-digits are consumed too, so the editor rejects them.
                    event.consume();
                }
            });

            // Called when the user scrolls over a digit
            digits.get(currentSpinner).setOnScroll((ScrollEvent event) ->
            {
                // Each scroll event moves the digit by exactly one, whatever the delta size. A
                // zero delta does nothing.
                if (event.getDeltaY() > 0)
                {
                    digits.get(currentSpinnerFinal).getValueFactory().increment(1);
                }
                else if (event.getDeltaY() < 0)
                {
                    digits.get(currentSpinnerFinal).getValueFactory().decrement(1);
                }
            });
        }
    }

    /**
     * Returns the raw value of the selector, not negated
     * @return The selected value by the digit selector, not negated
     */
    private double getRawValue()
    {
        // Digits 1, 2, 3 accumulate as (1 * 10 + 2) * 10 + 3 = 123, or 1.23 with a decimal point.
        // The sign is ignored.
        double value = 0;

        for (int currentDigit = 0; currentDigit < digits.size(); currentDigit++)
        {
            value += digits.get(currentDigit).getValue();

            if (currentDigit < digits.size() - 1)
            {
                value *= 10;
            }
        }

        if (decimalPoint != null)
        {
            value = value / 100;
        }

        return value;
    }

    /**
     * Returns the accurate value of the selector
     * @return The selected value by the digit selector. If the value is in negative mode, the value is negated
     */
    public double getValue()
    {
        if (isNegative)
        {
            return getRawValue() * -1;
        }

        return getRawValue();
    }

    /**
     * Sets the value by the selector
     * @param newVal The new value displayed by the selector
     */
    public void setValue(double newVal)
    {
        // Only the magnitude is stored. Negative mode is set separately by setNegative and is not
        // changed here.
        if (newVal < 0)
        {
            newVal *= -1;
        }

        // A long holds every value the digits can show, frequencies above 2^31 Hz included
        long digitsValue;

        if (decimalPoint != null)
        {
            // Rounded to the hundredth, so that 1.13, stored as 1.12999..., shows as 1.13.
            digitsValue = Math.round(newVal * 100);
        }
        else
        {
            digitsValue = (long) newVal;
        }

        // Walk backwards through all digit selectors
        for (int currentDigit = digits.size() - 1; currentDigit >= 0; currentDigit--)
        {
            // Remove the last number
            int newDigit = (int) (digitsValue % 10);

            // Digits that do not fit are dropped: with 3 digits, 1234 shows as 234.
            digitsValue /= 10;

            // Setting the factory value directly bypasses increment, so there is no carry, bound
            // check or per-digit callback. The callback runs once below.
            digits.get(currentDigit).getValueFactory().setValue(newDigit);
        }

        if (onValueChanged != null)
        {
            onValueChanged.run();
        }
    }

    /**
     * Called when the disabled state of the digit selector changes. Sets the disabling of the selector digits and changes appearance
     */
    private void updateDisabledProperty()
    {
        // One effect chain is shared by all greyed nodes: darken first, then blur.
        GaussianBlur greyOutEffect = new GaussianBlur(5);
        ColorAdjust darkenEffect = new ColorAdjust();

        darkenEffect.setBrightness(-0.2);
        greyOutEffect.setInput(darkenEffect);

        for (int currentSpinner = 0; currentSpinner < digits.size(); currentSpinner++)
        {
            // Mouse transparency blocks clicks and scrolling on the digits while disabled, and
            // leaving them out of focus traversal blocks the keyboard.
            digits.get(currentSpinner).setMouseTransparent(isDisabled);
            digits.get(currentSpinner).setFocusTraversable(!isDisabled);
            digits.get(currentSpinner).setEffect(isDisabled ? greyOutEffect : null);
        }

        label.setEffect(isDisabled ? greyOutEffect : null);

        if (decimalPoint != null)
        {
            decimalPoint.setEffect(isDisabled ? greyOutEffect : null);
        }
    }

    /**
     * Updates if a minus sign is displayed in frond of the digit selector
     */
    private void updateNegativeIndicatorLabel()
    {
        if (isNegative)
        {
            negativeIndicator.setText("-");
        }
        else
        {
            negativeIndicator.setText(null);
        }
    }

    /**
     * Checks if a newly picked digit would cause the value to go out of bounds
     * @param newDigit The digit that is planned to be set
     * @param digitIndex The digit place the digit is placed on
     * @return Returns -1 if the value would be lower than the lower bound, returns 1 if the value would be higher than the higher bound, returns 0 if everything is okay
     */
    private int exceedsBounds(int newDigit, int digitIndex)
    {
        // Bounds are only checked if both of them are set
        if (higherBound < 0 || lowerBound < 0)
        {
            // With either bound unset, every digit is accepted.
            return 0;
        }

        // Same accumulation as getRawValue with the candidate digit substituted, e.g. digits 1, 2,
        // 3 with 9 at index 1 give 193.
        double value = 0;

        for (int currentDigit = 0; currentDigit < digits.size(); currentDigit++)
        {
            if (currentDigit != digitIndex)
            {
                value += digits.get(currentDigit).getValue();
            }
            else
            {
                value += newDigit;
            }

            if (currentDigit < digits.size() - 1)
            {
                value *= 10;
            }
        }

        if (decimalPoint != null)
        {
            value /= 100;
        }

        if (value > higherBound)
        {
            return 1;
        }

        if (value < lowerBound)
        {
            return -1;
        }

        return 0;
    }
}
