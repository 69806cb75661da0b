/*
 * Shows a URL and its rich preview with send and cancel buttons, and forwards the user's choice to
 * an optional FragmentListener. onCreateView reads the URL from the KEY_WEB_URL argument and
 * starts RichLinkView.loadPreview with a spinner visible. The spinner is hidden on the UI thread
 * when the load ends, whatever the outcome. Taps on the background layout and on the cancel button
 * both report onCancel.
 */
package ai.pop.talk.richpreview.richlinkpreview;

import ai.pop.talk.R;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class RichLinkFragment extends Fragment {
    private FragmentListener listener;

    /**
     * onPreviewLoaded is sent whether the load reports true or false, so a preview dropped for
     * lacking a title still counts as loaded. onPreviewFailed carries the exception message, which
     * may be null.
     */
    public interface FragmentListener {
        void onPreviewLoaded();
        void onPreviewFailed(String message);
        void onSend();
        void onCancel();
    }

    public void setListener(FragmentListener fragmentListener) {
        listener = fragmentListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.weblink_preview_layout, container, false);
        TextView webLink = (TextView) view.findViewById(R.id.web_link);
        final RichLinkView richLinkPreview = (RichLinkView) view.findViewById(R.id.rich_link_preview);
        RelativeLayout fragmentParent = (RelativeLayout) view.findViewById(R.id.fragment_parent);
        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        Button send = (Button) view.findViewById(R.id.send);
        Button cancel = (Button) view.findViewById(R.id.cancel);

        // The arguments bundle must be set before the view is created, or this line throws.
        String url = getArguments().getString("KEY_WEB_URL");
        webLink.setText(url);
        progressBar.setVisibility(View.VISIBLE);
        // Tapping anywhere on the fragment's background dismisses it the same way as the cancel
        // button.
        fragmentParent.setOnClickListener(this::onLayoutClicked);

        // Passing false gives the received-side colours.
        richLinkPreview.loadPreview(url, new LinkLoadCallback() {
            @Override
            public void onLoaded(boolean success) {
                hideProgress(progressBar);
                if (listener != null) {
                    listener.onPreviewLoaded();
                }
            }

            @Override
            public void onError(Exception exception) {
                hideProgress(progressBar);
                if (listener != null) {
                    listener.onPreviewFailed(exception.getMessage());
                }
            }
        }, false);

        // Send button click
        send.setOnClickListener(this::onSendClicked);

        // Cancel button click
        cancel.setOnClickListener(this::onCancelClicked);

        return view;
    }

    private void onLayoutClicked(View v) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    private void onSendClicked(View v) {
        if (listener != null) {
            listener.onSend();
        }
    }

    private void onCancelClicked(View v) {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Posts to the UI thread because the load callback may be called off the main thread.
     * Nothing is done once the fragment is no longer attached to an activity.
     */
    private void hideProgress(final ProgressBar progressBar) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> hideBar(progressBar));
        }
    }

    /**
     * Static, so the lambda posted to the UI thread captures only the bar and not the fragment.
     */
    private static void hideBar(ProgressBar bar) {
        bar.setVisibility(View.GONE);
    }
}
