/*
 * Builds a vertical from a DOM element. Its attributes become the id, the folder and the restore
 * flag. Every slide element under it becomes one Slide in a new Deck, kept in document order.
 */
package com.alvavex.svenbenny.mibkit.model;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** One vertical (section) of an issue: its id, its folder under verticals/, and its deck. */
public class VerticalListElement {
    public String verticalId;
    public String folderName;
    /** Whether the slide shown last is restored when the vertical is shown again. */
    public boolean saveSlidePosition;
    private Deck deck;

    /** The vertical's deck of slides, or null when it has none. */
    public Deck getDeck() {
        return deck;
    }

    /**
     * Under DOM, a missing attribute reads as an empty string, so a missing saveSlidePosition
     * parses to false. getElementsByTagName matches slide elements at any depth, not only direct
     * children. A vertical with no slide elements keeps a null deck.
     */
    static VerticalListElement from(Element element) {
        VerticalListElement vertical = new VerticalListElement();
        vertical.verticalId = element.getAttribute("id");
        vertical.folderName = element.getAttribute("folder");
        vertical.saveSlidePosition = Boolean.parseBoolean(element.getAttribute("saveSlidePosition"));
        NodeList slides = element.getElementsByTagName("slide");
        if (slides.getLength() > 0) {
            vertical.deck = new Deck();
            for (int i = 0; i < slides.getLength(); i++) {
                Slide slide = new Slide();
                slide.id = ((Element) slides.item(i)).getAttribute("id");
                vertical.deck.slides.add(slide);
            }
        }
        return vertical;
    }
}
