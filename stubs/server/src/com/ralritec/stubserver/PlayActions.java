// Server stand-in: code challenges (contests, opponents, rounds and results) of the stand-in backend. Not part of the app.
package com.ralritec.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import static com.ralritec.stubserver.StubServer.FAULT_BLOCKED;
import static com.ralritec.stubserver.StubServer.FAULT_NOT_FOUND;
import static com.ralritec.stubserver.StubServer.FAULT_WRONG_CREDENTIALS;

/**
 * Challenge/CreateContest, GetContest, GetContestFeed, PushContestResult, DeclineContest, ClearContestResults,
 * GetUnseenContestCount, FindPlayers, GetContestStats and Profile/TogglePlay. A contest is played by two accounts
 * over the same rounds (quizzes of its course from play.json); each side pushes its own answers, and what one side
 * pushed is what the other sees as its opponent's results.
 */
final class PlayActions {
    static final int NONE = 0;
    static final int WON = 1;
    static final int LOST = 2;
    static final int INVITED = 3;
    static final int STARTED = 4;
    static final int WAITING = 5;
    static final int DECLINED = 6;
    static final int DRAW = 8;
    private static final long EXPIRY_MILLIS = 7L * 24 * 60 * 60 * 1000;

    private PlayActions() {
    }

    static final class Data {
        final int rounds;
        final int winXp;
        /** Course id to the quizzes its contests are played with. */
        final Map<Integer, List<JsonObject>> quizzes = new HashMap<>();
        final Map<Integer, Contest> contests = new LinkedHashMap<>();
        /** Account id to course id to whether it takes challenges in that course (absent: the course's default). */
        final Map<Integer, Map<Integer, Boolean>> playToggles = new HashMap<>();
        final Random random = new Random();
        int nextContestId = 1;

        Data(JsonObject json) {
            rounds = json.get("rounds").getAsInt();
            winXp = json.get("winXp").getAsInt();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("challenges").entrySet()) {
                List<JsonObject> pool = new ArrayList<>();
                for (JsonElement quiz : entry.getValue().getAsJsonArray()) {
                    pool.add(quiz.getAsJsonObject());
                }
                quizzes.put(Integer.parseInt(entry.getKey()), pool);
            }
        }
    }

    static final class Round {
        int challengeId;
        boolean isCompleted;
        int earnedXp;
        Date completionDate;
    }

    static final class Contest {
        int id;
        int courseId;
        int challengerId;
        int opponentId;
        Date created;
        Date lastUpdate;
        boolean declined;
        final List<JsonObject> challenges = new ArrayList<>();
        final Map<Integer, List<Round>> results = new HashMap<>();
        /** Accounts that have not seen the contest's last change. */
        final Set<Integer> unseen = new HashSet<>();
        /** Accounts that cleared the finished contest from their list. */
        final Set<Integer> cleared = new HashSet<>();

        List<Round> results(int userId) {
            return results.computeIfAbsent(userId, k -> new ArrayList<>());
        }

        boolean has(int userId) {
            return userId == challengerId || userId == opponentId;
        }

        int other(int userId) {
            return userId == challengerId ? opponentId : challengerId;
        }

        int score(int userId) {
            int score = 0;
            for (Round round : results(userId)) {
                if (round.isCompleted) {
                    score++;
                }
            }
            return score;
        }

        boolean finished(int rounds) {
            return results(challengerId).size() >= rounds && results(opponentId).size() >= rounds;
        }

        /** The contest's state seen from one side, in the app's status codes. */
        int status(int userId, int rounds) {
            if (declined) {
                return DECLINED;
            }
            if (finished(rounds)) {
                int mine = score(userId);
                int theirs = score(other(userId));
                return mine > theirs ? WON : mine < theirs ? LOST : DRAW;
            }
            if (results(userId).size() >= rounds) {
                return WAITING;
            }
            if (userId == opponentId && results(userId).isEmpty()) {
                return INVITED;
            }
            return STARTED;
        }
    }

    static void register(StubServer server) {
        State state = server.getState();
        state.play = load(state.dataDir);

        server.action("Challenge/CreateContest", PlayActions::createContest);
        server.action("Challenge/GetContest", call -> {
            State.Account user = call.requireUser();
            Contest contest = contest(call, call.integer("id", 0));
            contest.unseen.remove(user.id);
            return contestResult(call.state, contest, user);
        });
        server.action("Challenge/GetContestFeed", PlayActions::getContestFeed);
        server.action("Challenge/PushContestResult", PlayActions::pushContestResult);
        server.action("Challenge/DeclineContest", call -> {
            State.Account user = call.requireUser();
            Contest contest = contest(call, call.integer("id", 0));
            Data data = call.state.play;
            if (!contest.finished(data.rounds)) {
                contest.declined = true;
                changed(contest, user.id);
            }
            return contestResult(call.state, contest, user);
        });
        server.action("Challenge/ClearContestResults", call -> {
            State.Account user = call.requireUser();
            Data data = call.state.play;
            for (Contest contest : data.contests.values()) {
                if (contest.has(user.id) && completed(contest.status(user.id, data.rounds))) {
                    contest.cleared.add(user.id);
                }
            }
            return null;
        });
        server.action("Challenge/GetUnseenContestCount", call -> {
            State.Account user = call.requireUser();
            int count = 0;
            for (Contest contest : call.state.play.contests.values()) {
                if (contest.has(user.id) && contest.unseen.contains(user.id) && !contest.cleared.contains(user.id)) {
                    count++;
                }
            }
            JsonObject result = new JsonObject();
            result.addProperty("count", count);
            return result;
        });
        server.action("Challenge/FindPlayers", PlayActions::findPlayers);
        server.action("Challenge/GetContestStats", PlayActions::getContestStats);
        server.action("Profile/TogglePlay", call -> {
            State.Account user = call.requireUser();
            int courseId = call.integer("courseId", 0);
            if (!call.state.courses.containsKey(courseId)) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            call.state.play.playToggles.computeIfAbsent(user.id, k -> new HashMap<>())
                    .put(courseId, call.bool("enable", true));
            return null;
        });
    }

    private static Data load(Path dataDir) {
        try {
            String text = new String(Files.readAllBytes(dataDir.resolve("play.json")), "UTF-8");
            return new Data(StubServer.GSON.fromJson(text, JsonObject.class));
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Whether the account takes challenges in the course: its own choice, else the course's play flag. */
    static boolean playsIn(State state, State.Account account, int courseId) {
        Map<Integer, Boolean> toggles = state.play.playToggles.get(account.id);
        if (toggles != null && toggles.containsKey(courseId)) {
            return toggles.get(courseId);
        }
        JsonObject course = state.courses.get(courseId);
        return course != null && course.has("isPlayEnabled") && course.get("isPlayEnabled").getAsBoolean();
    }

    /** The profile's challengeSkills: the courses the account takes challenges in, as CourseInfo shapes. */
    static JsonArray challengeSkills(State state, State.Account account) {
        JsonArray skills = new JsonArray();
        for (JsonObject course : state.courses.values()) {
            int courseId = course.get("id").getAsInt();
            if (playsIn(state, account, courseId)) {
                JsonObject skill = new JsonObject();
                for (String key : new String[]{"id", "name", "language", "languageName"}) {
                    skill.add(key, course.get(key));
                }
                skills.add(skill);
            }
        }
        return skills;
    }

    private static Object createContest(StubServer.Call call) {
        State state = call.state;
        Data data = state.play;
        State.Account user = call.requireUser();
        int courseId = call.integer("courseId", 0);
        List<JsonObject> pool = data.quizzes.get(courseId);
        if (pool == null || pool.size() < data.rounds) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        State.Account opponent;
        if (call.has("opponentId")) {
            opponent = state.accounts.get(call.integer("opponentId", 0));
            if (opponent == null || opponent.id == user.id) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            if (opponent.blockedUsers.contains(user.id) || user.blockedUsers.contains(opponent.id)
                    || !playsIn(state, opponent, courseId)) {
                throw StubServer.Fault.of(FAULT_WRONG_CREDENTIALS);
            }
        } else {
            List<State.Account> players = new ArrayList<>();
            for (State.Account other : state.accounts.values()) {
                if (other.id != user.id && !other.isBlocked && !other.blockedUsers.contains(user.id)
                        && !user.blockedUsers.contains(other.id) && playsIn(state, other, courseId)) {
                    players.add(other);
                }
            }
            if (players.isEmpty()) {
                throw StubServer.Fault.of(FAULT_NOT_FOUND);
            }
            opponent = players.get(data.random.nextInt(players.size()));
        }
        if (user.isBlocked) {
            throw StubServer.Fault.of(FAULT_BLOCKED);
        }
        Contest contest = new Contest();
        contest.id = data.nextContestId++;
        contest.courseId = courseId;
        contest.challengerId = user.id;
        contest.opponentId = opponent.id;
        contest.created = new Date();
        contest.lastUpdate = contest.created;
        List<JsonObject> shuffled = new ArrayList<>(pool);
        Collections.shuffle(shuffled, data.random);
        contest.challenges.addAll(shuffled.subList(0, data.rounds));
        contest.unseen.add(opponent.id);
        data.contests.put(contest.id, contest);
        return contestResult(state, contest, user);
    }

    private static Object pushContestResult(StubServer.Call call) {
        State state = call.state;
        Data data = state.play;
        State.Account user = call.requireUser();
        Contest contest = contest(call, call.integer("contestId", 0));
        int challengeId = call.integer("challengeId", 0);
        List<Round> mine = contest.results(user.id);
        if (contest.declined || mine.size() >= data.rounds
                || contest.challenges.get(mine.size()).get("id").getAsInt() != challengeId) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        Round round = new Round();
        round.challengeId = challengeId;
        round.isCompleted = call.bool("isCompleted", false);
        round.earnedXp = round.isCompleted ? State.QUIZ_XP : 0;
        round.completionDate = new Date();
        mine.add(round);
        if (round.earnedXp > 0) {
            state.addXp(user, round.earnedXp);
        }
        if (contest.finished(data.rounds)) {
            int winner = contest.status(contest.challengerId, data.rounds) == WON ? contest.challengerId
                    : contest.status(contest.opponentId, data.rounds) == WON ? contest.opponentId : 0;
            if (winner != 0) {
                state.addXp(state.accounts.get(winner), data.winXp);
            }
        }
        changed(contest, user.id);
        JsonObject result = contestResult(state, contest, user);
        result.add("result", roundJson(round));
        return result;
    }

    private static Object getContestFeed(StubServer.Call call) {
        State state = call.state;
        Data data = state.play;
        State.Account user = call.requireUser();
        List<Contest> mine = new ArrayList<>();
        for (Contest contest : data.contests.values()) {
            if (contest.has(user.id) && !contest.cleared.contains(user.id)) {
                mine.add(contest);
            }
        }
        mine.sort((a, b) -> b.lastUpdate.compareTo(a.lastUpdate));
        JsonArray feed = new JsonArray();
        for (Contest contest : mine) {
            feed.add(contestJson(state, contest, user));
        }
        JsonObject result = new JsonObject();
        result.add("feed", feed);
        return result;
    }

    private static Object findPlayers(StubServer.Call call) {
        State state = call.state;
        State.Account user = call.requireUser();
        int courseId = call.integer("courseId", 0);
        String name = call.str("name");
        if (name == null) {
            name = call.str("query");
        }
        String needle = name != null ? name.trim().toLowerCase() : "";
        int index = call.integer("index", 0);
        int count = call.integer("count", 20);
        JsonArray users = new JsonArray();
        int seen = 0;
        for (State.Account other : state.accounts.values()) {
            if (other.id == user.id || other.blockedUsers.contains(user.id) || user.blockedUsers.contains(other.id)
                    || (courseId > 0 && !playsIn(state, other, courseId))
                    || (!needle.isEmpty() && (other.name == null || !other.name.toLowerCase().contains(needle)))) {
                continue;
            }
            if (seen++ >= index && users.size() < count) {
                users.add(state.profileJson(other, user));
            }
        }
        JsonObject result = new JsonObject();
        result.add("users", users);
        return result;
    }

    private static Object getContestStats(StubServer.Call call) {
        State state = call.state;
        Data data = state.play;
        State.Account viewer = call.requireUser();
        State.Account account = AccountActions.target(call, "id");
        int courseId = call.integer("courseId", 0);
        int wins = 0;
        int loses = 0;
        int draws = 0;
        int totalWins = 0;
        int totalLoses = 0;
        for (Contest contest : data.contests.values()) {
            if (!contest.has(account.id) || !contest.finished(data.rounds)) {
                continue;
            }
            int status = contest.status(account.id, data.rounds);
            boolean againstViewer = viewer.id != account.id && contest.other(account.id) == viewer.id;
            boolean counted = (courseId == 0 || contest.courseId == courseId)
                    && (viewer.id == account.id || againstViewer);
            if (status == WON) {
                totalWins++;
                wins += counted ? 1 : 0;
            } else if (status == LOST) {
                totalLoses++;
                loses += counted ? 1 : 0;
            } else if (counted) {
                draws++;
            }
        }
        JsonObject stats = new JsonObject();
        stats.addProperty("courseId", courseId);
        stats.addProperty("wins", wins);
        stats.addProperty("loses", loses);
        stats.addProperty("draws", draws);
        stats.addProperty("totalWins", totalWins);
        stats.addProperty("totalLoses", totalLoses);
        JsonObject result = new JsonObject();
        result.add("stats", stats);
        return result;
    }

    private static Contest contest(StubServer.Call call, int id) {
        State.Account user = call.requireUser();
        Contest contest = call.state.play.contests.get(id);
        if (contest == null || !contest.has(user.id)) {
            throw StubServer.Fault.of(FAULT_NOT_FOUND);
        }
        return contest;
    }

    private static boolean completed(int status) {
        return status == WON || status == LOST || status == DRAW || status == DECLINED;
    }

    private static void changed(Contest contest, int byUserId) {
        contest.lastUpdate = new Date();
        contest.unseen.add(contest.other(byUserId));
        contest.cleared.remove(contest.other(byUserId));
    }

    private static JsonObject contestResult(State state, Contest contest, State.Account viewer) {
        JsonObject result = new JsonObject();
        result.add("contest", contestJson(state, contest, viewer));
        return result;
    }

    /** The Contest shape seen by one side: that side as the player, the other as the opponent. */
    private static JsonObject contestJson(State state, Contest contest, State.Account viewer) {
        JsonObject course = state.courses.get(contest.courseId);
        JsonObject json = new JsonObject();
        json.addProperty("id", contest.id);
        json.addProperty("userId", contest.challengerId);
        json.addProperty("courseId", contest.courseId);
        json.addProperty("name", course.get("name").getAsString());
        json.addProperty("lastUpdate", StubServer.DateAdapter.format(contest.lastUpdate));
        json.addProperty("expireDate", StubServer.DateAdapter.format(new Date(contest.created.getTime() + EXPIRY_MILLIS)));
        json.addProperty("isUpdated", contest.unseen.contains(viewer.id));
        json.add("player", playerJson(state, contest, viewer.id));
        json.add("opponent", playerJson(state, contest, contest.other(viewer.id)));
        JsonArray challenges = new JsonArray();
        for (JsonObject quiz : contest.challenges) {
            challenges.add(quiz.deepCopy());
        }
        json.add("challenges", challenges);
        return json;
    }

    private static JsonObject playerJson(State state, Contest contest, int userId) {
        Data data = state.play;
        JsonObject player = state.userJson(state.accounts.get(userId));
        player.remove("email");
        int status = contest.status(userId, data.rounds);
        player.addProperty("score", contest.score(userId));
        player.addProperty("status", status);
        player.addProperty("result", completed(status) ? status : NONE);
        player.addProperty("rewardXp", data.winXp);
        JsonArray results = new JsonArray();
        for (Round round : contest.results(userId)) {
            results.add(roundJson(round));
        }
        player.add("results", results);
        return player;
    }

    private static JsonObject roundJson(Round round) {
        JsonObject json = new JsonObject();
        json.addProperty("challengeId", round.challengeId);
        json.addProperty("attempt", 1);
        json.addProperty("completionDate", StubServer.DateAdapter.format(round.completionDate));
        json.addProperty("isCompleted", round.isCompleted);
        json.addProperty("earnedXp", round.earnedXp);
        return json;
    }
}
