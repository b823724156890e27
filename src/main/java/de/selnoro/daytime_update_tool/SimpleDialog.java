/*
 * A dialog fragment that builds an AlertDialog from its arguments bundle and hands button clicks
 * to overridable hooks. ArgumentsBuilder writes the keys. For the title, the message and each
 * button, onCreateDialog uses the plain string if it is present, otherwise the string resource id,
 * and leaves the item out when neither is set. The body view comes from the layout id or else from
 * createView, and each hook receives that same view together with the attached activity. The
 * arguments must be set before the dialog is created, because onCreateDialog reads them with no
 * null check.
 */
package de.selnoro.daytime_update_tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * The activity is cast to A without a check, so a host of the wrong type goes unnoticed until a
 * hook uses it as A.
 */
public class SimpleDialog<A extends Activity> extends DialogFragment {
    /**
     * Each text item has a string key and a separate _ID key for a resource id, so both can be set
     * at once; the string one wins.
     */
    private final static String TITLE = "TITLE";
    private final static String TITLE_ID = "TITLE_ID";
    private final static String MESSAGE = "MESSAGE";
    private final static String MESSAGE_ID = "MESSAGE_ID";
    private final static String LAYOUT = "LAYOUT";
    private final static String POSITIVE = "POSITIVE";
    private final static String POSITIVE_ID = "POSITIVE_ID";
    private final static String NEUTRAL = "NEUTRAL";
    private final static String NEUTRAL_ID = "NEUTRAL_ID";
    private final static String NEGATIVE = "NEGATIVE";
    private final static String NEGATIVE_ID = "NEGATIVE_ID";

    /**
     * Non-null only between onAttach and onDetach; hooks that run after detach get null.
     */
    private A activity;
    /**
     * Read by the button listeners and by setAction when they fire, not captured when they are
     * created.
     */
    private View view;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (A) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.activity = null;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        // Needs the attached activity, which the fragment lifecycle supplies through onAttach
        // before onCreateDialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        // Example: after setTitle("Hi") and setTitle(someId), the title is "Hi".
        if (arguments.containsKey(TITLE)) {
            builder.setTitle(arguments.getString(TITLE));
        } else if (arguments.containsKey(TITLE_ID)) {
            builder.setTitle(arguments.getInt(TITLE_ID));
        }

        if (arguments.containsKey(MESSAGE)) {
            builder.setMessage(arguments.getString(MESSAGE));
        } else if (arguments.containsKey(MESSAGE_ID)) {
            builder.setMessage(arguments.getInt(MESSAGE_ID));
        }

        if(arguments.containsKey(LAYOUT)) {
            // When a layout id is given, createView is never called; the layout is inflated with
            // no parent, using the builder's context.
            view = LayoutInflater.from(builder.getContext()).inflate(arguments.getInt(LAYOUT), null);
        } else {
            view = createView(activity, builder.getContext());
        }

        // A null view leaves a plain title/message dialog.
        if (view != null) builder.setView(view);

        final DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPositive(activity, view);
            }
        };

        // No positive key at all means no positive button and no onPositive from clicks.
        if (arguments.containsKey(POSITIVE)) {
            builder.setPositiveButton(arguments.getString(POSITIVE), positiveListener);
        } else if (arguments.containsKey(POSITIVE_ID)) {
            builder.setPositiveButton(arguments.getInt(POSITIVE_ID), positiveListener);
        }

        final DialogInterface.OnClickListener neutralListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNeutral(activity, view);
            }
        };

        if (arguments.containsKey(NEUTRAL)) {
            builder.setNeutralButton(arguments.getString(NEUTRAL), neutralListener);
        } else if (arguments.containsKey(NEUTRAL_ID)) {
            builder.setNeutralButton(arguments.getInt(NEUTRAL_ID), neutralListener);
        }

        final DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNegative(activity, view);
            }
        };

        if (arguments.containsKey(NEGATIVE)) {
            builder.setNegativeButton(arguments.getString(NEGATIVE), negativeListener);
        } else if (arguments.containsKey(NEGATIVE_ID)) {
            builder.setNegativeButton(arguments.getInt(NEGATIVE_ID), negativeListener);
        }

        return builder.create();
    }

    /**
     * Returns null by default, so there is no custom body unless a subclass supplies one.
     */
    protected View createView(A activity, Context context) {
        return null;
    }

    protected void onPositive(A activity, View view) {}

    protected void onNeutral(A activity, View view) {}

    protected void onNegative(A activity, View view) {}

    /**
     * Lets any editor action on the field, such as the keyboard's done key, act like the positive
     * button: it dismisses first, then calls onPositive and consumes the event.
     */
    protected void setAction(TextView view) {
        view.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                dismiss();
                onPositive(activity, SimpleDialog.this.view);
                return true;
            }
        });
    }

    @Override
    public void showAllowingStateLoss(FragmentManager manager, String tag) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.add(this, tag);
        transaction.commitAllowingStateLoss();
    }

    /**
     * build returns this builder's own bundle, so setter calls made later change bundles already
     * handed out; calling a setter again overwrites its key.
     */
    public static class ArgumentsBuilder {
        private final Bundle args = new Bundle();

        public ArgumentsBuilder setLayout(@LayoutRes int layoutId) {
            args.putInt(LAYOUT, layoutId);
            return this;
        }

        public ArgumentsBuilder setTitle(String title) {
            args.putString(TITLE, title);
            return this;
        }

        public ArgumentsBuilder setTitle(@StringRes int titleId) {
            args.putInt(TITLE_ID, titleId);
            return this;
        }

        public ArgumentsBuilder setMessage(String message) {
            args.putString(MESSAGE, message);
            return this;
        }

        public ArgumentsBuilder setMessage(@StringRes int messageId) {
            args.putInt(MESSAGE_ID, messageId);
            return this;
        }

        public ArgumentsBuilder setPositive(String message) {
            args.putString(POSITIVE, message);
            return this;
        }

        public ArgumentsBuilder setPositive(@StringRes int messageId) {
            args.putInt(POSITIVE_ID, messageId);
            return this;
        }

        public ArgumentsBuilder setNeutral(String message) {
            args.putString(NEUTRAL, message);
            return this;
        }

        public ArgumentsBuilder setNeutral(@StringRes int messageId) {
            args.putInt(NEUTRAL_ID, messageId);
            return this;
        }

        public ArgumentsBuilder setNegative(String message) {
            args.putString(NEGATIVE, message);
            return this;
        }

        public ArgumentsBuilder setNegative(@StringRes int messageId) {
            args.putInt(NEGATIVE_ID, messageId);
            return this;
        }

        public Bundle build() {
            return args;
        }
    }
}
