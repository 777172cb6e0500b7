// Stand-in of the host server: the recipient of a message.
package com.belrorel.core.communication;

import java.io.Serializable;

public class Recipient implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String address;

	private int type;

	private String mode;

	private int read;

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setRead(int read) {
		this.read = read;
	}
}
