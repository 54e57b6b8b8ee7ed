package ch.bridalin.tools.file;

import ch.bridalin.tools.file.exception.FileUtilExceptionListException;

import java.io.File;
import java.io.IOException;

/**
 * File system helpers.
 */
public abstract class FileUtil {

	/**
	 * Provides the canonical form of a file name.
	 *
	 * @param fileName Name of a file or folder, relative to the working directory or absolute
	 * @return The canonical file name, or the absolute one if the file system can't resolve it
	 */
	public static String asCanonicalFileName(final String fileName) {
		File file = new File(fileName);
		// Callers don't expect an exception, so an unresolvable name keeps its absolute form.
		try {
			return file.getCanonicalPath();
		} catch (IOException x) {
			return file.getAbsolutePath();
		}
	}


	/**
	 * Creates a folder together with its missing parents; an existing folder is kept as it is.
	 *
	 * @param folder Folder to create; <code>null</code> (ie. the parent of a bare file name) creates nothing
	 * @throws FileUtilExceptionListException If the folder could not be created
	 */
	public static void createFolderMerging(final File folder) throws FileUtilExceptionListException {
		if ((folder == null) || folder.isDirectory()) {
			return;
		}

		if (!folder.mkdirs()) {
			throw new FileUtilExceptionListException("Could not create folder: " + folder);
		}
	}


	/**
	 * Deletes a file if it exists.
	 *
	 * @param file File to delete
	 * @throws FileUtilExceptionListException If the file exists and could not be deleted
	 */
	public static void delete(final File file) throws FileUtilExceptionListException {
		if (file.exists() && !file.delete()) {
			throw new FileUtilExceptionListException("Could not delete file: " + file);
		}
	}
}
