/*
 * Connects Setting_Unit's annotated fields and click methods to the views in its layout. The
 * constructor looks up each view by id and casts it to the field's type. It also attaches
 * debouncing click listeners that call clickAutoSet and clickBack. unbind clears those fields and
 * listeners, and a second call to unbind throws.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorvevan.gmatesmartplus.R;

public class Setting_Unit_ViewBinding implements Unbinder {
  /**
   * Held until unbind. A null value marks the bindings as cleared.
   */
  private Setting_Unit target;

  /**
   * These two views are kept only so that unbind can detach their click listeners.
   */
  private View checkBoxAutomaticSetView;
  private View backButtonView;

  @UiThread
  public Setting_Unit_ViewBinding(Setting_Unit target) {
    // Uses the window's decor view as the search root, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Setting_Unit_ViewBinding(final Setting_Unit target, View source) {
    this.target = target;

    target.autoSetTitle = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'autoSetTitle'", TextView.class);
    View view;
    // findRequiredView throws if the id is not in the layout. The description text names the field
    // and method in that error message.
    view = Utils.findRequiredView(source, R.id.checkBox_AutomaticSet, "field 'checkBox_AutomaticSet' and method 'clickAutoSet'");
    target.checkBox_AutomaticSet = Utils.castView(view, R.id.checkBox_AutomaticSet, "field 'checkBox_AutomaticSet'", CheckBox.class);
    checkBoxAutomaticSetView = view;
    // DebouncingOnClickListener ignores rapid repeat clicks, so a quick double tap does not run
    // clickAutoSet twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickAutoSet();
      }
    });
    target.mgdlRadioBtn = Utils.findRequiredViewAsType(source, R.id.radioButton1, "field 'mgdlRadioBtn'", RadioButton.class);
    target.mmolRadioBtn = Utils.findRequiredViewAsType(source, R.id.radioButton2, "field 'mmolRadioBtn'", RadioButton.class);
    target.autoUnitLayout = Utils.findRequiredViewAsType(source, R.id.AutoUnitLayout, "field 'autoUnitLayout'", LinearLayout.class);
    target.linearLayout_ActSettingUnit_AutoSet = Utils.findRequiredViewAsType(source, R.id.linearLayout_ActSettingUnit_AutoSet, "field 'linearLayout_ActSettingUnit_AutoSet'", LinearLayout.class);
    target.linearLayout_ActSettingUnit_mgdl = Utils.findRequiredViewAsType(source, R.id.linearLayout_ActSettingUnit_mgdl, "field 'linearLayout_ActSettingUnit_mgdl'", LinearLayout.class);
    target.linearLayout_ActSettingUnit_mmoll = Utils.findRequiredViewAsType(source, R.id.linearLayout_ActSettingUnit_mmoll, "field 'linearLayout_ActSettingUnit_mmoll'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.button_Toolbar_Back, "method 'clickBack'");
    backButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Setting_Unit target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The target is cleared before its fields are nulled. Any later unbind call then hits the
    // check above.
    this.target = null;

    target.autoSetTitle = null;
    target.checkBox_AutomaticSet = null;
    target.mgdlRadioBtn = null;
    target.mmolRadioBtn = null;
    target.autoUnitLayout = null;
    target.linearLayout_ActSettingUnit_AutoSet = null;
    target.linearLayout_ActSettingUnit_mgdl = null;
    target.linearLayout_ActSettingUnit_mmoll = null;

    // Detaches the listeners so the views no longer hold references to the activity.
    checkBoxAutomaticSetView.setOnClickListener(null);
    checkBoxAutomaticSetView = null;
    backButtonView.setOnClickListener(null);
    backButtonView = null;
  }
}
