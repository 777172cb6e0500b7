/*
 * Swing single-frame viewer for an exported archive directory. open lets the user pick a
 * directory, stores it in the static archiveDir, and initVerifier builds an ArchiveVerifier over
 * it with a DatabaseHandler, keeps its Index in the static index and fills the Database. The
 * browse and search buttons stay disabled until an archive loads, and each action swaps its panel
 * into the centre of topPanel. The static getters expose the current archive directory and index.
 */
package com.belrorel.impex.application;

import com.belrorel.i18n.I18N;
import com.belrorel.impex.ArchiveVerifier;
import com.belrorel.impex.Index;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.Locale;

import javax.swing.ActionMap;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.jdesktop.application.Action;
import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * Swing Application class that allows to browse and search the documents stored
 * in an exported archive.
 */
public class ArchiveViewer extends SingleFrameApplication {
	/**
	 * Static, so other classes read the loaded index through getIndex; null while no archive is
	 * loaded.
	 */
	private static Index index;

	private static File archiveDir;

	private JPanel topPanel;

	private JButton browseButton;

	private JButton searchButton;

	private JPanel contentPanel;

	private ArchiveVerifier verifier;

	/**
	 * Frame title captured in startup; later titles append the archive name or a loading message
	 * to it.
	 */
	private String title = "";

	public ArchiveViewer() {
		super();
	}

	/**
	 * Show the specified panel into the central content area
	 */
	public void showContentPanel(JPanel panel) {
		// Removes the old panel before adding the new one, since BorderLayout's centre holds a
		// single component.
		topPanel.remove(contentPanel);
		contentPanel = panel;
		topPanel.add(contentPanel, BorderLayout.CENTER);

		show(topPanel);
	}

	@Action
	public void open() {
		// The buttons are re-enabled when initVerifier succeeds, or on cancel while an archive is
		// still open.
		browseButton.setEnabled(false);
		searchButton.setEnabled(false);

		JFileChooser fc = new JFileChooser();

		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		try {
			File dir = new File(new File(".").getCanonicalPath());
			fc.setCurrentDirectory(dir);
		} catch (IOException ioex) {
			// silent
		}

		// Set the default directory to user's home
		String workDir = "${user.home}";
		// Expands ${user.home} from the system properties, so the chooser opens in the user's home
		// directory.
		String tmp = StrSubstitutor.replaceSystemProperties(workDir);
		fc.setCurrentDirectory(new File(FilenameUtils.separatorsToSystem(tmp)));

		fc.setPreferredSize(new Dimension(600, 400));
		fc.setSize(600, 400);

		int option = fc.showOpenDialog(topPanel);

		if (option == JFileChooser.APPROVE_OPTION) {

			setArchiveDir(fc.getSelectedFile());
			// An empty panel replaces the old content before the new archive loads.
			showContentPanel(new JPanel());
			getMainView().getFrame().setTitle(
					title + " - " + I18N.message("archiveloading", Locale.getDefault()));

			initVerifier();
			SearchPanel.clean();
		} else {
			browseButton.setEnabled(index != null);
			searchButton.setEnabled(index != null);
		}
	}

	private void initVerifier() {
		Database database = Database.getInstance();
		// The schema is created and the index cleared before the verifier is built, so a failed
		// open leaves no index from an earlier archive.
		database.createSchema();

		setIndex(null);
		try {
			verifier = ArchiveVerifier.getInstance(getArchiveDir(), new DatabaseHandler());
		} catch (Exception e) {
			// On failure the buttons, archive directory and title are reset, so the viewer looks
			// as if no archive were open.
			browseButton.setEnabled(false);
			searchButton.setEnabled(false);
			setArchiveDir(null);
			getMainView().getFrame().setTitle(title);
			JOptionPane.showMessageDialog(null, I18N.message("archivecheckundeterminate", Locale.getDefault()), "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		verifier.setLogsLocale(Locale.getDefault());
		browseButton.setEnabled(true);
		searchButton.setEnabled(true);
		setIndex(verifier.getIndex());

		// After a successful verify, an empty search and the template and language lists are
		// loaded into the database.
		database.search("");
		database.collectTemplates();
		database.collectLanguages();

		getMainView().getFrame().setTitle(title + " - " + index.getArchive().getName());
	}

	@Action
	public void browse() {
		// The wait cursor is restored in finally even if building the panel throws.
		topPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			showContentPanel(new BrowsePanel(this));
		} finally {
			topPanel.setCursor(Cursor.getDefaultCursor());
		}
	}

	@Action
	public void search() {
		topPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		try {
			SearchPanel searchPanel = SearchPanel.getInstance(this);
			showContentPanel(searchPanel);
		} finally {
			topPanel.setCursor(Cursor.getDefaultCursor());
		}
	}

	private ActionMap getAppActionMap() {
		return Application.getInstance().getContext().getActionMap(this);
	}

	@Override
	protected void startup() {
		getMainFrame().setPreferredSize(new Dimension(500, 400));
		getMainFrame().setSize(550, 400);

		topPanel = new JPanel();
		BorderLayout panelLayout = new BorderLayout();
		topPanel.setLayout(panelLayout);
		topPanel.setPreferredSize(new Dimension(390, 300));
		topPanel.setSize(390, 224);

		contentPanel = new JPanel();

		contentPanel.setSize(550, 199);
		topPanel.add(contentPanel, BorderLayout.CENTER);

		JPanel toolBarPanel = new JPanel();
		topPanel.add(toolBarPanel, BorderLayout.NORTH);
		BorderLayout toolBarPanelLayout = new BorderLayout();

		toolBarPanel.setLayout(toolBarPanelLayout);
		toolBarPanel.setSize(495, 25);

		JToolBar toolBar = new JToolBar();
		toolBarPanel.add(toolBar, BorderLayout.CENTER);
		toolBar.setSize(450, 23);

		browseButton = new JButton();
		toolBar.add(browseButton);
		// The action map keys match the @Action method names, so this button calls browse.
		browseButton.setAction(getAppActionMap().get("browse"));
		browseButton.setName("browseButton");
		browseButton.setFocusable(false);
		browseButton.setText(I18N.message("browse", Locale.getDefault()));
		browseButton.setToolTipText(I18N.message("browsearchive", Locale.getDefault()));

		searchButton = new JButton();
		toolBar.add(searchButton);
		searchButton.setAction(getAppActionMap().get("search"));
		searchButton.setName("searchButton");
		searchButton.setFocusable(false);
		searchButton.setText(I18N.message("search", Locale.getDefault()));
		searchButton.setToolTipText(I18N.message("searcharchive", Locale.getDefault()));

		JSeparator jSeparator = new JSeparator();
		toolBarPanel.add(jSeparator, BorderLayout.SOUTH);

		JMenuBar menuBar = new JMenuBar();
		{
			JMenu fileMenu = new JMenu();
			menuBar.add(fileMenu);
			fileMenu.setName("fileMenu");
			{
				JMenuItem openMenuItem = new JMenuItem();
				fileMenu.add(openMenuItem);
				openMenuItem.setAction(getAppActionMap().get("open"));
				openMenuItem.setText(I18N.message("open", Locale.getDefault()));
				openMenuItem.setToolTipText(I18N.message("openarchive", Locale.getDefault()));
			}
		}

		// Read after the frame is set up, so it is the base title used by open and initVerifier.
		title = getMainView().getFrame().getTitle();
		getMainFrame().setJMenuBar(menuBar);
		show(topPanel);

		// Disabled until an archive is opened, since both actions need a loaded index.
		browseButton.setEnabled(false);
		searchButton.setEnabled(false);
	}

	public static void main(String[] args) {
		launch(ArchiveViewer.class, args);
	}

	public ArchiveVerifier getVerifier() {
		return verifier;
	}

	public static File getArchiveDir() {
		return archiveDir;
	}

	public static void setArchiveDir(File archiveDir) {
		ArchiveViewer.archiveDir = archiveDir;
	}

	public static Index getIndex() {
		return index;
	}

	public static void setIndex(Index index) {
		ArchiveViewer.index = index;
	}
}
