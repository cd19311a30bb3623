package com.fenvevan.client.http;

/**
 * A language the activation API offers: its display name and code.
 */
public class Language {

	private final String name;
	private final String code;

	public Language(String name, String code) {
		this.name = name;
		this.code = code;
	}

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}
}
