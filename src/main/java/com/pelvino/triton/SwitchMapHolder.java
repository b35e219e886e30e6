/*
 * Builds three lookup tables, one per ChatHelper enum, that turn a constant's ordinal into a fixed
 * small case number, giving a branch value that does not depend on the enum's declaration order.
 * All three are filled once, in the static initializer, when the class is first used.
 */
package com.pelvino.triton;

class SwitchMapHolder
{
	/**
	 * Sized to the enum's constant count, so every ordinal is a valid index; any entry not set
	 * below stays 0, which means no case.
	 */
	static final int[] messageStatusCases = new int[ChatHelper.MessageStatus.values().length];
	static final int[] messageTypeCases;
	static final int[] documentTypeCases;

	static {
		// Each assignment has its own try so that a constant missing from the enum at run time
		// raises NoSuchFieldError for that entry only, which is skipped and left at 0 while later
		// entries still fill in. Example: if Queued has ordinal 2, messageStatusCases[2] becomes
		// 1.
		try {
			messageStatusCases[ChatHelper.MessageStatus.Queued.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageStatusCases[ChatHelper.MessageStatus.Sent.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageStatusCases[ChatHelper.MessageStatus.Delivered.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageStatusCases[ChatHelper.MessageStatus.Read.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageStatusCases[ChatHelper.MessageStatus.Sending.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageStatusCases[ChatHelper.MessageStatus.SendFailed.ordinal()] = 6;
		} catch (NoSuchFieldError ex) {
		}
		// Case numbers restart at 1 in each table, so they only have meaning within their own
		// array.
		messageTypeCases = new int[ChatHelper.MessageType.values().length];
		try {
			messageTypeCases[ChatHelper.MessageType.FtImage.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.ClubbedFt.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.FtAudio.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.FtFile.ordinal()] = 4;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.FtVideo.ordinal()] = 5;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.DocShare.ordinal()] = 6;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.Msg.ordinal()] = 7;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.Url.ordinal()] = 8;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.Emoticon.ordinal()] = 9;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.ScheduleMeeting.ordinal()] = 10;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.CopyQuote.ordinal()] = 11;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.ReplyMessage.ordinal()] = 12;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.ForwardMessage.ordinal()] = 13;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.ShareLocation.ordinal()] = 14;
		} catch (NoSuchFieldError ex) {
		}
		try {
			messageTypeCases[ChatHelper.MessageType.ShareContact.ordinal()] = 15;
		} catch (NoSuchFieldError ex) {
		}
		// Only XLS, PPT and PDF get case numbers; every other DocumentType constant reads 0.
		documentTypeCases = new int[ChatHelper.DocumentType.values().length];
		try {
			documentTypeCases[ChatHelper.DocumentType.XLS.ordinal()] = 1;
		} catch (NoSuchFieldError ex) {
		}
		try {
			documentTypeCases[ChatHelper.DocumentType.PPT.ordinal()] = 2;
		} catch (NoSuchFieldError ex) {
		}
		try {
			documentTypeCases[ChatHelper.DocumentType.PDF.ordinal()] = 3;
		} catch (NoSuchFieldError ex) {
		}
	}
}
