package exceptions;

import java.io.IOException;

/**
 * Thrown when an operation with the driver results in an error.
 * <br>Could also be thrown when the method is called when the driver is not connected.</br>
 */
public class DriverException extends IOException {

    /**
     * Instantiates a new exception with the provided message.
     * @param errorMsg error message.
     */
    public DriverException(String errorMsg) {
        // Being an IOException, this is also caught by any handler for IOException.
        super(errorMsg);
    }

    /**
     * Creates a new exception from another exception.
    * @param cause what caused the exception.
    */
    public DriverException(Throwable cause) {
        // As Throwable defines, the message becomes cause.toString(), or null when cause is null.
        super(cause);
    }
}
