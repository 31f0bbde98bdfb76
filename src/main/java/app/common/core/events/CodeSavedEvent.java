package app.common.core.events;

/**
 * Posted on the default EventBus after a code or project of the signed-in user was saved, so the
 * project lists and highlights reload.
 */
public class CodeSavedEvent {
}
