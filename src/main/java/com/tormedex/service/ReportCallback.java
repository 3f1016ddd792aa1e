/*
 * A StatsReporter callback that stops the given service once a report has finished, whether it
 * succeeded or failed.
 */
package com.tormedex.service;

import android.app.Service;

import com.tormedex.utils.StatsReporter;

class ReportCallback implements StatsReporter.Callback {

    private Service service;

    ReportCallback(Service service) {
        this.service = service;
    }

    public void onReported() {
        service.stopSelf();
    }
}
