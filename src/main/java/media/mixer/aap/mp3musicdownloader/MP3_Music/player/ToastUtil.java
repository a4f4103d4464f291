/*
 * Shows short toasts through one shared static instance, cancelling the previous toast first so
 * rapid calls replace the message instead of queuing.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.player;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    private static Toast toast;

    public static void showToast(Context context, String msg) {
        if (toast != null) {
            toast.cancel();
        } else {
            toast = new Toast(context);
        }
        toast= Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }
}
