/*
 * Analytics listener that also receives page start, stop and refresh events.
 */
package unnamed;

public interface PageTrackingListener extends AnalyticsTracker.Listener {

    void onStart();
    void onStop();
    void onRefresh();
}
