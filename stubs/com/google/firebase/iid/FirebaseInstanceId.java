package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase Instance ID, which needs Firebase's servers: it gives one push token,
 * made once, through a real completed Task.
 */
public class FirebaseInstanceId
{
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString().replace("-", "");

    public static synchronized FirebaseInstanceId getInstance()
    {
        if (instance == null)
        {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId()
    {
        return Tasks.forResult(new InstanceIdResult()
        {
            @Override
            public String getToken()
            {
                return token;
            }
        });
    }
}
