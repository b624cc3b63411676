/*
 * Finishes an image upload by giving the fragment's updateImageMessage the String returned by the
 * upload task, together with the ImageMessage kept in the shared Capture.
 */
package com.torderio.android.chat;

import com.torderio.android.chat.model.ImageMessage;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;

/**
 * Continuation that passes the uploaded result to the fragment together with the captured image
 * message.
 */
final class ImageUploadedContinuation implements Continuation {
    final ConversationFragment conversation;
    /**
     * This Capture is shared with the earlier steps that created and filled the image message.
     */
    private final Capture imageMessageCapture;

    ImageUploadedContinuation(ConversationFragment conversation, Capture imageMessageCapture) {
        this.conversation = conversation;
        this.imageMessageCapture = imageMessageCapture;
    }

    private Void onImageUploaded(Task task) throws Exception {
        // The task result must be a String and the Capture must already hold an ImageMessage.
        conversation.updateImageMessage((String) task.getResult(), (ImageMessage) imageMessageCapture.get());
        return null;
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        // Returns null, so nothing is passed further down the chain.
        return onImageUploaded(task);
    }
}
