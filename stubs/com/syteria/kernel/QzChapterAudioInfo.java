// Stand-in for the com.syteria kernel (native renderer): the read-aloud audio of a page: one file and the paragraphs it covers.
package com.syteria.kernel;

public class QzChapterAudioInfo {
    public String mAudioPath;
    public QzAudioParaInfo[] paraInfo;
}
