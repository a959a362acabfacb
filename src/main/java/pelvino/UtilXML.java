/*
 * Builds a flat list of XMLNode records in document order and supports lookups over it by tag,
 * text, index or sequence range. XML files are parsed with SAX, with this object as the handler.
 * HTML or XML text, files and URLs are parsed with jsoup and walked recursively. Both paths share
 * _nodeLevel and the parent rule: each node attaches to the newest node one level up, or else to a
 * synthetic root. The class also writes directory trees as XML (a FileScan root with a StartPoint
 * and nested File elements) or as plain path lists, and can read such a scan back to recreate
 * directories and files under a new start point.
 */
package pelvino;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Attributes;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.w3c.dom.NodeList;
import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.SAXException;

/**
 * Extends the SAX HandlerBase so that loadXMLFile can pass this instance to the parser, and the
 * callbacks below fill _xmlNodes directly.
 */
public class UtilXML extends HandlerBase
{
	public static final String _xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * Number of spaces added per nesting level in written scan XML.
	 */
	public static final int    _xmlIndentIncr = 2;


	/**
	 * Synthetic parent of top-level nodes; its text holds the source name. It is not added to
	 * _xmlNodes, so it is never counted or indexed.
	 */
	private XMLNode        _rootNode = null;
	/**
	 * Most recently created node; endElement and characters act on it.
	 */
	private XMLNode        _currNode = null;
	/**
	 * Nodes in creation order; a node's from-number is its index plus one.
	 */
	private List<XMLNode>  _xmlNodes = new ArrayList<XMLNode>();
	private String         _lastXmlLine = "";
	private String         _strResponse = "";
	private String         _xmlFilename = "";
	public  String         _homeUrl = "http://example.com/";
	/**
	 * Current depth. Entering the first element raises it to 1, so findParent(0) finds nothing and
	 * top-level nodes fall back to _rootNode.
	 */
	private int            _nodeLevel = 0;

	/**
	 * Paths gathered by writeListLine, kept even when no list file is open.
	 */
	private List<String>      _fileList   = new ArrayList<String>();
	private FileOutputStream  _fileOutXml         = null;
	private FileOutputStream  _fileOutList        = null;
	/**
	 * Current indentation in spaces for the recursive XML scan.
	 */
	private int               _xmlFileIndent      = 0;
	/**
	 * Lines written since the current scan started; the scans return it.
	 */
	private int               _xmlFileCount       = 0;
	public  int               _xmlStartPointLen   = 0;

	/**
	 * Lines produced by the current list scan.
	 */
	private int               _fileCount          = 0;

	public UtilXML() 
	{
	}		

	/**
	 * Returns the node count, -1 when the file does not exist, or -3 when parsing throws (the
	 * stack trace is printed).
	 */
	public int loadXMLFile(String xmlFilename) 
	{
		if (!UtilFile.isFileExisting(xmlFilename))
			return -1;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		try 
		{
			// Do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();
			UtilXML xmlUtil = this;
			// Must run before parse so the callbacks attach to a fresh root and an empty list.
			xmlUtil.initRoot(xmlFilename);
			saxParser.parse(new File(xmlFilename), xmlUtil);
			_strResponse = "Loaded " + xmlUtil.getNumNodes() + " from: " + xmlFilename;
			_xmlFilename = xmlFilename;
			return xmlUtil.getNumNodes(); // number of elements loaded
		} 
		catch (Throwable t) 
		{
			t.printStackTrace();
		}	
		return -3;
	}

	/**
	 * Replaces the root and empties the node list. _nodeLevel and _currNode are left as they are.
	 */
	private void initRoot(String xmlFilename)
	{
		_rootNode = new XMLNode();
		_rootNode.setTag("$ROOT$");
		_rootNode.setText(xmlFilename);
		_xmlNodes.clear();
	}

	private static void print(String msg, Object... args) 
	{
		System.out.println(String.format(msg, args));
	}

	/**
	 * Shortens to exactly width characters, with the last one replaced by a dot; for example width
	 * 5 turns "abcdefg" into "abcd.".
	 */
	private static String trim(String s, int width) 
	{
		if (s.length() > width)
			return s.substring(0, width-1) + ".";
		else
			return s;
	}


	/**
	 * Fetches the page with jsoup and returns the node count, or -2 on any exception, with the
	 * exception text in _strResponse.
	 */
	public int loadXmlFromURL(String strUrl)
	{
		try 
		{
			Document doc = Jsoup.connect(strUrl).get();

			// Start with root element
			initRoot(strUrl);
			// Only the document's top-level elements are passed here; processElements descends
			// into the rest.
			Elements elTop = doc.children();
			processElements(elTop);
			return getNumNodes();
		} 
		catch (Exception ex)
		{
			_strResponse = ex.toString();
			ex.printStackTrace();
		}
		return -2;
	}

	public int loadXmlFromString(String strXML)
	{
		try 
		{
			// Jsoup.parse(String) uses jsoup's HTML parser, so the input is handled as HTML and
			// wrapped in html, head and body elements when these are absent.
			Document doc = Jsoup.parse(strXML);

			// Start with root element
			initRoot("FromString");
			Elements elTop = doc.children();
			processElements(elTop);
			return getNumNodes();
		} 
		catch (Exception ex)
		{
			_strResponse = ex.toString();
			ex.printStackTrace();
		}
		return -2;
	}
	
	/**
	 * Returns -1 if the file is missing and -2 on an exception; _homeUrl is used as the base URI
	 * for relative links.
	 */
	public int loadXmlFromHtmlFile(String strFn)
	{
		try 
		{
			if (!UtilFile.isFileExisting(strFn))
			{
				_strResponse = "File not found: " + strFn;
				return -1;
			}
			File input = new File(strFn);
			Document doc = Jsoup.parse(input, "UTF-8", _homeUrl);

			// Start with root element
			initRoot(strFn);
			Elements elTop = doc.children();
			processElements(elTop);
			return getNumNodes();
		} 
		catch (Exception ex)
		{
			_strResponse = ex.getMessage();
			ex.printStackTrace();
		}
		return -2;
	}

	/**
	 * Manual driver: loads a page and prints all nodes. The td search result is not used.
	 */
	public static void testSoupHtml()
	{
		UtilXML xmlMain = new UtilXML();
		String strFn  = "C:/Web.htm";
		String strUrl = "http://cfe.cboe.com/data/dailyvxfutureseodvalues/default.aspx";
		xmlMain.loadXmlFromURL(strUrl);
		List<XMLNode> arrNodes = new ArrayList<XMLNode>();
		xmlMain.findTags("td", arrNodes);
		xmlMain.showXML(0);
	}

	/**
	 * Collects the nodes with the given tag (ignoring case) whose sequence number lies in the
	 * parent's range [seqNbr, toNbr]; a null parent means the root. The early break assumes
	 * sequence numbers rise with list position.
	 */
	public int findNodeTags(XMLNode nodeParent, String strTag, List<XMLNode> arrNodes)
	{
		arrNodes.clear();
		int max = getNumNodes();
		if (nodeParent==null)
			nodeParent = _rootNode;
		int seqMin  = nodeParent.getSeqNbr();
		int seqMax  = nodeParent.getToNbr();
		for (int idx = 0; idx < max; ++idx)
		{
			XMLNode node = getXmlNode(idx);
			int nSeq = node.getSeqNbr();
			if (nSeq < seqMin)
				continue;
			if (nSeq > seqMax)
				break;
			if (node.getTag().equalsIgnoreCase(strTag))
				arrNodes.add(node);
		}
		return arrNodes.size();
	}
	
	/**
	 * Clears arrNodes, then adds every node whose tag matches ignoring case, and returns how many
	 * were found.
	 */
	public int findTags(String strTag, List<XMLNode> arrNodes)
	{
		arrNodes.clear();
		int max = getNumNodes();
		for (int idx = 0; idx < max; ++idx)
		{
			XMLNode node = getXmlNode(idx);
			if (node.getTag().equalsIgnoreCase(strTag))
				arrNodes.add(node);
		}
		return arrNodes.size();
	}
	
	/**
	 * Depth-first walk. Each element gets its node appended before its children, so list order is
	 * document order. Level rises on entry and falls on exit.
	 */
	private void processElements(Elements listTop)
	{
		_nodeLevel++;
		for (Element el : listTop)
		{
			String strLine = el.ownText() + " " + el.data();
			
			XMLNode newNode = new XMLNode(el);
			_xmlNodes.add(newNode);
			// From-number is the node's 1-based position, e.g. the third node created gets 3.
			newNode.setFromNbr(_xmlNodes.size());
			newNode.setTag(el.tagName());
			newNode.setText(el.ownText());
			newNode.setLevel(_nodeLevel);
			Attributes atList = el.attributes();
			for (Attribute at : atList)
			{
				newNode.addAttr(at.getKey(), at.getValue());
			
			}
			// Because nodes are appended in document order, the newest node one level up encloses
			// this one. For html(1), head(2), body(2), findParent(1) returns html for body.
			XMLNode nodeParent = findParent(_nodeLevel-1);
			if (nodeParent==null)
				nodeParent = _rootNode;
			if (nodeParent != null)
			{
				newNode.setParent(nodeParent);
				nodeParent.addChild(newNode);
			}
			_currNode = newNode;
			Elements ch = el.children();
			int sz = ch.size();
			processElements(ch);
		}
		try {
			// With a null name, endElement only stamps _currNode's range and closes it. _currNode
			// is the last node created within this call's subtree. The level is lowered here
			// instead of in endElement.
			endElement(null);
			}
		catch (SAXException e) {
			e.printStackTrace();
		}
		_nodeLevel--;
	}



	/**
	 * Ad-hoc driver that runs the test, a directory scan and a file load, then ends the JVM.
	 */
	public static void xmain(String[] argv)
	{
		testSoupHtml();
		UtilXML xml = new UtilXML();
		int retXml2 = xml.fileXmlScan("C:/CanServer/MfgTests", "M:/tmp/TOC.xml", true);
		System.out.println("Loaded " + xml.getResponse() + " ret=" + retXml2);
		int retXml  = xml.loadXMLFile("sample1.xml");
		System.out.println("ret=" + retXml + " " + xml.getResponse());
		xml.showXML(0);
		System.exit(0);
	}


	/**
	 * When null, the SAX callbacks build nodes without echoing any XML text.
	 */
	private static Writer out; 

	/////////////////////////////////////////////////////////////////////
	// Event handler methods.
	/////////////////////////////////////////////////////////////////////

	@Override
	public void startDocument() throws SAXException {
		this.showData("<?xml version='1.0' encoding='UTF-8'?>");
		newLine();
	}

	@Override
	public void endDocument() throws SAXException {
		try {
			newLine();
			if (out != null)
				out.flush();
		} catch (IOException e) {
			throw new SAXException("I/O error", e);
		}
	}

	/**
	 * Mirrors processElements for SAX. The level raised here is lowered in endElement when a tag
	 * name is given.
	 */
	@Override
	public void startElement(String name, AttributeList attrs)
	throws SAXException {
		_nodeLevel++;
		XMLNode newNode = new XMLNode();
		_xmlNodes.add(newNode);
		newNode.setFromNbr(_xmlNodes.size());
		newNode.setTag(name);
		newNode.setAttr(attrs);
		newNode.setLevel(_nodeLevel);
		XMLNode nodeParent = findParent(_nodeLevel-1);
		if (nodeParent==null)
			nodeParent = _rootNode;
		if (nodeParent != null)
		{
			newNode.setParent(nodeParent);
			nodeParent.addChild(newNode);
		}
		_currNode = newNode;
		// Node building above happens regardless; only the echo depends on a writer.
		if (out == null) return;
		this.showData("<" + name);
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++) {
				this.showData(" ");
				this.showData(attrs.getName(i) + "=\"" + attrs.getValue(i) + '"');
			}
		}
		this.showData(">");
	}

	/**
	 * Sets the current node's to-number, through setToNbrRecurse, to the number of nodes created
	 * so far, and marks it closed.
	 */
	@Override
	public void endElement(String name) throws SAXException {
		if (_currNode != null)
		{
			_currNode.setToNbrRecurse(_xmlNodes.size());
			_currNode.setClosed();
		}
		if (name == null)
			return;
		_nodeLevel--;
		this.showData("</" + name + ">");
	}

	/**
	 * SAX may split one text run into several calls. Whitespace that follows a closing tag arrives
	 * while the closed child is still _currNode.
	 */
	@Override
	public void characters(char[] buf, int offset, int len)
	throws SAXException {
		String s = new String(buf, offset, len);
		if (_currNode!= null)
			_currNode.setText(s);
		if (out == null) return;
		this.showData(s);
	}

	/////////////////////////////////////////////////////////////////////
	// Utility methods.
	/////////////////////////////////////////////////////////////////////

	private void showData(String s) throws SAXException {
		try {
			// Records the string even when there is no writer. When a writer is set, it writes and
			// flushes at once, wrapping I/O errors as SAXException.
			_lastXmlLine = s;
			if (out != null) 
			{
				out.write(s);
				out.flush();
			}			
		} catch (IOException e) {
			throw new SAXException("I/O error", e);
		}
	}

	private void newLine() throws SAXException {
		// Uses the platform line separator, unlike writeXmlLine, which uses CRLF.
		String lineEnd = System.getProperty("line.separator");
		try {
			if (out != null) 
				out.write(lineEnd);
		} catch (IOException e) {
			throw new SAXException("I/O error", e);
		}
	}

	/**
	 * A maxShow of 0 or less prints all nodes. Otherwise the break comes after printing index
	 * maxShow, so maxShow 3 prints four nodes (indices 0 to 3).
	 */
	public void showXML(int maxShow)
	{
		int max = _xmlNodes.size();
		for (int idx = 0; idx < max; ++idx)
		{
			XMLNode node = _xmlNodes.get(idx);
			System.out.println(node.toString());
			if (maxShow> 0 && idx >= maxShow)
				break;
		}
		System.out.println("Nodes: " + max);
	}


	/**
	 * Independent DOM parse that prints each element with its Type and Size attributes and text
	 * content. DOM getAttribute yields an empty string for an absent attribute. No instance state
	 * is touched.
	 */
	public static void openXMLDOM( String xmlFilename )
	{    
		try
		{
		       DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		       // Do not resolve external entities
		       factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		       factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		       DocumentBuilder builder = factory.newDocumentBuilder();
		       org.w3c.dom.Document doc = builder.parse( xmlFilename );
 
		       // Get Elements into a list
	            NodeList list = doc.getElementsByTagName( "*" );
	            System.out.println( "XML Elements: " );
	            
	            // Iterate the Nodelist and Print values
	            for( int i = 0; i < list.getLength(); i++ )
	            {
	                  org.w3c.dom.Element element = (org.w3c.dom.Element)list.item(i);
	                  System.out.println( "Node#" + (i+1) + ": " + element.getNodeName() 
	                                                + " Type=" + element.getAttribute("Type")
	                                                + " Size=" + element.getAttribute("Size")
	                                                + " Txt=" + element.getTextContent());
	            }
		}

		catch ( Exception ex ) 
		{
			System.out.println( ex.toString() + ": " + ex.getMessage() );
		}

	} 

	/**
	 * Scans backwards, so it returns the newest node at that level, or null if there is none.
	 */
	public XMLNode findParent(int nodeLevel)
	{
		int max = _xmlNodes.size();
		for (int idx = 0; idx < max; ++idx)
		{
			XMLNode node = _xmlNodes.get(max-1-idx);
			if (node.getLevel()==nodeLevel)
				return node;
		}
		return null;
	}

	public int getNumNodes()
	{
		return _xmlNodes.size();
	}

	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public XMLNode getXmlNode(int index)
	{
		if (index< 0 || index >= getNumNodes())
			return null;
		return _xmlNodes.get(index);
	}

	public XMLNode getRootNode()
	{
		return _rootNode;
	}

	/**
	 * Replays a FileScan XML. It returns -1 if loading fails or the new start point equals the
	 * recorded one, -2 if no start point is given, and otherwise the node count. File nodes seen
	 * before a StartPoint are skipped.
	 */
	public int createFileHierarchyFromTOC(String xmlFilename, String startPointWant_, boolean useSparse)
	{
		int retLoad = loadXMLFile(xmlFilename);
		if (retLoad < 0)
			return -1;

		System.out.println("Loaded " + getNumNodes() + " Nodes from " + xmlFilename + " ret=" + retLoad);
		if (startPointWant_==null || startPointWant_.length() < 1)
			return -2;
		// Separators are converted so the comparison with the stored start point uses the same
		// separator character.
		String startPointWant = UtilFile.convFileSeparator(startPointWant_, File.separatorChar);
		String startPointOrig = "";


		int max = _xmlNodes.size();
		int cntFile = 0;
		int cntDir  = 0;
		for (int idx = 0; idx < max; ++idx)
		{
			XMLNode node = _xmlNodes.get(idx);
			String strTag = node.getTag();
			if (strTag.equalsIgnoreCase("StartPoint"))
			{
				startPointOrig = UtilFile.convFileSeparator(node.getText().trim(), File.separatorChar);
				if (startPointOrig.equalsIgnoreCase(startPointWant))
				{
					_strResponse = "createFileHierarchy: Identical original and new starting point: " + startPointOrig;
					return -1;
				}
				// Creates the target root; directory entries below are relative to it.
				UtilFile.makeDirectory(startPointWant);
				continue;
			}
			if (!strTag.equalsIgnoreCase("File"))
				continue;
			if (startPointOrig.length() < 1)
				continue;
			String strFilename = node.getText();
			String strType = node.getAttr("Type");  // Directory or File
			if (strFilename.length() < 1)
				continue;
			strFilename = node.getText();
			long fileDate = -1;
			String strDate = node.getAttr("TimeModify");
			// TimeModify must match this pattern to yield a date.
			if (strDate.length() >0)
				fileDate = UtilDateTime.getDateLongFromText(strDate, "yyyy-MM-dd HH:mm:ss:SSS");
			if (strType.equalsIgnoreCase("D"))
			{
				String strNewName = startPointWant + File.separator + strFilename;
				// Entries whose joined path normalizes outside the target, such as "../x", are
				// skipped.
				if (!isInsideFolder(startPointWant, strNewName))
					continue;
				UtilFile.makeDirectory(strNewName);
				if (fileDate > 0)
					UtilFile.setFileModTime(strNewName, fileDate);
				++cntDir;
				continue;
			}
			else if (strType.equalsIgnoreCase("F"))
			{
				long  sizeBytes = -1;
				String strSize  = node.getAttr("Size");
				if (strSize.length() >0)
				{
					sizeBytes = UtilMisc.getLongAlways(strSize);
					// Without sparse files the content is empty, so the recorded size is kept in
					// the name as a bracketed size text; with sparse files the size becomes the
					// file length.
					if (!useSparse) // add size to filename
					{
						String sizeAdd = "[" + UtilFile.createSizeText(sizeBytes, 2) + "]";
						strFilename = UtilFile.addToFilename(strFilename, sizeAdd);
					}
				}
				String strNewName = startPointWant + File.separator + strFilename;
				if (!isInsideFolder(startPointWant, strNewName))
					continue;
				try
				{
					if (useSparse)
						UtilFile.createSparseFile(strNewName, sizeBytes);
					else
					{
						FileOutputStream newFile = new  FileOutputStream(strNewName);
						newFile.close();
					}

		            java.nio.file.Path path = FileSystems.getDefault().getPath(strNewName);
					
		            String strTimeCre = node.getAttr("TimeCreate");
		            String strTimeMod = node.getAttr("TimeModify");
		            String strTimeAcc = node.getAttr("TimeAccess");
		            UtilFile.setFileTimes(strNewName, strTimeCre, strTimeMod, strTimeAcc);
		            
					
					++cntFile;
				}
				catch (Exception ex)
				{
					// A failure on one file is logged and skipped, and the loop goes on with the
					// next node.
					_strResponse = "createFileHierarchy: Execption : " + ex.getMessage();
					System.out.println(_strResponse + " - Node#" + (idx+1) + " " + node.toString());
					continue;
				}
				// Sets the modification time again from the parsed TimeModify, after setFileTimes.
				if (fileDate > 0)
					UtilFile.setFileModTime(strNewName, fileDate);
				String strReadOnly = node.getAttr("ReadOnly");
				if (strReadOnly != null && strReadOnly.equalsIgnoreCase("yes"))
					UtilFile.setFileReadOnly(strNewName, true);
			}

		}
		_strResponse = "Restored " + cntFile + " Files and " 
				+ cntDir + " Directories from " 
				+ max + " XML nodes in " + xmlFilename + " to " + startPointWant;
		// Returns the node count, not the number of items created; those counts go into
		// _strResponse.
		return max;
	}

	public String getResponse() {
		return _strResponse;
	}

	/**
	 * Both paths are made absolute and normalized, then compared by path elements with
	 * Path.startsWith, so "/a/bc" does not count as inside "/a/b". Any exception yields false.
	 */
	private static boolean isInsideFolder(String baseFolder, String strPath)
	{
		try
		{
			java.nio.file.Path base = FileSystems.getDefault().getPath(baseFolder).toAbsolutePath().normalize();
			java.nio.file.Path target = FileSystems.getDefault().getPath(strPath).toAbsolutePath().normalize();
			return target.startsWith(base);
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Writes one File line per entry, sorted by full path ignoring case. Directories open an
	 * element, recurse and close it. Indent grows on entry and is restored on exit. An unlistable
	 * folder writes nothing and returns 0; otherwise the return value counts all entries,
	 * including skipped ones.
	 */
	public int fileXmlScanDescend(String baseFolder, boolean addAttr) 
	{
		String strAttr;
		_xmlFileIndent += _xmlIndentIncr;
		File dir = new File(baseFolder);
		String[] folders = dir.list();
		int max = 0;
		if (folders!= null)
			max = folders.length;
		List<String> listFiles = new ArrayList<String>();
		for (int index = 0; index < max; index++) 
		{
			String strFilename = folders[index];
			String strPath = baseFolder + File.separator + strFilename;
			listFiles.add(strPath);
		}
		Collections.sort(listFiles, String.CASE_INSENSITIVE_ORDER);
		max = listFiles.size();
		for (int index = 0; index < max; index++) 
		{
			String strPath = listFiles.get(index);
			// Strips the start folder plus one separator. For example, start "C:/A" gives length
			// 5, so "C:/A/b.txt" becomes "b.txt". & and < are escaped for the XML text.
			String strPathRel = strPath.substring(_xmlStartPointLen).replace("&", "&amp;").replace("<", "&lt;");
			char cFiletype = UtilFile.getFileType(strPath);
			if (cFiletype == '?') // if not a directory or file, skip it
				continue; 
			
			strAttr = "";
			if (addAttr)
				strAttr = UtilFile.createXmlFileMeta(strPath);
			if (cFiletype == 'D') 
			{
				writeXmlLine(_xmlFileIndent, "<File Type=\"" + cFiletype + "\"" + strAttr + ">" + strPathRel); 
				fileXmlScanDescend(strPath, addAttr);
				writeXmlLine(_xmlFileIndent, "</File>");
			} else {
				writeXmlLine(_xmlFileIndent, "<File Type=\"" + cFiletype + "\"" + strAttr + ">" + strPathRel + "</File>");
			}
		}
		_xmlFileIndent -= _xmlIndentIncr;
		return max;
	}

	/**
	 * Creates the output's parent folders, writes the header, a FileScan root carrying the time
	 * and addAttr flag, and the StartPoint, then the tree. It returns the lines written, or -9 on
	 * an exception after closing the stream quietly.
	 */
	public int fileXmlScan(String strPathStart, String strFileXml_, boolean addAttr) 
	{
		try
		{
			String strFileXml = UtilFile.convFileSeparator(strFileXml_, File.separatorChar);
			UtilFile.makeDirectoryFromFile(strFileXml);
			_fileOutXml = new FileOutputStream(strFileXml);
			if (_fileOutXml == null)
			{
				_strResponse = "XMLScan: Cannot opn file: " + strFileXml; 
				return -1;
			}
			_xmlFileCount     = 0;
			_xmlStartPointLen = strPathStart.length() + 1;
			writeXmlLine(0, _xmlHeader);
			writeXmlLine(0, "<FileScan Time=\"" + UtilDateTime.getCurrentDateTimeString() + "\" Attr=\"" + addAttr + "\">");
			writeXmlLine(_xmlIndentIncr, "<StartPoint>" + strPathStart.replace("&", "&amp;").replace("<", "&lt;") + "</StartPoint>");
			// Reset so the first descent raises it to 2, matching the StartPoint indent.
			_xmlFileIndent = 0;
			fileXmlScanDescend(strPathStart, addAttr);
			writeXmlLine(0, "</FileScan>");
			_fileOutXml.close();
			_strResponse = "XMLScan: Wrote " + _xmlFileCount + " Lines to: " + strFileXml; 
		}
		catch (Exception ex)
		{
			_strResponse = "XMLScan: Exception: " + ex.getMessage(); 
			UtilFile.closeQuietly(_fileOutXml);
			return -9;
		}
		return _xmlFileCount;
	}


	/**
	 * Collections.sort reorders the caller's list in place. Full paths are written, each at indent
	 * 2, with metadata only for files. strExtra must not be null, since its length is read.
	 */
	public int fileXmlFromList(List<String> fileList, String strFileXml, boolean addAttr, String strExtra) 
	{
		try
		{
			_fileOutXml = new FileOutputStream(strFileXml);
			if (_fileOutXml == null)
			{
				_strResponse = "XMLList: Cannot opn file: " + strFileXml; 
				return -1;
			}
			_xmlFileCount     = 0;
			String strAttr    = "";
			writeXmlLine(0, _xmlHeader);
			writeXmlLine(0, "<FileList Time=\"" + UtilDateTime.getCurrentDateTimeString() + "\" Attr=\"" + addAttr + "\">");
			if (strExtra.length() > 0)
				writeXmlLine(_xmlIndentIncr, strExtra);
			_xmlFileIndent = 0;
			Collections.sort(fileList, String.CASE_INSENSITIVE_ORDER);
			char  cFiletype;
			int   max = fileList.size();
			for (int idxFile = 0; idxFile < max; ++idxFile )
			{
				String strPath = fileList.get(idxFile);
				cFiletype = UtilFile.getFileType(strPath);
				if (cFiletype == '?') // if not a directory or file, skip it
					continue; 
				strAttr = "";
				if (addAttr && cFiletype == 'F')
					strAttr = UtilFile.createXmlFileMeta(strPath);
				String strXML = "<File Type=\"" + cFiletype + "\"" + strAttr + ">" + strPath.replace("&", "&amp;").replace("<", "&lt;") + "</File>";
				writeXmlLine(_xmlIndentIncr, strXML);
			}	
			writeXmlLine(0, "</FileList>");
			_fileOutXml.close();
			_strResponse = "XMLList: Wrote " + _xmlFileCount + " Lines to: " + strFileXml; 
		}
		catch (Exception ex)
		{
			_strResponse = "XMLList: Exception: " + ex.getMessage(); 
			UtilFile.closeQuietly(_fileOutXml);
			return -9;
		}
		return _xmlFileCount;
	}

	/**
	 * Does nothing without an open stream. It writes the padding spaces, the line and CRLF in
	 * UTF-8. Write errors are ignored, and a failed line is not counted.
	 */
	public void writeXmlLine(int numIndent, String strLine) 
	{
		if (_fileOutXml == null)
			return;
		try 
		{
			String strOut = UtilString.makePadding(numIndent, ' ') + strLine + "\r\n";
			_fileOutXml.write(strOut.getBytes(StandardCharsets.UTF_8));
			++_xmlFileCount;
		} catch (Exception e) {
		}
	}

	/**
	 * Returns -1 when the folder cannot be listed. Each directory's own path is written before its
	 * contents.
	 */
	public int fileListScanDescend(String baseFolder) 
	{
		File dir = new File(baseFolder);
		String[] folders = dir.list();
		if (folders == null)
			return -1;
		int max = folders.length;
		List<String> listFiles = new ArrayList<String>();
		for (int index = 0; index < max; index++) 
		{
			String strFilename = folders[index];
			String strPath = baseFolder + File.separator + strFilename;
			listFiles.add(strPath);
		}
		Collections.sort(listFiles, String.CASE_INSENSITIVE_ORDER);
		max = listFiles.size();
		for (int index = 0; index < max; index++) 
		{
			String strPath = listFiles.get(index);
			char cFiletype = UtilFile.getFileType(strPath);
			if (cFiletype == '?') // if not a directory or file, skip it
				continue; 
			if (cFiletype == 'D') 
			{
				writeListLine(strPath);
				fileListScanDescend(strPath);
			} else {
				writeListLine(strPath);
			}
		}
		return max;
	}

	/**
	 * A null filename gathers paths into _fileList only, without writing a file. It returns the
	 * line count, or -9 on an exception.
	 */
	public int fileListScan(String startPoint, String strFilename) 
	{
		try
		{
			if (strFilename!= null)
			{
				_fileOutList = new FileOutputStream(strFilename);
				if (_fileOutList == null)
				{
					_strResponse = "FileScan: Cannot opn file: " + strFilename; 
					return -1;
				}
			}
			_fileCount        = 0;
			_fileList.clear();
			// The start point is converted to '/' separators, and child names are then joined with
			// File.separator.
			String startPoint2 = UtilFile.convFileSeparator(startPoint, '/');

			fileListScanDescend(startPoint2);
			if (_fileOutList!= null)
				_fileOutList.close();
			_strResponse = "FileScan: Wrote " + _fileCount + " Lines to: " + strFilename + " Start=" + startPoint; 
		}
		catch (Exception ex)
		{
			_strResponse = "FileScan: Exception: " + ex.getMessage(); 
			return -9;
		}
		return _fileCount;
	}

	/**
	 * Counts and stores the line before checking for a stream. getBytes() with no argument encodes
	 * with the platform default charset.
	 */
	public void writeListLine(String strLine) 
	{
		++_fileCount;
		_fileList.add(strLine);
		if (_fileOutList == null)
			return;
		try 
		{
			String strWrite = strLine + "\r\n";
			_fileOutList.write(strWrite.getBytes());
		} catch (Exception e) {
		}
	}
	
	@Override
	public String toString()
	{
		return "File=" + _xmlFilename + " " + getNumNodes() + " Nodes";
	}
	
	/**
	 * Returns the first node whose tag matches ignoring case, or null.
	 */
	public XMLNode findTag(String strTagWant)
	{
		int max = _xmlNodes.size();
		for (int idx = 0; idx < max; ++idx)
		{
			XMLNode node = _xmlNodes.get(idx);
			if (node.getTag().equalsIgnoreCase(strTagWant))
				return node;
		}
		return null;
	}

	public XMLNode getNode(int idx)
	{
		if (idx >= 0 && idx < getNumNodes())
			return _xmlNodes.get(idx);
		return null;
	}
	
	/**
	 * Nodes with empty text are skipped, so an empty strWant matches nothing. The comparison
	 * ignores case and does not trim.
	 */
	public XMLNode findText(String strWant)
	{
		int max = _xmlNodes.size();
		for (int idx = 0; idx < max; ++idx)
		{
			XMLNode node = _xmlNodes.get(idx);
			String strTxt = node.getText();
			if (strTxt.length()>=1 && strTxt.equalsIgnoreCase(strWant))
				return node;
		}
		return null;
	}

}
