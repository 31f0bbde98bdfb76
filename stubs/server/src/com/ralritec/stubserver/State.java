// Server stand-in: the in-memory state of the stand-in backend (accounts, sessions, tokens, course
// catalog from stubs/server/data, progress, follows, settings, notifications). Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Everything the stand-in knows. Callers hold the instance's lock (the server does so around
 * every request).
 */
public final class State {
    static final String[] SETTING_KEYS = {"pushProfile", "pushProduct", "pushMentions", "pushMessenger",
            "pushPostUpvotes", "pushPostReplies", "pushCodeUpvotes", "pushCodeComments", "pushCommentUpvotes",
            "pushCommentReplies", "pushLessonComments", "pushUserPostVotes", "pushUserPostComments",
            "pushChallengeInvite", "pushChallengeResult", "pushChallengeFactory", "feedUserPosts", "feedCourses",
            "feedLessons", "feedCodes", "feedLessonComments", "feedCodeComments", "feedPostQuestions",
            "feedPostAnswers", "feedAchievements", "feedChallenges"};
    static final int QUIZ_XP = 1;
    static final int FOLLOW_LIMIT = 1000;
    static final int NOTIFICATION_LEVEL_UP = 3;
    static final int NOTIFICATION_FOLLOWED = 4;

    private final SecureRandom random = new SecureRandom();

    final JsonArray levels;
    final Map<Integer, JsonObject> courses = new LinkedHashMap<>();
    final Map<Integer, JsonObject> modules = new HashMap<>();
    final Map<Integer, JsonObject> lessons = new HashMap<>();
    final Map<Integer, Integer> courseOfModule = new HashMap<>();
    final Map<Integer, Integer> moduleOfLesson = new HashMap<>();
    final Map<Integer, Integer> lessonOfQuiz = new HashMap<>();
    final JsonObject app;
    /** The code judge's problems and what each account solved, attempted and drafted. */
    final JudgeActions.Data judge;

    final Map<Integer, Account> accounts = new LinkedHashMap<>();
    final Map<String, Integer> accountsByEmail = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Progress> progress = new HashMap<>();
    final List<Notification> notifications = new ArrayList<>();
    final Map<String, Integer> deviceRequests = new HashMap<>();
    final List<JsonElement> trackingData = new ArrayList<>();
    final List<String> installReferrers = new ArrayList<>();
    final Set<String> passwordResets = new LinkedHashSet<>();

    /** Access tokens the sign-in providers (Facebook, Google) issued: token to {service, id, email, name}. */
    final Map<String, JsonObject> socialTokens = new HashMap<>();

    /** Stands in for a sign-in provider issuing an access token for one of its users. */
    public void issueSocialToken(String service, String token, String providerUserId, String email, String name) {
        JsonObject identity = new JsonObject();
        identity.addProperty("service", service);
        identity.addProperty("id", providerUserId);
        identity.addProperty("email", email);
        identity.addProperty("name", name);
        socialTokens.put(token, identity);
    }

    /** Whether a password reset mail went to the address. */
    public boolean hasPasswordReset(String email) {
        return email != null && passwordResets.contains(email.trim().toLowerCase(Locale.ROOT));
    }
    /** Reported client events (push clicks, ad and post impressions, feedback), in arrival order. */
    final List<JsonObject> events = new ArrayList<>();
    private int nextAccountId = 1;
    private int nextNotificationId = 1;
    int nextBackgroundItemId = 1;
    /** Company, school, authority, degree and position names offered by the searches. */
    final Map<String, List<String>> directories = new HashMap<>();
    final Path dataDir;
    /** Lesson comments, user lessons, collections and bookmarks (LearnExtrasActions). */
    LearnExtrasActions.Extras learnExtras;
    /** Playground codes and code comments by id, as PlaygroundActions keeps them. */
    final Map<Integer, JsonObject> codes = new LinkedHashMap<>();
    final Map<Integer, JsonObject> codeComments = new LinkedHashMap<>();
    /** Q&A questions and answers, and the reports filed on any item (DiscussionActions). */
    final DiscussionActions.Forum forum = new DiscussionActions.Forum();
    final FeedActions.Data feed = new FeedActions.Data();
    /** Messenger conversations and messages (MessengerActions). */
    public final MessengerActions.Data messenger = new MessengerActions.Data();
    /** Challenge contests, their quizzes and who takes challenges in which course (PlayActions). */
    PlayActions.Data play;
    /** Lessons written in the lesson factory (FactoryActions). */
    final FactoryActions.Data factory = new FactoryActions.Data();
    /** Job posts and who applied to them (JobsActions). */
    JobsActions.Data jobs;
    /** Paywall and ad configuration, redeemed purchase tokens and logged purchase histories (PremiumActions). */
    PremiumActions.Data premium;

    State(Path dataDir) {
        this.dataDir = dataDir;
        JsonObject catalog = read(dataDir.resolve("courses.json"));
        this.levels = catalog.getAsJsonArray("levels");
        for (JsonElement c : catalog.getAsJsonArray("courses")) {
            JsonObject course = c.getAsJsonObject();
            int courseId = course.get("id").getAsInt();
            courses.put(courseId, course);
            for (JsonElement m : course.getAsJsonArray("modules")) {
                JsonObject module = m.getAsJsonObject();
                int moduleId = module.get("id").getAsInt();
                modules.put(moduleId, module);
                courseOfModule.put(moduleId, courseId);
                for (JsonElement l : module.getAsJsonArray("lessons")) {
                    JsonObject lesson = l.getAsJsonObject();
                    int lessonId = lesson.get("id").getAsInt();
                    lessons.put(lessonId, lesson);
                    moduleOfLesson.put(lessonId, moduleId);
                    for (JsonElement q : lesson.getAsJsonArray("quizzes")) {
                        lessonOfQuiz.put(q.getAsJsonObject().get("id").getAsInt(), lessonId);
                    }
                }
            }
        }
        this.app = read(dataDir.resolve("app.json"));
        this.judge = new JudgeActions.Data(read(dataDir.resolve("judge.json")));
    }

    /** The JSON object of a data file. */
    static JsonObject read(Path file) {
        try {
            return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Server stand-in cannot read " + file, e);
        }
    }

    // Accounts and sessions

    public static final class Account {
        final int id;
        String name;
        String email;
        String salt;
        String passwordHash;
        String avatarUrl;
        /** The uploaded avatar image, served at avatarUrl. */
        byte[] avatarImage;
        String countryCode;
        String bio;
        int xp;
        int accessLevel = 1;
        boolean isPro;
        boolean isActivated = true;
        boolean isBlocked;
        final Date registerDateTime = new Date();
        final Set<Integer> courses = new LinkedHashSet<>();
        final Map<String, Boolean> settings = new LinkedHashMap<>();
        Integer learnGoal;
        final Set<Integer> following = new LinkedHashSet<>();
        final Set<Integer> blockedUsers = new LinkedHashSet<>();
        int profileVisits;
        /** Visitor id to the time of the last visit, latest last. */
        final Map<Integer, Date> visitors = new LinkedHashMap<>();
        /** Addresses the account sent an invitation mail to. */
        final Set<String> invitedEmails = new LinkedHashSet<>();
        /** Day ("yyyy-MM-dd") to section to seconds. */
        final TreeMap<String, Map<String, Integer>> trackedTimes = new TreeMap<>();
        final Map<String, Integer> dayGoals = new HashMap<>();
        /** Days ("yyyy-MM-dd") with learning activity. */
        final TreeSet<String> activeDays = new TreeSet<>();
        /** Day ("yyyy-MM-dd") to xp earned that day. */
        final Map<String, Integer> dailyXp = new HashMap<>();
        final Set<Integer> shownPopups = new LinkedHashSet<>();
        /** Poll id to the chosen choice id, and popup id to the action taken on it. */
        final Map<Integer, Integer> pollAnswers = new HashMap<>();
        final Map<Integer, Integer> popupActions = new HashMap<>();
        final Set<String> pushIds = new LinkedHashSet<>();
        Double latitude;
        Double longitude;
        final List<JsonObject> experiences = new ArrayList<>();
        final List<JsonObject> educations = new ArrayList<>();
        final List<JsonObject> certificates = new ArrayList<>();
        final List<JsonObject> connectedAccounts = new ArrayList<>();
        /** Skill shapes (id, name, iconUrl) in the order the account chose. */
        final List<JsonObject> skills = new ArrayList<>();
        /** Project shapes, each with "isHidden"; native ones also with their "codeId". */
        final List<JsonObject> projects = new ArrayList<>();

        Account(int id) {
            this.id = id;
            for (String key : SETTING_KEYS) {
                settings.put(key, true);
            }
        }

        public int getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }

        public int getXp() {
            return xp;
        }

        public Set<String> getInvitedEmails() {
            return invitedEmails;
        }

        public void setBlocked(boolean blocked) {
            isBlocked = blocked;
        }

        public void setActivated(boolean activated) {
            isActivated = activated;
        }

        public void setPro(boolean pro) {
            isPro = pro;
        }

        public Map<String, Map<String, Integer>> getTrackedTimes() {
            return trackedTimes;
        }

        public Map<Integer, Integer> getPollAnswers() {
            return pollAnswers;
        }

        public Map<Integer, Integer> getPopupActions() {
            return popupActions;
        }

        public List<JsonObject> getExperiences() {
            return experiences;
        }

        public List<JsonObject> getSkills() {
            return skills;
        }

        public List<JsonObject> getProjects() {
            return projects;
        }

        public List<JsonObject> getConnectedAccounts() {
            return connectedAccounts;
        }

        /** Push ids the account's devices registered. */
        public Set<String> getPushIds() {
            return pushIds;
        }

        public String getName() {
            return name;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getAvatarUrl() {
            return avatarUrl;
        }

        /** Push and feed settings by key (GetSettings, UpdateSettings). */
        public Map<String, Boolean> getSettings() {
            return settings;
        }
    }

    public static final class Session {
        final String id;
        final String clientId;
        int userId;
        final JsonObject device;
        final Date created = new Date();
        /** Courses and goal picked before signing in; Register carries them over. */
        final Set<Integer> courses = new LinkedHashSet<>();
        Integer learnGoal;
        final Set<Integer> shownPopups = new LinkedHashSet<>();

        Session(String id, String clientId, int userId, JsonObject device) {
            this.id = id;
            this.clientId = clientId;
            this.userId = userId;
            this.device = device;
        }

        public String getId() {
            return id;
        }

        public int getUserId() {
            return userId;
        }
    }

    static boolean isValidEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    /** The playground codes, by id, in the Code shape the app reads (plus the voters' votes). */
    public Map<Integer, JsonObject> getCodes() {
        return codes;
    }

    /** The comments on a playground code, in the LessonComment shape plus codeId and voters. */
    public List<JsonObject> getCodeComments(int codeId) {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject comment : codeComments.values()) {
            if (comment.get("codeId").getAsInt() == codeId) {
                found.add(comment);
            }
        }
        return found;
    }

    /** The user posts, oldest first, in the UserPost shape the app reads. */
    public List<JsonObject> getUserPosts() {
        List<JsonObject> posts = new ArrayList<>();
        for (FeedActions.UserPost post : feed.posts.values()) {
            posts.add(FeedActions.postJson(this, post, null));
        }
        return posts;
    }

    /** Ids of the judge problems the account solved, in the order first solved. */
    public List<Integer> getSolvedProblems(Account account) {
        return judge.solvedProblems(account.id);
    }

    /** Reports filed with ReportItem, oldest first: userId, itemType, itemId, reason and message. */
    public List<JsonObject> getReports() {
        return forum.reports;
    }

    /** Reported client events (push clicks, ad and post impressions, feedback). */
    public List<JsonObject> getEvents() {
        return events;
    }

    /** The experiment flows served to devices (app.json "flows"), for tests that serve others. */
    public JsonArray getFlows() {
        return app.getAsJsonArray("flows");
    }

    public Account findByEmail(String email) {
        Integer id = email != null ? accountsByEmail.get(email.trim().toLowerCase(Locale.ROOT)) : null;
        return id != null ? accounts.get(id) : null;
    }

    /**
     * The seed authors of a data file ("authors": name, email, xp), as accounts nobody can sign in
     * to, by name.
     */
    Map<String, Account> seedAuthors(JsonObject data) {
        Map<String, Account> authors = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("authors")) {
            JsonObject author = element.getAsJsonObject();
            Account account = createAccount(author.get("email").getAsString(), author.get("name").getAsString(), UUID.randomUUID().toString());
            account.xp = author.has("xp") ? author.get("xp").getAsInt() : 0;
            authors.put(author.get("name").getAsString(), account);
        }
        return authors;
    }

    /**
     * Creates an account; the password is the client's hash, stored salted and hashed again.
     */
    public Account createAccount(String email, String name, String clientPasswordHash) {
        Account account = new Account(nextAccountId++);
        account.email = email.trim();
        account.name = name.trim();
        setPassword(account, clientPasswordHash);
        accounts.put(account.id, account);
        accountsByEmail.put(account.email.toLowerCase(Locale.ROOT), account.id);
        return account;
    }

    void changeEmail(Account account, String email) {
        accountsByEmail.remove(account.email.toLowerCase(Locale.ROOT));
        account.email = email.trim();
        accountsByEmail.put(account.email.toLowerCase(Locale.ROOT), account.id);
    }

    void setPassword(Account account, String clientPasswordHash) {
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        account.salt = Base64.getEncoder().encodeToString(salt);
        account.passwordHash = hash(account.salt, clientPasswordHash);
    }

    public boolean checkPassword(Account account, String clientPasswordHash) {
        return clientPasswordHash != null && MessageDigest.isEqual(
                hash(account.salt, clientPasswordHash).getBytes(StandardCharsets.UTF_8),
                account.passwordHash.getBytes(StandardCharsets.UTF_8));
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Base64.getDecoder().decode(salt));
            return Base64.getEncoder().encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    Session newSession(String clientId, int userId, JsonObject device) {
        Session session = new Session(UUID.randomUUID().toString(), clientId, userId, device);
        sessions.put(session.id, session);
        return session;
    }

    /**
     * Moves what a signed-out session picked (courses, goal, shown popups, course progress) to
     * the session replacing it, or to that session's account. Signed-in sessions keep theirs on
     * the account already.
     */
    void carryOver(Session from, Session to) {
        if (from.userId != 0 || from == to) {
            return;
        }
        Account account = accounts.get(to.userId);
        if (account != null) {
            account.courses.addAll(from.courses);
            if (from.learnGoal != null) {
                account.learnGoal = from.learnGoal;
            }
            account.shownPopups.addAll(from.shownPopups);
        } else {
            to.courses.addAll(from.courses);
            to.learnGoal = from.learnGoal;
            to.shownPopups.addAll(from.shownPopups);
        }
        from.courses.clear();
        from.learnGoal = null;
        from.shownPopups.clear();
        String prefix = "s" + from.id + ":";
        String target = account != null ? "u" + account.id + ":" : "s" + to.id + ":";
        for (Map.Entry<String, Progress> entry : new ArrayList<>(progress.entrySet())) {
            if (entry.getKey().startsWith(prefix)) {
                progress.remove(entry.getKey());
                Progress moved = entry.getValue();
                if (progress.putIfAbsent(target + entry.getKey().substring(prefix.length()), moved) == null
                        && account != null && moved.xpEarned > 0) {
                    addXp(account, moved.xpEarned);
                    account.activeDays.add(day(new Date()));
                }
            }
        }
    }

    String newToken(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account.id);
        return token;
    }

    /**
     * Ends every session and token of the account, e.g. when it is blocked.
     */
    void dropCredentials(Account account) {
        sessions.values().removeIf(s -> s.userId == account.id);
        tokens.values().removeIf(id -> id == account.id);
    }

    // Levels and activity

    int levelFor(int xp) {
        int last = 1;
        for (JsonElement element : levels) {
            JsonObject level = element.getAsJsonObject();
            last = level.get("number").getAsInt();
            if (xp < level.get("maxXp").getAsInt()) {
                return last;
            }
        }
        return last;
    }

    static String day(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * Adds xp to the account, notifying it when that raises its level.
     */
    void addXp(Account account, int xp) {
        int before = levelFor(account.xp);
        account.xp += xp;
        account.dailyXp.merge(day(new Date()), xp, Integer::sum);
        int after = levelFor(account.xp);
        if (after > before) {
            notify(account.id, NOTIFICATION_LEVEL_UP, null, "Level up", "You reached level " + after + ".");
        }
    }

    /**
     * Consecutive active days ending today (or yesterday, when today has no activity yet).
     */
    int currentStreak(Account account) {
        long dayMs = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        String today = day(new Date(now));
        long cursor = account.activeDays.contains(today) ? now : now - dayMs;
        int streak = 0;
        while (account.activeDays.contains(day(new Date(cursor)))) {
            streak++;
            cursor -= dayMs;
        }
        return streak;
    }

    int maxStreak(Account account) {
        int best = 0;
        int run = 0;
        String previous = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (String day : account.activeDays) {
            try {
                run = previous != null && format.parse(day).getTime() - format.parse(previous).getTime() == 24L * 3600 * 1000 ? run + 1 : 1;
            } catch (ParseException e) {
                run = 1;
            }
            best = Math.max(best, run);
            previous = day;
        }
        return best;
    }

    // Course progress

    static final class QuizState {
        int quizId;
        float score;
        int attempt;
        int time;
        boolean isCompleted;
        Date progressDate;
    }

    static final class Progress {
        int xpEarned;
        int xpSpent;
        final Map<Integer, Map<Integer, QuizState>> lessons = new LinkedHashMap<>();
        final Map<Integer, Float> shortcutRatings = new LinkedHashMap<>();
    }

    Progress progress(String owner, int courseId) {
        return progress.computeIfAbsent(owner + ":" + courseId, k -> new Progress());
    }

    // Notifications

    static final class Notification {
        int id;
        int userId;
        int type;
        Integer actionUserId;
        String title;
        String message;
        Date date;
        boolean isSeen;
        boolean isClicked;
    }

    /** The account's notifications, oldest first, as {id, type, actionUserId, isSeen, isClicked}. */
    public List<JsonObject> getNotifications(Account account) {
        List<JsonObject> list = new ArrayList<>();
        for (Notification notification : notifications) {
            if (notification.userId == account.id) {
                JsonObject item = new JsonObject();
                item.addProperty("id", notification.id);
                item.addProperty("type", notification.type);
                item.addProperty("actionUserId", notification.actionUserId);
                item.addProperty("isSeen", notification.isSeen);
                item.addProperty("isClicked", notification.isClicked);
                list.add(item);
            }
        }
        return list;
    }

    void notify(int userId, int type, Integer actionUserId, String title, String message) {
        Notification notification = new Notification();
        notification.id = nextNotificationId++;
        notification.userId = userId;
        notification.type = type;
        notification.actionUserId = actionUserId;
        notification.title = title;
        notification.message = message;
        notification.date = new Date();
        notifications.add(notification);
    }

    // JSON views

    /**
     * The User shape the app reads.
     */
    JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("name", account.name);
        user.addProperty("email", account.email);
        if (account.avatarUrl != null) {
            user.addProperty("avatarUrl", account.avatarUrl);
        }
        user.addProperty("level", levelFor(account.xp));
        user.addProperty("xp", account.xp);
        user.addProperty("accessLevel", account.accessLevel);
        user.addProperty("isPro", account.isPro);
        user.addProperty("registerDateTime", StubServer.DateAdapter.format(account.registerDateTime));
        return user;
    }

    /**
     * The Profile shape: the user plus counts and the viewer's relation to it.
     */
    JsonObject profileJson(Account account, Account viewer) {
        JsonObject profile = userJson(account);
        if (viewer == null || viewer.id != account.id) {
            profile.remove("email");
        }
        int followers = 0;
        for (Account other : accounts.values()) {
            if (other.following.contains(account.id)) {
                followers++;
            }
        }
        profile.add("skills", LearnActions.skills(this, account));
        profile.add("challengeSkills", PlayActions.challengeSkills(this, account));
        profile.add("badges", ProfileActions.badges(this, account));
        profile.addProperty("isFollowing", viewer != null && viewer.following.contains(account.id));
        profile.addProperty("isBlocked", viewer != null && viewer.blockedUsers.contains(account.id));
        int posts = 0;
        for (FeedActions.UserPost post : feed.posts.values()) {
            if (post.userId == account.id) {
                posts++;
            }
        }
        // The account's codes the viewer may see: public ones, and every one to their owner.
        int codeCount = 0;
        for (JsonObject code : codes.values()) {
            if (code.get("userId").getAsInt() == account.id
                    && (code.get("isPublic").getAsBoolean() || (viewer != null && viewer.id == account.id))) {
                codeCount++;
            }
        }
        profile.addProperty("posts", posts);
        profile.addProperty("codes", codeCount);
        profile.addProperty("followers", followers);
        profile.addProperty("following", account.following.size());
        if (account.countryCode != null) {
            profile.addProperty("countryCode", account.countryCode);
        }
        return profile;
    }

    JsonArray copyOf(String appKey) {
        JsonElement element = app.get(appKey);
        return element != null ? element.getAsJsonArray().deepCopy() : new JsonArray();
    }
}
