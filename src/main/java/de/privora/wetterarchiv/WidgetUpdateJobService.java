/*
 * Runs the widget refresh for the job scheduled by the provider on a separate thread, so the
 * callback returns at once; the job is finished even when the refresh throws.
 */
package de.privora.wetterarchiv;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Aktualisiert die Widgets im JobScheduler-Kontext auf einem eigenen Thread.
 */
public class WidgetUpdateJobService extends JobService {

	@Override
	public boolean onStartJob(JobParameters params) {
		new Thread(() -> {
			try {
				WeatherWidgetProvider.loadAndRender(getApplicationContext());
			} catch (Throwable ignored) {
				// Fehler nicht weiterwerfen, Job trotzdem beenden
			}
			jobFinished(params, false);
		}, "widget-update").start();
		// Returns true because work continues on the thread, which reports completion via
		// jobFinished without requesting a retry.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return true; // systemseitig neu planen
	}
}
