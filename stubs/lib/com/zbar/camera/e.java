package com.zbar.camera;

/**
 * Stand-in for an outside library that no registry serves: the scanner's callback. a() gets each
 * decoded code.
 */
public interface e
{
    void a(String s);
}
