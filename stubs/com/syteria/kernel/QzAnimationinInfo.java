// Stand-in for the com.syteria kernel (native renderer): one step of an image animation.
package com.syteria.kernel;

public class QzAnimationinInfo {
}
