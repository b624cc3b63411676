/*
 * Completes the image step of a send chain once the bitmap has been decoded. The previous task's
 * Bitmap and a file path resolved from the URI are attached to the ImageMessage held in a Capture
 * shared with the other steps. The message row is then updated in the database, and the adapter is
 * told to redraw.
 */
package com.torderio.android.chat;

import android.graphics.Bitmap;
import android.net.Uri;

import com.torderio.android.chat.model.ImageMessage;
import bolts.Capture;
import bolts.Continuation;
import bolts.Task;
import com.torderio.android.core.util.CommonUtils;

/**
 * Continuation that attaches the decoded bitmap and local file path to the captured image message,
 * then saves and redraws.
 */
final class BitmapDecodedContinuation implements Continuation {
    final ConversationFragment conversation;
    private final Capture imageMessageCapture;
    private final Uri uri;

    BitmapDecodedContinuation(ConversationFragment conversation, Capture imageMessageCapture, Uri uri) {
        this.conversation = conversation;
        this.imageMessageCapture = imageMessageCapture;
        this.uri = uri;
    }

    @Override
    public final Object then(Task task)
        throws Exception
    {
        Bitmap bitmap = (Bitmap) task.getResult();
        // The Capture must already hold an ImageMessage from an earlier step; otherwise
        // setLocalBitmap throws.
        ImageMessage imageMessage = (ImageMessage) imageMessageCapture.get();
        imageMessage.setLocalBitmap(bitmap);
        // CommonUtils.getPath resolves the URI with the fragment's context when this step runs,
        // not when the continuation was built.
        imageMessage.setLocalPath(CommonUtils.getPath(conversation.context, uri));
        // Putting the same message back keeps the Capture current for any step that calls get
        // after this one.
        imageMessageCapture.set(imageMessage);
        conversation.database.updateImageMessage(imageMessage);
        // Adapter notifications must run on the main thread, so this continuation has to be
        // scheduled there.
        conversation.adapter.notifyDataSetChanged();
        return null;
    }
}
