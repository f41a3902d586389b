/*
 * One keyboard row: its direction, order, background color, scrolling flag, padding and margins,
 * and the buttons it holds. The numeric spacing fields default to zero, and scrolling defaults to
 * off.
 */
package ir.welrenex.code.keyboard;

import java.util.ArrayList;

public class KeyboardRowModel {
    public int direction;
    public String backgroundColor;
    public int order;
    public boolean isScrollbarEnabled=false;
    public int verticalPadding=0;
    public int horizontalPadding=0;
    public int verticalMargin=0;
    public int horizontalMargin=0;
    public ArrayList<KeyboardButtonModel> buttons;
}
