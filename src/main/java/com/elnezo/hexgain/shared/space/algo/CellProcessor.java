/*
 * Callback that receives cell indices one at a time.
 */
package com.elnezo.hexgain.shared.space.algo;

public interface CellProcessor
{
    void process(int hex);
}
