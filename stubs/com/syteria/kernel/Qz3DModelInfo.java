// Stand-in for the com.syteria kernel (native renderer): one 3D model file of a page with its background and child images.
package com.syteria.kernel;

public class Qz3DModelInfo {
    public String filePath = "";
    public String bgImage = "";
    public String[] mChildImages = new String[0];
}
