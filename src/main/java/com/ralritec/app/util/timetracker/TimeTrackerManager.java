package com.ralritec.app.util.timetracker;

import android.os.Handler;

import com.ralritec.core.models.TrackedData;
import com.ralritec.core.models.TrackedServerTime;
import com.ralritec.core.models.TrackedTime;
import com.ralritec.core.models.TrackedTimeSection;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.room.AppExecutors;
import com.ralritec.core.web.GetTrackedTimesResult;
import com.ralritec.core.web.ParamMap;
import com.ralritec.core.web.ServiceResult;
import com.ralritec.core.web.WebService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Keeps per-day, per-section seconds in the local database. Uploads the pending part and merges it
 * with the server's goal history.
 */
public class TimeTrackerManager {
	private WebService webService;
	private AppExecutors executors;
	private AppDatabase database;
	private Handler handler;
	private boolean isSyncing;
	private boolean isFetchingGoalHistory;
	private long lastSyncMillis;
	private boolean isRetryScheduled;
	private SimpleDateFormat localDateFormat;
	private SimpleDateFormat utcDateFormat;
	private HashMap<String, Integer> pendingSeconds = new HashMap<>();

	public TimeTrackerManager(WebService webService, AppDatabase database, AppExecutors executors) {
		this.webService = webService;
		this.executors = executors;
		this.database = database;

		handler = new Handler();
	}

	/**
	 * Adds seconds to the local database for today
	 */
	private void recordSection(String section, int seconds) {
		// seconds is the day total and pendingSeconds the part not yet uploaded. Both grow by the
		// same amount.
		TrackedTimeSection sectionObj = database.getTrackedTimeDao()
				.findTrackedTimeSection(todayDate(), section);
		boolean isNew = false;
		if (sectionObj == null) {
			// The day row is created before the first section of that date is inserted.
			ensureDay(todayDate());

			isNew = true;
			sectionObj = new TrackedTimeSection();
			sectionObj.setDate(todayDate());
			sectionObj.setSection(section);
		}

		// Add seconds
		sectionObj.setSeconds(sectionObj.getSeconds() + seconds);
		// Add pending seconds
		sectionObj.setPendingSeconds(sectionObj.getPendingSeconds() + seconds);

		// Save
		if (isNew) {
			database.getTrackedTimeDao().insertTrackedTimeSection(sectionObj);
		} else {
			database.getTrackedTimeDao().updateTrackedTimeSection(sectionObj);
		}
	}

	/**
	 * Create a day entry if not yet existing
	 */
	private void ensureDay(String date) {
		if (database.getTrackedTimeDao().findTrackedTime(date) == null) {
			TrackedTime dayObj = new TrackedTime();
			dayObj.setDate(date);
			// The goal is copied when the day is created, so later goal changes leave existing
			// days unchanged.
			dayObj.setGoal(database.getTrackedTimeDao().findLatestGoal());

			database.getTrackedTimeDao().insertTrackedTime(dayObj);
		}
	}

	/**
	 * Builds server objects from locally stored items
	 */
	private List<TrackedServerTime> buildServerTimes(List<TrackedData> data) {
		// Only pendingSeconds is sent, never totals, and days with nothing pending are left out.
		// Sections a=0 and b=15 pending give times {b=15}.
		List<TrackedServerTime> syncDays = new ArrayList<>();
		for (TrackedData day : data) {
			TrackedServerTime syncDay = new TrackedServerTime();
			syncDay.setGoal(day.getGoal());
			// Stored local date strings are sent as UTC midnight of that date.
			syncDay.setDate(parseDate(day.getDate()));

			boolean addDay = false;
			HashMap<String, Integer> times = new HashMap<>();
			for (TrackedTimeSection section : day.getSections()) {
				// Only add to the sync if any seconds were added
				if (section.getPendingSeconds() > 0) {
					times.put(section.getSection(), section.getPendingSeconds());
					addDay = true;
				}
			}
			syncDay.setTimes(times);

			if (addDay) {
				syncDays.add(syncDay);
			}
		}

		return syncDays;
	}

	/**
	 * Returns the date the given number of days from now
	 */
	private Date dateDaysFromToday(int daysFromNow) {
		// Start with now
		Calendar calendar = Calendar.getInstance();

		// Add days
		if (daysFromNow != 0) {
			calendar.add(Calendar.DAY_OF_MONTH, daysFromNow);
		}

		return calendar.getTime();
	}

	private String formatDate(Date date) {
		// Create a new, local formatter if needed (using local timezone)
		if (localDateFormat == null) {
			localDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		}

		return localDateFormat.format(date);
	}

	private String todayDate() {
		return formatDate(Calendar.getInstance().getTime());
	}

	/**
	 * Batch writes seconds that were collected while the manager was syncing with the server
	 */
	private void flushPending() {
		if (pendingSeconds.isEmpty()) {
			// Ignore if nothing is pending
			return;
		}

		// Add items on disk thread
		executors.getDiskExecutor().execute(() -> {
			// Copy and remove queue
			HashMap<String, Integer> pendingSeconds = this.pendingSeconds;
			// The map is swapped rather than cleared, so the loop works on a snapshot.
			this.pendingSeconds = new HashMap<>();

			for (Map.Entry<String, Integer> entry : pendingSeconds.entrySet()) {
				recordSection(entry.getKey(), entry.getValue());
			}

			// Trigger an immediate upload
			executors.getNetworkExecutor().execute(() -> pushTrackedTimes());
		});
	}

	private void pushTrackedTimes() {
		// Ensure manager is not already doing something with the time entries or offline
		if (isFetchingGoalHistory || isSyncing || !webService.isNetworkAvailable()) {
			return;
		}

		// At most one upload per 30 s, with a single queued retry. If the last sync was at t=0 and
		// a call comes at t=12 s, the retry runs at t=42 s.
		if (lastSyncMillis + 30000 > System.currentTimeMillis()) {
			if (!isRetryScheduled) {
				// A successful sync was last done less than 30 seconds ago, queue another sync if
				// one isn't yet scheduled
				isRetryScheduled = true;
				handler.postDelayed(() -> {
					isRetryScheduled = false;
					pushTrackedTimes();
				}, 30000);
			}
			return;
		}

		// Indicate sync has started
		isSyncing = true;

		// Upload tracked seconds on disk thread
		executors.getDiskExecutor().execute(() -> {
			// Local data since 7 days ago
			List<TrackedData> trackedTimes = database.getTrackedTimeDao()
					.loadTrackedData(formatDate(dateDaysFromToday(-7)));

			List<TrackedServerTime> syncDays = buildServerTimes(trackedTimes);
			// isSyncing must be reset here, or trackSeconds would keep buffering in memory
			// indefinitely.
			if (syncDays.isEmpty()) {
				// Nothing to sync, clear sync status and return
				isSyncing = false;
				return;
			}

			// Upload tracked time on network thread
			executors.getNetworkExecutor().execute(() -> webService.request(ServiceResult.class, "Profile/AddTrackedTimes",
					ParamMap.create().add("trackedTimes", syncDays),
					syncTimesResult -> {
						if (syncTimesResult.isSuccessful()) {
							// The throttle is set only on success. Pending seconds are zeroed only
							// after the server accepted them.
							lastSyncMillis = System.currentTimeMillis();

							// Clear seconds on disk thread
							executors.getDiskExecutor().execute(() -> {
								// Clear seconds
								database.getTrackedTimeDao().resetPendingSeconds();
								// Clear sync status
								isSyncing = false;

								// Flush any pending data that hasn't been written yet
								flushPending();
							});
						} else {
							// Pending seconds stay on disk and go out with the next push.
							isSyncing = false;

							// Flush any pending data that hasn't been written yet
							flushPending();
						}
					}));
		});
	}

	private Date parseDate(String date) {
		// Create a new, utc formatter if needed
		if (utcDateFormat == null) {
			utcDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		try {
			// An unparsable date falls back to the current time.
			return utcDateFormat.parse(date);
		} catch (ParseException e) {
			// If the date cannot be parsed for some reason, use today instead
			return Calendar.getInstance().getTime();
		}
	}

	private String formatUtcDate(Date date) {
		// Create a new, utc formatter if needed
		if (utcDateFormat == null) {
			utcDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			utcDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		return utcDateFormat.format(date);
	}

	// PUBLIC METHODS

	/**
	 * Adds seconds for a given section
	 */
	public void trackSeconds(String section, int seconds) {
		// Zero and negative amounts are ignored.
		if (seconds <= 0) {
			return;
		}

		// While syncing, seconds are held in memory so clearPendingSeconds cannot zero seconds
		// that were never uploaded. flushPending writes them once the sync ends.
		if (isSyncing) {
			// Simply store the seconds for this section in memory
			int pending = pendingSeconds.containsKey(section) ? pendingSeconds.get(section) : 0;
			pendingSeconds.put(section, pending + seconds);
		} else {
			// Actually record the section
			executors.getDiskExecutor()
					.execute(() -> {
						recordSection(section, seconds);

						// Trigger an immediate upload
						executors.getNetworkExecutor().execute(() -> pushTrackedTimes());
					});
		}
	}

	/**
	 * Retrieves the goal time history, combines it with local stats and uploads the combined data
	 * (including pending info) upon retrieval
	 */
	public void fetchGoalHistory() {
		// One fetch at a time. The flag also blocks pushTrackedTimes until the merge is saved.
		if (isFetchingGoalHistory) {
			// This process is already busy
			return;
		}

		// Set sync status
		isFetchingGoalHistory = true;

		// Download stats from 7 days ago onwards
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// The server start is 7 days back in UTC, while the local query uses the device time zone.
		calendar.add(Calendar.DAY_OF_MONTH, -7);

		webService.request(GetTrackedTimesResult.class, "Profile/GetGoalHistory",
				ParamMap.create().add("start", calendar.getTime()),
				result -> {
					// A failed fetch only clears the flag and is not retried.
					if (!result.isSuccessful()) {
						// Clear status
						isFetchingGoalHistory = false;
						return;
					}

					// Save downloaded time totals to local storage by merging those with local stats
					executors.getDiskExecutor().execute(() -> {
						// Local data since 7 days ago
						List<TrackedData> localStats = database.getTrackedTimeDao()
								.loadTrackedData(formatDate(dateDaysFromToday(-7)));

						// Create new objects to avoid having to convert the default string date
						// formats into Date objects
						List<TrackedTime> timeObjsToSave = new ArrayList<>();
						List<TrackedTimeSection> sectionObjsToSave = new ArrayList<>();

						// Server total plus local pending becomes the new total, and pending is
						// kept so it is still uploaded. Server 120 with pending 30 gives seconds
						// 150 and pending 30.
						for (TrackedServerTime serverTime : result.getTimeStats()) {
							String currentDate = formatUtcDate(serverTime.getDate());

							// Add time object
							TrackedTime timeObj = new TrackedTime();
							timeObj.setDate(currentDate);
							timeObj.setGoal(serverTime.getGoal());
							timeObjsToSave.add(timeObj);

							// Get the local stats equivalent
							TrackedData localDay = null;
							for (TrackedData day : localStats) {
								if (day.getDate().equals(currentDate)) {
									localDay = day;
									break;
								}
							}

							// Go through it sections from the server response
							for (Map.Entry<String, Integer> section : serverTime.getTimes()
									.entrySet()) {
								TrackedTimeSection newTimeSection = new TrackedTimeSection();
								newTimeSection.setDate(currentDate);
								newTimeSection.setSection(section.getKey());
								newTimeSection.setSeconds(section.getValue());

								// Find the equivalent local section
								if (localDay != null) {
									// Matched local sections are removed, so the leftover loop
									// below only sees sections the server did not report.
									for (TrackedTimeSection localSection : localDay.getSections()) {
										if (localSection.getSection()
												.equals(newTimeSection.getSection())) {
											// Combine totals with pending seconds
											newTimeSection.setSeconds(
													newTimeSection.getSeconds() + localSection
															.getPendingSeconds());
											newTimeSection
													.setPendingSeconds(localSection.getPendingSeconds());

											// Remove from old data so it's not duplicated
											localDay.getSections().remove(localSection);
											// Found it, exit loop
											break;
										}
									}
								}

								// Add it to be saved
								sectionObjsToSave.add(newTimeSection);
							}

							// Add remaining pending seconds for this day, if any
							if (localDay != null) {
								for (TrackedTimeSection localSection : localDay.getSections()) {
									if (localSection.getPendingSeconds() > 0) {
										// For a section the server did not report, the total
										// becomes its pending seconds. Sections with nothing
										// pending are dropped.
										localSection.setSeconds(localSection.getPendingSeconds());
										sectionObjsToSave.add(localSection);
									}
								}
								// Remove from temp list
								localStats.remove(localDay);
							}
						}

						// Add remaining local days that server didn't supply
						for (TrackedData localDay : localStats) {
							// Add to be saved
							TrackedTime timeObj = new TrackedTime();
							// Days only stored locally keep their goal, and only sections with
							// pending seconds survive.
							timeObj.setDate(localDay.getDate());
							timeObj.setGoal(localDay.getGoal());
							timeObjsToSave.add(timeObj);

							for (TrackedTimeSection localSection : localDay.getSections()) {
								if (localSection.getPendingSeconds() > 0) {
									localSection.setSeconds(localSection.getPendingSeconds());
									sectionObjsToSave.add(localSection);
								}
							}
						}

						// Save everything
						database.getTrackedTimeDao().deleteAllTrackedTime();
						// deleteAll removes every row, so rows older than the 7-day window are not
						// kept.
						database.getTrackedTimeDao().insertTrackedTimes(timeObjsToSave);
						database.getTrackedTimeDao().insertTrackedTimeSections(sectionObjsToSave);

						// Upload data to server
						executors.getNetworkExecutor().execute(() -> {
							// Clear status
							isFetchingGoalHistory = false;
							// Start pending sync
							pushTrackedTimes();
						});
					});
				});
	}
}
