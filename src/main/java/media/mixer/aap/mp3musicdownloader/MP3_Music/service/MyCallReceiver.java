/*
 * Follows call state from phone-state broadcasts. RINGING sets ringing and stores the caller's
 * number, OFFHOOK sets offHook, and IDLE checks for a call that rang without being answered, then
 * clears both flags. The fields are static, so the state lasts between broadcasts rather than
 * living in one receiver instance.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import media.mixer.aap.mp3musicdownloader.MP3_Music.player.SwipePrefs;

public class MyCallReceiver extends BroadcastReceiver {

    /**
     * An outgoing call reaches OFFHOOK without RINGING, so at IDLE it never counts as unanswered.
     */
    static boolean ringing=false;
    static boolean offHook=false;
    /**
     * Kept after IDLE; it is only overwritten by the next RINGING broadcast.
     */
    static String incomingNumber;

    @Override
    public void onReceive(Context context, Intent intent) {

        // With ENABLE_NOTI false nothing is tracked or cleared; when unset it reads as true.
        if (SwipePrefs.getSwipePref(context, "ENABLE_NOTI", true)) {

            final String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (stateStr != null) {
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    ringing = true;
                    incomingNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                }
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    offHook=true;
                }
                if (stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    if(ringing&&!offHook){
                        if (!SwipePrefs.getSwipePref(context, "FIRSTMISS", false)) {
                            AudioManager audioManager = (AudioManager) context
                                    .getSystemService(Context.AUDIO_SERVICE);

                            if (audioManager.getStreamVolume(AudioManager.STREAM_RING) < (audioManager
                                    .getStreamMaxVolume(AudioManager.STREAM_RING) / 3)) {

                            }
                        }
                    }
                    // The call is over: the next one starts from a clean state.
                    ringing = false;
                    offHook = false;
                }
            }
        }
    }
}
