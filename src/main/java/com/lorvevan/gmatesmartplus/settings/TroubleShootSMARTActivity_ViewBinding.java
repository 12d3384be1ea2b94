/*
 * Wires TroubleShootSMARTActivity's views and click handlers the way ButterKnife.bind expects. The
 * constructor looks up the two rows, the Next button and the toolbar back button, stores the rows
 * in the activity's fields, and routes each click to the matching activity method. It keeps each
 * view so that unbind can later detach the listeners and drop the references.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorvevan.gmatesmartplus.R;

public class TroubleShootSMARTActivity_ViewBinding implements Unbinder {
  private TroubleShootSMARTActivity target;

  private View viewSettingLG;

  private View viewSettingSamSung;

  private View viewNext;

  private View viewBack;

  @UiThread
  public TroubleShootSMARTActivity_ViewBinding(TroubleShootSMARTActivity target) {
    // The single-argument constructor searches the whole window through its decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public TroubleShootSMARTActivity_ViewBinding(final TroubleShootSMARTActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException when the id is absent from the layout, and the
    // description string names the field and method that needed the view.
    view = Utils.findRequiredView(source, R.id.linearLayout_ActTroubleShoot_Text06, "field 'linearLayout_ActTroubleShoot_Text06' and method 'clickSettingLG'");
    target.linearLayout_ActTroubleShoot_Text06 = Utils.castView(view, R.id.linearLayout_ActTroubleShoot_Text06, "field 'linearLayout_ActTroubleShoot_Text06'", LinearLayout.class);
    viewSettingLG = view;
    // DebouncingOnClickListener ignores further clicks on the bound views until the current click
    // has been handled, so a double tap fires once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSettingLG();
      }
    });
    view = Utils.findRequiredView(source, R.id.linearLayout_ActTroubleShoot_Text05, "field 'linearLayout_ActTroubleShoot_Text05' and method 'clickSettingSamSung'");
    target.linearLayout_ActTroubleShoot_Text05 = Utils.castView(view, R.id.linearLayout_ActTroubleShoot_Text05, "field 'linearLayout_ActTroubleShoot_Text05'", LinearLayout.class);
    viewSettingSamSung = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickSettingSamSung();
      }
    });
    // Next and back only get click listeners; the activity holds no fields for them.
    view = Utils.findRequiredView(source, R.id.button_ActTroubleShoot_Next, "method 'clickNext'");
    viewNext = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickNext();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_Toolbar_Back, "method 'clickBack'");
    viewBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.clickBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    TroubleShootSMARTActivity target = this.target;
    // A second call to unbind fails here, because the first call sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.linearLayout_ActTroubleShoot_Text06 = null;
    target.linearLayout_ActTroubleShoot_Text05 = null;

    // Removing the listeners stops the views from holding references back to the activity.
    viewSettingLG.setOnClickListener(null);
    viewSettingLG = null;
    viewSettingSamSung.setOnClickListener(null);
    viewSettingSamSung = null;
    viewNext.setOnClickListener(null);
    viewNext = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
