/*
 * Dialog callback whose start builds a message from entry 85 of Codes.codes, appends the owner's
 * selectedId as a byte, sends it over the logger's connection and repaints. A failure is logged,
 * and stopping also repaints.
 */
package garmelix.ui.screen;

import garmelix.actor.Game;
import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.common.DialogCallback;

final class SendTask extends DialogCallback
{
  private final InvitationView owner;
  
  SendTask(InvitationView owner)
  {
    this.owner = owner;
  }
  
  public final void onStop()
  {
    Game.canvas.refresh();
  }
  
  public final void onStart()
  {
    try
    {
      OutgoingMessage request = new OutgoingMessage(Codes.codes[85]);
      request.putByte(this.owner.selectedId);
      Logger.connection.send(request);
      Game.canvas.refresh();
    }
    catch (Exception e)
    {
      Logger.logException(e);
    }
  }
}
