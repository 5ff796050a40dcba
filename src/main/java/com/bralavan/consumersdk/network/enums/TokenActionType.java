package com.bralavan.consumersdk.network.enums;

/**
 * The token server's actions, sent as "action" and answered under the same name (ER on error).
 */
public enum TokenActionType {
    /** Tokenize a typed card number. */
    CE,
    /** Tokenize a card reader's raw data. */
    CZ,
    /** Get the merchant's public key. */
    KG,
    /** Tokenize an encrypted wallet payload. */
    CR,
    /** The server's answer to a request it refused. */
    ER
}
