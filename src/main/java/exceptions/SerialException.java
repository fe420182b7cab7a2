package exceptions;

import java.io.IOException;

/**
 * Thrown when a serial communication operation results in an error.
 * <br>Could also be thrown when the method is called when the driver is not connected.</br>
 */
public class SerialException extends IOException {

    /**
     * Create a new exception with the provided message.
     * @param errorMsg error message.
     */
    public SerialException(String errorMsg) {
        super(errorMsg);
    }

    /**
     * Creates a new exception from another exception.
     * @param cause what caused the exception.
     */
    public SerialException(Throwable cause) {
        // As an IOException, a catch of IOException also takes this; the message is
        // cause.toString().
        super(cause);
    }
}
