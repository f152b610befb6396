package com.dorlevia.viralmyvideo.callbacks;

/**
 * The previous and next page buttons arrive as two separate calls on the same listener.
 */
public interface PageListener {

    void onPreviousPage();
    void onNextPage();
}
