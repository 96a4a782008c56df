/*
 * Binds the views of the activity_welcome layout to typed fields so callers can reach them without
 * repeated lookups. A caller either uses inflate, which builds the view tree and hands its root to
 * bind, or calls bind directly on a tree that is already inflated. bind resolves every required
 * child, and the private constructor stores them. The root stays private and is reached through
 * getRoot, while the child views are public final fields fixed at construction.
 */
package com.belsatec.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatec.agent.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * Each field is set once in the constructor and never reassigned, so a binding stays tied to one
 * inflated tree for its whole life.
 */
public final class ActivityWelcomeBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final MaterialButton connectButton;

  @NonNull
  public final LinearLayout headerSection;

  @NonNull
  public final TextView printerArrow;

  @NonNull
  public final MaterialCardView printerCard;

  @NonNull
  public final TextView printerLabel;

  @NonNull
  public final TextView printerNameText;

  @NonNull
  public final TextView settingsLink;

  @NonNull
  public final TextInputEditText tokenEditText;

  @NonNull
  public final TextInputLayout tokenInputLayout;

  @NonNull
  public final TextView versionText;

  /**
   * Private so that instances only come from bind, which has already checked that every argument
   * is non-null.
   */
  private ActivityWelcomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull MaterialButton connectButton, @NonNull LinearLayout headerSection,
      @NonNull TextView printerArrow, @NonNull MaterialCardView printerCard,
      @NonNull TextView printerLabel, @NonNull TextView printerNameText,
      @NonNull TextView settingsLink, @NonNull TextInputEditText tokenEditText,
      @NonNull TextInputLayout tokenInputLayout, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.connectButton = connectButton;
    this.headerSection = headerSection;
    this.printerArrow = printerArrow;
    this.printerCard = printerCard;
    this.printerLabel = printerLabel;
    this.printerNameText = printerNameText;
    this.settingsLink = settingsLink;
    this.tokenEditText = tokenEditText;
    this.tokenInputLayout = tokenInputLayout;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attach, so the root gets no layout parameters from a
    // container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true. The parent, if
    // given, only supplies layout parameters, and attaching is done by hand on the next lines.
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    if (attachToParent) {
      // With attachToParent true and a null parent, this call throws a NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelcomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each lookup overwrites id before it runs, so when a view is missing the break leaves id
    // holding that view's ID. For example, if connectButton is found but headerSection is not, id
    // is R.id.headerSection when control reaches the throw. Lookups run in the listed order and
    // stop at the first miss.
    missingId: {
      id = R.id.connectButton;
      MaterialButton connectButton = ViewBindings.findChildViewById(rootView, id);
      if (connectButton == null) {
        break missingId;
      }

      id = R.id.headerSection;
      LinearLayout headerSection = ViewBindings.findChildViewById(rootView, id);
      if (headerSection == null) {
        break missingId;
      }

      id = R.id.printerArrow;
      TextView printerArrow = ViewBindings.findChildViewById(rootView, id);
      if (printerArrow == null) {
        break missingId;
      }

      id = R.id.printerCard;
      MaterialCardView printerCard = ViewBindings.findChildViewById(rootView, id);
      if (printerCard == null) {
        break missingId;
      }

      id = R.id.printerLabel;
      TextView printerLabel = ViewBindings.findChildViewById(rootView, id);
      if (printerLabel == null) {
        break missingId;
      }

      id = R.id.printerNameText;
      TextView printerNameText = ViewBindings.findChildViewById(rootView, id);
      if (printerNameText == null) {
        break missingId;
      }

      id = R.id.settingsLink;
      TextView settingsLink = ViewBindings.findChildViewById(rootView, id);
      if (settingsLink == null) {
        break missingId;
      }

      id = R.id.tokenEditText;
      TextInputEditText tokenEditText = ViewBindings.findChildViewById(rootView, id);
      if (tokenEditText == null) {
        break missingId;
      }

      id = R.id.tokenInputLayout;
      TextInputLayout tokenInputLayout = ViewBindings.findChildViewById(rootView, id);
      if (tokenInputLayout == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a ConstraintLayout; any other root type fails here
      // with a ClassCastException.
      return new ActivityWelcomeBinding((ConstraintLayout) rootView, connectButton, headerSection,
          printerArrow, printerCard, printerLabel, printerNameText, settingsLink, tokenEditText,
          tokenInputLayout, versionText);
    }
    // Reached only through a break, this turns the missing ID into its resource name for the error
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
