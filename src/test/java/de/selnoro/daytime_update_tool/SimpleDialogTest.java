/*
 * Tests SimpleDialog fragments hosted by PermissionActivityTest.Screen. Arguments from
 * ArgumentsBuilder set the title, message and buttons, and the Hooked subclass records what its
 * positive, negative and editor-action hooks receive in the static hooks list. Each dialog is
 * shown with showAllowingStateLoss, and the AlertDialog it creates is inspected.
 */
package de.selnoro.daytime_update_tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import de.selnoro.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Dialogs built from ArgumentsBuilder, their buttons and hooks. */
@RunWith(RobolectricTestRunner.class)
public class SimpleDialogTest {

  /**
   * Shared by every dialog and test, so each test that reads it clears it first.
   */
  static final List<Object> hooks = new ArrayList<>();

  /**
   * createView returns an EditText and hands it to setAction. Done in that editor then runs
   * onPositive with the editor as its view, as the last dialog in hooksGetTheActivityAndTheView
   * shows.
   */
  public static class Hooked extends SimpleDialog<PermissionActivityTest.Screen> {
    @Override
    protected View createView(PermissionActivityTest.Screen activity, Context context) {
      EditText text = new EditText(context);
      setAction(text);
      return text;
    }

    @Override
    protected void onPositive(PermissionActivityTest.Screen activity, View view) {
      hooks.add(activity);
      hooks.add(view);
    }

    @Override
    protected void onNegative(PermissionActivityTest.Screen activity, View view) {
      hooks.add("negative");
    }
  }

  private final PermissionActivityTest.Screen screen =
      Robolectric.buildActivity(PermissionActivityTest.Screen.class).setup().get();

  /**
   * Sets the built arguments, shows the fragment without the saved-state check, and idles so
   * getDialog returns the created AlertDialog.
   */
  private AlertDialog show(SimpleDialog<?> dialog, SimpleDialog.ArgumentsBuilder arguments) {
    dialog.setArguments(arguments.build());
    dialog.showAllowingStateLoss(screen.getFragmentManager(), "dialog");
    Start.idle();
    return (AlertDialog) dialog.getDialog();
  }

  @Test
  public void buildsTitleMessageAndButtonsAStringBeatingAnId() {
    // A string beats an id whatever the order. setTitle(id) then setTitle("Title") shows Title,
    // and setPositive("Yes") holds against the later setPositive(R.string.ok).
    AlertDialog dialog = show(new SimpleDialog<>(), new SimpleDialog.ArgumentsBuilder()
        .setTitle(R.string.app_name).setTitle("Title").setMessage(R.string.upload_failed)
        .setPositive("Yes").setPositive(R.string.ok).setNeutral(R.string.update).setNegative("No"));
    assertEquals("Title", shadowOf(dialog).getTitle().toString());
    assertEquals("Upload failed", shadowOf(dialog).getMessage().toString());
    assertEquals("Yes", dialog.getButton(Dialog.BUTTON_POSITIVE).getText().toString());
    assertEquals("Update", dialog.getButton(Dialog.BUTTON_NEUTRAL).getText().toString());
    assertEquals("No", dialog.getButton(Dialog.BUTTON_NEGATIVE).getText().toString());
  }

  @Test
  public void hooksGetTheActivityAndTheView() {
    hooks.clear();
    // Three dialogs in turn. The positive click records the activity and the view, the negative
    // click records negative, and Done in the editor of a buttonless dialog records the activity
    // and that editor, then closes the dialog.
    AlertDialog dialog = show(new Hooked(), new SimpleDialog.ArgumentsBuilder().setPositive(R.string.ok));
    EditText view = findEditText(dialog.getWindow().getDecorView());
    dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
    dialog = show(new Hooked(), new SimpleDialog.ArgumentsBuilder().setNegative("No"));
    dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
    Start.idle();
    dialog = show(new Hooked(), new SimpleDialog.ArgumentsBuilder());
    EditText action = findEditText(dialog.getWindow().getDecorView());
    action.onEditorAction(EditorInfo.IME_ACTION_DONE);
    Start.idle();
    assertEquals(Arrays.asList(screen, view, "negative", screen, action), hooks);
    assertFalse(dialog.isShowing());
  }

  @Test
  public void layoutWinsOverCreateView() {
    hooks.clear();
    // With a layout set, its views are used and createView's EditText never appears.
    AlertDialog dialog = show(new Hooked(), new SimpleDialog.ArgumentsBuilder().setLayout(R.layout.dialog_finished));
    assertTrue(dialog.findViewById(R.id.text_message) != null);
    assertEquals(null, findEditText(dialog.getWindow().getDecorView()));
  }

  /**
   * Depth-first search of the view tree for the first EditText, or null when there is none.
   */
  private static EditText findEditText(View view) {
    if (view instanceof EditText) {
      return (EditText) view;
    }
    if (view instanceof android.view.ViewGroup) {
      for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
        EditText found = findEditText(((android.view.ViewGroup) view).getChildAt(i));
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }
}
