/*
 * The chained setters only store values, and the overridden getters return those values to
 * BaseBottomDialog. bindView passes its view on to the DialogViewListener when one is set and
 * otherwise does nothing. getLayoutId returns 0 until setLayoutRes runs, so the layout should be
 * set before show(). show() calls showDialog with the manager stored by create().
 */
package media.mixer.aap.mp3musicdownloader.MP3_Music.dialog;

import android.support.v4.app.FragmentManager;
import android.view.View;

/**
 * A bottom dialog put together by its callers: the layout, the code that binds it, the dim amount
 * and the tag are set in a chain, then show() opens it with the manager given to create().
 */
public class BottomDialogBuilder extends BaseBottomDialog {

    private FragmentManager fragmentManager;
    private DialogViewListener viewListener;
    private int layoutRes;
    /**
     * Both defaults are read from BaseBottomDialog's own getters through super, so an unset dim
     * amount or tag keeps the base value.
     */
    private float dimAmount = super.getDimAmount();
    private String tag = super.getDialogTag();

    public static BottomDialogBuilder create(FragmentManager manager) {
        BottomDialogBuilder dialog = new BottomDialogBuilder();
        dialog.fragmentManager = manager;
        return dialog;
    }

    @Override
    public int getLayoutId() {
        return layoutRes;
    }

    @Override
    public void bindView(View v) {
        if (viewListener != null) {
            viewListener.bindView(v);
        }
    }

    public BottomDialogBuilder setViewListener(DialogViewListener listener) {
        viewListener = listener;
        return this;
    }

    public BottomDialogBuilder setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public BottomDialogBuilder setDimAmount(float dimAmount) {
        this.dimAmount = dimAmount;
        return this;
    }

    @Override
    public float getDimAmount() {
        return dimAmount;
    }

    public BottomDialogBuilder setTag(String tag) {
        this.tag = tag;
        return this;
    }

    @Override
    public String getDialogTag() {
        return tag;
    }

    public BaseBottomDialog show() {
        showDialog(fragmentManager);
        // Returns the same dialog object so callers can keep it.
        return this;
    }

    public interface DialogViewListener {
        void bindView(View v);
    }
}
