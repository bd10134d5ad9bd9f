/*
 * Checks what a logged-in app does with presence, the periodic trigger timer and the alert list,
 * driving it through a LoggedInApp that holds the web page, the application and a fake server.
 * Each test calls the page's EmaPush methods or pushes messages. It then reads the server's
 * recorded requests and stored present users, the page's listener replies and Robolectric's record
 * of started, bound and stopped services. Timed behaviour is reached by moving the main looper's
 * clock forward with idleFor, while WebPage.until and await wait in real time for work done on
 * other threads.
 */
package net.melbetro.everapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import net.melbetro.plugin.emapush.OnlineMonitorService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {WebPage.RecordingWebView.class, WebPage.NoServiceWorkers.class})
public class PresenceAndAlertsTest {
    // Made fresh before each test and stopped after it, so server state, listeners and services do
    // not carry over between tests.
    LoggedInApp app;

    @Before
    public void start() throws Exception {
        app = new LoggedInApp();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void loginReportsPresenceStartsMonitorAndTimer() throws Exception {
        // Set before logging in so that the presence report sent on login can carry it.
        app.page.call("EmaPush", "setUserGroupsToken", WebPage.json("userGroupsToken", "groups-1"));
        String presence = app.page.listen("EmaPush", "presenceReportUpdated");
        String trigger = app.page.listen("EmaPush", "systemNotificationReceived");
        // The poll period is fetched after login, so the answer must be in place first; 130
        // seconds is expected to give the 2min interval.
        app.servers.pollPeriod = "{\"pollPeriod\": 130}";

        assertTrue(app.login().getBoolean("success"));

        JSONObject reported = app.servers.presentUsers.get(LoggedInApp.USER);
        assertEquals("+358401234567", reported.getString("phoneNumber"));
        assertEquals("groups-1", reported.getString("userGroupsToken"));
        assertFalse(reported.getString("fcmToken").isEmpty());
        assertTrue(app.page.reply(presence, 5000).getJSONObject("data").has("time"));
        // getNextStartedService consumes the record, so this checks the first service started
        // since the app began.
        Intent started = shadowOf(app.app).getNextStartedService();
        assertEquals(OnlineMonitorService.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(app.app).getBoundServiceConnections().size());

        // The trigger timer starts only once this request is answered; advancing the clock before
        // that would let periods pass with no timer running.
        WebPage.until(() -> app.servers.requests.contains("GET /api/ema/system-notifications/settings/poll-period"), 5000);
        // With n at 0 this waits for the very first trigger, letting 130-second periods pass until
        // it appears.
        JSONObject event = nextTrigger(trigger, 0, Duration.ofSeconds(130)).getJSONObject("data");
        assertEquals("periodic_trigger", event.getString("type"));
        assertEquals("2min", event.getString("interval"));
    }

    @Test
    public void pollPeriodAnswersSetTheTriggerInterval() throws Exception {
        String trigger = app.page.listen("EmaPush", "systemNotificationReceived");
        // Each pair is a server answer and the interval it should give: plain seconds (600 gives
        // 10min), seconds under a poll_period key (300 gives 5min), a short period (30 gives 2min)
        // and an unreadable answer that falls back to 15min.
        String[][] answers = {{"600", "10min"}, {"{\"poll_period\": 300}", "5min"}, {"30", "2min"}, {"soon", "15min"}};
        for (String[] answer : answers) {
            app.servers.pollPeriod = answer[0];
            // Cleared so that the wait below sees this round's poll-period request, not one left
            // from an earlier round.
            app.servers.requests.clear();
            app.login();
            WebPage.until(() -> app.servers.requests.contains("GET /api/ema/system-notifications/settings/poll-period"), 5000);
            // Replies pile up over the rounds, so the current count is the index of the next
            // trigger to wait for.
            JSONObject event = nextTrigger(trigger, app.page.replies(trigger).size(), Duration.ofMinutes(15));
            assertEquals(answer[0], answer[1], event.getJSONObject("data").getString("interval"));
            // Logging out ends the round so that the next login starts from a logged-out app and
            // fetches the poll period again.
            app.page.call("EmaPush", "setAuthenticationData", WebPage.json("isAuthenticated", false));
        }
    }

    @Test
    public void loginWithEmptyIdOrTokenIsRejected() throws Exception {
        JSONObject reply = app.page.call("EmaPush", "setAuthenticationData", WebPage.json("isAuthenticated", true,
                "userId", "", "apiToken", "api-token", "alertServerToken", "alert-token"));
        assertEquals("Conflicting data provided", reply.getJSONObject("error").getString("message"));
        // Gives any background report time to arrive before checking that none was stored.
        WebPage.idle(300);
        assertTrue(app.servers.presentUsers.isEmpty());
    }

    @Test
    public void logoutDeletesPresenceClearsAlertsAndStopsMonitor() throws Exception {
        String alerts = loginWithListedAlert();

        // An empty options object carries no authentication, which the app takes as a logout.
        assertTrue(app.page.call("EmaPush", "setAuthenticationData", WebPage.json()).getBoolean("success"));

        WebPage.until(() -> app.servers.presentUsers.isEmpty(), 5000);
        // The alert listener must get an update holding an empty list, not merely stop receiving
        // A1.
        app.page.await(alerts, r -> r.optJSONObject("data").toString().equals("{\"alerts\":[]}"), 5000);
        assertEquals(OnlineMonitorService.class.getName(), shadowOf(app.app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, shadowOf(app.app).getBoundServiceConnections().size());
    }

    @Test
    public void getAlertsFetchesTheListAfterOneSecond() throws Exception {
        app.servers.putAlert(LoggedInApp.alert("A1", "FIRE", 1, "AVAILABLE", 1000));
        app.login();
        String alerts = app.page.listen("EmaPush", "alertListUpdated");

        // Posted rather than called, because the answer is held back one second on the main
        // looper's clock and call would only wait in real time.
        String call = app.page.post("EmaPush", "getAlerts", null);
        WebPage.idle(300);
        // No reply after 300 ms of real time with the clock standing still shows that the fetch
        // waits for the one-second delay.
        assertTrue(app.page.replies(call).isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(app.page.reply(call, 2000).getBoolean("success"));
        JSONObject listed = app.page.reply(alerts, 5000).getJSONObject("data").getJSONArray("alerts").getJSONObject(0);
        assertEquals("A1", listed.getString("alarmID"));
        assertTrue(app.servers.requests.contains("GET /api/alerts"));
    }

    @Test
    public void updateAlertStateSendsTheStateAndListsTheAnswer() throws Exception {
        String alerts = loginWithListedAlert();

        assertTrue(app.page.call("EmaPush", "updateAlertState", WebPage.json("alertId", "A1", "newState", "STARTED")).getBoolean("success"));

        // The server's answer carries the new state with version 2, one above the listed version
        // 1, and the page must see that answer as the list.
        app.page.await(alerts, r -> r.toString().contains("\"state\":\"STARTED\"") && r.toString().contains("\"version\":2"), 5000);
        JSONObject rejected = app.page.call("EmaPush", "updateAlertState", WebPage.json("alertId", "A1", "newState", "DONE"));
        // DONE is refused here, and the error message names the state.
        assertEquals("Illegal state: DONE", rejected.getJSONObject("error").getString("message"));
    }

    @Test
    public void alertPushesAddUpdateAndRemoveAlerts() throws Exception {
        app.login();
        String alerts = app.page.listen("EmaPush", "alertListUpdated");

        app.alertArrives(LoggedInApp.alert("A1", "FIRE", 1, "AVAILABLE", 1000));
        app.page.await(alerts, r -> r.toString().contains("A1"), 5000);
        // The alert is fetched by its id and the push's timestamp, 1000 here.
        assertTrue(app.servers.requests.contains("GET /api/alerts/A1/timestamp/1000"));

        app.push("type", "AlertDelete", "alertId", "A1", "baseUrl", app.servers.url(), "version", "1", "timestamp", "1000");
        app.page.await(alerts, r -> !r.toString().contains("A1"), 5000);
    }

    @Test
    public void alertVersionsAndCompletionRules() throws Exception {
        app.login();
        String alerts = app.page.listen("EmaPush", "alertListUpdated");
        app.alertArrives(LoggedInApp.alert("A1", "FIRE", 2, "AVAILABLE", 1000));
        app.page.await(alerts, r -> r.toString().contains("A1"), 5000);

        // an older version leaves the listed one in place
        app.alertArrives(LoggedInApp.alert("A1", "FIRE", 1, "RESERVED", 1000));
        // The first reply listed version 2, so a second reply proves the older push was processed
        // before the last one is checked.
        WebPage.until(() -> app.page.replies(alerts).size() >= 2, 5000);
        assertTrue(last(app.page, alerts).toString().contains("AVAILABLE"));

        // COMPLETED removes it, and the completed alert is not added again while cached
        app.alertArrives(LoggedInApp.alert("A1", "FIRE", 3, "COMPLETED", 1000));
        app.page.await(alerts, r -> r.toString().contains("\"alerts\":[]"), 5000);
        int count = app.page.replies(alerts).size();
        app.alertArrives(LoggedInApp.alert("A1", "FIRE", 4, "AVAILABLE", 1000));
        // Four arrivals so far, each expected to fetch the same timestamp path; the fourth fetch
        // proves the version 4 push was processed, and the idle below leaves time for any list
        // update it might send.
        WebPage.until(() -> app.servers.requests.stream().filter(r -> r.equals("GET /api/alerts/A1/timestamp/1000")).count() == 4, 5000);
        WebPage.idle(500);
        // An unchanged reply count means version 4 was not added back while A1 is cached as
        // completed.
        assertEquals(count, app.page.replies(alerts).size());

        // incomplete or malformed fields are dropped
        app.servers.requests.clear();
        // A version that is not a number must stop the push before any fetch.
        app.push("type", "AlertUpdate", "alertId", "A1", "baseUrl", app.servers.url(), "version", "x", "timestamp", "1000");
        // The same holds for a push with no baseUrl, which leaves no server to fetch from.
        app.push("type", "AlertUpdate", "alertId", "A1", "version", "5", "timestamp", "1000");
        WebPage.idle(500);
        assertTrue(app.servers.requests.stream().noneMatch(r -> r.startsWith("GET /api/alerts/")));
    }

    /** Logs in with alert A1 on the server and lists it; returns the alertListUpdated listener. */
    String loginWithListedAlert() throws Exception {
        app.servers.putAlert(LoggedInApp.alert("A1", "FIRE", 1, "AVAILABLE", 1000));
        app.login();
        String alerts = app.page.listen("EmaPush", "alertListUpdated");
        // Posted because the list comes only after the one-second delay, which the next two lines
        // let pass, first in real time and then on the looper's clock.
        app.page.post("EmaPush", "getAlerts", null);
        WebPage.idle(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.page.await(alerts, r -> r.toString().contains("A1"), 5000);
        return alerts;
    }

    // Throws when no reply has come yet, so callers wait until at least one is there.
    static JSONObject last(WebPage page, String callbackId) {
        java.util.List<JSONObject> replies = page.replies(callbackId);
        return replies.get(replies.size() - 1);
    }

    @Test
    public void presenceRequestPushReportsPresenceAtMostEvery15Seconds() throws Exception {
        app.login();
        app.servers.requests.clear();

        // Requests were cleared after login, so the count below includes only PUTs caused by these
        // pushes.
        app.push("type", "PresenceRequest", "baseUrl", app.servers.url());
        WebPage.until(() -> app.servers.requests.contains("PUT /api/present-users/u1"), 5000);
        // The second request comes at once, well inside 15 seconds of the first, and must not
        // cause a second report.
        app.push("type", "PresenceRequest");
        WebPage.idle(500);
        assertEquals(1, app.servers.requests.stream().filter(r -> r.equals("PUT /api/present-users/u1")).count());
    }

    @Test
    public void refreshedTokenIsReportedWithPresence() throws Exception {
        app.login();
        String registration = app.page.listen("EmaPush", "registration");

        // The token callback is called directly on a new instance, without starting it as a
        // service.
        new net.melbetro.plugin.emapush.MessagingService().onNewToken("token-2");

        app.page.await(registration, r -> r.toString().contains("token-2"), 5000);
        // The new token must also go out in a fresh presence report for u1.
        WebPage.until(() -> "token-2".equals(app.servers.presentUsers.get("u1").optString("fcmToken")), 5000);
    }

    @Test
    public void pauseStopsTheTimerAndResumeRestartsIt() throws Exception {
        String trigger = app.page.listen("EmaPush", "systemNotificationReceived");
        app.servers.pollPeriod = "120";
        app.login();
        WebPage.until(() -> app.servers.requests.contains("GET /api/ema/system-notifications/settings/poll-period"), 5000);
        // Lets the timer start after the poll-period answer before pausing.
        WebPage.idle(500);

        // While paused, ten minutes of looper time, five 120-second periods, must bring no
        // trigger.
        app.page.controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        WebPage.idle(100);
        assertTrue(app.page.replies(trigger).isEmpty());

        app.page.controller.resume();
        nextTrigger(trigger, 0, Duration.ofMinutes(2));
    }

    /** Lets the timer's periods pass (the timer starts once the poll period is answered) until trigger number n comes. */
    JSONObject nextTrigger(String trigger, int n, Duration period) {
        // Each check advances the main looper's clock by one period, so the 5000 ms limit bounds
        // real time, not looper time.
        WebPage.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(period);
            return app.page.replies(trigger).size() > n;
        }, 5000);
        // n counts from 0, so passing the current reply count returns the next trigger to arrive.
        return app.page.replies(trigger).get(n);
    }
}
