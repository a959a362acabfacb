/*
 * Builds one small document of each type in TYPES, each with "kiwi" in its second and third text
 * lines, then checks that a TF_Model search over the folder finds both hits in every file and can
 * show each one. writeDocs makes the files: zip builds the XML-based ones from a shared template,
 * jxl, POI HSLF and PDFBox make the others, and writeWord97 writes a Word 97 file by hand.
 * TF_ShowHitTest.model builds the model from the folder and the newline-joined type list, and
 * restore resets the T4Show home after all tests.
 */
package pelvino;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JTextArea;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.poi.hslf.usermodel.HSLFSlideShow;
import org.apache.poi.hwpf.model.types.DOPAbstractType;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jxl.write.Label;
import jxl.write.WritableWorkbook;
import tf.TF_Model;
import tf.TF_ModelTest;
import tf.TF_ShowHitTest;

/** Text of every document type, searched and shown through TF_Model. */
class UtilDocTest {
	/**
	 * File extensions, joined by newlines as the search's type list and reused as the expected set
	 * of hit extensions.
	 */
	static final String[] TYPES = { "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "pdf" };
	@TempDir
	Path _dir;

	@AfterAll
	static void restore() throws Exception {
		TF_ModelTest.restoreHome("T4Show");
	}

	@Test
	void everyDocumentTypeSearchedAndShown() throws Exception {
		writeDocs();
		TF_Model m = TF_ShowHitTest.model(_dir, String.join("\n", TYPES));
		// 0 means the search ran.
		assertEquals(0, m.runSearch("kiwi"));
		Set<String> setExt = new TreeSet<String>();
		JTextArea ta = new JTextArea();
		for (int idx = 0; idx < m.getRowCount(); idx++) {
			setExt.add(m.getRow(idx)._rowExt);
			TF_ShowHitTest.show(m, idx, ta); // each file's 2nd hit comes from the same-file path
		}
		assertEquals(new TreeSet<String>(Set.of(TYPES)), setExt);
		// 2 hits in each of the 8 types gives 16 rows.
		assertEquals(2 * TYPES.length, m.getRowCount(), "two hits in each document");
	}

	/** Each document has "kiwi" in its 2nd and 3rd text line (run, cell, paragraph). */
	void writeDocs() throws Exception {
		// zip's String.format puts the type into %s.
		String t = "<t>first</t><t>kiwi %s</t><t>then kiwi</t>";
		// Replacing "t>" renames both tags: "<t>" becomes "<w:t>" and "</t>" becomes "</w:t>".
		zip("docx", "word/document.xml", "<w:document><w:body><w:p><w:r>" + t.replace("t>", "w:t>") + "</w:r></w:p></w:body></w:document>");
		// Splitting between the texts gives three shared-string items, one per line.
		zip("xlsx", "xl/sharedStrings.xml", "<sst><si>" + t.replace("</t><t>", "</t></si><si><t>") + "</si></sst>");
		zip("pptx", "ppt/slides/slide1.xml", "<p:sld><p:txBody><a:p><a:r>" + t.replace("t>", "a:t>") + "</a:r></a:p></p:txBody></p:sld>");
		// \par ends each of the three lines.
		Files.writeString(_dir.resolve("a.rtf"), "{\\rtf1\\ansi{\\fonttbl{\\f0 Arial;}}\\f0 first\\par kiwi rtf\\par then kiwi\\par}");

		WritableWorkbook xls = jxl.Workbook.createWorkbook(_dir.resolve("a.xls").toFile());
		jxl.write.WritableSheet sheet = xls.createSheet("Data", 0);
		// Column 1, rows 0 to 2.
		for (int nRow = 0; nRow < 3; nRow++)
			sheet.addCell(new Label(1, nRow, line(nRow, "xls")));
		xls.write();
		xls.close();

		try (HSLFSlideShow ppt = new HSLFSlideShow(); OutputStream out = new FileOutputStream(_dir.resolve("a.ppt").toFile())) {
			// One text box whose three lines are joined by newlines; only the second line names
			// the type.
			ppt.createSlide().createTextBox().setText(line(0, "") + "\n" + line(1, "ppt") + "\n" + line(2, ""));
			ppt.write(out);
		}

		try (PDDocument pdf = new PDDocument()) {
			PDPage page = new PDPage();
			pdf.addPage(page);
			try (PDPageContentStream cs = new PDPageContentStream(pdf, page)) {
				cs.beginText();
				cs.setFont(PDType1Font.HELVETICA, 12);
				// A 14-point leading moves each newLine down one text line from the start at (50,
				// 700).
				cs.setLeading(14);
				cs.newLineAtOffset(50, 700);
				for (int nRow = 0; nRow < 3; nRow++) {
					cs.showText(line(nRow, "pdf"));
					cs.newLine();
				}
				cs.endText();
			}
			pdf.save(_dir.resolve("a.pdf").toFile());
		}
		// \r ends each paragraph in the Word text.
		writeWord97(_dir.resolve("a.doc"), line(0, "") + "\r" + line(1, "doc") + "\r" + line(2, "") + "\r");
	}

	static String line(int nRow, String strType) {
		// The same three lines as the template, with the type in the second line.
		return nRow == 0 ? "first" : nRow == 1 ? "kiwi " + strType : "then kiwi";
	}

	void zip(String strExt, String strEntry, String strXml) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(_dir.resolve("a." + strExt)))) {
			// An empty [Content_Types].xml entry comes first; each putNextEntry closes the entry
			// before it.
			zip.putNextEntry(new ZipEntry("[Content_Types].xml"));
			zip.putNextEntry(new ZipEntry(strEntry));
			// Written as UTF-8 with %s replaced by the extension, so a docx line reads "kiwi
			// docx".
			zip.write(String.format(strXml, strExt).getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Smallest Word 97 file (FIB, one 8-bit text piece, empty style sheet/fonts, DOP) that POI reads. */
	static void writeWord97(Path fn, String strText) throws Exception {
		// ISO-8859-1 gives one byte per character, matching the 8-bit text piece.
		byte[] txt = strText.getBytes(StandardCharsets.ISO_8859_1);
		// The DOP length comes from POI, so the region matches what POI reads.
		int cbDop = DOPAbstractType.getSize();
		// The text goes at offset 1024, after the room kept for the header.
		ByteBuffer doc = ByteBuffer.allocate(1024 + txt.length).order(ByteOrder.LITTLE_ENDIAN);
		doc.putShort(0, (short) 0xA5EC).putShort(2, (short) 0xC1).putShort(10, (short) 0x0200); // Word 97, 1Table
		doc.putShort(32, (short) 14).putShort(62, (short) 22).putInt(76, txt.length).putShort(152, (short) 0x5D);
		doc.putInt(162, 0).putInt(166, 20); // Stshf
		doc.putInt(274, 20).putInt(278, 4); // SttbfFfn
		doc.putInt(402, 64).putInt(406, cbDop); // Dop
		doc.putInt(418, 32).putInt(422, 21); // Clx
		doc.put(1024, txt);
		// The Dop entry points at 64 with length cbDop, so the table stream is exactly that long.
		// The Stshf, font table and Clx entries point at 0, 20 and 32 within it.
		ByteBuffer tbl = ByteBuffer.allocate(64 + cbDop).order(ByteOrder.LITTLE_ENDIAN);
		tbl.putShort(0, (short) 18); // cbStshi
		tbl.put(32, (byte) 2).putInt(33, 16).putInt(37, 0).putInt(41, txt.length).putInt(47, 0x40000000 | 2048); // piece table
		try (POIFSFileSystem fs = new POIFSFileSystem(); OutputStream out = Files.newOutputStream(fn)) {
			// The two streams, WordDocument and 1Table, go into one POIFS file.
			fs.createDocument(new ByteArrayInputStream(doc.array()), "WordDocument");
			fs.createDocument(new ByteArrayInputStream(tbl.array()), "1Table");
			fs.writeFilesystem(out);
		}
	}
}
