package com.welvodor.breader.commonlib.advertisement.model;

/**
 * One interaction ad entry; the client reads none of its fields.
 */
public class InteractBean {
}
