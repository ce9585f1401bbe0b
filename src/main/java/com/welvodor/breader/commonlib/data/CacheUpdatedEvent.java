package com.welvodor.breader.commonlib.data;

/**
 * Posted on the EventBus after the ad adapters were set up from a new ad config.
 */
public class CacheUpdatedEvent {
}
