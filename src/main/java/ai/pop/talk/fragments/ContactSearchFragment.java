/*
 * Shows a searchable list of the device's contacts. When the view is created, the contacts are
 * read on a background thread if permission is held, copied, and handed to the list adapter on the
 * main thread. Each change to the search text filters that adapter. Without permission, typing
 * asks for contacts access instead, and a grant starts the load again. On resume the fragment
 * sends the activity its action-bar state, which is built once and then reused.
 */
package ai.pop.talk.fragments;

import ai.pop.talk.R;
import ai.pop.talk.adapters.ContactSearchAdapter;
import ai.pop.talk.app2.BaseFragment;
import ai.pop.talk.app2.TaskRunner;
import ai.pop.talk.app2.UiState;
import ai.pop.talk.model.Contact;
import ai.pop.talk.utils.AnalyticsEvents;
import ai.pop.talk.utils.ContactsRepository;
import ai.pop.talk.utils.PermissionUtils;
import ai.pop.talk.utils.ResourceUtils;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.appscope.prefs.AppContextHolder;

import java.util.ArrayList;
import java.util.List;

public class ContactSearchFragment extends BaseFragment {

    /**
     * Sent with the contacts request and checked again in onRequestPermissionsResult, so only
     * results for this request start a reload.
     */
    public final int permissionRequestCode = 6;
    private RecyclerView recyclerView;

    /**
     * Written on the background thread in loadContacts and read on the main thread in bindAdapter.
     * It stays null while permission is missing.
     */
    private List<Contact> contacts;
    private ContactSearchAdapter adapter;

    public ContactSearchFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.search_conversation_list, container, false);

        recyclerView = view.findViewById(R.id.conversationList);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The adapter is not attached here. It is set only after the background load posts
        // bindAdapter back to the main thread.
        startLoadContacts();

        AnalyticsEvents.logSimpleEvent("Show Search");

        return view;
    }

    private void renderData() {
        TaskRunner.runOnMainThread("render data", this::bindAdapter);
    }

    /**
     * With a null or empty list no adapter is created, so adapter stays null and search typing
     * filters nothing.
     */
    private void bindAdapter() {
        if (contacts != null && contacts.size() > 0) {
            adapter = new ContactSearchAdapter(contacts, getActivity());
            recyclerView.setAdapter(adapter);
        }
    }

    private void startLoadContacts() {
        TaskRunner.runInBackground("# onCreateView, getAudioFileFor contacts ", this::loadContacts);
    }

    /**
     * Without permission this returns quietly. The request is made only once the user types a
     * query.
     */
    private void loadContacts() {
        if (PermissionUtils.hasContactsPermission(AppContextHolder.getContext())) {
            // A copy: the adapter filters the list it is given in place, and the repository's
            // list is the one the picker and the suggestions read.
            contacts = new ArrayList<>(ContactsRepository.getInstance().getContacts());
            renderData();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);

        MenuItem item = menu.findItem(R.id.action_search);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        EditText searchTextView = searchView.findViewById(R.id.search_src_text);
        searchTextView.setTextColor(Color.BLACK);
        searchTextView.setHintTextColor(Color.parseColor("#BFBFBF"));

        item.expandActionView();
        searchView.setQueryHint(ResourceUtils.getFormattedString(R.string.search_hint));
        searchView.setOnQueryTextFocusChangeListener(ContactSearchFragment::onQueryFocusChanged);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Permission is checked on every text change. While it is denied, each keystroke
                // asks again.
                if (PermissionUtils.hasContactsPermission(AppContextHolder.getContext())) {
                    if (adapter != null) {
                        // The query is trimmed before filtering, so " ann " filters the same as
                        // "ann".
                        adapter.filter(newText.trim());
                    }
                } else {
                    requestContactsPermission();
                }

                return false;
            }
        });

        MenuItemCompat.setOnActionExpandListener(item, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Collapsing the search field closes the screen, because isHomeEnabled finishes
                // the activity. Its return value is not used here.
                isHomeEnabled();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }
        });
    }

    private static void onQueryFocusChanged(View v, boolean hasFocus) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing the activity here still falls through to the superclass handler.
        if (item.getItemId() == android.R.id.home) {
            getActivity().finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isShowingProgress() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        // Only the first result is read, matching the single READ_CONTACTS permission requested.
        if (requestCode == permissionRequestCode && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLoadContacts();
        }
    }

    @Override
    public void refresh() {
        // The state is built on the first refresh only. Later resumes send the same object to the
        // activity again.
        if (uiState == null) {
            List<Integer> overflowItems = new ArrayList<>();
            overflowItems.add(R.id.menu_search);

            uiState = new UiState(
                    UiState.ActionBarState.ActionBarShown,
                    UiState.IndicatorState.IndicatorShown,
                    UiState.LogoState.LogoShown,
                    null,
                    null,
                    overflowItems
            );
        }

        notifyActivity(uiState);
    }

    public void requestContactsPermission() {
        requestPermissions(
                new String[]{Manifest.permission.READ_CONTACTS},
                permissionRequestCode);
    }

    @Override
    public boolean isHomeEnabled() {
        // Calling this finishes the activity as a side effect, so any caller that only wants the
        // flag also closes the screen.
        getActivity().finish();
        return false;
    }
}
