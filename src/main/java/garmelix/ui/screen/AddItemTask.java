/*
 * Dialog callback whose start moves the selected item of the owner's current tab into the owner's
 * pending order and kills it. The pending vector is created on first use. If the tab is left
 * empty, the callback switches tab and resets that tab's scroll offset.
 */
package garmelix.ui.screen;

import java.util.Vector;

import garmelix.game.unit.Unit;
import garmelix.common.DialogCallback;

final class AddItemTask extends DialogCallback
{
  private final OrderScreen owner;
  
  AddItemTask(OrderScreen owner)
  {
    this.owner = owner;
  }
  
  public final void onStop() {}
  
  public final void onStart()
  {
    if (this.owner.pendingOrder == null) {
      this.owner.pendingOrder = new Vector();
    }
    Unit item = this.owner.getItem(this.owner.currentTab, this.owner.selectedIndex);
    this.owner.pendingOrder.addElement(item);
    item.kill(false);
    if (this.owner.countItems(this.owner.currentTab, false) == 0)
    {
      // tab is empty now: leave it and reset its offset
      byte i = this.owner.currentTab;
      this.owner.moveTab(true);
      this.owner.scrollOffsets[i] = -1;
      return;
    }
    // Passes true when the selection sits at the tab's top offset.
    this.owner.scrollCursor(this.owner.selectedIndex == this.owner.scrollOffsets[this.owner.currentTab]);
  }
}
