/*
 * Result codes for a single transferable content item, with Ok declared first.
 */
package com.dortatix.framework.services.transfer;

public enum TransferableContentItemStatus {
    Ok,
    GeneralError,
    MissingContent,
    NotSupported,
    MissingPermission,
    InsufficientStorage,
}
