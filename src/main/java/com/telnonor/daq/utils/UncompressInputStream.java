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

	private final InputStream source;

	/**
	 * @param in .Z 文件的输入流；文件头不是 .Z 格式时抛出 IOException
	 */
	public UncompressInputStream(InputStream in) throws IOException {
		super(null);
		source = new BufferedInputStream(in);
		this.in = new ZCompressorInputStream(source);
	}

	/** 压缩数据未读完时大于 0，readers 的 ready() 因此对未读的文件成立 */
	@Override
	public int available() throws IOException {
		return Math.max(in.available(), source.available());
	}
}
