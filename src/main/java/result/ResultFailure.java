package result;

/** The failed outcome of a caught call: holds the exception that throwOnFailure rethrows. */
public final class ResultFailure {
    public final Throwable exception;

    public ResultFailure(Throwable exception) {
        this.exception = exception;
    }
}
