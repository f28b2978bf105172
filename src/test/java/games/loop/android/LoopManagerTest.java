/*
 * Drives LoopManager against a local TrackerServer under Robolectric and checks what it sends,
 * what it stores in its SharedPreferences and what it tells Unity. setUp points the loop.tracker
 * property at a fresh server, so VolleyManager's rewriter sends each tracker URL there. It also
 * hooks a listener on the Volley queue that records each URL as it is queued. Tests start
 * LoopManager and then wait with awaitRequest or idleUntil, which keep idling the main looper so
 * Volley's responses and other posted callbacks run. drainStart waits instead for the
 * constructor's background work on AsyncTask's serial executor, and count reads the queued list,
 * so it can show that a request was never made.
 */
package games.loop.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.firebase.MessagingUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import example.tracker.TrackerServer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoopManagerTest
{
    private TrackerServer tracker;
    private Activity activity;
    private RequestQueue queue;
    /** The URL of each request LoopManager queues, seen before it leaves. */
    private final List<String> queued = new CopyOnWriteArrayList<String>();
    private final RequestQueue.RequestEventListener listener = new RequestQueue.RequestEventListener()
    {
        @Override
        public void onRequestEvent(Request<?> request, int event)
        {
            // Only REQUEST_QUEUED is kept, so each request is listed once, when the queue takes
            // it, whether or not it is answered yet.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.add(request.getUrl());
        }
    };

    @Before
    public void setUp() throws Exception
    {
        tracker = new TrackerServer();
        // rewriteUrl reads this property on each request rather than when the queue is made, so
        // this test's port applies even to a queue built earlier.
        System.setProperty("loop.tracker", tracker.url());
        // messages is static, so clearing it lets the assertions on its whole contents see only
        // this test's messages.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        // Without this package AdvertisingIdClient throws, and newuser carries an empty idfa, as
        // newPlayerIsRegisteredWithoutPlayServices checks.
        installPlayServices(activity);
        queue = VolleyManager.getInstance(activity).getRequestQueue();
        queue.addRequestEventListener(listener);
    }

    @After
    public void tearDown()
    {
        // The queue is held in VolleyManager's static field, so the listener is removed here or it
        // would stay on the queue after the test.
        queue.removeRequestEventListener(listener);
        tracker.stop();
    }

    /** Installs the Play services app, which the advertising id lookup needs. */
    static void installPlayServices(Activity activity)
    {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
    }

    /** Lets the main looper deliver Volley's and the token task's callbacks until done says so. */
    static void idleUntil(Callable<Boolean> done) throws Exception
    {
        // A twenty-second deadline turns a request that never arrives into a failure instead of a
        // hang.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call())
        {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Runs what has been posted to the main looper so far, where Volley delivers its
            // responses; the sleep gives the network and background threads time between rounds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits until the tracker has got count requests to path, and gives the last. */
    static String awaitRequest(final TrackerServer tracker, final String path, final int count) throws Exception
    {
        // A one-element array, because the anonymous Callable can only write through a final
        // reference.
        final String[] found = new String[1];
        idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                int n = 0;
                for (String request : tracker.requests)
                {
                    // Only the count-th match is kept: with count 2 and three matching requests,
                    // the second one is returned.
                    if (request.startsWith(path) && ++n == count) found[0] = request;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    /** Waits for the constructor's background start (the advertising id and GetLoopId) to end. */
    private static void drainStart() throws Exception
    {
        FutureTask<Void> after = new FutureTask<Void>(new Runnable()
        {
            @Override
            public void run()
            {}
        }, null);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so once this empty task is done,
        // every task queued before it is done too; the idle then runs what they posted.
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(String part)
    {
        int n = 0;
        // Counts at queue time, so a request that was never made shows as 0 at once, with no wait
        // for the tracker.
        for (String url : queued) if (url.contains(part)) n++;
        return n;
    }

    @Test
    public void newPlayerIsRegisteredAndUnityGetsTheTrackersId() throws Exception
    {
        new LoopManager(activity, "LoopManager", "G1", "");
        // Waiting for fcm.php rather than newuser means the newuser answer was handled first,
        // since the fcm request carries the id it gave.
        String fcm = awaitRequest(tracker, "/audience/fcm.php", 1);

        String newUser = tracker.requests.get(0);
        // The empty gameSig makes newuser the first request; idfa is the one id
        // AdvertisingIdClient caches, l=0 follows from isLimitAdTrackingEnabled being false, and
        // %2F is the encoded slash after the package name.
        assertTrue(newUser, newUser.startsWith("/audience/newuser.php?g=G1&"));
        assertTrue(newUser, newUser.contains("&idfa=" + AdvertisingIdClient.getAdvertisingIdInfo(activity).getId() + "&l=0&"));
        assertTrue(newUser, newUser.contains("&ua=" + activity.getPackageName() + "%2F"));
        SharedPreferences prefs = LoopManager.instance.sharedPreferences;
        String id = prefs.getString("id", "");
        assertFalse(id.isEmpty());
        // Exactly one message, carrying the id the tracker gave and LoopManager stored.
        assertEquals("[LoopManager.InitializeCallback(" + id + ")]", UnityPlayer.messages.toString());
        assertEquals(1, prefs.getInt("session", 0));
        assertFalse(prefs.getString("last_day", "").isEmpty());
        assertTrue(fcm, fcm.contains("&t=" + LoopManager.getFCMToken() + "&u=" + id + "&"));
    }

    @Test
    public void newPlayerIsRegisteredWithoutPlayServices() throws Exception
    {
        shadowOf(activity.getPackageManager()).removePackage("com.google.android.gms");
        new LoopManager(activity, "LoopManager", "G1", "");
        String newUser = awaitRequest(tracker, "/audience/newuser.php", 1);
        // With the package removed the advertising id lookup throws, so idfa is sent empty and
        // registration still goes on.
        assertTrue(newUser, newUser.contains("&idfa=&l=0&"));
        awaitRequest(tracker, "/audience/fcm.php", 1);
        assertEquals("[LoopManager.InitializeCallback(" + LoopManager.instance.loop_id + ")]", UnityPlayer.messages.toString());
    }

    @Test
    public void returningPlayerCountsSessionsAndStoresTheDay() throws Exception
    {
        // A gameSig is a stored id: no newuser, and a missing session counts as 1.
        new LoopManager(activity, "LoopManager", "G1", "sig-1");
        String first = awaitRequest(tracker, "/audience/newsession.php", 1);
        // A missing session count is read as 1 and raised to 2 for this start.
        assertTrue(first, first.contains("&u=sig-1&") && first.contains("&s=2&"));
        final SharedPreferences prefs = LoopManager.instance.sharedPreferences;
        // last_day comes from the tracker's answer, so wait until it is stored before reading it.
        idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return !prefs.getString("last_day", "").isEmpty();
            }
        });
        String day = prefs.getString("last_day", "");

        // A later start takes the id stored by the earlier one and sends the day it was given.
        new LoopManager(activity, "LoopManager", "G1", "");
        String later = awaitRequest(tracker, "/audience/newsession.php", 2);
        assertTrue(later, later.contains("&u=sig-1&") && later.contains("&s=3&") && later.contains("&d=" + day));
        assertEquals(3, prefs.getInt("session", 0));
        // drainStart lets the second start's InitializeCallback arrive; index 1 is the second
        // message since setUp cleared the list.
        drainStart();
        assertEquals("LoopManager.InitializeCallback(sig-1)", UnityPlayer.messages.get(1));
    }

    @Test
    public void pushTokenIsSentOnlyWhenItChanges() throws Exception
    {
        new LoopManager(activity, "LoopManager", "G1", "sig-1");
        awaitRequest(tracker, "/audience/fcm.php", 1);
        String token = LoopManager.getFCMToken();
        assertFalse(token.isEmpty());

        new LoopManager(activity, "LoopManager", "G1", "");
        drainStart();
        // After drainStart this proves the second start, with the same stored token, never queued
        // fcm.php.
        assertEquals(1, count("/fcm.php"));

        // A stored token that differs from the current one makes the next start send fcm.php
        // again.
        LoopManager.instance.sharedPreferences.edit().putString("fcm", "old-token").commit();
        new LoopManager(activity, "LoopManager", "G1", "");
        assertTrue(awaitRequest(tracker, "/audience/fcm.php", 2).contains("&t=" + token + "&u=sig-1&"));
        assertEquals(token, LoopManager.getFCMToken());
    }

    @Test
    public void adClickIsSentOnceIn5SecondsAndItsAnswerFillsTheCountry() throws Exception
    {
        final LoopManager manager = new LoopManager(activity, "LoopManager", "G1", "sig-1");
        drainStart();
        manager.SendAdClick("network", "placement");
        // The second click falls inside the 5-second window of the first and is never queued.
        manager.SendAdClick("network", "placement");
        assertEquals(1, count("/adclick.php"));
        assertTrue(awaitRequest(tracker, "/audience/adclick.php", 1).contains("&u=sig-1&t=network&p=placement&cc="));

        // Telephony gives no country here, so the tracker's two-letter answer becomes it.
        final String country = Locale.getDefault().getCountry();
        idleUntil(new Callable<Boolean>()
        {
            @Override
            public Boolean call()
            {
                return country.equals(manager.countryCode);
            }
        });
        // Zeroing shortLastClick puts the last click far in the past, so this click is sent, now
        // ending with the country held in countryCode.
        manager.shortLastClick = 0L;
        manager.SendAdClick("network", "placement");
        assertTrue(awaitRequest(tracker, "/audience/adclick.php", 2).endsWith("&cc=" + country));
    }
}
