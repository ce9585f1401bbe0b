/*
 * Data-free marker event posted after the interaction ad config loads.
 */
package com.welvodor.breader.commonlib.advertisement.event;

public class InteractExposureEvent{
}
