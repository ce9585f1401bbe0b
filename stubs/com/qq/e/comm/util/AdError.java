// Stand-in for the GDT ad SDK (com.qq.e.*): the error handed to onNoAD/onError listeners.
package com.qq.e.comm.util;

public class AdError {
    private final int errorCode;
    private final String errorMsg;

    public AdError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }
}
