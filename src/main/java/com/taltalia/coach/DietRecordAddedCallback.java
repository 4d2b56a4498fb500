package com.taltalia.coach;

/**
 * Delivers the added diet record together with the id the server gave it.
 */
public interface DietRecordAddedCallback {
    /**
     * id comes separately from record, since DietRecord has no id field of its own.
     */
    public void onDietRecordAdded(DietRecord record, int id);
    public void onError(ResultStatus status);
}
