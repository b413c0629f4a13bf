/*
 * A TilePage subtype that adds nothing; TocNavigator.findLeaf takes it as input.
 */
package com.syteria.reader.domain.book;

public abstract class Leaf extends TilePage {

}
