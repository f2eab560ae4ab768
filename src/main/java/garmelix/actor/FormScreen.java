/*
 * Builds an LCDUI form and routes its commands and item changes in one of two modes. When built
 * with a title and a FormListener, callers add text fields, choice groups and commands, and the
 * form reports command, choice and alert events to the listener by index. When built from FormItem
 * descriptors, it lays out each item and shows itself at once. On OK it packs the entered values
 * into an outgoing message with the given type and subtype, sends it and returns to the game
 * canvas.
 */
package garmelix.actor;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

import garmelix.Main2;
import garmelix.common.FormItem;
import garmelix.common.FormListener;
import garmelix.text.Strings;
import garmelix.net.Logger;
import garmelix.command.OutgoingMessage;

@SuppressWarnings("unchecked")
public final class FormScreen implements CommandListener, ItemStateListener {

	/**
	 * 文本域列表
	 */
	Vector textFields;

	/**
	 * 下拉选项列表
	 */
	public Vector choiceGroups;

	/**
	 * Commands in slot order. A slot's index is the number onCommand receives, and null marks an
	 * empty slot. This stays null in FormItem mode, which the command scan in commandAction checks
	 * for.
	 */
	private Vector commands;

	/**
	 * 监听回调
	 */
	private FormListener listener;

	/**
	 * 返回命令
	 */
	public Command backCommand;

	/**
	 * 确定命令
	 */
	private Command okCommand;

	public Form form;

	public Alert alert;

	public int mode = 0;

	/**
	 * Listener mode registers this object for both commands and item changes and starts with empty
	 * lists. backCommand and okCommand stay unset until showAlert or a caller sets backCommand.
	 */
	public FormScreen(String title, FormListener listener) {
		this.form = new Form(title);
		this.form.setCommandListener(this);
		this.form.setItemStateListener(this);
		this.textFields = new Vector();
		this.choiceGroups = new Vector();
		this.commands = new Vector();
		this.listener = listener;
	}

	public final void addTextField(String label, String textValue,
			int maxLength, int constraints) {
		TextField textField = new TextField(label, textValue, maxLength,
				constraints);
		this.textFields.addElement(textField);
		this.form.append(textField);
		this.form.setCommandListener(this);
	}

	/**
	 * The index counts text fields in the order they were added, not form positions, so choice
	 * groups or plain text appended between them do not shift it.
	 */
	public final String getTextValue(int appen) {
		TextField textField = (TextField) this.textFields.elementAt(appen);
		return textField.getString();
	}

	/**
	 * 添加一个可选项表单组
	 */
	public final void addChoiceGroup(String label, int choiceType,
			String[] elements, boolean[] selectedIndex) {
		ChoiceGroup choiceGroup = new ChoiceGroup(label, choiceType);
		for (int i = 0; i < elements.length; i++) {
			choiceGroup.append(elements[i], null);
		}
		// A null flags array leaves the group's default selection unchanged.
		if (null != selectedIndex) {
			choiceGroup.setSelectedFlags(selectedIndex);
		}
		this.choiceGroups.addElement(choiceGroup);
		this.form.append(choiceGroup);
	}

	/**
	 * The index counts choice groups only. For a MULTIPLE group, MIDP returns -1 here.
	 */
	public final int getSelectedIndex(int index) {
		ChoiceGroup choiceGroup = (ChoiceGroup) this.choiceGroups
				.elementAt(index);
		return choiceGroup.getSelectedIndex();
	}

	public final void show() {
		Display.getDisplay(Main2.instance).setCurrent(this.form);
	}

	public final void addCommand(String label) {
		Command command = new Command(label, Command.OK, 0);
		this.commands.addElement(command);
		this.form.addCommand(command);
	}

	/**
	 * Places a command at slot appen and pads with null slots when the list is shorter. With one
	 * command and appen 3, two nulls are added, the size becomes 3 and the command is inserted at
	 * 3. A smaller appen overwrites that slot's list entry.
	 */
	public final void addCommandAt(String label, int appen) {
		Command command = new Command(label, Command.OK, 0);
		if (this.commands.size() < appen) {
			/** 需要填充的空数 */
			int cs = appen - this.commands.size();
			for (int i = 0; i < cs; i++) {
				this.commands.addElement(null);
			}
		}
		if (this.commands.size() == appen) {
			this.commands.insertElementAt(command, appen);
		} else {
			this.commands.setElementAt(command, appen);
		}
		this.form.addCommand(command);
	}

	/**
	 * This always works on slot 0, whatever the argument. The slot is set to null rather than
	 * removed, so later commands keep their indices for onCommand.
	 */
	public final void removeFirstCommand(int appen) {
		// An empty slot removes nothing: MIDP ignores removeCommand(null), MicroEmulator throws.
		if (this.commands.elementAt(0) != null) {
			this.form.removeCommand((Command) this.commands.elementAt(0));
		}
		this.commands.setElementAt(null, 0);
	}

	public final void appendText(String text) {
		this.form.append(text);
	}

	public final void showAlert(String title, String text, int appen) {
		AlertType alertType = AlertType.CONFIRMATION;
		// Codes 0 to 4 choose the alert type; any other value keeps CONFIRMATION.
		switch (appen) {
		case 0:
			alertType = AlertType.CONFIRMATION;
			break;
		case 1:
			alertType = AlertType.ALARM;
			break;
		case 2:
			alertType = AlertType.CONFIRMATION;
			break;
		case 3:
			alertType = AlertType.INFO;
			break;
		case 4:
			alertType = AlertType.WARNING;
			break;
		}
		this.alert = new Alert(title, text, null, alertType);
		// A form built with a listener has no back command until one is given: an alert cannot
		// take a null command, so it gets Back (34), which leaves the form as backCommand does.
		if (this.backCommand == null) {
			this.backCommand = new Command(Strings.get(34), Command.OK, 0);
		}
		this.alert.addCommand(this.backCommand);
		this.alert.setCommandListener(this);
		/** 不显示超时 */
		this.alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(Main2.instance).setCurrent(this.alert);
	}

	private short msgType;
	private short msgSubtype;

	private FormItem[] items;

	/**
	 * FormItem mode lays out the items in order and shows the form immediately. No item state
	 * listener is set, so choice changes are read only when OK is pressed.
	 */
	public FormScreen(FormItem[] items, String title, short msgType, short msgSubtype) {
		this.items = items;
		this.form = new Form(title);
		this.backCommand = new Command(Strings.get(34), Command.OK, 0);
		this.okCommand = new Command("ok", Command.OK, 0);
		this.form.addCommand(this.backCommand);
		this.form.addCommand(this.okCommand);
		this.form.setCommandListener(this);
		for (int i = 0; i < this.items.length; i++) {
			addItem(this.items[i]);
		}
		Display.getDisplay(Main2.instance).setCurrent(this.form);
		this.msgType = msgType;
		this.msgSubtype = msgSubtype;
	}

	/**
	 * Each item type appends a fixed number of form entries: three for type 1, one for types 2 and
	 * 3, and none otherwise. commandAction relies on this when it reads values back by position.
	 */
	private void addItem(FormItem item) {
		switch (item.type) {
		// Range item: a label string and two NUMERIC (constraint 2) fields, so it takes three form
		// slots; the values are sent as ints.
		case 1:
			this.form.append(item.label);
			this.form.append(new TextField(
					Strings.get(235), String
							.valueOf(item.minValue), 10, TextField.NUMERIC));
			this.form.append(new TextField(
					Strings.get(236), String
							.valueOf(item.maxValue), 10, TextField.NUMERIC));
			break;
		case 2:
			String[] elements = item.options;
			boolean[] selectedIndex = item.selected;

			// Options always become a multiple-choice group. The selected flags need an entry for
			// every option, as setSelectedFlags requires.
			ChoiceGroup choiceGroup = new ChoiceGroup(item.label, ChoiceGroup.MULTIPLE);
			for (int i = 0; i < elements.length; i++) {
				choiceGroup.append(elements[i], null);
			}
			choiceGroup.setSelectedFlags(selectedIndex);
			this.form.append(choiceGroup);
			break;
		case 3:
			this.form.append(new TextField(item.label,
					item.text, 10, TextField.ANY));
			break;
		}
	}

	public final void commandAction(Command c, Displayable d) {
		// Closing an alert returns to this form before the listener runs, so a listener that
		// closes the form leaves it closed; the checks below still run with the same command.
		if (d == this.alert) {
			this.alert = null;
			show();
			if (c != this.backCommand) {
				this.listener.onAlertClosed();
			}
		}
		if (c == this.backCommand) {
			Display.getDisplay(Main2.instance).setCurrent(
					Game.canvas);
		}
		if ((c == this.okCommand)) {
			try {
				final OutgoingMessage msg = new OutgoingMessage(
						this.msgType);
				msg.setSubCommand(this.msgSubtype);
				// ti follows the form position and advances exactly as addItem appended entries,
				// so each item lines up with its own fields.
				int ti = 0;
				for (int j = 0; j < this.items.length; j++) {
					FormItem item = this.items[j];
					switch (item.type) {
					case 1:
						/** 跳过标签文字项 */
						ti++;
						TextField textField = (TextField) this.form.get(ti++);
						String minLevel = textField.getString();
						textField = (TextField) this.form.get(ti++);
						String maxLevel = textField.getString();
						// A range is sent only when both fields are filled and min is below max.
						// Entering 5 and 10 writes id, 5, 10, while 10 and 5, or an empty field,
						// writes nothing for that item.
						if (maxLevel.length() > 0 && minLevel.length() > 0) {
							int minLevel_ = Integer
									.parseInt(minLevel);
							int maxLevel_ = Integer
									.parseInt(maxLevel);
							if (minLevel_ < maxLevel_) {
								msg.putByte(this.items[j].id);
								msg.putInt(minLevel_);
								msg.putInt(maxLevel_);
							}
						}
						break;
					case 2:
						int total = 0;
						ChoiceGroup choiceGroup = (ChoiceGroup) this.form
								.get(ti++);
						boolean[] selectedFlags = new boolean[this.items[j].options.length];
						total = choiceGroup.getSelectedFlags(selectedFlags);
						// Selections are sent as id, count, then each chosen option index. With
						// four options and the second and fourth ticked, the bytes are id, 2, 1,
						// 3. With none ticked, it sends id, 0.
						if (total > 0) {
							msg.putByte(this.items[j].id);
							msg.putByte((byte) total);
							for (byte i = 0; i < selectedFlags.length; i++) {
								if (selectedFlags[i]) {
									msg.putByte(i);
								}
							}
						} else {
							msg.putByte(this.items[j].id);
							msg.putByte((byte) 0);
						}

						break;
					case 3:
						TextField t = (TextField) this.form.get(ti++);
						if (t.getString().trim().length() > 0) {
							msg.putByte(this.items[j].id);
							msg.putString(t.getString().trim());
						}
						break;
					}
				}
				// After sending, the return skips the command scan below. An exception while
				// reading fields or sending is only logged, so the form stays shown and the scan
				// still runs.
				Logger.connection.send(msg);
				Display.getDisplay(Main2.instance).setCurrent(
						Game.canvas);
				return;
			} catch (Exception ex) {
				Logger.log(ex);
			}
		}
		// Listener-mode commands are matched by identity and reported by their slot index.
		for (int i = 0; (this.commands != null) && (i < this.commands.size()); i++) {
			if (c == this.commands.elementAt(i)) {
				this.listener.onCommand(i);
				return;
			}
		}
	}

	public final void itemStateChanged(Item item) {
		// Reports the changed group's index among the choice groups. Changes to text fields are
		// not reported.
		for (int i = 0; i < this.choiceGroups.size(); i++) {
			if (this.choiceGroups.elementAt(i) == item) {
				this.listener.onChoiceChanged(i);
				return;
			}
		}
	}
}
