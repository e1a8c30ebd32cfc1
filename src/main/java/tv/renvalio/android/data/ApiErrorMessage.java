/*
 * Holds the error body the server sends with a failed request; ApiUtils reads it and builds one
 * itself when the body is not of this shape.
 */
package tv.renvalio.android.data;

import java.io.Serializable;

/**
 * The error body of the API server: {"error":{"message":"..."}}.
 */
public class ApiErrorMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private Error error;

    public ApiErrorMessage() {
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public static class Error implements Serializable {

        private static final long serialVersionUID = 1L;

        private String message;

        public Error() {
        }

        /**
         * When the server gave none, ApiUtils sets "HTTP " plus the status code, or the exception
         * text.
         */
        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
