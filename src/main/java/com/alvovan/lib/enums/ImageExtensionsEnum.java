/*
 * Lists supported image file extensions, each with a flag for whether the format carries an alpha
 * channel; only JPG is marked without one.
 */
package com.alvovan.lib.enums;

public enum ImageExtensionsEnum {

	/**
	 * System Enum for image file extensions
	 * 
	 */

	PNG("png", true), JPG("jpg", false), TIFF("tiff", true), GIF("gif", true);

	private final String mValue;
	private final Boolean mIsAlphaEnable;

	private ImageExtensionsEnum(String value, Boolean isAlphaEnable) {
		mValue = value;
		mIsAlphaEnable = isAlphaEnable;
	}

	public String getValue() {
		return mValue;
	}

	public Boolean isAlphaEnabled() {
		return mIsAlphaEnable;
	}

	public static ImageExtensionsEnum fromString(String value) {

		if (value.equals(PNG.getValue())) {
			return PNG;
		} else if (value.equals(JPG.getValue())) {
			return JPG;
		} else if (value.equals(TIFF.getValue())) {
			return TIFF;
		} else if (value.equals(GIF.getValue())) {
			return GIF;
		}

		// Any other or differently cased extension, such as "PNG" or "jpeg", is treated as JPG and
		// so reported as having no alpha.
		return JPG;
	}

}
