/*
 * A serializable integer pixel position recorded along a stroke for replay.
 */
package com.pelvino.triton.drawing;

import java.io.Serializable;

public class ScribblePoint implements Serializable {
    public int x;
    public int y;

    public ScribblePoint(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
