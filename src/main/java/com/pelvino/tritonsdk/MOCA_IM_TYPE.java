package com.pelvino.tritonsdk;

/**
 * Kind of a message. The ordinal is what the database stores.
 */
public enum MOCA_IM_TYPE {
    Text, File, DocShare, Picture, Audio, Video, UiInfo, UiError
}
