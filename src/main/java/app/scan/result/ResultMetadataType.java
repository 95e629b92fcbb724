package app.scan.result;

/**
 * Lists the kinds of extra metadata a scan result can carry, with OTHER for kinds not named here.
 */
public enum ResultMetadataType {

    OTHER,

    ORIENTATION,

    BYTE_SEGMENTS,

    ERROR_CORRECTION_LEVEL,

    ISSUE_NUMBER,

    SUGGESTED_PRICE,

    POSSIBLE_COUNTRY,

    UPC_EAN_EXTENSION,

    PDF417_EXTRA_METADATA,

    STRUCTURED_APPEND_SEQUENCE,

    STRUCTURED_APPEND_PARITY
}
