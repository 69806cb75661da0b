package ai.pop.talk;

import ai.pop.talk.amplitude.EventBuilder;
import ai.pop.talk.app2.FragmentNavigator;
import ai.pop.talk.fragments.ConversationListFragment;
import ai.pop.talk.model.Attachment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;

import org.apache.commons.collections4.CollectionUtils;

import timber.log.Timber;

public class ConversationsSelectionScreen extends HomeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The soft keyboard stays hidden when the picker opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        ArrayList<Parcelable> dataToShare = new ArrayList<>();
        // Without a MIME type nothing is collected and only the toast below is shown.
        if (type != null) {
            if (Intent.ACTION_SEND.equals(action)) {
                // The MIME type is compared by prefix against each attachment type's name.
                if (type.startsWith(Attachment.AttachmentType.IMAGE.getName()) || type.startsWith(Attachment.AttachmentType.VIDEO.getName())) {
                    Parcelable uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    dataToShare.add(uri);
                } else if (type.startsWith(Attachment.AttachmentType.WEBLINK.getName())) {
                    String uri = intent.getStringExtra(Intent.EXTRA_TEXT);
                    dataToShare.add(Uri.parse(uri));
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && (type.startsWith(Attachment.AttachmentType.IMAGE.getName()) || type.startsWith(Attachment.AttachmentType.VIDEO.getName()))) {
                // Multiple items are accepted only for image or video types.
                ArrayList<Parcelable> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                dataToShare.addAll(uris);
            }

            if (CollectionUtils.isNotEmpty(dataToShare)) {
                // At most 15 items are shared
                if (dataToShare.size() > 15) {
                    // Copied into a new list because subList is only a view of the larger list.
                    dataToShare = new ArrayList<>(dataToShare.subList(0, 15));
                }
                EventBuilder eventBuilder = new EventBuilder();
                eventBuilder.setEventName("ShowConversationPicker");
                eventBuilder.setProperty("attachmentsCount", dataToShare.size());
                eventBuilder.setProperty("context", "Share");
                eventBuilder.send();

                // The items are passed on this activity's intent under "dataFromShare", while the
                // fragment itself gets empty arguments.
                intent.putParcelableArrayListExtra("dataFromShare", dataToShare);
                intent.putExtra("insightsContext", "Share");
                FragmentNavigator.replaceFragment(this, ConversationListFragment.class.getName(), Bundle.EMPTY);
            } else {
                Timber.e("not data found to share");
                Toast.makeText(this, "Not able to share this data", Toast.LENGTH_SHORT).show();
            }
        } else {
            Timber.e("not received proper data");
            Toast.makeText(this, "Not able to share this data", Toast.LENGTH_SHORT).show();
        }
    }
}
