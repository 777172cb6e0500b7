// Stand-in of the host server: the common part of its documents and versions.
package com.belrorel.core.document;

import com.belrorel.core.PersistentObject;
import com.belrorel.core.folder.Folder;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.util.LocaleUtil;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class AbstractDocument extends PersistentObject {

	private static final long serialVersionUID = 1L;

	public static final int DOC_UNLOCKED = 0;

	private String customId;

	private Date date;

	private Date creation = new Date();

	private String fileName;

	private long fileSize = 0;

	private Folder folder;

	private int immutable = 0;

	private String language = "en";

	private int published = 1;

	private Date startPublishing;

	private Date stopPublishing;

	private Set<String> tags = new HashSet<>();

	private Template template;

	/**
	 * Name of the template as read from an index, when there is no stored template
	 */
	private String templateName;

	private Long ocrTemplateId;

	private Long barcodeTemplateId;

	private String color;

	private String comment;

	private String creator;

	private long creatorId;

	private String publisher;

	private long publisherId;

	private String digest;

	private String version;

	private String fileVersion;

	private String type;

	private String tgs;

	private int status = DOC_UNLOCKED;

	private int signed = 0;

	private Map<String, Attribute> attributes = new HashMap<>();

	public Map<String, Attribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(Map<String, Attribute> attributes) {
		this.attributes = attributes;
	}

	public Collection<String> getAttributeNames() {
		return attributes.keySet();
	}

	public Attribute getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Attribute attribute) {
		attributes.put(name, attribute);
	}

	public Long getBarcodeTemplateId() {
		return barcodeTemplateId;
	}

	public void setBarcodeTemplateId(Long barcodeTemplateId) {
		this.barcodeTemplateId = barcodeTemplateId;
	}

	public Long getOcrTemplateId() {
		return ocrTemplateId;
	}

	public void setOcrTemplateId(Long ocrTemplateId) {
		this.ocrTemplateId = ocrTemplateId;
	}

	public Long getTemplateId() {
		return template != null ? template.getId() : null;
	}

	/**
	 * Refers to a stored template by its id; a template already set with that id is kept
	 */
	public void setTemplateId(Long templateId) {
		if (templateId == null) {
			template = null;
		} else if (template == null || template.getId() != templateId) {
			template = new Template();
			template.setId(templateId);
		}
	}

	public Template getTemplate() {
		return template;
	}

	public void setTemplate(Template template) {
		this.template = template;
	}

	public String getTemplateName() {
		return templateName != null || template == null ? templateName : template.getName();
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getColor() {
		return color;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public String getCustomId() {
		return customId;
	}

	public void setCustomId(String customId) {
		this.customId = customId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getCreation() {
		return creation;
	}

	public void setCreation(Date creation) {
		this.creation = creation;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public Folder getFolder() {
		return folder;
	}

	public void setFolder(Folder folder) {
		this.folder = folder;
	}

	public int getImmutable() {
		return immutable;
	}

	public void setImmutable(int immutable) {
		this.immutable = immutable;
	}

	public Locale getLocale() {
		return LocaleUtil.toLocale(language);
	}

	public void setLocale(Locale locale) {
		this.language = locale != null ? locale.toString() : null;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public int getPublished() {
		return published;
	}

	public void setPublished(int published) {
		this.published = published;
	}

	public Date getStartPublishing() {
		return startPublishing;
	}

	public void setStartPublishing(Date startPublishing) {
		this.startPublishing = startPublishing;
	}

	public Date getStopPublishing() {
		return stopPublishing;
	}

	public void setStopPublishing(Date stopPublishing) {
		this.stopPublishing = stopPublishing;
	}

	public Set<String> getTags() {
		return tags;
	}

	public void setTags(Set<String> tags) {
		this.tags = tags != null ? new HashSet<>(tags) : new HashSet<>();
	}

	public void setTagsFromWords(Set<String> words) {
		setTags(words);
	}

	/**
	 * The tags separated by commas
	 */
	public String getTagsString() {
		return String.join(",", tags);
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public int getSigned() {
		return signed;
	}

	public void setSigned(int signed) {
		this.signed = signed;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public long getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(long creatorId) {
		this.creatorId = creatorId;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public long getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(long publisherId) {
		this.publisherId = publisherId;
	}

	public String getDigest() {
		return digest;
	}

	public void setDigest(String digest) {
		this.digest = digest;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getFileVersion() {
		return fileVersion;
	}

	public void setFileVersion(String fileVersion) {
		this.fileVersion = fileVersion;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTgs() {
		return tgs;
	}

	public void setTgs(String tgs) {
		this.tgs = tgs;
	}
}
