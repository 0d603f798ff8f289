package BellaTro;

/**
 * Board types by relay count. Device picks the baud rate, chip check and bit layout from this.
 */
public enum Device$defaultTypes
{

    USB4, USB8, USB16;

}
