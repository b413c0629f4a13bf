/*
 * Finds the XML file that stores reading state for one document and loads it into public fields
 * for page, zoom, offsets and reflow position. The constructor only chooses the file path under
 * the cache's History folder. load() must then be called to fill the fields, which otherwise keep
 * their defaults. PathManager must be initialized before any instance is built.
 */
package com.syteria.model;

import com.syteria.storage.PathManager;
import com.syteria.util.CommonUtils;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class HistoryRecord {

	public String title = "";
    public String path = "";      
    public int outputType = 1;
    public long pageCount = 0;
    public long curPage = 0;      
    public float fixedScale = 1;
    public int zoomType = 2;
    public boolean isContentBox = false;
    public double offsetX = 0;
    public double offsetY = 0;
    public float reflowScale = 1;
    public double basePosY = 0;
    public int paraIndex = 0;
    public int elemIndex = 0;
    public int rowCount = 0;  
    
    /**
     * Evaluated when an instance is built, so PathManager.init() must already have run; otherwise
     * getInstance() returns null and this line throws.
     */
    private String historyDir = PathManager.getInstance().getCachePath() + File.separator + "History";
    private String xmlPath;
    
    public HistoryRecord(String path)
    {
    	File pathFile = new File(historyDir);
        if(! pathFile.exists())
        	pathFile.mkdir();
        
    	String histFile = getHistoryFile(path);
    	// If no file exists for the given path, the constructor falls back to a name built from
    	// the resolved real path. It keeps that name even when that file is missing too, so load()
    	// then returns false.
    	if (! CommonUtils.fileExists(histFile))
    		histFile = getHistoryFileForPath(CommonUtils.encodeUrl(CommonUtils.getRealPath(path, path)));
    
    	this.xmlPath = histFile;
    }
    
    private String getHistoryFile(String url)
    {
        return buildFilePath(PathManager.getInstance().getCachePath() + File.separator + "History",CommonUtils.encodeUrl(url));
    }
    
    private String buildFilePath(String path, String name)
    {
        // Joins with "/" and appends ".xml": directory D and name n give D/n.xml.
        return path + "/" + name + ".xml";
    }

    
    private String getHistoryFileForPath(String encodedPath)
    {        
        // encodeUrl is applied again here, so the constructor's fallback name is the real path
        // encoded twice.
        return buildFilePath(historyDir,CommonUtils.encodeUrl(encodedPath));
    }
    
    public boolean load()
    {
    	 File histFile = new File(this.xmlPath);
    	 
         if (!histFile.exists())
             return false;
    	 
    	try {
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// Refuse DTDs so external entities are never resolved
			try {
				dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException ignored) {
				// feature not supported by this parser
			}
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(histFile);
			Element rootElement = doc.getDocumentElement();
			
			
			this.title = getFirstNodeText(rootElement.getElementsByTagName("Title")); 			
			this.path = getFirstNodeText(rootElement.getElementsByTagName("Path"));
			// Each numeric element is required: a missing or empty element gives null, parseInt
			// throws, and load() returns false. Fields are assigned in order, so a failure leaves
			// the earlier fields already changed.
			outputType = Integer.parseInt(getFirstNodeText(rootElement.getElementsByTagName("OutputType")));
			// pageCount and curPage are long but parsed as int, so a stored value above
			// Integer.MAX_VALUE makes load() fail.
			pageCount = Integer.parseInt(getFirstNodeText(rootElement.getElementsByTagName("PageCount")));
			curPage = Integer.parseInt(getFirstNodeText(rootElement.getElementsByTagName("CurPage")));
			fixedScale =(float) Double.parseDouble(getFirstNodeText(rootElement.getElementsByTagName("FixedScale")));
			zoomType = Integer.parseInt(getFirstNodeText(rootElement.getElementsByTagName("ZoomType")));
			offsetX = Double.parseDouble(getFirstNodeText(rootElement.getElementsByTagName("OffsetX")));
			offsetY = Double.parseDouble(getFirstNodeText(rootElement.getElementsByTagName("OffsetY")));
			reflowScale = (float) Double.parseDouble(getFirstNodeText(rootElement.getElementsByTagName("ReflowScale")));
			
			basePosY = Double.parseDouble(getFirstNodeText(rootElement.getElementsByTagName("BasePosY")));
			paraIndex = Integer.parseInt(getFirstNodeText(rootElement.getElementsByTagName("ParaIndex")));
			elemIndex = Integer.parseInt(getFirstNodeText(rootElement.getElementsByTagName("ElemIndex")));
			rowCount = Integer.parseInt(getFirstNodeText(rootElement.getElementsByTagName("RowCount")));
			// IsContentBox is optional; when it is absent or empty, the field keeps its current
			// value.
			String isContentBoxStr = getChildText(rootElement,"IsContentBox");
			
			if(isContentBoxStr != null && isContentBoxStr.length() > 0) {
				isContentBox = Boolean.parseBoolean(isContentBoxStr);
			}
		} catch (Exception e) {			
			return false;
		}
    	
    	return true;		
    }
    
    private String getFirstNodeText(NodeList nodes) {
    	Node node = nodes.item(0);    	
    	if(node == null)
    		return null;
    	
		// Only the first child node is read. If that child is an element rather than text,
		// getNodeValue returns null.
		Node child = node.getFirstChild();
		if (child == null)
			return null;

		return child.getNodeValue();
    }

    private String getChildText(Element parent, String childName) {
        // getElementsByTagName searches all descendants, not only direct children, so a nested
        // element with the same name can be picked.
        NodeList nodes = parent.getElementsByTagName(childName);
        if(nodes == null)
        	return null;
        Node node = nodes.item(0);
        if (node == null)
        	return null;
        Node child = node.getFirstChild();
        if (child == null)
        	return null;

        return child.getNodeValue();
    }
    
    public String getXmlPath()
    {
    	return this.xmlPath;
    }
}
