/*
 * Declares a final class with no fields or methods.
 */
package ir.welrenex.code.payment;

public final class InAppPurchase$$ExternalSyntheticBackport0 {
}
