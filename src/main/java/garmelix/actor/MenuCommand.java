/*
 * A soft-key command that forwards both showing and activation to static Fonts handlers, passing
 * the Fonts instance it was built with.
 */
package garmelix.actor;

import garmelix.ui.SoftKeyCommand;

final class MenuCommand extends SoftKeyCommand {
    private final Fonts owner;
    
    MenuCommand(final Fonts owner) {
        this.owner = owner;
    }
    
    public final void onShow() {
        Fonts.onMenuShow(this.owner);
    }
    
    public final void onAction() {
        Fonts.onMenuAction(this.owner);
    }
}
