/*
 * Holds either a successful value or the exception that replaced it, and getData unwraps the value
 * or rethrows the exception.
 */
package io.pridevo.android.data;

public abstract class Result<T> {

    /**
     * Private, so only the nested Success and Error can extend it.
     */
    private Result() {
    }

    public T getData() throws Exception {
        if (this instanceof Success) {
            return ((Success<T>) this).data;
        } else {
            throw ((Error<T>) this).e;
        }
    }

    public static final class Success<T> extends Result<T> {

        public final T data;

        public Success(T data) {
            this.data = data;
        }

    }

    public static final class Error<T> extends Result<T> {

        public final Exception e;

        public Error(Exception e) {
            this.e = e;
        }

    }

}
