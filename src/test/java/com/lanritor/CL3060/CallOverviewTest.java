/*
 * Checks the overview screen: what a fresh launch shows and starts, and how call lists become
 * rows.
 */
package com.lanritor.CL3060;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowService;

import java.util.Arrays;

public class CallOverviewTest extends AppTestBase {

    @Test
    public void launchShowsEmptyOfflineOverviewAndServiceGoesForeground() {
        launch();
        assertEquals("Call overview", activity.getTitle().toString());
        assertEquals(View.VISIBLE, MainActivity1.emptyView.getVisibility());
        assertEquals(View.VISIBLE, MainActivity1.networkError.getVisibility());
        ShadowService shadow = shadowOf(service.get());
        Notification notification = shadow.getLastForegroundNotification();
        // The service is expected in the foreground under notification id 1.
        assertEquals(1, shadow.getLastForegroundNotificationId());
        assertEquals("CL3060 service", shadowOf(notification).getContentTitle().toString());
        assertEquals("Service started", shadowOf(notification).getContentText().toString());
        // get() fails the test if no faci.DataReceived broadcast was sent during launch; the one
        // found must be limited to the app's own package.
        Intent overview = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "faci.DataReceived".equals(intent.getAction())).findFirst().get();
        assertEquals(app.getPackageName(), overview.getPackage());
        // Adds a Kald straight to the adapter, testing row binding apart from list parsing.
        activity.kAdapter.addItem(0, new Kald(1, "Assistance", "Stue 3", "103", "", "Time 12:31", "8"));
        idle();
        assertEquals(Arrays.asList("Assistance|Stue 3|103|Time 12:31"), rows());
    }

    @Test
    public void callListBecomesSortedRowsAndEmptyListClearsThem() {
        launch();
        // The expected order is not the input order: the entry starting 3 first, then 1, then 0,
        // whose four fields show as Presence with no time.
        callList("1/Assistance/103 Stue 3/12:31/8,0/T2/101 Stue 1/7,3/Talekald/102 Stue 2/12:30/9");
        assertEquals(Arrays.asList("Talekald|Stue 2|102|Time 12:30", "Assistance|Stue 3|103|Time 12:31",
                "Presence|Stue 1|101|"), rows());
        assertEquals(View.GONE, MainActivity1.emptyView.getVisibility());
        assertEquals(View.GONE, MainActivity1.networkError.getVisibility());
        // An empty list clears KaldList and brings back the empty view.
        callList("");
        assertTrue(activity.KaldList.isEmpty());
        assertEquals(View.VISIBLE, MainActivity1.emptyView.getVisibility());
    }
}
