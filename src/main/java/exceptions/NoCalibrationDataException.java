package exceptions;

/**
 * Could be thrown by the driver when calibration data is not available.
 * <br>A calibration file could be already loaded, but it won't work for any reason.</br>
 */
public class NoCalibrationDataException extends Exception {

    /**
     * Instantiate a new exception with the provided message.
     * @param errorMsg error message.
     */
    public NoCalibrationDataException(String errorMsg) {
        super(errorMsg);
    }

    /**
     * Create a new exception from another exception.
     * @param cause what caused the exception.
     */
    public NoCalibrationDataException(Throwable cause) {
        // Checked but not an IOException, so IOException handlers do not catch it and callers must
        // declare or catch it.
        super(cause);
    }
}
