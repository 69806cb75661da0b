/*
 * Static helpers that show, stack and pop fragments in a FragmentActivity's container and keep its
 * back stack in step. replaceFragment empties the back stack before adding, while
 * showFragmentOrDialog and pushFragment hide the current screen and add the new one on top.
 * popFragment asks the Screen found in R.id.container whether it handles back itself, then pops or
 * finishes the activity. Each show path first dismisses any open DialogFragment held under the
 * "dialog" tag. Most entry points do nothing when the activity is null or finishing, but
 * popFragment calls the activity directly, so it needs a live one.
 */
package ai.pop.talk.app2;

import ai.pop.talk.R;

import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.inputmethod.InputMethodManager;

public final class FragmentNavigator {
    public static void replaceFragment(FragmentActivity activity, String tag, Bundle arg) {
        replaceFragmentInContainer(activity, tag, arg, R.id.container);
    }

    public static void replaceFragmentInContainer(FragmentActivity activity, String tag, Bundle arg, int containerId) {
        FragmentManager fragmentManager;
        DialogFragment dialog;
        if (activity != null && !activity.isFinishing()) {
            if (!TextUtils.isEmpty(tag)) {
                fragmentManager = activity.getSupportFragmentManager();
                FragmentTransaction trans = fragmentManager.beginTransaction();
                // Any showing dialog is dismissed before the new screen goes in, so a dialog never
                // stays over a screen it was not opened for.
                dialog = (DialogFragment) fragmentManager.findFragmentByTag("dialog");
                if (dialog != null && dialog.getDialog() != null) {
                    dialog.dismiss();
                }
                // Popping from null with flag 1 (inclusive) empties the whole back stack at once.
                // trans is committed afterwards, so the new fragment becomes the only entry.
                fragmentManager.popBackStackImmediate((String) null, 1);
                // Fragment.instantiate builds the fragment by class name, so tag must be a
                // Fragment's full class name. The same string serves as fragment tag and
                // back-stack name.
                trans.add(containerId, Fragment.instantiate(activity, tag, arg), tag);
                trans.addToBackStack(tag);
                // commitAllowingStateLoss still runs after the activity has saved its state, but
                // the transaction is not kept if that state is later restored.
                trans.commitAllowingStateLoss();
            }
        }
    }

    public static void showFragmentOrDialog(FragmentActivity activity, String tag, Bundle arg, boolean dialogNoBackstack) {
        showFragmentOrDialogInContainer(activity, tag, arg, dialogNoBackstack, R.id.container);
    }

    public static void showFragmentOrDialogInContainer(FragmentActivity activity, String fragmentName, Bundle arg, boolean noBackstack, int containerId) {
        FragmentManager fm;
        FragmentTransaction trans;
        DialogFragment dialog;
        if (activity != null && !activity.isFinishing()) {
            if (fragmentName != null && fragmentName.length() != 0) {
                fm = activity.getSupportFragmentManager();
                trans = fm.beginTransaction();
                dialog = (DialogFragment) fm.findFragmentByTag("dialog");
                if (dialog != null && dialog.getDialog() != null) {
                    dialog.dismiss();
                }
                // The new fragment is a DialogFragment when it goes under the "dialog" tag with request code
                // 900, and noBackstack is then forced to true whatever the caller passed.
                Fragment fragment = Fragment.instantiate(activity, fragmentName, arg);
                // The fragment now in the container, or null when it is empty. It becomes the
                // target of a dialog or is hidden below the new screen.
                BaseFragment currentFragment = (BaseFragment) activity.getSupportFragmentManager().findFragmentById(containerId);
                if (fragment instanceof DialogFragment) {
                    fragment.setTargetFragment(currentFragment, 900);
                    trans.add(fragment, "dialog");
                    noBackstack = true;
                } else {
                    if (currentFragment != null) {
                        // Hiding rather than removing keeps the old fragment and its view alive,
                        // so popping this entry shows it again as it was.
                        trans.hide(currentFragment);
                    }
                    if (arg != null) {
                        // A "target_code" of 0 or more links the new fragment to the current one
                        // with that request code; for example, 5 sets currentFragment as target
                        // with code 5. A missing key or -1 sets no target.
                        int targetRequestCode = arg.getInt("target_code", -1);
                        if (targetRequestCode > -1) {
                            fragment.setTargetFragment(currentFragment, targetRequestCode);
                        }
                    }
                    trans.add(containerId, fragment, fragmentName);
                }
                // Without a back-stack entry, a later pop does not undo this hide and add; dialogs
                // always take that path.
                if (!noBackstack) {
                    trans.addToBackStack(fragmentName);
                }
                // A plain commit, unlike the one in replaceFragmentInContainer, throws if it runs
                // after the activity has saved its state.
                trans.commit();
            }
        }
    }

    /**
     * Adds the screen with a back-stack entry, unless the class is a DialogFragment, which still
     * skips the back stack.
     */
    public static void pushFragment(FragmentActivity activity, String tag, Bundle arg) {
        showFragmentOrDialog(activity, tag, arg, false);
    }

    /**
     * Null when the activity is null or finishing, or when nothing is in R.id.container.
     */
    public static BaseFragment getCurrentFragment(FragmentActivity activity) {
        BaseFragment baseFragment = null;
        if (activity != null && !activity.isFinishing()) {
            return (BaseFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        }
        return baseFragment;
    }

    public static void popFragment(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        Screen screen = getCurrentFragment(activity);
        // If onBackPressed returns true, the screen has handled back itself and nothing is popped.
        // Nothing happens either when no fragment is shown.
        if (screen != null && !screen.onBackPressed()) {
            String tag = screen.getBackStackTag();
            // Pops only while at least two entries exist. With 3 entries, 2 > 0 and one entry is
            // popped. With 1 entry, 0 > 0 fails and the activity finishes rather than leaving the
            // container empty.
            if (fm.getBackStackEntryCount() - 1 > 0) {
                if (tag == null) {
                    fm.popBackStack((String) null, 0);
                } else {
                    // runOnUiThread runs the tagged pop at once on the UI thread, and otherwise
                    // queues it there. fm and tag are captured by the Runnable.
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            FragmentNavigator.popBackStackToTag(fm, tag);
                        }
                    });
                }
                // Hides the soft keyboard after a pop. Any exception, for example from a missing
                // window, is swallowed so navigation still completes.
                try {
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService("input_method");
                    IBinder binder = activity.getWindow().getDecorView().getWindowToken();
                    imm.hideSoftInputFromWindow(binder, 0);
                } catch (Exception e) {
                }
            } else {
                activity.finish();
            }
        }
    }

    private static void popBackStackToTag(FragmentManager fm, String tag) {
        // Pops down to the newest entry named tag and keeps that entry. popBackStackImmediate
        // returns false when nothing is popped, because no entry has that name or it is already on
        // top. The whole stack is then cleared.
        if (!fm.popBackStackImmediate(tag, 0)) {
            fm.popBackStackImmediate((String) null, 1);
        }
    }

    /**
     * Counts the entries below the top one: 3 entries give 2, a single entry gives 0 and an empty
     * stack gives -1. A null or finishing activity also returns -1.
     */
    public static int getBackStackDepth(FragmentActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return -1;
        }
        return activity.getSupportFragmentManager().getBackStackEntryCount() - 1;
    }
}
