/*
 * Fetches dashboard statistics from the Profile/GetDashboard endpoint with an empty parameter map.
 * Only a successful result is handed to the database's saveStatistics; any other result is dropped
 * without notice.
 */
package com.ralritec.app.data.repository;

import com.ralritec.app.App;
import com.ralritec.core.models.ProfileDashboardStatistics;
import com.ralritec.core.room.AppDatabase;
import com.ralritec.core.web.ParamMap;

public class ProfileDashboardLoader {
    public static void loadDashboard() {
        App app = App.getInstance();

        app.getWebService().request(ProfileDashboardStatistics.class, "Profile/GetDashboard",
                ParamMap.create(),
                (result) -> {
                    // Returning here means saveStatistics is only reached with a successful
                    // result, and the caller gets no signal either way.
                    if(!result.isSuccessful()) {
                        return;
                    }

                    // Save statistics to database
                    AppDatabase.getInstance(App.getInstance(), App.getInstance().getDbProvider()).saveStatistics(result);
                }
        );
    }
}
