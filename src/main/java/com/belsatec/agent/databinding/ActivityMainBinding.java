/*
 * Wraps the main-screen layout's view tree in one object that holds a typed, non-null field for
 * each of thirteen views found by ID. Either inflate overload builds the tree from
 * R.layout.activity_main and passes its root to bind. bind looks up every view and calls the
 * private constructor only when all of them are present. getRoot later returns that same root.
 * Every field is final, so one instance stays tied to the one tree it was bound to.
 */
package com.belsatec.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and reached only through getRoot. Its type is ConstraintLayout because bind casts
   * the root to that class, so a layout whose top view is of another type passes every ID check
   * and then fails with ClassCastException.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView appTitle;

  @NonNull
  public final MaterialCardView connectionCard;

  @NonNull
  public final MaterialButton disconnectButton;

  @NonNull
  public final TextView emptyJobsText;

  @NonNull
  public final RecyclerView jobsRecyclerView;

  @NonNull
  public final MaterialCardView printerCard;

  @NonNull
  public final TextView printerNameText;

  @NonNull
  public final ImageButton settingsButton;

  @NonNull
  public final TextView statusDetailText;

  @NonNull
  public final ImageView statusIndicator;

  @NonNull
  public final TextView statusText;

  @NonNull
  public final TextView tenantText;

  /**
   * Found by ID among the root's children, so it is a different view from rootView even though
   * both have the same type.
   */
  @NonNull
  public final ConstraintLayout topBar;

  /**
   * Private, so every instance comes from bind, which has already checked each argument for null.
   */
  private ActivityMainBinding(@NonNull ConstraintLayout rootView, @NonNull TextView appTitle,
      @NonNull MaterialCardView connectionCard, @NonNull MaterialButton disconnectButton,
      @NonNull TextView emptyJobsText, @NonNull RecyclerView jobsRecyclerView,
      @NonNull MaterialCardView printerCard, @NonNull TextView printerNameText,
      @NonNull ImageButton settingsButton, @NonNull TextView statusDetailText,
      @NonNull ImageView statusIndicator, @NonNull TextView statusText, @NonNull TextView tenantText,
      @NonNull ConstraintLayout topBar) {
    this.rootView = rootView;
    this.appTitle = appTitle;
    this.connectionCard = connectionCard;
    this.disconnectButton = disconnectButton;
    this.emptyJobsText = emptyJobsText;
    this.jobsRecyclerView = jobsRecyclerView;
    this.printerCard = printerCard;
    this.printerNameText = printerNameText;
    this.settingsButton = settingsButton;
    this.statusDetailText = statusDetailText;
    this.statusIndicator = statusIndicator;
    this.statusText = statusText;
    this.tenantText = tenantText;
    this.topBar = topBar;
  }

  /**
   * Narrows ViewBinding's View return type to ConstraintLayout, so callers can use the root's
   * layout methods without a cast.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent and no attaching, the returned root has no parent until the caller places
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passes false even when attaching, so the returned View is the layout's own root rather than
    // the parent, which is what bind needs; a non-null parent still supplies the root's layout
    // parameters. Attaching is done by hand below, so attachToParent true with a null parent
    // throws NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block and is reported by its resource ID.
    int id;
    missingId: {
      id = R.id.appTitle;
      TextView appTitle = ViewBindings.findChildViewById(rootView, id);
      if (appTitle == null) {
        break missingId;
      }

      id = R.id.connectionCard;
      MaterialCardView connectionCard = ViewBindings.findChildViewById(rootView, id);
      if (connectionCard == null) {
        break missingId;
      }

      id = R.id.disconnectButton;
      MaterialButton disconnectButton = ViewBindings.findChildViewById(rootView, id);
      if (disconnectButton == null) {
        break missingId;
      }

      id = R.id.emptyJobsText;
      TextView emptyJobsText = ViewBindings.findChildViewById(rootView, id);
      if (emptyJobsText == null) {
        break missingId;
      }

      id = R.id.jobsRecyclerView;
      RecyclerView jobsRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (jobsRecyclerView == null) {
        break missingId;
      }

      id = R.id.printerCard;
      MaterialCardView printerCard = ViewBindings.findChildViewById(rootView, id);
      if (printerCard == null) {
        break missingId;
      }

      id = R.id.printerNameText;
      TextView printerNameText = ViewBindings.findChildViewById(rootView, id);
      if (printerNameText == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      ImageButton settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.statusDetailText;
      TextView statusDetailText = ViewBindings.findChildViewById(rootView, id);
      if (statusDetailText == null) {
        break missingId;
      }

      id = R.id.statusIndicator;
      ImageView statusIndicator = ViewBindings.findChildViewById(rootView, id);
      if (statusIndicator == null) {
        break missingId;
      }

      id = R.id.statusText;
      TextView statusText = ViewBindings.findChildViewById(rootView, id);
      if (statusText == null) {
        break missingId;
      }

      id = R.id.tenantText;
      TextView tenantText = ViewBindings.findChildViewById(rootView, id);
      if (tenantText == null) {
        break missingId;
      }

      id = R.id.topBar;
      ConstraintLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      return new ActivityMainBinding((ConstraintLayout) rootView, appTitle, connectionCard,
          disconnectButton, emptyJobsText, jobsRecyclerView, printerCard, printerNameText,
          settingsButton, statusDetailText, statusIndicator, statusText, tenantText, topBar);
    }
    // Reached only through a break. Each lookup stores its ID before searching, so id still holds
    // the ID that failed, and getResourceName turns it into a readable resource name. For example,
    // with appTitle present and connectionCard absent, the message names connectionCard. Lookups
    // run in field order and stop at the first miss, so only one missing view is reported even
    // when several are absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
