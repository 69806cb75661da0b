package ai.pop.talk;

import ai.pop.talk.app2.PreferenceKeys;
import ai.pop.talk.utils.ResourceUtils;
import ai.pop.talk.utils.UserUtils;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextSwitcher;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import q.rorbin.verticaltablayout.VerticalTabLayout;
import q.rorbin.verticaltablayout.c.d;

public class LaunchScreen extends AppCompatActivity {

    private TextSwitcher titleSwitcher;
    private TextSwitcher descriptionSwitcher;
    private String[] titles;
    private String[] descriptions;
    private int currentTab;
    private boolean tabChangedByTimer;
    private Timer autoSwitchTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Added before super.onCreate and setContentView so the window is full screen from the
        // start.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch_screen);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        titleSwitcher = findViewById(R.id.description);
        descriptionSwitcher = findViewById(R.id.description_second_part_text);
        setupSwitcherAnimations();
        setupTermsText();

        titles = ResourceUtils.getStringArray(R.array.LaunchScreenTitles);
        descriptions = ResourceUtils.getStringArray(R.array.LaunchScreenDescriptions);
        // Both arrays are indexed by tab position, so each needs at least as many entries as there
        // are tabs (four).
        titleSwitcher.setText(titles[0]);
        descriptionSwitcher.setText(descriptions[0]);

        setupTabLayout();

        findViewById(R.id.proceed)
                .setOnClickListener(this::onProceedClicked);
        // A registered user for whom b_2.a returns true on the accepted-terms key skips the intro
        // and goes straight to verification.
        if ((UserUtils.isUserRegistered() &&
                com.appscope.prefs.AppContextHolder.get(PreferenceKeys.acceptedTermsOfService))) {
            startActivity(new Intent(LaunchScreen.this, VerificationActivity.class));
            // finishAffinity also finishes activities below this one in the task, so Back cannot
            // return to the intro.
            finishAffinity();
        }
    }

    private void onProceedClicked(View view) {
        // Proceed sits under the terms text: tapping it accepts them.
        com.appscope.prefs.AppContextHolder.put(PreferenceKeys.acceptedTermsOfService, true);
        startActivity(new Intent(LaunchScreen.this, VerificationActivity.class));
        finishAffinity();
    }

    private void setupTermsText() {
        TextView txtTerms = findViewById(R.id.txtTerms);
        // On API 24 and later, FROM_HTML_MODE_LEGACY parses the same way as the single-argument
        // form used on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtTerms.setText(Html.fromHtml(ResourceUtils.getFormattedString(R.string.terms_of_service), Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtTerms.setText(Html.fromHtml(ResourceUtils.getFormattedString(R.string.terms_of_service)));
        }
        // Without LinkMovementMethod the links in the terms text would not respond to taps.
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setupSwitcherAnimations() {
        titleSwitcher.setFactory(this::createTitleView);
        descriptionSwitcher.setFactory(this::createDescriptionView);
        titleSwitcher.setInAnimation(this, R.anim.fadein);
        titleSwitcher.setOutAnimation(this, R.anim.fadeout);
        descriptionSwitcher.setInAnimation(this, R.anim.fadein);
        descriptionSwitcher.setOutAnimation(this, R.anim.fadeout);
    }

    private View createTitleView() {
        // The switcher calls this factory for each of its child views. The wrapper applies the
        // style to each new TextView.
        Context context = new ContextThemeWrapper(LaunchScreen.this, R.style.DescriptionLaunchScreenText);
        return new TextView(context);
    }

    private View createDescriptionView() {
        Context context = new ContextThemeWrapper(LaunchScreen.this, R.style.DescriptionLaunchScreenTextPartTwo);
        return new TextView(context);
    }

    // Tabs switch every 5 seconds until the user selects one
    private void setupTabLayout() {
        currentTab = 0;
        VerticalTabLayout tabLayout = findViewById(R.id.tablayout);
        tabLayout.setTabAdapter(new TabAdapter());
        tabLayout.setTabSelected(0);

        tabLayout.a(new VerticalTabLayout.b_2() {
            @Override
            public void a(d tabView, int position) {
                titleSwitcher.setText(titles[position]);
                descriptionSwitcher.setText(descriptions[position]);
                // Only a user selection cancels the timer. A selection made by the timer just
                // clears the flag, so the cycle continues.
                if (!tabChangedByTimer) {
                    autoSwitchTimer.cancel();
                }
                tabChangedByTimer = false;
            }

            @Override
            public void b(d tab, int position) {

            }
        });

        autoSwitchTimer = new Timer();
        // TimerTask.run executes on the Timer's own thread, not the main thread.
        autoSwitchTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                currentTab++;
                // The bound 3 must equal the tab count minus one. Ticks at 5, 10 and 15 s select
                // tabs 1, 2 and 3, and the tick at 20 s wraps back to tab 0.
                if (currentTab > 3) {
                    currentTab = 0;
                }
                final int nextTab = currentTab;
                runOnUiThread(() -> {
                    tabChangedByTimer = true;
                    tabLayout.setTabSelected(nextTab);
                });
            }
        }, 5000,5000);
    }

    @Override
    protected void onDestroy() {
        autoSwitchTimer.cancel();
        super.onDestroy();
    }

    private static class TabItem {
        int selectedIconRes;
        int iconRes;
        String title;

        TabItem(int selectedIconRes, int iconRes, String title) {
            this.selectedIconRes = selectedIconRes;
            this.iconRes = iconRes;
            this.title = title;
        }
    }

    private class TabAdapter implements q.rorbin.verticaltablayout.a.a_2 {

        List<TabItem> items = new ArrayList<>();

        TabAdapter() {
            // Every title is null; the text shown comes from the two switchers instead. The order
            // of the four items defines tab positions 0 to 3.
            Collections.addAll(items,
                    new TabItem(R.drawable.launch_screen_free_sms_selected, R.drawable.launch_screen_free_sms, null),
                    new TabItem(R.drawable.launch_screen_fast_selected, R.drawable.launch_screen_fast, null),
                    new TabItem(R.drawable.launch_screen_secure_selected, R.drawable.launch_screen_secure, null),
                    new TabItem(R.drawable.launch_screen_voice_selected, R.drawable.launch_screen_voice, null)
            );
        }

        @Override
        public int a() {
            // The timer's wrap bound and the sizes of the text arrays depend on this count.
            return items.size();
        }

        @Override
        public q.rorbin.verticaltablayout.c.a_2.b_2 b(int position) {
            TabItem item = items.get(position);
            return new q.rorbin.verticaltablayout.c.a_2.b_2.a_3()
                    .a(item.selectedIconRes, item.iconRes)
                    .a(Gravity.START)
                    .a();
        }

        @Override
        public q.rorbin.verticaltablayout.c.a_2.c_2 c(int position) {
            TabItem item = items.get(position);
            return new q.rorbin.verticaltablayout.c.a_2.c_2.a_3()
                    .a(item.title)
                    .a(0xFF36BC9B, 0xFF757575)
                    .a();
        }

        @Override
        public q.rorbin.verticaltablayout.c.a_2.a_3 a(int position) {
            return null;
        }

        @Override
        public int d(int position) {
            return -1;
        }
    }
}
