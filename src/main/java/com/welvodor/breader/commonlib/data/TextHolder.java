/*
 * Holds one string given at construction; no method reads it back.
 */
package com.welvodor.breader.commonlib.data;

public class TextHolder {
    private String text;
    
    public TextHolder(String text) {
        this.text = text;
    }
}
