package app.courses.core.events;

/**
 * Posted on the default EventBus after the signed-in user's bio was saved, carrying the new text.
 */
public class BioChangedEvent {

    private final String bio;

    public BioChangedEvent(String bio) {
        this.bio = bio;
    }

    public String getBio() {
        return bio;
    }
}
