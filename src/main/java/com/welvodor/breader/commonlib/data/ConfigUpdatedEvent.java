package com.welvodor.breader.commonlib.data;

/**
 * Posted on the EventBus after a fresh app config arrived.
 */
public class ConfigUpdatedEvent {
}
