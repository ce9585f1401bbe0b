package com.welvodor.breader.bookview.view.bookView.parser.exception;

/**
 * A page could not be composed from the chapter's blocks.
 */
public class ComposeException extends Exception {
    public ComposeException(String message) {
        super(message);
    }
}
