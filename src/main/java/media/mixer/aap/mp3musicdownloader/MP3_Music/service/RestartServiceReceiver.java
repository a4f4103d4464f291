/*
 * Starts SupportService each time a broadcast reaches this receiver. The intent is never read, so
 * any broadcast routed here has the same effect.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered for "YouWillNeverKillMe", which SupportService sends when it is destroyed or its task
 * is removed; starts SupportService again.
 */
public class RestartServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, SupportService.class));
    }
}
