/* Stand-in for the DU ad SDK's load error: an error code and a message. */
package com.duapps.ad;

public class AdError {
    public static final int NETWORK_ERROR_CODE = 1000;

    public final int errorCode;
    public final String errorMessage;

    public AdError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
