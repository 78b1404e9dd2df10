/*
 * Binds the item_firmware_component layout, a LinearLayout root with four text views and an update
 * switch, to typed fields. Both inflate overloads inflate the layout and pass the root to bind;
 * bind finds each child by ID in a fixed order and returns a binding only when all five exist,
 * otherwise it throws an exception naming the first one missing. The fields are final and public,
 * so callers read the views directly but cannot replace them.
 */
package com.altenor.printer.connector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.altenor.printer.connector.R;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class ItemFirmwareComponentBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView componentAvailable;

  @NonNull
  public final TextView componentLocal;

  @NonNull
  public final TextView componentName;

  @NonNull
  public final TextView componentStatus;

  @NonNull
  public final SwitchMaterial updateSwitch;

  private ItemFirmwareComponentBinding(@NonNull LinearLayout rootView,
      @NonNull TextView componentAvailable, @NonNull TextView componentLocal,
      @NonNull TextView componentName, @NonNull TextView componentStatus,
      @NonNull SwitchMaterial updateSwitch) {
    this.rootView = rootView;
    this.componentAvailable = componentAvailable;
    this.componentLocal = componentLocal;
    this.componentName = componentName;
    this.componentStatus = componentStatus;
    this.updateSwitch = updateSwitch;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Shortcut with no parent: the root is neither attached nor given layout params from a
   * container.
   */
  @NonNull
  public static ItemFirmwareComponentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFirmwareComponentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is never passed to the inflater; the parent only supplies layout params here,
    // and a true flag adds the root by addView before bind runs.
    View root = inflater.inflate(R.layout.item_firmware_component, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFirmwareComponentBinding bind(@NonNull View rootView) {
    int id;
    // id always holds the ID of the lookup in progress; breaking out of this block skips the
    // return and reaches the throw with that ID.
    missingId: {
      id = R.id.componentAvailable;
      TextView componentAvailable = ViewBindings.findChildViewById(rootView, id);
      if (componentAvailable == null) {
        break missingId;
      }

      id = R.id.componentLocal;
      TextView componentLocal = ViewBindings.findChildViewById(rootView, id);
      if (componentLocal == null) {
        break missingId;
      }

      id = R.id.componentName;
      TextView componentName = ViewBindings.findChildViewById(rootView, id);
      if (componentName == null) {
        break missingId;
      }

      id = R.id.componentStatus;
      TextView componentStatus = ViewBindings.findChildViewById(rootView, id);
      if (componentStatus == null) {
        break missingId;
      }

      id = R.id.updateSwitch;
      SwitchMaterial updateSwitch = ViewBindings.findChildViewById(rootView, id);
      if (updateSwitch == null) {
        break missingId;
      }

      // rootView is cast only here, so a root of the wrong type throws ClassCastException after
      // every child has been found.
      return new ItemFirmwareComponentBinding((LinearLayout) rootView, componentAvailable,
          componentLocal, componentName, componentStatus, updateSwitch);
    }
    // The message uses the resource's full package, type and entry name, such as one ending in
    // id/updateSwitch when that switch is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
