package com.colossus.common.network.callback;

import com.colossus.common.network.listener.RequestListener;

/**
 * Request callback handed to requests; callers implement success and fail.
 */
public abstract class RequestCallback implements RequestListener {
}
