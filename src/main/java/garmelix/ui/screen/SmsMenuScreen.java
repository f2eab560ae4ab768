/*
 * Shows a message and a popup menu whose rows are chosen by the constructor's flag bits. Picking a
 * row in handleCommand either opens InvitationView or builds a FormScreen in mode 1, 2 or 3, kept
 * in the shared form field. Mode 1 loads country.txt into helpText, fills a country list, and
 * onChoiceChanged rebuilds the number list. onCommand then raises a confirmation alert, and
 * onAlertClosed creates the SMS. Modes 2 and 3 send an OutgoingMessage carrying a typed amount or
 * a chosen index. Every branch of onCommand except command 1 reads form.mode, as do the other two
 * form callbacks, and command 1 pops the screen and clears form.
 */
package garmelix.ui.screen;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

import garmelix.Main2;
import garmelix.MapData;
import garmelix.SmsSender;
import garmelix.actor.FormScreen;
import garmelix.actor.Fonts;
import garmelix.actor.Game;
import garmelix.game.unit.Player;
import garmelix.net.Logger;
import garmelix.command.Codes;
import garmelix.command.OutgoingMessage;
import garmelix.common.FormListener;
import garmelix.text.Strings;

public final class SmsMenuScreen
extends ItemListScreen implements FormListener
{
	/**
	 * Full text of country.txt decoded as UTF-8, loaded when the mode 1 form opens; until then
	 * lookupValue returns its defaults.
	 */
	private String helpText;
	
	/**
	 * Sets only the title; unlike the public constructor it sets no bounds, message text or popup.
	 */
	SmsMenuScreen() {
		super((short) -10);
		title = Strings.get(181, null);	
	}
	
	public SmsMenuScreen(String info, int flags) {
		super((short) -10);
		
		// Example: a 240x320 canvas, a 30 px header and a bottomMargin of 20 give x 16, y 38,
		// width 208 and height 320-30-20-40 = 230.
		setBounds(
		(short) 16, 
		(byte) (Game.getImageHeight(MapData.getImage(BaseMenuScreen.headerImageId)) + 8),
		(short)(Game.canvas.getWidth() - 32),
		(short)(Game.canvas.getHeight() - Game.getImageHeight(MapData.getImage(BaseMenuScreen.headerImageId)) 
				- PopupMenu.bottomMargin - 40),
				true);
		
		title = Strings.get(181, null);
		
		// Runs after bounds and title are set and before messageBox is filled.
		super.init();
		messageBox.addTextDefault(info, Fonts.defaultFont, false, -1);
		
		popupMenu = new PopupMenu(null, new byte [] {51, 55}, null);
			
		// Bits 1, 2, 4 and 8 each add one row whose type (101, 71, 63, 96) is a value
		// handleCommand switches on; flags 5, for example, adds the 101 and 63 rows.
		if ((flags & 1) == 1) {
			popupMenu.addTypedItem(false,
					(byte) 101, (short) 179);
		}
		
		if ((flags & 2) == 2) {
			popupMenu.addTypedItem(false,
					(byte) 71, (short) 83);
		}
		
		if ((flags & 4) == 4) {
			popupMenu.addTypedItem(false,
					(byte) 63, (short) 233);
		}
		
		if ((flags & 8) == 8) {
			popupMenu.addTypedItem(false,
					(byte) 96, (short) 259);
		}
		
		// Bit 0x10 adds a row holding a value instead of an action. Weight and count both come
		// from Codes.codes[86].
		if ((flags & 0x10) == 0x10) {
			UnitInfo upgrLev;
			upgrLev = new UnitInfo((byte) 30); 
			upgrLev.weight = Codes.codes[86];
			upgrLev.setShortPart((short) 261);
			upgrLev.options = new String[] {Strings.get(262, new String[] {String.valueOf(MapData.difficulty)})};  
			upgrLev.ids = new short[] { 3 };
			upgrLev.values = new int[] { 2 };
			upgrLev.setLabel(Strings.get(263, null)); 
			upgrLev.count = Codes.codes[86];
			popupMenu.addItem(false, upgrLev);
		}
	}	

	/**
	 * Exits the whole canvas instead of returning to an earlier screen.
	 */
	protected final boolean confirmExit() {
		Game.canvas.exit();
		return true;
	}
	
	public final void init() {
		super.init();
	}
	
	public final void paint(Graphics g) {
		super.paint(g);
		messageBox.paintLines(g, (byte) 0);
		popupMenu.paintPopup(g);
	}
	
	/**
	 * Pointer input is ignored on this screen.
	 */
	public final void onPointerPressed(int x, int y) {};
	public final void onPointerReleased(int x, int y){};
	protected final void pointerMoved(int x, int y) {};
	
	// returns the text after "key:" up to the line end, or the default when the key is missing
	private String lookupValue(String key, String defaultValue){
		// The colon keeps "num1" from matching "num12:"; the first occurrence of the key wins.
		String s = key + ":";
		if(helpText == null)
			return defaultValue;
		if(helpText.indexOf(s) < 0)
			return defaultValue;
		int len = helpText.indexOf(s) + s.length();
		// Only a "\r\n" pair ends a value; with bare "\n" line ends the value runs to the end of
		// the text. Example: in "count:2\r\nname1:X" the key "count" yields "2".
		for(int i = len; i < helpText.length() - 1; i++){
			if(helpText.charAt(i) == '\r' && helpText.charAt(i + 1) == '\n'){
				return helpText.substring(helpText.indexOf(s) + s.length(), i);
			}
		}
		
		return helpText.substring(helpText.indexOf(s) + s.length());
	}
	
	public final void onCommand(int command) {
		if(command == 1){
			Game.canvas.pop();
			form = null;
		} else if(command == 0 && form.mode == 3){
			try {
				OutgoingMessage message = new OutgoingMessage(Codes.codes[78]);
				message.putInt(form.getSelectedIndex(0));
				Logger.connection.send(message);
			} catch (Exception ex) {
				Logger.logError(ex);
			}
			
			onCommand(1);
		} else if(form.mode == 1){
	        // The number list has a blank row 0, so index cnum reads the key that onChoiceChanged
	        // built from ks + 1. A value "1234 3.00 100 coins" splits into shortcode "1234", price
	        // "3.00" and code "100 coins"; country 0, row 2 reads "num12".
	        int cnum = form.getSelectedIndex(1); 
	        int country = form.getSelectedIndex(0);
	        String code = lookupValue("num" + (country + 1) + cnum, "");
	        String lcur = lookupValue("moneyName" + (country + 1), "");
	        String shortcode = code.substring(0, code.indexOf(" "));
	        String smsprefix = lookupValue("smsprefix" + (country + 1), "mancer");
	        code = code.substring(code.indexOf(" ") + 1);
	        String price = code.substring(0, code.indexOf(" "));
	        int end = code.indexOf(" ");
	        code = code.substring(end + 1);
	        String msg = Strings.get(180, new String[] {shortcode, price, lcur, code, smsprefix}); 
	        String title = Strings.get(135);
	        AlertType atype = AlertType.CONFIRMATION; 
	        String caption = Strings.get(215);
	        
	        // The alert never times out, so it stays until one of its two commands is chosen;
	        // those commands go to form as the listener.
	        form.alert = new Alert(title, msg, null, atype);
	        form.backCommand = new Command(Strings.get(34), Command.OK, 0);
	        
	        form.alert.addCommand(form.backCommand);
	        form.alert.addCommand(new Command(caption, Command.OK, 0));
	        form.alert.setCommandListener(form);
	        form.alert.setTimeout(Alert.FOREVER);
	        Display.getDisplay(Main2.instance).setCurrent(form.alert);
	    } else if(form.mode == 2){
	    	// In mode 2 the amount typed into the numeric field is sent. Blank input does nothing.
	    	// The field takes 15 digits, so the amount is read as a long.
	    	long amount = 0;
	    	String strValue = form.getTextValue(0);
			if (strValue.trim().equals("")) {
				return;
			} else {
				amount = Long.parseLong(strValue);
			}
			
			// The amount is refused when it exceeds getValueB(). In that case nothing is sent and
			// the alert says so; its Back leaves the form.
			if (Player.instance.getValueB() < amount) {
				form.showAlert(Strings.get(135), 
						Strings.get(229), 1);
				
				return;
			}
	    	try {
				OutgoingMessage message = new OutgoingMessage(Codes.codes[77]);
				message.putInt((int) amount);
				Logger.connection.send(message);
			} catch (Exception ex) {
				Logger.logError(ex);
			}
			
			// Closes the form even when sending threw, because the error is only logged.
			onCommand(1);
		} else 
			super.onCommand(command);
	}
	
	/**
	 * Returns true for the four row types built by the constructor; any other type is passed to
	 * the superclass.
	 */
	public final boolean handleCommand(UnitInfo info) throws IOException {
		switch ((byte) info.flags) {
			case 101:
	            form = new FormScreen(Strings.get(212), this);
	            form.mode = 1;
	            form.appendText(Strings.get(231));
	            InputStream istrm = 
	            	Main2.instance.getClass().getResourceAsStream("/garmelix/help/country.txt");
				// The whole resource is read in one read call into a buffer sized by available().
				byte[] temp = new byte[istrm.available()];
	            istrm.read(temp);
	            istrm.close();
	            
				helpText = new String(temp, "UTF-8");
				
				// "count" gives the number of countries, named by keys name1 to nameN; a missing
				// name shows as "0".
				short ctnum = Short.parseShort(lookupValue("count", "0").trim());
	            String[] cn = new String [ctnum];
	            for (short i = 0; i < ctnum; i++) {
	            	cn[i] = lookupValue("name" + (i + 1), "0");
	            }
	            
	            form.addChoiceGroup(Strings.get(213), ChoiceGroup.POPUP, cn, null);
	            form.addCommandAt(Strings.get(34), 1);
	            
	            // Builds the number list for the first country before the form is shown; mode must
	            // already be 1, or the call returns at once.
	            this.onChoiceChanged(0);

	            form.show();
				return true;
			case 71:
	            form = new FormScreen(Strings.get(83), this);
	            form.mode = 2;
	            form.addCommand(Strings.get(83));
	            form.addCommand(Strings.get(34));

	            form.appendText(Strings.get(232, new String [] {String.valueOf(MapData.timeLimit)}));
	            form.addTextField(Strings.get(83, null), "", 15, TextField.NUMERIC);

	            form.show();
	            return true;
			case 63:			
	            form = new FormScreen(Strings.get(233), this);
	            form.mode = 3;
	            form.addCommand("OK");
	            form.addCommand(Strings.get(34));

	            form.appendText(Strings.get(234));

	            // Four fixed duration rows; the index picked here is what onCommand sends in mode
	            // 3.
	            String[] v = new String[4];
	            v[0] = "2 " + Strings.get(230) + " - " + Strings.get(253);
	            v[1] = "3 " + Strings.get(230) + " - " + Strings.get(254);
	            v[2] = "6 " + Strings.get(230) + " - " + Strings.get(255);
	            v[3] = "30 " + Strings.get(230) + " - " + Strings.get(256);

	            form.addChoiceGroup(Strings.get(230), ChoiceGroup.POPUP, v, null);

	            form.show();
				return true;
			case 96:
				// Replaces this screen with InvitationView and opens no form.
				Game.canvas.setScreen(new InvitationView(), true);
				return true;
		}
		return super.handleCommand(info);
	}

	public final void onAlertClosed() {
    	// The alert exists only in mode 1, so other modes are ignored.
    	if(form.mode != 1)
    		return;
        int cnum = form.getSelectedIndex(1); 
        int country = form.getSelectedIndex(0);
        String code = lookupValue("num" + (country + 1) + cnum, "");
        String shortcode = code.substring(0, code.indexOf(" "));
        String smsprefix = lookupValue("smsprefix" + (country + 1), "mancer");
        // The SMS body is the prefix followed directly by the player's title, and it goes to the
        // shortcode.
        String msg =  smsprefix + Player.instance.title;
        
		// A sender is created only when SmsSender's state is non-zero; the form closes either way.
		if(SmsSender.getState() != 0)
			new SmsSender(shortcode, msg, smsprefix);
		
		this.onCommand(1);
	}

	public final void onChoiceChanged(int which) {
    	if(form.mode != 1)
    		return;
    	if(which == 0){ //country
    		// remove the number list of the previously chosen country
    		if(this.form.choiceGroups != null && this.form.choiceGroups.size() > 1){
    			ChoiceGroup cg = (ChoiceGroup)this.form.choiceGroups.elementAt(1);
    			this.form.choiceGroups.removeElementAt(1);
    			for(int ii = 0; ii <= this.form.form.size(); ii++){
    				if(this.form.form.get(ii) == cg){
    					this.form.form.delete(ii);
    					break;
    				}
    			}
    		}
    		
    		int cr = form.getSelectedIndex(0);
    		short numCount = Short.parseShort(lookupValue("numCount" + (cr + 1), "0").trim());    	
    		// A missing or zero numCount shows an alert and adds no number list.
    		if(numCount <= 0)
    			this.form.showAlert(Strings.get(135), 
						Strings.get(216), 4);
    		else{
    			// Row 0 is blank so that nothing is chosen at first; a row whose key is missing
    			// stays null.
    			String[] nums = new String[numCount + 1];
    			nums[0] = "";
    			String lcur = lookupValue("moneyName" + (cr + 1), "");
    			for(short ks = 0; ks < numCount; ks++) {
    				String code = lookupValue("num" + (cr + 1) + (ks + 1), "");
    				if(code.equals(""))
    					continue;
    		        code = code.substring(code.indexOf(" ") + 1);
    		        String price = code.substring(0, code.indexOf(" "));
    		        int end = code.indexOf(" ");
    		        code = code.substring(end + 1);
    		        // Example: "num12" = "1234 3.00 100 coins" and moneyName1 "EUR" give "100
    		        // coins", the Strings 230 text, then "(3.00 EUR)".
    		        nums[ks + 1] = code + " " + Strings.get(230) + " (" + price + " " + lcur + ")";
    			}
    			
                this.form.addChoiceGroup(Strings.get(214), ChoiceGroup.POPUP, nums, null);
    		}
    	} else if(which == 1){ //number
    		int w = form.getSelectedIndex(1);
    		// Picking a real number puts the Strings 129 command in slot 0; the blank row only
    		// removes it, so confirming needs a chosen number.
    		if(w > 0){
        		this.form.removeFirstCommand(0);
                this.form.addCommandAt(Strings.get(129), 0);
    		} else{
        		this.form.removeFirstCommand(0);
    		}
    	}
	}

}
