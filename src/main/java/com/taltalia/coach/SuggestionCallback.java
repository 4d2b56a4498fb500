package com.taltalia.coach;

/**
 * Delivers a Suggestion on success, otherwise a ResultStatus through onError.
 */
public interface SuggestionCallback {
    public void onSuggestionAdded(Suggestion result);
    public void onError(ResultStatus status);
}
