/*
 * Holds one clip piece that readPieces fills from attribute positions: left, right, then offset.
 */
package com.velnorel.audioelementsdemo;

/**
 * A clip piece as saved in a project: its trim edges and offset in ticks.
 */
public class PieceData {
    public int left, right, offset;

    public PieceData(int left, int right, int offset) {
        this.left = left;
        this.right = right;
        this.offset = offset;
    }
}
