/*
 * Tests the two triggers of InitializationRefreshRunner and the results of runIfDue. The first
 * test releases the unique refresh work through the WorkManager test driver and waits for one
 * initialization at the host. It then broadcasts the idle alarm action and expects only a new
 * alarm set one day after the saved initialization time. The second test calls runIfDue directly
 * with expired tokens and gets SUCCESS, NOT_DUE, THROTTLED and SKIPPED in turn, while the host's
 * action count stays at one.
 */
package com.velnotra.switchpasspos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.velnotra.switchpasspos.network.HostSessionManager;
import com.velnotra.switchpasspos.update.AppUpdateStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** A9: the periodic worker and the idle alarm run InitializationRefreshRunner; its rules. */
@RunWith(RobolectricTestRunner.class)
public class InitializationRefreshTest {
    @Rule
    public HostRule rule = new HostRule("c0ffee0000000009");

    @Test
    public void periodicWorkerRefreshesWhenDueAndTheIdleAlarmWaitsADay() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        rule.registerDevice(HostRule.MARKET_HALL, "101");
        // The refresh work is already enqueued under this unique name; meeting all its constraints
        // lets that one run happen.
        UUID work = WorkManager.getInstance(context)
                .getWorkInfosForUniqueWork("host_initialization_refresh_24h").get().get(0).getId();
        WorkManagerTestInitHelper.getTestDriver(context).setAllConstraintsMet(work);
        HostRule.await(() -> rule.host.actions.size() == 1);
        // The single action has type 1, the same type that initialization records in the
        // onboarding test.
        assertEquals("1", rule.host.actions.get(0).getString("actionType"));
        long initializedAt = rule.lds.loadLastInitializationAtMs();
        assertTrue(initializedAt > 0);

        context.sendBroadcast(new Intent(context, IdleInitializationAlarmReceiver.class)
                .setAction("com.velnotra.ecru.IDLE_INITIALIZATION"));
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // 86_400_000 ms is 24 h, so the alarm is set for one day after the last initialization
        // instead of a refresh being sent now.
        HostRule.await(() -> shadowOf(alarms).peekNextScheduledAlarm() != null
                && shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs() == initializedAt + 86_400_000L);
        // The broadcast added no host action.
        assertEquals(1, rule.host.actions.size());
    }

    /** Expired token: one retry with a fresh token; then not due, cooldown, no terminal. */
    @Test
    public void runnerRetriesAnExpiredTokenOnceAndKeepsItsSchedule() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String terminalId = rule.registerDevice(HostRule.MARKET_HALL, "101");
        String oldToken = HostSessionManager.ensureSessionToken(rule.lds, terminalId, false).getToken();
        // All tokens issued so far are now refused, which sends the runner down its retry path.
        rule.host.expireTokens();
        // The host's update data now lists version 8.5.0 with one file, so a successful refresh
        // leaves an available update in AppUpdateStore.
        rule.host.data.getJSONObject("update").put("latestAppVersion", "8.5.0").put("files", new JSONArray()
                .put(new JSONObject().put("name", "switchpass-ecru-8.5.0.apk").put("size", 10)
                        .put("hash", "0123456789abcdef0123456789abcdef01234567")
                        .put("url", rule.host.baseUrl() + "files/switchpass-ecru-8.5.0.apk")));

        InitializationRefreshRunner.RefreshResult result = InitializationRefreshRunner.runIfDue(context, rule.lds, "test");
        assertEquals(InitializationRefreshRunner.RefreshResult.Type.SUCCESS, result.getType());
        // The expired token's request was refused (401), the retry's accepted.
        assertNotEquals(oldToken, rule.lds.loadHostSessionToken());
        // Two requests were made but only one action is counted, because the refused request added
        // none.
        assertEquals(1, rule.host.actions.size());
        assertTrue(AppUpdateStore.get(context).loadState().isAvailable());
        // Right after a success the runner reports NOT_DUE and sends nothing.
        assertEquals(InitializationRefreshRunner.RefreshResult.Type.NOT_DUE,
                InitializationRefreshRunner.runIfDue(context, rule.lds, "test").getType());

        // With the last initialization set 24 h back, the result is THROTTLED, the cooldown case.
        rule.lds.saveLastInitializationAtMs(System.currentTimeMillis() - 86_400_000L);
        assertEquals(InitializationRefreshRunner.RefreshResult.Type.THROTTLED,
                InitializationRefreshRunner.runIfDue(context, rule.lds, "test").getType());
        // An empty terminal id gives SKIPPED.
        rule.lds.saveTerminalId("");
        assertEquals(InitializationRefreshRunner.RefreshResult.Type.SKIPPED,
                InitializationRefreshRunner.runIfDue(context, rule.lds, "test").getType());
        // None of the last three calls reached the host.
        assertEquals(1, rule.host.actions.size());
    }
}
