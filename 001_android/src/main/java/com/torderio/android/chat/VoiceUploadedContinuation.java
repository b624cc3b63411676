/*
 * Finishes a voice upload. It passes the String returned by the upload task and the VoiceMessage
 * fixed at construction to the fragment's updateVoiceMessage.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.model.VoiceMessage;
import bolts.Continuation;
import bolts.Task;

/**
 * Continuation that runs after a voice upload and hands the uploaded result to the fragment along
 * with the captured voice message.
 */
final class VoiceUploadedContinuation implements Continuation {
    final ConversationFragment conversation;
    /**
     * This is fixed per upload, so each chain updates the message it was built for.
     */
    private final VoiceMessage voiceMessage;

    VoiceUploadedContinuation(ConversationFragment conversation, VoiceMessage voiceMessage) {
        this.conversation = conversation;
        this.voiceMessage = voiceMessage;
    }

    private Void onVoiceUploaded(Task task) throws Exception {
        // The previous task's result must be a String, or this cast throws.
        conversation.updateVoiceMessage((String) task.getResult(), voiceMessage);
        return null;
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        // Returns null, so nothing is passed on to a later step.
        return onVoiceUploaded(task);
    }
}
