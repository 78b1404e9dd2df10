/*
 * Wraps the drawer_device layout, a ScrollView root holding eleven named child views, so callers
 * get typed fields instead of repeated lookups. Both inflate overloads end in bind, which looks up
 * each child ID in a fixed order and either builds the binding or throws on the first ID not
 * found. Every field is set once in the private constructor and never changes afterwards, so a
 * binding stays tied to the view tree it was built from.
 */
package com.altenor.printer.connector.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.altenor.printer.connector.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

public final class DrawerDeviceBinding implements ViewBinding {
  /**
   * Returned by getRoot; it is the same object as deviceDrawer, since bind passes the root view
   * into both.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Not found by an ID lookup: bind casts the root view itself into this field, so it is the
   * drawer's outer ScrollView.
   */
  @NonNull
  public final ScrollView deviceDrawer;

  @NonNull
  public final TextView drawerAbout;

  @NonNull
  public final TextView drawerCheckUpdate;

  @NonNull
  public final LinearLayout drawerComponents;

  @NonNull
  public final TextView drawerConnection;

  @NonNull
  public final TextView drawerDeviceId;

  @NonNull
  public final TextView drawerExit;

  @NonNull
  public final TextView drawerModel;

  @NonNull
  public final TextView drawerOpenConfig;

  @NonNull
  public final MaterialButton drawerRefreshButton;

  @NonNull
  public final TextView drawerRunLog;

  @NonNull
  public final SwitchMaterial drawerWifiAutoUpdate;

  private DrawerDeviceBinding(@NonNull ScrollView rootView, @NonNull ScrollView deviceDrawer,
      @NonNull TextView drawerAbout, @NonNull TextView drawerCheckUpdate,
      @NonNull LinearLayout drawerComponents, @NonNull TextView drawerConnection,
      @NonNull TextView drawerDeviceId, @NonNull TextView drawerExit, @NonNull TextView drawerModel,
      @NonNull TextView drawerOpenConfig, @NonNull MaterialButton drawerRefreshButton,
      @NonNull TextView drawerRunLog, @NonNull SwitchMaterial drawerWifiAutoUpdate) {
    this.rootView = rootView;
    this.deviceDrawer = deviceDrawer;
    this.drawerAbout = drawerAbout;
    this.drawerCheckUpdate = drawerCheckUpdate;
    this.drawerComponents = drawerComponents;
    this.drawerConnection = drawerConnection;
    this.drawerDeviceId = drawerDeviceId;
    this.drawerExit = drawerExit;
    this.drawerModel = drawerModel;
    this.drawerOpenConfig = drawerOpenConfig;
    this.drawerRefreshButton = drawerRefreshButton;
    this.drawerRunLog = drawerRunLog;
    this.drawerWifiAutoUpdate = drawerWifiAutoUpdate;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root gets no layout params from a container and is not
   * attached anywhere.
   */
  @NonNull
  public static DrawerDeviceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerDeviceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach; the parent is passed only so its layout params apply
    // to the root, and a true attachToParent adds the root by addView afterwards.
    View root = inflater.inflate(R.layout.drawer_device, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerDeviceBinding bind(@NonNull View rootView) {
    // id is updated before each lookup, so when a lookup returns null it still names the view that
    // was not found.
    int id;
    // break missingId jumps past the return to the throw below; the return is reached only when
    // all eleven lookups succeed.
    missingId: {
      // Throws ClassCastException if rootView is not a ScrollView, before any child ID is checked.
      ScrollView deviceDrawer = (ScrollView) rootView;
      id = R.id.drawerAbout;
      TextView drawerAbout = ViewBindings.findChildViewById(rootView, id);
      if (drawerAbout == null) {
        break missingId;
      }

      id = R.id.drawerCheckUpdate;
      TextView drawerCheckUpdate = ViewBindings.findChildViewById(rootView, id);
      if (drawerCheckUpdate == null) {
        break missingId;
      }

      id = R.id.drawerComponents;
      LinearLayout drawerComponents = ViewBindings.findChildViewById(rootView, id);
      if (drawerComponents == null) {
        break missingId;
      }

      id = R.id.drawerConnection;
      TextView drawerConnection = ViewBindings.findChildViewById(rootView, id);
      if (drawerConnection == null) {
        break missingId;
      }

      id = R.id.drawerDeviceId;
      TextView drawerDeviceId = ViewBindings.findChildViewById(rootView, id);
      if (drawerDeviceId == null) {
        break missingId;
      }

      id = R.id.drawerExit;
      TextView drawerExit = ViewBindings.findChildViewById(rootView, id);
      if (drawerExit == null) {
        break missingId;
      }

      id = R.id.drawerModel;
      TextView drawerModel = ViewBindings.findChildViewById(rootView, id);
      if (drawerModel == null) {
        break missingId;
      }

      id = R.id.drawerOpenConfig;
      TextView drawerOpenConfig = ViewBindings.findChildViewById(rootView, id);
      if (drawerOpenConfig == null) {
        break missingId;
      }

      id = R.id.drawerRefreshButton;
      MaterialButton drawerRefreshButton = ViewBindings.findChildViewById(rootView, id);
      if (drawerRefreshButton == null) {
        break missingId;
      }

      id = R.id.drawerRunLog;
      TextView drawerRunLog = ViewBindings.findChildViewById(rootView, id);
      if (drawerRunLog == null) {
        break missingId;
      }

      id = R.id.drawerWifiAutoUpdate;
      SwitchMaterial drawerWifiAutoUpdate = ViewBindings.findChildViewById(rootView, id);
      if (drawerWifiAutoUpdate == null) {
        break missingId;
      }

      // The root is cast again here and passed as both rootView and deviceDrawer.
      return new DrawerDeviceBinding((ScrollView) rootView, deviceDrawer, drawerAbout,
          drawerCheckUpdate, drawerComponents, drawerConnection, drawerDeviceId, drawerExit,
          drawerModel, drawerOpenConfig, drawerRefreshButton, drawerRunLog, drawerWifiAutoUpdate);
    }
    // getResourceName gives the full package:type/entry name, so a missing drawerExit produces a
    // message ending in id/drawerExit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
