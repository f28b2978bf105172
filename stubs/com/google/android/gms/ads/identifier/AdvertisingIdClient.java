package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Play services' advertising id client, which needs the Play services app: without
 * that app installed it throws GooglePlayServicesNotAvailableException, else it answers one
 * advertising id, made once, with ad tracking not limited.
 */
public class AdvertisingIdClient
{
    private static Info info;

    public static synchronized Info getAdvertisingIdInfo(Context context)
            throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException
    {
        try
        {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new GooglePlayServicesNotAvailableException(1);
        }
        if (info == null)
        {
            info = new Info(UUID.randomUUID().toString());
        }
        return info;
    }

    public static final class Info
    {
        private final String id;

        Info(String id)
        {
            this.id = id;
        }

        public String getId()
        {
            return id;
        }

        public boolean isLimitAdTrackingEnabled()
        {
            return false;
        }
    }
}
