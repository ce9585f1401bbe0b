package com.welvodor.breader.bookview.view.bookView.listener;

import com.welvodor.breader.bookview.view.bookView.parser.element.LayoutBlock;

/**
 * Hears a tap on an element of the current page: the chapter-end bar or the invitation.
 */
public interface TapListener {

    void onTap(LayoutBlock block);
}
