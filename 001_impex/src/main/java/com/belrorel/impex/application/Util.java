package com.belrorel.impex.application;

import com.belrorel.core.i18n.Language;
import com.belrorel.core.metadata.Attribute;
import com.belrorel.core.metadata.Template;
import com.belrorel.i18n.I18N;

import java.awt.Desktop;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers that build the Item arrays behind the search combo boxes; each Item pairs a
 * stored value with a shown label.
 */
public class Util {

	/**
	 * Opens a file
	 * @param file the {@link File} instance to be opened
	 */
	public static void openFile(File file) {
		String os = System.getProperty("os.name");
		String filePath = file.getPath();
		try {
			if (os.toLowerCase().contains("windows")) {
				// Every backslash separator becomes "/"
				String url = "file:///" + filePath.replace("\\", "/");
				// The commands are given as argument lists, so a path with spaces stays whole. Other
				// systems open the file with the desktop's opener where there is one, and failures
				// are ignored.
				Runtime.getRuntime().exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", url });
			} else if (os.toLowerCase().contains("mac os x")) {
				Runtime.getRuntime().exec(new String[] { "open", "-e", filePath });
			} else if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
				Desktop.getDesktop().open(file);
			}
		} catch (Exception e) {}
	}

	private Util() {}

	/**
	 * Gets the available logical operators
	 * @return array with logical operators
	 */
	public static Item[] getAndOr() {
		return new Item[] { new Item("and", I18N.message("and", Locale.getDefault())),
				new Item("or", I18N.message("or", Locale.getDefault())) };
	}

	/**
	 * Gets the fields available in a search. It combines the standard document fields with the ones of the currently selected
	 * template
	 * @param selectedTemplate name of the selected template
	 * @return available fields
	 */
	public static Item[] getAvailableFields(String selectedTemplate) {
		List<Item> items = new ArrayList<Item>(Arrays.asList(getDocumentFields()));
		// A null or empty template name yields only the standard fields.
		if (selectedTemplate != null && !selectedTemplate.isEmpty()) {
			Template template = Database.getInstance().getTemplates().get(selectedTemplate);
			if (template != null) {
				for (String name : template.getAttributeNames()) {
					Attribute attr = template.getAttributes().get(name);
					// Attribute items use "name type:N" as value and "name (template)" as label;
					// one already present as an equal Item is skipped.
					Item item = new Item(name + " type:" + attr.getType(), name + " (" + template.getName() + ")");
					if (!items.contains(item))
						items.add(item);
				}
			}
		}

		Item correctItems[] = new Item[items.size()];
		return items.toArray(correctItems);
	}

	/**
	 * Gets the fields available in a search. It is standard fields of a document
	 * @return standard fields of a document
	 */
	public static Item[] getDocumentFields() {
		// Values are criterion field names; SearchLine matches by value, so this order only
		// affects display.
		List<Item> items = new ArrayList<Item>();
		items.add(new Item("id", I18N.message("id", Locale.getDefault())));
		items.add(new Item("fileName", I18N.message("file", Locale.getDefault())));
		items.add(new Item("customId", I18N.message("customid", Locale.getDefault())));
		items.add(new Item("version", I18N.message("version", Locale.getDefault())));
		items.add(new Item("date", I18N.message("date", Locale.getDefault())));
		items.add(new Item("creation", I18N.message("createdon", Locale.getDefault())));
		items.add(new Item("fileSize", I18N.message("size", Locale.getDefault()) + " (byte)"));
		items.add(new Item("createdBy", I18N.message("creator", Locale.getDefault())));
		items.add(new Item("publishedBy", I18N.message("publisher", Locale.getDefault())));
		items.add(new Item("type", I18N.message("type", Locale.getDefault())));
		items.add(new Item("language", I18N.message("language", Locale.getDefault())));
		items.add(new Item("signed", I18N.message("sign", Locale.getDefault())));
		items.add(new Item("tgs", I18N.message("tags", Locale.getDefault())));
		return items.toArray(new Item[] {});
	}

	/**
	 * Gets the available operators for the given field type
	 * @param type field type
	 * @return operators available for the field type
	 */
	public static Item[] getOperators(int type) {
		// Operators per type code: 0 text matching, 1 and 2 full comparison, 3 only greater/less,
		// 100, 102 and 4 to 7 equality, 104 equals only; any other code gives an empty list.
		// Labels are lower-cased.
		if (type == 0) {
			return new Item[] { new Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase()),
					new Item("contains", I18N.message("contains", Locale.getDefault()).toLowerCase()),
					new Item("notcontains", I18N.message("notcontains", Locale.getDefault()).toLowerCase()) };
		} else if (type == 1 || type == 2) {
			return new Item[] { new Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase()),
					new Item("greaterthan", I18N.message("greaterthan", Locale.getDefault()).toLowerCase()),
					new Item("lessthan", I18N.message("lessthan", Locale.getDefault()).toLowerCase()) };
		} else if (type == 100) {
			return new Item[] { new Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase()) };
		} else if (type == 102 || type == 5 || type == 4 || type == 6 || type == 7) {
			return new Item[] { new Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()),
					new Item("notequal", I18N.message("notequal", Locale.getDefault()).toLowerCase()) };
		} else if (type == 104) {
			return new Item[] { new Item("equals", I18N.message("equals", Locale.getDefault()).toLowerCase()) };
		} else if (type == 3) {
			return new Item[] { new Item("greaterthan", I18N.message("greaterthan", Locale.getDefault()).toLowerCase()),
					new Item("lessthan", I18N.message("lessthan", Locale.getDefault()).toLowerCase()) };
		} else {
			return new Item[] {};
		}
	}
	
	/**
	 * Gets the available language list
	 * @return array with {@link Item} instances containing languages
	 */
	public static Item[] getLanguages(){
		// Each value is Locale.toString(), e.g. "en_US"; the order follows the map's iteration.
		Collection<Language> coll =  Database.getInstance().getLanguages().values();
		ArrayList<Item> items = new ArrayList<Item>();		
		for(Language language: coll)
			items.add(new Item(language.getLocale().toString(), language.getDisplayLanguage()));
		Item[] correctItems = new Item[items.size()];
		return items.toArray(correctItems);
	}

	/**
	 * Gets the available template list
	 * @return array with {@link Item} instances containing templates
	 */
	public static Item[] getTemplates(){
		ArrayList<Item> items = new ArrayList<Item>();
		// The blank first entry stands for no template, and SearchLine uses it as the default
		// value.
		items.add(new Item("",""));
		
		if(Database.getInstance().getTemplates() != null && !Database.getInstance().getTemplates().isEmpty()){
			Collection<Template> coll =  Database.getInstance().getTemplates().values();
			for(Template template: coll)
				items.add(new Item(template.getName(), template.getName()));
		}
		
		Item correctItems[] = new Item[items.size()];
		return items.toArray(correctItems);
	}
	
	/**
	 * Gets the boolean values
	 * @return array with {@link Item} instances containing boolean options
	 */
	public static Item[] getYesNo(){
		// SearchLine relies on this order: index 0 is "0" (no), index 1 is "1" (yes).
		return new Item[] { new Item("0", I18N.message("no", Locale.getDefault())), new Item("1", I18N.message("yes", Locale.getDefault())) };
	}
}
