/*
 * Sends KISSmetrics analytics only when the app is not debuggable. init stores the debuggable flag
 * and creates the shared client. It must run before identify or record, which check the same flag
 * and do nothing in debug builds.
 */
package com.calderio.rc.plugin.kidsapp;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.kissmetrics.sdk.KISSmetricsAPI;

public class KissMetricsService
{
    private static boolean isDebug;
    private static KISSmetricsAPI kiss;
    
    public static void init(Context context)
    {
        // The flag comes from the installed app's info, so debug builds never create the client or
        // send events.
        isDebug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) !=0;
        
        if(!isDebug)
            kiss = KISSmetricsAPI.sharedAPI("YOUR_KISSMETRICS_API_KEY",
                                            context.getApplicationContext());
    }   
    
    public static void identify(String accountId)
    {
        if(!isDebug)
            kiss.identify(accountId);
    }
    
    public static void record(String event)
    {
        if(!isDebug)
            kiss.record(event);
    }
    
}
