/*
 * Callback with four separate handlers, each of which takes a single string.
 */
package com.midania.crossstitcheditorpro;

public interface StringListener {
    void handleFirst(String string);
    void handleSecond(String string);
    void handleThird(String string);
    void handleFourth(String string);
}
