/*
 * Holds an AnimatorSet and a list of Animator objects for subclasses and package code; the
 * constructor replaces both field-initialised instances with new empty ones.
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.animation;

import android.animation.Animator;
import android.animation.AnimatorSet;

import java.util.ArrayList;

public class AnimatorHolder {
    protected AnimatorSet animatorSet = new AnimatorSet();
    protected ArrayList<Animator> animators = new ArrayList<>();

    public AnimatorHolder() {
        this.animatorSet = new AnimatorSet();
        this.animators = new ArrayList<>();
    }
}
