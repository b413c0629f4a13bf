/*
 * Maps a file path to a reading format by its extension: only "epub", in any letter case, gives
 * EPUB, and anything else, including no extension, gives UNSUPPORTED.
 */
package com.syteria.model;

import com.syteria.util.CommonUtils;

public class FormatResolver {
	
	public enum Format
	{
		UNSUPPORTED,
        TXT,
        EPUB,
        PDF
	}

	public static Format detectFormat(String filePath)
    {
		String fileExt = CommonUtils.getFileExtension(filePath);		
		if (fileExt == null)
			return Format.UNSUPPORTED;
		
		if(fileExt.equalsIgnoreCase("epub"))
			return Format.EPUB;
		
        
        return Format.UNSUPPORTED;
    }
}
