package com.pelvino.tritonsdk;

/**
 * Delivery state of a message or status. The ordinal is what the database stores, so the order
 * stays: the server's imstate 0..3 maps to Sending, Sent, Delivered and Read.
 */
public enum MOCA_DIRECTION_STATUS {
    None, Queued, Sending, Sent, Delivered, Received, Read, UiFailed, UiCancelled
}
