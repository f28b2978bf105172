/*
 * Registers the install with a tracking server, counts sessions, and reports ad clicks and the
 * push token. The constructor takes the Unity activity, stores the Unity game object name and game
 * code, and builds URL-encoded user agent and OS strings. It then reads the advertising id on a
 * background thread and calls GetLoopId. GetLoopId either asks for a new user id or, when one is
 * saved, raises and reports the session count; on success both paths send InitializeCallback to
 * Unity and call GetFCMToken, which reports the push token only when it changed. State persists in
 * the "loopgames" preferences under the keys id, session, last_day and fcm.
 */
package games.loop.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.unity3d.player.UnityPlayer;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class LoopManager
{
    /**
     * Set by each constructor call; static getFCMToken dereferences it, so a LoopManager must be
     * constructed first.
     */
    public static LoopManager instance;
	AppEventsLogger logger;
	
	String loopGameObject;
	String gameCode = "";
	
	RequestQueue queue;
    public SharedPreferences sharedPreferences;
	
	String loop_id = "";
	String idfa = "";
	String userAgent = "";
    String appVersion = "";
	/**
	 * Limit-ad-tracking flag, sent as l=1 or l=0.
	 */
	boolean isLAT = false;
    String osVersion = "";
    String countryCode = "";

    /**
     * Seconds since the epoch of the last ad click that passed each throttle in SendAdClick.
     */
    Long shortLastClick = 0L;
    Long longLastClick = 0L;
    /**
     * 1 for a new user, otherwise the saved count plus one.
     */
    int session = 0;

    Activity activity;

	/**
	 * A non-empty gameSig is saved as the id, so GetLoopId takes the returning-user path with that
	 * id and skips the new-user request.
	 */
	public LoopManager(final Activity localActivity, String loopGameObject, String gameCode, String gameSig)
	{
        instance = this;

        queue = VolleyManager.getInstance(localActivity).getRequestQueue();
        sharedPreferences = localActivity.getSharedPreferences("loopgames", Context.MODE_PRIVATE);

        this.loopGameObject = loopGameObject;
        this.gameCode = gameCode;
        this.activity = localActivity;

        if (gameSig != null && !gameSig.isEmpty())
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("id", gameSig);
            editor.commit();
        }

        // Network country ISO code, upper-cased so "us" becomes "US"; it stays null when the
        // lookup gives none.
        countryCode = GetCountryCode();
        if (countryCode != null)
        {
            countryCode = countryCode.toUpperCase();
        }

        // Becomes, before encoding, a string like "com.example.game/1.2 (Android 9; en_US; MODEL;
        // Build/ID)".
        userAgent = localActivity.getPackageName();
        try
        {
            // If the package is not found, appVersion stays empty and no "/version" part is added.
            appVersion = localActivity.getPackageManager().getPackageInfo(localActivity.getPackageName(), 0).versionName;
            userAgent += "/" + appVersion;
        }
        catch(PackageManager.NameNotFoundException e)
        {}
        userAgent += " (Android " + os_version() + "; "+ locale() + "; " + device() + "; " + build() + ")";

        try
        {
            // The user agent is appended raw to query strings, so it is encoded once here; spaces
            // become "+" and "/" becomes "%2F".
            userAgent = URLEncoder.encode(userAgent, "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {}

        try
        {
            osVersion = URLEncoder.encode(os_version(), "UTF-8");
        }
        catch(UnsupportedEncodingException e)
        {}

        // The advertising id lookup blocks, so it runs off the main thread. GetLoopId runs only
        // after it, so idfa is present in the newuser URL. If the lookup throws, GetLoopId still
        // runs, with an empty idfa.
        AsyncTask.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(localActivity);
                    idfa = adInfo != null ? adInfo.getId() : "";
                    isLAT = adInfo.isLimitAdTrackingEnabled();
                }
                catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e)
                {}

                GetLoopId();
            }
        });
	}
	
    /**
     * Chooses between the new-user and returning-user request by whether an id is saved in
     * preferences.
     */
    public void GetLoopId()
    {
        loop_id = sharedPreferences.getString("id", "");
        if (loop_id.isEmpty())
        {
            // Written to preferences only if the server's reply includes a day.
            session = 1;
            String url = "https://tracker.example/audience/newuser.php?g=" + gameCode + "&v=" + appVersion + "&os=" + osVersion + "&idfa=" + idfa + "&l=" + (isLAT ? "1" : "0") + "&ua=" + userAgent;
            if (countryCode != null) url += "&cc=" + countryCode;
            final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    JSONObject j = null;
                    try
                    {
                        j = new JSONObject(response);
                    }
                    catch (JSONException e)
                    {}

                    // If the reply is not JSON or has no id, nothing is saved and Unity gets no
                    // callback, so the next call asks for a new user again.
                    if (j != null && j.has("id"))
                    {
                        try
                        {
                            loop_id = j.getString("id");
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("id", loop_id);
                            editor.commit();

                            // Send the message so Unity knows initialization was successful
                            UnityPlayer.UnitySendMessage(loopGameObject, "InitializeCallback", loop_id);

                            // Register for push notifications
                            GetFCMToken();

                            // Save the day we get from the server
                            if (j.has("day"))
                            {
                                // The same editor is reused after its first commit; this second
                                // commit writes the day and the session count.
                                String day = j.getString("day");
                                editor.putString("last_day", day);
                                editor.putInt("session", session);
                                editor.commit();
                            }
                        }
                        catch (JSONException e)
                        {}
                    }
                }
            },
            new Response.ErrorListener()
            {
                // Errors are ignored; the saved id stays empty, so a later GetLoopId call retries
                // as a new user.
                @Override
                public void onErrorResponse(VolleyError error)
                {}
            });

            // Longer timeout and more retries than the default
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 4, 1));

            // With a backoff multiplier of 1 Volley doubles the timeout after each failed try, so
            // the five attempts allow 10, 20, 40, 80 and 160 seconds.
            queue.add(stringRequest);
        }
        else
        {
            // The saved count defaults to 1 before the increment: a saved 3 is sent as s=4, and an
            // id that came from gameSig with no saved count starts at 2.
            session = sharedPreferences.getInt("session", 1); session++;
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("session", session);
            editor.commit();
            // The day string last sent by the server, empty if none is saved; it is sent back as
            // d.
            String lastDay = sharedPreferences.getString("last_day", "");
            String url = "https://tracker.example/audience/newsession.php?&g=" + gameCode + "&u=" + loop_id + "&v=" + appVersion + "&s=" + session + "&tz=" + getTimeZone() + "&d=" + lastDay;
            if (countryCode != null) url += "&cc=" + countryCode;
            final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
            {
                @Override
                public void onResponse(String response)
                {
                    JSONObject j = null;
                    try
                    {
                        j = new JSONObject(response);
                    }
                    catch (JSONException e)
                    {}

                    if (j != null && j.has("day"))
                    {
                        try
                        {
                            String day = j.getString("day");
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString("last_day", day);
                            editor.commit();
                        }
                        catch (JSONException e)
                        {}

                        // Fills the country from the server only when the device gave none; the
                        // value is kept in memory, not saved.
                        if (countryCode == null && j.has("cc"))
                        {
                            try
                            {
                                countryCode = j.getString("cc");
                            }
                            catch (JSONException e)
                            {}
                        }
                    }
                }
            },
            new Response.ErrorListener()
            {
                @Override
                public void onErrorResponse(VolleyError error)
                {}
            });

            // Unlike the new-user path, the callback and the token lookup here do not wait for the
            // server's reply.
            queue.add(stringRequest);

            // Send the message so Unity knows initialization was successful
            UnityPlayer.UnitySendMessage(loopGameObject, "InitializeCallback", loop_id);

            // Get the FCM token, and register it if necessary
            GetFCMToken();
        }
    }

    /**
     * Fetches the Firebase token asynchronously and reports it only when it differs from the saved
     * one. The token is saved before the request is sent, so a later call with the same token
     * sends nothing, whatever the request's outcome.
     */
    void GetFCMToken()
    {
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>()
        {
            @Override
            public void onComplete(Task<InstanceIdResult> task)
            {
                if (!task.isSuccessful()) return;

                String fcm = null;
                try
                {
                    // A null result from the task surfaces as a NullPointerException, which is
                    // caught, leaving fcm null.
                    fcm = task.getResult().getToken();
                }
                catch (NullPointerException e)
                {}
                if (fcm == null) return;

                String savedFcm = sharedPreferences.getString("fcm", "");
                if (savedFcm.isEmpty() || !fcm.equals(savedFcm))
                {
                    // Save the new token
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("fcm", fcm);
                    editor.commit();

                    String url = "https://tracker.example/audience/fcm.php?&g=" + gameCode + "&t=" + fcm + "&u=" + loop_id + "&l=" + getLanguage() + "&tz=" + getTimeZone();
                    final StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {}
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error)
                        {}
                    });

                    queue.add(stringRequest);
                }
            }
        });
    }

    /**
     * Returns the saved token, or an empty string until one has been saved.
     */
    public static String getFCMToken()
    {
        return instance.sharedPreferences.getString("fcm", "");
    }

	/**
	 * The throttle works in whole seconds: a click sent at second 100 blocks clicks at 101 to 104,
	 * and the next one passes at 105. The timestamp is updated before the queue check.
	 */
	public void SendAdClick(String network, String placement)
	{
	    // Send at most one ad click every 5 seconds
        if (System.currentTimeMillis() / 1000 - shortLastClick < 5) return;
        shortLastClick = System.currentTimeMillis() / 1000;

        if (queue == null) return;
		
		String url = "https://tracker.example/audience/adclick.php?g=" + gameCode + "&v=" + appVersion + "&os=" + osVersion + "&idfa=" + idfa + "&l=" + (isLAT ? "1" : "0") + "&ua=" + userAgent + "&u=" + loop_id + "&t=" + network + "&p=" + placement;
        if (countryCode != null) url += "&cc=" + countryCode;
		StringRequest stringRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>()
		{
			@Override
			public void onResponse(String response)
			{
				// A reply of exactly two characters is taken as a country code, but only when none
				// is known, and it is kept in memory only.
				if (countryCode == null || countryCode.isEmpty())
                {
                    // We didn't have a valid country so save the response
                    if (response.length() == 2)
                    {
                        countryCode = response;
                    }
                }
			}
		},
		new Response.ErrorListener()
		{
			@Override
			public void onErrorResponse(VolleyError error)
			{}
		});

        queue.add(stringRequest);

        // Longer 30 second interval
        if (System.currentTimeMillis() / 1000 - longLastClick < 30) return;
        longLastClick = System.currentTimeMillis() / 1000;
	}

    /**
     * Returns null when there is no telephony service or any exception is thrown; it reads from
     * UnityPlayer.currentActivity rather than the constructor's activity.
     */
    String GetCountryCode()
    {
        String code = null;
        try
        {
            TelephonyManager tm = (TelephonyManager)UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return null;
            code = tm.getNetworkCountryIso();
        }
        catch(Exception e)
        {}
        return code;
    }

    String os_version()
    {
        return Build.VERSION.RELEASE;
    }

    /**
     * Formatted like "en_US".
     */
    String locale()
    {
        return Locale.getDefault().toString();
    }

    public static String getLocale()
    {
        return Locale.getDefault().toString();
    }

    String device()
    {
        return Build.MODEL;
    }

    String build()
    {
        return "Build/" + Build.ID;
    }

    String getTimeZone()
    {
        // getOffset gives milliseconds and the division by 3600000 is on ints, so UTC-5 yields -5
        // and UTC+5:30 (19800000 ms) yields 5.
        return Integer.toString(Math.round(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000));
    }

    String getLanguage()
    {
        // Two- or three-letter language code such as "en".
        return Locale.getDefault().getLanguage();
    }
}
