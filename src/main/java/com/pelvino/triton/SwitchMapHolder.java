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
	static final int[] $SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus = new int[ChatMessage.DeliveryStatus.values().length];
	static final int[] $SwitchMap$com$pelvino$triton$ChatMessage$ContentType;
	static final int[] $SwitchMap$com$pelvino$triton$ChatMessage$DocumentType;

	static {
		// Each write sits in its own try so that a constant missing from the enum at run time
		// throws NoSuchFieldError for that entry only, leaving its slot 0, while the remaining
		// entries and class loading still go ahead.
		try {
			// Queued maps to 1, Sent to 2, and so on up to SendFailed at 6.
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatMessage.DeliveryStatus.Queued.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatMessage.DeliveryStatus.Sent.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatMessage.DeliveryStatus.Delivered.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatMessage.DeliveryStatus.Read.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatMessage.DeliveryStatus.Sending.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DeliveryStatus[ChatMessage.DeliveryStatus.SendFailed.ordinal()] = 6;
		} catch (NoSuchFieldError ex) {
		}
		// Must be created before the writes that follow, or they would hit a null array.
		$SwitchMap$com$pelvino$triton$ChatMessage$ContentType = new int[ChatMessage.ContentType.values().length];
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.FtImage.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.ClubbedFt.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.FtAudio.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.FtFile.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.FtVideo.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.DocShare.ordinal()] = 6;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.Msg.ordinal()] = 7;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.Url.ordinal()] = 8;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.Emoticon.ordinal()] = 9;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.ScheduleMeeting.ordinal()] = 10;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.CopyQuote.ordinal()] = 11;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.ReplyMessage.ordinal()] = 12;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.ForwardMessage.ordinal()] = 13;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.ShareLocation.ordinal()] = 14;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$ContentType[ChatMessage.ContentType.ShareContact.ordinal()] = 15;
		} catch (NoSuchFieldError ex) {
		}
		$SwitchMap$com$pelvino$triton$ChatMessage$DocumentType = new int[ChatMessage.DocumentType.values().length];
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DocumentType[ChatMessage.DocumentType.XLS.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DocumentType[ChatMessage.DocumentType.PPT.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			$SwitchMap$com$pelvino$triton$ChatMessage$DocumentType[ChatMessage.DocumentType.PDF.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
	}
}
