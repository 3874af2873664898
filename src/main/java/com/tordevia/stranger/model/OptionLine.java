/*
 * One option's text, the dialog key it leads to, and a loop flag defaulting to true.
 */
package com.tordevia.stranger.model;

public class OptionLine {
    public String value;
    public String dialogKey;
    public boolean loop = true;
}
