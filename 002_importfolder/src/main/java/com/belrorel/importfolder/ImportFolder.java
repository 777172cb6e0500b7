/*
 * Holds the settings of one import source: where to connect (provider, host, port, path, domain,
 * credentials), which files to take (include and exclude patterns, depth, size limit, start date,
 * batch size) and how to store them (target folder, templates, tags, language, update policy and
 * several int flags). The provider strings match the values CrawlerHelper.getInstance uses to pick
 * a helper. The password field holds the encrypted form: getUrl and getPasswordDecrypted pass it
 * through decryptPassword, and encryptPassword produces it with the same key string. getUrl builds
 * a connection URL, while getDisplayUrl builds a readable one, in UNC style for SMB.
 */
package com.belrorel.importfolder;

import com.belrorel.core.PersistentObject;
import com.belrorel.util.LocaleUtil;
import com.belrorel.util.crypt.CryptUtil;
import com.belrorel.util.io.FileUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jfree.util.Log;

/**
 * This class represents an imported folder and describe properties and
 * behaviour of the imported folders.
 */
public class ImportFolder extends PersistentObject {

	private static final String UTF_8 = "UTF-8";

	private static final long serialVersionUID = 1L;

	public static final String PROVIDER_SMB = "smb";

	public static final String PROVIDER_SMB2 = "smb2";

	public static final String PROVIDER_SMB3 = "smb3";

	public static final String PROVIDER_FILE = "file";

	public static final String PROVIDER_FTP = "ftp";

	public static final String PROVIDER_FTPS = "ftps";

	public static final String PROVIDER_SFTP = "sftp";

	public static final int POLICY_NEW_VERSION = 0;

	public static final int POLICY_NEW_DOCUMENT = 1;

	private String path;

	private String domain;

	private String username;

	private String password;

	private String host;

	private String port;

	/**
	 * Defaults to smb, so a new instance builds smb URLs until another provider is set.
	 */
	private String provider = PROVIDER_SMB;

	private Long targetFolderId;

	private int enabled = 1;

	private Integer maxSize = null;

	/**
	 * isAllowed hands both comma-separated pattern lists to FileUtil.matches. The default excludes
	 * skip editor backup and lock names and desktop metadata files such as .DS_Store, Desktop.ini
	 * and Thumbs.db.
	 */
	private String includes = "*.*";

	private String excludes = "~*,*~,#*#,.#*,%*%,._*,.DS_Store,Desktop.ini,Thumbs.db";

	private String tags = "";

	private String language = "";

	private Long templateId;

	private Long ocrTemplateId;

	private Long barcodeTemplateId;

	private int depth = 5;

	private int delImport = 0;

	private int updatePolicy = POLICY_NEW_VERSION;

	private int importEmpty = 0;

	private int inheritRights = 1;

	private Date startDate;

	private long batch = 10000L;

	private int recordHistory = 0;

	private int preventDuplications = 0;

	private String automation;

	private String automationAfter;

	public long getBatch() {
		return batch;
	}

	public void setBatch(long batch) {
		this.batch = batch;
	}

	public Long getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Long templateId) {
		this.templateId = templateId;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getProvider() {
		return provider;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String userName) {
		this.username = userName;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Returns null when decryption fails, because decryptPassword catches every exception.
	 */
	public String getPasswordDecrypted() {
		return decryptPassword(getPassword());
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Encrypts with a CryptUtil built on the same key string that decryptPassword uses; any
	 * failure is logged and yields null instead of an exception.
	 */
	static String encryptPassword(String password) {
		try {
			CryptUtil crypt = new CryptUtil("ENCRYPTION_KEY_PLACEHOLDER");
			return crypt.encrypt(password);
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Counterpart of encryptPassword; it also logs and returns null on any exception, so callers
	 * get null rather than an error.
	 */
	public static String decryptPassword(String password) {
		try {
			CryptUtil crypt = new CryptUtil("ENCRYPTION_KEY_PLACEHOLDER");
			return crypt.decrypt(password);
		} catch (Exception e) {
			Log.error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Builds the URL starting from the three fields (protocol, host, port)
	 */
	public String getUrl() {
		String prov = getProvider();
		if (prov.startsWith("smb"))
			prov = "smb";
		StringBuilder url = new StringBuilder(prov);
		url.append("://");

		// User info is embedded for every scheme other than smb and file, so those two never carry
		// credentials in the URL.
		if (!prov.equals("smb") && !prov.equals("file"))
			appendUserInfo(url);

		if (!prov.equals("file")) {
			if (StringUtils.isNotEmpty(getHost()))
				url.append(getHost());
			if (StringUtils.isNotEmpty(getPort()))
				url.append(":" + getPort());
		}

		// A slash is added before and after the path only when missing, so share/docs and
		// /share/docs/ both end up as /share/docs/; an empty path adds no slashes.
		if (StringUtils.isNotEmpty(getPath()) && !getPath().startsWith("/"))
			url.append("/");
		url.append(getPath());
		if (StringUtils.isNotEmpty(getPath()) && !getPath().endsWith("/"))
			url.append("/");
		return url.toString();
	}

	/**
	 * Writes domain;username:password@, with each part URL-encoded as UTF-8 and each separator
	 * written only when the part before it is present. The @ depends on the username alone. The
	 * stored password is decrypted before encoding, and any exception there leaves the password
	 * out.
	 */
	private void appendUserInfo(StringBuilder url) {
		if (StringUtils.isNotEmpty(getDomain()))
			try {
				url.append(URLEncoder.encode(getDomain(), UTF_8));
			} catch (UnsupportedEncodingException e) {
			}

		if (StringUtils.isNotEmpty(getUsername())) {
			if (StringUtils.isNotEmpty(getDomain()))
				url.append(";");
			try {
				url.append(URLEncoder.encode(getUsername(), UTF_8));
			} catch (UnsupportedEncodingException e) {
			}
		}

		if (StringUtils.isNotEmpty(getPassword())) {
			if (StringUtils.isNotEmpty(getUsername()))
				url.append(":");
			try {
				url.append(URLEncoder.encode(decryptPassword(getPassword()), UTF_8));
			} catch (Exception e) {
				/*
				 * Do nothing
				 */
			}
		}

		if (StringUtils.isNotEmpty(getUsername()))
			url.append("@");
	}

	/**
	 * Builds the URL just for display
	 * 
	 * @return the display URL
	 */
	public String getDisplayUrl() {
		// File providers show the bare path, and an empty path gives an empty string.
		StringBuilder url = new StringBuilder();
		if ("file".equals(getProvider())) {
			if (StringUtils.isNotEmpty(getPath()))
				url.append(getPath());
		} else if (getProvider().startsWith("smb")) {
			// SMB needs both host and path, otherwise the result is empty. Slashes become
			// backslashes, so host srv and path share/docs display as \\srv\share\docs.
			if (StringUtils.isEmpty(getHost()) || StringUtils.isEmpty(getPath()))
				return "";
			url.append("\\\\");
			url.append(getHost());
			String pth = getPath().replace("/", "\\");
			if (!pth.startsWith("\\"))
				pth = "\\" + pth;
			url.append(pth);
		} else {
			url.append(getProvider());
			url.append("://");
			url.append(getHost());
			if (StringUtils.isNotEmpty(getPort()) && Integer.parseInt(getPort()) > 0) {
				url.append(":");
				url.append(getPort());
			}
			if (!getPath().startsWith("/"))
				url.append("/");
			url.append(getPath());
		}
		return url.toString();
	}

	public boolean isAllowed(String filename) {
		return FileUtil.matches(filename, includes, excludes);
	}

	public int getEnabled() {
		return enabled;
	}

	public void setEnabled(int enabled) {
		this.enabled = enabled;
	}

	public Integer getMaxSize() {
		return maxSize;
	}

	public void setMaxSize(Integer maxSize) {
		this.maxSize = maxSize;
	}

	public String getTags() {
		return tags;
	}

	public void setTags(String tags) {
		this.tags = tags;
	}

	/**
	 * Converts the stored language string through LocaleUtil; setLocale stores Locale.toString(),
	 * so Locale.ITALY is kept as it_IT.
	 */
	public Locale getLocale() {
		return LocaleUtil.toLocale(getLanguage());
	}

	public void setLocale(Locale locale) {
		setLanguage(locale.toString());

	}

	public Long getTargetFolderId() {
		return targetFolderId;
	}

	public void setTargetFolderId(Long targetFolderId) {
		this.targetFolderId = targetFolderId;
	}

	public int getDelImport() {
		return delImport;
	}

	public void setDelImport(int delImport) {
		this.delImport = delImport;
	}

	public String getIncludes() {
		return includes;
	}

	public void setIncludes(String includes) {
		this.includes = includes;
	}

	public String getExcludes() {
		return excludes;
	}

	public void setExcludes(String excludes) {
		this.excludes = excludes;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getUpdatePolicy() {
		return updatePolicy;
	}

	public void setUpdatePolicy(int updatePolicy) {
		this.updatePolicy = updatePolicy;
	}

	public int getImportEmpty() {
		return importEmpty;
	}

	public void setImportEmpty(int importEmpty) {
		this.importEmpty = importEmpty;
	}

	public int getInheritRights() {
		return inheritRights;
	}

	public void setInheritRights(int inheritRights) {
		this.inheritRights = inheritRights;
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

	public int getRecordHistory() {
		return recordHistory;
	}

	public void setRecordHistory(int recordHistory) {
		this.recordHistory = recordHistory;
	}

	public int getPreventDuplications() {
		return preventDuplications;
	}

	public void setPreventDuplications(int preventDuplications) {
		this.preventDuplications = preventDuplications;
	}

	public String getAutomation() {
		return automation;
	}

	public void setAutomation(String automation) {
		this.automation = automation;
	}

	public String getAutomationAfter() {
		return automationAfter;
	}

	public void setAutomationAfter(String automationAfter) {
		this.automationAfter = automationAfter;
	}
}
