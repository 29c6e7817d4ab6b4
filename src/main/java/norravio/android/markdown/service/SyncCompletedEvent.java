/*
 * Empty marker object signalling that a sync run has finished; it carries no data.
 */
package norravio.android.markdown.service;

public class SyncCompletedEvent {

    public SyncCompletedEvent() {
    }
}
