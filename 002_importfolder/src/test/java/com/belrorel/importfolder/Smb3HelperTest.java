package com.belrorel.importfolder;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belrorel.importfolder.smb3.SMB3File;

import org.junit.jupiter.api.Test;

/**
 * The smb3 provider, the SMB2/3 client, against the same Samba
 */
class Smb3HelperTest extends SmbHelperTest {

	@Test
	void pathsAreRelativeToAFolderWrittenWithBackslashes() throws Exception {
		CrawlerHelper helper = helper(PASSWORD);
		helper.importFolder.setPath("\\share\\in");
		assertEquals("sub/b.txt", helper.getPath(new SMB3File("in/sub/b.txt", "b.txt", null)));
	}

	@Override
	ImportFolder importFolder() {
		ImportFolder importFolder = super.importFolder();
		importFolder.setProvider("smb3");
		return importFolder;
	}
}
