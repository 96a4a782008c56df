/*
 * Gives the settings layout a typed handle for each of its twenty-two views found by ID, and each
 * handle is checked non-null before the object exists. Control runs one way: an inflate overload
 * builds the tree from R.layout.activity_settings and hands its root to bind. bind looks up each
 * view in turn and either passes the full set to the private constructor or throws on the first
 * absent one. The instance holds only final references into that single tree, and getRoot exposes
 * the tree's top view.
 */
package com.belsatec.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatec.agent.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Private, with getRoot as its only way out. It is declared as ConstraintLayout because bind
   * casts the inflated root to that class before constructing.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final RecyclerView btDevicesRecyclerView;

  @NonNull
  public final MaterialCardView btSelectorCard;

  /**
   * Five Chip fields and two ChipGroup fields are each looked up by their own ID, so a chip is
   * reachable directly whether or not code also goes through a group.
   */
  @NonNull
  public final Chip chip58mm;

  @NonNull
  public final Chip chip76mm;

  @NonNull
  public final Chip chip80mm;

  @NonNull
  public final Chip chipBluetooth;

  @NonNull
  public final Chip chipUsb;

  @NonNull
  public final ChipGroup connectionTypeChipGroup;

  /**
   * Each text entry is held as two fields, a TextInputEditText and a TextInputLayout, and each has
   * its own ID lookup and null check in bind.
   */
  @NonNull
  public final TextInputEditText deviceNameEditText;

  @NonNull
  public final TextInputLayout deviceNameLayout;

  @NonNull
  public final TextView noBtText;

  @NonNull
  public final TextView noUsbText;

  @NonNull
  public final ChipGroup printerTypeChipGroup;

  @NonNull
  public final MaterialButton saveButton;

  @NonNull
  public final TextInputEditText serverUrlEditText;

  @NonNull
  public final TextInputLayout serverUrlLayout;

  @NonNull
  public final TextView settingsTitle;

  @NonNull
  public final MaterialButton testPrintButton;

  @NonNull
  public final ConstraintLayout topBar;

  @NonNull
  public final RecyclerView usbDevicesRecyclerView;

  @NonNull
  public final MaterialCardView usbSelectorCard;

  /**
   * Parameters follow field order. Several neighbours share a type, such as the five Chip and the
   * two TextInputEditText parameters, so swapping two of them at the call in bind still compiles
   * but binds each field to the wrong view.
   */
  private ActivitySettingsBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButton, @NonNull RecyclerView btDevicesRecyclerView,
      @NonNull MaterialCardView btSelectorCard, @NonNull Chip chip58mm, @NonNull Chip chip76mm,
      @NonNull Chip chip80mm, @NonNull Chip chipBluetooth, @NonNull Chip chipUsb,
      @NonNull ChipGroup connectionTypeChipGroup, @NonNull TextInputEditText deviceNameEditText,
      @NonNull TextInputLayout deviceNameLayout, @NonNull TextView noBtText,
      @NonNull TextView noUsbText, @NonNull ChipGroup printerTypeChipGroup,
      @NonNull MaterialButton saveButton, @NonNull TextInputEditText serverUrlEditText,
      @NonNull TextInputLayout serverUrlLayout, @NonNull TextView settingsTitle,
      @NonNull MaterialButton testPrintButton, @NonNull ConstraintLayout topBar,
      @NonNull RecyclerView usbDevicesRecyclerView, @NonNull MaterialCardView usbSelectorCard) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.btDevicesRecyclerView = btDevicesRecyclerView;
    this.btSelectorCard = btSelectorCard;
    this.chip58mm = chip58mm;
    this.chip76mm = chip76mm;
    this.chip80mm = chip80mm;
    this.chipBluetooth = chipBluetooth;
    this.chipUsb = chipUsb;
    this.connectionTypeChipGroup = connectionTypeChipGroup;
    this.deviceNameEditText = deviceNameEditText;
    this.deviceNameLayout = deviceNameLayout;
    this.noBtText = noBtText;
    this.noUsbText = noUsbText;
    this.printerTypeChipGroup = printerTypeChipGroup;
    this.saveButton = saveButton;
    this.serverUrlEditText = serverUrlEditText;
    this.serverUrlLayout = serverUrlLayout;
    this.settingsTitle = settingsTitle;
    this.testPrintButton = testPrintButton;
    this.topBar = topBar;
    this.usbDevicesRecyclerView = usbDevicesRecyclerView;
    this.usbSelectorCard = usbSelectorCard;
  }

  /**
   * Returns the same object bind received, typed as ConstraintLayout instead of plain View, so
   * layout-specific calls need no cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Null parent and no attaching, so the root comes back detached and the caller decides where
    // it goes.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false to the inflater so the result is always the layout's own root, which bind
    // needs, while a supplied parent still provides its layout parameters. Attaching happens by
    // hand just below, so attachToParent true requires a non-null parent or addView throws
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block and is reported by its resource ID.
    int id;
    // The block ends either in the return at its bottom or in a break, so the code after it runs
    // only when some lookup came back null.
    missingId: {
      id = R.id.backButton;
      ImageButton backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.btDevicesRecyclerView;
      RecyclerView btDevicesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (btDevicesRecyclerView == null) {
        break missingId;
      }

      id = R.id.btSelectorCard;
      MaterialCardView btSelectorCard = ViewBindings.findChildViewById(rootView, id);
      if (btSelectorCard == null) {
        break missingId;
      }

      // The three size chips are checked in ascending order, so if more than one is absent, the
      // error names the 58mm one first.
      id = R.id.chip58mm;
      Chip chip58mm = ViewBindings.findChildViewById(rootView, id);
      if (chip58mm == null) {
        break missingId;
      }

      id = R.id.chip76mm;
      Chip chip76mm = ViewBindings.findChildViewById(rootView, id);
      if (chip76mm == null) {
        break missingId;
      }

      id = R.id.chip80mm;
      Chip chip80mm = ViewBindings.findChildViewById(rootView, id);
      if (chip80mm == null) {
        break missingId;
      }

      id = R.id.chipBluetooth;
      Chip chipBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (chipBluetooth == null) {
        break missingId;
      }

      id = R.id.chipUsb;
      Chip chipUsb = ViewBindings.findChildViewById(rootView, id);
      if (chipUsb == null) {
        break missingId;
      }

      id = R.id.connectionTypeChipGroup;
      ChipGroup connectionTypeChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (connectionTypeChipGroup == null) {
        break missingId;
      }

      id = R.id.deviceNameEditText;
      TextInputEditText deviceNameEditText = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameEditText == null) {
        break missingId;
      }

      id = R.id.deviceNameLayout;
      TextInputLayout deviceNameLayout = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameLayout == null) {
        break missingId;
      }

      id = R.id.noBtText;
      TextView noBtText = ViewBindings.findChildViewById(rootView, id);
      if (noBtText == null) {
        break missingId;
      }

      id = R.id.noUsbText;
      TextView noUsbText = ViewBindings.findChildViewById(rootView, id);
      if (noUsbText == null) {
        break missingId;
      }

      id = R.id.printerTypeChipGroup;
      ChipGroup printerTypeChipGroup = ViewBindings.findChildViewById(rootView, id);
      if (printerTypeChipGroup == null) {
        break missingId;
      }

      id = R.id.saveButton;
      MaterialButton saveButton = ViewBindings.findChildViewById(rootView, id);
      if (saveButton == null) {
        break missingId;
      }

      id = R.id.serverUrlEditText;
      TextInputEditText serverUrlEditText = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlEditText == null) {
        break missingId;
      }

      id = R.id.serverUrlLayout;
      TextInputLayout serverUrlLayout = ViewBindings.findChildViewById(rootView, id);
      if (serverUrlLayout == null) {
        break missingId;
      }

      id = R.id.settingsTitle;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.testPrintButton;
      MaterialButton testPrintButton = ViewBindings.findChildViewById(rootView, id);
      if (testPrintButton == null) {
        break missingId;
      }

      id = R.id.topBar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      // The last two lookups follow topBar only because checks run in field order. Moving a lookup
      // changes which ID the error reports when several views are missing, but it does not change
      // the result when all are present.
      id = R.id.usbDevicesRecyclerView;
      RecyclerView usbDevicesRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (usbDevicesRecyclerView == null) {
        break missingId;
      }

      id = R.id.usbSelectorCard;
      MaterialCardView usbSelectorCard = ViewBindings.findChildViewById(rootView, id);
      if (usbSelectorCard == null) {
        break missingId;
      }

      // Runs only after all twenty-two lookups returned non-null. If the root is not a
      // ConstraintLayout, the cast throws ClassCastException here instead of the missing-view
      // error below.
      return new ActivitySettingsBinding((ConstraintLayout) rootView, backButton,
          btDevicesRecyclerView, btSelectorCard, chip58mm, chip76mm, chip80mm, chipBluetooth,
          chipUsb, connectionTypeChipGroup, deviceNameEditText, deviceNameLayout, noBtText, noUsbText,
          printerTypeChipGroup, saveButton, serverUrlEditText, serverUrlLayout, settingsTitle,
          testPrintButton, topBar, usbDevicesRecyclerView, usbSelectorCard);
    }
    // id still holds the ID whose lookup failed, because every step assigns it before searching.
    // getResourceName turns that integer into its resource name for the message; with backButton
    // present and btDevicesRecyclerView absent, the message names btDevicesRecyclerView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
