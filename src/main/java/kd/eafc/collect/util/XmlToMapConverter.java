/*
 * Parses an XML stream into nested LinkedHashMaps with one recursive walk. xmlToMap reads the
 * document and starts toMap at the root with the root flag set. toMap calls itself for every child
 * with the flag cleared, so only the root's direct children escape the rule that turns an element
 * with children into a list. Entries keep document order because every map is a LinkedHashMap.
 */
package kd.eafc.collect.util;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;

/**
 * Turns an XML document into nested maps for MapPathQuery: the root element's map holds its
 * children by name; a child element that repeats becomes a list of maps, and so does, below the
 * root's own children, every element with child elements, even when it occurs once (so "案卷/文件"
 * is a list for one file as for many); an element without child elements is a map holding its
 * trimmed text under its own name (so "案卷/顺序号" reads the text of &lt;案卷&gt;&lt;顺序号&gt;).
 * Attributes are entries of the element's map.
 */
public class XmlToMapConverter {

    /**
     * Static methods only.
     */
    private XmlToMapConverter() {
    }

    public static Map<String, Object> xmlToMap(InputStream inputStream) throws DocumentException {
        // The reader comes from XmltoJson.createSafeReader; a DocumentException for input that is
        // not well-formed XML goes straight to the caller.
        Document document = XmltoJson.createSafeReader().read(inputStream);
        return toMap(document.getRootElement(), true);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(Element element, boolean root) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Attributes go in first, so a child element that shares an attribute's name finds that
        // value already present and turns the entry into a list that starts with the attribute
        // text.
        for (Attribute attribute : element.attributes()) {
            map.put(attribute.getName(), attribute.getValue());
        }
        List<Element> children = element.elements();
        if (children.isEmpty()) {
            // A leaf still returns a map, with its trimmed text under its own name beside any
            // attributes: <a x="1"> 5 </a> gives {x=1, a=5}.
            map.put(element.getName(), element.getTextTrim());
            return map;
        }
        for (Element child : children) {
            Object value = toMap(child, false);
            Object old = map.get(child.getName());
            // A third or later element of the same name is appended to the list the second one
            // started.
            if (old instanceof List) {
                ((List<Object>) old).add(value);
            } else if (old != null || !root && !child.elements().isEmpty()) {
                List<Object> list = new ArrayList<>();
                if (old != null) {
                    list.add(old);
                }
                list.add(value);
                map.put(child.getName(), list);
            } else {
                // The first occurrence of a leaf, or of any child directly under the root, is
                // stored as its map alone.
                map.put(child.getName(), value);
            }
        }
        return map;
    }
}
