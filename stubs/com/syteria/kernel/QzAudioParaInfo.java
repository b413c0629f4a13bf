// Stand-in for the com.syteria kernel (native renderer): one paragraph of read-aloud audio: its clip and whether it shows a control.
package com.syteria.kernel;

public class QzAudioParaInfo {
    public int iParaIndex;
    public int bControl;
    public String mAudioBegin;
    public String mAudioEnd;
}
