/*
 * Stands in for the device's media session service, the part that carries a session controller's
 * transport controls to the session: on a device, MediaController.getTransportControls().play()
 * (and pause, skipToNext, skipToPrevious, stop) goes to the system's media session service, which
 * calls the session's callback binder, and the session posts onPlay (onPause, onSkipToNext,
 * onSkipToPrevious, onStop) to its Callback on the callback's handler. Robolectric's session
 * service answers every call with nothing, so a controller's commands never reach the session.
 * Here the service hands each new session a controller binder that makes those five calls on the
 * session's callback binder (Android's own code posts them to the Callback); every other call
 * answers as Robolectric's. Named in src/test/resources/robolectric.properties (shadows=).
 */
package media.mixer.aap.mp3musicdownloader.host;

import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

@Implements(MediaSessionManager.class)
public class MediaSessionService extends ShadowMediaSessionManager {
    private static final Object OTHER = new Object();

    @Implementation
    protected ISession createSession(@ClassName("android.media.session.MediaSession$CallbackStub") Object stub,
                                     String tag, Bundle sessionInfo) {
        ISessionCallback session = (ISessionCallback) stub;
        // Every command reports this process's pid and uid as its caller; on a device the service
        // passes those of the app whose controller sent it.
        int pid = Process.myPid(), uid = Process.myUid();
        ISessionController controller = binder(ISessionController.class, (proxy, method, args) -> {
            switch (method.getName()) {
                // The session's callback binder is called at once on the caller's thread; on a
                // device the system service makes this call from its own process.
                case "play": session.onPlay((String) args[0], pid, uid); return null;
                case "pause": session.onPause((String) args[0], pid, uid); return null;
                case "next": session.onNext((String) args[0], pid, uid); return null;
                case "previous": session.onPrevious((String) args[0], pid, uid); return null;
                case "stop": session.onStop((String) args[0], pid, uid); return null;
                default: return OTHER;
            }
        });
        return binder(ISession.class, (proxy, method, args) ->
                method.getName().equals("getController") ? controller : OTHER);
    }

    /** A binder of that interface: what calls answers, or for OTHER what Robolectric's binder answers. */
    private static <T> T binder(Class<T> type, InvocationHandler calls) {
        T robolectric = ReflectionHelpers.createDeepProxy(type);
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object answer = calls.invoke(proxy, method, args);
            return answer == OTHER ? method.invoke(robolectric, args) : answer;
        }));
    }
}
