// Stand-in for the Metrix attribution SDK (not served): the attribution states it reports.
package ir.metrix;

public enum AttributionStatus {
    ATTRIBUTED,
    NOT_ATTRIBUTED_YET,
    UNKNOWN
}
