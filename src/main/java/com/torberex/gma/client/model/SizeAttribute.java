package com.torberex.gma.client.model;

import com.torberex.gma.core.android.Log;

/**
 * Size attribute composed of an integer number and associated unit
 */
public class SizeAttribute {

	/**
	 * Possible units for size attribute
	 */
	public enum Unit {
		/** Unit in columns for AUI (Height and Width is in Columns) */
		COLUMN("co"),

		/** Unit in line for AUI (Height and Width is in Line) */
		LINE("ln"),

		/** Point unit */
		POINT("pt"),

		/** Pixel unit for AUI */
		PIXEL("px"),

		/** No unit (raw value, in character) */
		CHARACTER("");


		private final String mDvmName;

		private Unit(final String dvmName) {
			mDvmName = dvmName;
		}

		/**
		 * Get the dvm name of the size unit
		 *
		 * @return The dvm name
		 */
		public String getDvmName() {

			return mDvmName;
		}

		public static Unit fromDvmName(final String name) {
			Log.v("public Unit fromDvmName(name='", name, "')");

			for (Unit unit : Unit.values()) {
				// Units are tried in declaration order and the first matching suffix wins.
				// CHARACTER is skipped because every string ends with "", so it would always
				// match. Any other ending falls back to CHARACTER.
				if (name.endsWith(unit.mDvmName) && (unit != CHARACTER)) {
					// as no unit still ends with nothing, ignore this unit if the name is not one of the
					// unit
					return unit;
				}
			}

			return CHARACTER;
		}
	}

	private int mValue;
	private Unit mUnit;

	/**
	 *
	 * Create a size attribute with default value (value=1 & unit=character)
	 */
	public SizeAttribute() {
		Log.v("public SizeAttribute()");

		// Defaults to 1 character.
		mValue = 1;
		mUnit = Unit.CHARACTER;
	}

	/**
	 *
	 * Create a size attribute with specific value and unit
	 *
	 * @param value
	 *            the value of the size
	 * @param unit
	 *            the unit in which the value is expressed
	 */
	public SizeAttribute(final int value, final Unit unit) {
		Log.v("public SizeAttribute(value='", value, "', unit='", unit, "')");

		mValue = value;
		mUnit = unit;
	}

	/**
	 *
	 * Create a size attribute from it dvm value (e.g. "12", "13px", "11pt"...)
	 *
	 * @param dvmValue
	 *            is the dvmValue of the size attribute (e.g. "12", "13px", "11pt"...)
	 */
	public SizeAttribute(final String dvmValue) {
		Log.v("public SizeAttribute(dvmValue='", dvmValue, "')");

		// A trailing digit means a bare number in characters. Otherwise the last two characters
		// are taken as the unit, so "13px" gives 13 PIXEL and "11pt" gives 11 POINT. A one-letter
		// suffix such as "5x" leaves nothing to parse and throws NumberFormatException. An empty
		// string throws StringIndexOutOfBoundsException.
		if (Character.isDigit(dvmValue.charAt(dvmValue.length() - 1))) {
			// is raw value
			mValue = Integer.parseInt(dvmValue);
			mUnit = Unit.CHARACTER;
		}
		else {
			// with unit
			mValue = Integer.parseInt(dvmValue.substring(0, dvmValue.length() - 2));
			mUnit = Unit.fromDvmName(dvmValue);
		}
	}

	/**
	 * Get the value of the size attribute
	 *
	 * @return The size attribute value
	 */
	public int getValue() {

		return mValue;
	}

	/**
	 * Get the unit of the size attribute
	 *
	 * @return The size attribute unit
	 */
	public Unit getUnit() {

		return mUnit;
	}

	@Override
	public String toString() {

		// Produces the form the string constructor reads: 13 PIXEL gives "13px" and 12 CHARACTER
		// gives "12".
		return Integer.toString(mValue) + mUnit.getDvmName();
	}
}
