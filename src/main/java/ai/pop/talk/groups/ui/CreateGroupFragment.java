/*
 * Screen for naming a new group, optionally picking a cropped round icon, and creating the group
 * conversation. The participant contacts arrive as a "participants_list" argument and appear in a
 * horizontal list. Creating (by button or the IME Done action) checks the name and builds a
 * Conversation: the current user as owner plus each contact whose number parses as valid. If an
 * icon was cropped, it is compressed and uploaded first, then the conversation goes to
 * ConversationApi. On success the conversation is saved locally, invites go out with a
 * CONVERSATION_CREATED control message, and the activity finishes. On failure a toast is shown.
 */
package ai.pop.talk.groups.ui;

import ai.pop.talk.R;
import ai.pop.talk.app2.BaseFragment;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.conversation2.ConversationApi;
import ai.pop.talk.groups.adapters.ParticipantsAdapter;
import ai.pop.talk.invites.InviteSender;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.ControlMessageType;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.model.PopchatPhoneNumber;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.ui.CircleImageView;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.ImageCompressor;
import ai.pop.talk.utils.MediaStorage;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.ProgressHelper;
import ai.pop.talk.utils.S3Transfer;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UserUtils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.com.grammer.cropper.CropImage;
import app.com.grammer.cropper.CropImageView;

import com.aldevan.internal.utils.ImageSizeUtils;

import logging.core.Logger2;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CreateGroupFragment extends BaseFragment
{
    /**
     * Set from the crop result after resizing. While it is null, createGroup skips the icon
     * upload.
     */
    private File croppedImageFile;
    private EditText groupNameEdit;

    private CircleImageView groupImage;

    private List<Contact> users;
    private View rootView;
    private BottomSheetBehavior bottomSheet;
    private ProgressHelper loadingDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // setupImagePicker creates bottomSheet, which the group-image click handler from initViews
        // relies on. loadingDialog must exist before any create action.
        rootView = inflater.inflate(R.layout.fragment_create_group, container, false);
        loadingDialog = new ProgressHelper(getActivity());

        setupParticipantList();
        setupImagePicker();
        initViews();

        AnalyticsEvents.logSimpleEvent("ShowNewGroupConfirmScreen");

        return rootView;
    }

    private void initViews()
    {
        groupImage = rootView.findViewById(R.id.groupImage);
        Button createButton = rootView.findViewById(R.id.createGroupBtn);
        groupNameEdit = rootView.findViewById(R.id.groupNameEdt);

        groupImage.setOnClickListener(view -> toggleBottomSheet(view));

        createButton.setOnClickListener(this::onCreateGroupClick);

        ImageView backButton = rootView.findViewById(R.id.btn_back);
        backButton.setOnClickListener(view -> onBackClick(view));

        groupNameEdit.setOnEditorActionListener((view, actionId, event) ->
        {
            return onEditorAction(view, actionId, event);
        });
    }

    /**
     * An expanded sheet is hidden. Any other state expands it.
     */
    private void toggleBottomSheet(View view)
    {
        if (bottomSheet.getState() == BottomSheetBehavior.STATE_EXPANDED)
        {
            bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        else
        {
            bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
    }

    private void onCreateGroupClick(View view)
    {
        createGroup();
    }

    private void onBackClick(View view)
    {
        // Pops only when the back stack has an entry. Otherwise the tap does nothing.
        if (getFragmentManager().getBackStackEntryCount() > 0)
        {
            getFragmentManager().popBackStack();
        }
    }

    /**
     * Returns true only for Done, so other IME actions keep their default handling.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            createGroup();
            return true;
        }
        return false;
    }

    private void createGroup()
    {
        // Only an empty name is rejected. A name of only spaces passes.
        if (TextUtils.isEmpty(groupNameEdit.getText().toString()))
        {
            Toast.makeText(getActivity(), "Please enter group name", Toast.LENGTH_SHORT).show();
            return;
        }

        // This progress display is dismissed either in onConversationCreated or in the catch
        // below.
        loadingDialog.showProgress(getString(R.string.creating_group));
        Conversation conversation = buildConversation();

        Map<String, String> eventProperties = new HashMap<>();
        eventProperties.put("numberOfParticipants",
                String.valueOf(conversation.getParticipants().size()));
        eventProperties.put("groupName", conversation.getName());

        AnalyticsEvents.logEventWithProperties("TapOnGroupCreation", eventProperties);

        try
        {
            if (croppedImageFile != null)
            {
                File localImage = MediaStorage.createGroupIconFile();
                ImageCompressor.compressImage(croppedImageFile, localImage);

                // The upload callback carries on with the returned URL, setting it on the same
                // Conversation object before submitting.
                S3Transfer.uploadGroupIcon(localImage, url -> onImageUploaded(conversation, url));
            }
            else
            {
                submitConversation(conversation);
            }
        }
        catch (Exception e)
        {
            // This catches only exceptions thrown synchronously by file creation, compression,
            // starting the upload, or submitting. Failures reported later arrive through the
            // callbacks.
            Logger2.e("Failed to create group");
            loadingDialog.dismissProgress();
            onCreateFailed();
        }
    }

    private void onImageUploaded(Conversation conversation, String imageUrl)
    {
        conversation.setImageUrl(imageUrl);
        submitConversation(conversation);
    }

    private void setupParticipantList()
    {
        // buildParticipants later walks this list to add members.
        users = getArgs().getParcelableArrayList("participants_list");

        RecyclerView profileImageList = rootView.findViewById(R.id.header_profile_image_list);
        ParticipantsAdapter profileImageAdapter = new ParticipantsAdapter(users);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        profileImageList.setLayoutManager(layoutManager);
        profileImageList.setAdapter(profileImageAdapter);
    }

    private void setupImagePicker()
    {
        bottomSheet = BottomSheetBehavior.from(rootView.findViewById(R.id.bottom_sheet));
        bottomSheet.setHideable(true);
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        LinearLayout pickFromGallery = rootView.findViewById(R.id.pickFromGalleryLayout);
        LinearLayout pickFromCamera = rootView.findViewById(R.id.pickFromCameraLayout);

        pickFromGallery.setOnClickListener(view -> pickFromGallery(view));
        pickFromCamera.setOnClickListener(view -> pickFromCamera(view));
    }
    private void pickFromGallery(View view)
    {
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Opens the cropper with a 1:1 oval crop and no preset image. The result is handled in
        // onActivityResult under request code 203.
        CropImage.activity((Uri) null)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setAspectRatio(1,1)
                .start(getActivity());
    }

    private void pickFromCamera(View view)
    {
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);

        // Uses the same crop settings as the gallery path but starts from a camera capture.
        CropImage.activity((Uri) null)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setCropShape(CropImageView.CropShape.OVAL)
                .setAspectRatio(1,1)
                .startFromCamera(getActivity());
    }

    private void submitConversation(Conversation conversation)
    {
        ConversationApi.createGroupConversation(conversation,
                savedConversation -> onConversationCreated(conversation, savedConversation));
    }

    /**
     * A null savedConversation means creation failed. On success the server id is copied into the
     * local object, which already holds the name, participants and image URL.
     */
    private void onConversationCreated(Conversation conversation, Conversation savedConversation)
    {
        if (savedConversation != null)
        {
            conversation.setConversationId(savedConversation.getConversationId());

            AnalyticsEvents.logConversationCreated(conversation.getParticipants().size());
            TalkUtils.updateLocalConversation(conversation);

            // A control message announcing the group, built on a dummy message and stamped with
            // the conversation id, the current user and status 0.
            SenderMessage message = new SenderMessage(Message.dummyMessage());
            message.setType(ControlMessageType.CONVERSATION_CREATED);
            message.setMessageTime(TimeFormatter.nowUtcTimestamp());
            message.setGroup(true);
            message.setConversationId(conversation.getConversationId());
            message.setSenderId(UserUtils.getUserId());
            message.setStatus(0);

            InviteSender.getInstance().sendGroupInvites(savedConversation, message);

            // UI work is posted to the main thread from this callback.
            TaskRunner.runOnMainThread("show message", ()-> finishActivity());
        }
        else
        {
            TaskRunner.runOnMainThread("show message", () -> onCreateFailed());
        }

        // The progress display is dismissed in both branches, which can happen before the posted
        // UI task runs.
        loadingDialog.dismissProgress();
    }

    private void finishActivity()
    {
        getActivity().finish();
    }

    private void onCreateFailed()
    {
        Toast.makeText(getActivity(), "Unable to create group", Toast.LENGTH_SHORT).show();
        Logger2.e("Unable to create group");
    }

    /**
     * Request 203 is handled here. Every other request code goes to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode)
        {
            case 203: // crop image request
                CropImage.ActivityResult result = CropImage.getActivityResult(intent);
                if (resultCode == Activity.RESULT_OK)
                {
                    groupImage.setImageURI(result.getUri());
                    String imagePath = result.getUri().getPath();
                    // The resized copy, not the raw crop output, becomes the icon to upload.
                    this.croppedImageFile = new File(ImageSizeUtils.resizeImage(imagePath));
                }
                else if (resultCode == 204) // cropping error
                {
                    Toast.makeText(getActivity(), "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
                }
                break;

            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }

    }

    /**
     * The conversation has no id yet (one is set after the server saves it), is stamped with the
     * current UTC time, and has the current user as actor.
     */
    public Conversation buildConversation()
    {
        Conversation conversation = new Conversation(
                null, groupNameEdit.getText().toString(), null,
                TimeFormatter.nowUtcTimestamp(), true, buildParticipants());

        conversation.setActor(UserUtils.getUserId());

        return conversation;
    }

    /**
     * The current user comes first with role 'o', then each contact with role 'u'. For example,
     * three contacts with one invalid number give three participants: the owner plus two.
     */
    private List<Participant> buildParticipants()
    {
        List<Participant> participants = new ArrayList<>();

        // the current user joins as the owner
        participants.add(new Participant(UserUtils.getUserId(), 'o'));
        for (Contact contact : users)
        {
            // Only numbers that parse as valid become user ids. Invalid ones are logged and left
            // out.
            PopchatPhoneNumber number = PhoneContactHelper.parsePhoneNumber(contact.getContactNumber());

            if (number.isValid())
            {
                String userId = number.asUserId();

                Participant participant = new Participant(userId, 'u');

                participants.add(participant);
            }
            else
            {
                Logger2.d("Contact with phone # %s cannot be added to the group conversation", contact.getContactNumber());
            }
        }

        return participants;
    }

}
