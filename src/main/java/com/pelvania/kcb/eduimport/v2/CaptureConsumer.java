package com.pelvania.kcb.eduimport.v2;

abstract class CaptureConsumer {

    /**
     * The capture attempt the control service started: its id and the receiver's transport key.
     */
    static final class ConsumeResult {
        final String attemptId;

        final String receiverKey;

        final String receiverKeyId;

        ConsumeResult(String attemptId, String receiverKey, String receiverKeyId) {
            this.attemptId = attemptId;
            this.receiverKey = receiverKey;
            this.receiverKeyId = receiverKeyId;
        }
    }
}
