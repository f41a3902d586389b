/*
 * Top-level keyboard layout: a background color and its rows, plus direction constants with the
 * values 1 and 2.
 */
package ir.welrenex.code.keyboard;

import java.util.ArrayList;

public class KeyboardModel {

    public static final int Ltr=1;
    public static final int Rtl=2;

    public String backgroundColor;
    public ArrayList<KeyboardRowModel> rows;

}
