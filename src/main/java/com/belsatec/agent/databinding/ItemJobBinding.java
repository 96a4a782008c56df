/*
 * Binds the views of the item_job layout, a card holding five text views, to typed fields. inflate
 * builds the tree and passes its root to bind, which finds each text view by ID and fails on the
 * first one that is absent. The private constructor then stores them, and getRoot returns the
 * card.
 */
package com.belsatec.agent.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.belsatec.agent.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemJobBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView jobAmountText;

  @NonNull
  public final TextView jobInvoiceText;

  @NonNull
  public final TextView jobStatusText;

  @NonNull
  public final TextView jobTimestampText;

  @NonNull
  public final TextView jobTypeText;

  private ItemJobBinding(@NonNull MaterialCardView rootView, @NonNull TextView jobAmountText,
      @NonNull TextView jobInvoiceText, @NonNull TextView jobStatusText,
      @NonNull TextView jobTimestampText, @NonNull TextView jobTypeText) {
    this.rootView = rootView;
    this.jobAmountText = jobAmountText;
    this.jobInvoiceText = jobInvoiceText;
    this.jobStatusText = jobStatusText;
    this.jobTimestampText = jobTimestampText;
    this.jobTypeText = jobTypeText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemJobBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemJobBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is not passed to the inflater. A given parent only provides layout
    // parameters, and the root is added by hand below, which throws if attachToParent is true but
    // parent is null.
    View root = inflater.inflate(R.layout.item_job, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemJobBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is reassigned before each lookup, so on a miss it names the view that was not found. For
    // example, it is R.id.jobStatusText if the first two views were found and that one was not.
    missingId: {
      id = R.id.jobAmountText;
      TextView jobAmountText = ViewBindings.findChildViewById(rootView, id);
      if (jobAmountText == null) {
        break missingId;
      }

      id = R.id.jobInvoiceText;
      TextView jobInvoiceText = ViewBindings.findChildViewById(rootView, id);
      if (jobInvoiceText == null) {
        break missingId;
      }

      id = R.id.jobStatusText;
      TextView jobStatusText = ViewBindings.findChildViewById(rootView, id);
      if (jobStatusText == null) {
        break missingId;
      }

      id = R.id.jobTimestampText;
      TextView jobTimestampText = ViewBindings.findChildViewById(rootView, id);
      if (jobTimestampText == null) {
        break missingId;
      }

      id = R.id.jobTypeText;
      TextView jobTypeText = ViewBindings.findChildViewById(rootView, id);
      if (jobTypeText == null) {
        break missingId;
      }

      // The root must itself be a MaterialCardView; otherwise the cast throws a
      // ClassCastException.
      return new ItemJobBinding((MaterialCardView) rootView, jobAmountText, jobInvoiceText,
          jobStatusText, jobTimestampText, jobTypeText);
    }
    // Reached only via a break, this reports the resource name of the first missing ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
