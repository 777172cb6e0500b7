/*
 * Builds one row of a search form: composition, field, operator and value widgets plus a delete
 * button, all bound to a single Criterion that the row edits in place. The constructor first fills
 * gaps in the criterion, then builds the widgets from it, then selects the items that match its
 * composition, field, operator and value. After that, item and key listeners write later changes
 * straight back into the criterion. Field, operator and delete actions call back into the owning
 * SearchPanel, and updateSearchOption rebuilds the value widget after the criterion's type
 * changes. The static typeBinding map and checkType derive the criterion's type from its field,
 * and that type picks the operator list from Util.getOperators and the kind of value widget.
 */
package com.belrorel.impex.application;

import com.belrorel.enterprise.search.Criterion;
import com.belrorel.i18n.I18N;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.jdesktop.application.Application;

public class SearchLine extends JPanel {

	/**
	 * Used both as the row's preferred height and as the single GridBagLayout row height in
	 * initGUI.
	 */
	public static final int LINE_HEIGHT = 25;

	private static final long serialVersionUID = 1L;

	private JComboBox compositionComboBox;

	private JComboBox fieldComboBox;

	private JComboBox operatorComboBox;

	private JComboBox valueComboBox;

	private JTextField valueTextField;

	/**
	 * Type that picks the operator list when the operator combo is built: 1 for a fresh criterion,
	 * otherwise copied from the criterion in prepareCriterion. checkType changes only the
	 * criterion's type, not this field.
	 */
	private int type = 1;

	/**
	 * Field given to a criterion that arrives without one.
	 */
	private String field = "id";

	/**
	 * Maps standard field names to type codes for checkType, and unlisted fields get 0. With
	 * Util.getOperators, "date" and "creation" (3) offer only greater-than and less-than; "id" and
	 * "fileSize" (1) also offer equals and not-equal; "signed" (104) offers only equals.
	 */
	private static Map<String, Integer> typeBinding = new HashMap<String, Integer>();

	/**
	 * The criterion passed in is edited in place by every listener, so the caller sees the row's
	 * edits through its own reference or through getCriterion.
	 */
	private Criterion criterion = null;

	private SearchPanel parent;

	static {
		typeBinding.put("date", 3);
		typeBinding.put("creation", 3);
		typeBinding.put("fileSize", 1);
		typeBinding.put("id", 1);

		typeBinding.put("language", 100);
		typeBinding.put("template", 102);
		
		typeBinding.put("signed", 104);
	}
	/**
	 * Constructor with parameters
	 * @param c {@link Criterion} instance
	 */
	public SearchLine(SearchPanel parent, Criterion c) {
		// prepareCriterion must run before initGUI, because the value widget is chosen from the
		// criterion's type and the operator list from the type field. The select calls after
		// initGUI fire the listeners built there whenever they change the selection, so they can
		// also write into the criterion and call the parent.
		this.parent = parent;
		prepareCriterion(c);
		initGUI();
		initComposition(c);
		prepareFieldItem(parent, c);
		prepareOperatorItem(c);
		prepareValueItem(c);
		validate();
	}

	/**
	 * Prepares the value element
	 * @param c {@link Criterion} instance
	 */
	private void prepareValueItem(Criterion c) {
		if (c.getType() == 102)
			prepareTemplateValueItem(c);
		else if (c.getType() == 100)
			prepareLanguageValueItem(c);
		else if (c.getType() == 104)
			prepareSignedValueItem(c);
		else
			valueTextField.setText(c.getStringValue());
	}
	
	/**
	 * Prepares the value JComboBox for criterion with signed
	 * @param c {@link Criterion} instance
	 */
	private void prepareSignedValueItem(Criterion c){
		
		// "0" selects the first yes/no item (no); any other value, including null or empty,
		// selects the second (yes).
		if("0".equals(c.getStringValue())){
			valueComboBox.setSelectedIndex(0);
		}else{
			valueComboBox.setSelectedIndex(1);
		}
	}

	/**
	 * Prepares the value JComboBox for criterion with languages
	 * @param c {@link Criterion} instance
	 */
	private void prepareLanguageValueItem(Criterion c){
		// Languages are matched on their item value, the locale string. With no match, the combo
		// keeps its first item and the criterion keeps its value.
		Item[] languageItems = Util.getLanguages();
		for (int i = 0; i < languageItems.length; i++) {
			// select the value for the proper field
			if (languageItems[i].getValue().toString().equals(c.getStringValue())) {
				valueComboBox.setSelectedIndex(i);
				break;
			}
		}
	}
	
	/**
	 * Prepares the value JComboBox for criterion with template
	 * @param c {@link Criterion} instance
	 */
	private void prepareTemplateValueItem(Criterion c){
		// Templates are matched on their label. The list starts with an empty item, so an empty
		// value selects index 0.
		Item[] templateItems = Util.getTemplates();
		for (int i = 0; i < templateItems.length; i++) {
			// select the value for the proper field
			if (templateItems[i].getLabel().equals(c.getStringValue())) {
				valueComboBox.setSelectedIndex(i);
				break;
			}
		}
	}
	
	/**
	 * Fills the gaps of the criterion
	 * @param c {@link Criterion} instance
	 */
	private void  prepareCriterion (Criterion c) {
		this.criterion = c;
		// A fresh Criterion has no field: it gets field "id", type 1, operator equals and an empty
		// value. Otherwise the criterion's type is adopted so the operator list fits it.
		if (this.criterion.getField() == null) {
			this.criterion.setField(field);
			this.criterion.setType(type);
			this.criterion.setOperator("equals");
			this.criterion.setStringValue("");
		} else {
			type = criterion.getType();
		}
	}
	
	/**
	 * Prepares the operator combo box for the criterion
	 * @param c {@link Criterion} instance
	 */
	private void prepareOperatorItem(Criterion c){
		// operator
		Item[] operatorItems = Util.getOperators(c.getType());
		// Operators are matched on item value within the list for the criterion's type. No match
		// leaves the first operator shown, and nothing is written back.
		for (int i = 0; i < operatorItems.length; i++)
			if (operatorItems[i].getValue().toString().equals(c.getOperator())) {
				operatorComboBox.setSelectedIndex(i);
				break;
			}
	}
	
	/**
	 * Prepares the field line of the criterion
	 * @param c {@link Criterion} instance
	 */
	private void prepareFieldItem(SearchPanel parent, Criterion c){
		// The field list depends on the parent's selected template, so a template attribute field
		// is matched only while that template is selected.
		Item[] fieldItems = Util.getAvailableFields(parent.getSelectedTemplate());
		for (int i = 0; i < fieldItems.length; i++)
			if (fieldItems[i].getValue().toString().equals(c.getField())) {
				fieldComboBox.setSelectedIndex(i);
				break;
			}
	}
	
	/**
	 * Prepares the composition of the criterion
	 * @param c {@link Criterion} instance
	 */
	private void initComposition(Criterion c){
		// A null or "or" composition selects the second item; for a fresh criterion that change
		// fires the listener, which stores "or" into the criterion. "and" keeps the first item,
		// which is already selected, so no event fires.
		if ("and".equals(c.getComposition()))
			compositionComboBox.setSelectedIndex(0);
		else
			compositionComboBox.setSelectedIndex(1);
	}

	/**
	 * Constructor with an empty criterion
	 */
	public SearchLine(SearchPanel parent) {
		this(parent, new Criterion());
	}

	private void initGUI() {
		try {
			// Five columns, left to right: composition, field, operator, value and the delete
			// button at grid column 4.
			GridBagLayout thisLayout = new GridBagLayout();
			this.setPreferredSize(new Dimension(750, LINE_HEIGHT));
			thisLayout.rowWeights = new double[] { 0.1 };
			thisLayout.rowHeights = new int[] { LINE_HEIGHT };
			thisLayout.columnWeights = new double[] { 0.1, 0.1, 0.1, 0.1, 0.1 };
			thisLayout.columnWidths = new int[] { 50, 200, 100, 150, 100 };
			this.setLayout(thisLayout);

			// The composition combo is added without constraints, so being added first it takes
			// the first cell; the other widgets name their cells explicitly.
			prepareCompositionComboBox();
			prepareFieldComboBox();
			prepareOperatorComboBox();
			prepareValueComboBox();

			// Delete button
			JButton deleteButton = new JButton();
			this.add(deleteButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			deleteButton.setText(I18N.message("ddelete", Locale.getDefault()));
			deleteButton.addActionListener(e -> deleteButtonActionPerformed());

			// Applies the class's resource map from the application framework to the panel's
			// components.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this);
		} catch (Exception e) {}
	}

	/**
	 * Prepares the value combo box
	 */
	private void prepareValueComboBox(){
		// Only one value widget is built: a combo for types 100, 102 and 104, a text field for any
		// other type, so the other reference stays null.
		valueComboBox = null;
		if (criterion.getType() == 100)
			valueComboBox = new JComboBox(Util.getLanguages());
		else if (criterion.getType() == 102)
			valueComboBox = new JComboBox(Util.getTemplates());
		else if (criterion.getType() == 104)
			valueComboBox = new JComboBox(Util.getYesNo());

		if (valueComboBox != null) {
			this.add(valueComboBox, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			valueComboBox.setPreferredSize(new Dimension(150, 20));
			valueComboBox.addItemListener(event -> {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					// A template choice is stored as the selected item's string form, while
					// language and yes/no choices store the item value.
					if (criterion.getType() == 102)
						criterion.setStringValue(valueComboBox.getSelectedItem().toString());
					else
						criterion.setStringValue(((Item) valueComboBox.getSelectedItem()).getValue().toString());
				} else if (event.getStateChange() == ItemEvent.DESELECTED) {}
			});
		} else {
			valueTextField = new JTextField();
			this.add(valueTextField, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			valueTextField.setPreferredSize(new Dimension(150, 20));
			valueTextField.setSize(150, 20);
			// Copying the text on every key release keeps the criterion's value equal to what has
			// been typed.
			valueTextField.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent event) {}

				public void keyReleased(KeyEvent event) {
					criterion.setStringValue(valueTextField.getText());
				}

				public void keyTyped(KeyEvent event) {}
			});
		}
	}

	/**
	 * Prepares the operator combo box
	 */
	private void prepareOperatorComboBox(){
		operatorComboBox = new JComboBox(Util.getOperators(type));
		this.add(operatorComboBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		operatorComboBox.setEnabled(true);
		operatorComboBox.setPreferredSize(new Dimension(100, 20));
		// Operator changes are passed to the parent through updateOperatorsList; this listener
		// does not write to the criterion itself.
		operatorComboBox.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED)
				parent.updateOperatorsList();
			else if (event.getStateChange() == ItemEvent.DESELECTED) {}
		});
	}

	/**
	 * Prepares the field combo box
	 */
	private void prepareFieldComboBox(){
		fieldComboBox = new JComboBox(Util.getAvailableFields(parent.getSelectedTemplate()));
		this.add(fieldComboBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fieldComboBox.setEnabled(true);
		fieldComboBox.setPreferredSize(new Dimension(200, 20));
		fieldComboBox.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED) {
				// Kept to tell whether the field really changed. prepareCriterion gives every
				// criterion a field, so it is not null here.
				String oldField = criterion.getField();
				criterion.setField(((Item) fieldComboBox.getSelectedItem()).getValue().toString());
				// The type follows the chosen field.
				checkType(criterion);
				// A changed field resets the value to the first choice of its new widget: the
				// leading empty label for a template, the first language's locale for a language,
				// "0" for signed, and otherwise an empty string. For example, switching from "id"
				// to "signed" sets type 104 and value "0". Reselecting the same field keeps the
				// value.
				if (criterion.getType() == 102 && !oldField.equals(criterion.getField()))
					criterion.setStringValue(Util.getTemplates()[0].getLabel());
				else if (criterion.getType() == 100 && !oldField.equals(criterion.getField()))
					criterion.setStringValue(Util.getLanguages()[0].getValue().toString());
				else if (criterion.getType() == 104 && !oldField.equals(criterion.getField()))
					criterion.setStringValue(Util.getYesNo()[0].getValue().toString());
				else if (!oldField.equals(criterion.getField()))
					criterion.setStringValue("");
				// The parent is told only after the criterion is updated, so it sees the new field
				// and type.
				parent.updateFieldsList(true);
			} else if (event.getStateChange() == ItemEvent.DESELECTED) {}
		});
	}
	
	/**
	 * Prepares the composition combo box
	 */
	private void prepareCompositionComboBox(){		
		compositionComboBox = new JComboBox(Util.getAndOr());
		this.add(compositionComboBox);
		compositionComboBox.setEnabled(true);
		compositionComboBox.setPreferredSize(new Dimension(50, 20));
		compositionComboBox.addItemListener(event -> {
			if (event.getStateChange() == ItemEvent.SELECTED)
				criterion.setComposition(((Item) compositionComboBox.getSelectedItem()).getValue().toString());
			else if (event.getStateChange() == ItemEvent.DESELECTED) {}
		});
	}

	/**
	 * Checks the type of a criterion
	 * @param c {@link Criterion} instance
	 */
	public void checkType(Criterion c) {
		// The type follows the field: the N of a template attribute's " type:N", else the
		// typeBinding of a standard field, else 0 (text).
		if (c.getField().equals("signed"))
			c.setType(104);
		else if (c.isExtendedAttribute())
			c.setType(Integer.parseInt(c.getField().substring(c.getField().lastIndexOf(':') + 1)));
		else
			c.setType(typeBinding.getOrDefault(c.getField(), 0));
	}

	/**
	 * Updates the value combo box
	 */
	public void updateSearchOption() {
		// Both value widgets are dropped before rebuilding, so the panel never holds an old one
		// beside the new one.
		if (valueTextField != null) {
			valueTextField.setText(null);
			valueTextField.removeAll();
			this.remove(valueTextField);
			valueTextField = null;
		}
		if (valueComboBox != null) {
			valueComboBox.setSelectedItem(null);
			valueComboBox.removeAll();
			this.remove(valueComboBox);
			valueComboBox = null;
		}

		this.validate();
		// Builds the widget for the criterion's current type without adding it to the panel; it is
		// added below with a fresh listener.
		updateSearchOptionsComboBox();
		if (valueComboBox != null && valueComboBox.isEnabled()) {
			this.add(valueComboBox, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			valueComboBox.setPreferredSize(new Dimension(150, 20));
			valueComboBox.addItemListener(event -> {
				if (event.getStateChange() == ItemEvent.SELECTED) {
					// Unlike the listener built in the constructor, a template choice here also
					// asks the parent to refresh its fields, passing false.
					if (criterion.getType() == 102) {
						criterion.setStringValue(valueComboBox.getSelectedItem().toString());
						parent.updateFieldsList(false);
					} else
						criterion.setStringValue(((Item) valueComboBox.getSelectedItem()).getValue().toString());
				} else if (event.getStateChange() == ItemEvent.DESELECTED) {}
			});
		} else if (valueTextField.isEnabled()) {
			// Reached when no combo was built, in which case updateSearchOptionsComboBox has
			// created the text field.
			this.add(valueTextField, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			valueTextField.setPreferredSize(new Dimension(150, 20));
			valueTextField.addKeyListener(new KeyListener() {
				public void keyPressed(KeyEvent event) {}

				public void keyReleased(KeyEvent event) {
					criterion.setStringValue(valueTextField.getText());
				}

				public void keyTyped(KeyEvent event) {}
			});
		}
		this.validate();
	}

	/**
	 * Prepares the value list of a criterion
	 */
	private void updateSearchOptionsComboBox(){
		Item[] templateItems = Util.getTemplates();
		Item[] languageItems = Util.getLanguages();

		// Unlike the constructor path, a null value here is replaced by the first choice of the
		// new combo and written back into the criterion.
		if (criterion.getType() == 100)
			updateSearchOptionComboBoxForLanguage(languageItems);
		else if (criterion.getType() == 102)
			updateSearchOptionComboBoxForTemplate(templateItems);
		else if (criterion.getType() == 104)
			updateSearchOptionComboBoxForSigned();
		else {
			valueTextField = new JTextField();
			// The text field starts with the criterion's current value, which may be null.
			valueTextField.setText(criterion.getStringValue());
		}
	}
	
	/**
	 * Prepares the value list for a signed flag
	 */
	private void updateSearchOptionComboBoxForSigned() {
		valueComboBox = new JComboBox(Util.getYesNo());
		if (criterion.getStringValue() != null) {
			if("0".equals(criterion.getStringValue()))
				valueComboBox.setSelectedIndex(0);
			else
				valueComboBox.setSelectedIndex(1);
		} else {
			// A null value becomes "0", shown as the first item (no).
			criterion.setStringValue(Util.getYesNo()[0].getValue().toString());
			valueComboBox.setSelectedIndex(0);
		}
	}
	
	/**
	 * Prepares the value list for the template
	 */
	private void updateSearchOptionComboBoxForTemplate(Item[] templateItems) {
		// If the value matches no label, the leading empty item stays selected and the criterion
		// keeps its value.
		valueComboBox = new JComboBox(Util.getTemplates());
		if (criterion.getStringValue() != null) {
			for (int i = 0; i < templateItems.length; i++)
				if (templateItems[i].getLabel().equals(criterion.getStringValue())) {
					valueComboBox.setSelectedIndex(i);
					break;
				}
		} else {
			// A null value becomes the leading empty label.
			criterion.setStringValue(Util.getTemplates()[0].getLabel());
			valueComboBox.setSelectedIndex(0);
		}
	}
	
	/**
	 * Prepares the value list for the language
	 */
	private void updateSearchOptionComboBoxForLanguage(Item[] languageItems) {
		valueComboBox = new JComboBox(Util.getLanguages());
		if (criterion.getStringValue() != null) {
			for (int i = 0; i < languageItems.length; i++)
				if (languageItems[i].getValue().toString().equals(criterion.getStringValue())) {
					valueComboBox.setSelectedIndex(i);
					break;
				}
		} else {
			// A null value becomes the first language's locale string.
			criterion.setStringValue(Util.getLanguages()[0].getValue().toString());
			valueComboBox.setSelectedIndex(0);
		}
	}

	/**
	 * Removes the criterion line
	 */
	private void deleteButtonActionPerformed() {
		// The owning panel takes this row out of the search form.
		parent.removeLine(this);
	}

	@SuppressWarnings("all")
	public Criterion getCriterion() {
		return criterion;
	}

	@SuppressWarnings("all")
	public JComboBox getFieldComboBox() {
		return fieldComboBox;
	}

	/**
	 * Setters only replace the stored reference: the new component is not added to the panel and
	 * gets no listener, so its changes do not reach the criterion.
	 */
	@SuppressWarnings("all")
	public void setFieldComboBox(JComboBox fieldComboBox) {
		this.fieldComboBox = fieldComboBox;
	}

	@SuppressWarnings("all")
	public JComboBox getCompositionComboBox() {
		return compositionComboBox;
	}

	@SuppressWarnings("all")
	public JComboBox getOperatorComboBox() {
		return operatorComboBox;
	}

	@SuppressWarnings("all")
	public JComboBox getValueComboBox() {
		return valueComboBox;
	}

	@SuppressWarnings("all")
	public JTextField getValueTextField() {
		return valueTextField;
	}

	@SuppressWarnings("all")
	public void setCompositionComboBox(JComboBox compositionComboBox) {
		this.compositionComboBox = compositionComboBox;
	}

	@SuppressWarnings("all")
	public void setOperatorComboBox(JComboBox operatorComboBox) {
		this.operatorComboBox = operatorComboBox;
	}

	@SuppressWarnings("all")
	public void setValueComboBox(JComboBox valueComboBox) {
		this.valueComboBox = valueComboBox;
	}

	@SuppressWarnings("all")
	public void setValueTextField(JTextField valueTextField) {
		this.valueTextField = valueTextField;
	}
}
