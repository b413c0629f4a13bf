/*
 * Declares the single refresh callback that both table-of-contents fragments implement to rebuild
 * their list.
 */
package com.velrevio;

public interface Refreshable {

	public void refresh();
}
