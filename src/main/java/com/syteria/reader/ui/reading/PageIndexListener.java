/*
 * Callback told the new page index whenever it changes.
 */
package com.syteria.reader.ui.reading;

public interface PageIndexListener {

    public void onIndexChanged(int pageIndex);

}
