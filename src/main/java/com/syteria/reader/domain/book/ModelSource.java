/*
 * Supplies raw data bytes together with a list of Qz3DModelInfo entries.
 */
package com.syteria.reader.domain.book;

import com.syteria.kernel.Qz3DModelInfo;

import java.util.ArrayList;

public interface ModelSource {

    byte[] getData();

    ArrayList<Qz3DModelInfo> getModels();
}
