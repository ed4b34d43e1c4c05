/*
 * Parses a card XML document once at construction, from a file or a stream, and keeps the parsed
 * DOM plus the list of its <carta> elements. Later calls read only from that state: getCardIDs
 * walks each <carta>'s children for a <numero> tag, while getDocumentVersion and any caller query
 * go through xPath, which evaluates against the document element. If parsing fails, the exceptions
 * are only logged and both fields stay null. Every reader then falls back to -1, an empty list or
 * null.
 */
package com.priretec.tarotsapp.xml;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLDataManager
{
    /**
     * Null when the constructor's parse failed; xPath checks for this before querying.
     */
    private Document engelXML;
    /**
     * getElementsByTagName collects matching elements at any depth, in document order.
     */
    private NodeList cardTypes; //references the various <carta> tag pairs, which in turn hold each tag

    private static final String TAG = "XMLDataManager";

    /**
     * Entity references are left unexpanded, and every parse or I/O failure is caught, so
     * construction always returns an object, possibly without a document.
     */
    public XMLDataManager(File file)
    {
        //set up XML reader
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        //do not expand entity references from the document
        dbf.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder;
        try
        {
            documentBuilder = dbf.newDocumentBuilder();
            engelXML = documentBuilder.parse(file);
            cardTypes = engelXML.getElementsByTagName("carta");
        }catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }catch (SAXException e)
        {
            e.printStackTrace();
        }catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same setup as the File constructor, except that a SAX parse error goes to Log.e instead of
     * the stack trace printout.
     */
    public XMLDataManager(InputStream is)
    {
        //set up XML reader
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        //do not expand entity references from the document
        dbf.setExpandEntityReferences(false);
        DocumentBuilder documentBuilder;
        try
        {
            documentBuilder = dbf.newDocumentBuilder();
            engelXML = documentBuilder.parse(is);
            cardTypes = engelXML.getElementsByTagName("carta");
        }catch (ParserConfigurationException e)
        {
            e.printStackTrace();
        }catch(SAXException e)
        {
            Log.e(TAG, "SAXException", e);
        }catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the document version.
     * @return the tarots document version, or -1 if it cannot be read
     */
    public double getDocumentVersion()
    {
        double versionNo = -1;
        // The absolute path starts at the root element engel_app, and only the first matching
        // versione node is read.
        NodeList fetchedNodeList = xPath("/engel_app/versione");
        if(fetchedNodeList != null)
        {
            Node node = fetchedNodeList.item(0);
            if(node != null)
            {
                // Text that is not a number makes parseDouble throw NumberFormatException out of
                // this method; only a literal NaN reaches the -1 fallback below.
                versionNo = Double.parseDouble(node.getTextContent());
                if(Double.isNaN(versionNo))
                    versionNo = -1;
            }
        }
        return versionNo;
    }

    /**
     * Returns all the card IDs
     * @return ArrayList of ints which refer to card IDs, empty if the document cannot be read
     */
    public ArrayList<Integer> getCardIDs()
    {
        ArrayList<Integer> cardIDs = new ArrayList<Integer>();

        // Because the null check sits in the loop condition, a failed parse yields an empty list
        // instead of an exception.
        for(int i=0; cardTypes != null && i<cardTypes.getLength(); i++)
        {
            Node current = cardTypes.item(i);
            NodeList children = current.getChildNodes();

            // Only direct children are searched, and the break keeps the first numero, so a card
            // with two contributes one ID and a card with none contributes nothing.
            for(int j=0; j < children.getLength(); j++)
            {
                Node child = children.item(j);
                // A numero whose text is not a plain integer makes parseInt throw
                // NumberFormatException out of getCardIDs.
                if(child.getNodeName().equals("numero"))
                {
                    //assume child.textContent is a number for the numero tag
                    int id = Integer.parseInt(child.getTextContent());
                    cardIDs.add(id);
                    Log.d(TAG, "Card ID found in XML=" + id);
                    break;
                }
            }
        }

        return cardIDs;
    }

    /**
     * Returns a NodeList matching the given xPath request.
     * @param xQuery The xPath query as a String
     * @return a NodeList matching the given xPath, or null if it cannot be found.
     */
    public NodeList xPath(String xQuery)
    {
        // A fresh XPath object is built on every call, so no query state carries over between
        // calls.
        XPath xPath = XPathFactory.newInstance().newXPath();

        if(xPath != null && engelXML != null)
        {
            try
            {
                // Relative queries start at the root element, while absolute ones such as
                // /engel_app/versione resolve from the document itself.
                return (NodeList) xPath.evaluate(xQuery, engelXML.getDocumentElement(),
                        XPathConstants.NODESET);
            }catch(XPathExpressionException e)
            {
                e.printStackTrace();
                Log.e(TAG, "xPath query " + xQuery + " failed. " + e.getMessage());
            }
        }
        // Reached when there is no document or the expression is invalid, so callers must handle
        // null.
        return null;
    }
}
