package app.courses.common.events;

/**
 * Posted on the default EventBus after the signed-in user's background (certificates, education or
 * work experience) was added, changed or removed.
 */
public class CertificateChangedEvent {
}
