package com.dantsu.escposprinter;

/**
 * Stand-in for the DantSu ESC/POS thermal printer library: the app only declares a field of this
 * type.
 */
public class EscPosPrinter {
}
