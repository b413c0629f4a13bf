/*
 * Holds fixed label texts for the outline and bookmark views, shared through a lazily created
 * instance; only the outline label has a getter.
 */
package com.syteria.model;

public class OutlineLabels {

	private final String outlineLabel;
	private final String bookmarkLabel;
	
	private static OutlineLabels instance;
	
	public OutlineLabels()
	{
		this.outlineLabel = "Outline";
		this.bookmarkLabel = "Bookmark";
	}
	
	public static OutlineLabels getInstance()
	{
		if (instance == null)
			instance = new OutlineLabels();
		return instance;
	}
	
	public String getOutlineName()
    {
        return this.outlineLabel;
    }
}
