package pelvino;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads the entries of a zip file (docx, xlsx, pptx, pages)
 */
public class UtilZip {

	private List<ZipEntry> _arrEntry = new ArrayList<ZipEntry>();

	public UtilZip() {
	}

	/**
	 * Loads the entries in zip directory order; returns their count, -1 on error
	 */
	public int getNumFiles(String fnZip) {
		_arrEntry.clear();
		try (ZipFile zip = new ZipFile(fnZip)) {
			Enumeration<? extends ZipEntry> arrEntry = zip.entries();
			while (arrEntry.hasMoreElements())
				_arrEntry.add(arrEntry.nextElement());
		} catch (Exception e) {
			return -1;
		}
		return _arrEntry.size();
	}

	/**
	 * Entry idx of the last getNumFiles, null out of range
	 */
	public ZipEntry getFile(int idx) {
		if (idx < 0 || idx >= _arrEntry.size())
			return null;
		return _arrEntry.get(idx);
	}

	/**
	 * The uncompressed bytes of the entry, null when the zip or the entry is missing
	 */
	public byte[] extractFile(String fnZip, String strEntry) {
		try (ZipFile zip = new ZipFile(fnZip)) {
			ZipEntry entry = zip.getEntry(strEntry);
			if (entry == null)
				return null;
			try (InputStream is = zip.getInputStream(entry)) {
				return is.readAllBytes();
			}
		} catch (Exception e) {
			return null;
		}
	}

}
