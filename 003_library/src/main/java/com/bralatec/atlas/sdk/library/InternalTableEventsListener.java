/*
 * Notifies a table of added, updated and removed records, and of its own removal.
 */
package com.bralatec.atlas.sdk.library;

interface InternalTableEventsListener {
    void onAddRecord(TableRecordEntity record);
    void onUpdateRecord(TableRecordEntity beforeRecord, TableRecordEntity afterRecord);
    void onRemoveRecord(Key key);
    void onRemove();
}
