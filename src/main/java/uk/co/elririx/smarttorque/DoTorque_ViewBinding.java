/*
 * Sets DoTorque's status text, range text and TorqueGauge fields from their layout IDs, searching
 * the window's decor view unless another root is given. Each required lookup throws if its view is
 * missing or of the wrong type. unbind nulls all three fields and drops the target, so a second
 * call throws IllegalStateException.
 */
package uk.co.elririx.smarttorque;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import co.uk.elririx.charts.TorqueGauge;

public class DoTorque_ViewBinding implements Unbinder {
  private DoTorque target;

  @UiThread
  public DoTorque_ViewBinding(DoTorque target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public DoTorque_ViewBinding(DoTorque target, View source) {
    this.target = target;

    target.torqueGaugeStatus = Utils.findRequiredViewAsType(source, R.id.torqueGaugeStatus, "field 'torqueGaugeStatus'", TextView.class);
    target.torqueGaugeRange = Utils.findRequiredViewAsType(source, R.id.torqueGaugeRange, "field 'torqueGaugeRange'", TextView.class);
    target.torqueGauge = Utils.findRequiredViewAsType(source, R.id.torque_gauge, "field 'torqueGauge'", TorqueGauge.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DoTorque target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.torqueGaugeStatus = null;
    target.torqueGaugeRange = null;
    target.torqueGauge = null;
  }
}
