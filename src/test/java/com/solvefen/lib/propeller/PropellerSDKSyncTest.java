/*
 * Tests the background syncs: match result submission with its retries and stored backlog,
 * challenge counts, tournament info with the end alarms it schedules, and user conditions with the
 * values they return. Each test changes the test server's data or failure settings before or after
 * initialize, then waits for the requests, storage or broadcasts that follow. The static helpers
 * find a scheduled alarm by the scheme-specific part of the data URI of the intent inside its
 * PendingIntent; the notification test uses them too.
 */
package com.solvefen.lib.propeller;

import static com.solvefen.lib.propeller.PropellerSDKLaunchTest.match;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Bundle;

import com.solvefen.example.GameNotificationReceiver;

import gameserver.GameServer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PropellerSDKSyncTest extends SdkTestBase {

    @Test
    public void aValidMatchResultIsPostedAndItsBacklogCleared() {
        initialize();
        // A result without a score is rejected with false.
        assertFalse("no score", PropellerSDK.instance().submitMatchResult(new HashMap<>(Map.of("tournamentID", "0", "matchID", "m1"))));
        assertTrue(PropellerSDK.instance().submitMatchResult(match("m1", 42)));

        await(() -> isEmpty(PropellerSDKStorage.loadLastMatchResultData(activity)));
        // The score is sent as a string form parameter: 42 becomes "42".
        GameServer.Request submit = requests("/games/example-game/matches/m1/submit_score").get(0);
        assertEquals("42", submit.params.get("score"));
        // A posted result clears the backlog and becomes the last online match result, which the
        // next launch reports.
        assertEquals("m1", PropellerSDKStorage.loadLastOnlineMatchResultData(activity).getString("matchID"));
    }

    @Test
    public void aMatchResultIsRetriedAfterTheDelayUpToTheLimit() {
        initialize();
        server.failRequests("/submit_score", 10);
        PropellerSDK.instance().submitMatchResult(match("m2", 7));

        // With 10 failures queued, the posting stops at 4 requests, and 1000 ms more adds none.
        await(() -> requests("/submit_score").size() == 4);
        runFor(1000);
        assertEquals("the first post and 3 retries", 4, requests("/submit_score").size());
        // A result that ran out of retries stays in the backlog for a later start.
        assertEquals("m2", PropellerSDKStorage.loadLastMatchResultData(activity).getString("matchID"));
    }

    @Test
    public void aMatchResultIsRetriedWhenTheRenewalOfItsTokenLosesTheConnection() {
        initialize();
        server.expireTokens();
        // Java's HTTP client sends a POST that got no answer once more by itself.
        server.dropRequests("/api/games/", 2);
        PropellerSDK.instance().submitMatchResult(match("m5", 3));

        // The result still gets through, so losing the connection while renewing the token leads
        // to a retry rather than a drop.
        await(() -> isEmpty(PropellerSDKStorage.loadLastMatchResultData(activity)));
    }

    @Test
    public void theBacklogIsResubmittedByTheNextStartAndClearedOnlyForItsOwnMatch() throws Exception {
        initialize();
        server.failRequests("/submit_score", 10);
        PropellerSDK.instance().submitMatchResult(match("m3", 9));
        await(() -> requests("/submit_score").size() == 1);
        // A newer match takes the backlog's place before the older one is answered.
        PropellerSDKStorage.storeLastMatchResultData(activity, PropellerSDKUtil.toBundle(match("m4", 1)));
        server.failRequests("/submit_score", 0);
        // The second request is the retry of m3, which now succeeds.
        await(() -> requests("/submit_score").size() == 2);
        runFor(500);
        // The stored backlog names m4, so m3's success must not clear it.
        assertEquals("m4", PropellerSDKStorage.loadLastMatchResultData(activity).getString("matchID"));

        nextRun();
        PropellerSDK.initialize(GAME_ID, GAME_SECRET);
        // The next start resubmits the backlog, which is m4, and clears it once m4 is posted.
        await(() -> requests("/matches/m4/submit_score").size() == 1);
        await(() -> isEmpty(PropellerSDKStorage.loadLastMatchResultData(activity)));
    }

    @Test
    public void challengeCountsAreSummed() {
        logInSocially("2002");
        PropellerSDK.instance().syncChallengeCounts();
        await(() -> !broadcasts("PropellerSDKChallengeCountChanged").isEmpty());
        // The count broadcast is the sum over the user's groups, 5 with this server data.
        assertEquals(5, broadcasts("PropellerSDKChallengeCountChanged").get(0).getIntExtra("count", -1));
    }

    @Test
    public void theNextTournamentToEndIsBroadcastAndItsAlarmsScheduled() throws Exception {
        // The second tournament ends on an afternoon, so that neither of its end alarms falls in quiet hours.
        Calendar afternoon = Calendar.getInstance();
        afternoon.add(Calendar.DAY_OF_YEAR, 30);
        afternoon.set(Calendar.HOUR_OF_DAY, 15);
        server.data().getJSONObject("games").getJSONObject(GAME_ID).getJSONArray("tournaments").getJSONObject(1)
              .put("endIn", (afternoon.getTimeInMillis() - System.currentTimeMillis()) / 1000);
        initialize();
        Bundle info = syncTournaments().getExtras();
        assertEquals("0", info.getString("id"));
        assertEquals("Weekend Cup", info.getString("name"));
        long now = System.currentTimeMillis() / 1000;
        // Tournament 0 ends two days out, 172800 seconds; the 5-second tolerance covers the time
        // between the server's computation and now.
        assertEquals(now + 172800, info.getLong("endDate"), 5);
        JSONArray cached = new JSONArray(PropellerSDKStorage.loadTournamentInfoData(activity));
        assertEquals("the test tournament is only for its user", 2, cached.length());

        Intent endAlarm = alarm("tournamentEnd.0");
        assertEquals(GameNotificationReceiver.class.getName(), endAlarm.getComponent().getClassName());
        assertEquals("The Weekend Cup is over. See how you ranked!", endAlarm.getStringExtra("text"));
        assertEquals("Propeller SDK", endAlarm.getStringExtra("title"));
        long endDate = cached.getJSONObject(0).getLong("endDate");
        // The end alarm fires at the end date after normalizeLocalNotificationTime, which here is
        // set to fall outside quiet hours.
        assertEquals(PropellerSDKUtil.normalizeLocalNotificationTime(endDate), triggerTime("tournamentEnd.0"));
        // Tournament 1 has no warning text, so the alarm uses the localized default.
        assertEquals("a default text for a missing one", LocalizedString.sharedInstance().localString(LocalizedStringEnum.LSE_Tournament_End_Warn),
                     alarm("tournamentEndWarn.1").getStringExtra("text"));
    }

    @Test
    public void testTournamentsWinOverLiveOnesForTheirUser() throws Exception {
        logInSocially("1001");
        // As once the cooldown of the first sync, made for the device user, has passed.
        PropellerSDKCooldownManager.instance().clear(PropellerSDKDynamicData.COOLDOWN_SYNC_TOURNAMENT_INFO.key());

        assertEquals("test-0", syncTournaments().getStringExtra("id"));
    }

    @Test
    public void tournamentsWithoutDatesAreNotBroadcastAndQuietHoursMoveAlarms() throws Exception {
        // A fixed UTC zone makes the local hours below the same wherever the test runs.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Calendar lateEvening = Calendar.getInstance();
        lateEvening.add(Calendar.DAY_OF_YEAR, 2);
        lateEvening.set(Calendar.HOUR_OF_DAY, 23);
        lateEvening.set(Calendar.MINUTE, 30);
        JSONArray tournaments = server.data().getJSONObject("games").getJSONObject(GAME_ID).getJSONArray("tournaments");
        // Tournament 0 loses its end date and is not broadcast, leaving tournament 1.
        tournaments.getJSONObject(0).remove("endIn");
        tournaments.getJSONObject(1).put("endIn", (lateEvening.getTimeInMillis() - System.currentTimeMillis()) / 1000);
        initialize();

        assertEquals("1", syncTournaments().getStringExtra("id"));
        Calendar nextMorning = (Calendar) lateEvening.clone();
        nextMorning.add(Calendar.DAY_OF_YEAR, 1);
        nextMorning.set(Calendar.HOUR_OF_DAY, 9);
        nextMorning.set(Calendar.MINUTE, 0);
        nextMorning.set(Calendar.SECOND, 0);
        nextMorning.set(Calendar.MILLISECOND, 0);
        // An end at 23:30 falls in quiet hours, so the alarm moves to 09:00 the next morning:
        // 23:30 on day D+2 becomes 09:00 on day D+3.
        assertEquals(nextMorning.getTimeInMillis(), triggerTime("tournamentEnd.1"));
    }

    private static ShadowAlarmManager.ScheduledAlarm scheduled(String id) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getData().getSchemeSpecificPart().equals(id)) {
                return alarm;
            }
        }

        // Fails the test when no alarm with that id is scheduled.
        throw new AssertionError("No alarm " + id);
    }

    static Intent alarm(String id) {
        return shadowOf(scheduled(id).operation).getSavedIntent();
    }

    static long triggerTime(String id) {
        return scheduled(id).getTriggerAtMs();
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.ALARM_SERVICE);
    }

    @Test
    public void conditionsAndAutomaticOnesArePostedAndTheGameDataBroadcast() throws Exception {
        initialize();
        // Conditions go to the SDK as a JSON string; setUserConditions returns true when it takes
        // them.
        assertTrue(PropellerSDK.instance().setUserConditions("{\"level\":\"10\"}"));
        assertTrue(PropellerSDK.instance().syncUserValues());
        // One sync gives two broadcasts: the cached values first, then the server's answer.
        await(() -> broadcasts("PropellerSDKUserValues").size() == 2);

        List<GameServer.Request> posted = requests("/users/" + PropellerSDKStorage.loadUserDetails(activity).getString("id") + "/dynamics");
        JSONObject body = new JSONObject(posted.get(posted.size() - 1).body);
        assertEquals("10", body.getJSONObject("userConditions").getString("level"));
        // The automatic conditions the SDK adds report the OS type "Android".
        assertEquals("Android", body.getJSONObject("userConditionsAutos").getString("osType"));
        assertTrue("cached values first", broadcasts("PropellerSDKUserValues").get(0).getExtras() == null
                   || !broadcasts("PropellerSDKUserValues").get(0).hasExtra("difficulty"));
        Intent values = broadcasts("PropellerSDKUserValues").get(1);
        assertEquals("hard", values.getStringExtra("difficulty"));
        assertEquals("Welcome, Android player!", values.getStringExtra("welcome"));
    }

    @Test
    public void storedConditionsWithoutAVersionAreReplacedByTheAutomaticOnes() throws Exception {
        initialize();
        // Stored conditions with no version field are replaced on the next sync.
        PropellerSDKStorage.storeUserConditions(activity, PropellerSDKUtil.toBundle(new HashMap<>(Map.of("userConditions", Map.of("level", "10")))));
        PropellerSDK.instance().syncUserValues();
        await(() -> broadcasts("PropellerSDKUserValues").size() == 2);

        List<GameServer.Request> posted = requests("/dynamics");
        JSONObject body = new JSONObject(posted.get(posted.size() - 1).body);
        assertFalse(body.has("userConditions"));
        // The body then carries version "1.1" and no userConditions, and the server answers with
        // difficulty "normal" instead of the "hard" that level 10 gets.
        assertEquals("1.1", body.getString("version"));
        assertEquals("normal", broadcasts("PropellerSDKUserValues").get(1).getStringExtra("difficulty"));
    }
}
