package app.courses.common.events;

/**
 * Posted on the default EventBus when the signed-in user's profile data changed, so views built
 * from it (completeness, highlights) reload.
 */
public class ProfileRefreshEvent {
}
