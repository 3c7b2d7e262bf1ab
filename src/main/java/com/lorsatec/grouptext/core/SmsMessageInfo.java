/*
 * Tracks the state of one outgoing SMS. The id, phone number and text are fixed at construction,
 * while the sent, failed and waiting flags and the part count are set as sending proceeds. Apart
 * from toString, only the part-count accessors are public.
 */
package com.lorsatec.grouptext.core;

public class SmsMessageInfo {
    private final int messageId;
    private boolean isFailed;
    private String failureMessage;
    private boolean isSent;
    private boolean waitForMessage = false;
    private int messageParts = 0;
    private final String message;
    private final String phoneNumber;

    SmsMessageInfo(int messageId, String phoneNumber, String message) {
        this.messageId = messageId;
        this.phoneNumber = phoneNumber;
        this.message = message;
    }
    
    public int getMessageParts() {
    	return messageParts;
    }
    
    public void setMessageParts(int messageParts) {
    	this.messageParts = messageParts;
    }

    boolean waitForMessage() {
        return waitForMessage;
    }

    void setWaitForMessage(boolean yesNo) {
        this.waitForMessage = yesNo;
    }

    /**
     * Stores the reason and marks the message failed in one step; nothing here clears either
     * value, and isSent is left as it was.
     */
    void fail(String message) {
        failureMessage = message;
        isFailed = true;
    }

    boolean isFailed() {
        return isFailed;
    }

    void setSent(boolean yesNo) {
        this.isSent = yesNo;
    }

    int getMessageId() {
        return messageId;
    }

    String getMessage() {
        return message;
    }

    String getPhoneNumber() {
        return phoneNumber;
    }

    @Override
    public String toString() {
        // Omits waitForMessage and messageParts.
        return "SmsMessageInfo[phoneNumber=" + phoneNumber + ", message="
            + message + ", messageId=" + messageId + ", isFailed=" + isFailed
            + ", failureMessage=" + failureMessage + ", isSent=" + isSent + ']';
    }

    String getFailureMessage() {
        return failureMessage;
    }
}
