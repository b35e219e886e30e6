package com.pelvino.tritonsdk;

/**
 * Media quality of a running call, as the engine reports it.
 */
public class MOCA_MEDIA_QUALITY_INFO {
    public String callId;
    public int level;
}
