/*
 * Parses an issue folder's export.xml into a plain object with public fields. load reads the root
 * element's attributes, takes every vertical element in document order, and takes the first
 * overlay element. It records the folder's absolute path as basePath, which the reader uses as the
 * key for its favourites and preferences.
 */
package com.alvavex.svenbenny.mibkit.model;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An issue as its folder's export.xml describes it: its verticals in page order, the overlay
 * vertical shown above them, the page size and the hot zones that turn pages on a tap.
 */
public class MIBIssue {
    public String guid;
    /** The issue folder. */
    public String basePath;
    public String keyBase;
    public String keySalt;
    public ArrayList<VerticalListElement> verticals = new ArrayList<>();
    public VerticalListElement overlay;
    public boolean centerCrop;
    public int pageWidth;
    public int pageHeight;
    /** The zone bits (0x1 previous, 0x2 top, 0x4 next) that a tap acts on. */
    public int hotZones;
    public boolean instantPaging;

    /**
     * Reads the issue of a folder from its export.xml, for example
     * {@code <issue guid="g" pageWidth="768" pageHeight="1024" hotZones="7"><vertical id="cover"
     * folder="cover"/></issue>}.
     */
    public static MIBIssue load(File folder) throws IOException {
        Element root;
        try {
            // Any parser or file failure, a missing export.xml included, becomes an IOException
            // naming the folder.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new File(folder, "export.xml")).getDocumentElement();
        } catch (Exception e) {
            throw new IOException("Unreadable export.xml in " + folder, e);
        }
        MIBIssue issue = new MIBIssue();
        issue.basePath = folder.getAbsolutePath();
        // guid is read with getAttribute directly, while the key parts go through attribute, so a
        // missing key part is null.
        issue.guid = root.getAttribute("guid");
        issue.keyBase = attribute(root, "keyBase");
        issue.keySalt = attribute(root, "keySalt");
        // Anything other than true, in any letter case, gives false.
        issue.centerCrop = Boolean.parseBoolean(root.getAttribute("centerCrop"));
        issue.instantPaging = Boolean.parseBoolean(root.getAttribute("instantPaging"));
        // These three are required: a missing or non-numeric value makes parseInt throw
        // NumberFormatException out of load. For example, hotZones="7" sets all three zone bits,
        // 0x1|0x2|0x4.
        issue.pageWidth = Integer.parseInt(root.getAttribute("pageWidth"));
        issue.pageHeight = Integer.parseInt(root.getAttribute("pageHeight"));
        issue.hotZones = Integer.parseInt(root.getAttribute("hotZones"));
        // getElementsByTagName searches all descendants, so vertical elements nested at any depth
        // are included, in document order.
        NodeList verticals = root.getElementsByTagName("vertical");
        for (int i = 0; i < verticals.getLength(); i++) {
            issue.verticals.add(VerticalListElement.from((Element) verticals.item(i)));
        }
        NodeList overlay = root.getElementsByTagName("overlay");
        if (overlay.getLength() > 0) {
            // Only the first overlay element is used.
            issue.overlay = VerticalListElement.from((Element) overlay.item(0));
        }
        return issue;
    }

    static String attribute(Element element, String name) {
        // Gives null rather than an empty string for a missing attribute.
        return element.hasAttribute(name) ? element.getAttribute(name) : null;
    }
}
