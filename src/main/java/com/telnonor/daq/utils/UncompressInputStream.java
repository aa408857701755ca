package com.telnonor.daq.utils;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.compress.compressors.z.ZCompressorInputStream;

/**
 * 边读边解压 Unix compress（.Z）格式的输入流，解压由 commons-compress 完成。
 */
public class UncompressInputStream extends FilterInputStream {

	/**
	 * @param in .Z 文件的输入流；文件头不是 .Z 格式时抛出 IOException
	 */
	public UncompressInputStream(InputStream in) throws IOException {
		super(new ZCompressorInputStream(new BufferedInputStream(in)));
	}
}
