/*
 * Carries a message with the value it refers to and, only when the three-argument constructor is
 * used, a buddy id; otherwise getBuddyId returns null.
 */
package com.alterel.tm.kdh.web.model.config;

public class ConfigError {
	private String message;
	private String value;
	private String buddyId;

	public ConfigError(String message, String value) {
		this.message = message;
		this.value = value;
	}

	public ConfigError(String message, String value, String buddyId) {
		this.message = message;
		this.value = value;
		this.buddyId = buddyId;
	}

	public String getMessage() {
		return message;
	}

	public String getValue() {
		return value;
	}

	public String getBuddyId() {
		return buddyId;
	}
}
