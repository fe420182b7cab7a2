package guiManager;

import javafx.scene.control.Label;

/**
 * The StringLabel provides a String-algorithm Label
 */
public class StringLabel extends Label
{
    /**
     * Checks if another Label contains the same text
     * 
     * @param compare The label that is compared to
     * @return Returns true if the text is the same
     */
    public boolean equals(Label compare)
    {
        // This overloads Object.equals rather than overriding it, so collections, hashCode and
        // equals(Object) calls ignore it. Only the text is compared.
        return getText().equals(compare.getText());
    }

    /**
     * Constructor of the StringLabel
     */
    public StringLabel()
    {
        super();
    }

    /**
     * Constructor of the StringLabel
     * @param text The text that the StringLabel displays
     */
    public StringLabel(String text)
    {
        super(text);
    }

    /**
     * Returns the text that the StringLabel contains
     * @return The text that the StringLabel contains
     */
    @Override
    public String toString()
    {
        // Returning the text makes string concatenation show the label text rather than the node
        // description.
        return getText();
    }
}
