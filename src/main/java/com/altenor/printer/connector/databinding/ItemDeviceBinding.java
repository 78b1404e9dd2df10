/*
 * Binds the item_device layout, whose root is a MaterialCardView, to typed references for its two
 * text views, levelText and ssidText. inflate hands the new view to bind, which looks up both IDs
 * and either builds the binding or throws an exception naming the missing one.
 */
package com.altenor.printer.connector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.altenor.printer.connector.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemDeviceBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView levelText;

  @NonNull
  public final TextView ssidText;

  private ItemDeviceBinding(@NonNull MaterialCardView rootView, @NonNull TextView levelText,
      @NonNull TextView ssidText) {
    this.rootView = rootView;
    this.levelText = levelText;
    this.ssidText = ssidText;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attachment is done by addView rather than by the inflater, so when attachToParent is true
    // the root is added to the parent before bind runs.
    View root = inflater.inflate(R.layout.item_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemDeviceBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // levelText is checked before ssidText, so if both are absent the exception names levelText.
      id = R.id.levelText;
      TextView levelText = ViewBindings.findChildViewById(rootView, id);
      if (levelText == null) {
        break missingId;
      }

      id = R.id.ssidText;
      TextView ssidText = ViewBindings.findChildViewById(rootView, id);
      if (ssidText == null) {
        break missingId;
      }

      // The root type is not checked earlier; a root of another type throws ClassCastException
      // only after both lookups succeed.
      return new ItemDeviceBinding((MaterialCardView) rootView, levelText, ssidText);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
