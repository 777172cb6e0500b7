delete from ld_importfolder_history where ld_deleted = 1;
