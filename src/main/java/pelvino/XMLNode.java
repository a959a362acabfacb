package pelvino;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;

/**
 * One element of a parsed XML/HTML document, see UtilXML.
 * The sequence number is 1-based (the root is 0); toNbr is the highest sequence number of the subtree.
 */
public class XMLNode {

	private String _tag = "";
	private StringBuilder _text = new StringBuilder();
	private int _level = 0;
	private int _seqNbr = 0;
	private int _toNbr = 0;
	private boolean _bClosed = false;
	private XMLNode _parent = null;
	private List<XMLNode> _arrChild = new ArrayList<XMLNode>();
	private List<String> _arrAttrKey = new ArrayList<String>();
	private List<String> _arrAttrVal = new ArrayList<String>();

	public XMLNode() {
	}

	/**
	 * The element is not kept; tag, text and attributes are set by the caller
	 */
	public XMLNode(Element el) {
	}

	public void setTag(String strTag) {
		_tag = (strTag == null) ? "" : strTag;
	}

	public String getTag() {
		return _tag;
	}

	/**
	 * Appends a chunk of text (a parser may deliver the text in pieces) while the node is open
	 */
	public void setText(String strText) {
		if (strText != null && !_bClosed)
			_text.append(strText);
	}

	/**
	 * The text without leading and trailing white space, never null
	 */
	public String getText() {
		return _text.toString().trim();
	}

	public void setLevel(int nLevel) {
		_level = nLevel;
	}

	public int getLevel() {
		return _level;
	}

	public void setFromNbr(int nSeq) {
		_seqNbr = nSeq;
	}

	public int getSeqNbr() {
		return _seqNbr;
	}

	public int getToNbr() {
		return _toNbr;
	}

	/**
	 * Sets the end of the range on this node and all its ancestors up to the root
	 */
	public void setToNbrRecurse(int nTo) {
		for (XMLNode node = this; node != null; node = node._parent)
			node._toNbr = nTo;
	}

	public void setClosed() {
		_bClosed = true;
	}

	public void setParent(XMLNode nodeParent) {
		_parent = nodeParent;
	}

	public void addChild(XMLNode nodeChild) {
		_arrChild.add(nodeChild);
	}

	public int getNumChildren() {
		return _arrChild.size();
	}

	public void addAttr(String strKey, String strVal) {
		_arrAttrKey.add(strKey);
		_arrAttrVal.add((strVal == null) ? "" : strVal);
	}

	@SuppressWarnings("deprecation")
	public void setAttr(org.xml.sax.AttributeList attrs) {
		if (attrs == null)
			return;
		for (int idx = 0; idx < attrs.getLength(); idx++)
			addAttr(attrs.getName(idx), attrs.getValue(idx));
	}

	/**
	 * Value of the attribute (name case-insensitive), "" when missing
	 */
	public String getAttr(String strName) {
		for (int idx = 0; idx < _arrAttrKey.size(); idx++) {
			if (_arrAttrKey.get(idx).equalsIgnoreCase(strName))
				return _arrAttrVal.get(idx);
		}
		return "";
	}

	public int getNumAttr() {
		return _arrAttrKey.size();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(_seqNbr).append("-").append(_toNbr).append(" L").append(_level).append(" <").append(_tag);
		for (int idx = 0; idx < _arrAttrKey.size(); idx++)
			sb.append(" ").append(_arrAttrKey.get(idx)).append("=\"").append(_arrAttrVal.get(idx)).append("\"");
		sb.append("> ").append(getText());
		return sb.toString();
	}

}
