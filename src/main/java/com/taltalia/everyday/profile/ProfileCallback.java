package com.taltalia.everyday.profile;

/**
 * Receives profile text, as a label and as a name.
 */
public interface ProfileCallback {
    void acceptLabel(String label);

    void acceptName(String name);
}
