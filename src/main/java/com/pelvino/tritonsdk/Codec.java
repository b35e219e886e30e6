package com.pelvino.tritonsdk;

/**
 * Media codecs and stream types
 */
enum Codec {
	/**
	 * No codec selected
	 */
	NOCODEC,
	/**
	 * Declaration order fixes ordinal(), so adding entries anywhere but the end shifts the later
	 * ordinals.
	 */
	G729,
	/**
	 * Pulse code modulation, mu-law (ITU-T G.711)
	 */
	PCMU,
	/**
	 * Pulse code modulation, A-law (ITU-T G.711)
	 */
	PCMA,
	/**
	 * Internet Low Bitrate Codec
	 */
	ILBC,
	SPEEX,
	/**
	 * Linear codec, uncompressed audio
	 */
	L16,
	GSMFR,
	AMRNB,
	V263,
	V263P,
	V264,
	MPEG4,
	/**
	 * Application sharing
	 */
	APPSH,
	/**
	 * File transfer
	 */
	FTRAN,
	V261,
	/**
	 * Desktop sharing
	 */
	DSKSH,
	/**
	 * Audio stream
	 */
	ASTRM,
	/**
	 * Video stream
	 */
	VSTRM,
	/**
	 * Album
	 */
	ALBUM,
}
