package com.belrorel.importfolder;

/**
 * The smb3 provider, the SMB2/3 client, against the same Samba
 */
class Smb3HelperTest extends SmbHelperTest {

	@Override
	ImportFolder importFolder() {
		ImportFolder importFolder = super.importFolder();
		importFolder.setProvider("smb3");
		return importFolder;
	}
}
