package garmelix.actor;

import garmelix.Main2;
import garmelix.ui.Command2;

/**
 * Command that returns to the previous screen.
 */
final class BackCommand extends Command2 {
    BackCommand(final Fonts fonts) {
    }
    
    public final void onShow() {
    }
    
    public final void onAction() {
        Main2.instance.goBack(true);
    }
}
