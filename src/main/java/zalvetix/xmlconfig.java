/*
 * Keeps user settings as text in an XML file under a per-user directory, inside the first ZALVETIX
 * root element and grouped by element name. The first getter or setter loads the file through
 * readFile, and later calls work on that in-memory DOM. Changes reach disk only through save, and
 * close drops the DOM so the next access rereads the file. Typed setters turn values into strings;
 * the getters parse them back through toInt and its siblings, returning the caller's default on a
 * miss. A waco section stores id, name and description attributes that map to wacodef entries.
 */
package zalvetix;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import waco.wacodef;

public class xmlconfig {

/**
 * Tag of the root element; every lookup starts from its first occurrence.
 */
private static final String bname="ZALVETIX";
/**
 * Loaded lazily and shared by all accessors; null before first use and after close.
 */
private Document document=null;

/**
 * Builds the base directory from user.home, e.g. home/.zalvetix/sdir outside Windows and
 * home/zalvetix/sdir on Windows, and creates it if missing; the result of mkdirs is not checked.
 */
public static String getPath(String sdir) {
	String home=System.getProperty("user.home");
	// Without user.home the path starts at the filesystem separator.
	if(home == null)
		home=File.separator;
	String s=null;
	if(System.getProperty("os.name").startsWith("Windows")) {
		s=home+File.separator+"zalvetix";
	}else{
		s=home+File.separator+".zalvetix";
	}
	if(sdir != null)
		s+=File.separator+sdir;
	File f=new File(s);
	if(f.isDirectory() == false) {
		f.mkdirs();
	}
	return s;
}

private File getFile() {
	// Calling this creates the base directory as a side effect of getPath.
	return new File(getPath(null)+File.separator+"zalvetix.xml");
}

// keep the parser from loading external entities and DTDs
private static void disableExternalEntities(DocumentBuilderFactory factory) {
	// Exceptions are swallowed here, so a parser that rejects a feature still gets built and used.
	try {
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	} catch (ParserConfigurationException e) {
	}
}

/**
 * Reads the version attribute of the first device element anywhere in the stream. A parse failure,
 * a missing device element, or an absent or non-numeric attribute all give 0, since getAttribute
 * returns an empty string for a missing attribute.
 */
public static int getVersion(InputStream in) {
	int r=0;
	Document doc=null;
	final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	disableExternalEntities(factory);
	try {
	      final DocumentBuilder builder = factory.newDocumentBuilder();
	      doc = builder.parse(in);
	      
	} catch ( IOException | ParserConfigurationException | SAXException e) {
	}
	if(doc != null) {
		Element root=null;
		NodeList list=doc.getElementsByTagName("device");
		if(list != null) root= (Element)list.item(0);
		if(root != null) {
			String nn=root.getAttribute("version");
			r=toInt(nn,0);
		}
	}
	return r;
}

/**
 * Any parse or I/O failure, including a missing file, leaves an empty document, so an unreadable
 * file is overwritten with fresh content at the next save.
 */
private void readFile() {
	document=null;
	final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	disableExternalEntities(factory);
	try {
	      final DocumentBuilder builder = factory.newDocumentBuilder();
	      document = builder.parse(getFile());
	} catch ( IOException | ParserConfigurationException | SAXException e) {
	}
	if(document == null) {
		try {
			document = factory.newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
		}
	}
}



/**
 * Needs document already loaded by an earlier get or set call. Writes indented UTF-8 XML over the
 * settings file and returns false, without rethrowing, if building the transformer, transforming
 * or closing fails.
 */
public boolean save() {
	boolean ok=false;
	try {
		// Create a transformer factory and a transformer.
		document.normalize();
		final TransformerFactory tFactory = TransformerFactory.newInstance();
		final Transformer transformer = tFactory.newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.setOutputProperty(OutputKeys.VERSION, document.getXmlVersion());
		transformer.setOutputProperty(OutputKeys.STANDALONE, "no");
		transformer.setOutputProperty(OutputKeys.MEDIA_TYPE, "text/xml");
		final DocumentType documentType = document.getDoctype();
		if (documentType != null) {
		    transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, documentType.getSystemId());
		    transformer.setOutputProperty(OutputKeys.DOCTYPE_PUBLIC, documentType.getPublicId());
		}

		final DOMSource source = new DOMSource(document);
		final FileOutputStream out = new FileOutputStream(getFile());
		final StreamResult result = new StreamResult(out);
		// The finally closes the file even when transform throws, and ok stays false in that case.
		try { transformer.transform(source, result); } finally { out.close(); }
		ok=true;
	} catch (IOException | IllegalArgumentException | TransformerException e) {
	}
	return ok;
}


/**
 * Discards the DOM without writing it, so unsaved changes are lost and the next access rereads the
 * file.
 */
public void close() {
	if(document != null) {
		document=null;
	}
}

public boolean setValue(String group,String name,int val,boolean replace) {
	final String v=Integer.toString(val);
	return setValue(group,name,v,replace);

}


public boolean setValue(String group,String name,Color val,boolean replace) {
	// Stores only the 24 RGB bits as decimal, dropping alpha: Color(255,0,0) becomes 16711680,
	// which getColorValue turns back into an opaque color.
	final String v=Integer.toString(val.getRGB() & 0xffffff);
	return setValue(group,name,v,replace);
}

/**
 * Encodes the font as family-style-size, e.g. a bold italic 12-point Dialog becomes
 * Dialog-BOLDITALIC-12.
 */
public boolean setValue(String group,String name,Font val,boolean replace) {
	String[] t={"PLAIN","BOLD","ITALIC","BOLDITALIC"};
	int i=0;
	
	if(val.isBold()) {
		i=1;
		if(val.isItalic())
			i=3;
	}else{
		if(val.isItalic())
			i=2;
	}
	
	final String v=val.getFamily() +"-"+ t[i] +"-"+ val.getSize();
	return setValue(group,name,v,replace);
}

/**
 * Creates the root, group and value elements as needed; the group is the first descendant with
 * that tag at any depth below the root. With replace, one existing element named name is reused
 * and other matches are removed. Without it, a new element is appended on every call, building the
 * lists that getValues reads back. Returns false only when no root could be obtained.
 */
public boolean setValue(String group,String name,String val,boolean replace) {
	boolean ok=false;
	Element root=null,na=null,gr=null;
	if(document == null)
		readFile();
	if(document != null) {
		NodeList list=document.getElementsByTagName(bname);
		if(list != null) root= (Element)list.item(0);
		if(root == null) {
			root=document.createElement(bname);
			document.appendChild(root);
		}
	}
	if(root != null) {
		NodeList list= root.getElementsByTagName(group);
		if(list != null) gr= (Element)list.item(0);
		if(gr == null) {
			gr=document.createElement(group);
			root.appendChild(gr);
		}
		
		list= gr.getElementsByTagName(name);
		if(list != null && replace) {
			for(int i=list.getLength()-1 ; i >=0 ; i--) {
				 if(name.equals(list.item(i).getNodeName())) {
					 if(na == null) {
						 na= (Element)list.item(i);
					 }else{
						 gr.removeChild(list.item(i));
					 }
				 }
			}
		}
		if(na == null) {
			na=document.createElement(name);
			gr.appendChild(na);
		}
		if(na != null) {
			na.setTextContent(val);
			ok=true;
		}
		// Removes text-node children of the group, such as whitespace kept from a parsed indented
		// file, before the transformer indents the output again on save.
		list = gr.getChildNodes();
		for (int i=0; i<list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.TEXT_NODE) {
				gr.removeChild(list.item(i)); 
			}
		}
	}	
	return ok;
}

/**
 * Same as the two-level form with one more nested group; with replace every matching element is
 * removed first, and a fresh one is always appended.
 */
public boolean setValue(String group,String group2,String name,String val,boolean replace) {
	boolean ok=false;
	Element root=null,na=null,gr=null,gr2=null;
	if(document == null)
		readFile();
	if(document != null) {
		NodeList list=document.getElementsByTagName(bname);
		if(list != null) root= (Element)list.item(0);
		if(root == null) {
			root=document.createElement(bname);
			document.appendChild(root);
		}
	}
	if(root != null) {
		NodeList list= root.getElementsByTagName(group);
		if(list != null) gr= (Element)list.item(0);
		if(gr == null) {
			gr=document.createElement(group);
			root.appendChild(gr);
		}
		
		list= gr.getElementsByTagName(group2);
		if(list != null) gr2= (Element)list.item(0);
		if(gr2 == null) {
			gr2=document.createElement(group2);
			gr.appendChild(gr2);
		}
		
		list= gr2.getElementsByTagName(name);
		if(list != null && replace) {
			for(int i=list.getLength()-1 ; i >=0 ; i--) {
				gr2.removeChild(list.item(i));
			}
		}
		if(na == null) {
			na=document.createElement(name);
			gr2.appendChild(na);
		}
		if(na != null) {
			na.setTextContent(val);
			ok=true;
		}
		list = gr2.getChildNodes();
		for (int i=0; i<list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.TEXT_NODE) {
				gr2.removeChild(list.item(i)); 
			}
		}
	}	
	return ok;
}

/**
 * A missing value arrives as an empty string, so toInt returns def.
 */
public int getIntValue(final String group,final String name,final int def) {
	final String s=getValue(group,name);
	return toInt(s,def);
}

static public int toInt(String s,int def) {
	int r=def;
	if(s != null && s.length()>0) {
		try {
			r= Integer.parseInt(s);
		} catch (NumberFormatException e) {
			r=def;
		}
	}
	return r;
}

static public long toLong(String s,long def) {
	long r=def;
	if(s != null && s.length()>0) {
		try {
			r= Long.parseLong(s);
		} catch (NumberFormatException e) {
			r=def;
		}
	}
	return r;
}


static public float toFloat(String s,float def) {
	float r=def;
	if(s != null && s.length()>0) {
		try {
			r= Float.parseFloat(s);
		} catch (NumberFormatException e) {
			r=def;
		}
	}
	return r;
}

static public double toDouble(String s,double def) {
	double r=def;
	if(s != null && s.length()>0) {
		try {
			r= Double.parseDouble(s);
		} catch (NumberFormatException e) {
			r=def;
		}
	}
	return r;
}

/**
 * Parses the decimal RGB written by setValue; a missing or non-numeric value returns def.
 */
public Color getColorValue(final String group,final String name,final Color def){
	Color r=def;
	final String s=getValue(group,name);
	if(s != null && s.length()>0) {
		try {
			final int p= Integer.parseInt(s);
			r= new Color(p);
		} catch (NumberFormatException e) {
		}
	}
	return r;
}


/**
 * Returns the text of the first name element under the first group element, or an empty string
 * when the root, group or value is missing.
 */
public String getValue(final String group,final String name) {
	String s=null;
	Element root=null,na=null,gr=null;
	if(document == null)
		readFile();
	if(document != null) {
		NodeList list=document.getElementsByTagName(bname);
		if(list != null) root= (Element)list.item(0);
	}
	if(root != null) {
		NodeList list= root.getElementsByTagName(group);
		if(list != null) gr= (Element)list.item(0);
		if(gr != null) {
			list= gr.getElementsByTagName(name);
			if(list != null) na= (Element)list.item(0);
			if(na != null) {
				s=na.getTextContent();
			}
		}
	}	
	if(s == null)
		s="";
	return s;
}

/**
 * Collects the text of every direct child element named name in the first group element, in
 * document order, as an array of Strings; the array is empty when nothing matches.
 */
public Object[] getValues(final String group,final String name) {
	ArrayList<String> v=new ArrayList<>(0);
	Element root=null,na=null,gr=null;
	if(document == null)
		readFile();

	if(document != null) {
		NodeList list=document.getElementsByTagName(bname);
		if(list != null) root= (Element)list.item(0);
	}
	if(root != null) {
		NodeList list= root.getElementsByTagName(group);
		if(list != null) gr= (Element)list.item(0);
		if(gr != null) {
			list= root.getElementsByTagName(group);
			if(list != null) na= (Element)list.item(0);
			if(na != null) {
				list= na.getChildNodes();
				for(int i=0 ; i <list.getLength() ; i++) {
					Node n=list.item(i);
					if (n instanceof Element) {
						na=(Element)n;
						if(na.getTagName().equals(name)) {
							v.add(na.getTextContent());
						}
					}
				}
			}
		}
	}
	
	return v.toArray();
}

/**
 * Adds one wacodef per direct element child of the first waco element, keyed by its id attribute;
 * ids that are missing, non-numeric or not above zero are skipped. The return counts entries read,
 * so a repeated id overwrites the earlier map entry but is counted twice.
 */
public int readWacoValues(HashMap<Integer,wacodef> wacos) {
	Element root=null,na=null,gr=null;
	int poc=0;
	if(document == null)
		readFile();
	if(document != null) {
		NodeList list=document.getElementsByTagName(bname);
		if(list != null) root= (Element)list.item(0);
	}
	if(root != null) {
		NodeList list= root.getElementsByTagName("waco");
		if(list != null) na= (Element)list.item(0);
		if(na != null) {
			list= na.getChildNodes();
			for(int i=0 ; i <list.getLength() ; i++) {
				final Node n=list.item(i);
				
				if (n instanceof Element) {
					na=(Element)n;
					if(na.getTagName().equals("element")) {
						final String sid=na.getAttribute("id");
						final String nn=na.getAttribute("name");
						final String d=na.getAttribute("description");
						final int id=toInt(sid,-1);
						if(id>0) {
							wacos.put(id,new wacodef(nn,d));
							poc++;
						}
					}
				}					
			}	
		}
	}
	
	return poc;
}

/**
 * Replaces the first waco section wholesale. Element order follows HashMap iteration. With no
 * ZALVETIX root nothing is written, but save still runs.
 */
public int saveWacoValues(HashMap<Integer,wacodef> wacos) {
	int poc=0;
	Element root=null,na=null,gr=null;
	if(document == null)
		readFile();
	if(document != null) {
		NodeList list=document.getElementsByTagName(bname);
		if(list != null) root= (Element)list.item(0);
	}
	if(root != null) {
		NodeList list= root.getElementsByTagName("waco");
		if(list != null) gr= (Element)list.item(0);
		if(gr != null) {
			// Dropping the old section means ids no longer in the map vanish from the file.
			root.removeChild(gr);
		}
		gr=document.createElement("waco");
		root.appendChild(gr);
	
		for(Integer id:wacos.keySet()) {
			wacodef w=wacos.get(id);
			na=document.createElement("element");
			na.setAttribute("id", String.format("%d",id));
			// A null name or description omits the attribute, which readWacoValues then reads back
			// as an empty string.
			if(w.name != null)
				na.setAttribute("name", w.name);
			if(w.descr != null)
				na.setAttribute("description", w.descr);
			
			gr.appendChild(na);
			poc++;
		}
	}
	
	save();
	return poc;
}

/**
 * Returns null unless both width and height are stored and positive.
 */
public Dimension getInitWinSize(final String name,final String pars[]) {
	Dimension d=null;
	int w,h;
	w=getIntValue(name,"width",0);
	h=getIntValue(name,"height",0);
	if(pars != null) {
		for(String p:pars) {
			final int x=getIntValue(name,p,0);
			
		}
	}
	if(w>0 && h> 0) {
		d= new Dimension(w, h);
	}
	return d;
}

/**
 * Stores the component's current size under name and writes the whole settings file.
 */
public void saveInitWinSize(final String name, final Component c, final String[] pars) {
	setValue(name,"width",c.getWidth(),true);
	setValue(name,"height",c.getHeight(),true);
	if(pars != null) {
		for(String s:pars) {
		}
	}
	save();
}
}
