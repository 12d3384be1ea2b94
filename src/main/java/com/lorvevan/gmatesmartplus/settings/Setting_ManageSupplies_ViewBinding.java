/*
 * Connects a Setting_ManageSupplies activity to its layout. The constructor looks up four
 * TextViews into the activity's fields and attaches a click listener to each of four views, and
 * each listener calls the matching activity method. The binding keeps its own references to the
 * clickable views so that unbind can later detach exactly those listeners. unbind clears
 * everything and may run only once per binding.
 */
package com.lorvevan.gmatesmartplus.settings;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorvevan.gmatesmartplus.R;

public class Setting_ManageSupplies_ViewBinding implements Unbinder {
  /**
   * This is null after unbind, and unbind uses that to detect a second call.
   */
  private Setting_ManageSupplies target;

  private View viewItem03;
  private View viewItem02;
  private View viewItem01;
  private View viewBack;

  @UiThread
  public Setting_ManageSupplies_ViewBinding(Setting_ManageSupplies target) {
    // Without an explicit root, the window's decor view is searched, which covers the whole
    // content layout set by setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Setting_ManageSupplies_ViewBinding(final Setting_ManageSupplies target, View source) {
    this.target = target;

    View view;
    // The quoted description names the field in the error ButterKnife raises when the id is
    // missing from the layout or the view is not a TextView.
    target.textView_ManageSupplies_Item01 = Utils.findRequiredViewAsType(source, R.id.textView_ManageSupplies_Item01, "field 'textView_ManageSupplies_Item01'", TextView.class);
    target.textView_ManageSupplies_Item02 = Utils.findRequiredViewAsType(source, R.id.textView_ManageSupplies_Item02, "field 'textView_ManageSupplies_Item02'", TextView.class);
    target.textView_ManageSupplies_ItemCnt01 = Utils.findRequiredViewAsType(source, R.id.textView_ManageSupplies_ItemCnt01, "field 'textView_ManageSupplies_ItemCnt01'", TextView.class);
    target.textView_ManageSupplies_ItemCnt02 = Utils.findRequiredViewAsType(source, R.id.textView_ManageSupplies_ItemCnt02, "field 'textView_ManageSupplies_ItemCnt02'", TextView.class);
    view = Utils.findRequiredView(source, R.id.linearLayout_ManageSupplies_Item03, "method 'clickItem03'");
    viewItem03 = view;
    // The debouncing listener ignores a click that arrives before the main thread re-enables it
    // after the previous click, so a double tap does not open two screens.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickItem03();
      }
    });
    view = Utils.findRequiredView(source, R.id.linearLayout_ManageSupplies_Item02, "method 'clickItem02'");
    viewItem02 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickItem02();
      }
    });
    view = Utils.findRequiredView(source, R.id.linearLayout_ManageSupplies_Item01, "method 'clickItem01'");
    viewItem01 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.clickItem01();
      }
    });
    view = Utils.findRequiredView(source, R.id.button_Toolbar_Back, "method 'clickBack'");
    viewBack = view;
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
    Setting_ManageSupplies target = this.target;
    // A second unbind call fails here instead of reaching the already-null view fields below.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.textView_ManageSupplies_Item01 = null;
    target.textView_ManageSupplies_Item02 = null;
    target.textView_ManageSupplies_ItemCnt01 = null;
    target.textView_ManageSupplies_ItemCnt02 = null;

    // Removing the listeners drops the anonymous classes' references to the activity, so these
    // views no longer keep it reachable.
    viewItem03.setOnClickListener(null);
    viewItem03 = null;
    viewItem02.setOnClickListener(null);
    viewItem02 = null;
    viewItem01.setOnClickListener(null);
    viewItem01 = null;
    viewBack.setOnClickListener(null);
    viewBack = null;
  }
}
