package app.courses.common.events;

import com.ralritec.core.models.Skill;

import java.util.List;

/**
 * Posted on the default EventBus after the signed-in user's skills were saved, carrying the list
 * that was sent.
 */
public class SkillsUpdateEvent {

    private final List<Skill> skills;

    public SkillsUpdateEvent(List<Skill> skills) {
        this.skills = skills;
    }

    public List<Skill> getSkills() {
        return skills;
    }
}
