/*
 * Dialog callback whose start calls the owner's finishOrder; stopping does nothing.
 */
package garmelix.ui.screen;

import garmelix.common.DialogCallback;

final class RefreshTask extends DialogCallback
{
  private final OrderScreen owner;
  
  RefreshTask(OrderScreen owner)
  {
    this.owner = owner;
  }
  
  public final void onStop() {}
  
  public final void onStart()
  {
    this.owner.finishOrder();
  }
}
