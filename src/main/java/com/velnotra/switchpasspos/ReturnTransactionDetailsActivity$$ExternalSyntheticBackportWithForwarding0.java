/*
 * Declares an empty final class in the app package, with no fields or methods.
 */
package com.velnotra.switchpasspos;

public final /* synthetic */ class ReturnTransactionDetailsActivity$$ExternalSyntheticBackportWithForwarding0 {
}
