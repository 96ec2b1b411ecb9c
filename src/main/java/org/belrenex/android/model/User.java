/*
 * Holds an account's name, password and email as plain strings. The setters do no validation, and
 * any field may be null.
 */
package org.belrenex.android.model;

/**
 * Credentials of the device's account.
 */
public class User {
	private String name;
	private String password;
	private String email;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
