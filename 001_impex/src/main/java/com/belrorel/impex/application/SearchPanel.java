/*
 * Builds a search form whose rows (SearchLine) each edit one Criterion. The criteria sit in a
 * static list shared by every panel, and pressing Search turns that list into SQL text. The text
 * starts with one ld_version_ext alias per accepted extended-attribute criterion, adds the
 * ld_deleted filter, then a bracketed group of conditions joined by each criterion's composition.
 * It is handed to Database.search before a BrowsePanel is shown. Validation messages collect in
 * searchErrors and, if any exist, are shown instead of searching. A rebuild reruns initGUI,
 * restores the template choice, then re-adds one row per non-template criterion.
 */
package com.belrorel.impex.application;

import com.belrorel.enterprise.search.Criterion;
import com.belrorel.i18n.I18N;
import com.belrorel.util.sql.SqlUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.commons.lang.StringUtils;
import org.jdesktop.application.Application;

/**
 * Panel for managing search field selection
 */
public class SearchPanel extends JPanel {

	/**
	 * SQL fragments shared by the string and template comparisons; for example NOT + LOWER +
	 * "A.ld_title" + EQUAL + "x" + "')" yields "(not lower(A.ld_title) = 'x')".
	 */
	private static final String NOT = "(not ";
	private static final String EQUAL = ") = '";
	private static final String LOWER = "lower(";
	private static final long serialVersionUID = 1L;

	/**
	 * Singleton that supplies the starting value of maxResultsField and runs the finished query.
	 */
	private transient Database database = Database.getInstance();

	private transient ArchiveViewer viewer;

	/**
	 * Maps field names to the type codes the switches below dispatch on: 1 takes the integer
	 * branch, 3 the date branch, 100 language, 102 template and 104 signed.
	 */
	private static Map<String, Integer> typeBinding = new HashMap<String, Integer>();

	static {
		typeBinding.put("date", 3);
		typeBinding.put("creation", 3);
		typeBinding.put("fileSize", 1);
		typeBinding.put("id", 1);
		typeBinding.put("language", 100);
		typeBinding.put("template", 102);
		typeBinding.put("signed", 104);
	}

	private JPanel linesPanel;
	private JScrollPane linesScrollPanel;
	private JTextField maxResultsField;
	private JComboBox templatesComboBox;
	/**
	 * Newline-separated validation messages gathered by checkCriterion during one search; cleared
	 * once they have been shown.
	 */
	private String searchErrors = "";
	/**
	 * Static, so the criteria outlive rebuilds of the panel and are shared with every instance
	 * until clean() empties them; the template criterion (type 102) lives here too but never gets
	 * a row.
	 */
	private static List<Criterion> criteria = new ArrayList<Criterion>();

	/**
	 * Panel reused by getInstance; clean() drops it together with both static lists.
	 */
	private static SearchPanel instance;
	private static List<SearchLine> searchLines = new ArrayList<SearchLine>();

	public SearchPanel(ArchiveViewer viewer) {
		this.viewer = viewer;
		initGUI();
	}

	/**
	 * Returns the existing panel rebuilt in place, or creates one on first use; the viewer
	 * argument is used only in that first case. Rebuilding keeps the template index and adds a row
	 * for each criterion except the template one, but leaves searchLines as it was, unlike
	 * cleanReload.
	 */
	public static SearchPanel getInstance(ArchiveViewer viewer) {
		if (instance != null) {

			// Read before removeAll and initGUI, because initGUI makes a new combo box that starts
			// on its first item.
			int selectedTemplateIndex = instance.templatesComboBox.getSelectedIndex();
			instance.removeAll();

			instance.initGUI();
			// Restoring a non-default index fires the template listener while linesPanel is still
			// empty, so its row updates find nothing to change; the rows are added afterwards.
			instance.templatesComboBox.setSelectedIndex(selectedTemplateIndex);

			int i = 0;
			for (Criterion criterion : instance.getCriteria()) {
				// Type 102 is the criterion that appendTemplateCriterion adds at search time from
				// the combo box, so it gets no editable row.
				if (criterion.getType() == 102)
					continue;

				SearchLine line = new SearchLine(instance, criterion);
				instance.getLinesPanel().add(line,
						new GridBagConstraints(0, i++, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
								new Insets(0, 5, 0, 5), 0, 0));
			}
			instance.validate();
		} else
			instance = new SearchPanel(viewer);
		return instance;
	}

	/**
	 * Resets all static state; the next getInstance call then builds a fresh panel with no
	 * criteria.
	 */
	public static void clean() {
		instance = null;
		criteria.clear();
		searchLines.clear();
	}

	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			setPreferredSize(new Dimension(400, 300));
			setLayout(thisLayout);
			{
				{
					JPanel searchJPanel = new JPanel();
					GridBagLayout searchPanelLayout = new GridBagLayout();
					// Columns 0 to 5 hold the add button, template label, template combo box,
					// max-results label, max-results field and search button; the template
					// controls sit on row 1, the others on row 0.
					searchPanelLayout.columnWidths = new int[] { 51, 87, 76, 10, 2, 15 };
					searchPanelLayout.rowHeights = new int[] { 31 };
					searchPanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.1, 0.1, 0.1 };
					searchPanelLayout.rowWeights = new double[] { 0.0 };
					add(searchJPanel, BorderLayout.NORTH);
					searchJPanel.setLayout(searchPanelLayout);
					{
						JButton addButton = new JButton();
						searchJPanel.add(addButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
								GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
						addButton.setText(I18N.message("add", Locale.getDefault()));
						addButton.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent evt) {
								addButtonActionPerformed();
							}
						});
					}
					{
						JLabel maxResultsLabel = new JLabel();
						searchJPanel.add(maxResultsLabel,
								new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
										new Insets(0, 0, 0, 0), 0, 0));
						maxResultsLabel.setText(I18N.message("maxresults", Locale.getDefault()) + ":");
					}
					{
						maxResultsField = new JTextField();
						searchJPanel.add(maxResultsField,
								new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
										new Insets(0, 9, 0, 0), 0, 0));
						// Shows the database's current limit; setMaxResults reads this field back
						// at search time.
						maxResultsField.setText(Integer.toString(database.getMaxResults()));
					}
					{
						JButton searchButton = new JButton();
						searchJPanel.add(searchButton, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
								GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						searchButton.setText(I18N.message("search", Locale.getDefault()));
						searchButton.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								searchButtonActionPerformed();
							}
						});
					}
					{
						JLabel templatesLabel = new JLabel();
						searchJPanel.add(templatesLabel,
								new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
										new Insets(0, 0, 0, 0), 0, 0));
						templatesLabel.setText(I18N.message("template", Locale.getDefault()) + ":");
					}
					{
						// Util.getTemplates supplies the choices; getSelectedTemplate returns the
						// chosen item's text.
						templatesComboBox = new JComboBox(Util.getTemplates());
						searchJPanel.add(templatesComboBox, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 9, 0, 0), 0, 0));
						templatesComboBox.setEnabled(true);
						templatesComboBox.setPreferredSize(new java.awt.Dimension(120, 20));
						templatesComboBox.addItemListener(new ItemListener() {
							public void itemStateChanged(ItemEvent evt) {
								// On a new selection, rows for extended attributes are removed
								// first, then every remaining row's field list is reloaded for the
								// new template; the deselection event of the old item changes
								// nothing.
								if (evt.getStateChange() == ItemEvent.SELECTED) {
									onTemplateSelection();
									updateFieldsList(true);
								} else {
									evt.getStateChange();
								}
							}
						});
					}
				}
				{
					linesScrollPanel = new JScrollPane();
					add(linesScrollPanel, BorderLayout.CENTER);
					linesScrollPanel.setAutoscrolls(true);
					linesScrollPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
					linesScrollPanel.setPreferredSize(new java.awt.Dimension(390, 350));
					{
						linesPanel = new JPanel();
						linesScrollPanel.setViewportView(linesPanel);
						// Height is 25 pixels per line, counted from searchLines as it stands when
						// initGUI runs, e.g. 4 lines give 100; cleanReload sets it again.
						linesPanel.setBounds(0, searchLines.size(), 390, searchLines.size() * SearchLine.LINE_HEIGHT);
						linesPanel.setPreferredSize(new java.awt.Dimension(390, searchLines.size() * SearchLine.LINE_HEIGHT));
					}
				}

			}

			// Applies the application's resource map for this class to the components just built.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this);
		} catch (Exception e) {
			// do nothing
		}
	}

	public List<Criterion> getCriteria() {
		return criteria;
	}

	/**
	 * Order matters here: the template criterion must be in the list before joins and conditions
	 * are built, and the join aliases must be written before the where clause that refers to them.
	 */
	@SuppressWarnings("unchecked")
	private void searchButtonActionPerformed() {

		// Start the search procedure
		StringBuilder query = new StringBuilder();

		appendTemplateCriterion(criteria);

		prepareJoinsForExtendedAttributes(query, criteria);

		query.append(" where A.ld_deleted=0 ");

		appendAllCriteria(query, criteria);

		// Show the errors instead of searching if some error occured.
		if (!searchErrors.isEmpty()) {
			JFrame queryMessageFrame = new JFrame(I18N.message("warning", Locale.getDefault()));
			queryMessageFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
			queryMessageFrame.setSize(350, 150);

			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension screenSize = toolkit.getScreenSize();
			// Centres the frame: on a 1920x1080 screen a 350x150 frame goes to x=785, y=465.
			int x = (screenSize.width - queryMessageFrame.getWidth()) / 2;
			int y = (screenSize.height - queryMessageFrame.getHeight()) / 2;
			queryMessageFrame.setLocation(x, y);

			TextArea textArea = new TextArea();
			textArea.append(searchErrors);

			textArea.setBackground(new Color(236, 233, 216));
			textArea.setEditable(false);
			queryMessageFrame.add(textArea);
			textArea.setName("textArea");
			queryMessageFrame.setAlwaysOnTop(true);
			queryMessageFrame.setVisible(true);

			// Cleared so the next search starts without these messages.
			searchErrors = "";
		} else {
			// The limit is read from the field only when the search actually runs.
			setMaxResults();
			database.search(query.toString());
			// The results are then browsed in a new BrowsePanel passed to the viewer.
			viewer.showContentPanel(new BrowsePanel(viewer));
		}
	}

	/**
	 * Appends " and ( ", then each criterion that checkCriterion accepts as a parenthesised
	 * condition preceded by its composition, then one closing parenthesis; if no criterion is
	 * accepted, nothing is appended. Example: a string criterion on field title containing "Foo",
	 * then an "or" integer extended attribute pages greater than 5, give " and (
	 * (lower(A.ld_title) like '%foo%') or((C1.ld_versionid=A.ld_id and C1.ld_name='pages' and
	 * C1.ld_intvalue > 5)))".
	 */
	private void appendAllCriteria(StringBuilder query, List<Criterion> criteria) {
		boolean first = true;
		int counter = 0;

		for (Criterion criterion : criteria) {
			if (checkCriterion(criterion)) {
				appendComposition(query, criterion, first);

				first = false;
				query.append("(");
				String columnName = "";

				// The counter advances exactly as in prepareJoinsForExtendedAttributes, which
				// tests the same criteria in the same order, so alias Cn here names the nth table
				// listed there.
				if (criterion.isExtendedAttribute()) {
					counter++;
					columnName = appendExtendedAttributeJoin(query, criterion, counter);
				} else {
					columnName = "A." + getColumnName(criterion);
				}

				appendCriterionValue(query, criterion, columnName);

				// This extra parenthesis closes the one opened by appendExtendedAttributeJoin.
				if (criterion.isExtendedAttribute())
					query.append(")");
				query.append(")");
			}
		}
		if (!first)
			query.append(")");
	}

	/**
	 * Ties alias Cn to the current row through ld_versionid and restricts it to the attribute's
	 * name, leaving the expression open for the value condition. Returns the Cn value column that
	 * matches the type, or just "Cn." for any other type.
	 */
	private String appendExtendedAttributeJoin(StringBuilder query, Criterion criterion, int counter) {

		query.append("(C" + counter + ".ld_versionid=A.ld_id");
		// Append the extended attribute name to the criterion field
		query.append(" and C" + counter + ".ld_name='");
		// The name is passed through SqlUtil.doubleQuotes before it goes between the single
		// quotes.
		query.append(SqlUtil.doubleQuotes(criterion.getFieldName()));
		query.append("' and ");

		// Add the column name for extended attributes that's not starting
		// with A.
		String columnName = "C" + counter + ".";
		switch (criterion.getType()) {
		case 0:
			columnName += "ld_stringvalue";
			break;
		case 1:
		case 4:
		case 5:
		case 6:
		case 7:
			columnName += "ld_intvalue";
			break;
		case 2:
			columnName += "ld_doublevalue";
			break;
		case 3:
			columnName += "ld_datevalue";
			break;
		default:
			break;
		}
		return columnName;
	}

	/**
	 * The first accepted criterion opens the group with " and ", so the whole group is combined
	 * with the ld_deleted filter; later ones are prefixed by their own composition, such as " or".
	 */
	private void appendComposition(StringBuilder query, Criterion criterion, boolean first) {
		if (first)
			query.append(" and ( ");
		else
			query.append(" " + criterion.getComposition());
	}

	/**
	 * Added only when a template with a non-empty name is selected; the criterion goes into the
	 * shared static list, in place of the one of an earlier search, and is ANDed.
	 */
	private void appendTemplateCriterion(List<Criterion> criteria) {
		criteria.removeIf(criterion -> criterion.getType() == 102);
		if (getSelectedTemplate() != null && !getSelectedTemplate().isEmpty()) {
			Criterion templateCriterion = new Criterion();
			templateCriterion.setType(102);
			templateCriterion.setField("template");
			templateCriterion.setComposition("and");
			templateCriterion.setOperator("equals");
			templateCriterion.setStringValue(getSelectedTemplate());
			criteria.add(templateCriterion);
		}
	}

	private void setMaxResults() {
		// A blank or non-numeric entry, or one padded with spaces such as " 50", fails
		// Integer.parseInt and falls back to 1000; negative numbers are passed on as typed.
		try {
			database.setMaxResults(Integer.parseInt(maxResultsField.getText()));
		} catch (NumberFormatException e) {
			database.setMaxResults(1000);
		}
	}

	/**
	 * Dispatches on the type code; types 4 and 5 share the boolean form, and 1, 6 and 7 share the
	 * integer form.
	 */
	private void appendCriterionValue(StringBuilder query, Criterion criterion, String str) {
		switch (criterion.getType()) {
		case 0:
			appendCriterionStringValue(query, criterion, str);
			break;
		case 1:
		case 6:
		case 7:
			appendCriterionIntValue(query, criterion, str);
			break;
		case 2:
			appendCriterionDoubleValue(query, criterion, str);
			break;
		case 3:
			appendCriterionDateValue(query, criterion, str);
			break;
		case 4:
			appendCriterionBooleanValue(query, criterion, str);
			break;
		case 5:
			appendCriterionBooleanValue(query, criterion, str);
			break;
		case 100:
			appendCriterionLanguageValue(query, criterion, str);
			break;
		case 102:
			appendCriterionTemplateValue(query, criterion, str);
			break;
		case 104:
			appendCriterionSignedValue(query, criterion, str);
			break;
		default:
			break;
		}
	}

	/**
	 * Only "equals" is handled; the value is the long that checkCriterion parsed from the string
	 * value.
	 */
	private void appendCriterionSignedValue(StringBuilder query, Criterion criterion, String str) {
		if ("equals".equals(criterion.getOperator())) {
			query.append("(" + str + ") = " + criterion.getLongValue());
		}

	}

	/**
	 * Language values are compared with their case kept, unlike string and template values; "en"
	 * with notequal gives "(not A.ld_language = 'en')".
	 */
	private void appendCriterionLanguageValue(StringBuilder query, Criterion criterion, String str) {
		String value = SqlUtil.doubleQuotes(criterion.getStringValue());
		if ("equals".equals(criterion.getOperator())) {
			query.append(str + " = '" + value + "'");
		} else if ("notequal".equals(criterion.getOperator())) {
			query.append("(not " + str + " = '" + value + "')");
		}

	}

	/**
	 * Both sides are lowered, so template "Invoice" gives "lower(A.ld_templatename) = 'invoice'".
	 */
	private void appendCriterionTemplateValue(StringBuilder query, Criterion criterion, String str) {
		String escapedValue = SqlUtil.doubleQuotes(criterion.getStringValue().toLowerCase());
		if ("equals".equals(criterion.getOperator())) {
			query.append(LOWER + str + EQUAL + escapedValue + "'");
		} else if ("notequal".equals(criterion.getOperator())) {
			query.append(NOT + LOWER + str + EQUAL + escapedValue + "')");
		}
	}

	/**
	 * The text is compared as a quoted literal after checkCriterionDate has confirmed that it
	 * parses as yyyy-MM-dd; only greaterthan and lessthan produce a condition.
	 */
	private void appendCriterionDateValue(StringBuilder query, Criterion criterion, String str) {
		String escapedValue = SqlUtil.doubleQuotes(criterion.getStringValue());
		if ("greaterthan".equals(criterion.getOperator()))
			query.append(str + " > '" + escapedValue + "'");
		else if ("lessthan".equals(criterion.getOperator()))
			query.append(str + " < '" + escapedValue + "'");
	}

	/**
	 * Uses the double that checkCriterionDouble stored, so checkCriterion must run first;
	 * appendAllCriteria calls it before reaching here.
	 */
	private void appendCriterionDoubleValue(StringBuilder query, Criterion criterion, String str) {
		if ("equals".equals(criterion.getOperator())) {
			query.append(str + " = " + criterion.getDoubleValue());
		} else if ("notequal".equals(criterion.getOperator())) {
			query.append(NOT + str + " = " + criterion.getDoubleValue() + ")");
		} else if ("greaterthan".equals(criterion.getOperator())) {
			query.append(str + " > " + criterion.getDoubleValue());
		} else if ("lessthan".equals(criterion.getOperator())) {
			query.append(str + " < " + criterion.getDoubleValue());
		}
	}

	/**
	 * Boolean criteria compare the parsed long, so the value is entered as a number; for example 1
	 * gives "col = 1".
	 */
	private void appendCriterionBooleanValue(StringBuilder query, Criterion criterion, String str) {
		if ("equals".equals(criterion.getOperator())) {
			query.append(str + " = " + criterion.getLongValue());
		} else if ("notequal".equals(criterion.getOperator())) {
			query.append(NOT + str + " = " + criterion.getLongValue() + ")");
		}
	}

	private void appendCriterionIntValue(StringBuilder query, Criterion criterion, String str) {
		if ("equals".equals(criterion.getOperator())) {
			query.append(str + " = " + criterion.getLongValue());
		} else if ("notequal".equals(criterion.getOperator())) {
			query.append(NOT + str + " = " + criterion.getLongValue() + ")");
		} else if ("greaterthan".equals(criterion.getOperator())) {
			query.append(str + " > " + criterion.getLongValue());
		} else if ("lessthan".equals(criterion.getOperator())) {
			query.append(str + " < " + criterion.getLongValue());
		}
	}

	/**
	 * All four operators compare lowercase text; contains wraps the value in % wildcards, so "Foo"
	 * gives "lower(col) like '%foo%'".
	 */
	private void appendCriterionStringValue(StringBuilder query, Criterion criterion, String str) {
		String escapedValue = SqlUtil.doubleQuotes(criterion.getStringValue().toLowerCase());
		if ("equals".equals(criterion.getOperator())) {
			query.append(LOWER + str + EQUAL + escapedValue + "'");
		} else if ("notequal".equals(criterion.getOperator())) {
			query.append(NOT + LOWER + str + EQUAL + escapedValue + "')");
		} else if ("contains".equals(criterion.getOperator())) {
			query.append(LOWER + str + ") like '%" + escapedValue + "%'");
		} else if ("notcontains".equals(criterion.getOperator())) {
			query.append("not (" + LOWER + str + ") like '%" + escapedValue + "%')");
		}
	}

	/**
	 * Lists one ld_version_ext alias per extended-attribute criterion that checkCriterion accepts,
	 * numbered from C1 in list order; two such criteria give ", ld_version_ext C1, ld_version_ext
	 * C2".
	 */
	private void prepareJoinsForExtendedAttributes(StringBuilder query, List<Criterion> criteria) {
		// appendAllCriteria checks these criteria again and reports their errors
		String errors = searchErrors;
		int counter = 0;
		for (Criterion criterion : criteria) {
			if (criterion.isExtendedAttribute() && checkCriterion(criterion)) {
				counter++;
				query.append(", ld_version_ext C" + counter);
			}
		}
		searchErrors = errors;
	}

	/**
	 * Parses the string value into the long or double that the append methods use, and records a
	 * message when parsing fails. The result says whether the criterion yields a condition: false
	 * for an id field typed as text, a null value or a blank text value. An unparsable number
	 * still returns true, but its message stops the search before any query runs.
	 */
	@SuppressWarnings("unchecked")
	public boolean checkCriterion(Criterion criterion) {
		StringBuilder errorMessages = new StringBuilder();
		boolean criterionValid = true;

		if (criterion.getField().equals("id") && criterion.getType() == 0)
			return false;

		if (criterion.getStringValue() == null)
			return false;

		if (criterion.getType() == 104) {
			criterion.setLongValue(Long.parseLong(criterion.getStringValue()));
		} else if (criterion.getType() == 1 || (criterion.getType() >= 4 && criterion.getType() <= 7)) {
			criterionValid = checkCriterionInt(criterion, errorMessages, criterionValid);
		} else if (criterion.getType() == 2) {
			criterionValid = checkCriterionDouble(criterion, errorMessages, criterionValid);
		} else if (criterion.getType() == 3) {
			criterionValid = checkCriterionDate(criterion, errorMessages, criterionValid);
		}

		// Add the current error message to the search panel
		if (!criterionValid)
			searchErrors += errorMessages.toString();

		return !isValidationNotRequired(criterion);
	}

	/**
	 * True when a criterion has nothing to filter on: a text value that is empty after trimming,
	 * or a missing value for a template, language or signed criterion.
	 */
	private boolean isValidationNotRequired(Criterion criterion) {
		// No current field value was specified, exit from validation
		return ((criterion.getType() == 0
				&& StringUtils.isEmpty(criterion.getStringValue().trim())) || (
				criterion.getType() == 102 && criterion.getStringValue() == null) || (
				criterion.getType() == 100 && criterion.getStringValue() == null) || (
				criterion.getType() == 104 && criterion.getLongValue() == null));
	}

	private boolean checkCriterionDate(Criterion criterion, StringBuilder errorMessages, boolean criterionValid) {
		String escapedValue = SqlUtil.doubleQuotes(criterion.getStringValue());
		// The parse only checks the text; the query uses the string value itself, not the parsed
		// result.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		try {
			dateFormat.parse(escapedValue);
		} catch (Exception e) {
			criterionValid = false;
			errorMessages.append(I18N.message("errordate", Locale.getDefault(),
					getLabelFromArray(Util.getAvailableFields(getSelectedTemplate()), criterion.getField())));
			errorMessages.append("\n");
		}
		return criterionValid;
	}

	/**
	 * On failure the message names the field by its label under the selected template, found
	 * through getLabelFromArray.
	 */
	private boolean checkCriterionDouble(Criterion criterion, StringBuilder errorMessages, boolean criterionValid) {
		try {
			criterion.setDoubleValue(Double.parseDouble(criterion.getStringValue()));
		} catch (Exception e) {
			criterionValid = false;
			errorMessages.append(I18N.message("errordouble", Locale.getDefault(),
					getLabelFromArray(Util.getAvailableFields(getSelectedTemplate()), criterion.getField())));
			errorMessages.append("\n");
		}
		return criterionValid;
	}

	@SuppressWarnings("unchecked")
	private boolean checkCriterionInt(Criterion criterion, StringBuilder errorMessages, boolean criterionValid) {
		try {
			// Stores the parsed long so the append methods can use it.
			criterion.setLongValue(Long.parseLong(criterion.getStringValue()));
		} catch (Exception e) {
			criterionValid = false;
			errorMessages.append(I18N.message("errorinteger", Locale.getDefault(),
					getLabelFromArray(Util.getAvailableFields(templatesComboBox.getSelectedItem().toString()), criterion.getField())));
			errorMessages.append("\n");
		}
		return criterionValid;
	}

	/**
	 * Maps the criterion to a column of alias A: the template to ld_templatename, a date-typed
	 * creation field to ld_creation, date to ld_versiondate, createdby and publishedby to their
	 * own columns. Any other field name becomes "ld_" plus its lowercase form; for example Title
	 * gives ld_title.
	 */
	public String getColumnName(Criterion criterion) {
		if (criterion.getType() == 102)
			return "ld_templatename";
		else if (criterion.getType() == 3
				&& criterion.getFieldName().equalsIgnoreCase("creation"))
			return "ld_creation";
		else if (criterion.getFieldName().equalsIgnoreCase("date"))
			return "ld_versiondate";
		else if (criterion.getFieldName().equalsIgnoreCase("createdby"))
			return "ld_creator";
		else if (criterion.getFieldName().equalsIgnoreCase("publishedby"))
			return "ld_publisher";
		return "ld_" + criterion.getFieldName().toLowerCase();
	}

	public String getSearchErrors() {
		return searchErrors;
	}

	/**
	 * A new empty criterion is added to the shared list, and the whole panel is rebuilt so that it
	 * gets a row.
	 */
	private void addButtonActionPerformed() {
		criteria.add(new Criterion());
		cleanReload();
		linesPanel.validate();
		validate();
	}

	/**
	 * Removes the criterion and the row from the shared lists (List.remove, so by equals), clears
	 * all rows from linesPanel and rebuilds the panel from the remaining criteria.
	 */
	public void removeLine(SearchLine searchLine) {
		try {
			Criterion criterion = searchLine.getCriterion();
			criteria.remove(criterion);
			searchLines.remove(searchLine);
			for (Component child : linesPanel.getComponents()) {
				if (child instanceof SearchLine)
					linesPanel.remove(child);
			}

			validate();

			cleanReload();
			linesPanel.validate();
			validate();
		} catch (Exception e) {
			// do nothing
		}
	}

	/**
	 * Rebuilds the panel from scratch. When criteria is not empty, searchLines is replaced by
	 * exactly the rows created here: one per criterion except the template criterion, in list
	 * order.
	 */
	private void cleanReload() {
		// Create a new list of search lines
		List<SearchLine> newSearchLines = new ArrayList<SearchLine>();

		// Saved before initGUI replaces the combo box; restoring it may fire the template
		// listener, but linesPanel is still empty then, so no row is touched.
		int selectedTemplateIndex = templatesComboBox.getSelectedIndex();

		removeAll();
		initGUI();
		templatesComboBox.setSelectedIndex(selectedTemplateIndex);

		// Create the list elements
		if (!criteria.isEmpty()) {
			int i = 0;
			for (Criterion crit : criteria) {
				if (crit.getType() == 102)
					continue;

				SearchLine line = new SearchLine(this, crit);

				GridBagConstraints c = new GridBagConstraints(0, i++, 1, 1, 0, 0, GridBagConstraints.WEST,
						GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0);
				linesPanel.add(line, c);
				newSearchLines.add(line);
			}

			searchLines.clear();
			searchLines.addAll(newSearchLines);
			// initGUI sized the panel before the new lines were counted
			linesPanel.setPreferredSize(new java.awt.Dimension(390, searchLines.size() * SearchLine.LINE_HEIGHT));
		}
	}

	/**
	 * Linear search that returns the label of the first item whose value equals the given value,
	 * or null when none matches.
	 */
	public String getLabelFromArray(Item items[], String value) {
		String label = null;
		for (int i = 0; i < items.length; i++) {
			if (value.equals(items[i].getValue())) {
				label = items[i].getLabel();
				break;
			}
		}
		return label;
	}

	/**
	 * Reloads each row's field list for the selected template, keeping the selected position
	 * rather than the selected item, so the same index may name a different field after a template
	 * change. With updateOperatorsAndValues it also reloads the operator list for the criterion's
	 * type and calls updateSearchOption on the row.
	 */
	@SuppressWarnings("unchecked")
	public void updateFieldsList(boolean updateOperatorsAndValues) {
		try {
			// Fetched once, since every row offers the same fields for the selected template.
			Item[] fieldsItem = Util.getAvailableFields(getSelectedTemplate());
			for (Component child : linesPanel.getComponents()) {
				if (child instanceof SearchLine) {
					SearchLine searchLine = (SearchLine) child;
					Criterion criterion = searchLine.getCriterion();
					JComboBox lineFieldComboBox = searchLine.getFieldComboBox();

					// Preserve the selected item
					int fieldComboBoxIndex = lineFieldComboBox.getSelectedIndex();

					// Remove the list elements
					lineFieldComboBox.removeAllItems();

					// Preserve the selection changed event listener
					ItemListener fieldItemListener = lineFieldComboBox.getItemListeners()[0];

					// Remove the event listener to prevent a refresh
					// because of the selected item
					lineFieldComboBox.removeItemListener(fieldItemListener);

					// Set the list elements
					for (int j = 0; j < fieldsItem.length; j++) {
						lineFieldComboBox.addItem(fieldsItem[j]);
					}

					// Restore the selected item
					lineFieldComboBox.setSelectedIndex(fieldComboBoxIndex);

					// Restore the event listener
					lineFieldComboBox.addItemListener(fieldItemListener);

					lineFieldComboBox.validate();

					if (updateOperatorsAndValues) {
						// Set the operators list
						Item[] operatorsItem = Util.getOperators(criterion.getType());

						// Do the same for the operators comboBox
						JComboBox operatorComboBox = searchLine.getOperatorComboBox();
						int index = operatorComboBox.getSelectedIndex();
						operatorComboBox.removeAllItems();
						ItemListener operatorItemListener = operatorComboBox.getItemListeners()[0];

						operatorComboBox.removeItemListener(operatorItemListener);
						for (int j = 0; j < operatorsItem.length; j++) {
							operatorComboBox.addItem(operatorsItem[j]);
						}
						// The operator keeps its place when the field's type has as many, and the
						// criterion takes the one shown.
						operatorComboBox.setSelectedIndex(index < operatorsItem.length ? index : 0);
						// Set the value to the Criterion
						criterion.setOperator(((Item) operatorComboBox.getSelectedItem()).getValue().toString());
						operatorComboBox.addItemListener(operatorItemListener);
						operatorComboBox.validate();

						searchLine.updateSearchOption();
					}
					searchLine.validate();
				}
			}
			linesPanel.validate();
			linesScrollPanel.validate();
			validate();
		} catch (Exception e) {
			// do nothing
		}
	}

	@SuppressWarnings("unchecked")
	public void updateOperatorsList() {
		for (Component child : linesPanel.getComponents()) {
			if (child instanceof SearchLine) {
				SearchLine searchLine = (SearchLine) child;
				Criterion criterion = searchLine.getCriterion();
				// Set the operators list
				Item[] operatorsItem = Util.getOperators(criterion.getType());

				// Do the same for the operators comboBox
				JComboBox operatorComboBox = searchLine.getOperatorComboBox();
				int operatorComboBoxIndex = operatorComboBox.getSelectedIndex();
				operatorComboBox.removeAllItems();
				ItemListener operatorItemListener = operatorComboBox.getItemListeners()[0];

				operatorComboBox.removeItemListener(operatorItemListener);
				for (int j = 0; j < operatorsItem.length; j++) {
					operatorComboBox.addItem(operatorsItem[j]);
				}
				operatorComboBox.setSelectedIndex(operatorComboBoxIndex);

				// Set the value to the Criterion
				criterion.setOperator(((Item) operatorComboBox.getSelectedItem()).getValue().toString());
				operatorComboBox.addItemListener(operatorItemListener);
				operatorComboBox.validate();
				searchLine.validate();
			}
			// Passing false reloads field lists only and leaves the operators just set untouched.
			updateFieldsList(false);
		}
		linesPanel.validate();
		linesScrollPanel.validate();
		validate();
	}

	public static List<SearchLine> getSearchLines() {
		return searchLines;
	}

	public JPanel getLinesPanel() {
		return linesPanel;
	}

	/**
	 * Returns the chosen item's text, or null when nothing is selected, as in an empty combo box.
	 */
	public String getSelectedTemplate() {
		if (templatesComboBox.getSelectedItem() != null)
			return templatesComboBox.getSelectedItem().toString();
		else
			return null;
	}

	@SuppressWarnings("unchecked")
	private void onTemplateSelection() {
		for (Component child : linesPanel.getComponents()) {
			if (child instanceof SearchLine) {
				SearchLine searchLine = (SearchLine) child;
				Criterion criterion = searchLine.getCriterion();
				if (criterion.isExtendedAttribute())
					removeLine(searchLine);
			}
		}
	}
}
