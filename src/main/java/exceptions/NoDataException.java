package exceptions;

/**
 * Unchecked exception used to signal that an operation has been done, but no data has been found
 * for some reason.
 */
public class NoDataException extends RuntimeException {

    /**
     * Create a new <code>NoDataException</code> with the provided error message.
     * @param errorMsg error message.
     */
    public NoDataException(String errorMsg) {
        super(errorMsg);
    }

    /**
     * Creates a new <code>NoDataException</code> from another exception.
     * @param cause what caused the exception.
     */
    public NoDataException(Throwable cause) {
        // Unchecked, so methods may throw it undeclared; the message becomes cause.toString() when
        // cause is not null.
        super(cause);
    }
}
