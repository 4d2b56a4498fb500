package com.taltalia.everyday.profile;

/**
 * Receives the scale protocol's log: each frame sent, and each reply with what was read from it.
 */
public interface ProfileCallback {
    void onFrameSent(String log);

    void onReplyRead(String log);
}
