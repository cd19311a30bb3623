/*
 * Holds one country's code, name and dialing prefixes, with no setters. The constructor stores the
 * five strings as given without checks, so any getter may return null or an empty string.
 */
package com.fenvevan.client.http;

public class Country {

	private String countryCode;
	private String dialingCode;
	private String internationalPrefix;
	private String name;
	private String nationalPrefix;

	/**
	 * The arguments are stored in the order code, dialing code, international prefix, name,
	 * national prefix. Since all five are String, swapping two of them still compiles.
	 */
	public Country(String countryCode, String dialingCode, String internationalPrefix, String name, String nationalPrefix) {
		this.countryCode = countryCode;
		this.dialingCode = dialingCode;
		this.internationalPrefix = internationalPrefix;
		this.name = name;
		this.nationalPrefix = nationalPrefix;
	}

	/**
	 * @return the countryCode
	 */
	public String getCountryCode() {
		return countryCode;
	}

	/**
	 * @return the dialingCode
	 */
	public String getDialingCode() {
		return dialingCode;
	}

	/**
	 * @return the internationalPrefix
	 */
	public String getInternationalPrefix() {
		return internationalPrefix;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the nationalPrefix
	 */
	public String getNationalPrefix() {
		return nationalPrefix;
	}
}
