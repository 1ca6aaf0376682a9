package com.pelrara.sametime.location;

import com.pelrara.sametime.core.util.NdrInputStream;
import com.pelrara.sametime.core.util.NdrOutputStream;

import java.io.IOException;

/**
 * Where a user is: the name that the user gave the place, its country, state, city and zip code,
 * its time zone and the phone number there. A part that is not known is empty. On the wire the
 * seven parts follow each other in that order (UTF).
 */
public class Location {

	private final String m_name, m_country, m_state, m_city, m_zipCode, m_timeZoneId, m_phone;

	public Location(String userDefinedLocationName, String countryName, String state, String city,
		String zipCode, String actualTimeZoneId, String phoneNumber) {
		m_name = userDefinedLocationName;
		m_country = countryName;
		m_state = state;
		m_city = city;
		m_zipCode = zipCode;
		m_timeZoneId = actualTimeZoneId;
		m_phone = phoneNumber;
	}

	/**
	 * Java evaluates the arguments left to right, so the seven parts are read in the order dump
	 * writes them.
	 */
	public Location(NdrInputStream in) throws IOException {
		this(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(),
			in.readUTF());
	}

	public void dump(NdrOutputStream out) throws IOException {
		// The order must match the reading constructor: name, country, state, city, zip code, time
		// zone, phone.
		out.writeUTF(m_name);
		out.writeUTF(m_country);
		out.writeUTF(m_state);
		out.writeUTF(m_city);
		out.writeUTF(m_zipCode);
		out.writeUTF(m_timeZoneId);
		out.writeUTF(m_phone);
	}

	public String getUserDefinedLocationName() {
		return m_name;
	}

	public String getCountryName() {
		return m_country;
	}

	public String getState() {
		return m_state;
	}

	public String getCity() {
		return m_city;
	}

	public String getZipCode() {
		return m_zipCode;
	}

	public String getActualTimeZoneId() {
		return m_timeZoneId;
	}

	public String getPhoneNumber() {
		return m_phone;
	}
}
