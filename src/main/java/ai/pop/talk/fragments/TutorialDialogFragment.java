/*
 * Dialog showing the send-message tutorial with a record gif, at least 80% of the activity's
 * visible width wide. It sends a ShowSendMessageTutorial event when it has arguments. Cancel and
 * dismiss both log, and each notifies dismissListener when one is set.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.UiUtils;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.drawee.view.SimpleDraweeView;

import logging.core.Logger2;

/**
 *  Dialog showing the send-message tutorial
 */

public class TutorialDialogFragment extends DialogFragment {
    private DismissListener dismissListener;

    /**
     * A cancelled dialog is also dismissed, so a set listener can hear onTutorialClosed from both
     * callbacks.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Logger2.debug("#### tutorial canceled");
        if (dismissListener != null){
            dismissListener.onTutorialClosed(this);
        }
    }

    /**
     * Logs a tutorial-dismissed analytics event on every dismiss, whether or not a listener is
     * set.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Logger2.debug("#### tutorial dismissed");
        AnalyticsEvents.logTutorialDismissed("SendMessageTutorial");
        if (dismissListener != null){
            dismissListener.onTutorialClosed(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The no-title feature is requested before inflating, and the window gets the rounded
        // background.
        final Dialog dialog = getDialog();
        dialog.requestWindowFeature(STYLE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(ResourceUtils.getDrawable(R.drawable.rounded_rect_bg));
        }
        Rect displayRectangle = new Rect();
        if (getActivity() != null) {
            Window window = getActivity().getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(displayRectangle);
            // The minimum width is 80% of the visible frame: a 1080 px wide frame gives 864 px.
            view.setMinimumWidth((int) (displayRectangle.width() * .8f));
        }

        final SimpleDraweeView gifImageView = view.findViewById(R.id.gifStatusImage);
        UiUtils.loadGif(gifImageView, R.drawable.record_gif);

        Bundle bundle = getArguments();
        // The show event is sent only when arguments exist; otherwise an error is logged and
        // nothing is sent.
        if (bundle != null) {
            EventBuilder eventBuilder = new EventBuilder();
            eventBuilder.setEventName("ShowSendMessageTutorial").send();
        } else {
            Logger2.error("failed to send SHOW_SEND_MESSAGE_TUTORIAL event ");
        }

        return view;
    }

    /**
     * Implemented by whoever wants to know when the tutorial closes; it receives this dialog
     * instance.
     */
    public interface DismissListener {
        void onTutorialClosed(TutorialDialogFragment dialogFragment);
    }
}
