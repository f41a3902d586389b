/*
 * Describes one keyboard button: its label, id, colors as strings, text size, padding, margin,
 * size and corner radius, plus its order and text direction within a row. Its spacing and size
 * fields default to zero.
 */
package ir.welrenex.code.keyboard;

public class KeyboardButtonModel {


    public String text;
    public String id;
    public String backgroundColor;
    public String textColor;
    public int textSize;
    public int verticalPadding=0;
    public int horizontalPadding=0;
    public int verticalMargin=0;
    public int horizontalMargin=0;
    public int width=0;
    public int height=0;
    public int radius=0;
    public int order;
    public int textDirection;
}
