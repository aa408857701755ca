/*
 * Parses dates under a blank-means-null rule, leaving ParseException checked, and decompresses a
 * gzip file into a sibling file on disk.
 */
package com.telnonor.base.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具类：日期解析、gz 解压
 */
public class Tools {
	private static Logger log = LoggerFactory.getLogger(Tools.class);

	/**
	 * 按格式解析日期；空串返回 null，无法解析时抛出 ParseException。
	 */
	public static Date stringToDate(String str, String pattern) throws ParseException {
		if (StringUtils.isBlank(str)) {
			return null;
		}
		// Lenient parsing: out-of-range fields roll over and trailing text after the pattern is
		// ignored.
		return new SimpleDateFormat(pattern).parse(str);
	}

	/**
	 * 解压 gz 文件到同目录下去掉 .gz 后缀的文件，返回解压后的文件路径。
	 */
	public static String unGZ(String gzPath) throws IOException {
		// "/data/a.txt.gz" becomes "/data/a.txt", while "a.dat" becomes "a.dat.out", as does any
		// name not ending in lowercase ".gz"; an existing target is overwritten.
		String target = gzPath.endsWith(".gz") ? gzPath.substring(0, gzPath.length() - 3) : gzPath + ".out";
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(gzPath);
			in = new GZIPInputStream(in);
			out = new FileOutputStream(new File(target));
			IOUtils.copy(in, out);
		} finally {
			// If the GZIPInputStream constructor rejects the header, in still holds the file
			// stream, so it is closed here; close errors are ignored.
			IOUtils.closeQuietly(in);
			IOUtils.closeQuietly(out);
		}
		log.info("解压文件{}到{}", gzPath, target);
		return target;
	}
}
