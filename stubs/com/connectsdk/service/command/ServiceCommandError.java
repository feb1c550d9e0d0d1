// Stand-in for the Connect SDK's ServiceCommandError: why a call to the TV or a scan failed (code and message).
package com.connectsdk.service.command;

/**
 * Carries a numeric code with its message; getError gives fixed texts for 400, 401, 404, 500 and
 * 503, and "Unknown Error" for any other code.
 */
public class ServiceCommandError extends Error {
    private final int code;

    public ServiceCommandError(int code, String message) {
        super(message);
        this.code = code;
    }

    public static ServiceCommandError getError(int code) {
        String message;
        if (code == 400) {
            message = "Bad Request";
        } else if (code == 401) {
            message = "Unauthorized";
        } else if (code == 404) {
            message = "Not Found";
        } else if (code == 500) {
            message = "Internal Server Error";
        } else if (code == 503) {
            message = "Service Unavailable";
        } else {
            message = "Unknown Error";
        }
        return new ServiceCommandError(code, message);
    }

    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "ServiceCommandError " + code + ": " + getMessage();
    }
}
