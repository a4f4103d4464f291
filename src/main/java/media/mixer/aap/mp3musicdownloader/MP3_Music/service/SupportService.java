/*
 * Keeps a MyCallReceiver registered for phone-state broadcasts while the service runs. When the
 * service is destroyed or its task is removed, it unregisters the receiver and sends a
 * "YouWillNeverKillMe" broadcast. START_STICKY asks the system to recreate the service after
 * killing it, and onBind returning null refuses binding.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;

public class SupportService extends Service {

    private final MyCallReceiver callReceiver = new MyCallReceiver();

    public SupportService() {

    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        registerReceiver(callReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));


    }

    @Override
    public void onDestroy() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, as after onTaskRemoved has already unregistered it; the catch lets the
            // broadcast still go out.
            unregisterReceiver(callReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent in = new Intent("YouWillNeverKillMe");
        sendBroadcast(in);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);

        registerReceiver(callReceiver, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            unregisterReceiver(callReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent in = new Intent("YouWillNeverKillMe");
        sendBroadcast(in);
    }


}
