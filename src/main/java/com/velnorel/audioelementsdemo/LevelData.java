/*
 * Holds one automation segment that readLevels builds from a Level element's four attributes,
 * taken by position.
 */
package com.velnorel.audioelementsdemo;

/**
 * An automation segment as saved in a project, from (startX, startY) to (endX, endY).
 */
public class LevelData {
    public int startX, startY, endX, endY;

    public LevelData(int startX, int startY, int endX, int endY) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
    }
}
