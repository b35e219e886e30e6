package com.pelvino.tritonsdk;

/**
 * File transfer listener will receive updates for a file transfer operation
 */
interface FileTransferListener {
	
	/**
	 * Event: A file transfer operation has a status change
	 * <p>
	 * @param transfer
	 * @param success
	 * @param messageStatus
	 * @param statusDescription
	 */
	void onMocaFtStatus(final FtTransfer transfer, final boolean success, final MocaCommon.MessageStatus messageStatus, 
			final String statusDescription);
	
	/**
	 * Event: The progress of a file transfer operation has been updated
	 * <p>
	 * @param transfer
	 * @param progress
	 * @param total
	 */
	void onMocaFtStatus(final FtTransfer transfer, final long progress, final long total);
	
}
