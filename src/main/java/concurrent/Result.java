package concurrent;

/** A result that is already there. */
public final class Result {
    public final Object value;

    private Result(Object value) {
        this.value = value;
    }

    public static Result completed(Object value) {
        return new Result(value);
    }
}
