/*
 * Stand-in for the SIP softphone SDK's XML tree, in which the app hands it accounts and provisioning
 * (device-level engine, not served by any registry).
 */
package cz.dorvezo.ali;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XML {

    private final String name;
    private String value;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<XML> children = new ArrayList<XML>();

    private XML(String name) {
        this.name = name;
    }

    public static XML create(String name) {
        return new XML(name);
    }

    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }

    public void setChildValue(String name, String value) {
        addOrReplaceChild(name, value);
    }

    public String getChildValue(String name) {
        XML child = getChild(name);
        return child == null ? null : child.value;
    }

    public void addOrReplaceChild(String name, String value) {
        XML child = new XML(name);
        child.value = value;
        addOrReplaceChild(child);
    }

    public void addOrReplaceChild(XML child) {
        XML old = getChild(child.name);
        if (old == null) {
            children.add(child);
        } else {
            children.set(children.indexOf(old), child);
        }
    }

    private XML getChild(String name) {
        for (XML child : children) {
            if (child.name.equals(name)) {
                return child;
            }
        }
        return null;
    }
}
