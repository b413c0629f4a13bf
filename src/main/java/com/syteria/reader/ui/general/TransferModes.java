/*
 * Holder class for the three transfer mode constants.
 */
package com.syteria.reader.ui.general;

public class TransferModes {
    public enum TransferMode {
        Default,
        Transfer,
        NoTransfer;
    }
}
