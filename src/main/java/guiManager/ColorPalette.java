package guiManager;

import java.util.Locale;

import javafx.scene.paint.Color;

/**
 * Palette of possible colors used for device streams.
 */
public class ColorPalette {
    // color palette to be used for device streams
    private static final Color[] palette = new Color[]{
            Color.YELLOW, Color.ORANGE, Color.GREEN, Color.PURPLE, Color.CYAN, Color.MAGENTA,
            Color.BROWN, Color.PINK, Color.LIME, Color.TEAL, Color.INDIGO, Color.GOLD,
            Color.SALMON, Color.OLIVE, Color.TURQUOISE, Color.VIOLET, Color.CRIMSON, Color.KHAKI,
            Color.DARKBLUE, Color.DARKGREEN, Color.DARKMAGENTA, Color.DARKCYAN, Color.LIGHTBLUE,
            Color.LIGHTGREEN, Color.LIGHTPINK, Color.LIGHTSALMON, Color.LIGHTSEAGREEN,
            Color.MEDIUMAQUAMARINE, Color.MEDIUMORCHID, Color.MEDIUMPURPLE
    };

    /**
     * Shared by every caller. getNext advances before reading, so the first getNext returns
     * ORANGE, and YELLOW returns only after a wrap. getCurrent before any getNext returns YELLOW.
     */
    private static int paletteIndex = 0;

    /**
     * Returns next color inside palette.
     * If last color is reached, first color index is returned.
     *
     * @return next color
     */
    public static Color getNext() {
        // Advance, then wrap: with 30 colors, index 29 goes to 0. getNextRGBString moves the same
        // counter, so mixing the two methods skips colors.
        paletteIndex++;
        if (paletteIndex >= palette.length)
            paletteIndex = 0;

        return palette[paletteIndex];
    }

    /**
     * Returns next color inside palette, as String in RGB format.
     * If last color is reached, first color index is returned.
     *
     * @return next color
     */
    public static String getNextRGBString() {
        paletteIndex++;
        if (paletteIndex >= palette.length)
            paletteIndex = 0;

        return colorToRGBA(palette[paletteIndex]);
    }

    /**
     * Returns current color inside palette.
     *
     * @return current color
     */
    public static Color getCurrent() {
        return palette[paletteIndex];
    }

    /**
     * Returns current color inside palette, as String in RGB format.
     *
     * @return current color
     */
    public static String getCurrentRGBString() {
        return colorToRGBA(palette[paletteIndex]);
    }

    /**
     * Converts input color to CSS RGBA String value.
     *
     * @param input input color
     * @return CSS-compatible RGBA string
     * @throws IllegalArgumentException if input is null
     */
    public static String colorToRGBA(Color input) {
        if (input == null)
            throw new IllegalArgumentException("Input is null");

        // Channels in 0..1 are scaled to 0..255 and truncated, so 0.5 becomes 127. Opacity stays
        // in 0..1, written with a decimal point whatever the user's locale.
        return String.format(Locale.ROOT, "rgba(%d, %d, %d, %f)",
                (int) (input.getRed() * 255),
                (int) (input.getGreen() * 255),
                (int) (input.getBlue() * 255),
                input.getOpacity()
        );
    }
}
