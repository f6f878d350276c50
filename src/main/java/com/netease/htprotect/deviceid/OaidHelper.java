/*
 * Reads an OAID from one fixed content provider by calling its getOAID method, returning the
 * bundle's id only when its code is 0. A missing provider, a null bundle, another code (a missing
 * code reads as -1) or any exception all yield null.
 */
package com.netease.htprotect.deviceid;

import android.content.ContentProviderClient;
import android.content.Context;
import android.net.Uri;
import android.os.BaseBundle;

public final class OaidHelper
{
    public static String getOaid(Context context)
    {
        Uri OAID_URI = Uri.parse("content://cn.nubia.identity/identity");
        try
        {
            ContentProviderClient contentProvider = context.getContentResolver().acquireContentProviderClient(OAID_URI);
            if (contentProvider == null) {
                return null;
            }
            BaseBundle oaid;
            try
            {
                oaid = contentProvider.call("getOAID", null, null);
            }
            finally
            {
                // Closing in finally releases the provider client even when call throws.
                contentProvider.close();
            }
            if (oaid == null) {
                return null;
            }
            if (oaid.getInt("code", -1) == 0) {
                return oaid.getString("id");
            }
        }
        catch (Exception e) { }
        return null;
    }
}
