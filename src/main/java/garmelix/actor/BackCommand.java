/*
 * A soft-key command that does nothing when shown and calls Main2.instance.goBack(true) when
 * activated.
 */
package garmelix.actor;

import garmelix.Main2;
import garmelix.ui.SoftKeyCommand;

final class BackCommand extends SoftKeyCommand {
    BackCommand(final Fonts fonts) {
    }
    
    public final void onShow() {
    }
    
    public final void onAction() {
        Main2.instance.goBack(true);
    }
}
