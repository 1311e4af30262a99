/*
 * Shows or hides a loading overlay. When shown, the view is raised above its siblings now and
 * again on the next message-queue pass. A null view is ignored.
 */
package com.velnotra.switchpasspos;

import android.view.View;

public final class HostRequestLoading {

    private HostRequestLoading() {
    }

    public static void setVisible(View loadingView, boolean visible) {
        if (loadingView == null) {
            return;
        }
        loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) {
            loadingView.bringToFront();
            loadingView.post(loadingView::bringToFront);
        }
        loadingView.invalidate();
    }
}
