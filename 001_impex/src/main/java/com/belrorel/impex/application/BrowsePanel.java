package com.belrorel.impex.application;

import com.belrorel.i18n.I18N;
import com.belrorel.impex.IndexVersion;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

/**
 * Shows the documents of the last search; the last column opens a document's file
 */
public class BrowsePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	public BrowsePanel(ArchiveViewer viewer) {
		super(new BorderLayout());
		Database database = Database.getInstance();
		DocumentTableModel model = new DocumentTableModel(database.getResults());
		JTable table = new JTable(model);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent event) {
				int row = table.rowAtPoint(event.getPoint());
				if (row >= 0 && table.columnAtPoint(event.getPoint()) == model.getColumnCount() - 1)
					openFile((IndexVersion) model.getValueAt(row, -1));
			}
		});
		add(new JScrollPane(table), BorderLayout.CENTER);

		if (database.isThereAreMoreResults())
			add(new JLabel(I18N.message("maxresults", Locale.getDefault()) + ": " + database.getMaxResults()),
					BorderLayout.SOUTH);
	}

	/**
	 * Opens the file of a document, that lies in the archive folder
	 */
	static void openFile(IndexVersion document) {
		Util.openFile(new File(ArchiveViewer.getArchiveDir(), document.getDiskPath()));
	}
}
