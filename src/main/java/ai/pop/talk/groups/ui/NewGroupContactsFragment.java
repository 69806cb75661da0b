/*
 * Screen for picking contacts in three modes chosen by its arguments: adding participants to an
 * existing conversation, choosing members for a new group, or picking one contact to open a chat.
 * Contacts come from ContactsViewModel; once loaded they fill a ContactPickerAdapter, whose row
 * taps return here through GroupContactSelectionListener. In the group modes each tap toggles the
 * row and adds or removes a chip in SelectedChipAdapter, which shares the selectedContacts list.
 * Next either passes the selection to CreateGroupFragment, or sends it to the server in the
 * background and then updates the local conversation and sends invites on the UI thread.
 */
package ai.pop.talk.groups.ui;

import ai.pop.talk.R;
import ai.pop.talk.app2.AppGlobals;
import ai.pop.talk.app2.BaseFragment;
import ai.pop.talk.app2.FragmentNavigator;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.fragments.ContactsViewModel;
import ai.pop.talk.groups.adapters.ContactPickerAdapter;
import ai.pop.talk.groups.adapters.SelectedChipAdapter;
import ai.pop.talk.groups.models.SelectableContactItem;
import ai.pop.talk.invites.InviteSender;
import ai.pop.talk.listeners.GroupContactSelectionListener;
import ai.pop.talk.model.Contact;
import ai.pop.talk.model.ControlMessageType;
import ai.pop.talk.model.Conversation;
import ai.pop.talk.model.Message;
import ai.pop.talk.model.Participant;
import ai.pop.talk.model.PopchatPhoneNumber;
import ai.pop.talk.statemachine.sender.SenderMessage;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.AppNavigator;
import ai.pop.talk.utils.PermissionUtils;
import ai.pop.talk.utils.PhoneContactHelper;
import ai.pop.talk.utils.ProgressHelper;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.TalkUtils;
import ai.pop.talk.utils.TimeFormatter;
import ai.pop.talk.utils.UiUtils;
import ai.pop.talk.utils.UserUtils;
import ai.pop.talk.conversation2.ConversationApi;
import ai.pop.talk.conversation2.ConversationCache;
import ai.pop.talk.database.PopDatabaseHelper;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appscope.prefs.AppContextHolder;
import com.beloo.widget.chipslayoutmanager.ChipsLayoutManager;
import com.beloo.widget.chipslayoutmanager.SpacingItemDecoration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.core.Logger2;

public class NewGroupContactsFragment extends BaseFragment implements SelectedChipAdapter.ChipRemoveListener,
        GroupContactSelectionListener {

    /**
     * Created in setupChips and shared by reference with the chip adapter. It must be mutated in
     * place, never reassigned, or the chips stop matching it. onNextClicked also relies on it
     * being an ArrayList.
     */
    private List<SelectableContactItem> selectedContacts;
    private ContactsViewModel contactsViewModel;
    /**
     * Stays null until contacts load, and is only set when contacts permission is granted; the
     * search watcher checks for null.
     */
    private ContactPickerAdapter contactPickerAdapter;
    private SelectedChipAdapter chipAdapter;
    private View rootView;
    private RecyclerView chipsList;
    private RecyclerView contactsList;
    private ProgressHelper progressDialog;
    private Button nextButton;
    private TextView headerName;
    private TextView groupNameHint;
    private AutoCompleteTextView searchEdit;
    /**
     * True in new-group mode. It stays false in add-participants mode, where a non-null
     * conversation marks the mode instead.
     */
    private boolean isGroup;
    /**
     * A non-empty title switches the screen to adding participants to the conversation named in
     * the arguments.
     */
    private String title = null;
    private Conversation conversation = null;

    /**
     * Reads the mode from the arguments before asking the view model to load contacts, because
     * loadContacts takes the group flag and the conversation.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        AppGlobals.inCall = true;
        rootView = inflater.inflate(R.layout.fragment_groups_contact_picker, container, false);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        headerName = rootView.findViewById(R.id.txtHeaderName);
        groupNameHint = rootView.findViewById(R.id.headerGroupNameHintTxt);
        searchEdit = rootView.findViewById(R.id.contactsFilterEdit);
        nextButton = rootView.findViewById(R.id.next_button);
        progressDialog = new ProgressHelper(getActivity());
        Bundle b = getArguments();
        if (b != null) {
            title = b.getString("title");
            if (!TextUtils.isEmpty(title)) {
                headerName.setText(title);
                // The conversation is looked up by the id argument; a non-null result later
                // enables multi-select in onContactSelected.
                String convId = b.getString("conversation_id");
                conversation = PopDatabaseHelper.getInstance().getConversationById(convId);
            } else {
                isGroup = b.getBoolean("is_group");
                if (isGroup) {
                    headerName.setText(getString(R.string.new_group));
                } else {
                    // Single-contact mode: Next is hidden and the search box hints at searching
                    // contacts.
                    nextButton.setVisibility(View.GONE);
                    searchEdit.setHint(getString(R.string.search_contacts));
                }
            }
        }
        contactsViewModel = android.arch.lifecycle.ViewModelProviders.of(this).get(ContactsViewModel
                .class);
        contactsViewModel.getContacts().observe(this, this::onContactsLoaded);
        contactsViewModel.loadContacts(isGroup, conversation);
        // Listeners and chips are set up before any contacts arrive, so selectedContacts exists
        // before the first tap.
        setupSearchListeners();
        setupChips();
        nextButton.setOnClickListener(this::onNextClicked);
        RelativeLayout backButton = rootView.findViewById(
                R.id.btnClose);
        backButton.setOnClickListener(this::onBackClicked);
        AnalyticsEvents.logSimpleEvent("ShowNewGroupContactsScreen");
        if (isGroup) {
            groupNameHint.setVisibility(View.VISIBLE);
        } else {
            groupNameHint.setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * The passed list is ignored. setupContactList reads the same LiveData value and builds a new
     * adapter on each emission.
     */
    private void onContactsLoaded(List<Contact> contacts) {
        setupContactList();
    }

    /**
     * Refuses an empty selection with a toast. Without a title the selection goes to
     * CreateGroupFragment; with one, it is added to the existing conversation. The count is logged
     * in both cases.
     */
    private void onNextClicked(View unuSed) {
        UiUtils.hideKeyboardForActivity(getActivity());
        if (selectedContacts == null || selectedContacts.isEmpty()) {
            Toast.makeText(getActivity(), "Please select at least one contact", Toast.LENGTH_SHORT)
                    .show();
        } else {
            Bundle b = new Bundle();
            // The cast holds because setupChips creates the list as an ArrayList, and the bundle
            // needs an ArrayList of Parcelable items.
            ArrayList<SelectableContactItem> items = (ArrayList<SelectableContactItem>) selectedContacts;
            b.putParcelableArrayList("participants_list", items);
            if (TextUtils.isEmpty(title)) {
                FragmentNavigator.pushFragment(getActivity(), CreateGroupFragment.class.getName(), b);
            } else {
                addParticipants();
            }
            int numberOfSelectedContacts = selectedContacts.size();
            AnalyticsEvents.logParticipantsCount("TapOnNewGroupContactsNext", numberOfSelectedContacts);
        }
    }

    private void onBackClicked(View unused) {
        AnalyticsEvents.logSimpleEvent("DiscardNewGroupContactsScreen");
        FragmentActivity activity = getActivity();
        activity.onBackPressed();
    }

    /**
     * Builds an ADD request for the existing conversation from the selected numbers. Numbers that
     * do not parse as valid are skipped without notice, so the request can carry fewer
     * participants than chips, or none.
     */
    private void addParticipants() {
        List<Participant> list = new ArrayList<>();
        String me = UserUtils.getUserId();
        for (SelectableContactItem contact : selectedContacts) {
            PopchatPhoneNumber number = PhoneContactHelper.parsePhoneNumber(contact.getContactNumber());
            if (number.isValid()) {
                Participant p = new Participant(number.asUserId(), 'u', me);
                list.add(p);
            }
        }
        // The id is passed to the constructor and set again, as are the participants, along with
        // the group, actor and action fields the request carries.
        Conversation conv = new Conversation(conversation.getConversationId(),
                null,
                null,
                TimeFormatter.nowUtcTimestamp(),
                true,
                list);
        conv.setConversationId(conversation.getConversationId());
        conv.setGroup(true);
        conv.setActor(me);
        conv.setAction("ADD");
        conv.setParticipants(list);

        progressDialog.showProgress(ResourceUtils.getFormattedString(R.string.updating_group_info));
        // Progress is dismissed in onParticipantsAdded, which the exception path of
        // saveParticipantsToCloud also reaches.
        TaskRunner.runInBackground("updateNewParticipantsToCloud", () -> saveParticipantsToCloud(list, conv));
    }

    /**
     * Runs on a background thread. A thrown exception is reported like a null result. A null result
     * still reaches the UI thread, where the failure toast is shown.
     */
    private void saveParticipantsToCloud(List<Participant> participants, Conversation conversation) {
        Conversation result = null;
        try {
            Map<String, String> map = new HashMap<>();
            map.put("numberOfParticipants", String.valueOf(participants.size()));
            map.put("acl", "u");
            map.put("context", "PROFILE_SCREEN");
            AnalyticsEvents.logEventWithProperties("AddParticipant", map);
            result = ConversationApi.adjustParticipants(conversation);
            // result is assigned twice and so is not effectively final; this copy lets the lambda
            // capture it.
            final Conversation temp = result;
            TaskRunner.runOnUiThread("updateNewParticipantsToCloud result " + temp, () -> onParticipantsAdded(temp));
        } catch (Exception e) {
            TaskRunner.runOnUiThread("updateNewParticipantsToCloud failed", () -> onParticipantsAdded(null));
        }
    }

    /**
     * Runs on the UI thread. Progress is dismissed first so that both outcomes clear it. On
     * success the returned participants are merged into the cached conversation, a
     * participant-added control message is sent with the invites, and the screen closes.
     */
    private void onParticipantsAdded(Conversation conv) {
        progressDialog.dismissProgress();
        if (conv != null) {
            //update the conversation after adding the participants.
            Conversation mergedConv = mergeParticipants(conv, conv.getParticipants());
            // mergeParticipants returns null when the conversation is not cached. In that case the
            // local copy is left alone, but invites still go out.
            if (mergedConv != null) {
                TalkUtils.updateLocalConversation(mergedConv);
            }
            SenderMessage message = new SenderMessage(Message.dummyMessage());
            message.setType(ControlMessageType.PARTICIPANT_ADDED);
            message.setMessageTime(TimeFormatter.nowUtcTimestamp());
            message.setGroup(true);
            // The message uses the id of the conversation this screen opened with, not the id of
            // the returned object.
            message.setConversationId(conversation.getConversationId());
            message.setSenderId(UserUtils.getUserId());
            message.setStatus(0);
            InviteSender.getInstance().sendGroupInvites(conv, message);
            getActivity().onBackPressed();
        } else {
            Toast.makeText(getContext(), "Not able to add participant. Please try again...",
                    Toast.LENGTH_LONG).show();
        }
    }

    private void onSearchClicked(View unused) {
        searchEdit.setCursorVisible(true);
    }

    /**
     * Each text change toggles the cancel button and re-filters the picker. The cancel button
     * clears the text, which comes back through onTextChanged as an empty query and restores the
     * full list.
     */
    private void setupSearchListeners() {
        searchEdit.setOnClickListener(this::onSearchClicked);
        RelativeLayout searchCancel = rootView.findViewById(R.id.search_cancel);
        searchCancel.setOnClickListener(this::onSearchCancelClicked);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() == 0) {
                    searchCancel.setVisibility(View.GONE);
                } else {
                    searchCancel.setVisibility(View.VISIBLE);
                }
                // Filtering is asynchronous; the adapter swaps in the result when it is published.
                if (contactPickerAdapter != null) {
                    contactPickerAdapter.getFilter().filter(s);
                } else {
                    Logger2.log(new RuntimeException("Contacts are not yet loaded, but searching " +
                            "with string" +
                            ""));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Logs the selection count, then clears the query, which shows all contacts again through the
     * text watcher.
     */
    private void onSearchCancelClicked(View unused) {
        int numberOfSelectedParticipants = 0;
        if (selectedContacts != null) {
            numberOfSelectedParticipants = selectedContacts.size();
        }
        AnalyticsEvents.logParticipantsCount("ActivateSearchInNewGroup", numberOfSelectedParticipants);
        searchEdit.setText("");
    }

    /**
     * Every chip is centered, whatever its position.
     */
    private static int getChipAlignment(int pos) {
        return Gravity.CENTER;
    }

    /**
     * Chips are laid out one per row with scrolling, and both spacings use the same dimension.
     */
    private void setupChips() {
        chipsList = rootView.findViewById(R.id.chips_list);
        selectedContacts = new ArrayList<>();
        ChipsLayoutManager chipsLayoutManager = ChipsLayoutManager.newBuilder(getActivity())
                .setChildGravity(0)
                .setScrollingEnabled(true)
                .setGravityResolver(pos -> getChipAlignment(pos))
                .setMaxViewsInRow(1).setRowStrategy(1)
                .build();
        chipsList.setLayoutManager(chipsLayoutManager);
        chipAdapter = new SelectedChipAdapter(selectedContacts, this);
        chipsList.setAdapter(chipAdapter);
        chipsList.addItemDecoration(new SpacingItemDecoration(
                getResources().getDimensionPixelOffset(R.dimen.item_space),
                getResources().getDimensionPixelOffset(R.dimen.item_space)));
    }

    /**
     * A new adapter with unselected rows is built on each call. Without contacts permission no
     * adapter is set, and search stays inactive.
     */
    private void setupContactList() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        contactsList = rootView.findViewById(R.id.contactsRecyclerView);
        contactsList.setLayoutManager(layoutManager);
        if (PermissionUtils.hasContactsPermission(AppContextHolder.getContext())) {
            List<Contact> contacts = contactsViewModel.getContacts().getValue();
            contactPickerAdapter = new ContactPickerAdapter(this, contacts, getActivity());
            contactsList.setAdapter(contactPickerAdapter);
        }
    }

    /**
     * Clearing the search first resets the filter to the full list. In group or add mode, the
     * row's flag is flipped and a chip is added or removed, matched by contact number. In
     * single-contact mode, the keyboard is hidden, the tap position in the shown list is logged
     * and the contact is opened.
     */
    @Override
    public void onContactSelected(SelectableContactViewHolder holder, SelectableContactItem contact) {
        searchEdit.setText("");
        if (isGroup || conversation != null) {
            // Flips the row before the chips are updated. Membership in selectedContacts, not the
            // flag, decides whether a chip is added or removed.
            onSelectAllChanged(holder, !contact.isSelected());
            if (selectedContacts.contains(contact)) {
                //remove chip, and remove from selected contacts
                removeChipLater(contact);
            } else {
                addChip(contact);
            }
            int numberOfSelectedContacts = selectedContacts.size();
            AnalyticsEvents.logParticipantsCount("TapOnContactInNewGroup", numberOfSelectedContacts);
        } else {
            UiUtils.hideKeyboardForActivity(getActivity());
            int index = contactPickerAdapter.getContacts()
                    .indexOf(contact);
            AnalyticsEvents.logTapOnContact(index, "New Chat");
            AppNavigator.openContact(contact, getActivity(), "New Chat");
        }
    }

    /**
     * Updates the row's check icon and background, and stores the flag on the holder's item.
     */
    @Override
    public void onSelectAllChanged(SelectableContactViewHolder holder, boolean isSelected) {
        if (isSelected) {
            holder.checkedIcon.setVisibility(View.VISIBLE);
            holder.parentLayout.setBackgroundColor(ResourceUtils.getColor(R.color.partial_white));
        } else {
            holder.checkedIcon.setBackground(null);
            holder.checkedIcon.setVisibility(View.GONE);
            holder.parentLayout.setBackgroundColor(ResourceUtils.getColor(R.color.white));
        }
        holder.selectedItem.setSelected(isSelected);
    }

    /**
     * Posted to the chips list's queue, so the removal runs later on the UI thread rather than
     * inside the tap handling.
     */
    private void removeChipLater(SelectableContactItem contact) {
        chipsList.post(() -> removeChip(contact));
    }

    /**
     * The index is taken before removal. Rebinding from that index lets later chips pick up their
     * shifted positions, which their remove callbacks capture: removing B from A, B, C removes
     * index 1 and rebinds from 1 on.
     */
    private void removeChip(SelectableContactItem item) {
        int index = selectedContacts.indexOf(item);
        selectedContacts.remove(item);
        chipAdapter.notifyItemRangeChanged(index, selectedContacts.size());
        chipAdapter.notifyItemRemoved(index);
        updateHintVisibility();
    }

    private void updateHintVisibility() {
        if (selectedContacts.isEmpty()) {
            groupNameHint.setVisibility(View.VISIBLE);
        } else {
            groupNameHint.setVisibility(View.GONE);
        }
    }

    /**
     * The contact is known to be absent, so indexOf after add gives its new last position. The
     * notify is posted, just as removals are.
     */
    private void addChip(final SelectableContactItem contact) {
        selectedContacts.add(contact);
        int index = selectedContacts.indexOf(contact);
        if (index != -1) {
            chipsList.post(() -> notifyChipInserted(index));
        } else {
            chipAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Rebinds from the insert point so that captured chip positions stay current, then updates the
     * hint.
     */
    private void notifyChipInserted(int index) {
        chipAdapter.notifyItemRangeChanged(index, selectedContacts.size());
        chipAdapter.notifyItemInserted(index);
        updateHintVisibility();
    }

    @Override
    public void onChipRemoved(int index, SelectableContactItem contact) {
        unselectContact(index, contact);
    }

    private void unselectContact(int index, SelectableContactItem item) {
        // The chip is removed on the chips list's queue. The picker row is looked up in the
        // displayed list. If the contact is filtered out of view, its flag is cleared and the whole
        // list is refreshed instead.
        chipsList.post(() -> removeChipAt(item, index));
        // Looks in the picker list currently displayed, which may be filtered.
        int position = contactPickerAdapter.contacts.indexOf(item);
        if (position != -1) {
            contactsList.post(() -> deselectContactAt(position));
        } else {
            item.setSelected(false);
            contactPickerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * index is the chip's bound position from SelectedChipAdapter.
     */
    private void removeChipAt(SelectableContactItem item, int index) {
        selectedContacts.remove(item);
        chipAdapter.notifyItemRangeChanged(index, selectedContacts.size());
        chipAdapter.notifyItemRemoved(index);
        int numberOfSelectedContacts = selectedContacts.size();
        AnalyticsEvents.logParticipantsCount("RemoveContactInNewGroup", numberOfSelectedContacts);
        updateHintVisibility();
    }

    /**
     * Clears the flag on the shown row, then rebinds that row and the rows after it.
     */
    private void deselectContactAt(int position) {
        contactPickerAdapter.contacts.get(position)
                .setSelected(false);
        contactPickerAdapter.notifyItemRangeChanged(position,
                contactPickerAdapter.contacts.size());
        contactPickerAdapter.notifyItemChanged(position);
    }

    /**
     * Adds the returned participants to the cached conversation's list, skipping ones already
     * present by Participant equality, and stores the merged list on that cached object itself.
     * Cached A, B plus returned B, C gives A, B, C. Returns null when the conversation is not in
     * the cache.
     */
    public Conversation mergeParticipants(Conversation conv, List<Participant> participants) {
        Conversation conversation = ConversationCache.getInstance()
                .getConversation(conv.getConversationId());
        if (conversation != null) {
            List<Participant> participantList = conversation.getParticipants();
            List<Participant> mergedList = new ArrayList<>();
            mergedList.addAll(participantList);
            for (int i = 0; i < participants.size(); i++) {
                Participant participant = participants.get(i);
                if (!participantList.contains(participant)) {
                    mergedList.add(participant);
                }
            }
            conversation.setParticipants(mergedList);
            return conversation;
        }
        return null;
    }
}
