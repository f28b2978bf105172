package games.loop.android;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley request queue that LoopManager sends its tracker requests through.
 */
public class VolleyManager
{
    private static final String TRACKER = "https://tracker.example";
    private static VolleyManager instance;
    private RequestQueue requestQueue;

    private VolleyManager(Context context)
    {
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack(new HurlStack.UrlRewriter()
        {
            @Override
            public String rewriteUrl(String url)
            {
                // The loop.tracker setting points the tracker at another server, such as a local stand-in.
                String tracker = System.getProperty("loop.tracker");
                return tracker != null && url.startsWith(TRACKER) ? tracker + url.substring(TRACKER.length()) : url;
            }
        }));
    }

    public static synchronized VolleyManager getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new VolleyManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue()
    {
        return requestQueue;
    }
}
