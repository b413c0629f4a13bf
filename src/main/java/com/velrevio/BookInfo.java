/*
 * Holds one book's metadata as plain strings, set through one setter per field. The fields have
 * package access, so code in this package reads them directly.
 */
package com.velrevio;

public class BookInfo {

	String title;
	String author;
	String publisher;
	String date;
	String description;
	String series;
	String genre;
	String isbn;
	String cover;
	String path;
	String encoding;
	
	
	/**
	 * The setters store their argument as given, null included, with no checks or trimming.
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setAuthor(String a) {
		this.author = a;
	}
	
	public void setPublisher(String p) {
		this.publisher = p;
	}
	
	public void setDate(String d) {
		this.date = d;
	}
	
	public void setDescription(String d) {
		this.description = d;
	}
	
	public void setSeries(String s) {
		this.series = s;
	}
	
	public void setGenre(String g) {
		this.genre = g;
	}
	
	public void setIsbn(String i) {
		this.isbn = i;
	}
	
	public void setCover(String c) {
		this.cover = c;
	}
	
	public void setPath(String p) {
		this.path = p;
	}
	
	public void setEncoding(String e) {
		this.encoding = e;
	}
}
