package com.belrorel.impex;

import com.belrorel.core.PersistentObject;
import com.belrorel.core.document.Version;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * An import or export archive, a set of document versions.
 * 
 * Mode 0 is import, 1 export. Status 0 open, 1 closed, 2 finalized, 3 ready to sign, 4 error.
 * Type 0 default, 1 paper dematerialization.
 */
public class Archive extends PersistentObject {

	private static final long serialVersionUID = 1L;

	private String name;

	private String description;

	private int mode = 1;

	private int type = 0;

	private int status = 0;

	private long size = 0;

	private long creatorId;

	private String creatorName;

	private long closerId;

	private String closerName;

	private Date creation = new Date();

	private Date closure;

	/**
	 * What to do with a custom id already in the repository, from 0 to 3
	 */
	private int importCustomId = 0;

	/**
	 * 1 to import the templates too
	 */
	private int importTemplate = 0;

	private Set<Version> entries = new HashSet<>();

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

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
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

	public Date getCreation() {
		return creation;
	}

	public void setCreation(Date creation) {
		this.creation = creation;
	}

	public Date getClosure() {
		return closure;
	}

	public void setClosure(Date closure) {
		this.closure = closure;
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

	public Collection<Version> getEntries() {
		return entries;
	}

	/**
	 * @return true when the version was not yet an entry
	 */
	public boolean addEntry(Version version) {
		return entries.add(version);
	}
}
