package com.colossus.common.network.listener;

/**
 * Result of a request: success with the parsed result, or fail with a message.
 */
public interface RequestListener {

    void success(Object result);

    void fail(String msg);
}
