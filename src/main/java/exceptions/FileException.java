package exceptions;

import java.io.IOException;

/**
 * Thrown when a file operation results in an error.
 */
public class FileException extends IOException {

    /**
     * Create a new exception with the provided message.
     * @param errorMsg error message.
     */
    public FileException(String errorMsg) {
        super(errorMsg);
    }

    /**
     * Creates a new exception from another exception.
     * @param cause what caused the exception.
     */
    public FileException(Throwable cause) {
        // As an IOException, it is caught by IOException handlers; the message is
        // cause.toString().
        super(cause);
    }
}
