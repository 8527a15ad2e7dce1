package com.obdenor;

/**
 * A touch on a drawn control or a menu entry; tag names what was touched ("lock", "share",
 * "refresh").
 */
public interface TouchListener {
    void onClickDown(float x, float y, String tag);
}
