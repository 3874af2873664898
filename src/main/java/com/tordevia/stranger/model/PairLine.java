/*
 * Holds a current line and the following one as two references.
 */
package com.tordevia.stranger.model;

public class PairLine {
    public Line actualLine;
    public Line nextLine;
}
