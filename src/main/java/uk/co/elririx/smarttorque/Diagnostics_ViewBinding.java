/*
 * Sets Diagnostics.logview to the R.id.logview TextView, searching the window's decor view unless
 * another root is given. ButterKnife's required lookup throws if the view is missing or of another
 * type. unbind clears the field and works only once; a second call throws IllegalStateException.
 */
package uk.co.elririx.smarttorque;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class Diagnostics_ViewBinding implements Unbinder {
  private Diagnostics target;

  @UiThread
  public Diagnostics_ViewBinding(Diagnostics target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Diagnostics_ViewBinding(Diagnostics target, View source) {
    this.target = target;

    target.logview = Utils.findRequiredViewAsType(source, R.id.logview, "field 'logview'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Diagnostics target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.logview = null;
  }
}
