/*
 * Carries an import folder's settings across the SOAP service as a flat bean of plain fields with
 * getters and setters. fromImportFolder copies each of the 22 fields, id included, out of an
 * ImportFolder. toImportFolder copies the other 21 into a new ImportFolder, so the two copies
 * match except for the id. Settings of ImportFolder that have no field here, such as the history
 * flag, update policy, start date or batch the tests set, go in neither direction. A folder
 * rebuilt by toImportFolder holds whatever a new ImportFolder starts with for them.
 */
package com.belrorel.importfolder.webservice.model;

import com.belrorel.importfolder.ImportFolder;

/**
 * An import folder as the SOAP service exchanges it
 */
public class WSImportFolder {

	/**
	 * Filled by fromImportFolder and readable by clients, but toImportFolder never copies it back,
	 * so the folder it returns points at no stored row unless the caller sets the id.
	 */
	private long id;

	private String provider;

	/**
	 * The numeric flags, such as delImport, enabled, inheritRights and preventDuplications, are
	 * ints here and pass through unchanged; the tests use 1 for on and 0 for off.
	 */
	private int delImport;

	private int depth;

	private String domain;

	private int enabled;

	private String excludes;

	private String host;

	private String includes;

	private int inheritRights;

	private String language;

	/**
	 * Boxed, unlike the int flags, so it can travel as null. It is handed to and from ImportFolder
	 * as is, with no unit conversion, whereas the GUI save path in the service test turns 2 into
	 * 2048.
	 */
	private Integer maxSize;

	private String password;

	private String path;

	/**
	 * The port is a string, as ImportFolder holds it; the ftp tests fill it with Integer.toString.
	 */
	private String port;

	private int preventDuplications;

	private String tags;

	/**
	 * The target folder and template ids are Long, so each can be null here when no folder or
	 * template is chosen.
	 */
	private Long targetFolderId;

	private Long templateId;

	private Long ocrTemplateId;

	private Long barcodeTemplateId;

	private String username;

	/**
	 * Calls a getter on the folder for every field, so a null folder throws a NullPointerException
	 * before anything is returned; the password is copied as ImportFolder returns it.
	 */
	public static WSImportFolder fromImportFolder(ImportFolder folder) {
		WSImportFolder ws = new WSImportFolder();
		ws.setId(folder.getId());
		ws.setProvider(folder.getProvider());
		ws.setDelImport(folder.getDelImport());
		ws.setDepth(folder.getDepth());
		ws.setDomain(folder.getDomain());
		ws.setEnabled(folder.getEnabled());
		ws.setExcludes(folder.getExcludes());
		ws.setHost(folder.getHost());
		ws.setIncludes(folder.getIncludes());
		ws.setInheritRights(folder.getInheritRights());
		ws.setLanguage(folder.getLanguage());
		ws.setMaxSize(folder.getMaxSize());
		ws.setPassword(folder.getPassword());
		ws.setPath(folder.getPath());
		ws.setPort(folder.getPort());
		ws.setPreventDuplications(folder.getPreventDuplications());
		ws.setTags(folder.getTags());
		ws.setTargetFolderId(folder.getTargetFolderId());
		ws.setTemplateId(folder.getTemplateId());
		ws.setOcrTemplateId(folder.getOcrTemplateId());
		ws.setBarcodeTemplateId(folder.getBarcodeTemplateId());
		ws.setUsername(folder.getUsername());
		return ws;
	}

	/**
	 * A new import folder with these values, its id left unset
	 */
	public ImportFolder toImportFolder() {
		// Each setter receives this bean's current value, including the nulls and zeros left by a
		// client that sent only some fields.
		ImportFolder folder = new ImportFolder();
		folder.setProvider(provider);
		folder.setDelImport(delImport);
		folder.setDepth(depth);
		folder.setDomain(domain);
		folder.setEnabled(enabled);
		folder.setExcludes(excludes);
		folder.setHost(host);
		folder.setIncludes(includes);
		folder.setInheritRights(inheritRights);
		folder.setLanguage(language);
		folder.setMaxSize(maxSize);
		folder.setPassword(password);
		folder.setPath(path);
		folder.setPort(port);
		folder.setPreventDuplications(preventDuplications);
		folder.setTags(tags);
		folder.setTargetFolderId(targetFolderId);
		folder.setTemplateId(templateId);
		folder.setOcrTemplateId(ocrTemplateId);
		folder.setBarcodeTemplateId(barcodeTemplateId);
		folder.setUsername(username);
		return folder;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public int getDelImport() {
		return delImport;
	}

	public void setDelImport(int delImport) {
		this.delImport = delImport;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	public String getExcludes() {
		return excludes;
	}

	public void setExcludes(String excludes) {
		this.excludes = excludes;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getIncludes() {
		return includes;
	}

	public void setIncludes(String includes) {
		this.includes = includes;
	}

	public int getInheritRights() {
		return inheritRights;
	}

	public void setInheritRights(int inheritRights) {
		this.inheritRights = inheritRights;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(Integer maxSize) {
		this.maxSize = maxSize;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public int getPreventDuplications() {
		return preventDuplications;
	}

	public void setPreventDuplications(int preventDuplications) {
		this.preventDuplications = preventDuplications;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	public Long getTargetFolderId() {
		return targetFolderId;
	}

	public void setTargetFolderId(Long targetFolderId) {
		this.targetFolderId = targetFolderId;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public Long getOcrTemplateId() {
		return ocrTemplateId;
	}

	public void setOcrTemplateId(Long ocrTemplateId) {
		this.ocrTemplateId = ocrTemplateId;
	}

	public Long getBarcodeTemplateId() {
		return barcodeTemplateId;
	}

	public void setBarcodeTemplateId(Long barcodeTemplateId) {
		this.barcodeTemplateId = barcodeTemplateId;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
