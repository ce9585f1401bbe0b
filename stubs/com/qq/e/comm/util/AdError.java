// Stand-in for the GDT ad SDK (com.qq.e.*): the error handed to onNoAD/onError listeners.
package com.qq.e.comm.util;

public class AdError {
    public AdError(int errorCode, String errorMsg) {
    }
}
