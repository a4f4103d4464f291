package media.mixer.aap.mp3musicdownloader.MP3_Music.dialog;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import media.mixer.aap.mp3musicdownloader.R;

public abstract class BaseBottomDialog extends DialogFragment {
    public abstract void bindView(View view);

    public abstract int getLayoutId();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes ahead of
        // inflating the layout.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(isCancelableOnTouchOutside());
        View view = inflater.inflate(getLayoutId(), container, false);
        bindView(view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.BottomDialog);
    }

    public void showDialog(FragmentManager manager) {
        show(manager, getDialogTag());
    }

    public boolean isCancelableOnTouchOutside() {
        return true;
    }

    public float getDimAmount() {
        return 0.2f;
    }

    public String getDialogTag() {
        return "base_bottom_dialog";
    }

    /**
     * Zero or less means the height wraps the content; see the fallback in onStart().
     */
    public int getDialogHeight() {
        return -1;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Full width, anchored to the bottom of the screen
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = getDimAmount();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        // Non-positive heights, including the default -1, wrap the content; an override
        // returning 400 gives a fixed 400px window.
        params.height = getDialogHeight() > 0 ? getDialogHeight() : WindowManager.LayoutParams.WRAP_CONTENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
    }
}
