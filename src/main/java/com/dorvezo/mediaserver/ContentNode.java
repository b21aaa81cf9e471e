/*
 * Holds one entry of the media server's browse tree. A node is built either as a container, which
 * gathers child nodes through addChild, or as an item, which carries its Item and the absolute
 * path of its file. isItem tells the two apart by whether item was set.
 */
package com.dorvezo.mediaserver;

import org.jupnp.support.model.container.Container;
import org.jupnp.support.model.item.Item;

import java.util.ArrayList;
import java.util.List;

/**
 * A node of the ContentTree: a container with its children, or an item with the full path of
 * its file.
 */
public class ContentNode {

    private String id;
    private Container container;
    private Item item;
    private String fullPath;
    /**
     * Starts empty for every node; MediaServer adds children only to the root and to the folder
     * containers.
     */
    private List<ContentNode> children = new ArrayList<ContentNode>();

    public ContentNode(String id, Container container) {
        this.id = id;
        this.container = container;
    }

    public ContentNode(String id, Item item, String fullPath) {
        this.id = id;
        this.item = item;
        this.fullPath = fullPath;
    }

    public String getId() {
        return id;
    }

    public Container getContainer() {
        return container;
    }

    public Item getItem() {
        return item;
    }

    public String getFullPath() {
        return fullPath;
    }

    public List<ContentNode> getChildren() {
        return children;
    }

    public void addChild(ContentNode child) {
        children.add(child);
    }

    public boolean isItem() {
        return item != null;
    }
}
