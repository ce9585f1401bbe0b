package com.welvodor.breader.bookview.view.bookView.parser.exception;

/**
 * A chapter file could not be read into blocks. code tells the read direction's outcome as the
 * parser sets it.
 */
public class BufferException extends Exception {
    private final int code;

    public BufferException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
