/*
 * Subclass of SlidingPaneLayout that adds no behavior of its own; every constructor passes
 * straight to the parent.
 */
package com.torrovel.cc100.view;

import android.content.Context;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;

/**
 * The sliding panel of the board screen: the chat pane slides over the board.
 */
public class BoardPanel extends SlidingPaneLayout {

    public BoardPanel(Context context) {
        super(context);
    }

    /**
     * Layout inflation uses this constructor, so it must stay for the panel to be placed in XML.
     */
    public BoardPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BoardPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
