/*
 * Maps each node to a list of outgoing edges and orders nodes depth-first. visit appends a node
 * only after every node its edges reach, so sortedNodes ends in dependency order. nodeSet holds
 * the nodes on the current path, and meeting one of them again raises a cyclic-dependency error.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashSet;

public final class DependencyGraph<T> {
    public final ObjectPool<ArrayList<T>> listPool = new ObjectPool<>(10);
    public final NodeMap<T, ArrayList<T>> graph = new NodeMap<>();
    public final ArrayList<T> sortedNodes = new ArrayList<>();
    public final HashSet<T> nodeSet = new HashSet<>();

    public void addNode(T node) {
        boolean hasNode = this.graph.indexOfKey(node) >= 0;
        if (!hasNode) {
            // A null edge list stands for a node with no outgoing edges; a node already present
            // keeps its edges.
            this.graph.put(node, null);
        }
    }

    public final void visit(T node, ArrayList<T> sortedNodes, HashSet<T> nodeSet) {
        if (sortedNodes.contains(node)) {
            return;
        } else if (nodeSet.contains(node)) {
            throw new RuntimeException("This graph contains cyclic dependencies");
        } else {
            nodeSet.add(node);
            ArrayList<T> outgoingEdges = this.graph.getOrDefault(node, null);
            if (outgoingEdges != null) {
                int i = 0;

                for (int size = outgoingEdges.size(); i < size; ++i) {
                    this.visit(outgoingEdges.get(i), sortedNodes, nodeSet);
                }
            }

            nodeSet.remove(node);
            sortedNodes.add(node);
        }
    }
}
