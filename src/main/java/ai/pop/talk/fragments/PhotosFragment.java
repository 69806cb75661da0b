/*
 * Shows the attachments of a list of messages as a horizontal strip, and lets a caller map a
 * message id back to its message to mark it heard. newInstance packs the messages and conversation
 * id into the arguments bundle. onCreateView reads them back, flattens every message's attachments
 * into one list through loadAttachments, and hands that list to the adapter. openMessage uses the
 * id map built in that same pass, so it finds messages only after the view has been created.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.adapters.AttachmentsAdapter;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.model.Attachment;
import ai.pop.talk.model.Message;
import ai.pop.talk.ui.StripDecoration;
import ai.pop.talk.utils.TalkUtils;
import logging.core.Logger2;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotosFragment extends Fragment {

  private List<Message> messages;
  private List<Attachment> attachments;
  private Map<String, Message> messagesById;
  private String conversationId;

  public static PhotosFragment newInstance(List<Message> messageList, String id) {
    PhotosFragment fragment = new PhotosFragment();
    Bundle args = new Bundle();
    // The cast requires the caller to pass an ArrayList; any other List implementation throws
    // ClassCastException here.
    args.putParcelableArrayList("messages_list", (ArrayList<? extends Parcelable>) messageList);
    args.putString("conversationId", id);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view =  inflater.inflate(R.layout.widget_photos_fragment, container, false);
    RecyclerView recyclerView = view.findViewById(R.id.photosDataRecyclerView);
    Bundle bundle = getArguments();

    messages = bundle.getParcelableArrayList("messages_list");
    conversationId = bundle.getString("conversationId");

    loadAttachments();

    AttachmentsAdapter attachmentsAdapter = new AttachmentsAdapter(this, attachments);
    recyclerView.setAdapter(attachmentsAdapter);
    LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
    recyclerView.setLayoutManager(linearLayoutManager);
    // Snapping and the strip decoration are added only for two or more attachments; with zero or
    // one the list scrolls freely and has no decoration.
    if (attachments.size() > 1) {
      PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
      pagerSnapHelper.attachToRecyclerView(recyclerView);
      recyclerView.addItemDecoration(new StripDecoration());
    }
    // Holds back the fragment's enter transition until a later call to
    // startPostponedEnterTransition resumes it.
    this.postponeEnterTransition();

    return view;
  }

  private void loadAttachments() {
    attachments = new ArrayList<>();
    messagesById = new HashMap<>();
    for (Message message : messages) {
      // If reading a message's attachments throws, the exception is logged, the message is left
      // out of both the list and the map, and the loop goes on to the next message.
      try {
        attachments.addAll(message.getAttachments().getItems());
        // Keyed by the parent message id, not the message's own id, so openMessage must be given
        // that parent id; a later message with the same parent id replaces the earlier entry.
        messagesById.put(message.getParentMessageId(), message);
      } catch (Exception e) {
        Logger2.exception(e);
      }
    }
  }

  public void openMessage(String messageId) {
    // An id that is not in the map gives null, which is passed on to markMessageHeard as is.
    Message message = messagesById.get(messageId);
    TalkUtils.markMessageHeard(message, ConversationCache.getInstance().getConversation(conversationId));
  }
}
