/*
 * Keeps a static, process-wide map from object id to ContentNode, so a browse can look up any node
 * directly instead of walking the tree. The root node is created when the class loads and again by
 * clear, which empties the map and then puts a fresh root back into it.
 */
package com.dorvezo.mediaserver;

import org.jupnp.support.model.DIDLObject;
import org.jupnp.support.model.container.Container;

import java.util.HashMap;

/**
 * The local media server's content by object id: the root "0", a container for each shared media
 * folder and an item for each file.
 */
public class ContentTree {

    public final static String ROOT_ID = "0";

    private static HashMap<String, ContentNode> contentMap = new HashMap<String, ContentNode>();

    private static ContentNode rootNode = createRootNode();

    private static ContentNode createRootNode() {
        // Parent id "-1" marks the root as having no parent; its child count starts at 0 and is
        // set once the folders are added.
        Container root = new Container(ROOT_ID, "-1", "Root", "Dorvezo", new DIDLObject.Class("object.container"), 0);
        ContentNode node = new ContentNode(ROOT_ID, root);
        contentMap.put(ROOT_ID, node);
        return node;
    }

    public static ContentNode getRootNode() {
        return rootNode;
    }

    public static void clear() {
        contentMap.clear();
        rootNode = createRootNode();
    }

    public static ContentNode getNode(String id) {
        return contentMap.get(id);
    }

    public static boolean hasNode(String id) {
        return contentMap.containsKey(id);
    }

    public static void addNode(String id, ContentNode node) {
        contentMap.put(id, node);
    }
}
