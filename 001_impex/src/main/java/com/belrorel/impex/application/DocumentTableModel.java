/*
 * Adapts a list of IndexVersion records to a read-only Swing table with eight columns: id, custom
 * id, template, version, file name, creation date, display size and an open-file label. Headers
 * are localized once, at construction, with the default locale. The list is held by reference, so
 * the table shows whatever the caller's list contains when it is asked.
 */
package com.belrorel.impex.application;

import com.belrorel.i18n.I18N;
import com.belrorel.impex.IndexVersion;
import com.belrorel.util.io.FileUtil;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringUtils;

/**
 * Table model for documents list
 */
public class DocumentTableModel extends AbstractTableModel {

	private static final long serialVersionUID = 1L;

	/**
	 * The eighth header is a blank, so the last column, whose cells carry the localized open-file
	 * text, shows no title.
	 */
	private String[] columnNames = { I18N.message("id", Locale.getDefault()), I18N.message("customid", Locale.getDefault()),
			I18N.message("template", Locale.getDefault()), I18N.message("version", Locale.getDefault()),
			I18N.message("filename", Locale.getDefault()), I18N.message("createdon", Locale.getDefault()), I18N.message("size", Locale.getDefault()),
			" " };

	private List<IndexVersion> documents = new ArrayList<IndexVersion>();

	private DateFormat df = new SimpleDateFormat("yyyy-MM-dd");

	public DocumentTableModel(List<IndexVersion> documents) {
		this.documents = documents;
	}

	public List<IndexVersion> getDocuments() {
		return documents;
	}

	public void setDocuments(List<IndexVersion> documents) {
		this.documents = documents;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		return documents.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		// Column -1 is outside the getColumnCount range and returns the whole IndexVersion for the
		// row.
		case -1:
			return documents.get(rowIndex);
		case 0:
			return documents.get(rowIndex).getId();
		case 1:
			// An empty or null custom id is shown as "-", and an empty template name as a single
			// space.
			return StringUtils.isNotEmpty(documents.get(rowIndex).getCustomId()) ? documents.get(rowIndex).getCustomId() : "-";
		case 2:
			return StringUtils.isNotEmpty(documents.get(rowIndex).getTemplateName()) ? documents.get(rowIndex).getTemplateName() : " ";
		case 3:
			return documents.get(rowIndex).getVersion();
		case 4:
			return documents.get(rowIndex).getFileName();
		case 5:
			// Creation is shown as year-month-day digits. The size below is formatted with the
			// "en" locale whatever the default locale is.
			return df.format(documents.get(rowIndex).getCreation());
		case 6:
			return FileUtil.getDisplaySize(documents.get(rowIndex).getFileSize(), "en");
		case 7:
			return I18N.message("openfile", Locale.getDefault());
		default:
			return null;
		}
	}

	@Override
	public String getColumnName(int col) {
		return columnNames[col];
	}

	@Override
	public boolean isCellEditable(int row, int column) {
		return false;
	}
}
