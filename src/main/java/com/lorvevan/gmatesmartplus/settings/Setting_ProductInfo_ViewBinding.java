/*
 * Connects Setting_ProductInfo's view fields and back button to the views of its layout, and
 * undoes that. The constructor looks up each id, fails if a view is missing or has the wrong type,
 * assigns it to the target field and attaches a debouncing click listener that calls clickBack.
 * unbind nulls those fields and detaches the listener; the target is cleared first, so a second
 * call throws.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorvevan.gmatesmartplus.R;

public class Setting_ProductInfo_ViewBinding implements Unbinder {
  private Setting_ProductInfo target;

  private View viewBack;

  @UiThread
  public Setting_ProductInfo_ViewBinding(Setting_ProductInfo target) {
    // Uses the window's decor view as the lookup root, so setContentView must already have run or
    // the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Setting_ProductInfo_ViewBinding(final Setting_ProductInfo target, View source) {
    this.target = target;

    View view;
    target.appVersion = Utils.findRequiredViewAsType(source, R.id.textView2, "field 'appVersion'", TextView.class);
    target.modelText = Utils.findRequiredViewAsType(source, R.id.textView5, "field 'modelText'", TextView.class);
    target.serialNumberText = Utils.findRequiredViewAsType(source, R.id.textView7, "field 'serialNumberText'", TextView.class);
    target.productIDText = Utils.findRequiredViewAsType(source, R.id.textView9, "field 'productIDText'", TextView.class);
    target.textView_ActSettingProductInfo_OSVer = Utils.findRequiredViewAsType(source, R.id.textView_ActSettingProductInfo_OSVer, "field 'textView_ActSettingProductInfo_OSVer'", TextView.class);
    target.textView_ActSettingProductInfo_DevModel = Utils.findRequiredViewAsType(source, R.id.textView_ActSettingProductInfo_DevModel, "field 'textView_ActSettingProductInfo_DevModel'", TextView.class);
    target.igConectionLayout = Utils.findRequiredViewAsType(source, R.id.InfoLinearLayout, "field 'igConectionLayout'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.button_Toolbar_Back, "method 'clickBack'");
    // Kept so that unbind can remove the listener it attaches here.
    viewBack = view;
    // The debouncing listener drops rapid repeat clicks, so a double tap calls clickBack only
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.clickBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Setting_ProductInfo target = this.target;
    // A null target means unbind already ran, since it clears the target before the fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.appVersion = null;
    target.modelText = null;
    target.serialNumberText = null;
    target.productIDText = null;
    target.textView_ActSettingProductInfo_OSVer = null;
    target.textView_ActSettingProductInfo_DevModel = null;
    target.igConectionLayout = null;

    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
