/*
 * Base for data kept in an XML file: a subclass puts content into doc in buildDocument and reads
 * it out in readDocument, while this class creates, parses and writes the document. save makes an
 * empty DOM document, calls buildDocument, then writes doc to the file through an indenting
 * transformer set from encoding and indent. load parses the file into doc with external entities,
 * external DTD loading and XInclude off, then calls readDocument. Both report failure by returning
 * false instead of throwing.
 */
package cz.evrirex.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class XmlFile
	{
	protected File f;										// File
	protected String encoding;								// Encoding
	protected int indent;									// Indenting
	protected Document doc;									// Document
	
	public XmlFile( File f )
		{
		this.f = f;
		// Defaults; getTransformer reads encoding and indent at each save, so a subclass can
		// change them before saving.
		encoding = "ISO-8859-1";
		indent = 4;
		}
	
    /**
     * Parses the node's value as an int; a null node or text that does not parse, such as "abc",
     * yields defaultValue.
     */
    protected int getInt( Node item, int defaultValue )
    	{
		int value = defaultValue;
		if ( item != null )
			{
			try{value = Integer.parseInt( item.getNodeValue() );} catch (Exception ex){}
			}
    	return value;
    	}
    
    private Transformer getTransformer()
    	{
    	Transformer transformer;
    	try
    		{
            transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no"); // names the encoding for load
            transformer.setOutputProperty(OutputKeys.METHOD, "xml");
            transformer.setOutputProperty(OutputKeys.ENCODING, encoding );
            // Spaces per nesting level, a property understood by the JDK's built-in transformer.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", Integer.toString( indent ) );
            transformer.setOutputProperty(OutputKeys.INDENT, "yes"); 
            } 
        catch ( TransformerConfigurationException ex ) {transformer = null;}
        return transformer;
    	} // getTransformer
    
    protected Document getDocument()
    	{
        try
        	{
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            DOMImplementation impl = builder.getDOMImplementation();
            // The new document has no root element, so buildDocument must append one.
            doc = impl.createDocument( null, null, null );
            return doc;
		    } 
        catch ( ParserConfigurationException ex ) {return null;}
    	} // getDocument

	public abstract void buildDocument();

	public abstract void readDocument();
    
    public boolean save()
    	{
        // A fresh document each time keeps content from an earlier save or load out of the output.
        doc = getDocument();
        if ( doc == null ) return false;
        buildDocument();
        StreamResult sr;
        Transformer transformer = getTransformer();
        FileOutputStream fos;
        // Opening the stream creates or truncates the file before the transform runs.
        try{ sr = new StreamResult( fos = new FileOutputStream( f ) ); }
        catch ( FileNotFoundException ex1 ) {return false;}
        try { transformer.transform( new DOMSource( doc ), sr ); fos.close(); return true; } 
        catch ( Exception ex1 ) { try { fos.close(); } catch ( IOException ex2 ) {} return false; }
    	}
	
    public boolean load()
    	{
    	try
    		{
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // No external entities or DTDs
            try
            	{
                dbf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
                dbf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
                dbf.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
            	}
            catch ( ParserConfigurationException ex ) {}
            dbf.setXIncludeAware( false );
            dbf.setExpandEntityReferences( false );
            DocumentBuilder db = dbf.newDocumentBuilder();
            doc = db.parse( f );
            // Runs only after a successful parse; an exception thrown here also makes load return
            // false.
            readDocument();
            return true;
    		}
    	catch ( Exception ex ){return false;}
    	}
    
    /**
     * Returns the value of the first child of the first descendant element with the given tag, so
     * for a port element holding 80 it gives "80"; null when there is no such element or it is
     * empty.
     */
    public String getNodeString( Node node, String name )
    	{
    	Element element = (Element)node;
        NodeList list = element.getElementsByTagName( name );
        if ( list.getLength() == 0 ) return null;
        Element first = (Element)list.item( 0 );
        NodeList child = first.getChildNodes();
        if ( child.getLength() == 0 ) return null;
        return child.item( 0 ).getNodeValue();
    	}
	}
