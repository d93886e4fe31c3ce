package com.cyneza.crm.exception;

import java.io.IOException;

/**
 * A failed request, with the reason as a code: CONNECT_FAIL when the server could not be reached,
 * OUT_OF_DATE when no valid login is stored.
 */
public class GiraffeException extends IOException {
    public static final int CONNECT_FAIL = 1;
    public static final int OUT_OF_DATE = 2;

    private final int mCode;

    public GiraffeException(int code, String message) {
        super(message);
        mCode = code;
    }
}
