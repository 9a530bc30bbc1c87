/*
 * Holds the supported transfer type names; the array has one entry, transfer.
 */
package app.transfer;

public final class TransferTypes {
    public static final String[] SUPPORTED_TYPES = {"transfer"};
}
