/*
 * Keeps a chain of PedPathElement commands in which each appended command points back to the
 * previous tail through its parent link, while head stays the first command appended. Lookups
 * start at the tail and follow parent links toward the head, so only the newest command is
 * reachable in one step.
 */
package com.miremex.libraries.pedestrian;

import java.io.Serializable;

/**
 * Singly linked list of commands, traversed from the tail through parent links.
 */
class CommandList implements Serializable {
    private static final long serialVersionUID = 1L;
    private PedPathElement head;
    private PedPathElement tail;


    protected final PedPathElement getHead(){
        return head;
    }

    protected final PedPathElement getTail() {
        return tail;
    }

    protected final PedConstants.PedTaskType getLastType(){
        return tail == null
            ? PedConstants.PedTaskType.NULL
            : tail.getType();
    }

    protected final PedAreaPlacement getLastTask(){
        return tail == null
                ? null
                : tail.getNode();
    }

    /**
     * The first command into an empty list becomes the head and gets no parent; each later one
     * takes the current tail as its parent.
     */
    protected final void append(PedPathElement command){
        if(tail == null){
            head = command;
        } else{
            command.setParent(tail);
        }

        tail = command;
    }

    /**
     * Removing the head empties the list; removing any other command makes its parent the new
     * tail, so commands appended after it drop out of the chain.
     */
    protected final void remove(PedPathElement command){
        if(!contains(command))
            throw new RuntimeException("Command not found");

        if(head == command){
            head = null;
            tail = null;
        } else{
            tail = command.getParent();
        }

        command.setParent(null);
    }

    /**
     * Compares by identity, walking parent links from the tail, so the cost grows with the list
     * length.
     */
    protected final boolean contains(PedPathElement command){
        PedPathElement current = tail;

        while(current != null){
            if(current == command)
                return true;

            current = current.getParent();
        }

        return false;
    }
}
