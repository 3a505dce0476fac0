/*
 * Checked exception holding an ErrorResponse and reusing its message as the exception message.
 */
package io.pridevo.android.data;

import io.pridevo.android.data.dto.ErrorResponse;

public class PiggyException extends Exception {

    public final ErrorResponse errorResponse;

    public PiggyException(ErrorResponse errorResponse) {
        super(errorResponse.message);
        this.errorResponse = errorResponse;
    }

}
