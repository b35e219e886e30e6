package com.pelvino.tritonsdk;

/**
 * Enum for the current state of the call.
 */
public enum CallState {

    /**
     * Declaration order fixes ordinal values, so reordering changes ordinal() for any code that
     * stores or compares them.
     */
    None,
    PreInit,
    Init,
    Request,
    CallAcceptedOnOtherDevice,
    Connecting,
    PreActive,
    Active,
    Timeout,
    Rejected,
    End,
    Terminated,
    Failed;
}
