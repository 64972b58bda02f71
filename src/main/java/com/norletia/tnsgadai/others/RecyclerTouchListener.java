package com.norletia.tnsgadai.others;

/**
 * Touch handling for list rows; only its click type is referred to.
 */
public class RecyclerTouchListener {

    /**
     * Declares no methods, so any class can implement it without adding code.
     */
    public interface ClickListener {
    }
}
