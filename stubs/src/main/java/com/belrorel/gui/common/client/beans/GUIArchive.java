// Stand-in of the host server: the archive bean of the GUI.
package com.belrorel.gui.common.client.beans;

import java.io.Serializable;
import java.util.Date;

public class GUIArchive implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	private String description;
	private long closerId;
	private String closerName;
	private Date closure;
	private Date creation;
	private long creatorId;
	private String creatorName;
	private int importCustomId;
	private int importTemplate;
	private int mode;
	private long size;
	private int status;
	private int type;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getCloserId() {
		return closerId;
	}

	public void setCloserId(long closerId) {
		this.closerId = closerId;
	}

	public String getCloserName() {
		return closerName;
	}

	public void setCloserName(String closerName) {
		this.closerName = closerName;
	}

	public Date getClosure() {
		return closure;
	}

	public void setClosure(Date closure) {
		this.closure = closure;
	}

	public Date getCreation() {
		return creation;
	}

	public void setCreation(Date creation) {
		this.creation = creation;
	}

	public long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	public String getCreatorName() {
		return creatorName;
	}

	public void setCreatorName(String creatorName) {
		this.creatorName = creatorName;
	}

	public int getImportCustomId() {
		return importCustomId;
	}

	public void setImportCustomId(int importCustomId) {
		this.importCustomId = importCustomId;
	}

	public int getImportTemplate() {
		return importTemplate;
	}

	public void setImportTemplate(int importTemplate) {
		this.importTemplate = importTemplate;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
