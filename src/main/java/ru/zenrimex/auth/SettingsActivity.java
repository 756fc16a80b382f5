/*
 * Drives a settings screen that redraws four stacks of rows from current state: app version and
 * update status, update and install-permission buttons, device properties (or a single blocked
 * notice), and the declared permissions with their grant status. onCreate must run first, because
 * it builds the UnknownSourcesController that onResume and refreshInfo read for the installed
 * version, update info, check flags and install error. onResume redraws at once. Unless the app is
 * blocked, it then starts an update check through the controller's pending and updateChecked
 * flags, and it always launches loadSettings on the lifecycle scope. The extraInfo, extraItems and
 * busy fields are read by every redraw of the device section and the code toggle.
 */
package ru.zenrimex.auth;

import app.ui.compat.CompatHelper;
import ui.ScreenSecurityHelper;

import app.settings.update.CallableDispatcher;
import app.settings.update.InfoRow;
import app.settings.update.UnknownSourcesController;
import app.settings.update.UnknownSourcesTask;
import app.settings.update.LoadUpdateInfo;

import app.update.UpdateInfo;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.lifecycle.LifecycleOwnerKt;

import app.ui.Closeables;
import app.ui.compat.Gate;

import androidx.core.app.ComponentActivity;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

import app.ui.compat.KeyGenSpecHelper;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

import app.approve.AuthPrefs;
import app.approve.CodeToggleListener;
import app.approve.LoadSettingsCoroutineKt;
import app.approve.SettingsClickListener;
import app.approve.SettingsRefreshAction;

/**
 * Settings screen: app version and update status, device details, a code toggle and the requested
 * permissions, all rebuilt on each resume.
 */
public final class SettingsActivity extends ComponentActivity {
  /**
   * Built in onCreate and read on every resume and redraw; each read throws an
   * uninitialized-property exception while it is still null.
   */
  public UnknownSourcesController updateController;
  /**
   * When non-null, adds one labelled row to the device section after the OS row; null leaves that
   * row out.
   */
  public String extraInfo;
  /**
   * Rows appended after the device rows on each unblocked redraw; it starts as an empty list so
   * the merge works before anything assigns it.
   */
  public List extraItems = CollectionsKt.emptyList();
  /**
   * While true the code toggle is drawn disabled, so it cannot be flipped again until a redraw
   * runs with busy false.
   */
  public boolean busy;
  /**
   * This helper and gate are both created in onCreate with this activity as their argument.
   */
  public ScreenSecurityHelper screenSecurity;
  public Gate gate;

  @Override
  public final void onCreate(Bundle bundle)  {
    super.onCreate(bundle);

    // FLAG_SECURE: запрет скриншотов и записи экрана
    getWindow().setFlags(8192, 8192);

    // The content view must be set before the findViewById calls below, or they find no views to
    // attach listeners to.
    setContentView(2131492893);

    screenSecurity = new ScreenSecurityHelper(this);
    gate = new Gate(this);
    // The controller keeps a SettingsRefreshAction bound to this activity; its activity field is
    // the Context that every status string and package lookup in refreshInfo goes through.
    updateController = new UnknownSourcesController(this, new SettingsRefreshAction(this, 0));
    // Both buttons share one listener class; the second argument, 0 or 1, tells them apart.
    findViewById(2131296330).setOnClickListener(new SettingsClickListener(this, 0));
    ((Button)findViewById(2131296340)).setOnClickListener(new SettingsClickListener(this, 1));
  }

  @Override
  public final void onResume()  {
    super.onResume();
    // Redraws before any coroutine starts, so the screen first shows the controller's cached
    // state, such as the not-yet-checked status.
    refreshInfo(true);
    // A blocked app skips the update check, and refreshInfo shows the blocked status in place of
    // an update result.
    if (!AuthPrefs.isBlocked((Context) this)) {
      UnknownSourcesController unknownSourcesController = updateController;
      if (unknownSourcesController == null) {
          Intrinsics.throwUninitializedPropertyAccessException("updates");
          throw null;
      }
      // pending is set before launching. A later resume therefore does not start a second
      // check while this one is pending or after it finished.
      if (!unknownSourcesController.updateChecked && !unknownSourcesController.pending) {
        unknownSourcesController.pending = true;
        // The check runs on the lifecycle scope of the controller's activity, so it is cancelled
        // together with that lifecycle.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(unknownSourcesController.activity), EmptyCoroutineContext.INSTANCE,
            CoroutineStart.DEFAULT, (scope, c) -> new LoadUpdateInfo(unknownSourcesController).run(c));
      }
    }
    // Settings load starts on every resume, blocked or not, independently of the update check.
    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (scope, c) -> LoadSettingsCoroutineKt.loadSettings(this, c));
  }

  /**
   * Rebuilds every section in a fixed order: info rows, action buttons, device rows plus the
   * optional toggle, permission rows, then the visibility of the bound-only view and, when
   * resetScroll is true, a jump to the top. The blocked flag is read once at the start, so all
   * sections agree on it within one call.
   */
  public final void refreshInfo(boolean resetScroll)  {
    try {
      boolean isBlocked = AuthPrefs.isBlocked((Context) this);
      View findViewById = findViewById(2131296323);
      Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
      LinearLayout linearLayout = (LinearLayout) findViewById;
      LayoutInflater layoutInflater = getLayoutInflater();
      Intrinsics.checkNotNullExpressionValue(layoutInflater, "getLayoutInflater(...)");
      UnknownSourcesController unknownSourcesController = updateController;
      if (unknownSourcesController == null) {
          Intrinsics.throwUninitializedPropertyAccessException("updates");
          throw null;
      }
      Context context = unknownSourcesController.activity;
      // Looks up the app's own package; a NameNotFoundException from here escapes through the
      // catch at the end of the method.
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
      long j;
      // getLongVersionCode exists from API 28; older releases only have the int versionCode,
      // widened here so the comparisons below use long.
      if (Build.VERSION.SDK_INT >= 28) {
        j = packageInfo.getLongVersionCode();
      } else {
        j = (long) packageInfo.versionCode;
      }
      UpdateInfo updateInfo2 = unknownSourcesController.update;
      String string;
      // Status precedence: blocked first, then not yet checked, then no update info yet, then the
      // version comparison.
      if (isBlocked) {
        string = context.getString(2131689529);
      } else if (!unknownSourcesController.updateChecked) {
        string = context.getString(2131689591);
      } else if (updateInfo2 == null) {
        string = context.getString(2131689586);
      } else {
        // Example: an update with versionCode 12 against installed 10 shows the update-available
        // message formatted with its versionName; an equal or lower code shows the up-to-date
        // message.
        string = updateInfo2.versionCode > j ?
              context.getString(2131689588, updateInfo2.versionName) :
            context.getString(2131689585);
      }
      Intrinsics.checkNotNull(string);
      // string2 is the version label here and is reused further down to hold the install failure
      // message.
      String string2 = context.getString(2131689550);
      Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
      // A second package lookup, this time for versionName; a null name becomes an empty string so
      // the version row is still drawn.
      String str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      if (str == null) {
        str = "";
      }
      InfoRow infoRow = new InfoRow(string2, str, false);
      String string3 = context.getString(2131689545);
      Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
      InfoRow infoRow2 = new InfoRow(string3, String.valueOf(j), false);
      String string4 = context.getString(2131689543);
      Intrinsics.checkNotNullExpressionValue(string4, "getString(...)");
      InfoRow infoRow3 = new InfoRow(string4, "update.example", false);
      String string5 = context.getString(2131689573);
      Intrinsics.checkNotNullExpressionValue(string5, "getString(...)");
      InfoRow infoRow4 = new InfoRow(string5, string, false);
      // Integer.MIN_VALUE marks an absent install_failure entry and becomes null here, so a stored
      // failure code may be any other int.
      int i = AuthPrefs.prefs(context).getInt("install_failure", Integer.MIN_VALUE);
      Integer num = i == Integer.MIN_VALUE ? null : i;
      if (num != null) {
        int intValue = num;
        // Codes 5 and 7 share one message. Any code without its own branch is formatted into a
        // generic message, e.g. 4 gives that message with 4 filled in.
        string2 = intValue != 3 ? intValue != 5 ? intValue != 6 ? intValue != 7 ? context.getString(2131689589, new Object[]{num}) : context.getString(2131689584) : context.getString(2131689590) : context.getString(2131689584) : context.getString(2131689580);
      } else {
        string2 = null;
      }
      // Without a stored code the controller's errorMessage is used; if that is also null, no
      // failure row is built.
      if (string2 == null) {
        string2 = unknownSourcesController.errorMessage;
      }
      InfoRow failureRow;
      if (string2 != null) {
        String string6 = context.getString(2131689552);
        Intrinsics.checkNotNullExpressionValue(string6, "getString(...)");
        failureRow = new InfoRow(string6, string2, false);
      } else {
        failureRow = null;
      }
      // filterNotNull drops the failure row when it is null, so this section holds four or five
      // rows.
      CompatHelper.populateItems((ViewGroup) linearLayout, (LayoutInflater) layoutInflater,
          ArraysKt.filterNotNull(new InfoRow[]{infoRow, infoRow2, infoRow3, infoRow4, failureRow}));
      UnknownSourcesController unknownSourcesController3 = updateController;
      if (unknownSourcesController3 == null) {
          Intrinsics.throwUninitializedPropertyAccessException("updates");
          throw null;
      }
      View findViewById2 = findViewById(2131296312);
      Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
      linearLayout = (LinearLayout) findViewById2;
      // The button container is emptied first because each redraw adds its buttons again; without
      // this they would pile up across resumes.
      linearLayout.removeAllViews();
      UpdateInfo updateInfo = unknownSourcesController3.update;
      Context context2 = unknownSourcesController3.activity;
      PackageManager packageManager = context2.getPackageManager();
      // The update button needs an unblocked app and fetched update info, and it appears only when
      // the offered versionCode exceeds the installed one, read the same way as at the top of this
      // method.
      if (!isBlocked && updateInfo != null) {

        PackageInfo packageInfo2 = context2.getPackageManager().getPackageInfo
            (context2.getPackageName(), 0);
        long longVersionCode2 = Build.VERSION.SDK_INT >= 28 ? packageInfo2.getLongVersionCode() :
            (long) packageInfo2.versionCode;
        if (updateInfo.versionCode > longVersionCode2) {
          // The label and the flag passed to addButton follow the controller's granted state, the
          // flag being its negation; a click runs an UnknownSourcesTask carrying this update.
          String str2 = context2.getString(unknownSourcesController3.granted ? 2131689587 : 2131689581);
          Intrinsics.checkNotNullExpressionValue(str2, "getString(...)");
          CompatHelper.addButton(linearLayout, str2, true ^ unknownSourcesController3.granted, new UnknownSourcesTask(unknownSourcesController3, updateInfo));
        }
      }
      // Regardless of blocking or update info, this button appears whenever the package manager
      // reports that the app may not request package installs; its click goes to a
      // CallableDispatcher whose first argument is 0.
      if (!packageManager.canRequestPackageInstalls()) {
        String string8 = context2.getString(2131689499);
        Intrinsics.checkNotNullExpressionValue(string8, "getString(...)");
        CompatHelper.addButton(linearLayout, string8, true, new CallableDispatcher(0, unknownSourcesController3));
      }
      View findViewById3 = findViewById(2131296344);
      Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
      LinearLayout linearLayout2 = (LinearLayout) findViewById3;
      LayoutInflater layoutInflater2 = getLayoutInflater();
      Intrinsics.checkNotNullExpressionValue(layoutInflater2, "getLayoutInflater(...)");
      List list;
      // A blocked app hides all device details behind one row that reuses the status label and the
      // blocked message from the info section.
      if (isBlocked) {
        String string9 = getString(2131689573);
        Intrinsics.checkNotNullExpressionValue(string9, "getString(...)");
        String string10 = getString(2131689529);
        Intrinsics.checkNotNullExpressionValue(string10, "getString(...)");
        list = CompatHelper.toSingletonList(new InfoRow(string9, string10, false));
      } else {
        // optString returns an empty string and optInt returns 0 for missing keys, so a property
        // absent from this JSON still yields a row, for example sdk shown as 0.
        JSONObject deviceProperties = Closeables.deviceProperties();
        String string11 = getString(2131689548);
        Intrinsics.checkNotNullExpressionValue(string11, "getString(...)");
        String optString = deviceProperties.optString("manufacturer");
        Intrinsics.checkNotNullExpressionValue(optString, "optString(...)");
        InfoRow infoRow5 = new InfoRow(string11, optString, false);
        String string12 = getString(2131689549);
        Intrinsics.checkNotNullExpressionValue(string12, "getString(...)");
        String optString2 = deviceProperties.optString("model");
        Intrinsics.checkNotNullExpressionValue(optString2, "optString(...)");
        InfoRow infoRow6 = new InfoRow(string12, optString2, false);
        String string13 = getString(2131689546);
        Intrinsics.checkNotNullExpressionValue(string13, "getString(...)");
        String optString3 = deviceProperties.optString("device");
        Intrinsics.checkNotNullExpressionValue(optString3, "optString(...)");
        InfoRow infoRow7 = new InfoRow(string13, optString3, false);
        String string14 = getString(2131689551);
        Intrinsics.checkNotNullExpressionValue(string14, "getString(...)");
        String optString4 = deviceProperties.optString("product");
        Intrinsics.checkNotNullExpressionValue(optString4, "optString(...)");
        InfoRow infoRow8 = new InfoRow(string14, optString4, false);
        String string15 = getString(2131689555);
        Intrinsics.checkNotNullExpressionValue(string15, "getString(...)");
        String optString5 = deviceProperties.optString("os");
        Intrinsics.checkNotNullExpressionValue(optString5, "optString(...)");
        InfoRow infoRow9 = new InfoRow(string15, optString5, false);
        // infoRow is reused for the optional extraInfo row; the version row it held was already
        // handed to populateItems above.
        String str11 = this.extraInfo;
        if (str11 != null) {
          String string16 = getString(2131689559);
          Intrinsics.checkNotNullExpressionValue(string16, "getString(...)");
          infoRow = new InfoRow(string16, str11, false);
        } else {
          infoRow = null;
        }

        String string17 = getString(2131689553);
        Intrinsics.checkNotNullExpressionValue(string17, "getString(...)");
        InfoRow infoRow10 = new InfoRow(string17, String.valueOf(deviceProperties.optInt("sdk")), false);

        String string18 = getString(2131689542);
        Intrinsics.checkNotNullExpressionValue(string18, "getString(...)");
        String optString6 = deviceProperties.optString("abi");
        Intrinsics.checkNotNullExpressionValue(optString6, "optString(...)");
        InfoRow infoRow11 = new InfoRow(string18, optString6, false);

        String string19 = getString(2131689544);
        Intrinsics.checkNotNullExpressionValue(string19, "getString(...)");
        InfoRow infoRow12 = new InfoRow(string19, String.valueOf(deviceProperties.optInt("cores")), false);

        // The array order is the on-screen order; filterNotNull can only remove the extraInfo row,
        // as every other row is always built.
        List deviceRows = ArraysKt.filterNotNull(
                new InfoRow[]{infoRow5, infoRow6, infoRow7, infoRow8, infoRow9,
                        infoRow, infoRow10, infoRow11, infoRow12});
        List list3 = this.extraItems;
        Intrinsics.checkNotNullParameter(list3, "elements");
        // Capacity is the exact total, with device rows first and extraItems after them.
        ArrayList arrayList = new ArrayList(deviceRows.size() + list3.size());
        list = arrayList;
        arrayList.addAll(deviceRows);
        arrayList.addAll(list3);
      }
      CompatHelper.populateItems((ViewGroup) linearLayout2, (LayoutInflater) layoutInflater2, list);
      View findViewById4 = findViewById(2131296344);
      Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
      ViewGroup viewGroup = (LinearLayout) findViewById4;
      // Only an unblocked, bound app gets the toggle; it is added after populateItems and inserted
      // at index 0, so it sits above the device rows.
      if (!isBlocked && AuthPrefs.isBound((Context) this)) {
        View inflate = getLayoutInflater().inflate(2131492909, viewGroup, false);
        CompoundButton compoundButton = (CompoundButton) inflate.findViewById(2131296333);
        // Checked means a code_blob preference is stored. setChecked runs before the listener is
        // attached, so showing the current state does not fire CodeToggleListener.
        compoundButton.setChecked(AuthPrefs.prefs((Context) this).getString("code_blob", null) != null);
        compoundButton.setEnabled(!this.busy);
        compoundButton.setOnCheckedChangeListener(new CodeToggleListener(this));
        viewGroup.addView(inflate, 0);
      }
      View findViewById5 = findViewById(2131296390);
      Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
      LinearLayout linearLayout3 = (LinearLayout) findViewById5;
      LayoutInflater layoutInflater3 = getLayoutInflater();
      Intrinsics.checkNotNullExpressionValue(layoutInflater3, "getLayoutInflater(...)");
      // GET_PERMISSIONS fills requestedPermissions, which is null when the manifest declares none
      // and then gives an empty section.
      String[] strArr = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
      List list2;
      if (strArr == null) {
        list2 = CollectionsKt.emptyList();
      } else {
        ArrayList arrayList2 = new ArrayList(strArr.length);
        for (String str9 : strArr) {
          // REQUEST_INSTALL_PACKAGES is judged by canRequestPackageInstalls, which reflects the
          // user's per-app setting, rather than by checkPermission. Every other permission counts
          // as granted when checkPermission returns 0, PERMISSION_GRANTED.
          boolean z2 = Intrinsics.areEqual(str9, "android.permission.REQUEST_INSTALL_PACKAGES") ? this.getPackageManager().canRequestPackageInstalls()
                  : this.getPackageManager().checkPermission(str9, this.getPackageName()) == 0;
          // Known permissions get fixed labels, with biometric and fingerprint sharing one. The
          // app-scoped receiver permission is matched by prefixing the package name, and any other
          // name goes to KeyGenSpecHelper.permissionName.
          String str10 = Intrinsics.areEqual(str9, "android.permission.INTERNET") ? this.getString(2131689563)
                  : Intrinsics.areEqual(str9, "android.permission.REQUEST_INSTALL_PACKAGES") ? this.getString(2131689562)
                  : Intrinsics.areEqual(str9, "android.permission.USE_BIOMETRIC") ? this.getString(2131689561)
                  : Intrinsics.areEqual(str9, "android.permission.USE_FINGERPRINT") ? this.getString(2131689561)
                  : Intrinsics.areEqual(str9, this.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION")
                  ? this.getString(2131689564)
                  : KeyGenSpecHelper.permissionName(str9);
          Intrinsics.checkNotNull(str10);
          // Each row's value is one of two status strings, chosen by the grant result computed
          // above.
          String string20 = this.getString(z2 ? 2131689540 : 2131689528);
          Intrinsics.checkNotNullExpressionValue(string20, "getString(...)");
          arrayList2.add(new InfoRow(str10, string20, false));
        }
        list2 = arrayList2;
      }
      CompatHelper.populateItems((ViewGroup) linearLayout3, (LayoutInflater) layoutInflater3, list2);
      // 0 is View.VISIBLE and 8 is View.GONE; the condition is the same as the one for the code
      // toggle.
      findViewById(2131296341).setVisibility(!isBlocked && AuthPrefs.isBound((Context) this) ? 0 : 8);
      // onResume passes true; a call with false keeps the current scroll position.
      if (resetScroll) {
        ((ScrollView) this.findViewById(2131296416)).scrollTo(0, 0);
      }
    } catch (Throwable throwable) {
      // Nothing is recovered here: sections already rebuilt stay as they are, and the throwable
      // propagates to the caller.
      throw sneakyThrow(throwable);
    }
  }

  // пробрасывает проверяемое исключение (NameNotFoundException) без обёртки
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable itself is thrown. The
    // RuntimeException return type only lets the call site write throw; the method never returns
    // normally.
    throw (T) thrown;
  }

}
