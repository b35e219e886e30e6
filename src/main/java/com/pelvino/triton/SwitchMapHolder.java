package com.pelvino.triton;

/**
 * Holds lookup tables that turn an enum constant's ordinal() into a fixed case number from 1
 * upward, so switches stay correct if the enum constants are reordered.
 */
class SwitchMapHolder
{
	/**
	 * Sized from values() so every ordinal has a slot; a constant not listed below keeps 0, which
	 * matches no numbered case.
	 */
	static final int[] $SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus = new int[ChatHelper.MessageStatus.values().length];
	static final int[] $SwitchMap$com$pelvino$triton$ChatMessage$ContentType;
	static final int[] $SwitchMap$com$pelvino$triton$ChatMessage$DocumentType;

	static {
		// Each write sits in its own try so that a constant missing from the enum at run time
		// throws NoSuchFieldError for that entry only, leaving its slot 0, while the remaining
		// entries and class loading still go ahead.
		try {
			// Queued maps to 1, Sent to 2, and so on up to SendFailed at 6.
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatHelper.MessageStatus.Queued.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatHelper.MessageStatus.Sent.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatHelper.MessageStatus.Delivered.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatHelper.MessageStatus.Read.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatHelper.MessageStatus.Sending.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatHelper.MessageStatus.SendFailed.ordinal()] = 6;
		} catch (NoSuchFieldError ex) {
		}
		// Must be created before the writes that follow, or they would hit a null array.
		$SwitchMap$com$pelvino$triton$ChatMessage$ContentType = new int[ChatHelper.MessageType.values().length];
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.FtImage.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.ClubbedFt.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.FtAudio.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.FtFile.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.FtVideo.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.DocShare.ordinal()] = 6;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.Msg.ordinal()] = 7;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.Url.ordinal()] = 8;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.Emoticon.ordinal()] = 9;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.ScheduleMeeting.ordinal()] = 10;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.CopyQuote.ordinal()] = 11;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.ReplyMessage.ordinal()] = 12;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.ForwardMessage.ordinal()] = 13;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.ShareLocation.ordinal()] = 14;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatHelper.MessageType.ShareContact.ordinal()] = 15;
		} catch (NoSuchFieldError ex) {
		}
		$SwitchMap$com$pelvino$triton$ChatMessage$DocumentType = new int[ChatHelper.DocumentType.values().length];
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DocumentType[ChatHelper.DocumentType.XLS.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DocumentType[ChatHelper.DocumentType.PPT.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DocumentType[ChatHelper.DocumentType.PDF.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
	}
}
