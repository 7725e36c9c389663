/*
 * Pairs inherited coordinates with the node that holds them, so a slot handed out by the allocator
 * can be traced back to its node.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Position;
import com.miremex.engine.markup.INode;

/**
 * A position slot in a node, given out by {@link NodePositionAllocator}. The node fills in the
 * coordinates; {@link #node} is cleared when the slot is released.
 */
class NodePosition extends Position {
    INode node;

    private static final long serialVersionUID = 1L;
}
