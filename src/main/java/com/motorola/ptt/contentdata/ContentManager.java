/*
 * A lazily created singleton. Drafts live in a private shared-preferences file keyed by address,
 * one draft per address. Voice notes go through ConversationEventDAO and ContentRepository. A
 * voice note is recorded locally first, so it exists even if the upload fails; only a successful
 * upload sends it and stores the remote id.
 */
package com.motorola.ptt.contentdata;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.conversation.ConversationEvent;
import com.motorola.ptt.conversation.ConversationEventDAO;
import com.motorola.ptt.frameworks.logger.OLog;

import java.io.File;

/**
 * The conversation content of this device: the per-address message drafts, and the media sent
 * (stored as conversation events and uploaded to the content server).
 */
public final class ContentManager {

    private static final String TAG = "ContentManager";
    private static final String DRAFTS = "message_drafts";

    private static ContentManager sInstance;

    private final ConversationEventDAO mEventDAO = new ConversationEventDAO();

    /**
     * synchronized, so concurrent first calls still create only one instance.
     */
    public static synchronized ContentManager getInstance() {
        if (sInstance == null) {
            sInstance = new ContentManager();
        }
        return sInstance;
    }

    private SharedPreferences drafts() {
        return MainApp.getInstance().getSharedPreferences(DRAFTS, Context.MODE_PRIVATE);
    }

    @Nullable
    public String getMessageDraft(final String address) {
        return drafts().getString(address, null);
    }

    public void setMessageDraft(final String address, final String text) {
        // Overwrites any earlier draft for the address; apply writes to disk asynchronously.
        drafts().edit().putString(address, text).apply();
    }

    public void removeMessageDraft(final String address) {
        drafts().edit().remove(address).apply();
    }

    /**
     * Stores the voice note at {@code path} as an outgoing event of the conversation with
     * {@code address}, then uploads it in the background, hands the server's id to the dispatch stack and
     * records it on the media.
     */
    public void sendVoiceNote(final String path, final String address, final boolean isForwarded) {
        final File file = new File(path);
        // Rejects a missing path or a directory before anything is recorded.
        if (!file.isFile()) {
            throw new IllegalArgumentException("No voice note at " + path);
        }
        final Context context = MainApp.getInstance();
        final long mediaId = mEventDAO.addOutgoingMediaEvent(context, address,
                ConversationEvent.EventMediaSubtype.VoiceNote, path, null, isForwarded);
        // Each note is uploaded on its own new named thread, so the caller returns right after the
        // local event is added.
        new Thread(() -> {
            final String remoteId = new ContentRepository(MainApp.getInstance())
                    .upload(file, ContentTypes.VOICE_NOTE);
            // A null id means the upload failed: the local event keeps no remote id and the
            // dispatch stack is never told about the note.
            if (remoteId != null) {
                MainApp.getInstance().getIpDispatch().sendVoiceNote(address, remoteId);
                mEventDAO.setMediaRemoteId(context, mediaId, remoteId);
            } else {
                OLog.w(TAG, "Voice note upload failed: " + path);
            }
        }, "VoiceNoteUpload").start();
    }
}
