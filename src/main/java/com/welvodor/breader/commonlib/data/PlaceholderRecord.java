/*
 * Empty class with no fields or methods.
 */
package com.welvodor.breader.commonlib.data;

public class PlaceholderRecord {
}
