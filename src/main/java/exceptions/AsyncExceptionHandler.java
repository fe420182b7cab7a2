package exceptions;

/**
 * Handler for Exceptions occurring on threads different from GUI thread.
 */
public class AsyncExceptionHandler {

    /**
     * Holds one exception at a time: a second throwException before getException replaces the
     * first, so only the latest is kept.
     */
    private static Throwable exception = null;

    /**
     * Save an exception for 'GUI thread' to read it.
     * @param exceptionThrown exception occurred.
     */
    public static synchronized void throwException(Throwable exceptionThrown) {
        exception = exceptionThrown;
    }

    /**
     * Read an exception for 'GUI thread' to read it.
     * If no exception has been set before, 'null' will be returned.
     * Read operation <br>clears</br> exception value set.
     * @return exception occurred.
     */
    public static synchronized Throwable getException() {
        Throwable savedException = exception;

        // Cleared on read, so each stored exception is returned once and the next call gives null.
        exception = null;
        return savedException;
    }
}
