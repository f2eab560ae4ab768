package garmelix.ui.screen;

import garmelix.text.Strings;

/**
 * Implementation of unit item. Type, value and state flags are packed into one int.
 */
public final class UnitInfo {

	/** item flags, the low byte is the item type */
	public int flags;

	public short weight;

	public short count;

	public String label;
	public String[] options;
	public short[] ids;
	public int[] values;

	// -----------------------------

	public final static short shortPartOf(int flags) {
		// Bits 8..23 hold the value: flags 0x00123405 gives 0x1234. The cast drops the top flag
		// byte.
		return (short)(flags >> 8);
	}

	private final static int withShortPart(int flags, short shortPart) {
		// Only bits 8..23 are cleared before the new value is ORed in; the type byte and the top
		// flag byte are kept (the short is taken unsigned, so a negative one sets no flag).
		return flags & ~0xFFFF00 | (shortPart & 0xFFFF) << 8;
	}

	private static final int withFlag(int flags, boolean flag, byte tag) {
		// Tags are flag bits of the top byte: -128 maps to bit 31, 64 to bit 30.
		if (flag)
			flags |= (tag << 24);
		else
			flags &= ~(tag << 24);
		return flags;
	}

	public final static int packFields(short shortPart, byte intType) {
		byte mergedBytes = 0;
		mergedBytes |= intType;

		int result = 0;
		result &= ~0xFF;
		// The byte is taken unsigned, so a negative type sets no bits above the low byte.
		result = result | (mergedBytes & 0xFF);

		return withShortPart(result, shortPart); 
	}

	public UnitInfo(byte type) {
		this(type, PopupMenu.iconIdForType(type));
	}

	/**
	 * Value constructor. Bits 0..7 hold the type, bits 8..23 the param.
	 *
	 * @param type
	 * @param param value to store in bits 8..23
	 */
	public UnitInfo(byte type, short param) {
		// The low byte holds the type, and the fields below fill in the param and flag bits.
		this.flags = (this.flags & ~0xFF) | (type & 0xFF);

		this.flags = withShortPart(this.flags, param);

		// both top state flags are set by default
		this.flags = withFlag(this.flags, true, (byte) -128);
		this.flags = withFlag(this.flags, true, (byte) 64);
	}

	/** Value constructor. */
	public UnitInfo(int flags) {
		this.flags = flags;
	}

	/** Returns true if this is a hidden/absent unit. */
	public final boolean isHidden() {
		// The arithmetic shift makes the value -128 exactly when bit 31 is set.
		return (flags >> 24 & ~0x7F) == -128;
	}

	/** Sets hidden/absent flag. */
	public final void setHidden(boolean state) {
		flags = withFlag(flags, state, (byte) -128);
	}

	/** Returns true if not selectable. */
	public final boolean isLocked() {
		return (flags >> 24 & 0x40) == 64;
	}

	/** Sets its state as locked, for not selectable. */
	public final void setLocked(boolean state) {
		flags = withFlag(flags, state, (byte) 64);
	}

	/** Returns item type. */
	public final byte getType() {
		return (byte) flags;
	}

	/** Gets text for the item identifier. */
	public final String getLabel() {
		return Strings.get(shortPartOf(this.flags));
	}

	/** Sets a name for the item to use instead of id. */
	public final void setLabel(String name) {
		this.label = name;
		// A custom label sets bit 0x10 of the top byte, which isSelected then reports.
		flags = withFlag(flags, true, (byte) 16);
	}

	/** Sets value in bits 8..23. */
	public final void setShortPart(short value) {
		flags = withShortPart(flags, value);
	}

	/** Returns true if flag bit 0x10 is set, as done by setLabel. */
	public final boolean isSelected() {
		return (flags >> 24 & 0x10) == 16;
	}

	/**
	 * Returns true if flag bit 0x08 is set.
	 */
	public final boolean isActive() {
		return (flags >> 24 & 8) == 8;
	}

	/**
	 * Sets or clears flag bit 0x04.
	 */
	public final void setMarked(boolean b) {
		flags = withFlag(flags, b, (byte) 4);
	}
}
