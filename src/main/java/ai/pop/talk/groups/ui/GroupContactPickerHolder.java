/*
 * Row holder that, when its search-list layout is tapped, logs the create-group event and opens
 * CreateNewChatActivity. It passes a bundle under "contact_picker" with "is_group" set to true,
 * then finishes the current activity.
 */
package ai.pop.talk.groups.ui;

import ai.pop.talk.R;
import ai.pop.talk.utils.AnalyticsEvents;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

public class GroupContactPickerHolder extends RecyclerView.ViewHolder
{
    private android.support.v4.app.FragmentActivity activity;

    public GroupContactPickerHolder(View itemView, android.support.v4.app.FragmentActivity activity)
    {
        super(itemView);
        this.activity = activity;

        LinearLayout parent = itemView.findViewById(R.id.searchListItemLayout);
        parent.setOnClickListener(view -> onItemClick(view));
    }

    private void onItemClick(View v)
    {
        openCreateChat();
    }

    private void openCreateChat()
    {
        AnalyticsEvents.logCreateGroupTapped();

        Bundle args = new Bundle();
        args.putBoolean("is_group", true);

        Intent intent = new Intent(activity, CreateNewChatActivity.class);
        intent.putExtra("contact_picker", args);
        activity.startActivity(intent);

        // The current activity is finished right after the new one starts, so it does not stay
        // below it.
        activity.finish();
    }

}
