package com.miremex.libraries.processmodeling;

/**
 * Assembler block: the enclosing block that embedded blocks look up through their owner.
 */
public abstract class Assembler extends DEBlock {
}
